/*
 * Opens the budget-period start-date form (eb_modifybp_startdate) as a modal dialog, passing the
 * selected model and dimension ids as custom parameters; when the dialog closes, the plugin
 * receives the refreshMemberCloseBack callback.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class BudgetPeriodModifyStartDateAction extends BaseOperationAction{

    public BudgetPeriodModifyStartDateAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }
    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_modifybp_startdate");
        // The page id joins the form id, "_" and the host page id, e.g. "eb_modifybp_startdate_"
        // followed by the host id, so each host page gets its own dialog page id.
        formShowParameter.setPageId(StringUtils.join(new String[]{formShowParameter.getFormId(), "_", getView().getPageId()}));
        formShowParameter.setCustomParam("model", getDimInfo().getModel().getId());
        formShowParameter.setCustomParam("dimensionId", getDimInfo().getDimension().getId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(getPlugin(), "refreshMemberCloseBack");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

}
