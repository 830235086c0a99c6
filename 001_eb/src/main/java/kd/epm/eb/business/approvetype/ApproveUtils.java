package kd.epm.eb.business.approvetype;

import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFJointAuditTask;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.approveBill.CentralBillRptSubmitHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.approveBill.Entity.LocalApproveRecord;
import kd.epm.eb.common.approveBill.Entity.RejectNodeInfo;
import kd.epm.eb.common.approveBill.Entity.RejectOpinionRecord;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.LocalRecordTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;

import org.apache.commons.collections4.CollectionUtils;

/**
 * All members are instance methods reached through getInstance(). The only fields are the logger
 * and the singleton itself, so no call leaves state in the object. Results depend only on the
 * database, workflow service and model cache at call time.
 */
public class ApproveUtils {
    private final static Log log = LogFactory.getLog(ApproveUtils.class);
    /**
     * Created eagerly when the class loads. Methods such as getProcessRejectStatus and
     * updateProcessDynamics call getInstance() on themselves, which resolves to this same object.
     */
    private static final ApproveUtils instance = new ApproveUtils();

    public static ApproveUtils getInstance() {
        return instance;
    }

    /**
     * 判断是否从审核页面打开的页面
     */
    public boolean isFromAuditPage(IFormView view) {
        // A view with no parent cannot have been opened from the audit page, so the check stops
        // before touching any page cache.
        IFormView parentView = view.getParentView();
        if( parentView == null ) {
            return false;
        }
        // Only the presence of the flag counts. Any non-empty cached value, whatever its text,
        // makes the result true, while a missing or empty value makes it false.
        String isNewApprovePage = parentView.getPageCache().get("isNewApprovePage");
        return StringUtils.isNotEmpty(isNewApprovePage);
    }

    /**
     * 是否以工作流任务只读方式打开（已处理）
     */
    public boolean isFromHasDealPage(IFormView view){
        // The parameter is compared through toString, so both the string "true" and Boolean.TRUE
        // pass. "TRUE", a missing parameter or any other value yields false.
        Object wfTaskOnlyView = view.getFormShowParameter().getCustomParam("wfTaskOnlyView");
        if(wfTaskOnlyView == null) return false;
        return "true".equals(wfTaskOnlyView.toString());
    }

    /**
     * 判断是否从已处理页面打开：
     * 单据状态不是审批中，或者当前节点是提交节点
     */
    public boolean isFromHasDealPage(IFormView view,String billStatus){
        // The cast requires the view to have been shown with a BillShowParameter. Any other
        // FormShowParameter subtype makes it throw ClassCastException before any check runs.
        BillShowParameter formShowParameter = (BillShowParameter) view.getFormShowParameter();
        // 必须是工作流应用
        if( !EBPermission.wfApps.contains(formShowParameter.getAppId()) ) {
            return false;
        }
        // 页面参数指定了只读
        Object onlyView = formShowParameter.getCustomParam("onlyView");
        // An explicit onlyView parameter decides the result on its own and skips the workflow
        // lookups below. A value Convert.toBool cannot read falls back to false.
        if( onlyView != null ) {
            return Convert.toBool(onlyView,false);
        }
        // 判断当前节点是否是提交节点
        boolean isSubmitNode = false;
        Object curNode = formShowParameter.getCustomParam("CURNODE");
        if( curNode != null ) {
            Object pkId = formShowParameter.getPkId();
            // Approval records are read with the bill's primary key as business key.
            // getSubmitNodeId returns the activity id of the last submit group, or an empty string
            // when there is none, in which case the node test is skipped.
            List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(String.valueOf(pkId));
            String submitNodeId = ApproveUtils.getInstance().getSubmitNodeId(allApprovalRecord);
            if( StringUtils.isNotEmpty(submitNodeId)) {
                // Only the segment after the last underscore is compared with CURNODE, e.g. a
                // submit node id a_b_c matches a CURNODE of c. String.equals also requires CURNODE
                // to be a String, so any other parameter type never marks the submit node.
                String[] split = submitNodeId.split("_");
                if( split[split.length-1].equals(curNode) ) {
                    isSubmitNode = true;
                }
            }
        }
        // A billStatus other than B, including null, gives true on its own. With B the result is
        // true only when the current node is the submit node.
        return !"B".equals(billStatus) || isSubmitNode;
    }

    /**
     * 判断页面是否从工作流应用打开
     */
    public boolean isFromWfApp(IFormView view) {
        Object isWfApp = view.getFormShowParameter().getCustomParam("isWfApp");
        // A missing isWfApp parameter, or one Convert.toBool cannot read, counts as false.
        return Convert.toBool(isWfApp,false);
    }

    /**
     * 查询审批单按维度关联的报表实例
     * @param approveBillIds 审批单ids
     * @return 报表实例ids
     */
    public Set<Long> getApproveReportProcessIds(Collection<Long> approveBillIds) {
        // An empty input returns at once, so appendIn is never handed an empty array. The returned
        // set is new and mutable in every path.
        if( approveBillIds.size() == 0 ) {
            return new HashSet<>(16);
        }
        Set<Long> models = new HashSet<>(16);
        Set<Long> periods = new HashSet<>(16);
        Set<Long> dataTypes = new HashSet<>(16);
        Set<Long> versions = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The first query collects the distinct model, period, data type and version ids over all
        // given bills. The values are pooled, not kept per bill.
        sqlBuilder.append("select fid, fmodelid, fdimversionnew, fdimperiodnew, fdimdatatype, feborgid from t_eb_approvebill where ");
        sqlBuilder.appendIn("fid",approveBillIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryApproveBillPageDims",DBRoute.of("epm"),sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                models.add(row.getLong("fmodelid"));
                periods.add(row.getLong("fdimperiodnew"));
                dataTypes.add(row.getLong("fdimdatatype"));
                versions.add(row.getLong("fdimversionnew"));
            }
        }
        Set<Long> allRefProcessIds = new HashSet<>(16);
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid from t_eb_reportprocess where ");
        // Each IN list is ANDed separately, so the filter is a cross product of the pooled values.
        // With bill A (period 1, version 10) and bill B (period 2, version 20), a process with
        // period 1 and version 20 also passes, as long as its fapprovebill is one of the given
        // bill ids.
        sqlBuilder.appendIn("fmodel",models.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fperiod",periods.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fdatatype",dataTypes.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fversion",versions.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fapprovebill",approveBillIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryReportProcess",DBRoute.of("epm"),sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long reportId = row.getLong("fid");
                allRefProcessIds.add(reportId);
            }
        }
        return allRefProcessIds;
    }

    public Map<Long, ReportProcess> getApproveRefReportProcessInfo(Collection<Long> approveBillIds) {
        // Empty input returns early. Ids that match no bill rows also end with an empty map,
        // rather than a service call with no requests.
        if( approveBillIds.size() == 0 ) {
            return new HashMap<>(16);
        }
        QFilter qFilter = new QFilter("id","in",approveBillIds);
        String fields = "id, dim_datatype, dim_period, dim_version, eborgid, entryentity.tempid as tempid, modelid, orgviewid";
        // Selecting entryentity.tempid flattens the entry rows, so a bill with three templates
        // comes back as three rows sharing the same header values.
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", fields, new QFilter[]{qFilter});
        if( approveBills.size() == 0 ) {
            return new HashMap<>(16);
        }
        Map<Long,BaseRptProcessRequest> requestMap = new HashMap<>(16);
        for (DynamicObject approveBill : approveBills) {
            long approveBillId = approveBill.getLong("id");
            // computeIfAbsent builds one request per bill from the first of its rows, and every
            // row, the first included, appends its template and entity pair. For the three-row
            // bill above, the request ends with three TemplateEntityDto items.
            BaseRptProcessRequest baseRptProcessRequest = requestMap.computeIfAbsent(approveBillId, k -> new BaseRptProcessRequest(approveBill.getLong("modelid"), approveBill.getLong("orgviewid"), approveBill.getLong("dim_period"), approveBill.getLong("dim_datatype"), approveBill.getLong("dim_version"), new ArrayList<>(16)));
            List<TemplateEntityDto> templateEntityDtoList = baseRptProcessRequest.getTemplateEntityDtoList();
            templateEntityDtoList.add(new TemplateEntityDto(approveBill.getLong("tempid"),approveBill.getLong("eborgid")));
        }
        List<BaseRptProcessRequest> queryRptProcessRequests = new ArrayList<>(requestMap.values());
        ReportProcessAggService instance = ReportProcessAggService.getInstance();
        List<ReportProcess> reportProcessList = instance.getReportProcessList(queryRptProcessRequests);
        // Results are keyed by process id. Collectors.toMap throws IllegalStateException if the
        // aggregation service returns the same id twice.
        return reportProcessList.stream().collect(Collectors.toMap(ReportProcess::getId, e -> e));
    }

    /**
     * 查询审批单关联的报表实例 【模板、版本、数据类型、期间、实体五个维度都一致的】
     * @param approveBillIds 审批单ids
     * @return 报表实例ids
     */
    public Set<Long> getApproveRefReportProcessInfoWithAllEntity (Collection<Long> approveBillIds) {
        if( approveBillIds.size() == 0 ) {
            return new HashSet<>(16);
        }
        // Passing null for the process ids selects the approval-bill branch of the shared lookup.
        return getRefReportProcessInfoWithAllEntity(approveBillIds,null);
    }

    /* 查询报表实例关联的报表实例 【模板、版本、数据类型、期间、实体五个维度都一致的】 */
    public Set<Long> getProcessRefReportProcessInfoWithAllEntity(Collection<Long> processIds) {
        if( processIds.size() == 0 ) {
            return new HashSet<>(16);
        }
        // Passing null for the bill ids selects the report-process branch, which reads the
        // dimension columns straight from eb_reportprocess.
        return getRefReportProcessInfoWithAllEntity(null,processIds);
    }

    private Set<Long> getRefReportProcessInfoWithAllEntity(Collection<Long> approveBillIds,Collection<Long> processIds){
        // One of the two collections is expected to be non-null, and with both null there is
        // nothing to look up. When both are given, the approval-bill branch wins.
        if( approveBillIds == null && processIds == null ) {
            return new HashSet<>(16);
        }
        Set<Long> models = new HashSet<>(16);
        Set<Long> periods = new HashSet<>(16);
        Set<Long> dataTypes = new HashSet<>(16);
        Set<Long> versions = new HashSet<>(16);
        Set<Long> templates = new HashSet<>(16);
        List<String> dimRangeList = new ArrayList<>(16);
        String fields;
        String table;
        QFilter qFilter;
        // Aliases make both sources expose the same names (template, version, datatype, period,
        // entity, model), so the loop below reads either source the same way.
        if( approveBillIds != null ) {
            fields = "dim_datatype as datatype, dim_period as period, dim_version as version, eborgid as entity, entryentity.tempid as template, modelid as model";
            table = "eb_approvebill";
            qFilter = new QFilter("id", "in", approveBillIds);
            // QFilter.and adds to the same filter object, so only bills with parentbillid 0 are
            // read. Bills with a parent id set never contribute keys.
            qFilter.and("parentbillid","=",0L);
        } else {
            fields = "datatype, period, version, entity, template, model";
            table = "eb_reportprocess";
            qFilter = new QFilter("id", "in", processIds);
        }
        DynamicObjectCollection approveBills = QueryServiceHelper.query(table, fields, new QFilter[]{qFilter});
        if( approveBills.size() == 0 ) {
            return new HashSet<>(16);
        } else {
            for (DynamicObject approveBill : approveBills) {
                List<String> submitInfos = new ArrayList<>(16);
                // Each row yields a key of template, version, data type, period and entity joined
                // by '!', e.g. 101!7!3!202!55. Entity goes only into the key, not into the pooled
                // sets, so the SQL below does not filter on it.
                submitInfos.add(approveBill.getString("template"));
                templates.add(approveBill.getLong("template"));
                submitInfos.add(approveBill.getString("version"));
                versions.add(approveBill.getLong("version"));
                submitInfos.add(approveBill.getString("datatype"));
                dataTypes.add(approveBill.getLong("datatype"));
                submitInfos.add(approveBill.getString("period"));
                periods.add(approveBill.getLong("period"));
                submitInfos.add(approveBill.getString("entity"));
                models.add(approveBill.getLong("model"));
                dimRangeList.add(String.join("!", submitInfos));
            }
        }
        Set<Long> reportProcesses = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The IN filter is again a cross product of the pooled values. The exact five-part key
        // comparison below drops processes that matched only by mixing values from different
        // source rows.
        sqlBuilder.append("select fid, ftemplate, fsubmitentity, fdatatype, fversion, fperiod from t_eb_reportprocess where ");
        sqlBuilder.appendIn("fmodel",models.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fperiod",periods.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fdatatype",dataTypes.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fversion",versions.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("ftemplate",templates.toArray());
        try (DataSet ds = DB.queryDataSet("queryReportProcess",DBRoute.of("epm"),sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                List<String> submitInfos = new ArrayList<>(16);
                submitInfos.add(row.getString("ftemplate"));
                submitInfos.add(row.getString("fversion"));
                submitInfos.add(row.getString("fdatatype"));
                submitInfos.add(row.getString("fperiod"));
                // The process side uses fsubmitentity as the entity part of the key. A process
                // therefore matches when its submitting entity equals the bill's eborgid, or the
                // entity of the source process.
                submitInfos.add(row.getString("fsubmitentity"));
                String dimRangeKey = String.join("!", submitInfos);
                // dimRangeList is a List, so each contains call scans it linearly. For n source
                // rows and m candidate processes, matching costs about n times m string
                // comparisons.
                if( dimRangeList.contains(dimRangeKey) ) {
                    reportProcesses.add(row.getLong("fid"));
                }
            }
        }
        return reportProcesses;

    }

    /**
     * 查询审批单关联的报表实例id
     * @param approveBillIds 审批单ids
     * @return 报表实例ids
     */
    public Set<Long> getApproveRefReportProcessIds(Collection<Long> approveBillIds) {
        // Relies on the aggregation-service lookup. The ids are the processes that service
        // resolves from each bill's template and entity entries, not the cross-product SQL of
        // getApproveReportProcessIds.
        Map<Long, ReportProcess> reportProcessInfo = getApproveRefReportProcessInfo(approveBillIds);
        return new HashSet<>(reportProcessInfo.keySet());
    }

    /**
     * 删除报表实例的审批意见
     * @param reportProcessIds 报表实例ids
     */
    public void deleteRefApproveDesc(Collection<Long> reportProcessIds){
        // Removes every description row of the processes, whichever bill wrote it. An empty
        // collection returns before any statement is built.
        if( reportProcessIds.size() == 0 ) {
            return ;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("delete from t_eb_approvedesc where ");
        sqlBuilder.appendIn("fprocessid",reportProcessIds.toArray());
        DB.execute(DBRoute.of("epm"),sqlBuilder);
    }


    /**
     * 保存审批意见 到处理实例上
     */
    public void saveApproveDesc(Set<Long> approveBills,String descInfo){
        // descInfo is expected to be a JSON object whose keys are template ids and whose values
        // are description text. Null or empty input leaves the table untouched.
        if(StringUtils.isEmpty(descInfo)){
            return;
        }
        Map<String, String> descMap = (Map<String,String>) SerializationUtils.fromJsonString(descInfo, HashMap.class);
        if( descMap == null ) {
            descMap = new HashMap<>(16);
        }
        Map<Long,String> templateDesc = new HashMap<>(16);
        // Keys are converted to Long so they can be compared with the template ids read from the
        // report processes.
        descMap.forEach((key, value) -> {
            String s = templateDesc.put(ConvertUtils.toLong(key), value);
        });

        // Processes are reached from the bills, then mapped to their templates. Only processes
        // that getTemplateInfoByProcessIds returns take part, because processIds comes from that
        // map's keys.
        Set<Long> reportProcessIds = getApproveRefReportProcessIds(approveBills);
        Map<Long, Long> templateProcessMap = getProcessRefTemplateInfo(reportProcessIds);
        Set<Long> processIds = new HashSet<>(templateProcessMap.keySet());
        String insertsSql = "insert into t_eb_approvedesc(fid,fprocessid,fdesc) values (?,?,?)";
        String updateSql = "update t_eb_approvedesc set fdesc = ? where fprocessid = ?";
        List<Object[]> insertParams = new ArrayList<>(16);
        List<Object[]> updateParams = new ArrayList<>(16);
        Map<Long, String> approveDescMap = getApproveDescMap(processIds);
        // One id is generated per process that has no description row yet. Inserts draw ids only
        // for non-empty text, so the counter never runs past the array. With 5 processes of which
        // 2 are described, 3 ids are made; if one template has no text, only 2 are used.
        long[] pkIds = DB.genGlobalLongIds(processIds.size()-approveDescMap.size());
        int index = -1;
        for (Long processId : processIds) {
            Long templateId = templateProcessMap.getOrDefault(processId, 0L);
            // Existing rows are always updated, to an empty string when the JSON has no text for
            // the template, so a saved description is blanked rather than kept. Missing rows are
            // created only for non-empty text.
            if( approveDescMap.containsKey(processId) ) { //map中存在，更新
                String desc = templateDesc.getOrDefault(templateId, "");
                updateParams.add(new Object[]{desc, processId});
            } else { //map中不存在，新增
                String desc = templateDesc.get(templateId);
                if( StringUtils.isNotEmpty(desc) ) {
                    insertParams.add(new Object[]{pkIds[++index], processId, desc});
                }
            }
        }
        // Inserts and updates run as two separate batches on the epm route, and each is skipped
        // when it has no rows.
        if( insertParams.size() != 0 ) {
            DB.executeBatch(DBRoute.of("epm"), insertsSql, insertParams);
        }
        if( updateParams.size() != 0 ) {
            DB.executeBatch(DBRoute.of("epm"), updateSql, updateParams);
        }
    }

    /**
     * 按照处理实例查询处理实例上的审批意见
     * @param processIds 处理实例ids
     * @return (处理实例id:审批意见)
     */
    public Map<Long, String> getApproveDescMap(Collection<Long> processIds) {
        Map<Long,String> approveDescMap = new HashMap<>(16);
        // Null or empty input gives an empty mutable map. If a process has more than one
        // description row, the row read last wins.
        if( processIds == null || processIds.size() == 0 ) {
            return approveDescMap;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fprocessid, fdesc from t_eb_approvedesc where ");
        sqlBuilder.appendIn("fprocessid",processIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryApproveDesc",DBRoute.of("epm"),sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                approveDescMap.put(row.getLong("fprocessid"),row.getString("fdesc"));
            }
        }
        return approveDescMap;
    }

    public void deleteRelBailOrg(Set<Long> canDoBills) {
        // Deletes by fid, then clears the eb_approvebill data entity cache so later loads of those
        // bills do not come from cached copies.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("delete from t_eb_approvebailorg where ");
        sqlBuilder.appendIn("fid",canDoBills.toArray());
        DB.execute(DBRoute.of("epm"),sqlBuilder);
        UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_approvebill");
    }

    public boolean notInWorkFlow(long approveBillId,String type) {
        // Always re-queries the approval records, since it passes needReQueryRecord true and no
        // list.
        return notInWorkFlow(approveBillId,type,true,null);
    }

    /**
     * 判断审批单是否在工作流上 或者已经审核过了，这两种情况是需要通过工作流进行审核的,不能进行本地审核和本地批准
     * @param approveBillId 审批单id
     * @param type 审核类型
     * @return  true 审批单未进行过工作流，false进行过了
     */
    public boolean notInWorkFlow(long approveBillId,String type,boolean needReQueryRecord,List<IApprovalRecordGroup> allApprovalRecord) {
        AuditTypeEnum auditType = AuditTypeEnum.getAuditType(type);
        // A LOCAL audit type short-circuits to true without asking the workflow service. Any other
        // type goes on to the workflow check.
        if( AuditTypeEnum.LOCAL == auditType ) {
            return true;
        }
        return notInWorkFlow(approveBillId,needReQueryRecord,allApprovalRecord);
    }

    /**
     * 判断审批单是否在工作流上 或者已经审核过了，这两种情况是需要通过工作流进行审核的,不能进行本地审核和本地批准
     * @param approveBillId 审批单id
     * @return  true 审批单未进行过工作流，false进行过了
     */
    private boolean notInWorkFlow(long approveBillId,boolean needReQueryRecord,List<IApprovalRecordGroup> allApprovalRecord) {
        // A zero bill id returns true without any workflow call.
        if( approveBillId == 0L ) {
            return true;
        }
        String businessKey = String.valueOf(approveBillId);
        // A running process instance settles the answer as false. Otherwise the bill counts as
        // outside workflow only when it has no approval records at all, so a finished or stopped
        // flow still yields false.
        boolean isInProcess = WorkflowServiceHelper.inProcess(businessKey);
        if( isInProcess ) {
            return false;
        }
        // Callers that already hold the records pass needReQueryRecord false with their list to
        // save a service call. Passing false with a null list yields true.
        if( needReQueryRecord ) {
            allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(businessKey);
        }
        return allApprovalRecord == null || allApprovalRecord.size() == 0;
    }

    /**
     * 判断审批单是否在工作流上 或者已经审核过了，这两种情况是需要通过工作流进行审核的,不进行本地审核和本地批准
     * @param approveBillId 审批单id，审核类型从审批单上查询
     * @return true 审批单未进行过工作流，false进行过了
     */
    public boolean notInWorkFlowWithoutType(long approveBillId) {
        if( approveBillId == 0L ) {
            return true;
        }
        QFilter qFilter = new QFilter("id", "=", approveBillId);
        // A zero id or a missing bill returns true. Otherwise the stored audittype decides whether
        // the workflow is consulted.
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "id, audittype", new QFilter[]{qFilter});
        if( bill == null ) {
            return true;
        }
        return notInWorkFlow(approveBillId,bill.getString("audittype"));
    }

    public void updateProcessDynamics(List<DynamicObject> processDynamics, Map<Long, Long> processTemplateMap, Set<Long> approveBillIds) {
        // The processTemplateMap keys are copied before the single-row case below adds to the map.
        // That is why the single-row case also adds its id to processIds directly.
        Set<Long> processIds = new HashSet<>(processTemplateMap.keySet());
        // With exactly one row, its process id, template and bill are added to the caller's
        // processTemplateMap and approveBillIds. The caller sees these changes after the call.
        if( processDynamics.size() == 1 ) {
            DynamicObject dynamicObject = processDynamics.get(0);
            processIds.add(dynamicObject.getLong("id"));
            approveBillIds.add(dynamicObject.getLong("approvebill"));
            processTemplateMap.put(dynamicObject.getLong("id"),dynamicObject.getLong("template.id"));
        }
        // relateBills is a snapshot of the directly supplied bills, taken before the
        // dimension-matched bills are added. The sub-bill lists and aggregation lookups below use
        // only this snapshot.
        Set<Long> relateBills = new HashSet<>(approveBillIds);
        // 按维度查询报表实例关联的批准单
        Map<Long, Long> processRefApproveBills = getInstance().getProcessRefMainApproveBillIdsByDim(processIds);
        approveBillIds.addAll(processRefApproveBills.values());
        Map<Long,String> rejectStatusMap = new HashMap<>(16);
        // Reads the latest current-instance reject row per process and fills rejectStatusMap as a
        // side output. It runs before id 0 is removed, so the bill IN list here may still contain
        // 0.
        Map<Long, String> rejectOpinionMap = getApproveRejectOpinionMap(processIds, approveBillIds, rejectStatusMap);
        approveBillIds.remove(0L);
        relateBills.remove(0L);
        Map<Long, String> approveDescMap = getApproveDescMap(processIds);
        Map<Long,String> auditTypeMap = new HashMap<>(16);
        // auditTypeMap is filled alongside the bill numbers and later chooses between the local
        // and workflow labels.
        Map<Long, String> approveBillNoMap = queryRelBillInfo(approveBillIds, auditTypeMap);
        List<String> pkIds = approveBillIds.stream().map(String::valueOf).collect(Collectors.toList());
        // Next auditor and previous audit time are keyed by the bill id as a string, the workflow
        // business key form.
        Map<String, String> nextAuditorMap = getNextAuditor(pkIds);
        Map<String, String> preNodeAuditTime = getPreAuditTimes(pkIds);
        List<Long> _processIds = new ArrayList<>(16);
        // _processIds receives processes rejected individually to report, while the returned list
        // holds bills rejected as a whole.
        List<Long> inRejectApproveBills = getInRejectApproveBills(approveBillIds,_processIds);
        Map<Long, List<ApproveBillInfo>> subApproveBillLists = ApproveBillHelper.getSubApproveBillLists(relateBills,false);
        Map<Long, ReportProcess> processInfo = getApproveRefReportProcessInfo(relateBills);
        for (DynamicObject processDynamic : processDynamics) {
            long processId = processDynamic.getLong("id");
            String desc = approveDescMap.get(processId);
            if( !StringUtils.isEmpty(desc) ) {
                processDynamic.set("approvedesc", desc);
            }
            long approveBillId = processDynamic.getLong("approvebill");
            String billNo = approveBillNoMap.get(approveBillId);
            String status = processDynamic.getString("status");
            // The audittype column gets a label only when the bill number is known. It is the
            // local label when notInWorkFlow holds for the bill's stored type, otherwise the
            // workflow label with the bill number filled in. An unknown bill sets the column to
            // null.
            if( StringUtils.isNotEmpty(billNo) ) {
                if( notInWorkFlow(approveBillId,auditTypeMap.get(approveBillId)) ) {
                    billNo = ResManager.loadKDString("本地审核","","");
                }  else {
                    billNo = ResManager.loadKDString("工作流审核-审核单据：%s","","",billNo);
                }
            }
            processDynamic.set("audittype", billNo);
            String auditor = nextAuditorMap.get(String.valueOf(approveBillId));
            if( StringUtils.isNotEmpty(auditor) ) {
                processDynamic.set("auditor", auditor);
            }
            // A process with no bill falls back to the bill found by dimension match, or stays 0.
            // The reject, time and split-bill lookups below use this resolved id, while the audit
            // type and auditor above used the stored one.
            if( approveBillId == 0L ) {
                Long _approveBillId = processRefApproveBills.get(processId);
                approveBillId = _approveBillId == null ? 0L : _approveBillId;
            }
            processDynamic.set("rejecthasmodify","");
            boolean isInReject = inRejectApproveBills.contains(approveBillId);
            if( isInReject ) {
                processDynamic.set("rejecthasmodify","");
            }
            // The tick shows only when the latest reject row for the process has frejectstatus 1.
            // A resolved bill id of 0 clears it again, whatever the status.
            String rejectStatus = rejectStatusMap.get(processId);
            if( StringUtils.isNotEmpty(rejectStatus) ) {
                processDynamic.set("rejecthasmodify", "1".equals(rejectStatus) ? "✔" : "");
            }
            if( approveBillId == 0L ) {
                processDynamic.set("rejecthasmodify","");
            }
            // Reject opinions are copied onto the row when the resolved bill is rejected as a
            // whole, when the process itself is rejected to report, or when the process status
            // equals the INCOMPLETE number. Otherwise any existing rejectopinion value is left as
            // is.
            if( isInReject || _processIds.contains(processId) || (BgTaskStateEnum.INCOMPLETE).getNumber().equals(status) ) { //这里如果批准单是驳回的状态
                String opinion = rejectOpinionMap.get(processId);
                if( StringUtils.isNotEmpty(opinion) ) {
                    processDynamic.set("rejectopinion", opinion);
                }
            }
            String timeStr = preNodeAuditTime.get(String.valueOf(approveBillId));
            if( StringUtils.isNotEmpty(timeStr) ) {
                processDynamic.set("preaudittime",timeStr);
            }
            ReportProcess reportProcess = processInfo.getOrDefault(processId, null);
            // Split-bill counts are shown only when the aggregation service links the process to
            // the same non-zero bill as the resolved id. The count is the number of sub-bills
            // whose templates include this process's template, and a count of 0 leaves the field
            // unchanged.
            if( reportProcess != null && reportProcess.getApproveBillId() != 0L && reportProcess.getApproveBillId() == approveBillId) {
                List<ApproveBillInfo> approveBills = subApproveBillLists.get(approveBillId);
                if( approveBills == null || approveBills.size() == 0 ) {
                    continue;
                }
                Long template = processTemplateMap.getOrDefault(processId, 0L);
                List<ApproveBillInfo> bills = getFilterBills(approveBills, template);
                if( bills.size() != 0 ) {
                    processDynamic.set("splitbills", String.valueOf(bills.size()));
                }
            }
        }
    }

    public List<ApproveBillInfo> getFilterBills(List<ApproveBillInfo> approveBills,Long template){
        // Keeps sub-bills whose template set contains the given template, and a null template
        // yields an empty list. getTemplates must return non-null for every bill, since contains
        // is called on it.
        List<ApproveBillInfo> bills = new ArrayList<>(16);
        for (ApproveBillInfo approveBill : approveBills) {
            Set<Long> templates = approveBill.getTemplates();
            if( template == null || !templates.contains(template) ) {
                continue;
            }
            bills.add(approveBill);
        }
        return bills;
    }

    private Map<String, String> getPreAuditTimes(List<String> pkIds) {
        Map<String,String> preAuditTimes = new HashMap<>(16);
        // Makes one workflow query per bill id. Bills without a usable record have no entry in the
        // map.
        for (String pkId : pkIds) {
            List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(pkId);
            // Walks the groups from last to first, skipping wait groups and groups without
            // children, and takes the time of the last child in the first group left. For groups
            // submit, audit, wait, the audit group's last time is used.
            for (int i = allApprovalRecord.size() - 1; i >= 0; i--) {
                IApprovalRecordGroup approvalRecordGroup = allApprovalRecord.get(i);
                if( "wait".equals(approvalRecordGroup.getGroupDecisionType())) {
                    continue;
                }
                List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
                if( children == null || children.size() == 0 ) {
                    continue;
                }
                IApprovalRecordItem approvalRecordItem = children.get(children.size() - 1);
                String time = approvalRecordItem.getTime();
                preAuditTimes.put(pkId,time);
                break;
            }
        }
        return preAuditTimes;
    }

    public Map<Long,String> queryRelBillInfo(Collection<Long> approveBillIds,Map<Long,String> auditTypeMap) {
        Map<Long,String> billNoMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("id","in",approveBillIds);
        // auditTypeMap is an output parameter filled in the same pass. Ids with no bill row are
        // absent from both maps.
        DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill","id, billno, audittype", new QFilter[]{qFilter});
        //单据编号，审核类型
        bills.forEach(e -> {
            long pkId = e.getLong("id");
            billNoMap.put(pkId,e.getString("billno"));
            auditTypeMap.put(pkId,e.getString("audittype"));
        });
        return billNoMap;
    }

    public boolean isExtClassExist() {
        boolean exitClass = false;
        try{
            // Class.forName with one argument also initializes the class when it is found, so its
            // static initializers run on the first probe. Only ClassNotFoundException is caught.
            Class.forName("kd.bos.ext.fi.eb.ApprovalPagePlugin");
            exitClass =  true;
        }catch (ClassNotFoundException e){

        }
        return exitClass;
    }

    public boolean getApproveParam(Long modelId,String fieldKey) {
        // Reads the setting named by fieldKey through CommonUtils.getParamSetting with the fixed
        // id list, and falls back to false through the supplier.
        return CommonUtils.getParamSetting(modelId, Arrays.asList(12L, 14L),fieldKey,() -> false);
    }

    public void saveRejectOpinion(List<Object[]> params) {
        // Each params array must hold twelve values in the column order listed here. saveTmpData
        // builds its arrays in this order, with reject status, discard and current-instance flags
        // at zero-based positions 6, 9 and 10.
        String sql = "insert into t_eb_approverejectopinion(fid,fprocessid,fmustreject,fopinion,fauditnode," +
                "frejectnode,frejectstatus,frejectuser,frejecttime,fdiscard,fiscurinstance,fapprovebillid) " +
                "values (?,?,?,?,?,?,?,?,?,?,?,?)";
        DB.executeBatch(DBRoute.of("epm"),sql,params);
    }

    public void saveTmpRejectOpinion(List<Object[]> params) {
        // The staging table takes nine values per row and has no status, discard or
        // current-instance columns. Its fisused column is not written here and is set later by
        // saveTmpData.
        String sql = "insert into t_eb_approverejectopinion_tmp(fid,fprocessid,fmustreject,fopinion,fauditnode," +
                "frejectnode,frejectuser,frejecttime,fapprovebillid) " +
                "values (?,?,?,?,?,?,?,?,?)";
        DB.executeBatch(DBRoute.of("epm"),sql,params);
    }

    public void deleteRejectOpinions(Collection<Long> bills) {
        if( bills == null || bills.size() == 0 ) {
            return ;
        }
        // Formal and staged opinions of the bills are both removed, so a later saveTmpData finds
        // nothing to merge for these bills.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("delete from t_eb_approverejectopinion where ");
        sqlBuilder.appendIn("fapprovebillid",bills.toArray());
        DB.execute(DBRoute.of("epm"),sqlBuilder);

        //同时删除暂存的驳回意见
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("delete from t_eb_approverejectopinion_tmp where ");
        sqlBuilder.appendIn("fapprovebillid",bills.toArray());
        DB.execute(DBRoute.of("epm"),sqlBuilder);
    }

    /**
     * 获取审批中单据的当前节点及处理人
     * @param pkIds 审批单pkId
     * @return  key: 审批单的 id
     */
    public Map<String,String> getNextAuditor(List<String> pkIds){
        Map<String,String> nodeMap = new HashMap<>(16);
        // Bill ids go to the workflow service as a string array. Only entries whose process status
        // is 1 are used, and when a bill has several such entries the last overwrites the earlier
        // ones.
        String[] ids = new String[pkIds.size()];
        pkIds.toArray(ids);
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);
        for (Map.Entry<String, List<BizProcessStatus>> entry : allPro.entrySet()) {
            final String pkid = entry.getKey();
            final List<BizProcessStatus> node = entry.getValue();
            node.forEach(e -> {
                if (e.getProcessStatus().equals("1")) {  //审核中
                    String nodeStr = e.getCurrentNodeName();
                    String auditor = e.getParticipantName();
                    if ( auditor != null && !"".equals(auditor.trim()) ) {
                        // The value is the node name, followed by ' / ' and the participant name
                        // when that name has non-blank text, e.g. node N1 with participant P gives
                        // N1 / P.
                        nodeStr = nodeStr + " / " + auditor;
                    }
                    nodeMap.put(pkid,nodeStr);
                }
            });
        }
        return nodeMap;
    }

    private Map<Long, String> getApproveRejectOpinionMap(Set<Long> processIds,Set<Long> approveBillIds,Map<Long,String> rejectStatusMap) {
        if ( processIds.size() == 0 ) {
            return new HashMap<>(16);
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Only current-instance rows count, and both the process and the bill must be in the given
        // sets.
        sqlBuilder.append("select fprocessid, frejectstatus, fopinion, frejecttime, fdiscard from t_eb_approverejectopinion where fiscurinstance = '1' and ");
        sqlBuilder.appendIn("fprocessid",processIds.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fapprovebillid",approveBillIds.toArray());
        Map<Long, Timestamp> modifyTimeMap = new HashMap<>(16);
        Map<Long,String> rejectOpinionMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("queryRejectOpinion",DBRoute.of("epm"),sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                Timestamp timestamp = modifyTimeMap.get(processId);
                // For each process, the row with the latest reject time wins. The first row read
                // is always taken, even with a null time, and a later row replaces it only when
                // its time is non-null and strictly later. The opinion map changes only when the
                // winner is not discarded, so a later discarded row leaves an earlier opinion in
                // place.
                if( timestamp == null || ( rejectTime != null && timestamp.before(rejectTime) ) ) {
                    modifyTimeMap.put(processId,rejectTime);
                    rejectStatusMap.put(processId,row.getString("frejectstatus"));
                    String discard = row.getString("fdiscard");
                    if( "0".equals(discard) ) {
                        rejectOpinionMap.put(processId, row.getString("fopinion"));
                    }
                }
            }
        }
        return rejectOpinionMap;
    }

    /**
     * 按照报表实例id查询驳回意见
     * @param processIds 报表实例ids
     * @param approveBillIds 查询到的审批单ids
     * @param inWorkFlow 是否是在工作流中
     */
    public Map<Long, List<RejectOpinionRecord>> getApproveRejectOpinions(Set<Long> processIds,Set<Long> approveBillIds, boolean inWorkFlow){
        // Reads the formal opinion table. Staged opinions need the four-argument form with isTmp
        // true.
        return getApproveRejectOpinions(processIds,approveBillIds,inWorkFlow,false);
    }


    public Map<Long, List<RejectOpinionRecord>> getApproveRejectOpinions(Set<Long> processIds, Set<Long> approveBillIds, boolean inWorkFlow, boolean isTmp) {
        if ( processIds.size() == 0 ) {
            return new HashMap<>(16);
        }
        // Status rows are loaded first and grouped by process as time and user pairs, so each
        // opinion can be checked against them.
        Map<Long, List<Pair<Timestamp, Long>>> userTimeMap = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fprocessid, frejectuser, frejecttime from t_eb_approverejectstatus where ");
        sqlBuilder.appendIn("fprocessid",processIds.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fapprovebillid",approveBillIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryRejectStatus",DBRoute.of("epm"),sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                List<Pair<Timestamp, Long>> userTimes = userTimeMap.computeIfAbsent(processId, k -> new ArrayList<>(16));
                userTimes.add(new Pair<>(row.getTimestamp("frejecttime"),row.getLong("frejectuser")));
            }
        }
        Map<Long, List<RejectOpinionRecord>> rejectOpinions = new HashMap<>(16);
        sqlBuilder = new SqlBuilder();
        String table = "t_eb_approverejectopinion";
        // isTmp switches to the staging table. inWorkFlow limits rows to unused staged rows or to
        // current-instance formal rows; with inWorkFlow false, every row of the given processes
        // and bills is returned.
        if( isTmp ) {
            table += "_tmp";
        }
        sqlBuilder.append("select fprocessid, fopinion, fauditnode, frejectuser, frejecttime from " + table + " where ");
        if( inWorkFlow ) {
            if( isTmp ) {
                sqlBuilder.append("fisused = '0' and ");
            } else {
                sqlBuilder.append("fiscurinstance = '1' and ");
            }
        }
        sqlBuilder.appendIn("fprocessid",processIds.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fapprovebillid",approveBillIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryRejectOpinion",DBRoute.of("epm"),sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                List<RejectOpinionRecord> rejectOpinionRecords = rejectOpinions.computeIfAbsent(processId, k -> new ArrayList<>(16));
                RejectOpinionRecord record = new RejectOpinionRecord();
                //驳回时间与驳回人都和驳回状态记录一致时，视为驳回到报表
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                Long rejectUser = row.getLong("frejectuser");
                if( rejectTime != null ) {
                    record.setTime(new Date(rejectTime.getTime()) );
                    List<Pair<Timestamp, Long>> userTimes = userTimeMap.getOrDefault(processId, new ArrayList<>(16));
                    // An opinion counts as rejected to report when some status row of the same
                    // process has exactly the same reject time and the same user. Opinions with a
                    // null time are never flagged and carry no time.
                    List<Pair<Timestamp, Long>> collect = userTimes.stream().filter(e -> e.p1 != null && e.p1.compareTo(rejectTime) == 0
                            && e.p2 != null && e.p2.equals(rejectUser)).collect(Collectors.toList());
                    if( collect.size() != 0 ) {
                        record.setRejectOnReport(true);
                    }
                }
                record.setOpinion(row.getString("fopinion"));
                record.setNodeId(row.getString("fauditnode"));
                record.setUserId(rejectUser);
                rejectOpinionRecords.add(record);
            }
        }
        return rejectOpinions;
    }

    /**
     * 查询驳回后未处理的处理实例的报表
     * @param processIds 处理实例id
     * @param approveBillIds 该处理实例所在的批准单
     */
    public Set<String> getNotAllDealProcesses(Collection<Long> processIds,Collection<Long> approveBillIds){
        // Unions processes rejected to report with those still waiting on a must-reject opinion,
        // then turns them into template labels. The set drops processes found by both queries.
        Set<Long> notDealProcessIds = getRejectOnReportProcessIds(processIds,approveBillIds);
        notDealProcessIds.addAll(getRejectOnApproveProcessIds(processIds,approveBillIds));
        return getTempNameNumberByProcessIds(notDealProcessIds);
    }

    public Set<String> getTempNameNumberByProcessIds(Set<Long> notDealProcessIds) {
        return getTempNameNumberByProcessIds(notDealProcessIds,false);
    }

    public Set<String> getTempNameNumberByProcessIds(Set<Long> notDealProcessIds, boolean onlyName) {
        // Labels are collected in a set, so two processes on the same template give one entry.
        Set<String> notDealProcesses = new HashSet<>(16);
        Map<Long, BasedataPojo> templateInfos = getTemplateInfoByProcessIds(notDealProcessIds);
        if( templateInfos.size() == 0 ) {
            return notDealProcesses;
        }
        for (BasedataPojo dataPojo : templateInfos.values()) {
            String retString = dataPojo.getName();
            if( !onlyName ) {
                // Number and name are joined by two spaces, e.g. T01  Sales. onlyName drops the
                // number.
                retString = dataPojo.getNumber() + "  " + retString;
            }
            notDealProcesses.add(retString);
        }
        return notDealProcesses;
    }

    /**
     * 查询报表的名称与编码
     * @param processIds 报表实例id
     * @return (processId:模板信息)
     */
    public Map<Long,BasedataPojo> getTemplateInfoByProcessIds(Collection<Long> processIds) {
        Map<Long,BasedataPojo> templateInfo = new HashMap<>(16);
        if( processIds.size() == 0 ) {
            return templateInfo;
        }
        QFilter qFilter = new QFilter("id","in",processIds);
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", "id, template.id as tempId, template.name as tmpname, template.number as tmpnumber", new QFilter[]{qFilter});
        processes.forEach(e -> templateInfo.put(e.getLong("id"),new BasedataPojo(e.getLong("tempId"),e.getString("tmpname"), e.getString("tmpnumber"))));
        return templateInfo;
    }

    /**
     * 按照实例id查询模板的信息
     * @param processIds 实例id
     * @return (实例id:模板id)
     */
    public Map<Long, Long> getProcessRefTemplateInfo(Collection<Long> processIds) {
        Map<Long, Long> refTemplateInfo = new HashMap<>(16);
        // Built from getTemplateInfoByProcessIds, so it costs the same single query. The value is
        // the template id held in each BasedataPojo.
        Map<Long, BasedataPojo> templateInfos = getTemplateInfoByProcessIds(processIds);
        if( templateInfos.size() == 0 ) {
            return refTemplateInfo;
        }
        templateInfos.forEach((key, value) -> {
            Long l = refTemplateInfo.put(key, value.getId());
        });
        return refTemplateInfo;
    }


    /**
     * 按照实例id查询模板的名称
     * @param processIds 实例id
     * @return (实例id:报表名称)
     */
    public Map<Long, String> getProcessRefTemplateName(Collection<Long> processIds) {
        Map<Long, String> refTemplateInfo = new HashMap<>(16);
        // Same query as getProcessRefTemplateInfo, keeping the template name instead of the id.
        Map<Long, BasedataPojo> templateInfos = getTemplateInfoByProcessIds(processIds);
        if( templateInfos.size() == 0 ) {
            return refTemplateInfo;
        }
        templateInfos.forEach((key, value) -> {
            String s = refTemplateInfo.put(key, value.getName());
        });
        return refTemplateInfo;
    }

    /**
     * 驳回到报表后等待处理的报表实例
     * @param processIds 报表实例ids
     * @param approveBillIds 报表对应的审批单
     * @return 报表实例id
     */
    public Set<Long> getRejectOnReportProcessIds(Collection<Long> processIds,Collection<Long> approveBillIds){
        if (processIds.size() == 0 || approveBillIds.size() == 0) {
            return new HashSet<>(16);
        }
        Set<Long> notDealProcessIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // fprocessid != 0 drops the whole-bill rows that getInRejectApproveBills reads as process
        // id 0. What remains are processes rejected individually and still flagged fisreject 1.
        sqlBuilder.append("select fprocessid from t_eb_approverejectstatus where fisreject = '1' and fprocessid != 0 and ");
        sqlBuilder.appendIn("fprocessid",processIds.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fapprovebillid",approveBillIds.toArray());
        try (DataSet ds = DB.queryDataSet("checkIsNotAllDeal_status",DBRoute.of("epm"),sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                notDealProcessIds.add(row.getLong("fprocessid"));
            }
        }
        return notDealProcessIds;
    }


    /**
     * 获取审批中必须驳回且尚未处理的报表实例
     * @param processIds 报表实例ids
     * @param approveBillIds 报表对应的审批单
     * @return 报表实例id
     */
    public Set<Long> getRejectOnApproveProcessIds(Collection<Long> processIds,Collection<Long> approveBillIds){
        if ( processIds.size() == 0 || approveBillIds.size() == 0) {
            return new HashSet<>(16);
        }
        Set<Long> notDealProcessIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // A process is listed when it has a current-instance, non-discarded must-reject opinion
        // whose reject status is still 0. updateRejectOpinionStatus is what later sets that status
        // to 1.
        sqlBuilder.append("select fprocessid from t_eb_approverejectopinion where fdiscard = '0' and fmustreject = '1'" +
                " and frejectstatus = '0' and fiscurinstance = '1' and ");
        sqlBuilder.appendIn("fprocessid",processIds.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fapprovebillid",approveBillIds.toArray());
        try (DataSet ds = DB.queryDataSet("checkIsNotAllDeal_opinion",DBRoute.of("epm"),sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                notDealProcessIds.add(row.getLong("fprocessid"));
            }
        }
        return notDealProcessIds;
    }

    /**
     * 查询处于驳回状态的审批单
     * @param approveBillIds 审批单
     * @param processIds     输出：驳回到报表的处理实例id
     * @return  整单驳回的审批单
     */
    public List<Long> getInRejectApproveBills(Collection<Long> approveBillIds,Collection<Long> processIds){
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fapprovebillid, fprocessid from t_eb_approverejectstatus where fisreject = '1' and ");
        sqlBuilder.appendIn("fapprovebillid", approveBillIds.toArray());
        List<Long> rejectApproveBills = new ArrayList<>(16);
        // With no bill ids the method returns before querying.
        if( approveBillIds.size() == 0 ) {
            return rejectApproveBills;
        }
        try (DataSet ds = DB.queryDataSet("queryRejectedApproveBill",DBRoute.of("epm"),sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // A status row with process id 0 marks the whole bill as rejected; a non-zero id
                // goes into the caller's processIds instead. That collection must be mutable,
                // since an immutable one such as Collections.singleton throws
                // UnsupportedOperationException. A bill with several whole-bill rows appears that
                // many times in the returned list.
                Long processId = row.getLong("fprocessid");
                if( processId != 0 ) {
                    processIds.add(processId);
                    continue;
                }
                rejectApproveBills.add(row.getLong("fapprovebillid"));
            }
        }
        return rejectApproveBills;
    }

    /**
     * 通过批准单获取处理实例在当前节点的驳回状态
     * @param approveBillIds 批准单id
     * @return (处理实例id:驳回标识)
     */
    public Map<Long,String> getProcessRejectStatusByApprove(Collection<Long> approveBillIds) {
        Map<Long,String> rejectProcessInfos = new HashMap<>(16);
        // Null or empty input returns an empty map.
        if( approveBillIds == null || approveBillIds.size() == 0 ) {
            return rejectProcessInfos;
        }
        Set<Long> reportProcessIds = getApproveRefReportProcessIds(approveBillIds);
        if( reportProcessIds.size() == 0 ) {
            return rejectProcessInfos;
        }
        // Processes are gathered from every given bill. The task, the node and both queries below
        // use only the first bill from the iterator, so the result describes that one bill.
        Long approveBillId = approveBillIds.iterator().next();
        String businessKey = String.valueOf(approveBillId);
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(businessKey, UserUtils.getUserId());
        // The node is that of the current user's task on the bill. Without one, the map stays
        // empty.
        String curNodeId = WorkFlowUtil.getCurNodeId(taskId);
        if( StringUtils.isEmpty(curNodeId) ) {
            return rejectProcessInfos;
        }
        Map<Long, Timestamp> processRejectTimeMap = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // For each process, finds the latest non-discarded, current-instance reject time at the
        // current node.
        sqlBuilder.append("select fprocessid, frejecttime from t_eb_approverejectopinion where fdiscard = '0' and fiscurinstance = '1' and fauditnode = ? and ",new Object[]{curNodeId});
        sqlBuilder.appendIn("fprocessid",reportProcessIds.toArray());
        sqlBuilder.append(" and fapprovebillid = ?",new Object[]{approveBillId});
        try (DataSet ds = DB.queryDataSet("queryCurNodeOpinion",DBRoute.of("epm"),sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                Timestamp timestamp = processRejectTimeMap.get(processId);
                if( timestamp == null || timestamp.before(rejectTime) ) {
                    //取当前节点最近一次的驳回时间
                    processRejectTimeMap.put(processId,rejectTime);
                }
            }
        }
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fisreject, fprocessid, frejecttime from t_eb_approverejectstatus where ");
        sqlBuilder.appendIn("fprocessid",reportProcessIds.toArray());
        sqlBuilder.append(" and fapprovebillid = ?",new Object[]{approveBillId});
        try (DataSet ds = DB.queryDataSet("queryRejectedApproveBill",DBRoute.of("epm"),sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                if( processId == 0L ) {
                    continue;
                }
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                Timestamp timestamp = processRejectTimeMap.get(processId);
                // A status row is kept only when its time equals that latest time exactly. With
                // opinions at the node at 10:00 and 11:00, the latest is 11:00: a status row
                // stamped 10:00 is ignored, and one stamped 11:00 supplies its fisreject value.
                // Rows with process id 0 are whole-bill rows and are skipped.
                if( timestamp == null || !timestamp.equals(rejectTime) ) {  //只取与当前节点驳回意见时间一致的状态
                    continue;
                }
                rejectProcessInfos.put(processId,row.getString("fisreject"));
            }
        }
        return rejectProcessInfos;
    }

    /**
     * 批量保存所有的审批单对应的状态
     * @param params ({pk,billId,isReject,processId,rejectUser,rejectTime})
     */
    public void saveApproveBillRejectStatus(List<Object[]> params) {
        // Each params array holds six values in the listed column order. A process id of 0 is the
        // whole-bill form that getInRejectApproveBills reads.
        String sql = "insert into t_eb_approverejectstatus(fid,fapprovebillid,fisreject,fprocessid,frejectuser,frejecttime) values(?,?,?,?,?,?)";
        DB.executeBatch(DBRoute.of("epm"),sql,params);
    }

    public String getCurNodeIdByApproveBill(Long approveBillId) {
        // Uses the current user's task on the bill. WorkFlowUtil.getCurNodeId turns the task id
        // into a node id.
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(String.valueOf(approveBillId), UserUtils.getUserId());
        return WorkFlowUtil.getCurNodeId(taskId);
    }

    public String getCurNodeId(Long taskId) {
        // A null or zero task id gives an empty string. So does a task that is not a
        // TaskEntityImpl, because the node id is read from its taskdefinitionkey field.
        if( taskId == null || taskId == 0L ) {
            return "";
        }
        TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(taskId);
        String curNodeId = "";
        if( taskInfo instanceof TaskEntityImpl) {
            TaskEntityImpl taskEntity = (TaskEntityImpl) taskInfo;
            DynamicObject dynamicObject = taskEntity.getDynamicObject();
            curNodeId = dynamicObject.getString("taskdefinitionkey");
        }
        return curNodeId;
    }

    /**
     * 校验是否可以进行调整
     * 需要启动参数-调整权限；且在父实体参与审核的情况下，不能进行调整
     * 是否可调整由处理实例的驳回状态决定
     */
    public boolean approveAdjust(Long modelId,Long reportProcessId,IFormView view){
        return approveAdjust(modelId, reportProcessId, view, null);
    }

    public boolean approveAdjust(Long modelId,Long reportProcessId,IFormView view,Long approveBillId){

        // The page cache stores approveAdjust 1 after a positive check. A later call with a cached
        // value, and any call with a null view, returns true without querying; only a view with no
        // cached value goes through the checks.
        if( view != null && view.getPageCache().get("approveAdjust") == null ) {
            FormShowParameter formShowParameter = view.getFormShowParameter();
            String approveBill = (String) formShowParameter.getCustomParam("approveBill");
            // A page opened as eb_executetask without an approveBill parameter can never adjust.
            if( StringUtils.isEmpty(approveBill) && "eb_executetask".equals(formShowParameter.getFormId()) ) { // 任务执行中进入的
                return false;
            }
        }else{
            return true;
        }
        // The model's adjustment setting must be on before any reject status is read.
        boolean approveAdjust = CommonUtils.approveAdjust(modelId);
        if( approveAdjust ) {
            //查询上级是否参与审核
            long templateId = 0L;
            DynamicObject dy = QueryServiceHelper.queryOne("eb_reportprocess","approvebill,template",new QFilter[]{new QFilter("id","=",reportProcessId)});
            // A null approveBillId, as IDUtils.isNull judges it, becomes 0. A 0 is then replaced
            // by the bill stored on the process, when the process row exists.
            if( IDUtils.isNull(approveBillId) ) {
                approveBillId = 0L;
            }
            if( dy != null ) {
                templateId = dy.getLong("template");
                if( approveBillId == 0L ){
                    approveBillId = dy.getLong("approvebill");
                }
            }
            // The parent-entity check is a dispatched call to the epm eb ApproveOptimization
            // service, passing the view, the template and the model. A true result blocks
            // adjustment.
            boolean isParentEntityInApprove = (boolean)DispatchServiceHelper.invokeBizService("epm", "eb", "ApproveOptimization", "isParentEntityInApprove", new Object[]{view, templateId, modelId});
            if( isParentEntityInApprove ) {
                return false;
            }
            // Only a positive result is cached, so a negative one is recomputed on every call.
            RejectStatus processRejectStatus = getProcessRejectStatus(reportProcessId, approveBillId);
            boolean canAdjust = processRejectStatus.getCanAdjust();
            if( canAdjust ) {
                view.getPageCache().put("approveAdjust", "1");
            }
            return canAdjust;
        }
        return false;
    }

    /**
     * 校验是否可以编辑
     * 需要启动参数-编辑权限；是否可编辑由处理实例的驳回状态决定
     */
    public boolean approveEdit(Long modelId,Long reportProcessId){
        // Edit needs the model's edit setting and getCanEdit of the process reject status. The
        // bill comes from the process row, or is 0 when that row is missing.
        boolean approveEdit = CommonUtils.approveEdit(modelId);
        if( approveEdit ) {
            long approveBillId = 0L;
            DynamicObject dy = QueryServiceHelper.queryOne("eb_reportprocess","approvebill",new QFilter[]{new QFilter("id","=",reportProcessId)});
            if( dy != null ) {
                approveBillId = dy.getLong("approvebill");
            }
            return isNeedToDealReject(reportProcessId, approveBillId);
        }
        return false;
    }

    /**
     * 校验是否可以编辑，未传批准单时按报表实例查询
     */
    public boolean approveEdit(Long modelId,Long reportProcessId, Long approveBillId){
        boolean approveEdit = CommonUtils.approveEdit(modelId);
        if( approveEdit ) {
            // A null or zero bill is resolved from the process row. Any other value is used as
            // given.
            if( approveBillId == null || approveBillId == 0L ) {
                DynamicObject dy = QueryServiceHelper.queryOne("eb_reportprocess","approvebill",new QFilter[]{new QFilter("id","=",reportProcessId)});
                if( dy != null ) {
                    approveBillId = dy.getLong("approvebill");
                }
            }
            return isNeedToDealReject(reportProcessId, approveBillId);
        }
        return false;
    }

    public boolean isNeedToDealReject(Long processId,Long approveBillId) {
        // The rule behind canEdit lives in RejectStatus; this method only builds the status for
        // the process and bill.
        RejectStatus processRejectStatus = getProcessRejectStatus(processId, approveBillId);
        return processRejectStatus.getCanEdit();
    }

    /**
     * 兼容只传了 processId的情况
     * @param reportProcessId 报表实例id
     */
    public RejectStatus getProcessRejectStatus(Long reportProcessId) {
        long approveBillId = 0L;
        // Unlike the other lookups, this loads the process through BusinessDataServiceHelper, so
        // approvebill comes back as a referenced object and its id is read from it. A missing
        // process or bill leaves 0.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("eb_reportprocess","approvebill",new QFilter[]{new QFilter("id","=",reportProcessId)});
        if( dy != null ) {
            DynamicObject approvebill = dy.getDynamicObject("approvebill");
            if( approvebill != null ) {
                approveBillId = approvebill.getLong("id");
            }
        }
        return getProcessRejectStatus(reportProcessId, approveBillId);
    }

    /**
     * 中央审批子单据中，报表已不在待提交范围时，取消审核人、提交节点和驳回到报表的状态
     * @param processId 报表实例id
     * @param approveBillInfo 审批单信息
     */
    public RejectStatus getProcessRejectStatus(Long processId,ApproveBillInfo approveBillInfo) {
        // Returns null, not an empty status, when no bill info is given, so callers must check the
        // result.
        if( approveBillInfo == null ) {
            return null;
        }
        RejectStatus processRejectStatus = getProcessRejectStatus(processId, approveBillInfo.getBillId());
        // The three flags are cleared only for a child central bill whose report status equals the
        // INCOMPLETE number, and only when the process is outside CentralBillRptSubmitHelper's
        // not-submitted set. RejectOnApprove, reportCurDeal and the process and bill lists stay as
        // computed.
        if( CentralBillType.Child == approveBillInfo.getCentralBillType()
                && BgTaskStateEnum.INCOMPLETE.getNumber().equals(approveBillInfo.getStatus4Rpt())
                && !CentralBillRptSubmitHelper.getNotSubmitRptProcessIds(approveBillInfo.getBillId()).contains(processId) ) {
            processRejectStatus.setAuditor(false);
            processRejectStatus.setSubmitNode(false);
            processRejectStatus.setRejectOnReport(false);
        }
        return processRejectStatus;
    }

    /**
     * 获取当前节点的处理实例的状态，主要获取的当前节点是提交节点；或者是当前节点是驳回的处理实例
     * @param processId 报表实例id
     * @return RejectStatus属性
     */
    public RejectStatus getProcessRejectStatus(Long processId, Long approveBillId){
        // Builds the caller's view of one report process under one approval bill. The order
        // matters: auditor and submit-node flags are set first, then the method returns early when
        // the process was neither rejected to report nor covered by a whole-bill reject, so those
        // two flags are the only ones filled for ordinary processes.
        RejectStatus rejectStatus = new RejectStatus();
        List<Long> processIds= new ArrayList<>(16);
        Long userId = UserUtils.getUserId();
        String businessKey = String.valueOf(approveBillId);
        // Auditor means the current user is among the bill's approvers as returned by the workflow
        // service, not necessarily the one holding the current task.
        List<Long> auditors = WorkflowServiceHelper.getApproverByBusinessKey(businessKey);
        if( auditors.contains(userId) ) {
            rejectStatus.setAuditor(true);
        }
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(businessKey, userId);
        String curNodeId = WorkFlowUtil.getCurNodeId(taskId);
        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(businessKey);
        String submitNodeId = ApproveUtils.getInstance().getSubmitNodeId(allApprovalRecord); //当前节点是否是 在开始节点处
        // Submit node is set here when the user's current task is at the node of the last submit
        // group. It can also be set later from the latest reject node.
        if( StringUtils.isNotEmpty(submitNodeId) && submitNodeId.equals(curNodeId) ) {
            rejectStatus.setSubmitNode(true);
        }
        // processIds is filled with the individually rejected processes. When the bill is also
        // rejected as a whole, every process linked to it through the aggregation lookup is added,
        // so the contains check below covers both cases.
        List<Long> inRejectApproveBills = getInRejectApproveBills(Collections.singleton(approveBillId), processIds);
        if( processIds.size() != 0 ) {
            rejectStatus.setProcessIds(new ArrayList<>(processIds));
        }
        if( processIds.contains(processId) ) {  //处理实例被驳回到报表
            // RejectOnReport is set before the whole-bill check, so RejectOnApprove is set only
            // for processes that were not rejected to report individually.
            rejectStatus.setRejectOnReport(true);
        }
        if( inRejectApproveBills.size() != 0 ) {
            if( !rejectStatus.isRejectOnReport() ) {
                rejectStatus.setRejectOnApprove(true);
            }
            rejectStatus.setApproveBills(inRejectApproveBills);
            processIds.addAll(getApproveRefReportProcessIds(inRejectApproveBills));
        }
        if( !processIds.contains(processId) ) {
            return rejectStatus;
        }
        String rejectNode = ""; //最近一次驳回的节点
        Timestamp timestamp = null;
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Reads the current, non-discarded reject nodes of all processes in processIds, not only
        // the one asked about, and keeps the one with the latest time. A reject node has the form
        // node#users, with users joined by '_'. Values without exactly one '#', or without a time,
        // are skipped.
        sqlBuilder.append("select frejectnode, frejecttime from t_eb_approverejectopinion where fdiscard = '0' and fiscurinstance = '1' and ");
        sqlBuilder.appendIn("fprocessid",processIds.toArray());
        sqlBuilder.append(" and fapprovebillid = ?",new Object[]{approveBillId});
        try (DataSet ds = DB.queryDataSet("queryRejectNode",DBRoute.of("epm"),sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String _rejectNode = row.getString("frejectnode");
                if( StringUtils.isEmpty(_rejectNode) ) {
                    continue;
                }
                String[] split = _rejectNode.split("#");
                if( split.length != 2 ) {
                    continue;
                }
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                if( rejectTime == null || !( timestamp == null || timestamp.before(rejectTime) ) ) {
                    continue;
                }
                timestamp = rejectTime;
                rejectNode = _rejectNode;
            }
        }
        // With no usable reject node the string stays empty, split gives one part and no flag is
        // set. For n1#100_200, n1 equal to the submit node sets submitNode; otherwise a current
        // user id of 100 or 200 sets reportCurDeal.
        String[] split = rejectNode.split("#");
        if( split.length == 2 ) {
            if( split[0].equals(submitNodeId) ) {
                rejectStatus.setSubmitNode(true);
            } else {
                List<String> userSplit = Arrays.asList(split[1].split("_"));
                if( userSplit.contains(String.valueOf(userId)) ) {
                    rejectStatus.setReportCurDeal(true);
                }
            }
        }
        return rejectStatus;
    }

    /**
     * 获取提交节点的节点id
     * @param allApprovalRecord 审批流程记录信息
     * @return 提交节点的节点id
     */
    public String getSubmitNodeId(List<IApprovalRecordGroup> allApprovalRecord) {
        // Null or empty records give an empty string. Each submit group with children overwrites
        // the result, so the last such group decides, and its first child's activity id is
        // returned.
        if( allApprovalRecord == null || allApprovalRecord.size() == 0 ) {
            return "";
        }
        String submitNodeId = "";
        for (IApprovalRecordGroup approvalRecordGroup : allApprovalRecord) {
            String groupDecisionType = approvalRecordGroup.getGroupDecisionType();
            if( !"submit".equals(groupDecisionType) ) {
                continue;
            }
            List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
            if( children == null|| children.size() == 0 ) {
                continue;
            }
            submitNodeId = children.get(0).getActivityId();
        }
        return submitNodeId;
    }

    public void updateRejectOpinionStatus(long processId,long approveBillId) {
        // Process id 0 returns at once, and a missing bill is resolved by dimension match. When a
        // bill is known and the current user is not due to handle the reject, nothing changes. A
        // bill still 0 after the lookup skips that check and goes on with 0.
        if( processId == 0L ) {
            return;
        }
        if( approveBillId == 0L ) {
            Map<Long, Long> map = getProcessRefMainApproveBillIdsByDim(Collections.singleton(processId));
            approveBillId = map.getOrDefault(processId, 0L);
        }
        if( approveBillId != 0L && !isNeedToDealReject(processId, approveBillId) ) {
            return;
        }
        List<Long> opinionIds = new ArrayList<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Only current, non-discarded opinions of this process and bill are selected. Their ids
        // are then marked handled with frejectstatus 1, which getRejectOnApproveProcessIds no
        // longer lists.
        sqlBuilder.append("select fid from t_eb_approverejectopinion where fdiscard = '0' and fiscurinstance = '1' and fprocessid = ? and fapprovebillid = ?",new Object[]{processId,approveBillId});
        try (DataSet ds = DB.queryDataSet("queryOpinion",DBRoute.of("epm"),sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                opinionIds.add(row.getLong("fid"));
            }
        }
        if( opinionIds.size() != 0 ) {
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update t_eb_approverejectopinion set frejectstatus = '1' where fiscurinstance = '1' and ");
            sqlBuilder.appendIn("fid",opinionIds.toArray());
            DB.execute(DBRoute.of("epm"),sqlBuilder);
        }
    }

    /**
     * 按照报表查询 其关联的审批单
     * @param processId 被关联的报表实例id
     * @return 审批单id
     */
    public Long getProcessRefMainApproveBillId(Long processId){
        // Reads the bill stored on the process row. getProcessRefMainApproveBillIdsByDim is the
        // dimension-based lookup used elsewhere when that column is 0.
        Map<Long, Long> processRefApproveBillIds = getProcessRefMainApproveBillIds(Lists.newArrayList(processId));
        Long approveBillId = processRefApproveBillIds.get(processId);
        return ConvertUtils.toLong(approveBillId);
    }

    /**
     * 按照报表查询 其关联的审批单
     * eb_approvebill fid <-> eb_reportprocess approvebill
     * @param processIds 被关联的报表实例ids
     * @return (报表id:审批单id)
     */
    public Map<Long,Long> getProcessRefMainApproveBillIds(Collection<Long> processIds) {
        if( processIds.size() == 0 ) {
            return new HashMap<>(16);
        }
        Map<Long,Long> processRefApproveBillIds = new HashMap<>(16);
        String fields = "id, approvebill";
        // Processes without a row are absent from the map. A process row with no bill maps to 0.
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", fields, new QFilter[]{new QFilter("id","in",processIds)});
        for (DynamicObject process : processes) {
            processRefApproveBillIds.put(process.getLong("id"), process.getLong("approvebill"));
        }
        return processRefApproveBillIds;
    }

    /**
     * 获取报表实例关联的的批准单 根据维度查询的
     * @param processIds 报表实例ids
     * @return (processId,approveBillId)
     */
    public Map<Long,Long> getProcessRefMainApproveBillIdsByDim(Collection<Long> processIds){
        Map<Long,Long> processRefApproveBillIds = new HashMap<>(16);
        String fields = "id, template, version, datatype, period, entity";
        Set<Long> templates = new HashSet<>(16);
        Set<Long> versions = new HashSet<>(16);
        Set<Long> dataTypes = new HashSet<>(16);
        Set<Long> periods = new HashSet<>(16);
        Set<Long> entities = new HashSet<>(16);

        // Keys use the same template!version!datatype!period!entity order as
        // getRefReportProcessInfoWithAllEntity. If two processes share a key, the later one
        // overwrites the earlier, so only one of them can be matched.
        Map<String,Long> dimRangeMap = new HashMap<>(16);

        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", fields, new QFilter[]{new QFilter("id","in",processIds)});
        for (DynamicObject process : processes) {
            List<String> submitInfos = new ArrayList<>(16);
            templates.add(process.getLong("template"));
            submitInfos.add(process.getString("template"));
            versions.add(process.getLong("version"));
            submitInfos.add(process.getString("version"));
            dataTypes.add(process.getLong("datatype"));
            submitInfos.add(process.getString("datatype"));
            periods.add(process.getLong("period"));
            submitInfos.add(process.getString("period"));
            entities.add(process.getLong("entity"));
            submitInfos.add(process.getString("entity"));
            dimRangeMap.put(String.join("!",submitInfos),process.getLong("id"));
        }
        // The bill query pools the values into IN lists and leaves out child central bills. Rows
        // are flattened per template entry, so each entry is checked against the process keys on
        // its own.
        QFilter qFilter = new QFilter("dim_datatype","in",dataTypes);
        qFilter.and("dim_period","in",periods);
        qFilter.and("dim_version","in",versions);
        qFilter.and("eborgid","in",entities);
        qFilter.and("entryentity.tempid","in",templates);
        qFilter.and("centralbilltype","!=",CentralBillType.Child.getNumber());
        fields = "id, dim_datatype, dim_period, dim_version, eborgid, entryentity.tempid as tempid";
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", fields, new QFilter[]{qFilter});
        for (DynamicObject approveBill : approveBills) {
            List<String> submitInfos = new ArrayList<>(16);
            submitInfos.add(approveBill.getString("tempid"));
            submitInfos.add(approveBill.getString("dim_version"));
            submitInfos.add(approveBill.getString("dim_datatype"));
            submitInfos.add(approveBill.getString("dim_period"));
            submitInfos.add(approveBill.getString("eborgid"));
            String dimRangeKey = String.join("!", submitInfos);
            Long processId = dimRangeMap.get(dimRangeKey);
            if( processId == null ) {
                continue;
            }
            // When several bills produce the same key, the last row read wins.
            processRefApproveBillIds.put(processId,approveBill.getLong("id"));
        }
        return processRefApproveBillIds;
    }

    /**
     * 更新驳回记录
     * @param businessKeyIds 批准单ids
     * @param processIds 终止的实例ids
     */
    public void updateRejectBillStatus(Collection<Long> businessKeyIds,Collection<Long> processIds) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Clears the reject flag on every status row of the bills, whole-bill and per-process
        // alike.
        if( businessKeyIds.size() != 0 ) {
            sqlBuilder.append("update t_eb_approverejectstatus set fisreject = '0' where ");
            sqlBuilder.appendIn("fapprovebillid",businessKeyIds.toArray());
            DB.execute(DBRoute.of("epm"),sqlBuilder);
        }
        if( processIds.size() != 0 ) {
            sqlBuilder = new SqlBuilder();
            // Opinions are discarded only for the given processes within the given bills, and only
            // in the current instance. Rows of earlier instances stay as they are.
            sqlBuilder.append("update t_eb_approverejectopinion set fdiscard = '1' where fiscurinstance = '1' and ");
            sqlBuilder.appendIn("fprocessid",processIds.toArray());
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn("fapprovebillid",businessKeyIds.toArray());
            DB.execute(DBRoute.of("epm"),sqlBuilder);
        }
    }

    /**
     * 取消处理实例的驳回状态
     * @param processId 实例id
     * @param approveBillId 批准单id
     */
    public void updateRejectStatusByProcessId(Long processId,Long approveBillId){
        // Wraps the ids in immutable single-element collections, which the batch form only reads.
        updateRejectStatusByProcessIds(Collections.singleton(processId),Collections.singletonList(approveBillId));
    }

    /**
     * 批量取消处理实例的驳回状态
     * @param processIds 实例ids
     * @param approveBillIds 批准单ids
     */
    public void updateRejectStatusByProcessIds(Collection<Long> processIds,Collection<Long> approveBillIds) {
        // Either collection empty means nothing to clear. Only rows matching both a process and a
        // bill are reset, so whole-bill rows with process id 0 stay flagged unless 0 is among the
        // process ids.
        if( processIds.size() == 0 || approveBillIds.size() == 0 ) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_eb_approverejectstatus set fisreject = '0' where ");
        sqlBuilder.appendIn("fprocessid",processIds.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fapprovebillid",approveBillIds.toArray());
        DB.execute(DBRoute.of("epm"),sqlBuilder);
    }

    /**
     * 将驳回意见标记为非当前审批流程实例
     * @param processIds 终止的报表实例id
     * @param approveBillIds 批准单id
     */
    public void updateRejectOpinionInstance(Collection<Long> processIds,Collection<Long> approveBillIds) {
        if( processIds == null || processIds.size() == 0 || approveBillIds == null || approveBillIds.size() == 0 ) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Setting fiscurinstance to 0 hides the opinions from every query here that filters on
        // fiscurinstance 1. The rows remain for getApproveRejectOpinions when it runs without the
        // inWorkFlow filter.
        sqlBuilder.append("update t_eb_approverejectopinion set fiscurinstance = '0' where ");
        sqlBuilder.appendIn("fprocessid",processIds.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fapprovebillid",approveBillIds.toArray());
        DB.execute(DBRoute.of("epm"),sqlBuilder);

    }

    /**
     * 保存本地审核审批意见
     * @param params ({pkid,processId,type,opinion,approveTime,approveUser,mainJob})
     */
    public void saveLocalApproveOpinion(List<Object[]> params) {
        // An empty list returns before the batch. Each array holds seven values in the column
        // order listed.
        if( params.size() == 0 ) {
            return;
        }
        String sql = "insert into t_eb_localapproveopinion (fid, fprocessid, ftype, fopinion, fapprovetime, fapproveuser, fmainjob) values (?, ?, ?, ?, ?, ?, ?)";
        DB.executeBatch(DBRoute.of("epm"),sql,params);
    }

    /**
     * 获取处理实例的本地审核审批意见
     * @param processIds 报表实例id
     */
    public List<LocalApproveRecord> getLocalApproveRecords(Set<Long> processIds){
        if( processIds == null || processIds.size() == 0 ) {
            return new ArrayList<>(16);
        }
        List<LocalApproveRecord> records = new ArrayList<>(16);
        List<Long> userIds = new ArrayList<>(16);
        // Approver ids are collected as rows are read, so names and main jobs can be fetched in
        // two bulk calls afterwards. The list can hold the same user several times.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ftype, fopinion, fapprovetime, fapproveuser, fmainjob from t_eb_localapproveopinion where ");
        sqlBuilder.appendIn("fprocessid",processIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryLocalOpinion",DBRoute.of("epm"),sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                LocalApproveRecord record = new LocalApproveRecord();
                record.setType(LocalRecordTypeEnum.getTypeByIndex(row.getString("ftype")));
                record.setOpinion(row.getString("fopinion"));
                Timestamp approveTime = row.getTimestamp("fapprovetime");
                if( approveTime != null ) {
                    record.setApproveTime(new Date(approveTime.getTime()));
                }
                Long user = row.getLong("fapproveuser");
                record.setApproveUser(user);
                userIds.add(user);
                record.setMainJob(row.getString("fmainjob"));
                records.add(record);
            }
        }
        Map<Long,String> nameMap = new HashMap<>(16);
        List<Map<String, Object>> userInfos = UserServiceHelper.getUserInfoByID(userIds);
        Map<Long, String> userMainJobs = UserServiceHelper.getUserMainJob(userIds);
        for (Map<String, Object> userInfo : userInfos) {
            // A user with no info row gets an empty name. A main job stored on the record takes
            // priority over the user's main job from UserServiceHelper.
            String name = userInfo.getOrDefault("name", "").toString();
            nameMap.put(ConvertUtils.toLong(userInfo.get("id")),name);
        }
        records.forEach(e -> {
            e.setUserName(nameMap.getOrDefault(e.getApproveUser(), ""));
            if( StringUtils.isEmpty(e.getMainJob()) ) {
                e.setMainJob(userMainJobs.getOrDefault(e.getApproveUser(), ""));
            }
        });
        return records;
    }

    /**
     * 删除审批单的查看记录
     */
    public void deleteApproveBillReadRecord(Collection<Long> approveBillIds) {
        // Deletes through DeleteServiceHelper every read record of the bills, for any user.
        DeleteServiceHelper.delete("eb_approve_readrecord",new QFilter("approvebill","in",approveBillIds).toArray());
    }

    /**
     * 保存审批单的查看记录
     * @param approveBillId 审批单id
     * @param reportProcessId 报表实例id
     */
    public void saveCurApproveBillReadRecord(Long approveBillId,Long reportProcessId) {
        // Either id empty, as IDUtils.isEmptyLong judges it, skips the save.
        if( IDUtils.isEmptyLong(approveBillId) || IDUtils.isEmptyLong(reportProcessId) ) {
            return;
        }
        QFilter qFilter = new QFilter("approvebill","=",approveBillId);
        qFilter.and("reportprocess","=",reportProcessId);
        qFilter.and("creater","=", UserUtils.getUserId());
        // At most one record is kept per bill, process and current user, so an existing one makes
        // the call a no-op.
        if( QueryServiceHelper.exists("eb_approve_readrecord", qFilter.toArray()) ) {
            return ;
        }
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_approve_readrecord");
        object.set("approvebill", approveBillId);
        object.set("reportprocess", reportProcessId);
        object.set("creater", UserUtils.getUserId());
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * 按照用户id查询审批单的查看记录
     * @param approveBillIds 审批单ids
     * @param userId 用户id
     * @return (审批单id, 报表实例ids)
     */
    public Map<Long,List<Long>> queryUserApproveBillReadRecords(Collection<Long> approveBillIds,Long userId) {
        QFilter qFilter = new QFilter("approvebill", "in", approveBillIds);
        qFilter.and("creater","=",userId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_approve_readrecord", "approvebill, reportprocess", qFilter.toArray());
        // No rows gives an empty map. Otherwise each bill maps to its distinct process ids in
        // reading order.
        if( !CollectionUtils.isNotEmpty(query) ) {
            return new HashMap<>(16);
        }
        Map<Long,List<Long>> records = new HashMap<>(16);
        for (DynamicObject dynamicObject : query) {
            long approveBill = dynamicObject.getLong("approvebill");
            List<Long> processIds = records.computeIfAbsent(approveBill,k -> new ArrayList<>(16));
            long reportProcess = dynamicObject.getLong("reportprocess");
            if( !processIds.contains(reportProcess) ) {
                processIds.add(reportProcess);
            }
        }
        return records;
    }

    /**
     * 清除报表单据提交信息，批准单id、提交人、提交时间
     * @param savedProcessIds 提交的所有报表实例。需要区分是保存的还是新建的
     */
    public void clearProcessSubmitInfo(Set<Long> savedProcessIds){
        if( savedProcessIds.size() == 0 ) {
            return ;
        }
        Set<Long> unSaved = new HashSet<>(16);
        Set<Long> saved = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, fmodifier from t_eb_reportprocess where ");
        sqlBuilder.appendIn("fid",savedProcessIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryProcess",DBRoute.of("epm"),sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long modifier = row.getLong("fmodifier");
                // Processes with no modifier go to status 0 and the others to status 7. Both
                // groups lose submit date, submitter, submit entity and bill link.
                if( modifier == null || modifier == 0L ) {
                    unSaved.add(row.getLong("fid"));
                } else {
                    saved.add(row.getLong("fid"));
                }
            }
        }
        if( unSaved.size() != 0 ) {
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update t_eb_reportprocess set fstatus = '0', fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0, fapprovebill = 0 where ");
            sqlBuilder.appendIn("fid",unSaved.toArray());
            DB.execute(DBRoute.of("epm"),sqlBuilder);
        }
        if( saved.size() != 0 ) {
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update t_eb_reportprocess set fstatus = '7', fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0, fapprovebill = 0 where ");
            sqlBuilder.appendIn("fid",saved.toArray());
            DB.execute(DBRoute.of("epm"),sqlBuilder);
        }
        // The eb_reportprocess cache is cleared after the direct SQL, so later loads do not return
        // the old status or bill link.
        UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");
    }

    /**
     * 获取选中的批准单id
     */
    public Set<Long> getSelectApproveIds(DynamicObject[] dataEntities) {
        Set<Long> selectedApproveBillIds = new HashSet<>(16);
        if( dataEntities.length == 0 ) {
            return selectedApproveBillIds;
        }
        for (DynamicObject dataEntity : dataEntities) {
            selectedApproveBillIds.add(dataEntity.getLong("id"));
        }
        return selectedApproveBillIds;
    }

    /**
     * 保存提交信息
     * @param approveBillIds 审批单
     */
    public void saveSubmitInfos(Collection<Long> approveBillIds) {
        if( approveBillIds == null || approveBillIds.size() == 0 ) {
            return;
        }
        // One timestamp is shared by every record written in this call.
        Date now = TimeServiceHelper.now();
        List<DynamicObject> submitInfos = new ArrayList<>(16);
        DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill", "id, approveinfo", new QFilter[]{new QFilter("id", "in", approveBillIds)});
        bills.forEach(e -> {
            // One type 0 record per bill copies the bill's approveinfo, with the bill id as
            // relateid.
            DynamicObject record1 = BusinessDataServiceHelper.newDynamicObject("eb_approveinforecord");
            record1.set("relateid", e.getLong("id"));
            record1.set("type", "0");
            record1.set("submittime", now);
            record1.set("approveinfo", e.getString("approveinfo"));
            submitInfos.add(record1);
        });
        Map<Long, ReportProcess> processInfo = getApproveRefReportProcessInfo(approveBillIds);
        Map<Long, String> approveDescMap = getApproveDescMap(processInfo.keySet());
        // One type 1 record per process that has a description row copies that text. relateid is
        // the process, and otherrelateid is the bill the aggregation service reports for it.
        for (Map.Entry<Long, String> approveDescEntry : approveDescMap.entrySet()) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_approveinforecord");
            Long processId = approveDescEntry.getKey();
            record.set("relateid", processId);
            ReportProcess reportProcess = processInfo.getOrDefault(processId, null);
            if( reportProcess != null ) {
                record.set("otherrelateid", reportProcess.getApproveBillId());
            }
            record.set("type", "1");
            record.set("submittime", now);
            record.set("approveinfo", approveDescEntry.getValue());
            submitInfos.add(record);
        }
        if( submitInfos.size() != 0 ) {
            SaveServiceHelper.save(submitInfos.toArray(new DynamicObject[0]));
        }
    }

    public void saveApproveBillAuditType(Collection<Long> approveBillIds) {
        DynamicObject[] needSaveDatas = BusinessDataServiceHelper.load(approveBillIds.toArray(), MetadataServiceHelper.getDataEntityType("eb_approvebill"));
        if( needSaveDatas.length == 0 ) {
            return;
        }
        for (DynamicObject needSaveData : needSaveDatas) {
            List<WFFlowElement> nodes = WorkflowServiceHelper.getProcessElements(needSaveData, "submit");
            // An empty element list for the submit action means LOCAL. A null list or any element
            // means WORKFLOW.
            AuditTypeEnum type = ( nodes != null && nodes.size() == 0 ? AuditTypeEnum.LOCAL : AuditTypeEnum.WORKFLOW );
            needSaveData.set("audittype", type.getType());
        }
        SaveServiceHelper.save(needSaveDatas);
    }

    /**
     * 判断批准单当前节点是否是会审节点
     * @param approveBillId 批准单id
     * @return 会审节点 true 否则false
     */
    public boolean isJoinAuditNode(Long approveBillId){
        // Uses the current user's task node. The two-argument form with true uses the node of the
        // latest approval record instead.
        return isJoinAuditNode(approveBillId,false);
    }

    /**
     * 判断批准单节点是否是会审节点
     * @param approveBillId 批准单id
     * @param isLeaveNode 是否取最近一条审批记录所在的节点
     * @return 会审节点 true 否则false
     */
    public boolean isJoinAuditNode(Long approveBillId,boolean isLeaveNode) {
        if( approveBillId == null ) {
            return false;
        }
        String curNodeId;
        String businessKey = String.valueOf(approveBillId);
        if( isLeaveNode ){
            // With isLeaveNode, the node is the activity of the first child in the last approval
            // record group. No records or no children give an empty node, which isJoinAuditNode
            // treats as not joint.
            List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(businessKey);
            if( allApprovalRecord != null && allApprovalRecord.size() != 0 ) {
                IApprovalRecordGroup approvalRecordGroup = allApprovalRecord.get(allApprovalRecord.size() - 1);
                List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
                if( children != null && children.size() != 0 ) {
                    IApprovalRecordItem iApprovalRecordItem = children.get(0);
                    curNodeId = iApprovalRecordItem.getActivityId();
                } else {
                    curNodeId = "";
                }
            } else {
                curNodeId = "";
            }
        }else {
            Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(businessKey, UserUtils.getUserId());
            curNodeId = WorkFlowUtil.getCurNodeId(taskId);
        }
        return isJoinAuditNode(approveBillId,curNodeId);
    }

    /**
     * 判断批准单的指定节点是否是会审节点
     * @param approveBillId 批准单id
     * @param curNode 当前节点
     * @return 会审节点 true 否则false
     */
    public boolean isJoinAuditNode(Long approveBillId,String curNode){
        WFFlowElement element = getElementByNodeId(approveBillId, curNode);
        if( element == null ) {
            return false;
        }
        // A node counts as joint audit only when its flow element is a WFJointAuditTask.
        return element instanceof WFJointAuditTask;
    }

    public WFFlowElement getElementByNodeId(Long approveBillId,String curNode){
        if( approveBillId == null || StringUtils.isEmpty(curNode) ){
            return null;
        }
        // Loads the whole bill to ask the workflow service for the elements of the submit action,
        // then returns the element whose id equals the node, or null.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(approveBillId, "eb_approvebill");
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(dynamicObject, "submit");
        if( elements == null ) {
            return null;
        }
        for (WFFlowElement element : elements) {
            String id = element.getId();
            if ( curNode.equals(id) ) {
                return element;
            }
        }
        return null;
    }

    /**
     * 判断当前单据是否停留在 等待环节
     * @param approveBill 审批单id
     * @return true 停留在等待环节，false没有停留在等待环节
     */
    public boolean isCurWaitNode(long approveBill) {
        if( approveBill == 0L ){
            return false;
        }
        String node = "";
        List<Map<String, Object>> processWindowRecords = WorkflowServiceHelper.getProcessWindowRecords(String.valueOf(approveBill));
        // The first window record not marked executed gives the node. When all records are
        // executed, or the node is empty or unknown, the result is false.
        for (Map<String, Object> processWindowRecord : processWindowRecords) {
            Boolean executed = Convert.toBool(processWindowRecord.get("executed"),false);
            if( !executed ) {
                node = processWindowRecord.getOrDefault("nodeId", "").toString();
                break;
            }
        }
        if( StringUtils.isEmpty(node) ) {
            return false;
        }
        WFFlowElement element = getElementByNodeId(approveBill, node);
        if( element == null ) {
            return false;
        }
        // The element type must equal WaitTask exactly.
        return "WaitTask".equals(element.getType());
    }

    /**
     * 将暂存的驳回意见按处理实例合并后保存为正式驳回意见，并标记暂存记录已使用
     * @param approveBills 本次提交批准单
     */
    public void saveTmpData(Collection<Long> processIds, Collection<Long> approveBills) {
        // Empty processIds returns early. Rows come from unused staging rows of the given
        // processes and bills, oldest first, so later rows override earlier ones in the merge
        // below.
        if( processIds.size() == 0 ) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fprocessid,fmustreject,fopinion,fauditnode,frejectuser,frejecttime," +
                "frejectnode,fapprovebillid from t_eb_approverejectopinion_tmp where fisused = '0' and ");
        sqlBuilder.appendIn("fprocessid",processIds.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fapprovebillid",approveBills.toArray());
        sqlBuilder.append(" order by frejecttime asc");
        List<Object[]> params = new ArrayList<>(16);
        Map<Long,Object[]> paramMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("queryTmpOpinion",DBRoute.of("epm"),sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                // Rows with no reject time are left out of the merge, but they are still marked
                // used at the end.
                if( rejectTime == null ) {
                    continue;
                }
                Object[] object = paramMap.get(processId);
                if( object == null ) {
                    String mustReject = row.getString("fmustreject");
                    String opinion = row.getString("fopinion");
                    // The first row of a process seeds a twelve-value array in saveRejectOpinion's
                    // column order, with reject status 0, discard 0 and current instance 1 fixed.
                    // The id slot stays 0 until ids are generated.
                    paramMap.put(processId,new Object[]{0L,processId,mustReject,opinion,row.getString("fauditnode"),
                            row.getString("frejectnode"),"0",row.getLong("frejectuser"),rejectTime,"0","1",row.getLong("fapprovebillid")});
                } else { //意见取最后一条非空意见，驳回人与驳回时间取最后一条记录
                    // Every branch ends with the user and time of the current row, and
                    // must-reject, once set from a true row, is never turned back. For rows (A, 0,
                    // user 1), (empty, 1, user 2), (B, 0, user 3) the merge gives opinion B,
                    // must-reject from the second row, user 3.
                    boolean isModifyReject = false;
                    String _opinion = row.getString("fopinion");
                    if( StringUtils.isNotEmpty(_opinion) ) {
                        object[3] = _opinion;
                        object[7] = row.getLong("frejectuser");
                        object[8] = rejectTime;
                        isModifyReject = true;
                    }
                    String mustReject = row.getString("fmustreject");
                    if( Convert.toBool(mustReject,false) ) {
                        object[2] = mustReject;
                        if( !isModifyReject ) {
                            object[7] = row.getLong("frejectuser");
                            object[8] = rejectTime;
                            isModifyReject = true;
                        }
                    }
                    if( !isModifyReject ) {
                        object[7] = row.getLong("frejectuser");
                        object[8] = rejectTime;
                    }
                }
            }
        }
        if( paramMap.size() == 0 ) {
            return ;
        }
        // Ids are drawn only now, one per merged process, so the count equals the number of formal
        // rows inserted.
        long[] pkIds = DB.genGlobalLongIds(paramMap.size());
        int index = -1;
        for (Object[] param : paramMap.values()) {
            param[0] = pkIds[++index];
            params.add(param);
        }
        getInstance().saveRejectOpinion(params);
        sqlBuilder = new SqlBuilder();
        // Every staging row of these processes and bills is flagged fisused 1 after the insert, so
        // the next call, and getApproveRejectOpinions with isTmp and inWorkFlow, no longer sees
        // them.
        sqlBuilder.append("update t_eb_approverejectopinion_tmp set fisused = '1' where ");
        sqlBuilder.appendIn("fprocessid",processIds.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fapprovebillid",approveBills.toArray());
        DB.execute(DBRoute.of("epm"),sqlBuilder);
    }

    /**
     * 同步主单据状态
     * @param selBillIds 子单据id
     */
    public void updateMainApproveStatus(Set<Long> selBillIds) {
        // Maps each selected child to its parent. A selection with no parents changes nothing.
        Map<Long, Long> parentApproveBills = ApproveBillHelper.getParentApproveBills(selBillIds);
        if( parentApproveBills.size() == 0 ) {
            return;
        }
        Map<Long, List<ApproveBillInfo>> subApproveBillLists = ApproveBillHelper.getSubApproveBillLists(new HashSet<>(parentApproveBills.values()),false);
        if( subApproveBillLists.size() == 0 ) {
            return;
        }
        Set<Long> toUpdateApproves = new HashSet<>(16);
        for (Map.Entry<Long, List<ApproveBillInfo>> entry : subApproveBillLists.entrySet()) {
            Long approveBillId = entry.getKey();
            List<ApproveBillInfo> bills = entry.getValue();
            boolean isAllPass = true;
            for (ApproveBillInfo bill : bills) {
                Long id = bill.getBillId();
                // Selected children are skipped as if already approved, and the parent is retyped
                // when every other child has the AUDIT status. With children c1, c2, c3, c1
                // selected and c2 and c3 at AUDIT, the parent is retyped; c3 at any other status
                // keeps it Main.
                if (selBillIds.contains(id)) {
                    continue;
                }
                String billStatus = bill.getBillStatus();
                if ( !ApproveBillStatus.AUDIT.getNumber().equals(billStatus) ) {
                    isAllPass = false;
                    break;
                }
            }
            if (isAllPass) {
                toUpdateApproves.add(approveBillId);
            }
        }
        if( toUpdateApproves.size() == 0 ) {
            return;
        }
        // The false flag sets the Normal type.
        updateApproveBillType(toUpdateApproves, false);
    }

    /**
     * 修改单据类型为主单据或普通单据
     * @param billIds 单据id
     * @param isMainBill 是否为主单据
     */
    public void updateApproveBillType(Collection<Long> billIds,boolean isMainBill){
        // Loads the full bills and saves them through SaveServiceHelper. Empty or null input does
        // nothing.
        if(CollectionUtils.isEmpty(billIds)) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_approvebill"));
        for (DynamicObject bill : bills) {
            bill.set("centralbilltype",isMainBill?CentralBillType.Main.getNumber():CentralBillType.Normal.getNumber());
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * 检查并驳回主流程单据
     * @param billId 子流程单ID
     * @param currentWFNodeNumber 当前审核流程节点（自定义工作流）
     */
    public void checkAndRejectMainBill(Long billId,String currentWFNodeNumber){
        ApproveBillInfo approveBillInfo = ApproveBillHelper.queryBill(billId);
        if (approveBillInfo == null) {
            return;
        }
        if (approveBillInfo.getCentralBillType() == CentralBillType.Child) {
            // Siblings at another node, and siblings that are discarded or rejected, do not block.
            // Any other sibling at the same node keeps allReject false, and with no siblings at
            // that node it stays true.
            List<ApproveBillInfo> subApproveBillList = ApproveBillHelper.getSubApproveBillList(approveBillInfo.getParentBillId());
            boolean allReject = true;
            for (ApproveBillInfo bill : subApproveBillList) {
                if (bill.getBillId().equals(billId)) {
                    continue;
                }
                if (!StringUtils.equals(approveBillInfo.getNodeId(), bill.getNodeId())) {
                    continue;
                }
                if (bill.getBillStatus().equals(ApproveBillStatus.DISCARD.getNumber())
                        || bill.getBillStatus().equals(ApproveBillStatus.REJECT.getNumber())) {
                    continue;
                }
                allReject = false;
                break;
            }
            // 重建上报报表记录
            CentralBillRptSubmitHelper.buildSubmitRecord(approveBillInfo);
            // The submit record is rebuilt on every child rejection, before the parent decision.
            // When no sibling blocks, the parent is retyped to Normal and rejected to its first
            // enabled node, but only if that node info reports it is available.
            if(allReject) {
                RejectNodeInfo firstRejectNodeInfo = WorkFlowUtil.getFirstRejectNodeInfo(approveBillInfo.getParentBillId());
                if (firstRejectNodeInfo.isAvailable()) {
                    updateApproveBillType(Collections.singletonList(approveBillInfo.getParentBillId()), false);
                    WorkFlowUtil.reject2FirstEnableNode(firstRejectNodeInfo);
                    log.info(String.format("rejectMainBill--cBill:%s,mBill:%s", billId, approveBillInfo.getParentBillId()));
                }
            }
        } else {
            //主单据：废弃子单据
            discardAllChildBills(approveBillInfo, currentWFNodeNumber);
        }
    }

    public void discardAllChildBills(ApproveBillInfo approveBillInfo, String currentNodeNumber) {
        discardAllChildBills(approveBillInfo, currentNodeNumber, null);
    }

    public void discardAllChildBills(ApproveBillInfo approveBillInfo, String currentNodeNumber, Set<String> nextNodeNumbers) {
        Long billId = approveBillInfo.getBillId();
        log.info("discardAllChildBills--mainBillId:{}", billId);
        // The main bill's current split version is the threshold for discarding children still at
        // the current node.
        int newSplitVersion = approveBillInfo.getSplitVersion();
        DynamicObject[] objs = ApproveBillHelper.loadCentralBillObj(billId, "billstatus,auditnode,splitversion");
        //指定了节点时，只废弃后续节点上的子单据
        if(objs!=null&&objs.length>0) {
            // When a current node is named but no next-node set is given, the set is filled by
            // WorkFlowUtil.selFlowSignNodes for that node. With no current node and no set, every
            // child is discarded.
            if (StringUtils.isNotEmpty(currentNodeNumber) && nextNodeNumbers == null) {
                nextNodeNumbers = new HashSet<>(16);
                WorkFlowUtil.selFlowSignNodes("eb_approvebill", billId, currentNodeNumber, true, null, nextNodeNumbers);
            }
            if (nextNodeNumbers != null) {
                List<DynamicObject> matchObjs = new LinkedList<>();
                for (DynamicObject obj : objs) {
                    String auditNode = obj.getString("auditnode");
                    int splitVersion = obj.getInt("splitversion");
                    // A child is discarded when its node is in the next-node set and it either
                    // sits at another node or has an older split version. With current N2, next
                    // {N2, N3} and split version 3: a child at N3 goes, a child at N2 with version
                    // 2 goes, and a child at N2 with version 3 stays.
                    if (nextNodeNumbers.contains(auditNode)
                            && ( !StringUtils.equals(currentNodeNumber, auditNode)
                            || (splitVersion < newSplitVersion))) {
                        matchObjs.add(obj);
                    }
                }
                // No match returns before the main bill is retyped. On every other path, including
                // no children at all, the main bill ends as Normal.
                if (matchObjs.isEmpty()) {
                    return;
                }
                objs = matchObjs.toArray(new DynamicObject[1]);
            }
            discardApproveBills(objs);
        }
        updateApproveBillType(Collections.singletonList(approveBillInfo.getBillId()), false);
    }

    public void discardApproveBills(Long mainBillId, Collection<Long> billIds) {
        if (CollectionUtils.isEmpty(billIds)) {
            return;
        }
        // Only id and billstatus are loaded, which is all discardApproveBills(DynamicObject[])
        // reads and writes.
        DynamicObject[] objs = BusinessDataServiceHelper.load("eb_approvebill", "id,billstatus", new QFilter("id", "in", billIds).toArray());
        if (objs != null && objs.length > 0) {
            discardApproveBills(objs);
            //仍有未审核通过的子单据时，不修改主单据类型
            if (!hasCentralBillNotPass(mainBillId)) {
                updateApproveBillType(Collections.singletonList(mainBillId), false);
            }
        }
    }

    public void discardApproveBills(DynamicObject[] objs) {
        List<String> billIdsStr = new ArrayList<>(objs.length);
        List<Long> billIdList = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            // Status is saved before the workflow instances are stopped and the report submit
            // records deleted. Each object must have its id loaded.
            obj.set("billstatus", ApproveBillStatus.DISCARD.getNumber());
            billIdsStr.add(obj.getString("id"));
            billIdList.add(obj.getLong("id"));
        }
        SaveServiceHelper.save(objs);
        WorkFlowUtil.stopWorkFlowProcess(billIdsStr);
        CentralBillRptSubmitHelper.delSubmitRecord(billIdList);
        log.info("discardApproveBills--billIds:{}", billIdsStr);
    }

    /**
     * 单据是否为中央审批主单据
     */
    public boolean hasCentralBillOnAudit(Long mainBillId) {
        QFilter qFilter = new QFilter("id", "=", mainBillId);
        qFilter.and("centralbilltype", "=", CentralBillType.Main.getNumber());
        // True only when the bill exists with the Main central type. Despite the name, the bill's
        // status is not checked.
        return QueryServiceHelper.exists("eb_approvebill", qFilter.toArray());
    }

    /**
     * 是否存在提交或驳回状态（未审核通过）的子单据
     */
    public boolean hasCentralBillNotPass(Long mainBillId){
        QFilter qFilter = new QFilter("parentbillid", "=", mainBillId);
        qFilter.and("centralbilltype","=",CentralBillType.Child.getNumber());
        // Looks for children of the main bill in SUBMIT or REJECT status. Discarded or approved
        // children do not count.
        qFilter.and("billstatus","in", new Object[]{ApproveBillStatus.SUBMIT.getNumber(), ApproveBillStatus.REJECT.getNumber()});
        return QueryServiceHelper.exists("eb_approvebill", qFilter.toArray());
    }

    /**
     * 关闭所有的流程实例
     * @param billIds 单据ids
     */
    public void stopBillFlowInstance(Collection<Long> billIds){
        // Empty input makes no workflow call. Ids are passed as strings, the workflow business key
        // form.
        if( billIds.size() > 0 ) {
            List<String> billIdsStr  = new ArrayList<>(billIds.size());
            billIds.forEach(id -> billIdsStr.add(id.toString()));
            WorkFlowUtil.stopWorkFlowProcess(billIdsStr);
        }
    }

    /**
     * 构建中央单据报表名称
     * @param tempName 报表名称
     * @param orgName 主体实体
     */
    public String buildCentralBillRptName(String tempName,String orgName){
        // A null orgName leaves the name unchanged; otherwise it is appended in 【】, e.g. Sales and
        // East give Sales【East】.
        if(orgName!=null){
            tempName += "【" + orgName + "】";
        }
        return tempName;
    }

    public List<Map<String, List<MemberCondition>>> getCentralDimRange(Long billId){
        ApproveBillInfo approveBillInfo = ApproveBillHelper.queryBill(billId);
        return getCentralDimRange(approveBillInfo);
    }

    public List<Map<String, List<MemberCondition>>> getCentralDimRange(ApproveBillInfo approveBillInfo){
        List<Map<String, List<MemberCondition>>> filters = new ArrayList<>(16);
        // Missing or non-central bills give an empty list. Central bills return the dimension
        // member conditions from their relation snapshot.
        if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
            filters.addAll(CentralRelationShotService.getInstance().getCentralRelShotDimMemberInfo(approveBillInfo.getBillId()));
        }
        return filters;
    }

    /**
     * 获取范围下的成员
     * @param memberConditions 成员范围
     * @param datasetId 数据集ID
     * @param modelCacheHelper 模型缓存
     * @return dimNum:memberNums Set
     */
    public Map<String, Set<String>> getMembersByRange(List<Map<String, List<MemberCondition>>> memberConditions,Long datasetId, IModelCacheHelper modelCacheHelper) {
        Map<String, Set<String>> rangeMembers = new HashMap<>(16);
        Map<String,Long> viewMap = new HashMap<>(16);
        memberConditions.forEach(rangeMap -> rangeMap.forEach((dimNum, conditionList) -> {
            // View ids are cached per dimension number across all conditions, so each dimension
            // asks the model cache once.
            Long viewId = viewMap.computeIfAbsent(dimNum, key -> modelCacheHelper.getViewByDataSetAndDimNumber(datasetId, key));
            conditionList.forEach(condition -> {
                // The range text is parsed with Integer.parseInt, so a non-numeric range throws
                // NumberFormatException. Members from every condition of a dimension are unioned.
                // A null member list adds nothing, and a dimension whose conditions yield no
                // members is absent from the result.
                List<Member> members = modelCacheHelper.getMember(dimNum, viewId, condition.getNumber(),
                        Integer.parseInt(condition.getRange()));
                if (members != null) {
                    Set<String> memberNums = rangeMembers.computeIfAbsent(dimNum, key -> new HashSet<>(16));
                    members.forEach(member -> memberNums.add(member.getNumber()));
                }
            });
        }));
        return rangeMembers;
    }

    /**
     * 根据中央审批单过滤检查范围的成员
     * @param reportCheckRange 检查信息
     * @param approveBillId 中央审批单ID
     * @param modelCacheHelper 模型缓存
     */
    public void filterExamineRangeByCentralBill(ReportCheckRange reportCheckRange, Long approveBillId, IModelCacheHelper modelCacheHelper) {
        // A null bill id, as IDUtils judges it, or a bill with no central range leaves the check
        // range unchanged.
        if (IDUtils.isNotNull(approveBillId)) {
            List<Map<String, List<MemberCondition>>> memberConditions = getCentralDimRange(approveBillId);
            if (memberConditions.size() > 0) {
                filterExamineRangeByBillRange(reportCheckRange,memberConditions,modelCacheHelper);
            }
        }
    }

    public void filterExamineRangeByBillRange(ReportCheckRange reportCheckRange, List<Map<String, List<MemberCondition>>> memberConditions, IModelCacheHelper modelCacheHelper){
        if (reportCheckRange == null) {
            return;
        }
        // Filtering happens in place on the check range's own sets, and dimensions absent from the
        // bill range stay whole. A check range Entity {A, B, C} with bill range Entity {A, C}
        // keeps {A, C}.
        Map<String, Set<String>> membersByRange = getMembersByRange(memberConditions, reportCheckRange.getDatasetId(), modelCacheHelper);
        if (membersByRange.size() > 0) {
            for (CheckRange checkRange : reportCheckRange.getCheckRangeList()) {
                Map<String, Set<String>> dimMembers = checkRange.getCheckRange();
                if (dimMembers != null) {
                    dimMembers.forEach((dimNum, members) -> {
                        Set<String> filterMembers = membersByRange.get(dimNum);
                        if (filterMembers != null && members != null) {
                            members.removeIf(member -> !filterMembers.contains(member));
                        }
                    });
                }
            }
        }
    }

    /**
     * 主单据提交后，完成处于前置环节的中央审批子单据
     * @param approveBillId 提交单据
     * @param preNodeNumbers 前置节点
     */
    public void finishPreCentralBill(Long approveBillId, Set<String> preNodeNumbers) {
        // Nothing happens unless preNodeNumbers has values and the main bill has central children.
        if (CollectionUtils.isNotEmpty(preNodeNumbers)) {
            DynamicObject[] objs = ApproveBillHelper.loadCentralBillObj(approveBillId, "billstatus,auditnode,splitversion");
            if (objs != null && objs.length > 0) {
                List<DynamicObject> toUpdateObjs = new LinkedList<>();
                boolean hasNotDoneBill = false;
                for (DynamicObject billObj : objs) {
                    String billStatus = billObj.getString("billstatus");
                    String nodeNumber = billObj.getString("auditnode");
                    // Discarded and approved children are skipped. Of the rest, those at a pre
                    // node are finished here, and any other marks the main bill as still having
                    // open children.
                    if (ApproveBillStatus.DISCARD.getNumber().equals(billStatus) || ApproveBillStatus.AUDIT.getNumber().equals(billStatus)) {
                        continue;
                    }
                    if (!preNodeNumbers.contains(nodeNumber)) {
                        hasNotDoneBill = true;
                    } else {
                        toUpdateObjs.add(billObj);
                    }
                }
                if (toUpdateObjs.size() > 0) {
                    Set<Long> billIdSet = new HashSet<>(toUpdateObjs.size());
                    for (DynamicObject billObj : toUpdateObjs) {
                        Long billId = billObj.getLong("id");
                        //将子单据的流程跳转到结束
                        try {
                            // Each child's workflow is jumped to its end first. A failed jump is
                            // logged, and the child is still marked AUDIT and saved.
                            WorkFlowUtil.dumpToSubmitOrEnd("eb_approvebill", billId, true);
                        } catch (Exception e) {
                            log.error("dump4FinishPreCentralBill",e);
                        }
                        billIdSet.add(billId);
                        billObj.set("billstatus", ApproveBillStatus.AUDIT.getNumber());
                    }
                    // 保存单据同时对报表进行批准处理
                    try (TXHandle tx = TX.required()) {
                        // The save, the COMPLETED update of linked report processes, the
                        // submit-record deletion and, when no open child remains, the retype of
                        // the main bill share one transaction. Any exception marks it for rollback
                        // and is rethrown. The workflow jumps above run outside it.
                        try {
                            SaveServiceHelper.save(toUpdateObjs.toArray(new DynamicObject[1]));
                            ApproveBillSubmitHelper.getInstance().updateRptProcess(billIdSet, BgTaskStateEnum.COMPLETED, OperateOption.create(), new OperationResult());
                            //删除上报报表记录
                            CentralBillRptSubmitHelper.delSubmitRecord(billIdSet);
                            if (!hasNotDoneBill) {
                                updateApproveBillType(Collections.singletonList(approveBillId), false);
                            }
                        } catch (Exception e) {
                            tx.markRollback();
                            throw e;
                        }
                    }
                    log.info("finishPreCentralBill--mBill:{},preNode:{},cBill:{},hasNotDoneBill:{}", approveBillId, preNodeNumbers, billIdSet, hasNotDoneBill);
                }
            }
        }
    }

    public Map<Long,Long> queryApproveBillCreateId(Collection<Long> approveBillIds){
        DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill", "id, createrid",
                new QFilter[]{new QFilter("id", "in", approveBillIds)});
        // Bills missing from eb_approvebill are absent from the map.
        Map<Long,Long> resultMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            resultMap.put(bill.getLong("id"), bill.getLong("createrid"));
        }
        return resultMap;
    }

    public Map<Long, Map<String,Object>> queryApprovebillUserAndTime(Set<Long> approvebillIdset){
        // 取最后一条审批记录的处理人和时间
        Map<Long, Map<String, Object>> map = new HashMap<>(16);
        if(CollectionUtils.isEmpty(approvebillIdset)){
            return map;
        }
        for (Long aLong : approvebillIdset) {
            List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(String.valueOf(aLong));
            if(!CollectionUtils.isNotEmpty(allApprovalRecord)){
                continue;
            }
            IApprovalRecordGroup iApprovalRecordGroup = allApprovalRecord.get(allApprovalRecord.size() - 1);
            List<IApprovalRecordItem> children = iApprovalRecordGroup.getChildren();
            if(CollectionUtils.isEmpty(children)){
                continue;
            }
            // Assignee keeps the text before the first '|' and is left out when there is no '|'.
            // Time is parsed by DateTimeUtils.parseToDate. Bills without records, or whose last
            // group has no children, are absent from the map.
            IApprovalRecordItem iApprovalRecordItem = children.get(children.size() - 1);
            String assignee = iApprovalRecordItem.getAssignee();
            Map<String,Object> temp = new HashMap<>(2);
            if(StringUtils.isNotEmpty(assignee) && assignee.contains("|")){
                temp.put("assignee",assignee.substring(0,assignee.indexOf("|")));
            }
            temp.put("time",DateTimeUtils.parseToDate(iApprovalRecordItem.getTime()));
            map.put(aLong, temp);
        }
        return map;
    }

    /**
     * 判断上级实体是否参与审核
     */
    public String isParentEntityInApprove(Map<String,Long> dimMembers,List<Long> templateIds,Long modelId,Long viewId){
        // Missing dimension members, model or view give null, the same as finding no parent. An
        // empty string is returned when a parent is found but its bill number is unknown.
        if ( dimMembers == null || dimMembers.size() == 0 ) {
            return null;
        }
        if (modelId == null || viewId == null) {
            return null;
        }
        QFilter qFilter = new QFilter("modelid", "=", modelId);
        qFilter.and("dim_period", "=", dimMembers.get(SysDimensionEnum.BudgetPeriod.getNumber()));
        qFilter.and("dim_version", "=", dimMembers.get(SysDimensionEnum.Version.getNumber()));
        qFilter.and("dim_datatype", "=", dimMembers.get(SysDimensionEnum.DataType.getNumber()));
        qFilter.and("entryentity.tempid", "in", templateIds);
        // Candidates are bills with status B, D or E for the same model, period, version and data
        // type that share a template.
        qFilter.and("billstatus", "in", Arrays.asList("B", "D", "E"));
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "eborgid, billno, entryentity.tempid as temp", qFilter.toArray());
        if( approveBills.size() == 0 ) {
            return null;
        }
        Long orgId = dimMembers.get(SysDimensionEnum.Entity.getNumber());
        Map<String,String> orgBillMap = new HashMap<>(16);
        Set<Long> ebOrgIds = new HashSet<>(16);
        //1 收集其他主体实体的审批单及单据编号
        approveBills.stream().filter(e -> !orgId.equals(e.getLong("eborgid"))).forEach(e -> {
            // Keys join the other entity and the template with '!', e.g. 55!101, so
            // checkOrgRefInViews can test both parts.
            orgBillMap.put(e.getLong("eborgid") + "!" + e.getLong("temp"), e.getString("billno"));
            ebOrgIds.add(e.getLong("eborgid"));
        });
        Set<String> ebOrgStr = new HashSet<>(orgBillMap.keySet());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        //2 当前视图，查询上级主体实体是否参与审核
        Dimension entity = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        String refOrg = checkOrgRefInViews(entity, ebOrgStr, Collections.singleton(viewId), orgId, templateIds);
        if( StringUtils.isNotEmpty(refOrg) ) {
            return orgBillMap.getOrDefault(refOrg, "");
        }
        //3 其余视图
        Set<Long> allViewIds = getAllViewIds(viewId, modelId);
        // The current view was already checked, so it is removed before scanning the remaining
        // views that share its base view.
        allViewIds.remove(viewId);
        refOrg = checkOrgRefInViews(entity, ebOrgStr, allViewIds, orgId, templateIds);
        if( StringUtils.isNotEmpty(refOrg) ) {
            return orgBillMap.getOrDefault(refOrg, "");
        }
        //4 查询下级实体中由当前实体提交的报表，检查其实体的上级是否参与审核
        Set<Long> entityIdSetByView = MemberHelper.getEntityIdSetByView(modelCacheHelper, viewId, orgId, RangeEnum.VALUE_50.getValue());
        // Entities that have their own candidate bill are removed. The remaining entities within
        // RangeEnum.VALUE_50 of orgId are searched for processes submitted by orgId, and each such
        // process's own entity is checked in the other views only.
        entityIdSetByView.removeAll(ebOrgIds);
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId, viewId,
                entityIdSetByView, new HashSet<>(templateIds),
                dimMembers.get(SysDimensionEnum.BudgetPeriod.getNumber()),
                dimMembers.get(SysDimensionEnum.DataType.getNumber()),
                dimMembers.get(SysDimensionEnum.Version.getNumber()));
        List<ReportProcess> processes = reportProcessList.stream().filter(e -> orgId.equals(e.getSubmitEntity())).collect(Collectors.toList());
        for (ReportProcess reportProcess : processes) {
            refOrg = checkOrgRefInViews(entity, ebOrgStr, allViewIds, reportProcess.getEntityId(), Lists.newArrayList(reportProcess.getTemplateId()));
            if( StringUtils.isNotEmpty(refOrg) ) {
                return orgBillMap.getOrDefault(refOrg, "");
            }
        }
        return null;
    }

    private String checkOrgRefInViews(Dimension entity, Set<String> ebOrgStr, Set<Long> allViewIds, Long orgId, List<Long> templateIds) {
        if( entity == null || ebOrgStr == null || allViewIds == null || orgId == null || templateIds == null || templateIds.size() == 0 ) {
            return "";
        }
        //其他审批单的主体实体
        for (String ebOrg : ebOrgStr) {
            // Keys without exactly one '!', or with a template outside templateIds, are skipped.
            String[] split = ebOrg.split("!");
            if( split.length != 2 ) {
                continue;
            }
            Long ebOrgId = ConvertUtils.toLong(split[0]);
            Long templateId = ConvertUtils.toLong(split[1]);
            if( !templateIds.contains(templateId) ) {
                continue;
            }
            for (Long allViewId : allViewIds) {
                Member member = entity.getMember(allViewId, orgId);
                if( member == null ) {
                    continue;
                }
                Member mem = entity.getMember(allViewId, ebOrgId);
                if( mem == null ) {
                    continue;
                }
                // Both entities must exist in the view and sit at different levels. The candidate
                // is an ancestor when orgId's long number contains the candidate's long number
                // plus '!': for A!B!C and A!B, A!B! is found. The first hit in the set's iteration
                // order is returned.
                if( mem.getLevel() == member.getLevel() ){ //同层级的 不可能是父级
                    continue;
                }
                if( member.getLongNumber().contains(mem.getLongNumber() + "!") ) {
                    return ebOrg;
                }
            }
        }
        return "";
    }

    /**
     * 获取关联的视图
     * @param viewId 当前视图
     * @param modelId 模型id
     * @return 基础视图及基于它的所有视图
     */
    private Set<Long> getAllViewIds(Long viewId, Long modelId) {
        Set<Long> viewIds = new HashSet<>(16);
        // CommonUtils.changeViewId gives the base view. When it yields null or 0, the model's view
        // with source 1 is used, and no such view gives an empty set.
        Long baseViewId = CommonUtils.changeViewId(viewId);
        if( baseViewId == null || baseViewId == 0L ) {//未取到基础视图时查询模型的基础视图
            QFilter qFilter = new QFilter("source", "=", "1");
            qFilter.and("model", "=", modelId);
            DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "id", new QFilter[]{qFilter});
            if( view == null ) {
                return new HashSet<>(16);
            }
            baseViewId = view.getLong("id");
        }
        viewIds.add(baseViewId);
        // The result is the base view plus every view of the model whose baseview is that base.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("baseview","=",baseViewId);
        DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview", "id", new QFilter[]{qFilter});
        if( views != null ) {
            views.forEach(e -> viewIds.add(e.getLong("id")));
        }
        return viewIds;
    }

    public String isParentEntityInApprove(Long approveBillId){
        Map<String,Long> dimMembers = new HashMap<>(16);
        String fields = "modelid, dim_period, dim_version, dim_datatype, entryentity.tempid as tempid, orgviewid, eborgid";
        // Rows are flattened per template entry: dimensions, model and view come from the first
        // row, and templates from every row. An unknown bill leaves the dimensions empty, which
        // returns null.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_approvebill", fields, new QFilter[]{new QFilter("id","=",approveBillId)});
        Long modelId = null;
        Long viewId = null;
        List<Long> templateIds = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            if( dimMembers.size() == 0 ) {
                dimMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), dynamicObject.getLong("dim_period"));
                dimMembers.put(SysDimensionEnum.Version.getNumber(), dynamicObject.getLong("dim_version"));
                dimMembers.put(SysDimensionEnum.DataType.getNumber(), dynamicObject.getLong("dim_datatype"));
                dimMembers.put(SysDimensionEnum.Entity.getNumber(), dynamicObject.getLong("eborgid"));
                modelId = dynamicObject.getLong("modelid");
                viewId = dynamicObject.getLong("orgviewid");
            }
            templateIds.add(dynamicObject.getLong("tempid"));
        }
        return isParentEntityInApprove(dimMembers, templateIds, modelId, viewId);
    }

    public boolean validateRepeat(List<DynamicObject> needSaveDatas) {
        Set<Long> templateIds = new HashSet<>(16);
        // Returns true as soon as any template appears twice across all entries of all the given
        // bills, whatever their entities or periods. Entries whose id IDUtils.isNull treats as
        // unset read tempid directly; other entries read tempid.id.
        for (DynamicObject needSaveData : needSaveDatas) {
            DynamicObjectCollection entryEntity = needSaveData.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryEntity) {
                long id = dynamicObject.getLong("id");
                long tempId = 0L;
                if( IDUtils.isNull(id) ) {
                    tempId = dynamicObject.getLong("tempid");
                } else {
                    tempId = dynamicObject.getLong("tempid.id");
                }
                if( !templateIds.add(tempId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean validateApproveBillReportRepeat(DynamicObject[] approveBills) {
        Map<String,Set<Long>> templateMap = new HashMap<>(approveBills.length);
        for (DynamicObject approveBill : approveBills) {
            long orgId = approveBill.getLong("eborgid.id");
            long periodId = approveBill.getLong("dim_period.id");
            long versionId = approveBill.getLong("dim_version.id");
            long datatypeId = approveBill.getLong("dim_datatype.id");
            // Duplicates count only within the same entity, period, version and data type. Two
            // bills for entity 5, period 7, version 1, data type 2 both listing template 101
            // return true, while the same template under another period does not.
            String key = orgId + "_" + periodId + "_" + versionId + "_" + datatypeId;
            Set<Long> templateIds = templateMap.computeIfAbsent(key, v -> new HashSet<>(16));
            DynamicObjectCollection entryentity = approveBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                if( !templateIds.add(dynamicObject.getLong("tempid.id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public Pair<String,Set<Long>> validateApproveBillCanSubmit(Collection<Long> approveIds){
        // Loads every process linked to the bills, then lists those with status 3 or 5 whose bill
        // is not among the given ones.
        Set<Long> approveReportProcessIds = getInstance().getApproveRefReportProcessIds(approveIds);
        DynamicObject[] reportProcesses = BusinessDataServiceHelper.load(approveReportProcessIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_reportprocess"));
        StringBuilder stringBuilder = new StringBuilder();
        Set<Long> hasSubmitReportProcessIds = new HashSet<>(16);
        for (DynamicObject reportProcess : reportProcesses) {
            String status = reportProcess.getString("status");
            if ("3".equals(status) || "5".equals(status)) {
                long approveId = reportProcess.getLong("approvebill.id");
                if (!approveIds.contains(approveId)) {
                    hasSubmitReportProcessIds.add(reportProcess.getLong("id"));
                    String userName = reportProcess.getString("submituser.name");
                    String templateName = reportProcess.getString("template.name");
                    String tips = ResManager.loadResFormat("报表%1已经被用户%2提交",
                            "", "epm-eb-formplugin", templateName, userName);
                    // Messages are joined with '、' and the trailing one is cut off. The result is
                    // null when nothing was found; otherwise the pair holds the text and the
                    // process ids.
                    stringBuilder.append(tips).append("、");
                }
            }
        }
        if( StringUtils.isEmpty(stringBuilder.toString()) || CollectionUtils.isEmpty(hasSubmitReportProcessIds) ) {
            return null;
        }
        return new Pair<>(stringBuilder.substring(0, stringBuilder.length() - 1),hasSubmitReportProcessIds);
    }

    public void deleteHasSubmitReport(Set<Long> reportProcessIds,Set<Object> approveBillIds){
        if( CollectionUtils.isEmpty(reportProcessIds) || CollectionUtils.isEmpty(approveBillIds) ) {
            return;
        }
        // Processes come from the cache-backed loader, while bills are loaded fresh. A process key
        // combines entity, period, version, data type and template.
        Map<Object, DynamicObject> reportProcess = BusinessDataServiceHelper.loadFromCache(reportProcessIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_reportprocess"));
        DynamicObject[] load = BusinessDataServiceHelper.load(approveBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_approvebill"));
        Set<String> entityTempStr = new HashSet<>(reportProcess.size());
        for (Map.Entry<Object, DynamicObject> entry : reportProcess.entrySet()) {
            DynamicObject value = entry.getValue();
            long entityId = value.getLong("entity.id");
            long periodId = value.getLong("period.id");
            long versionId = value.getLong("version.id");
            long datatypeId = value.getLong("datatype.id");
            long templateId = value.getLong("template.id");
            String key = entityId + "_" + periodId + "_" + versionId + "_" + datatypeId + "_" + templateId;
            entityTempStr.add(key);
        }
        for (DynamicObject dynamicObject : load) {
            long orgId = dynamicObject.getLong("eborgid.id");
            long periodId = dynamicObject.getLong("dim_period.id");
            long versionId = dynamicObject.getLong("dim_version.id");
            long datatypeId = dynamicObject.getLong("dim_datatype.id");
            String key = orgId + "_" + periodId + "_" + versionId + "_" + datatypeId;
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> iterator = entryentity.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                long tempid = next.getLong("tempid.id");
                // An entry is removed when its bill's entity, period, version and data type, plus
                // the entry's template, equal a process key. The bill side uses eborgid where the
                // process side uses entity. All loaded bills are saved afterwards, whether or not
                // an entry was removed.
                if( entityTempStr.contains(key + "_" + tempid)) {
                    iterator.remove();
                }
            }
        }
        SaveServiceHelper.save(load);
    }


}
