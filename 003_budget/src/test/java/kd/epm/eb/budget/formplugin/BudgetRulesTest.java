package kd.epm.eb.budget.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.budget.formplugin.debug.ShowMessagePlugin;
import kd.epm.eb.budget.formplugin.report.ReportListPlugin;
import kd.epm.eb.budget.formplugin.template.model.IPageCacheProxy;
import kd.epm.eb.budget.formplugin.template.model.SpreadDataModel;
import kd.epm.eb.budget.opplugin.template.TemplateEditBaseInfoConfirmOp;

/** The licence gates the budget forms open behind (no licence is installed: a gated form never opens), the template base info rule,
 * the plug-in methods the spreadsheet may call back and the template pages' page cache proxy. */
class BudgetRulesTest {

    private static final String NO_LICENCE = "No licence is installed for this product.";

    /** eb gates its own lists, bgc only the rule control list, other apps the consolidation lists; every other form opens. */
    @Test
    void gatedFormsAreRefusedByAppAndOthersOpen() {
        List<String> refused = List.of("eb:eb_model", "eb:eb_report_list", "eb:eb_report_search", "eb:bcm_eb_approvebill",
                "eb:eb_templatelist", "eb:eb_templatelist_bg", "bgc:eb_rulecontrollist", "cm:eb_report_list",
                "cm:eb_cslreport_list", "cm:eb_rptadjustentry_djust", ":eb_checkrecordlist");
        List<String> opened = List.of("eb:eb_rulecontrollist", "eb:eb_cslreport_list", "bgc:eb_model", "bgmd:eb_templatelist_bg",
                "cm:eb_model", "bgm:eb_report_list");

        for (String form : refused) {
            assertEquals(NO_LICENCE, open(new ShowMessagePlugin(), new FormShowParameter(), form), form);
        }
        for (String form : opened) {
            assertEquals(null, open(new ShowMessagePlugin(), new FormShowParameter(), form), form);
        }
    }

    /** A generic list (bos_list) is gated by the bill it lists. */
    @Test
    void listIsGatedByItsBillForm() {
        ListShowParameter templates = new ListShowParameter();
        templates.setBillFormId("eb_templatelist_bg");
        ListShowParameter tasks = new ListShowParameter();
        tasks.setBillFormId("eb_task");

        assertEquals(NO_LICENCE, open(new ReportListPlugin(), templates, "eb:bos_list"));
        assertEquals(null, open(new ReportListPlugin(), tasks, "eb:bos_list"));
    }

    /** Confirming a template's base info needs a well-formed number and a name, and a number no other non-working-paper template of the model has. */
    @Test
    void templateNumberAndNameAreChecked() {
        ORM.clearAll();
        DynamicObject model = row("epm_model", "id", 1L);
        SaveServiceHelper.save(new DynamicObject[] {row("eb_templateentity_bg", "number", "T1", "model", model, "templatetype", "0"),
            row("eb_templateentity_bg", "number", "WP1", "model", model, "templatetype", "2")});

        List<String> errors = confirm(row("t", "number", "", "name", "Cost", "model", model),
                row("t", "number", "a..b", "name", "Cost", "model", model),
                row("t", "number", "T2", "name", "", "model", model),
                row("t", "number", "T1", "name", "Cost", "model", model),
                row("t", "number", "T1", "name", "Cost", "model", row("epm_model", "id", 2L)),
                row("t", "number", "WP1", "name", "Cost", "model", model));

        assertEquals(List.of("编码不能为空。", "模板编码不能为空。", "“编码”应遵守以下规则：\r\n1、只能使用半角字符；\r\n"
                + "2、只能使用数字、字母、小数点、下划线和减号组成，并且只能由数字、字母开头；\r\n3、两个小数点之间必须由其他字符隔开。",
                "模板名称不能为空。", "模板编码已存在。"), errors);
    }

    /** The spreadsheet calls back by name only the plug-in methods meant for it: a save callback runs, another public method
     * of the plug-in is refused. */
    @Test
    void spreadCallsBackOnlyTheMethodsMeantForIt() {
        Callbacks plugin = new Callbacks();
        SpreadDataModel model = new SpreadDataModel(plugin);

        model.invokePluginMethod(spreadEvent("actionSave", "{}"));
        assertThrows(KDBizException.class, () -> model.invokePluginMethod(spreadEvent("deleteAll", "{}")));

        assertEquals(List.of("actionSave {}"), plugin.called);
    }

    /** Values put through the page cache proxy, one of 10000 characters and a short one, are read back by the proxy of a
     * later request on the same page. */
    @Test
    void valuesPutThroughThePageCacheProxyAreReadInALaterRequest() {
        PageCache cache = new PageCache();
        String big = "x".repeat(10000);
        IPageCache first = new IPageCacheProxy.PageCacheProxy(cache).getProxy();
        first.put("spread", big);
        first.put("tab", "t1");

        IPageCache later = new IPageCacheProxy.PageCacheProxy(cache).getProxy();
        assertEquals(big, later.get("spread"));
        assertEquals("t1", later.get("tab"));
    }

    /** A plug-in with a callback of the spreadsheet and another public method. */
    public static class Callbacks extends AbstractFormPlugin {
        final List<String> called = new ArrayList<>();

        public void actionSave(String json) {
            called.add("actionSave " + json);
        }

        public void deleteAll(String json) {
            called.add("deleteAll " + json);
        }
    }

    private static SpreadEvent spreadEvent(String method, String data) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("invokemethod", method);
        params.put("data", data);
        SpreadPostDataInfo post = new SpreadPostDataInfo();
        post.setInvokeParams(params);
        return new SpreadEvent(new Spread(), post);
    }

    /** Opens the form "app:formId" as the host does up to preOpenForm; the cancel message, or null when it opens. */
    private static String open(AbstractFormPlugin plugin, FormShowParameter parameter, String form) {
        parameter.setAppId(form.substring(0, form.indexOf(':')));
        parameter.setFormId(form.substring(form.indexOf(':') + 1));
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(parameter, parameter);
        plugin.preOpenForm(e);
        return e.isCancel() ? e.getCancelMessage() : null;
    }

    private static List<String> confirm(DynamicObject... rows) {
        AddValidatorsEventArgs args = new AddValidatorsEventArgs(rows);
        new TemplateEditBaseInfoConfirmOp().onAddValidators(args);
        ExtendedDataEntity[] data = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            data[i] = new ExtendedDataEntity(rows[i], i, 0);
        }
        List<String> errors = new ArrayList<>();
        for (AbstractValidator validator : args.getValidators()) {
            validator.setDataEntities(data);
            validator.validate();
            errors.addAll(validator.getErrors());
        }
        return errors;
    }

    private static DynamicObject row(String entity, Object... pairs) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }
}
