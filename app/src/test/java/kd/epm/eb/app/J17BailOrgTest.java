package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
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
        // the page's model field, as its metadata declares it
        MainEntityType form = new MainEntityType("eb_bailorg");
        BasedataProp modelField = new BasedataProp();
        modelField.setName("model");
        modelField.setBaseEntityId("epm_model");
        form.addProperty(modelField);
        EntityMetadataCache.register(form);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_bailorg", "kd.epm.eb.formplugin.bailorg.BailOrgFormPlugin", List.of("param:model=" + model + "L",
                        "control:model=kd.bos.form.field.BasedataEdit", "control:entity_entry=kd.bos.form.control.TreeEntryGrid",
                        "control:search=kd.bos.form.control.Search", "control:orgviewtree=kd.bos.form.control.TreeView",
                        "control:splitcontainerap=kd.bos.form.control.SplitContainer", "item:btn_bailbynumber", "item:btn_save"));

        long entity = QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter("number", "=", "E1").toArray()).getLong("id");
        DynamicObject saved = QueryServiceHelper.queryOne("eb_bailorg_entity", "entity,entryentity.bailorg,entryentity.default",
                new QFilter[] {new QFilter("model", "=", model)});
        assertEquals(List.of(entity, org, true), List.of(saved.getLong("entity"), saved.getLong("entryentity.bailorg"),
                saved.getBoolean("entryentity.default")), out.toString(StandardCharsets.UTF_8));
    }
}
