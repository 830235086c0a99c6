/*
 * Produces member numbers from the code rule set on a dimension's member entity, and checks
 * numbers against the member number rule. getCodeNumber builds an unsaved member object holding
 * model, dimension and parent, then passes it to the code rule service.
 */
package kd.epm.eb.model.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;

/**
 * 维度成员编码工具：按成员实体上配置的编码规则生成成员编码
 */
public class DimMemberNumberUtil {

    private static final Log log = LogFactory.getLog(DimMemberNumberUtil.class);

    /**
     * 按编码规则生成新成员的编码
     *
     * @param modelCacheHelper 模型缓存
     * @param dimNumber        维度编码
     * @param parent           上级成员
     * @param isNewPage        是否为新增成员界面（界面新增时生成失败只记录日志）
     * @return 未配置编码规则时返回空
     */
    public static String getCodeNumber(IModelCacheHelper modelCacheHelper, String dimNumber, DynamicObject parent, boolean isNewPage) {
        // A missing cache or dimension number gives null, the same result as a dimension that
        // cannot be found.
        if (modelCacheHelper == null || StringUtils.isEmpty(dimNumber)) {
            return null;
        }
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        if (dimension == null) {
            return null;
        }
        // When the dimension names no member entity, the entity is taken from the system dimension
        // mapping for the dimension number.
        String memberModel = dimension.getMemberModel();
        if (StringUtils.isEmpty(memberModel)) {
            memberModel = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
        }
        try {
            // The member object is never saved. It exists only to give the code rule the model,
            // dimension and parent it may use.
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject(memberModel);
            member.set("model", modelCacheHelper.getModelobj().getId());
            member.set("dimension", dimension.getId());
            member.set("parent", parent);
            return CodeRuleServiceUtils.getNumber(memberModel, member);
        } catch (Exception e) {
            // Outside the new member page any failure is rethrown. On that page it is logged and
            // null is returned, which the caller cannot tell apart from having no rule.
            if (!isNewPage) {
                throw e;
            }
            log.error("DimMemberNumberUtil getCodeNumber error: " + dimNumber, e);
            return null;
        }
    }

    /**
     * 校验编码是否符合成员编码规则
     *
     * @return 符合时返回 null，否则返回提示信息
     */
    public static String doCheck(String number) {
        // Turns an empty message into null, so null means the number passed.
        String msg = NumberCheckUtils.checkNumberRule(number);
        return StringUtils.isEmpty(msg) ? null : msg;
    }
}
