/*
 * Reads approval bills (eb_approvebill) and report tasks (eb_reportprocess) through
 * BusinessDataServiceHelper and turns the rows into ApproveBillInfo and ApproveBillSubMitDim
 * objects keyed by bill id. For dimension queries, getApproveBillInfos calls queryBillInfos, which
 * starts from getFilter (status list plus an organisation scope), adds model, template,
 * central-bill and setOtherFilters conditions, loads the rows, and then maps each row. For status,
 * getProcessStatus picks either the report task's stored status or a translated central-bill
 * status, and getIsLock turns that status into a lock flag. One shared instance is handed out by
 * getInstance, and it holds no mutable state. Most lookups return null, not an empty collection,
 * for null or empty input, so callers must check for null.
 */
package kd.epm.eb.common.approveBill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Sets;

/**
 * 审批单查询流程对接类
 */
public class ApproveBillQuery {
    private static final Log log = LogFactory.getLog(ApproveBillQuery.class);
    // 以下是参数类型
    public static final String APPROVE_LOCK_TYPE = "APPROVE_LOCK_TYPE";
    public static final String NO_LOCK = "NO_LOCK";
    public static final String APPROVE_NO_LOCK = "APPROVE_NO_LOCK";
    public static final String LOCK_ALL = "LOCK_ALL";

    /**
     * Created eagerly when the class loads; the class has no instance fields, so callers can share
     * this object.
     */
    private static final ApproveBillQuery instance = new ApproveBillQuery();

    public static ApproveBillQuery getInstance() {
        return instance;
    }

    /**
     * 根据审批单id获取审批单
     */
    public DynamicObject[] queryBillInfsByIds(Set<Long> canDoBills) {
        // Returns null for a null or empty set, so callers must check for null before reading the
        // length of the result.
        if (canDoBills == null || canDoBills.size() == 0) {
            return null;
        }
        // These are the fields that getApproveBillSubMitDim reads later, so a field dropped here
        // cannot be read on the loaded objects.
        String selects = String.join(",", "id", "billno", "modelid.id", "billstatus",
                "createrid.id", "eborgid.id", "dim_datatype.id", "dim_period.id",
                "dim_version.id", "entryentity.tempid", "orgviewid.id", "bizmodelid.id",
                "committype","selectorg","parentbillid");
        return BusinessDataServiceHelper.load("eb_approvebill", selects,
                new QFilter[]{new QFilter("id", "in", canDoBills)});
    }

    /**
     * 查询提单维度下非暂存、非驳回、非废弃的审批单
     */
    public DynamicObject[] queryBillInfs(ApproveBillSubMitDim subMitDim) {
        if (subMitDim == null) {
            return null;
        }
        String selects = "id";
        // Every dimension field must match exactly, and bills whose status is save, reject or
        // discard are excluded. Only ids are loaded, so the result is fit for counting or id
        // checks, not for building ApproveBillInfo.
        QFilter qFilter = new QFilter("dim_datatype.id", "=", subMitDim.getDataTypeId())
                .and("modelid.id", "=", subMitDim.getModelId())
                .and("eborgid.id", "=", subMitDim.getOrgId()).and("dim_version.id", "=", subMitDim.getVersionId())
                .and("dim_period.id", "=", subMitDim.getYearPeriodId()).and("orgviewid.id", "=", subMitDim.getViewId())
                .and("bizmodelid.id","=", subMitDim.getBizModelId()).and("selectorg","=", subMitDim.getSelectOrg())
                .and("billstatus", "not in", Arrays.asList(ApproveBillStatus.SAVE.getNumber(),
                        ApproveBillStatus.REJECT.getNumber(), ApproveBillStatus.DISCARD.getNumber())); // 获取提单维度的审批单
        return BusinessDataServiceHelper.load("eb_approvebill", selects, qFilter.toArray());
    }

    /**
     * 从{@linkplain ApproveBillInfo}集合中，获得主提单对应的审批单
     */
    public Collection<ApproveBillInfo> getMasterSubmitBills(Collection<ApproveBillInfo> appBills) {
        // Returns null for empty input but an empty list when no bill is master.
        // getSecondSubmitBills below is the exact complement on the same input.
        if (appBills == null || appBills.size() == 0) {
            return null;
        }
        Collection<ApproveBillInfo> returns = new ArrayList<>(appBills.size());
        for (ApproveBillInfo appBill : appBills) {
            if (appBill.isMaster()) {
                returns.add(appBill);
            }
        }
        return returns;
    }

    /**
     * 从{@linkplain ApproveBillInfo}集合中，获得不是主提单对应的审批单
     */
    public Collection<ApproveBillInfo> getSecondSubmitBills(Collection<ApproveBillInfo> appBills) {
        if (appBills == null || appBills.size() == 0) {
            return null;
        }
        Collection<ApproveBillInfo> returns = new ArrayList<>(appBills.size());
        for (ApproveBillInfo appBill : appBills) {
            if (!appBill.isMaster()) {
                returns.add(appBill);
            }
        }
        return returns;
    }

    /**
     * 根据维度查询已提交的审批单，返回所有满足条件的审批单
     *
     * @param submitDim  填报单位/主填报单位
     * @param type       0：按当前组织查询
     *                   1、2：按上级组织查询
     *                   3：按下级组织查询
     * @param isIncludeA 是否包含暂存，true:包含暂存数据，false:不包含暂存数据
     */
    public Map<Long, ApproveBillInfo> getApproveBillInfos(ApproveBillSubMitDim submitDim, int type,
                                                          boolean isIncludeA) {
        // The type and isIncludeA arguments only shape the filter; the returned map is built by
        // the overload below, with submitDim used to decide which bills are master.
        DynamicObject[] billInfos = queryBillInfos(submitDim, type, isIncludeA);
        return getApproveBillInfos(submitDim, billInfos);
    }

    /**
     * 获得审批单集合
     */
    public Map<Long, ApproveBillInfo> getApproveBillInfos(ApproveBillSubMitDim submitDim,
                                                          DynamicObject[] dys) {
        // Returns null when nothing was loaded, and the same is true of the query path above it.
        if (dys == null || dys.length == 0) {
            return null;
        }
        ApproveBillInfo billInfo;
        ApproveBillSubMitDim subMitDim;
        DynamicObjectCollection dt;
        Set<Long> tempIds;
        Map<Long, ApproveBillInfo> returns = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            billInfo = new ApproveBillInfo();
            subMitDim = new ApproveBillSubMitDim();
            billInfo.setFid(dy.getLong("id")); // 审批单id
            billInfo.setBillNo(dy.getString("billno")); // 审批单编号
            billInfo.setBillStatus(dy.getString("billstatus")); // 审批单状态
            billInfo.setCreatorId(dy.getLong("createrid.id"));// 创建人
            // A bill is master only when its organisation equals the organisation of the requested
            // dimension. For example, a request for org 10 marks the bill of org 10 as master and
            // the bills of its parent orgs as not master. Without a submitDim, no bill is master.
            billInfo.setMaster(submitDim == null ? false : submitDim.getOrgId().compareTo(dy.getLong("eborgid.id")) == 0);
            // 设置审批单提交维度
            subMitDim.setModelId(dy.getLong("modelid.id"));
            subMitDim.setOrgId(dy.getLong("eborgid.id"));
            subMitDim.setDataTypeId(dy.getLong("dim_datatype.id"));
            subMitDim.setVersionId(dy.getLong("dim_version.id"));
            subMitDim.setYearPeriodId(dy.getLong("dim_period.id"));
            dt = (DynamicObjectCollection) dy.get("entryentity");
            tempIds = new HashSet<>(dt.size());
            // Collects the template id of each entry row into a set, so a template listed twice in
            // one bill counts once.
            for (int i = 0; i < dt.size(); i++) {
                tempIds.add(dt.get(i).getLong("tempid.id"));
            }
            subMitDim.setTempIds(tempIds);
            billInfo.setSubMitDim(subMitDim);

            // Keyed by bill id, so a bill id that occurs twice in the input keeps only its last
            // row.
            returns.put(billInfo.getFid(), billInfo);
        }
        return returns;
    }

    /**
     * 获得审批单提交维度集合
     *
     * @return key: 审批单id,value: 提交维度
     */
    public Map<Long, ApproveBillSubMitDim> getApproveBillSubMitDims(List<DynamicObject> billInfos) {
        // A LinkedHashMap keeps the bill ids in the order of the input list.
        Map<Long, ApproveBillSubMitDim> returns = new LinkedHashMap<>(16);
        if (billInfos == null || billInfos.size() == 0) {
            return null;
        }
        for (DynamicObject doc : billInfos) {
            returns.put(doc.getLong("id"), getApproveBillSubMitDim(doc)); // 审批单id
        }
        return returns;
    }

    /**
     * 从审批单获得审批单提交维度
     */
    public ApproveBillSubMitDim getApproveBillSubMitDim(DynamicObject billInfo) {
        // Builds a fresh dimension from the bill's header fields, including view, business model,
        // commit type and selected org, which getApproveBillInfos does not fill in. The bill must
        // have been loaded with those fields, as queryBillInfsByIds does.
        ApproveBillSubMitDim subMitDim = new ApproveBillSubMitDim();

        subMitDim.setDataTypeId(billInfo.getLong("dim_datatype.id"));
        subMitDim.setModelId(billInfo.getLong("modelid.id"));
        subMitDim.setOrgId(billInfo.getLong("eborgid.id"));
        subMitDim.setVersionId(billInfo.getLong("dim_version.id"));
        subMitDim.setYearPeriodId(billInfo.getLong("dim_period.id"));
        subMitDim.setViewId(billInfo.getLong("orgviewid.id"));
        subMitDim.setBizModelId(billInfo.getLong("bizmodelid.id"));
        subMitDim.setCommitType(billInfo.getString("committype"));
        subMitDim.setSelectOrg(billInfo.getString("selectorg"));

        // The template ids are read from the entry rows, so a bill with no entry rows gives an
        // empty template set.
        DynamicObjectCollection dt = (DynamicObjectCollection) billInfo.get("entryentity");
        Set<Long> tempIds = new HashSet<>(dt.size());
        for (int i = 0; i < dt.size(); i++) {
            tempIds.add(dt.get(i).getLong("tempid_id"));
        }
        subMitDim.setTempIds(tempIds);

        return subMitDim;
    }

    private DynamicObject[] queryBillInfos(ApproveBillSubMitDim subMitDim, int type, boolean isIncludeA) {
        // The model and the version are required because the filter below compares both with "=";
        // a null dimension is rejected before getFilter could return null.
        if (subMitDim == null || subMitDim.getModelId() == null || subMitDim.getVersionId() == null) { // 添加版本不为空
            throw new KDBizException(ResManager.loadKDString("根据维度获取已提交的单据出错，组织或者版本为空。", "ApproveBillQuery_1", "epm-eb-common", new Object[0]));
        }

        String selectFiled = String.join(",", "id", "billno", "modelid.id", "billstatus",
                "createrid.id", "eborgid.id", "dim_datatype.id", "dim_period.id",
                "dim_version.id", "entryentity.tempid");
        // The organisation scope and status list come first, then the model. The template
        // condition is added only when templates are given, so an empty template set matches bills
        // of any template.
        QFilter qFilter = getFilter(subMitDim, type, isIncludeA);
        qFilter.and("modelid", "=", subMitDim.getModelId());
		if (CollectionUtils.isNotEmpty(subMitDim.getTempIds()))
			qFilter.and("entryentity.tempid", "in", subMitDim.getTempIds());
        // Bills that are children of a central bill are left out, so only main or ordinary bills
        // are returned.
        qFilter.and("centralbilltype","!=",CentralBillType.Child.getNumber());

        // Period, data type and version are added last and can be changed by a subclass that
        // overrides setOtherFilters.
        setOtherFilters(qFilter, subMitDim); // 获取其他属性过滤

        return BusinessDataServiceHelper.load("eb_approvebill", selectFiled, new QFilter[]{qFilter});
    }

    /**
     * 设置其他的过滤字段
     */
    protected void setOtherFilters(QFilter qFilter, ApproveBillSubMitDim subMitDim) {
        // A null id here is passed straight into an "=" condition; unlike model and version, these
        // fields are not checked for null before the query.
        qFilter.and("dim_period.id", "=", subMitDim.getYearPeriodId());
        qFilter.and("dim_datatype.id", "=", subMitDim.getDataTypeId());
        qFilter.and("dim_version.id", "=", subMitDim.getVersionId());
    }

    private QFilter getFilter(ApproveBillSubMitDim submitDim, int type, boolean isIncludeA) {
        if (submitDim == null) {
            return null;
        }
        QFilter qFilter;
        List<Member> parents = new ArrayList<>(16);
        // The default list holds statuses B, D and E. With isIncludeA the list also holds A and C,
        // so it then covers A through E.
        List<String> statusLsts = Arrays.asList("B", "D", "E");
        if (isIncludeA) {
            statusLsts = Arrays.asList("A","B", "C", "D", "E");
        }

        qFilter = new QFilter("billstatus", "in", statusLsts); // 获取已提交、审核中、审核通过的单据
        // Type 0 limits the query to the given organisation, types 1 and 2 look up parent
        // organisations (differing only in the flag passed to getOrgParents), and type 3 looks up
        // child organisations. Any other type adds no organisation condition, so only the status
        // list filters.
        switch (type) {
            case 0:
                qFilter.and("eborgid", "=", submitDim.getOrgId());
                break;
            case 1:
                parents = ApproveBillCommon.getOrgParents(submitDim, false);
                break;
            case 2:
                parents = ApproveBillCommon.getOrgParents(submitDim, true);
                break;
            case 3:
                parents = ApproveBillCommon.getOrgSubs(submitDim, false);
                break;
            default:
                break;
        }
        // If no parent or child org is found, the org condition uses an empty set, and the query
        // then matches no bills.
        if (type >= 1 && type <= 3) {
            Set<Long> orgIds = getOrgsFromMembers(parents);
            qFilter.and("eborgid", "in", orgIds == null ? new HashSet<Long>() : orgIds);
        }
        return qFilter;
    }

    private Set<Long> getOrgsFromMembers(List<Member> parents) {
        // Returns null rather than an empty set; getFilter replaces that null with an empty set
        // before using it in an "in" condition.
        if (parents == null || parents.size() == 0) {
            return null;
        }
        Set<Long> returns = new HashSet<>(16);
        for (Member parent : parents) {
            returns.add(parent.getId());
        }
        return returns;
    }

    /**
     * 获取报表任务的状态及关联审批单信息
     *
     * @return key: 报表任务id, value: 状态!审批单id!审批单编号!审批单状态
     */
    public Map<Long,String> getProcessOtherInfos(Set<Long> reportProcessIds){
        if(reportProcessIds == null || reportProcessIds.size() == 0){
            return null;
        }

        Map<Long, String> returns = new HashMap<>(reportProcessIds.size());
        String selects = "id,status,approvebill";
        DynamicObject[] dys = BusinessDataServiceHelper.load("eb_reportprocess", selects,
                new QFilter[]{new QFilter("id", "in", reportProcessIds)});
        // Ids with no matching report task are simply absent from the returned map.
        if (dys == null) {
            return null;
        }
        DynamicObject approvebill;
        for (DynamicObject dy : dys) {
            approvebill = dy.getDynamicObject("approvebill");
            // Each value is the status, then the bill id, bill number and bill status, joined by
            // "!". For example, status 3 with bill 100, number X and status B gives "3!100!X!B". A
            // task without a bill gives "3!0!!", so splitting on "!" still yields the status and a
            // bill id of 0.
            returns.put(dy.getLong("id"), StringUtils.join(new String[]{dy.getString("status"), "!",
                    approvebill == null ? "0!!" : StringUtils.join(new String[]{approvebill.getString("id"), "!",
            approvebill.getString("billno"), "!", approvebill.getString("billstatus")})}));
        }
        return returns;
    }

	/**
	 * 审批单状态转报表任务状态
	 */
	public String switchBillStatus2Rpt(String billStatus){
		// Status F falls through to the same result as C, and any status not listed also maps to
		// incomplete. The switch on a String throws NullPointerException when billStatus is null.
		switch (billStatus) {
		case "A":
			return BgTaskStateEnum.TEMPSAVE.getNumber();
		case "F":
		case "C":
			return BgTaskStateEnum.INCOMPLETE.getNumber();
		case "B":
			return BgTaskStateEnum.UNDERWAY.getNumber();
		case "E":
			return BgTaskStateEnum.COMPLETED.getNumber();
		default:
			return BgTaskStateEnum.INCOMPLETE.getNumber();
		}
	}

    public Integer getProcessStatus(Long reportProcessId) {
        // Passes 0L as the bill id, so whether a bill is looked up depends on what
        // IDUtils.isNotNull decides for 0.
        return getProcessStatus(reportProcessId, 0L);
    }

    public Integer getProcessStatus(Long reportProcessId, Long approveBillId) {
        ApproveBillInfo approveBillInfo = null;
        if (IDUtils.isNotNull(approveBillId)) {
            approveBillInfo = ApproveBillHelper.queryBill(approveBillId);
        }
        return getProcessStatus(reportProcessId,approveBillInfo);
    }

    public String getProcessStatusStr(Long reportProcessId, Long approveBillId){
        // Unboxes the Integer returned by getProcessStatus, which yields 0 or a number on every
        // path shown, never null.
        return getProcessStatus(reportProcessId,approveBillId).toString();
    }

    /**
     * 子审批单按中央提单状态转换，否则取报表任务的状态
     */
    public Integer getProcessStatus(Long reportProcessId,ApproveBillInfo approveBillInfo) {
        // For a child bill of a central bill, the status comes from the bill, corrected by
        // switchStatus4CentralBill, and is never read from the report task. Integer.valueOf
        // requires that status number to be a decimal string.
        if (approveBillInfo!=null && approveBillInfo.getCentralBillType()==CentralBillType.Child){
            return Integer.valueOf(switchStatus4CentralBill(approveBillInfo.getBillId(), reportProcessId, approveBillInfo.getStatus4Rpt()));
        }

        String selects = "status";
        // Reads the report task through the cache, so the status can lag behind a recent write. A
        // missing task or a null status gives 0.
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess", selects,
                new QFilter[]{new QFilter("id", "=", IDUtils.toLong(reportProcessId))});
        if (dy == null) {
            return 0;
        }
        return dy.get("status") == null ? 0 : dy.getInt("status");
    }

    /**
     * 处理中央提单和子报表任务的状态不一致问题：
     * 未完成的子报表任务若不在未提交的报表任务中，则设置为进行中。
     */
    public String switchStatus4CentralBill(Long billId, Long rptProcessId, String status) {
        // An incomplete status becomes in progress only when this report task is absent from the
        // central bill's list of unsubmitted tasks. Any other status is returned unchanged.
        if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(status) && !CentralBillRptSubmitHelper.getNotSubmitRptProcessIds(billId).contains(rptProcessId)) {
            status = BgTaskStateEnum.UNDERWAY.getNumber(); // 转为进行中
        }
        return status;
    }

    /**
     * 获取报表任务是否被锁定，需要根据审批单的状态和参数进行权限锁定。
     */
    public boolean getIsLock(String reportProcessId, ApproveBillInfo approveBillInfo, Long modelId, IFormView view) {
        // A missing report task id means no lock, and no status lookup is made.
        if (StringUtils.isEmpty(reportProcessId)) {
            return false;
        }

        // 判断自身的状态
        Integer status = getProcessStatus(IDUtils.toLong(reportProcessId),approveBillInfo);
        boolean isLock = false;
        // Only statuses 3 and 5 can lock. Any other status, including the 0 returned for a missing
        // task, leaves the task unlocked.
        switch (status) {
            case 3:
                Long billId;
                billId = approveBillInfo != null ? approveBillInfo.getBillId() : 0L;
                // Asks the remote ApproveUtils service whether adjustment is allowed;
                // reportProcessId must parse as a long here, and the result is unboxed, so the
                // service must return a non-null Boolean.
                boolean approveAdjust = (Boolean) DispatchServiceHelper
                        .invokeBizService("epm", "eb", "ApproveUtils", "approveAdjust",
                                new Object[]{modelId, Long.parseLong(reportProcessId), view, billId});
                // A main central bill locks the task whatever the service answered.
                if (approveBillInfo != null && approveBillInfo.getCentralBillType() == CentralBillType.Main) {
                    approveAdjust = false; // 中央提单主单下锁定
                }
                isLock = !approveAdjust;
                break;
            case 5:
                isLock = true;
                break;
        }
        return isLock;
    }

    /**
     * 从审批单上获取提交维度
     */
    public ApproveBillSubMitDim loadSubMitDimOnBill(Long billId){
        // Wraps the single id in a set so the batch query can be reused. Only the first loaded
        // bill is used, and null is returned when none is found.
        DynamicObject[] dynamicObjects = queryBillInfsByIds(Sets.newHashSet(billId));
        ApproveBillSubMitDim mitDim = null;
        if (dynamicObjects.length>0){
            mitDim = getApproveBillSubMitDim(dynamicObjects[0]);
        }
        return mitDim;
    }
}
