/*
 * Lets a user reorder the templates assigned to one report scheme and save that order. On new data
 * the grid "entryentity" is filled from ReportSchemeTemplateSortService for the scheme id passed
 * in the show parameters. Toolbar items move the selected row to the top or bottom. The reset item
 * first asks for confirmation and then rebuilds the list with reset set to true. OK writes a log
 * entry, saves the grid's current row order with the model id and scheme id, and closes the form.
 * Scheme id, scheme number and model id are all read from the form's custom show parameters.
 */
package kd.epm.eb.formplugin.reportscheme;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ReportSchemeTemplateSortPlugin extends AbstractFormPlugin {

    private static final String BTN_TOP = "btn_top";
    private static final String BTN_BOTTOM = "btn_bottom";
    private static final String BTN_RESET = "btn_reset";
    private static final String BTN_OK = "btn_ok";
    private static final String RESET_CALLBACK_ID = "resetSort";

    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        renderList();
    }

    private void renderList() {
        renderBySortScheme(false);
    }

    private void renderBySortScheme(boolean reset) {
        // Existing rows are cleared first, so a reset rebuild replaces the list instead of
        // appending a second copy of every template.
        getModel().deleteEntryData(ENTRYENTITY);
        getModel().beginInit();
        // The cast is needed because batchCreateNewEntryRow is not on the model interface. The
        // service's value setter is built from the scheme id and the reset flag: false for the
        // first load, true after a confirmed reset.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.batchCreateNewEntryRow(ENTRYENTITY,
                ReportSchemeTemplateSortService.getInstance().getTemplateSortListTableValueSetter(getSchemeId(), reset));
        getModel().endInit();
        // The rows were built in init mode, so the grid is pushed to the client explicitly.
        getView().updateView(ENTRYENTITY);
    }

    private Long getSchemeId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("schemeId"));
    }

    private String getSchemeNumber() {
        return IDUtils.toString(getView().getFormShowParameter().getCustomParam("schemeNumber"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Top, bottom and reset arrive as item clicks from this toolbar. OK is a plain button, so
        // it needs a separate click listener.
        this.addItemClickListeners("advcontoolbarap");

        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            saveSort();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if (BTN_TOP.equals(itemKey)) {
            setTop();
        } else if (BTN_BOTTOM.equals(itemKey)) {
            setBottom();
        } else if (BTN_RESET.equals(itemKey)) {
            // Reset does not run here. It only shows an OK/Cancel dialog, and confirmCallBack does
            // the work when the dialog returns with RESET_CALLBACK_ID.
            getView().showConfirm(ResManager.loadKDString("继续操作将对所有已分配的模板按编码进行排序，此操作不可逆，是否继续操作？", "ReportSchemeTemplateSortPlugin_01", "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(RESET_CALLBACK_ID));
        }
    }

    private void saveSort() {
        writeLog(ResManager.loadKDString("模板排序保存", "ReportSchemeTemplateSortPlugin_02", "epm-eb-formplugin"), ResManager.loadResFormat("方案编码：%1", "ReportSchemeTemplateSortPlugin_03",
                "epm-eb-formplugin", getSchemeNumber()));
        // The order saved is the grid's rows as they stand now, including any top, bottom or reset
        // moves made since the form opened.
        ReportSchemeTemplateSortService.getInstance().saveTemplateSort(this.getModelId(), getSchemeId(), getModel().getEntryEntity(ENTRYENTITY));
        getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The rebuild runs only when both the callback id matches and the result equals
        // MessageBoxResult.Yes. Any other dialog result leaves the grid as it is.
        if (RESET_CALLBACK_ID.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 按原表中编码排序
            renderBySortScheme(true);
        }
    }

    /**
     * Overridden so that saveSort gets the model id from this form's show parameter "modelId".
     */
    @Override
    public Long getModelId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("modelId"));
    }

    // 置顶
    private void setTop() {
        // Uses the built-in row operation to move the grid's selected rows in entryentity to the
        // first position.
        SetEntryTop setEntryTop = new SetEntryTop(ENTRYENTITY, getView());
        setEntryTop.invokeOperation();
    }

    // 置底
    private void setBottom() {
        SetEntryBottom setEntryBottom = new SetEntryBottom(ENTRYENTITY, getView());
        setEntryBottom.invokeOperation();
    }
}
