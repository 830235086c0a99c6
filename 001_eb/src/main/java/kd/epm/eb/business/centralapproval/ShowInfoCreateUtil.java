/*
 * Builds a CentralAppShowInfo for one approve bill. It gathers the distinct templates, entities
 * and report bill numbers from the bill's entries, then copies the bill's id, number, status and
 * waiting plans. When the bill has a number, it also asks CentralAppBillService for the approval
 * chain and the referenced bill numbers of that number in the bill's model. A null bill gives an
 * empty show info.
 */
package kd.epm.eb.business.centralapproval;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;

/**
 * 根据审批单据生成被申报单据信息
 */
public class ShowInfoCreateUtil {

    private static final ShowInfoCreateUtil INSTANCE = new ShowInfoCreateUtil();

    private ShowInfoCreateUtil() {
    }

    public static ShowInfoCreateUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 生成功能被申报单据信息：模板、实体、被上报单据、审批链及引用的单据
     */
    public CentralAppShowInfo createShowInfo(ApproveBill billObj) {
        CentralAppShowInfo showInfo = new CentralAppShowInfo();
        if (billObj == null) {
            return showInfo;
        }

        String billNo = billObj.getBillNo();
        Long modelId = billObj.getModel();

        Set<Long> templates = new HashSet<>(16);
        Set<Long> entities = new HashSet<>(16);
        Set<String> reportBills = new HashSet<>(16);

        List<ApproveBillEntry> approveBillEntries = billObj.getApproveBillEntries();
        if (approveBillEntries != null) {
            // Each set skips empty values (id 0, and an empty or "0" report bill number) and keeps
            // each value once; entries with template 5, 5, 0 give the set {5}.
            for (ApproveBillEntry entry : approveBillEntries) {
                long template = entry.getTemplate();
                if (template != 0L) {
                    templates.add(template);
                }
                long entity = entry.getEntity();
                if (entity != 0L) {
                    entities.add(entity);
                }
                String reportBillNo = entry.getReportBillNo();
                if (StringUtils.isNotEmpty(reportBillNo) && !"0".equals(reportBillNo)) {
                    reportBills.add(reportBillNo);
                }
            }
        }

        CentralAppBillService service = CentralAppBillService.getInstance();

        showInfo.setBillId(billObj.getId());
        showInfo.setBillNo(billNo);
        // The bill's own number is used both as its bill number and as its central bill number.
        showInfo.setCentralBillNo(billNo);
        showInfo.setTemplates(templates);
        showInfo.setEntitySet(entities);
        showInfo.setReportBillNos(reportBills);
        if (billObj.getBillStatus() != null) {
            showInfo.setStatus(billObj.getBillStatus().getNumber());
        }
        if (billObj.getCentralWaitPlan() != null) {
            // The waiting plans are copied into a new set, so duplicates in the bill's list appear
            // once.
            showInfo.setCurPlans(new HashSet<>(billObj.getCentralWaitPlan()));
        }
        // Without a bill number the chain is left unset and the referenced numbers become an empty
        // set, so callers still get a non-null set there.
        if (StringUtils.isNotEmpty(billNo)) {
            showInfo.setCentralAppChain(service.getCentralAppChainByBills(billNo, modelId));
            showInfo.setRefedBillNos(service.getRefedBillNums(billNo, modelId));
        } else {
            showInfo.setRefedBillNos(new HashSet<>(16));
        }
        return showInfo;
    }
}
