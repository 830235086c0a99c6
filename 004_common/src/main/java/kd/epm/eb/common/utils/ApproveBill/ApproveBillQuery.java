/*
 * Decides whether a report process or organization is covered by active approval bills, so that
 * callers can lock it. Bills are loaded by template id and status for one application. They can be
 * matched in two ways: by whether a process id appears in the task-process JSON of their entry
 * rows, or by whether the report's organization lies in the subtree of the bill's first entity
 * dimension member. In the second way, the bill must also share a task process with a given id
 * set. Organization subtrees come from the model's member cache, and task-process ids are decoded
 * through ApproveBillUtil.getTaskProcessIdSet.
 */
package kd.epm.eb.common.utils.ApproveBill;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

public class ApproveBillQuery {

    private static final Log log = LogFactory.getLog(ApproveBillQuery.class);
    private static final String CON_LOG = "approvebilllock:";


    /**
     * Returns TRUE at the first bill whose first dim_entity member has orgID's number in its
     * subtree. Returns FALSE when orgID has no cached member. Unlike judgeCurOrgIsBillSubOrg, a
     * bill with no dimension map or no dim_entity entry stops the scan with FALSE instead of being
     * skipped. For example, if orgID's number is in the subtree of the first bill's entity, the
     * result is TRUE without reading the other bills.
     */
    private Boolean judgeFromRptCurOrgIsBillSubOrg(Long modelId, Long orgID, DynamicObject[] approvebills) {
        //获取当前组织的子集
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Collection<String> subOrgs = null;
        String orgNumber = null;

        Member cacheMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgID);
        if (cacheMember != null)
            orgNumber = cacheMember.getNumber();

        if (orgNumber != null) {
            for (DynamicObject doc : approvebills) {
                Map<String, List<ApproveTempPojo>> dims = (Map) SerializationUtils.deSerializeFromBase64(doc.getString("dimensionjson"));
                if (dims == null || dims.get("dim_entity") == null) {
                    return Boolean.FALSE;
                }

                // Only the first member listed under dim_entity is checked.
                subOrgs = getSubOrgs(modelCacheHelper, dims.get("dim_entity").get(0).getDimNumber());
                if (subOrgs != null && subOrgs.contains(orgNumber)) {
                    log(StringUtils.join(new String[]{"isFromRpt:", orgNumber, " : ", subOrgs.toString(), " _lock."}));
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }


    private Boolean judgeCurOrgIsBillSubOrg(Long modelId,String appID,Long taskProcessId,
                               DynamicObject[] approvebills ,Set<Long> taskProcessIdSet ) {

        // A null or empty id set can never intersect a bill's task processes, so it returns FALSE
        // before any lookup.
        if(taskProcessIdSet==null||taskProcessIdSet.size()==0)
            return Boolean.FALSE;

        //获取报表当前组织
        Long curOrgId =getCurOrg(appID,taskProcessId);
        if(curOrgId==null)
            return Boolean.FALSE;

        //获取当前组织的子集
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Collection<String> subOrgs = null;
        String orgNumber = null;

        Member cacheMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),curOrgId);
        if(cacheMember!=null)
            orgNumber = cacheMember.getNumber();
        if(orgNumber == null)
            return Boolean.FALSE;




        for (DynamicObject doc : approvebills) {
            String billNo = String.valueOf(doc.get("billno"));
            // Bills without entity dimensions are skipped, and the scan goes on to the next bill.
            final Map<String, List<ApproveTempPojo>> dims = (Map) SerializationUtils.deSerializeFromBase64(doc.getString("dimensionjson"));
            if (dims == null || dims.get("dim_entity") == null) {
                continue;
            }
            final  String number=dims.get("dim_entity").get(0).getDimNumber() ;
            subOrgs = getSubOrgs(modelCacheHelper,number );
            String  strTaskProcessIdjson  ;
            if (subOrgs != null && subOrgs.contains(orgNumber)) {
                DynamicObjectCollection dt  =     (DynamicObjectCollection)doc.get("entryentity");
                for (int i = 0; i < dt.size(); i++) {
                    Object taskJson= dt.get(i).get("taskprocessjson");
                    if(taskJson==null)
                        continue;
                    strTaskProcessIdjson=String.valueOf(taskJson);
                    Set<Long> taskSet= IDUtils.toLongs( ApproveBillUtil.getTaskProcessIdSet(strTaskProcessIdjson) );
                    if(taskSet!=null){
                        // retainAll changes only the freshly decoded set, so taskProcessIdSet is
                        // left as passed in. A non-empty intersection means this bill covers both
                        // the organization and one of the given processes.
                        taskSet.retainAll(taskProcessIdSet);
                        if(taskSet.size()!=0 ) {
                            log(StringUtils.join(new String[]{
                                            "processid:" + taskProcessId,"_curorg：" +orgNumber
                                            ,"_in bullNo:" + billNo, "_subOrgs:"+subOrgs.toString(), "_lock."}));
                            return Boolean.TRUE;
                        }
                    }

                }

            }
        }

        return Boolean.FALSE;
    }

    /**
     * Loads the eb_taskprocess row with this id and returns its org.id. Returns null, after
     * logging, when no row exists.
     */
    private Long getCurOrg (String appID,Long taskProcessId){
        QFilter qFilter=new QFilter("id","=" ,taskProcessId);
        QFilter[] qfilterArray={qFilter};
        String selectFiled="id,org.id,org.number ";
        DynamicObject taskProcessOrg=BusinessDataServiceHelper.loadSingle("eb_taskprocess", selectFiled,
                qfilterArray);
        if(taskProcessOrg==null) {
            log("_taskProcessOrg is null:" + taskProcessId.toString());
            return null;
        }
        return taskProcessOrg.getLong("org.id");

    }

    /**
     * 找到组织下的所有子组织, 包括自己
     */
    private Set<String> getSubOrgs(IModelCacheHelper modelCacheHelper, String orgNumber) {

        // The cache lookup uses RangeEnum.ALL, and a null member list is passed on as null. The
        // HashSet drops duplicate member numbers.
        List<Member> members =modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgNumber, RangeEnum.ALL.getIndex());
        if (members == null) return null;
        final Set<String> returnCol = new HashSet<String>(16);
        for(Member mem:members){
            returnCol.add( mem.getNumber() );
        }
        return returnCol;
    }

    private String getFormidByAppId(String appID) {
        String strReturn = "";
        // appID is matched case-insensitively. If it matches neither application, including when
        // it is null, the empty initial value is returned.
        if (ApplicationTypeEnum.BGM.getAppnum().equalsIgnoreCase(appID)) {
            strReturn = "eb_approvebill";
        }
        if (ApplicationTypeEnum.EB.getAppnum().equalsIgnoreCase(appID)) {
            strReturn = "bcm_eb_approvebill";
        }

        return strReturn;
    }

    private void log(String logInfo){
        // The user name and logInfo are joined with no separator after the fixed prefix.
        log.info(CON_LOG+ RequestContext.getOrCreate().getUserName() + logInfo);
    }

    /**
     * Walks from a process to its task list, then to every task in that list, then to every task
     * process of those tasks. Returns null when the process is not found or the list has no tasks.
     * The last query can still return an empty set.
     */
    private Set<Long> getTaskProcessIds(Long processId){
        String selectFiled="task.tasklist.id ";   //taskListId
        QFilter qFilter=new QFilter("id","=" ,processId);

        DynamicObject tasklistDy=  BusinessDataServiceHelper.loadSingle("eb_taskprocess",
                selectFiled,new QFilter[]{qFilter});
        if(tasklistDy==null)
            return null;

        Long taskListId=tasklistDy.getLong("task.tasklist.id");

        qFilter=new QFilter("tasklist.id","=" ,taskListId);

        Set<Long> taskIds=  queryData("eb_task", "id ", qFilter);

        if(taskIds==null||taskIds.size()==0)
            return null;

        qFilter =new QFilter("task.id","in" ,taskIds);
        Set<Long> taskProcessIds=  queryData("eb_taskprocess", "id ", qFilter);

        return taskProcessIds;
    }

    /**
     * Always reads the "id" column, whatever selectFields holds. The try-with-resources closes the
     * DataSet even if iteration throws.
     */
    private Set<Long> queryData(String formId,String selectFields,QFilter qFilter){
        final Set<Long> returns = new HashSet<>(16);
        try (final DataSet result =QueryServiceHelper.queryDataSet("ApproveBillQuery",
                formId,  selectFields, new QFilter[]{qFilter}, null)) {

            while (result.hasNext()) {
                final Row row = result.next();
                returns.add(row.getLong("id"));
            }
        }
        return returns;
    }

    /**
     * Returns null if either set is null or empty. Otherwise it returns billTaskProcessIds itself,
     * narrowed in place to the ids also found in processIds.
     */
    private Set<Long> getMix(Set<Long>  processIds,Set<Long>  billTaskProcessIds){
        if(processIds==null||processIds.size()==0)
            return null;
        if(billTaskProcessIds==null||billTaskProcessIds.size()==0)
            return null;
        Set<Long> returns= billTaskProcessIds;
        returns.retainAll(processIds);
        return returns;
    }

    private DynamicObject[] queryApproveBillsByTmp(boolean isFromRpt, String appID, Long tempId
            ,String selectFiled, Long processId){
        // The rptProcessType condition switches between "=" and "!=", so report-originated and
        // other bills never mix in one query. The enum index is compared as a string.
        final QFilter qFilter = new QFilter("entryentity.tempid", "=",tempId )
                                .and("billstatus", "in", Arrays.asList("B", "C", "E"))
                                .and("rptProcessType", isFromRpt ? "=" : "!=", ProcessTypeEnum.REPORT.getIndex() + "");
        if (isFromRpt) {
            // For report processes, processId is looked up as an eb_schemeassign id. Its year,
            // data type and version are chained onto the filter as dim_period, dim_datatype and
            // dim_version conditions.
            QFilter qFilterSchemeassign = new QFilter("id", "=", processId);
            final DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "year, datatype, version", qFilterSchemeassign.toArray());
            final Long year = dynamicObject.getLong("year");
            final Long datatype = dynamicObject.getLong("datatype");
            final Long version = dynamicObject.getLong("version");
            qFilter.and("dim_datatype", "=", datatype)
                    .and("dim_period", "=", year)
                    .and("dim_version", "=", version);
        }
        return BusinessDataServiceHelper.load(getFormidByAppId (appID) ,selectFiled  ,new QFilter[]{qFilter});
    }

    /**
     * taskProcessIdSet_return is an output parameter that collects the decoded task-process ids of
     * every bill scanned. The scan ends at the first bill after whose entries processId is
     * present.
     */
    private Boolean judgeProcessInBills(DynamicObject[] approvebills, Long processId,Set<Long>  taskProcessIdSet_return){

        String billNo ,  strTaskProcessIdjson  ;
        if(approvebills==null || approvebills.length==0)
            return Boolean.FALSE;

        for (DynamicObject doc : approvebills) {
            billNo = String.valueOf(doc.get("billno"));
            DynamicObjectCollection dt  =     (DynamicObjectCollection)doc.get("entryentity");
            for (int i = 0; i < dt.size(); i++) {
                Object taskJson=   dt.get(i).get("taskprocessjson");
                if(taskJson==null)
                    continue;
                strTaskProcessIdjson=String.valueOf((dt.get(i).get("taskprocessjson")));
                Set<Long> taskSet= IDUtils.toLongs( ApproveBillUtil.getTaskProcessIdSet(strTaskProcessIdjson) );
                if(taskSet!=null)
                    taskProcessIdSet_return.addAll( taskSet  );
            }
            // The check runs on the collected set after each bill's entries are merged. Because a
            // match in an earlier bill would already have returned, the billNo logged is the bill
            // whose entries contain processId.
            if(taskProcessIdSet_return.contains(processId)){
                log(  StringUtils.join(new Serializable[]{billNo, " : ", processId,  " : "
                        ,taskProcessIdSet_return.toString()," _lock."}  ) );
                return Boolean.TRUE;
            }



        }


        return Boolean.FALSE;
    }
}
