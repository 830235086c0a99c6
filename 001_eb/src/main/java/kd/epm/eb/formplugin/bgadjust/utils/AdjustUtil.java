/*
 * Decides whether an adjustment belongs to the EB, BG or BGM application. The model's application
 * is used when a model id is present, and the current page's application otherwise. It also fills
 * each adjustment detail row's default bail organization from its entity member.
 */
package kd.epm.eb.formplugin.bgadjust.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ApplicationUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;

/**
 * 调整单公共方法：按体系/应用区分单据类型，填充明细的默认归属组织
 */
public class AdjustUtil {

    /**
     * 填充单据明细实体被冻结预算的员工和组织：每行按组织成员取其默认归属组织
     */
    public static void fillEntityBailOrg(long modelId, DynamicObject adjustBill) {
        // Works in two passes over the detail rows. The first collects the distinct entity
        // numbers, so the bail organization lookup runs once for the whole bill. The second writes
        // each row's result.
        if (adjustBill == null) {
            return;
        }
        DynamicObjectCollection details = adjustBill.getDynamicObjectCollection("adjdetailentity");
        if (details == null || details.isEmpty()) {
            return;
        }
        Set<String> entityNumbers = new HashSet<>(16);
        for (DynamicObject detail : details) {
            DynamicObject entity = detail.getDynamicObject("entity");
            if (entity != null) {
                entityNumbers.add(entity.getString("number"));
            }
        }
        Map<String, Long> defaultBailOrgIds = BailOrgService.getInstance().getDefaultBailOrgIds(modelId, entityNumbers);
        for (DynamicObject detail : details) {
            DynamicObject entity = detail.getDynamicObject("entity");
            Long bailOrgId = entity == null ? null : defaultBailOrgIds.get(entity.getString("number"));
            // Rows with no entity, or whose entity has no default, are set to null, which
            // overwrites any earlier value.
            detail.set("defaultbailorg", bailOrgId);
        }
    }

    public static boolean isEBModel(Long modelId) {
        return NewEbAppUtil.checkAppByModel(modelId, ApplicationTypeEnum.EB);
    }

    public static boolean isBGModel(Long modelId) {
        return NewEbAppUtil.checkAppByModel(modelId, ApplicationTypeEnum.BG);
    }

    public static boolean isBGMModel(Long modelId) {
        return NewEbAppUtil.checkAppByModel(modelId, ApplicationTypeEnum.BGMD);
    }

    /**
     * 有体系时按体系类型判断，否则按当前页面所属应用判断
     */
    public static boolean isEB(IFormView view, Long modelId) {
        // A non-empty model id decides the result by the model alone. The page's application is
        // used only without one.
        if (IDUtils.isNotEmptyLong(modelId)) {
            return isEBModel(modelId);
        }
        return ApplicationTypeEnum.isEB(queryApp(view));
    }

    public static boolean isBG(IFormView view, Long modelId) {
        if (IDUtils.isNotEmptyLong(modelId)) {
            return isBGModel(modelId);
        }
        // With no view, queryApp yields null and this comparison gives false.
        return ApplicationTypeEnum.BG == queryApp(view);
    }

    public static boolean isBgm(IFormView view, Long modelId) {
        // With a model id only BGMD is checked, while the page fallback accepts both BGM and BGMD.
        if (IDUtils.isNotEmptyLong(modelId)) {
            return isBGMModel(modelId);
        }
        ApplicationTypeEnum app = queryApp(view);
        return ApplicationTypeEnum.BGM == app || ApplicationTypeEnum.BGMD == app;
    }

    private static ApplicationTypeEnum queryApp(IFormView view) {
        return view == null ? null : ApplicationUtils.queryApp(view);
    }
}
