/*
 * Rebuilds the report progress of every budget model listed by the upgrade service, one model at a
 * time, from its existing approval bills.
 */
package kd.epm.eb.business.approveBill;

import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessUpgradeService;

/**
 * 审批单旧数据升级：根据已有审批单重建各预算管理模型的汇报进度
 */
public class ApproveUpdata {

    private static final Log log = LogFactory.getLog(ApproveUpdata.class);

    private static final ApproveUpdata INSTANCE = new ApproveUpdata();

    private ApproveUpdata() {
    }

    public static ApproveUpdata getInstance() {
        return INSTANCE;
    }

    /**
     * 升级旧数据
     *
     * @return 无旧数据或全部模型升级失败时返回 false
     */
    public boolean updata() {
        ReportProcessUpgradeService upgradeService = ReportProcessUpgradeService.getInstance();
        Set<Long> modelIds = upgradeService.getAllBgmModelIdSet();
        // With no models there is nothing to upgrade, and this is reported as false.
        if (modelIds.isEmpty()) {
            return false;
        }
        boolean success = false;
        for (Long modelId : modelIds) {
            // Each model runs in its own try, so a failure is logged and the loop moves on; one
            // success is enough for true, so 3 models with 2 failures still return true.
            try {
                upgradeService.updateSingleModelProcess(modelId, false);
                success = true;
            } catch (Exception e) {
                log.error("ApproveUpdata updata error, model: " + modelId, e);
            }
        }
        return success;
    }
}
