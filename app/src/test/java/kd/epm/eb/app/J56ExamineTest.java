/*
 * Two checks on check rules. The first opens the examine list through `Launcher` for app bgmd and
 * expects the opening to be cancelled for lack of a licence. The second drives
 * `EbExamineEditPlugin` by hand on a `FormView`, in the order `setView`, `initialize`,
 * `registerListener`, `afterCreateNewData`. It then fills the page cache as the formula page
 * would, clicks save, and delivers the edited formula text as a custom event. `member` builds the
 * per-side member info that the cache holds.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.examine.bo.ExamineBaseInfo;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.examine.EbExamineEditPlugin;

/** J56: the examine check list of the bgmd app is behind the product licence; without one it does not open. */
class J56ExamineTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_examinelist", "kd.epm.eb.formplugin.examine.ExamineListPlugin", List.of("app:bgmd"));

        String shown = out.toString(StandardCharsets.UTF_8);
        // The whole output is the failure message, so a different refusal or a successful open
        // shows what was printed.
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** J56: saving a check rule on its edit page writes its formula, over the members picked, and its range. */
    @Test
    void savingACheckRuleWritesItsFormulaAndRange() {
        Models.reset();
        // Each inner array is a dimension number followed by its member numbers, so Account gets
        // A1 and A2.
        DynamicObject model = Models.model("EX", "7", new String[][] {{"Account", "A1", "A2"}, {"Metric", "Money"}, {"Entity", "E1"}});
        DynamicObject busModel = Models.save("eb_businessmodel", "model", model, "number", "BM");
        DynamicObject group = Models.save("eb_examinecategory", "model", model, "businessmodel", busModel, "code", "G1", "name", "G1");
        // the code rule new rules take their numbers from
        Models.save("bos_coderule", "bizobject", "eb_examine_number_agc", "prefix", "000", "serial", 0L);
        ExamineBaseInfo base = new ExamineBaseInfo();
        base.setModelId(model.getLong("id"));
        base.setBizModelId(busModel.getLong("id"));
        base.setGroup(group.getString("id"));
        base.setName("Balance");
        base.setStatus("false");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_examine");
        parameter.setAppId("bgmd");
        parameter.setCustomParam("model", model.getLong("id"));
        // The base info travels byte-serialized in a custom parameter, the form in which the page
        // receives it.
        parameter.setCustomParam("examineBaseInfo", ObjectSerialUtil.toByteSerialized(base));
        FormView view = new FormView(parameter);
        EbExamineEditPlugin plugin = new EbExamineEditPlugin();
        // Registering through the view's plugin proxy lets events raised by the view reach this
        // plugin instance, not only the direct calls below.
        view.getService(FormViewPluginProxy.class).registerPlugins(List.of(plugin));
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        // a new record's key before it is saved, as the host's new data carries it
        view.getModel().setValue("id", 0L);
        // the formula page puts the members picked for each side into this page's cache
        Map<String, ExamineFormulaInfo> members = new LinkedHashMap<>();
        members.put("formult1", member("A1"));
        members.put("formult2", member("A2"));
        view.getPageCache().put("formulaInfo_cache", SerializationUtils.serializeToBase64(members));

        plugin.itemClick(new ItemClickEvent(view, "barsave", "barsave"));
        // Each placeholder is resolved from the cached member: `{"formult1"}` becomes
        // `"Account|A1"` (dimNum Account, number A1), giving `"Account|A1"="Account|A2"`.
        plugin.customEvent(new CustomEventArgs(view, "examineformultext", "getNewText", "{\"formult1\"}={\"formult2\"}"));

        assertEquals("\"Account|A1\"=\"Account|A2\"", view.getModel().getValue("formula"), view.getShown().toString());
        assertTrue(String.valueOf(view.getModel().getValue("rangediminfo")).contains("Money"));
    }

    private static ExamineFormulaInfo member(String number) {
        DynamicInfoCollection info = new DynamicInfoCollection("m", new String[] {"id", "number", "name", "dimNum", "templateId", "templateName"});
        // Only four values are given for six columns, so `templateId` and `templateName` stay
        // unset. Every member gets id 1; the formula is built from `dimNum` and `number`.
        info.addInfo(new Object[] {1L, number, number, "Account"});
        ExamineFormulaInfo formula = new ExamineFormulaInfo();
        formula.setDynamicInfoCollection(info);
        return formula;
    }
}
