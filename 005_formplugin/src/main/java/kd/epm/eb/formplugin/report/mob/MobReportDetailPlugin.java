/*
 * Fills the entry grid once the mobile detail form is created. afterCreateNewData reads the model,
 * dataset, business model and the four approval members from the form's parameters. It builds an
 * OLAP select of the money measure, filtered on those members that belong to the dataset's
 * dimensions, and calls the OlapService "get" through the dispatch service. It then writes one
 * entry row per returned cell, holding the other dimensions' members as text and the cell's value.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/**
 * 移动端报表详情（eb_mobreportdetail）：审批单列表点击报表卡片打开，显示该报表（数据集）在审批单的组织、期间、版本、
 * 数据类型下的数据，每行为其余维度的成员和金额。
 */
public class MobReportDetailPlugin extends AbstractFormPlugin {

    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long modelId = IDUtils.toLong(parameter.getCustomParam("KEY_MODEL_ID"));
        Long datasetId = IDUtils.toLong(parameter.getCustomParam("dataset"));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 审批单的组织、期间、版本、数据类型
        Map<String, Long> reportMembers = new HashMap<>(4);
        // Keyed by system dimension number so they can be looked up by the dataset's dimension
        // numbers below.
        reportMembers.put(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(parameter.getCustomParam("approveOrgId")));
        reportMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), IDUtils.toLong(parameter.getCustomParam("period")));
        reportMembers.put(SysDimensionEnum.Version.getNumber(), IDUtils.toLong(parameter.getCustomParam("version")));
        reportMembers.put(SysDimensionEnum.DataType.getNumber(), IDUtils.toLong(parameter.getCustomParam("datatype")));

        String[] dimNumbers = modelCacheHelper.getDimensionNums(datasetId);
        SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
        selectCommandInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        for (String dimNumber : dimNumbers) {
            // A missing parameter, an empty id or a member not in the cache adds no filter, so
            // this plugin does not limit that dimension.
            Member member = IDUtils.isNull(reportMembers.get(dimNumber)) ? null : modelCacheHelper.getMember(dimNumber, reportMembers.get(dimNumber));
            if (member != null) {
                selectCommandInfo.addFilter(dimNumber, member.getNumber());
            }
        }
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(modelCacheHelper, modelId, IDUtils.toLong(parameter.getCustomParam("businessmodel")), datasetId, selectCommandInfo, null));

        // Old rows are cleared first, so an empty result leaves the grid empty.
        this.getModel().deleteEntryData(ENTRYENTITY);
        if (cells == null || cells.isEmpty()) {
            return;
        }
        int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, cells.size());
        for (int i = 0; i < cells.size(); i++) {
            // The cell's member numbers are matched to dimNumbers by position; the loop stops at
            // the shorter of the two arrays.
            String[] memberNumbers = cells.get(i).getMeta().getNumber();
            Map<String, String> otherMembers = new HashMap<>(dimNumbers.length);
            for (int d = 0; d < dimNumbers.length && d < memberNumbers.length; d++) {
                // All four keys are in reportMembers even when their value is null, so these four
                // dimensions are always left out of the display, filtered or not.
                if (!reportMembers.containsKey(dimNumbers[d])) {
                    otherMembers.put(dimNumbers[d], memberNumbers[d]);
                }
            }
            this.getModel().setValue("members", MobReportHelper.getMemberDisplay(modelCacheHelper, dimNumbers, otherMembers), rows[i]);
            this.getModel().setValue("value", cells.get(i).getValue().getValue(), rows[i]);
        }
    }
}
