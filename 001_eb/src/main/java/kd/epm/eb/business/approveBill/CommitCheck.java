/*
 * Validates budget report submissions and approval bill operations, writing each failure as an
 * error into the caller's OperationResult. checkCommitRptTempNotValiad runs its checks in a fixed
 * order and returns true at the first one that fails, so the later checks do not run. The order
 * is: unsaved reports, read-only templates, mixed organizations (skipped for the "orgcommit"
 * button), report status, and existing approval bills in the database. The read-only check may
 * remove templates from the submitted collection, so every check after it sees only the remaining
 * templates. canBillDoOperate separately decides whether submit, unsubmit, unaudit or delete may
 * run on a given bill, using ApproveBillQuery and ApproveUtils lookups.
 */
package kd.epm.eb.business.approveBill;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.ebSpread.common.util.StringUtil;

/**
 * 检查报表是否能提交
 */
public class CommitCheck {
    private static final Log log = LogFactory.getLog(CommitCheck.class);
    public CommitCheck() {
    }

    /**
     * 检查要提交的报表是否有不可以提交的报表
     *
     * @param bgmBill
     * @param refApproveBillInfo
     * @param out_refResult
     * @return
     */
    public boolean checkCommitRptTempNotValiad(ApproveBillSubMitInfo bgmBill, ApproveBillInfo refApproveBillInfo , OperationResult out_refResult) {
        // Returns true when the submission must be blocked. A null template collection blocks at
        // once, while an empty collection passes on to the checks below.
        if (bgmBill.getRptTemps() == null) {
            return true;
        }
        // The unsaved check runs before checkReadonlyTemplate because that check can remove
        // templates from the same collection. This way, unsaved read-only templates are still
        // reported.
        boolean rst = checkHasNoSaveRpt(bgmBill.getRptTemps(),out_refResult);
        if (rst) {
            return true;
        }
        rst = checkReadonlyTemplate(bgmBill.getRptTemps(),out_refResult);
        if (rst) {
            return true;
        }
        // The literal is on the left of equals, so a null button key counts as a key other than
        // "orgcommit" and the organization check runs.
        if (!"orgcommit".equals(bgmBill.getBtnKey())){//部分组织提交不校验提交组织
            if (checkIsNotSameOrg(bgmBill.getRptTemps(),out_refResult)) {
                return true;
            }
        }
        // Runs last because it ends in a database query for approval bills, which the cheaper
        // in-memory checks above can avoid.
        if(checkAppproveBillsIsNotOk(bgmBill,refApproveBillInfo,out_refResult)){
            return true;
        }
        return false;
    }

    /**
     * 检查报表状态以及是否存在审批单，如果存在，则不能提交
     * @param bgmBill
     * @return
     */
    private boolean checkAppproveBillsIsNotOk(ApproveBillSubMitInfo bgmBill, ApproveBillInfo refApproveBillInfo, OperationResult out_refResult) {
        // Collects approval bill ids from the templates and resolves them against the submit
        // dimensions; the result is null when the templates are null.
        Map<Long, ApproveBillInfo> approveBillInfos = getApproveBillInfos(bgmBill);
        if(checkReportStatusNotOk(bgmBill,approveBillInfos, out_refResult)){
            return true;
        }
        // A status failure short-circuits, so the database lookup for existing approval bills is
        // skipped when any report is already submitted or finished.
        if(checkHasAppproveBill(bgmBill, refApproveBillInfo, out_refResult)){
            return true;
        }
        return false;
    }

    private boolean checkHasAppproveBill(ApproveBillSubMitInfo bgmBill, ApproveBillInfo refApproveBillInfo, OperationResult out_refResult) {
        Boolean result = false;
        // Only a central bill reference exempts the submission from this check; a null reference
        // still goes through the query below.
        if(refApproveBillInfo!=null){
            //不校验中心单据
            if (refApproveBillInfo.isCentralBill()) {
                return false;
            }
        }

        Set<Long> needReSubmitBills = new HashSet<>(16);
        // The filter matches bills of the same model, period, version, data type and organization
        // that contain any submitted template, excluding child central bills.
        QFilter qFilter = getQFilter(bgmBill.getSubmitDims());
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_approvebill",
                "id,billno,entryentity,billstatus", qFilter.toArray());
        if (dynamicObjectCollection!=null&&!dynamicObjectCollection.isEmpty()){
            //存在审批单，不允许提交
            String title = ResManager.loadKDString("检查报表是否存在审批单","CommitCheck_1",
                "epm-eb-formplugin");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String billno = (String) dynamicObject.get("billno");
                String billstatus = dynamicObject.getString("billstatus");
                // Bills with status "A" or "C" do not block. Any other status adds one error
                // naming that bill's number, and the loop continues so every blocking bill is
                // reported in one pass.
                if (!StringUtil.equals("A",billstatus)&&!StringUtil.equals("C",billstatus)){
                    //正在提交的报表已经存在审批单
                    String message = ResManager.loadResFormat("正在提交的报表已经存在审批单【%1】",
                        "CommitCheck_2", "epm-eb-formplugin", billno);
                    ApproveBillCommon.addErrIntoResult(title, message, out_refResult);
                    result = true;
                    continue;
                }
                if (!StringUtil.equals("A",billstatus)&&StringUtil.equals("C",billstatus)){

                }
            }
        }
        bgmBill.setNeedReSubmitBills(needReSubmitBills);
        return result;
    }

    /**
     * Uses "in" on the entry template ids, so a bill matches if any of its entry rows holds one of
     * the submitted templates. For example, tempIds {7, 9} match a bill whose entries hold
     * template 9 only.
     */
    public QFilter getQFilter(ApproveBillSubMitDim approveBillSubMitDim){
        QFilter qFilter = new QFilter("modelid", "=", approveBillSubMitDim.getModelId());
        qFilter.and("dim_period", "=", approveBillSubMitDim.getYearPeriodId());
        qFilter.and("dim_version", "=", approveBillSubMitDim.getVersionId());
        qFilter.and("dim_datatype", "=", approveBillSubMitDim.getDataTypeId());
        qFilter.and("entryentity.tempid","in", approveBillSubMitDim.getTempIds());
        qFilter.and("eborgid","=", approveBillSubMitDim.getOrgId());
        qFilter.and("centralbilltype","!=", CentralBillType.Child.getNumber());
        return qFilter;
    }

    /**
     * Same conditions as getQFilter without the template condition, so it matches bills for that
     * organization and dimension set whatever templates they contain.
     */
    public QFilter getQFilterNew(ApproveBillSubMitDim approveBillSubMitDim){
        QFilter qFilter = new QFilter("modelid", "=", approveBillSubMitDim.getModelId());
        qFilter.and("dim_period", "=", approveBillSubMitDim.getYearPeriodId());
        qFilter.and("dim_version", "=", approveBillSubMitDim.getVersionId());
        qFilter.and("dim_datatype", "=", approveBillSubMitDim.getDataTypeId());
        qFilter.and("eborgid","=", approveBillSubMitDim.getOrgId());
        qFilter.and("centralbilltype","!=", CentralBillType.Child.getNumber());
        return qFilter;
    }

    /**
     * 检查是否存在没有保存过的报表
     * @param rptTemps
     * @param out_refResult
     * @return
     */
    private boolean checkHasNoSaveRpt(Collection<ApproveBillRptTemp> rptTemps, OperationResult out_refResult) {
        // A null collection does not block here; the caller has already returned for that case.
        if (rptTemps == null) {
            return false;
        }
        boolean returns = false;
        String title = ResManager.loadKDString("检查报表是否编辑", "CommitCheck_4",
            "epm-eb-formplugin");
        for (ApproveBillRptTemp rptTemp : rptTemps) {
            // A template counts as unsaved when its report id is null or 0. For example, three
            // templates with report ids 5, null and 0 give two errors and a result of true.
            if (rptTemp.getRptId() == null
                    || rptTemp.getRptId().compareTo(0L) == 0) {
                String message = ResManager.loadResFormat("报表【%1】未编辑", "CommitCheck_5",
                    "epm-eb-formplugin", rptTemp.getTempName());
                ApproveBillCommon.addErrIntoResult(title, message, out_refResult);
            } else {
                continue;
            }
            // Reached only from the error branch, because the else branch skips to the next
            // template.
            returns = true;
        }
        return returns;
    }

    /**
     * 分析模板(只读模板)的报表不允许提交
     * @param rptTemps
     * @param out_refResult
     * @return
     */
    private boolean checkReadonlyTemplate(Collection<ApproveBillRptTemp> rptTemps, OperationResult out_refResult) {
        boolean hasReadOnly = false;
        // A null or empty collection skips the query and returns false.
        if(rptTemps!=null&&rptTemps.size()>0){
            // The query returns rows only for the submitted template ids that are marked
            // read-only.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_templateentity",
                    "id, number, name",
                    new QFilter[]{new QFilter("id", "in", rptTemps.stream().map(ApproveBillRptTemp::getTempId).collect(Collectors.toSet())),
                            new QFilter("isreadonly", "=", Boolean.TRUE)});

            if(dynamicObjects!=null&&dynamicObjects.size()>0){
                // This compares the count of matched rows with the count of distinct template ids.
                // The whole submission fails only when every template is read-only.
                if(dynamicObjects.size()==rptTemps.stream().map(ApproveBillRptTemp::getTempId).collect(Collectors.toSet()).size()){
                    hasReadOnly = true;
                    String title = ResManager.loadKDString("提交失败：", "BgApplyBillPlugin_8",
                            "epm-eb-formplugin");
                    String message = ResManager.loadKDString("分析模板的报表不允许提交。", "CommitCommandCommon_6",
                            "epm-eb-formplugin");
                    ApproveBillCommon.addErrIntoResult(title, message, out_refResult);
                } else {
                    // In the partial case, read-only templates are dropped from the caller's
                    // collection without an error, and false is returned so submission continues.
                    // For example, templates {1, 2, 3} with 2 read-only leave 1 and 3 in bgmBill
                    // for the later checks.
                    Set<Long> readOnlyTemps = dynamicObjects.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                    rptTemps.removeIf(e -> readOnlyTemps.contains(e.getTempId()));
                }
            }
        }
        return hasReadOnly;
    }

    private Map<Long, ApproveBillInfo> getApproveBillInfos(ApproveBillSubMitInfo bgmBill) {
        Collection<ApproveBillRptTemp> rptTemps = bgmBill.getRptTemps();
        if (rptTemps == null){
            return null;
        }
        ApproveBillQuery billQuery = ApproveBillQuery.getInstance();

        // The approval bill ids come from the templates, those bills are loaded by id, and
        // ApproveBillQuery then keys them against the submit dimensions.
        Map<Long, ApproveBillInfo> approveBillInfos = billQuery.getApproveBillInfos(bgmBill.getSubmitDims(), billQuery.queryBillInfsByIds(ApproveBillCommon.getApproveBillIds(rptTemps)));
        return approveBillInfos;
    }

    /**
     * 检查报表是否已提交或已完成
     * @param approveBillInfos
     * @param out_refResult
     * @return
     */
    private boolean checkReportStatusNotOk(ApproveBillSubMitInfo bgmBill, Map<Long, ApproveBillInfo> approveBillInfos, OperationResult out_refResult) {
        Collection<ApproveBillRptTemp> rptTemps = bgmBill.getRptTemps();
        if (rptTemps == null) {
            return false;
        }
        boolean returns = false;
        String title = ResManager.loadKDString("检查报表的状态", "CommitCheck_6",
            "epm-eb-formplugin");
        String message = "";
        for (ApproveBillRptTemp rptTemp : rptTemps) {
            // Switching on a String throws NullPointerException when the status is null. Status
            // "3" or "5" blocks, each such template adds its own error, and every other status is
            // accepted.
            switch (rptTemp.getStatus()) {
                case "3":
                case "5":
                    message = ResManager.loadResFormat("报表【%1】已提交或已完成，不需要提交",
                        "CommitCheck_3", "epm-eb-formplugin", rptTemp.getTempName());

                    ApproveBillCommon.addErrIntoResult(title, message, out_refResult);
                    returns = true;
                    break;
                default:
                    break;

            }


        }
        return returns;
    }

    /**
     * 检查是否来自同一个组织
     *
     * @param rptTemps
     * @param out_refResult
     * @return
     */
    private boolean checkIsNotSameOrg(Collection<ApproveBillRptTemp> rptTemps, OperationResult out_refResult) {
        // Fewer than two templates cannot differ in organization, so they pass.
        if (rptTemps == null || rptTemps.size() <= 1) {
            return false;
        }
        boolean returns = false;
        Long current_org = null;
        String title = ResManager.loadKDString("检查提交是否同一组织", "CommitCheck_7",
            "epm-eb-formplugin");
        for (ApproveBillRptTemp rptTemp : rptTemps) {
            // Each organization id is compared with the previous one. The first mismatch stops the
            // loop, so only one error is added; for example, organizations 10, 10, 20 fail at the
            // third template.
            if (current_org != null && current_org.compareTo(rptTemp.getOrgId()) != 0) {
                returns = true;
                break;
            }
            current_org = rptTemp.getOrgId();
        }
        if (returns) {
            ApproveBillCommon.addErrIntoResult(title, ResManager.loadKDString("请选择同一个组织的报表提交。",
                "CommitCheck_8", "epm-eb-formplugin"), out_refResult);
        }
        return returns;
    }


    /**
     * 判定单据能否进行操作 (提交、撤销、删除)
     *
     * @param submitDim     提交维度
     * @param billId        需要判定的单据ID
     * @param out_refResult 输出错误信息
     * @param key 按钮操作
     */
    public void canBillDoOperate(ApproveBillSubMitDim submitDim, Long billId, OperationResult out_refResult,String key) {
        ApproveBillQuery queryObj = ApproveBillQuery.getInstance();
        // Here appBills is only tested for being present and non-empty; the bills themselves are
        // not inspected.
        Map<Long, ApproveBillInfo> appBills = queryObj.getApproveBillInfos(submitDim, 2, false);

        // Whether the bill is central decides which of the branches below apply.
        boolean isCentralBill = ApproveBillHelper.isCentralApproveBill(billId);
        // On submit, central bills skip the check. For other bills, the parent organization lookup
        // runs only when at least one bill exists for the dimensions, and a non-null bill number
        // blocks the submit.
        if (StringUtil.equals("submit",key)) {
            //提交时,不允许存在更上级提交的单据
            if (!isCentralBill) {
                if (appBills != null && appBills.size() > 0) {
                    String billNo = ApproveUtils.getInstance().isParentEntityInApprove(billId);
                    if (billNo != null) {
                        String title = ResManager.loadKDString("提交检查", "CommitCheck_12",
                            "epm-eb-opplugin");
                        String message = ResManager.loadResFormat("存在上级组织提交的单据【%1】，不能再提交。", "CommitCheck_13",
                            "epm-eb-formplugin", billNo);
                        ApproveBillCommon.addErrIntoResult(title, message, out_refResult);
                    }
                }
            }

        }else {
            //归口单据不能进行撤销、反审核、删除
            if (("unsubmit01".equals(key) || "unaudit".equals(key) || "delete".equals(key))&&isCentralBill) {
                String title = ResManager.loadKDString("归口单据检查","CommitCheck_16",
                    "epm-eb-formplugin");
                String message = ResManager.loadKDString("归口单据不能执行该操作。", "CommitCheck_14",
                    "epm-eb-formplugin");
                ApproveBillCommon.addErrIntoResult(title, message, out_refResult);
                return;
            }
            //删除操作及归口单据不做撤销检查
            if ("delete".equals(key) || isCentralBill) {
                return;
            }

            //允许撤销条件验证
            String title = ResManager.loadKDString("撤销检查", "CommitCheck_9",
                "epm-eb-opplugin");
            // The unsubmit and unaudit conditions are checked in order: a central bill under
            // audit, then no bills for the dimensions, then a parent organization bill. The first
            // two return after their error, so at most one message is added. The method returns
            // nothing; callers read the outcome from out_refResult.
            if (ApproveUtils.getInstance().hasCentralBillOnAudit(billId)) {
                String message = ResManager.loadKDString("当前单据已产生的归口单据，不可撤销。", "CommitCheck_15",
                    "epm-eb-formplugin");
                ApproveBillCommon.addErrIntoResult(title, message, out_refResult);
                return;
            }
            if (appBills == null || appBills.isEmpty()) { //不存在审批单
                String message = ResManager.loadKDString("没有提交的单据，不用撤销。", "CommitCheck_10",
                    "epm-eb-formplugin");
                ApproveBillCommon.addErrIntoResult(title, message, out_refResult);
                return;
            }

            //存在上级组织提交的单据时,不允许撤销或反审核
            String billNo = ApproveUtils.getInstance().isParentEntityInApprove(billId);
            if (billNo != null) {
                String message = ResManager.loadResFormat("存在上级组织提交的单据【%1】，不能撤销或反审核。", "CommitCheck_11",
                        "epm-eb-formplugin", billNo);
                ApproveBillCommon.addErrIntoResult(title, message, out_refResult);
            }

        }

    }

}
