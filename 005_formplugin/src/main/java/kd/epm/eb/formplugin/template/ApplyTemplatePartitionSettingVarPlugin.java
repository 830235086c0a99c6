package kd.epm.eb.formplugin.template;

import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Member pickers of the partition (view point) settings of apply templates.
 */
public class ApplyTemplatePartitionSettingVarPlugin {

    private static final ApplyTemplatePartitionSettingVarPlugin INSTANCE = new ApplyTemplatePartitionSettingVarPlugin();

    private ApplyTemplatePartitionSettingVarPlugin() {
    }

    public static ApplyTemplatePartitionSettingVarPlugin getInstance() {
        return INSTANCE;
    }

    /**
     * Opens a single member picker of a view point dimension, limited to the business model and
     * dataset of the template ("businessModelId", "dataSetId"), with the current member selected.
     * The chosen member comes back as a list selection under the callback's action id.
     */
    public void openSingleViewpointF7(Set<Long> selectIds, Map<String, String> idMap, Long modelId, String dimNumber,
                                      AbstractFormPlugin plugin, CloseCallBack closeCallBack) {
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
                ListSelectedRow.class.getName());
        if (idMap != null) {
            Long businessModelId = IDUtils.toLong(idMap.get("businessModelId"));
            if (IDUtils.isNotNull(businessModelId)) {
                f7Param.setBusModelId(businessModelId);
            }
            Long dataSetId = IDUtils.toLong(idMap.get("dataSetId"));
            if (IDUtils.isNotNull(dataSetId)) {
                f7Param.setDatasetId(dataSetId);
            }
        }
        if (selectIds != null && !selectIds.isEmpty()) {
            f7Param.setSelectIds(selectIds);
        }
        f7Param.setEnableView(true);
        NewF7Utils.openF7(plugin.getView(), f7Param, closeCallBack);
    }
}
