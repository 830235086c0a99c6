/*
 * Runs when OK is clicked: assign checks that a budget period, version and data type are chosen.
 * It reads the scheme ids, business model ids and apply scopes from JSON parameters, and stops if
 * an assignment already exists for those business models. Otherwise it builds one assign record
 * per scheme, numbered on from the model's highest sequence, and saves them. It copies each
 * scheme's template order to its new record, creates the report processes for all new records in
 * one call, then returns the message and closes.
 */
package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.reportscheme.entity.TebSchemeAssign;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;

/**
 * The release of report schemes (eb_assignscheme_new), opened by the scheme list and the scheme edit page with the schemes,
 * their business models and apply scopes and the model: the schemes are assigned for the budget period, version and data
 * type chosen (one assign record each, the scheme's template order copied to it), the report processes of their allocated
 * orgs are made, and the page returns the message its opener shows.
 */
public class ReportSchemeAssignPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btn_ok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            assign();
        }
    }

    private void assign() {
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject version = (DynamicObject) getModel().getValue("version");
        DynamicObject datatype = (DynamicObject) getModel().getValue("datatype");
        if (year == null || version == null || datatype == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择预算期间、版本和数据类型。", "ReportSchemeAssignPlugin_1", "epm-eb-formplugin"));
            return;
        }
        // The model parameter must be a numeric string; Long.valueOf fails otherwise.
        Long modelId = Long.valueOf((String) getView().getFormShowParameter().getCustomParam("model"));
        List<String> schemeIds = SerializationUtils.fromJsonStringToList(getView().getFormShowParameter().getCustomParam("schemeIds"), String.class);
        List<String> bizRanges = SerializationUtils.fromJsonStringToList(getView().getFormShowParameter().getCustomParam("bizRanges"), String.class);
        List<String> applyScopes = SerializationUtils.fromJsonStringToList(getView().getFormShowParameter().getCustomParam("applyScopes"), String.class);
        List<Long> bizRangeIds = new ArrayList<>();
        // Every business model id must parse as a long.
        bizRanges.forEach(id -> bizRangeIds.add(Long.valueOf(id)));
        ReportSchemeAssignService assignService = ReportSchemeAssignService.getInstance();
        if (assignService.exist(year.getLong("id"), version.getLong("id"), datatype.getLong("id"), bizRangeIds)) {
            getView().showTipNotification(ResManager.loadKDString("该业务模型在所选预算期间、版本和数据类型下已下达。", "ReportSchemeAssignPlugin_2", "epm-eb-formplugin"));
            return;
        }
        // Sequences continue from the highest: a maximum of 7 gives three schemes 8, 9 and 10.
        int seq = assignService.getMaxSeq(modelId);
        List<TebSchemeAssign> assigns = new ArrayList<>();
        for (int i = 0; i < schemeIds.size(); i++) {
            // Scheme i takes business model i and apply scope i, or the last one when the lists
            // are shorter. For example, 3 schemes with 1 business model all use that model. Each
            // list needs at least one entry.
            assigns.add(new TebSchemeAssign(Long.valueOf(schemeIds.get(i)), year.getLong("id"), datatype.getLong("id"), version.getLong("id"),
                    RequestContext.get().getCurrUserId(), modelId, bizRangeIds.get(Math.min(i, bizRangeIds.size() - 1)), ++seq,
                    TimeServiceHelper.now(), applyScopes.get(Math.min(i, applyScopes.size() - 1)), null, (String) getModel().getValue("name")));
        }
        Object[] saved = assignService.saveAssignRecord(assigns);
        Set<Long> assignIds = new HashSet<>();
        // Saved records are matched to schemeIds by position, so the saved array must keep the
        // input order.
        for (int i = 0; i < saved.length; i++) {
            long assignId = ((DynamicObject) saved[i]).getLong("id");
            assignIds.add(assignId);
            ReportSchemeTemplateSortService.getInstance().copyTemplateSort(Long.valueOf(schemeIds.get(i)), assignId);
        }
        // Runs after every template order is copied, with all new assign ids at once.
        ReportProcessAggService.getInstance().createReportProcessBySchemeAssign(modelId, assignIds);
        getView().returnDataToParent(ResManager.loadKDString("下达成功。", "ReportSchemeAssignPlugin_3", "epm-eb-formplugin"));
        getView().close();
    }
}
