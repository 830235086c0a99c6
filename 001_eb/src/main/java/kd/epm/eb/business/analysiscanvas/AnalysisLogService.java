package kd.epm.eb.business.analysiscanvas;

import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.OperationLogUtil;

/**
 * Writes the operation log of the analysis canvas pages.
 */
public class AnalysisLogService {

    private static final AnalysisLogService INSTANCE = new AnalysisLogService();

    private AnalysisLogService() {
    }

    public static AnalysisLogService getInstance() {
        return INSTANCE;
    }

    /**
     * Logs an operation under the app and form of the view.
     */
    public void writeOperateLog(String opName, String opDesc, IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        String formId = view.getFormShowParameter().getFormId();
        OperationLogUtil.log(appId, formId, opName, opDesc);
    }
}
