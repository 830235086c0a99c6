/*
 * Opens the rule execution case pages in a new main tab. The caller's ExecuteRuleCasePojo is
 * passed as JSON in a custom parameter keyed by that class's name, and the caller's close callback
 * is attached. One variant opens a single case form and the other opens a list of case bills; the
 * public open entry uses the list.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.utils.base.JsonUtils;

public class ExecuteRuleCaseUtils {

    /**
     * Form id of the single case page opened by openOld.
     */
    public final static String eb_executerulebycase = "eb_executerulebycase";

    public final static String eb_bizruledimfilter = "eb_bizruledimfilter";

    /**
     * The page is opened in add-new status as a child of the given view. Its page id joins the
     * form id with the parent page id, so repeated opens from the same parent reuse one page id.
     */
    public static void openOld(IFormView formView, ExecuteRuleCasePojo executeRuleCasePojo, CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(eb_executerulebycase);
        formShowParameter.setParentPageId(formView.getPageId());
        formShowParameter.setCustomParam(ExecuteRuleCasePojo.class.getName(), JsonUtils.getJsonString(executeRuleCasePojo));
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(ResManager.loadKDString("规则执行方案", "bizRuleGroupListPlugin_14", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setPageId(formShowParameter.getFormId() + formView.getPageId());
        formShowParameter.setCloseCallBack(closeCallBack);
        formView.getView(formShowParameter.getPageId());
        formView.showForm(formShowParameter);
    }

    /**
     * Delegates to openNew, so callers of open get the case list rather than the single form.
     */
    public static void open(IFormView formView, ExecuteRuleCasePojo executeRuleCasePojo, CloseCallBack closeCallBack) {
        openNew(formView, executeRuleCasePojo, closeCallBack);
    }

    public static void openNew(IFormView formView, ExecuteRuleCasePojo executeRuleCasePojo, CloseCallBack closeCallBack) {
        // The list page eb_ruleexeccaselist shows records of the bill form eb_ruleexeccase, and
        // the pojo JSON is handed to the list page.
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setFormId("eb_ruleexeccaselist");
        formShowParameter.setBillFormId("eb_ruleexeccase");
        formShowParameter.setParentPageId(formView.getPageId());
        formShowParameter.setCustomParam(ExecuteRuleCasePojo.class.getName(), JsonUtils.getJsonString(executeRuleCasePojo));
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(ResManager.loadKDString("规则执行方案列表", "bizRuleGroupListPlugin_14", "epm-eb-formplugin", new Object[0]));
        // Uses the same page id rule as openOld, but built from the list form id, so for one
        // parent the two variants get different page ids.
        formShowParameter.setPageId(formShowParameter.getFormId() + formView.getPageId());
        formShowParameter.setCloseCallBack(closeCallBack);
        formView.showForm(formShowParameter);
    }


}
