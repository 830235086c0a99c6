/*
 * Provides default methods that let a form plugin find the approve bill behind its view and change
 * its behaviour when that bill is a central bill. Implementers supply only getView(). The bill id
 * is read from the page, and the bill info is queried by that id on every call. The central flag
 * then decides both the suffix added to a mutex key and whether the submit status is remapped.
 */
package kd.epm.eb.formplugin.approveBill;

import kd.bos.form.IFormView;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;

/**
 * 审核流程里处理单据接口
 *
 */
public interface ApproveBillEditSupport {

    /**
     * The only abstract method, and the source for every default. Only cacheApproveBillId checks
     * it for null; the others pass it straight to the helpers.
     */
    IFormView getView();

    default Long getApproveBillId() {

        return ApproveBillHelper.getAppBillIdFromPage(getView());
    }

    /**
     * 获取审核流基本信息
     *
     * @return kd.epm.eb.common.approveBill.Entity.ApproveBillInfo
     */
    default ApproveBillInfo getApproveBillInfo() {
        // Each call runs a fresh query, so callers that need the info several times pay for one
        // query per call.
        Long approveBillId = getApproveBillId();
        return ApproveBillHelper.queryBill(approveBillId);
    }

    default void cacheApproveBillId(Long approveBillId) {
        IFormView view = getView();
        // Nothing is cached when the view is absent or the id fails IDUtils.isNotNull; otherwise
        // the id is stored as a string under "taskApproveBill".
        if (view != null && IDUtils.isNotNull(approveBillId)) {
            getView().getPageCache().put("taskApproveBill", approveBillId.toString());
        }
    }

    default boolean isCentralBill() {
        boolean isCentralBill = false;
        ApproveBillInfo approveBillInfo = getApproveBillInfo();
        isCentralBill = approveBillInfo != null && approveBillInfo.isCentralBill();
        // This is a fallback. A bill that is not itself central still counts as central when
        // CentralOptimization reports that the page was opened from the central list.
        if (!isCentralBill) {
            isCentralBill = CentralOptimization.getInstance().isFromCentralList(getView());
        }
        return isCentralBill;
    }

    default String addCentralBillInfo(String mutexKey) {
        // A null key is returned unchanged without querying the bill.
        if (mutexKey != null) {
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
                // Example: key "A" on a central bill whose central org id is 100 becomes "A,100".
                mutexKey += "," + approveBillInfo.getCentralOrgId();
            }
        }
        return mutexKey;
    }

    /**
     * This is an empty hook that implementers may override to react to the data returned after a
     * report commit.
     */
    default void afterCommitRpt(Object returnData) {
    }

    default String switch4SubmitBill(String status, Long rptProcessId) {
        // The input status is returned as is for non-central bills. For central bills
        // ApproveBillQuery maps it using the bill id and the report process id.
        if (isCentralBill()) {
            status = ApproveBillQuery.getInstance().switchStatus4CentralBill(getApproveBillId(), rptProcessId, status);
        }
        return status;
    }

}
