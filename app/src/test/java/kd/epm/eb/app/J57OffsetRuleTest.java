/*
 * Two checks on the offset-rule page. The first opens it through `Launcher` with an empty
 * business-model id and expects a tip telling the user to go back. The second builds a model whose
 * entity G is made a merging node, then drives `OffsetRuleSettingPlugin` by hand. The plugin is
 * passed rule 501 serialized under `OFFSETRULE_INFO` and the operation `new`. The test fills one
 * send and one receive account, enables the first tree row and clicks `btn_save`. The stored rule
 * is then loaded back by id 501.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.combinoffset.OffsetRule;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.combinoffset.OffsetRuleSettingPlugin;

/** J57: the offset rule page opened without a business model tells the user to go back and retry. */
class J57OffsetRuleTest {

    @Test
    void openingWithoutBusinessModelShowsTip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_offsetrule", "kd.epm.eb.formplugin.combinoffset.OffsetRuleSettingPlugin",
                        List.of("param:KEY_MODEL_ID=7", "param:KEY_BUSMODEL_ID="));

        // The tip is read from what the view showed; the printed output serves only as the failure
        // message.
        assertTrue(view.getShown().toString().contains("读取业务模型失败，请返回后重试。"), out.toString(StandardCharsets.UTF_8));
    }

    /** J57: a rule saved on the page opened with a business model is stored with its accounts and its offset organization. */
    @Test
    void savingARuleStoresItsMembers() {
        Models.reset();
        DynamicObject model = Models.model("OR", "4", new String[][] {{"Entity", "G"}, {"Account", "A1", "A2"}});
        DynamicObject busModel = Models.save("eb_businessmodel", "model", model, "number", "BM");
        // the group G is a merging node with companies below it
        DynamicObject[] entities = BusinessDataServiceHelper.load("epm_entitymembertree", "id", new QFilter[0]);
        for (DynamicObject entity : entities) {
            entity.set("isleaf", false);
            entity.set("mergernode", true);
        }
        SaveServiceHelper.save(entities);
        DynamicObject group = QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter[] {new QFilter("number", "=", "G")});
        List<Long> accounts = QueryServiceHelper.query("epm_accountmembertree", "id", new QFilter[] {new QFilter("level", "=", 2)})
                .stream().map(a -> a.getLong("id")).toList();
        OffsetRule rule = new OffsetRule();
        rule.setId(501L);
        rule.setNumber("R1");
        rule.setModelID(model.getLong("id"));
        rule.setBusmodelID(busModel.getLong("id"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_offsetrule");
        // Ids go in as strings, as the first test's parameters do.
        parameter.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        parameter.setCustomParam("KEY_BUSMODEL_ID", busModel.getPkValue().toString());
        parameter.setCustomParam(OffsetRuleSettingPlugin.OFFSETRULE_INFO, ObjectSerialUtil.toByteSerialized(rule));
        parameter.setCustomParam("operation", "new");
        FormView view = new FormView(parameter);
        OffsetRuleSettingPlugin plugin = new OffsetRuleSettingPlugin();
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        view.getModel().setValue("varhandle", "1");
        view.getModel().getEntryEntity("entryentitysend").addNew().set("sendaccountid", accounts.get(0));
        view.getModel().getEntryEntity("entryentitysend").get(0).set("sendnumber", "A1");
        view.getModel().getEntryEntity("entryentityrecv").addNew().set("acceptaccountid", accounts.get(1));
        view.getModel().getEntryEntity("entryentityrecv").get(0).set("acceptnumber", "A2");
        // The test adds no tree row itself; row 0 comes from the plugin's own setup, so
        // `afterCreateNewData` must have run before this line.
        view.getModel().getEntryEntity(OffsetRuleSettingPlugin.TREENTRYENTITY).get(0).set("enable", true);

        plugin.itemClick(new ItemClickEvent(view, "btn_save", "btn_save"));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(501L, "eb_offsetrule");
        // Expects the send and receive accounts in that order. The shown view is the failure
        // message, so a save refused with a tip reveals why.
        assertEquals(accounts, stored.getDynamicObjectCollection("accounts").stream().map(r -> r.getLong("account")).toList(), view.getShown().toString());
        // The offset organization stored is the merging node G.
        assertEquals(group.getLong("id"), stored.getDynamicObjectCollection("orgs").get(0).getLong("org"));
    }
}
