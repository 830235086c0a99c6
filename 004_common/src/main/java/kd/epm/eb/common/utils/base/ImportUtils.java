/*
 * Opens the eb_import form as a modal dialog in add-new status, handing it an ImportPojo as JSON
 * plus a close callback.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.ImportPojo;

/**
 * 导入Utils
 */
public class ImportUtils {

    public static final String eb_import = "eb_import";
    public static final String import_new = "import_new";
    public static final String appendandupdate = "appendandupdate";

    /**
     * 以模态方式打开导入页面
     *
     * @param formView
     * @param importPojo
     * @param closeCallBack
     */
    public static void open(IFormView formView, ImportPojo importPojo, CloseCallBack closeCallBack) {
        // A null view or pojo returns without opening anything. The pojo travels as JSON under its
        // class name as the custom parameter key, so the opened form reads it back with that key.
        if (formView == null || importPojo == null) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(eb_import);
        showParameter.setParentPageId(formView.getPageId());
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(ImportPojo.class.getName(), JsonUtils.getJsonString(importPojo));
        showParameter.setCloseCallBack(closeCallBack);
        formView.showForm(showParameter);
    }

}
