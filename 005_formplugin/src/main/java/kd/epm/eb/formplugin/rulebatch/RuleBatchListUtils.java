package kd.epm.eb.formplugin.rulebatch;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.utils.base.JsonUtils;

public class RuleBatchListUtils {

    /** The list page of the rule batches of a model. */
    private static final String FORM_RULE_BATCH_LIST = "eb_rule_batch_list";

    /**
     * Opens the rule batch list in a new tab. The context goes to the page as JSON under the
     * context class name, where RuleBatchListPlugin reads it.
     */
    public static void open(IFormView view, RuleBatchListPageContextPojo ruleBatchListPageContextPojo, CloseCallBack closeCallBack) {
        if (view == null || ruleBatchListPageContextPojo == null) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(FORM_RULE_BATCH_LIST);
        formShowParameter.setParentPageId(view.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam(RuleBatchListPageContextPojo.class.getName(), JsonUtils.getJsonString(ruleBatchListPageContextPojo));
        if (closeCallBack != null) {
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(formShowParameter);
    }
}
