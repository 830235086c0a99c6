package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J17: the bail org page does not open for a user without its view permission and without root permission on the model. */
class J17BailOrgTest {

    @Test
    void openingWithoutViewPermissionIsRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_bailorg", "kd.epm.eb.formplugin.bailorg.BailOrgFormPlugin", List.of());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: 您没有委托组织维护的查看权限！"), shown);
    }

    /** J17: for a model manager the page opens, and saving stores the budget org's bail org matched by number. */
    @Test
    void managerSavesBailOrgByNumber() throws Exception {
        Models.reset();
        long model = Models.model("M1", "4", new String[][] {{"Entity", "E1"}}).getLong("id");
        long org = Models.save("bos_adminorg", "number", "E1", "name", "E1", "status", "C", "enable", true).getLong("id");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.openForm("eb_bailorg", "kd.epm.eb.formplugin.bailorg.BailOrgFormPlugin", List.of("param:model=" + model + "L",
                        "item:btn_bailbynumber", "item:btn_save"));
        // opened again, the member's row clicked shows the org it is bailed to
        FormView again = launcher.openForm("eb_bailorg", "kd.epm.eb.formplugin.bailorg.BailOrgFormPlugin", List.of("param:model=" + model + "L",
                "row:entity_entry=1"));

        long entity = QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter("number", "=", "E1").toArray()).getLong("id");
        DynamicObject saved = QueryServiceHelper.queryOne("eb_bailorg_entity", "entity,entryentity.bailorg,entryentity.default",
                new QFilter[] {new QFilter("model", "=", model)});
        assertEquals(List.of(entity, org, true), List.of(saved.getLong("entity"), saved.getLong("entryentity.bailorg"),
                saved.getBoolean("entryentity.default")), out.toString(StandardCharsets.UTF_8));
        DynamicObject shown = again.getModel().getEntryRowEntity("bailorg_entry", 0);
        assertEquals(List.of("E1", true), List.of(shown.getString("orgnumber"), shown.getBoolean("default")), out.toString(StandardCharsets.UTF_8));
    }
}
