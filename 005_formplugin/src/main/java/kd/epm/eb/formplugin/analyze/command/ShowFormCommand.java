/*
 * Opens the modal dialogs of the difference-analysis page. doExecute maps the key to one private
 * method. A null or unknown key opens nothing. Each method fills a FormShowParameter with custom
 * parameters from the form model or the page cache. It then sets a close callback on the plugin
 * cast to IFormPlugin, so the plugin must also implement that interface. showEditExpr and
 * showAccountRange depend on page state: the first needs a selected entry row, and the second
 * reads the members chosen before from the page cache.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;

/**
 * Opens the dialogs of the difference-analysis page. Each dialog returns to the plugin's
 * closedCallBack under its action id: "showFormSchemeSave" (the saved scheme id),
 * "showFormEditExpr" (expr, exprdisplay and fm of a custom column, for the row cached under
 * "expr_row"), "metricdisplay" (the decimal settings as JSON) and "account_range" (the account
 * members with their ranges).
 */
public class ShowFormCommand extends DiffAnalyzeCommand {

    /**
     * Form ids of the three dialogs opened directly. The account range dialog is opened through
     * CustomF7utils instead.
     */
    private static final String FORM_SCHEME_SAVE = "eb_diffanalyzeschemesave";

    private static final String FORM_EDIT_EXPR = "eb_diffanalyzeexpr";

    private static final String FORM_METRIC_DISPLAY = "eb_metricdisplay";

    /**
     * The button or action key. For "account_range" it is also the page cache key and the callback
     * action id.
     */
    private final String key;

    public ShowFormCommand(String key) {
        this.key = key;
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        if (key == null) {
            return;
        }
        switch (key) {
            case "btn_savescheme":
            case "btn_saveschemeas":
                // Both buttons open the same dialog. The "saveas" parameter tells them apart.
                showSchemeSave(formPlugin, "btn_saveschemeas".equals(key));
                break;
            case "editcol":
                showEditExpr(formPlugin);
                break;
            case "metricdisplay":
                showMetricDisplay(formPlugin);
                break;
            case "account_range":
                showAccountRange(formPlugin);
                break;
            default:
                break;
        }
    }

    private void showSchemeSave(IDiffAnalyzePlugin formPlugin, boolean saveAs) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_SCHEME_SAVE);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(formPlugin.getModelId()));
        showParameter.setCustomParam("eb_dataset", String.valueOf(formPlugin.getDatasetId()));
        showParameter.setCustomParam("saveas", String.valueOf(saveAs));
        Object scheme = formView.getModel().getValue("analyzescheme");
        // Only a plain save of a selected scheme passes its id. Save-as never sends one, nor does
        // a save with no scheme chosen.
        if (!saveAs && scheme instanceof DynamicObject) {
            showParameter.setCustomParam("eb_diffanalyzescheme", ((DynamicObject) scheme).getString("id"));
        }
        // The cast throws ClassCastException if the plugin is not also an IFormPlugin.
        showParameter.setCloseCallBack(new CloseCallBack((IFormPlugin) formPlugin, "showFormSchemeSave"));
        formView.showForm(showParameter);
    }

    private void showEditExpr(IDiffAnalyzePlugin formPlugin) {
        int row = formView.getModel().getEntryCurrentRowIndex("entryentity");
        // With no selected entry row the index is negative, and no dialog opens.
        if (row < 0) {
            return;
        }
        // The row is cached so the callback can write the edited expression back to the row the
        // dialog was opened for.
        formPlugin.setCache("expr_row", String.valueOf(row));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_EDIT_EXPR);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("expr", formView.getModel().getValue("col_expr", row));
        showParameter.setCustomParam("fm", formView.getModel().getValue("col_fm", row));
        // The columns an expression may refer to, by index ("A" + id) and name.
        showParameter.setCustomParam("cols", SerializationUtils.toJsonString(formPlugin.getColIndexNameMap()));
        showParameter.setCloseCallBack(new CloseCallBack((IFormPlugin) formPlugin, "showFormEditExpr"));
        formView.showForm(showParameter);
    }

    private void showMetricDisplay(IDiffAnalyzePlugin formPlugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_METRIC_DISPLAY);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("modelid", formPlugin.getModelId());
        String metricDisplay = formPlugin.getCache("metricdisplay");
        // An empty cache sends "{}", so the dialog always receives a JSON object.
        showParameter.setCustomParam("metricdisplay", StringUtils.isEmpty(metricDisplay) ? "{}" : metricDisplay);
        showParameter.setCloseCallBack(new CloseCallBack((IFormPlugin) formPlugin, "metricdisplay"));
        formView.showForm(showParameter);
    }

    /**
     * Account members of the current dataset, several with their ranges. The members chosen
     * before are cached under the key as a JSON list and shown selected.
     */
    @SuppressWarnings("unchecked")
    private void showAccountRange(IDiffAnalyzePlugin formPlugin) {
        Long modelId = formPlugin.getModelId();
        List<QFilter> qFilters = new ArrayList<>(2);
        // The member picker is limited to the current model and dataset.
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("dataset", "=", formPlugin.getDatasetId()));
        List<MemberCondition> memberConditions = new ArrayList<>(8);
        String cacheValue = formPlugin.getCache(key);
        if (StringUtils.isNotEmpty(cacheValue)) {
            // The cached JSON list is read as maps. The "scope" entry becomes the member's range.
            // String.valueOf turns a numeric id into text, and a missing id becomes the text
            // "null".
            List<Map<String, String>> members = SerializationUtils.fromJsonString(cacheValue, List.class);
            for (Map<String, String> member : members) {
                MemberCondition memberCondition = new MemberCondition();
                memberCondition.setId(String.valueOf(member.get("id")));
                memberCondition.setName(member.get("name"));
                memberCondition.setNumber(member.get("number"));
                memberCondition.setRange(member.get("scope"));
                memberConditions.add(memberCondition);
            }
        }
        String dimNumber = SysDimensionEnum.Account.getNumber();
        // The key serves as both the callback action id and the cache key, so the callback and the
        // next opening find the same selection.
        CustomF7utils.openCustomF7Range(modelId, dimNumber, formPlugin.getViewId(dimNumber), false, qFilters,
                new CloseCallBack((IFormPlugin) formPlugin, key), formView, memberConditions, key, null, null, true, true,
                formPlugin.getBusModelId());
    }
}
