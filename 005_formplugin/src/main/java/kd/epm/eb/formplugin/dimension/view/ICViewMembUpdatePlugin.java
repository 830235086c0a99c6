/*
 * Works alongside ViewMemberEditPlugin after a view member is saved. It takes the member's number
 * and the model id and calls DimensionServiceHelper.getOrNewICBaseMember with them.
 */
package kd.epm.eb.formplugin.dimension.view;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 组织视图成员保存后的公司间处理：成员标为内部往来组织或外部往来组织时，
 * 公司间维度中要有同编码的往来组织成员，没有时从组织成员生成。
 */
public class ICViewMembUpdatePlugin {

    private static final Log log = LogFactory.getLog(ICViewMembUpdatePlugin.class);

    private final ViewMemberEditPlugin plugin;

    public ICViewMembUpdatePlugin(ViewMemberEditPlugin viewMemberEditPlugin) {
        this.plugin = viewMemberEditPlugin;
    }

    /**
     * 当前视图成员是往来组织时，确保公司间维度中有对应的往来组织成员
     */
    public void checkICViewMember() {
        // Nothing happens unless the edit plugin has IC member info, the data entity has a number
        // that is not blank, and the model id is not empty.
        if (plugin == null || plugin.getICmembInfo() == null) {
            return;
        }
        DynamicObject dataEntity = plugin.getModel().getDataEntity();
        String number = dataEntity == null ? null : dataEntity.getString("number");
        Long modelId = plugin.getModelId();
        if (StringUtils.isBlank(number) || IDUtils.isEmptyLong(modelId)) {
            return;
        }
        // The returned id is only logged.
        Long icMemberId = DimensionServiceHelper.getOrNewICBaseMember(number, modelId);
        log.info("internal company member of " + number + ": " + icMemberId);
    }
}
