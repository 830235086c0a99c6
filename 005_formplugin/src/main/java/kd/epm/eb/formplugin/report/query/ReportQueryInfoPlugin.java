/*
 * afterCreateNewData copies the model id and template type from the opener's parameters.
 * beforeDoOperation, on a save outside edit mode, fills the layout, dataset, query settings and
 * modify time from the TemplateModel JSON in the parent page's cache. afterDoOperation hands
 * "success" back and closes, but only when the save succeeded.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * The base info of a report query kept in my interests (eb_reportquery), opened by the report query page to add or save as
 * a query: its save keeps the query page's layout (its template model), data set and share settings, and tells the page
 * ("success").
 */
public class ReportQueryInfoPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("model", IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelid")));
        this.getModel().setValue("templatetype", this.getView().getFormShowParameter().getCustomParam("templatetype"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Without a parent view, or without the cached entry, template is null and the save fields
        // are left as they are.
        String template = this.getView().getParentView() == null ? null : this.getView().getParentView().getPageCache().get("TemplateModel");
        // In edit mode the stored layout is kept; a new or save-as query takes the parent's
        // current layout.
        if ("save".equals(((AbstractOperate) args.getSource()).getOperateKey()) && !"edit".equals(getOperate()) && StringUtils.isNotEmpty(template)) {
            ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
            this.getModel().setValue("data", template);
            // The dataset comes from the parsed template's base info, so it always matches the
            // saved layout.
            this.getModel().setValue("dataset", templateModel.getTemplateBaseInfo().getDatasetID());
            this.getModel().setValue("querysetting", this.getView().getFormShowParameter().getCustomParam("querysetting"));
            this.getModel().setValue("modifytime", TimeServiceHelper.now());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A failed save keeps the form open so the user can correct it.
        if ("save".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent("success");
            this.getView().close();
        }
    }

    private String getOperate() {
        return (String) this.getView().getFormShowParameter().getCustomParam("operate");
    }
}
