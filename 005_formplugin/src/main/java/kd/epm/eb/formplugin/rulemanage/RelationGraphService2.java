/*
 * Looks up which report processes are linked to one combination of dimension members, for either a
 * task or a report. Both public methods follow the same path: get the model cache for the pojo's
 * model id, parse its type string into a ProcessTypeEnum, build a DataTracking query with
 * initDataTracking, and ask ReportSDKUtils for the matching processes.
 * getMatchedReportProcessPojoList then passes that result through
 * RelationGraphService.getTargetReportProcessPojoList, while getExamineLinkReportProcessPojoList
 * returns the SDK result as it is.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.sdk.report.ReportSDKUtils;
import kd.epm.eb.common.sdk.report.ReportSDKUtils.DataTracking;
import kd.epm.eb.common.utils.base.EnumUtils;

public class RelationGraphService2 {

    private static final Log log = LogFactory.getLog(RelationGraphService2.class);

    /**
     * Returns the SDK's process list after RelationGraphService has processed it again, using the
     * same type, model id and member map.
     */
    public static List<ReportProcessPojo> getMatchedReportProcessPojoList(ReportOrTaskPojo reportOrTaskPojo, Map<String, String> dimensionAndMemberNumberMap) {
        final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(reportOrTaskPojo.getModelIdLong());
        // The parsed type is used twice: initDataTracking uses it to choose which id fields to
        // fill, and the SDK receives it as the process type.
        ProcessTypeEnum processTypeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, reportOrTaskPojo.getTypeString());
        ReportSDKUtils.DataTracking dataTracking = initDataTracking(reportOrTaskPojo, dimensionAndMemberNumberMap);
        // 得到匹配的报表流程
        return RelationGraphService.getTargetReportProcessPojoList(ReportSDKUtils.get().getReportProcessIds(dataTracking, modelCacheHelper, processTypeEnum), processTypeEnum, reportOrTaskPojo.getModelIdLong(), dimensionAndMemberNumberMap);
    }
    
    /**
     * 按任务或报表类型构建数据追踪参数
     * @param reportOrTaskPojo
     * @param dimensionAndMemberNumberMap
     * @return
     */
    private static DataTracking initDataTracking(ReportOrTaskPojo reportOrTaskPojo, Map<String, String> dimensionAndMemberNumberMap) {
        DataTracking dataTracking = new DataTracking();
        dataTracking.modelId = reportOrTaskPojo.getModelIdLong();
        dataTracking.busModelId = reportOrTaskPojo.getBusinessModelIdLong();
        ProcessTypeEnum processTypeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, reportOrTaskPojo.getTypeString());
        // A TASK query sets only taskListId, while a REPORT query sets schema, period, version and
        // data type. Any other type leaves all of these unset, so only model, business model and
        // members are sent.
        if (ProcessTypeEnum.TASK == processTypeEnum) {
            dataTracking.taskListId = reportOrTaskPojo.getTaskListIdLong();
        } else if (ProcessTypeEnum.REPORT == processTypeEnum) {
            dataTracking.rptSchemaId = reportOrTaskPojo.getRptSchemaIdLong();
            dataTracking.budgetPeriodId = reportOrTaskPojo.getBudgetPeriodIdLong();
            dataTracking.versionId = reportOrTaskPojo.getVersionIdLong();
            dataTracking.dataTypeId = reportOrTaskPojo.getDataTypeIdLong();
        }
        
        // Wraps the caller's map as a one-element, immutable list, so each query tracks exactly
        // one member combination.
        dataTracking.members = Collections.singletonList(dimensionAndMemberNumberMap);
        return dataTracking;
    }
    
    /**
     * Same lookup as getMatchedReportProcessPojoList but without the RelationGraphService step.
     */
    public static List<ReportProcessPojo> getExamineLinkReportProcessPojoList(ReportOrTaskPojo reportOrTaskPojo, Map<String, String> dimensionAndMemberNumberMap) {
        final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(reportOrTaskPojo.getModelIdLong());
        ProcessTypeEnum processTypeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, reportOrTaskPojo.getTypeString());
        DataTracking dataTracking = initDataTracking(reportOrTaskPojo, dimensionAndMemberNumberMap);
        return ReportSDKUtils.get().getReportProcessIds(dataTracking, modelCacheHelper, processTypeEnum);
    }
    
}
