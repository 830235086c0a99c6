/*
 * Static helpers over the eb_approvebill entity: they find report processes not yet covered by a
 * submitted approve bill, load bill details and parent/child links between main bills and their
 * central child bills, read the task bill id that a form page was opened with, and hand out sort
 * values. Bill details go through loadBillInfo, which folds one query row per template into a
 * single ApproveBillInfo per bill id; the child-bill lookups reuse it and group the result by
 * parent id. Sort values come from getSortVal, which advances a shared counter table under a lock.
 * upSortVal4CentralBill then places the child bills of a main bill just below the main bill's own
 * value.
 */
package kd.epm.eb.common.reportprocess.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillSortInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.lock.Lock;

public class ApproveBillHelper {


    /**
     * Keeps a process when it has no approve bill id, when its bill is absent from the status map,
     * or when that bill's status is "C". Processes whose bill is in the map with any other status
     * are dropped. With isFilterBillStatus true the map holds only B, C and E bills, so a process
     * whose bill has status "B" is dropped, while one whose bill has another status outside B, C
     * and E is kept.
     */
    public static List<ReportProcess> getNotApproveBillProcessList(Long modelId, Long entityViewId,Long periodId, Long dataTypeId, Long versionId, Set<Long> templateIdSet,Set<Long> entityIdSet, boolean isFilterBillStatus) {
        List<ReportProcess> result = new ArrayList<>(16);
        //已提交的审批单ID
        Map<Long,String> map = getApproveBillIdsForAlreadySubmit(modelId, periodId, dataTypeId, versionId,isFilterBillStatus);
        //所有的报表关联
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId, entityViewId, entityIdSet, templateIdSet, periodId, dataTypeId, versionId);
        // A single matching report process with no approve bill is returned as-is.
        if (reportProcessList != null && reportProcessList.size() == 1 && !IDUtils.isNotNull(reportProcessList.get(0).getApproveBillId())) {
        	return reportProcessList;
        }
        //过滤出未提交部分
        if(reportProcessList != null){
            for (ReportProcess reportProcess : reportProcessList) {
                Long approveBillId = reportProcess.getApproveBillId();
                if(!IDUtils.isNotNull(approveBillId)){
                    result.add(reportProcess);
                }else {
                    // The empty branch is how a process tied to a submitted bill that is not in
                    // status "C" is left out of the result.
                    if(map.containsKey(approveBillId) && !StringUtils.equals("C",map.get(approveBillId))){

                    }else {
                        result.add(reportProcess);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps each loaded bill id to its billstatus. Null objects and null ids are skipped, and an
     * empty load gives an empty map.
     */
    public static Map<Long,String> getApproveBillIdsForAlreadySubmit(Long modelId, Long periodId, Long dataTypeId, Long versionId, boolean isFilterBillStatus) {
        DynamicObject[] approveBillList = getApproveBillList(modelId, periodId, dataTypeId, versionId,isFilterBillStatus);
        Map<Long,String> map = new HashMap<>(16);
        if (approveBillList != null && approveBillList.length > 0) {
            for (DynamicObject dynamicObject : approveBillList) {
                if(dynamicObject != null && IDUtils.isNotNull(dynamicObject.getLong("id"))){
                    map.put(dynamicObject.getLong("id"),dynamicObject.getString("billstatus"));
                }
            }
        }
        return map;
    }

    public static Set<Long> getNotApproveBillProcessIdSet(Long modelId, Long entityViewId, Long periodId, Long dataTypeId, Long versionId, Set<Long> templateIdSet, Set<Long> entityIdSet, boolean isFilterBillStatus) {
        List<ReportProcess> notApproveBillProcessList = getNotApproveBillProcessList(modelId,entityViewId, periodId,dataTypeId,versionId, templateIdSet, entityIdSet,isFilterBillStatus);
        return notApproveBillProcessList.stream().map(ReportProcess::getId).collect(Collectors.toSet());
    }

    /**
     * Returns the ids of every bill matching the model, period, data type and version, optionally
     * limited to statuses B, C and E.
     */
    public static Set<Long> getApproveBillIdSet(Long modelId, Long periodId, Long dataTypeId, Long versionId,boolean isFilterBillStatus) {
        Set<Long> result = new HashSet<>(16);
        DynamicObject[] approveBillList = getApproveBillList(modelId, periodId, dataTypeId, versionId,isFilterBillStatus);
        for (DynamicObject dynamicObject : approveBillList) {
            result.add(dynamicObject.getLong("id"));
        }

        return result;
    }

    /**
     * Every call matches on model, period, version and data type together, and the status filter
     * is added only when isFilterBillStatus is set. The select list also loads eborgid and the
     * entry template ids, though the callers above read only id and billstatus.
     */
    private static DynamicObject[] getApproveBillList(Long modelId, Long periodId, Long dataTypeId, Long versionId, boolean isFilterBillStatus) {
        QFilter filter = new QFilter("modelid", QCP.equals, modelId);
        filter.and("dim_period", QCP.equals, periodId);
        filter.and("dim_version", QCP.equals, versionId);
        filter.and("dim_datatype", QCP.equals, dataTypeId);
        if (isFilterBillStatus) {
            filter.and("billstatus", QCP.in, new String[]{"B", "C", "E"});
        }
        return BusinessDataServiceHelper.load("eb_approvebill", "id, eborgid, entryentity.tempid, billstatus", filter.toArray());
    }

    /**
     *	是否中心任务生成的单据
     */
    public static boolean isCentralApproveBill(Long billId) {
        // Treats a bill as central when it exists and has a non-zero parentbillid, which differs
        // from hasCentralBill, where centralbilltype must be Child.
        QFilter qFilter = new QFilter("id", QCP.equals, billId);
        qFilter.and("parentbillid", QCP.not_equals, 0L);
        return QueryServiceHelper.exists("eb_approvebill", qFilter.toArray());
    }

    /**
     * Returns an empty map for null or empty input without querying. Otherwise each id found is
     * mapped to its parentbillid, and ids with no matching bill are absent from the map.
     */
    public static Map<Long,Long> getParentApproveBills(Set<Long> billIds){
        Map<Long,Long> parentBillMap = new HashMap<>(16);
        if (billIds == null || billIds.size() == 0){
            return parentBillMap;
        }
        QFilter qFilter = new QFilter("id", QCP.in, billIds);
        DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill", "id, parentbillid", qFilter.toArray());
        bills.forEach(e->parentBillMap.put(e.getLong("id"),e.getLong("parentbillid")));
        return parentBillMap;
    }

    /***
     *  获取特定的子审批单信息列表(包含已隐藏的子审批单)
     * @param mainBillId 主审批单ID
     * @return 子审批单列表
     */
    public static List<ApproveBillInfo> getSubApproveBillList(Long mainBillId) {
        return getSubApproveBillList(mainBillId,true);
    }


    /***
     *  获取特定的子审批单信息列表
     * @param mainBillId 主审批单ID
     * @param containDiscard 是否包含已隐藏的子审批单
     * @return 子审批单集合
     */
    public static List<ApproveBillInfo> getSubApproveBillList(Long mainBillId, boolean containDiscard) {
        // The default empty list is returned to the caller but is not stored in the map.
        Map<Long, List<ApproveBillInfo>> subApproveBillLists = getSubApproveBillLists(Sets.newHashSet(mainBillId),containDiscard);
        return subApproveBillLists.getOrDefault(mainBillId, new ArrayList<>(16));
    }

    public static void deleteAllSubApproveBill(Long mainBillId) {

    }

    /***
     *  获取特定的子审批单信息集合(包含已隐藏的子审批单).
     * @param mainBillIds 主审批单ID集合
     * @return 审批单ID ->  子审批单集合
     */
    public static Map<Long, List<ApproveBillInfo>> getSubApproveBillLists(Set<Long> mainBillIds) {
        return getSubApproveBillLists(mainBillIds,true);
    }

    /***
     *  获取特定的子审批单信息集合.
     * @param mainBillIds 主审批单ID集合
     * @param containDiscard 是否包含已隐藏的子审批单
     * @return 审批单ID ->  子审批单集合
     */
    public static Map<Long, List<ApproveBillInfo>> getSubApproveBillLists(Set<Long> mainBillIds, boolean containDiscard) {
        // Only bills of central type Child under the given parents are loaded. DISCARD bills are
        // excluded unless containDiscard is true, and each bill is appended to the list of its
        // parentbillid.
        Map<Long, List<ApproveBillInfo>> result = new HashMap<>(16);
        if (mainBillIds != null && mainBillIds.size() != 0){
            QFilter qFilter = new QFilter("parentbillid", QCP.in, mainBillIds);
            qFilter.and("centralbilltype", QCP.equals, CentralBillType.Child.getNumber());
            if (!containDiscard){
                qFilter.and("billstatus", QCP.not_equals, ApproveBillStatus.DISCARD.getNumber());
            }
            Map<Long, ApproveBillInfo> billInfoMap = loadBillInfo(qFilter);
            billInfoMap.values().forEach(billInfo -> {
                result.computeIfAbsent(billInfo.getParentBillId(), key -> new ArrayList<>(16)).add(billInfo);
            });
        }
        return result;
    }
    /**
     * 判断是否中心任务单据
     */
    public static Set<Long> filterCentralBill(Set<Long> billIds){
        // Returns the subset of billIds whose centralbilltype is Child. Null or empty input
        // returns an empty set without a query.
        Set<Long> centralBillIds = new HashSet<>(16);
        if (billIds != null && billIds.size() != 0){
            QFilter qFilter = new QFilter("id", QCP.in, billIds);
            qFilter.and("centralbilltype", QCP.equals, CentralBillType.Child.getNumber());
            DynamicObjectCollection objs = QueryServiceHelper.query("eb_approvebill", "id", qFilter.toArray());
            objs.forEach(obj-> centralBillIds.add(obj.getLong("id")));
        }
        return centralBillIds;
    }
    /***
     *  获取特定的子审批单Id集合.
     * @param mainBillIds 主审批单ID集合
     * @return 子审批单id集合
     */
    public static Set<Long> getSubApproveBillIdLists(Set<Long> mainBillIds) {
        // Flattens the parent-to-children map into one set of child bill ids, including discarded
        // children because the one-argument overload passes true.
        Map<Long, List<ApproveBillInfo>> subApproveBillLists = getSubApproveBillLists(mainBillIds);
        Set<Long> result = new HashSet<>(subApproveBillLists.size());
        if (subApproveBillLists.size() > 0) {
            subApproveBillLists.values().forEach(childBills->{
                childBills.forEach(childBill->result.add(childBill.getBillId()));
            });
        }
        return result;
    }

    /***
     *  查询审批单信息.
     * @param billId 审批单id
     * @return 审批单信息
     */
    public static ApproveBillInfo queryBill(Long billId) {
        // Returns null without querying when IDUtils.isNull holds for the id, and also returns
        // null when no bill has that id.
        if (IDUtils.isNull(billId)) {
            return null;
        }
        return queryBill(Collections.singletonList(billId)).get(billId);
    }


    /***
     *  查询审批单信息.
     * @param billIds 审批单id集合
     * @return 审批单信息集合（id-> bill）
     */
    public static Map<Long, ApproveBillInfo> queryBill(Collection<Long> billIds) {
        // Results are keyed by bill id; ids with no matching bill are absent from the map.
        QFilter qFilter = new QFilter("id", QCP.in, billIds);
        return loadBillInfo(qFilter);
    }


    /***
     *  加载单据信息.
     * @param qFilters 查询单据 查询条件
     * @return 审批单信息列表
     */
    public static Map<Long,ApproveBillInfo> loadBillInfo(QFilter... qFilters) {
        // Each result row carries one template id from the bill's entry, so a bill with several
        // templates comes back on several rows.
        Map<Long, ApproveBillInfo> result = new HashMap<>(16);
        DynamicObjectCollection objs = QueryServiceHelper.query("eb_approvebill", ApproveBillInfo_fields, qFilters);
        if (CollectionUtils.isNotEmpty(objs)) {
            objs.forEach(obj->{
                // computeIfAbsent builds the info from the first row of a bill only, and later
                // rows just add their template. For example, bill 7 with templates 11 and 12
                // yields one ApproveBillInfo holding both 11 and 12.
                ApproveBillInfo billInfo = result.computeIfAbsent(obj.getLong("id"), k -> new ApproveBillInfo(obj));
                billInfo.addTemplate(obj.getLong("tempid"));
            });
        }
        return result;
    }


    /***
     *  提前主审批单排序值，并更新子审批单继承该值
     * @param mainBillObj 主审批单
     */
    public static void upSortVal4CentralBill(DynamicObject mainBillObj) {
        if (mainBillObj != null) {
            Long modelId = mainBillObj.getLong("modelid.id");
            // The base is 10000 below the main bill's value, the same step getSortVal uses between
            // allocations, so the children fall between that base and the main bill.
            long mainBillSortVal = mainBillObj.getLong("sortval") - 10000;
            DynamicObject[] centralBillObjs = loadCentralBillObj(mainBillObj.getLong("id"), "id,centralorg,sortval,createdate");
            if (centralBillObjs.length > 0) {
                List<Member> orgMembers = new ArrayList<>(16);
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                List<CentralBillSortInfo> objSortList = new ArrayList<>(centralBillObjs.length);
                for (DynamicObject obj : centralBillObjs) {
                    if (obj != null) {
                        Long centralOrgId = getCentralOrgId(obj);
                        objSortList.add(new CentralBillSortInfo(centralOrgId,obj.getDate("createdate"),obj));
                        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), centralOrgId);
                        if (orgMember != null) {
                            orgMembers.add(orgMember);
                        }
                    }
                }
                if (orgMembers.isEmpty()) {
                    return;
                }
                // Members are ordered by number, and each distinct member id gets a rank from 0
                // upward in that order. A repeated org keeps its first rank.
                orgMembers.sort(Comparator.comparing(BaseCache::getNumber));
                Map<Long, Integer> sortValMap = new HashMap<>();
                int seq = 0;
                for (Member member : orgMembers) {
                    if (!sortValMap.containsKey(member.getId())) {
                        sortValMap.put(member.getId(), seq++);
                    }
                }
                objSortList.forEach(sortObj->{
                    // A child whose org is not found in the model cache gets rank 0, the same as
                    // the first ranked org.
                    sortObj.setCentralOrgSortVal(sortValMap.getOrDefault(sortObj.getCentralOrgId(),  0));
                });
                //sort
                objSortList.sort(Comparator.comparingInt(CentralBillSortInfo::getCentralOrgSortVal).thenComparing(CentralBillSortInfo::getCreateDate));
                //set sortval
                int max = orgMembers.size();
                seq = 0;
                for (CentralBillSortInfo sortInfo : objSortList) {
                    // For example, with a main sortval of 50000 and three org members, the base is
                    // 40000 and three children sorted in order get 40003, 40002 and 40001. Max
                    // counts resolved members, not children, so a fourth child would get 40000.
                    sortInfo.getBillObj().set("sortval", mainBillSortVal + (max - seq));
                    seq++;
                }
                // All loaded child objects are saved in one call, including any skipped as null in
                // the loop above.
                SaveServiceHelper.save(centralBillObjs);
            }
        }
    }

    /***
     *  获取审批单的中心组织ID
     * @param billObj 审批单
     * @return 组织ID
     */
    public static Long getCentralOrgId(DynamicObject billObj) {
        // The centralorg property may hold either a raw id or a referenced object, so both forms
        // are handled, and 0 is returned for null input or any other value.
        if (billObj != null) {
            Object centralOrgObj = billObj.get("centralorg");
            if (centralOrgObj instanceof Long) {
                return (Long) centralOrgObj;
            }
            if (centralOrgObj instanceof DynamicObject) {
                return ((DynamicObject) centralOrgObj).getLong("id");
            }
        }
        return 0L;
    }

    /***
     *  设置排序值(只在审批单排序值为0的情况下设置排序值)
     * @param billObj 审批单
     */
    public static void setSortVal(DynamicObject billObj) {
        // A bill that already has a non-zero sortval keeps it; otherwise it takes one freshly
        // allocated value.
        long sortVal = billObj.getLong("sortval");
        if (sortVal == 0) {
            billObj.set("sortval", getSortVal(1)[0]);
        }
    }

    /***
     * 获取排序值
     * @param size 分配的数量
     */
    public static Long[] getSortVal(int size) {
        // The read, the allocation and the write all run inside Lock.lock on one key, so two
        // callers cannot read the same fseq and hand out the same values. When the table is empty,
        // the first value is 10000 and a row is inserted; otherwise the stored row is updated. For
        // example, with fseq 30000 and size 2, it returns 30000 and 40000 and stores 50000. With
        // size 0 it returns an empty array and writes the counter unchanged.
        Long[] sortVals = new Long[size];
        String lockKey = "approveBillSortVal";
        Lock.lock(() -> {
            boolean needInsert = false;
            long maxSeq = 10000L;
            // try-with-resources closes the DataSet before the insert or update runs. Only the
            // first row is read.
            try (DataSet dataSet = DB.queryDataSet("getSortVal", BgFormConstant.DBROUTE, "select fseq from t_eb_approvebill_sortseq")) {
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    maxSeq = row.getLong("fseq");
                } else {
                    needInsert = true;
                }
            }
            for (int i = 0; i < size; i++) {
                sortVals[i] = maxSeq;
                maxSeq += 10000;
            }
            //update cur max seq
            if (needInsert) {
                DB.execute(BgFormConstant.DBROUTE, "insert into t_eb_approvebill_sortseq(fid,fseq) values(?,?)", new Object[]{GlobalIdUtil.genGlobalLongId(), maxSeq});
            } else {
                // The update has no where clause, so every row gets the new value; the table
                // serves as a single-row counter.
                DB.execute(BgFormConstant.DBROUTE, "update t_eb_approvebill_sortseq set fseq = ?", new Object[]{maxSeq});
            }
        }, lockKey, 10 * 60 * 1000L);
        return sortVals;
    }

    /**
     * @Description 获取页面传过来的启动任务id
     */
    public static String getAppBillIdStrFromPage(IFormView formView) {
        // Reads the "taskApproveBill" custom parameter of the form's show parameter as a string,
        // and returns null when the view or the parameter is missing.
        String result = null;
        if (formView != null) {
            Object val = formView.getFormShowParameter().getCustomParam("taskApproveBill");
            if (val != null) {
                result = val.toString();
            }
        }
        return result;
    }
    /**
     * @Description 获取页面传过来的启动任务id
     */
    public static Long getAppBillIdFromPage(IFormView formView) {
        // The page cache value takes priority, and the show parameter is only the fallback. A null
        // view or no value in either place yields 0.
        if (formView == null) {
            return 0L;
        }
        Object paramStr = formView.getPageCache().get("taskApproveBill");
        if (paramStr == null) {
            paramStr = getAppBillIdStrFromPage(formView);
        }
        if (paramStr != null) {
            return IDUtils.toLong(paramStr);
        }
        return 0L;
    }

    /**
     * @Description 是否来至中心审批单
     * @return boolean true ，来自，false, 反之
     */
    public static boolean checkFromCentralBill(IFormView formView) {
        // Relies on isCentralApproveBill, which checks parentbillid rather than centralbilltype.
        Long appBillIdFromPage = getAppBillIdFromPage(formView);
        if (IDUtils.isNotNull(appBillIdFromPage)) {
            return isCentralApproveBill(appBillIdFromPage);
        }
        return false;
    }

    /**
     * @Description 审批单集合中是否存在中心审批单
     * @return boolean true ，是中心审批单，false, 反之
     */
    public static boolean hasCentralBill(Collection<Long> billIds){
        // True only when at least one of the ids is a bill whose centralbilltype is Child; empty
        // input returns false without a query.
        if (CollectionUtils.isEmpty(billIds)){
            return false;
        }
        QFilter qFilter = new QFilter("id", QCP.in, billIds);
        qFilter.and("centralbilltype", QCP.equals, CentralBillType.Child.getNumber());
        return QueryServiceHelper.exists("eb_approvebill", qFilter.toArray());
    }

    /**
     * @Description 页面审批单是否是中心审批单
     * @return boolean true ， 判断为中心审批单 ，false 反之
     */
    public static boolean hasCentralBill(IFormView formView){
        Long appBillId = getAppBillIdFromPage(formView);
        // A page with no bill id, where getAppBillIdFromPage returns 0, gives false without a
        // query.
        return IDUtils.isNotNull(appBillId) ? hasCentralBill(Collections.singletonList(appBillId)) : false;
    }

    /**
     * @Description 判断审批单是否存在且未隐藏
     * @return boolean true ，审批单存在且未隐藏
     */
    public static boolean isNormalBill(Long approveBillId) {
        // True only when a bill with this id exists and its status is not DISCARD.
        QFilter qFilter = new QFilter("id", QCP.equals, approveBillId);
        qFilter.and("billstatus",QCP.not_equals, ApproveBillStatus.DISCARD.getNumber());
        return QueryServiceHelper.exists("eb_approvebill", qFilter.toArray());
    }

    /**
     * 加载审批单
     */
    public static DynamicObject[] loadCentralBillObj(Long mainBillId, String selectProperties) {
        // Loads full DynamicObjects rather than query rows, so upSortVal4CentralBill can change
        // sortval on them and save them back. Discarded children are included.
        QFilter qFilter = new QFilter("parentbillid", QCP.equals, mainBillId);
        qFilter.and("centralbilltype", QCP.equals, CentralBillType.Child.getNumber());
        DynamicObject[] objs = BusinessDataServiceHelper.load("eb_approvebill", selectProperties, qFilter.toArray());
        return objs;
    }


    /**
     * The select list used by loadBillInfo for every ApproveBillInfo query.
     */
    private static final String ApproveBillInfo_fields;

    static {
        // The alias "entryentity.tempid as tempid" is what lets loadBillInfo read each row's
        // template through getLong("tempid").
        ApproveBillInfo_fields = "id,billno,billstatus,createrid,parentbillid,eborgid,centralorg.id,auditnode,centralbilltype,approvetype,createdate,entryentity.tempid as tempid,splitversion";
    }

}
