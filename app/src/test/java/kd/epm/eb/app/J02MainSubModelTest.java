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
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J02: the main/sub model list of the bgmd app is behind the product licence; without one it does not open. */
class J02MainSubModelTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("epm_mainsubmodel_list", "kd.epm.eb.formplugin.sonmodel.BgmdMainSubModelList", List.of("app:bgmd"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** J02: the main model's manager expands it in the list, selects its sub model and narrows the sub model's control to
     * part of the dimensions in the dialog the list opens; btnok saves the strategy on the main/sub link. */
    @Test
    void dimControlSavedForSubModel() throws Exception {
        Models.reset();
        DynamicObject main = Models.model("MAIN", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}, {"Project", "P1"}});
        main.set("level", 1);
        main.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {main});
        Models.save("epm_model", "number", "SUB", "shownumber", "SUB", "name", "SUB", "reporttype", "4", "parentnumber", "MAIN", "level", 2, "enable", true);
        Models.save("eb_mainsubmodel_base", "number", "SUB", "mainmodel", main.getLong("id"), "controldim", true, "controlrange", "1", "controltype", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        FormView list = launcher.openForm("epm_mainsubmodel_list", "kd.epm.eb.formplugin.sonmodel.BgmdMainSubModelList",
                List.of("expand:treeentryentity=0", "select:treeentryentity=1", "item:btn_dimcontrol"));
        launcher.openForm("eb_mainsub_dimcontrol", "kd.epm.eb.formplugin.sonmodel.BgmdMainSubDimControlPlugin",
                List.of("controlrange=2", "controltype=Entity,Project", "click:btnok"));

        DynamicObject saved = QueryServiceHelper.queryOne("eb_mainsubmodel_base", "controldim,controlrange,controltype",
                new QFilter[] {new QFilter("number", "=", "SUB")});
        String shown = out.toString(StandardCharsets.UTF_8);
        assertEquals("2", saved.getString("controlrange"), shown);
        assertEquals("Entity,Project", saved.getString("controltype"), shown);
        assertEquals("success: 保存成功。", list.getShown().get(list.getShown().size() - 1), shown);
    }

    /** J02: the list's sync job (BgmdMainSubModelSyncTask, as the scheduler runs it) copies the member added to the main
     * model's controlled Entity dimension to the sub model, under the sub model's same-number parent, marked as synced. */
    @Test
    void syncCopiesAddedMemberToSubModel() throws Exception {
        Models.reset();
        DynamicObject main = Models.model("MAIN", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject sub = Models.save("epm_model", "number", "SUB", "shownumber", "SUB", "name", "SUB", "reporttype", "4", "parentnumber", "MAIN", "level", 2);
        DynamicObject subEntity = Models.save("epm_dimension", "model", sub, "number", "Entity", "name", "Entity", "membermodel", "epm_entitymembertree", "dseq", 0);
        DynamicObject subRoot = Models.save("epm_entitymembertree", "model", sub, "dimension", subEntity, "number", "Entity", "name", "Entity", "longnumber", "Entity", "level", 1);
        Models.save("eb_mainsubmodel_base", "number", "SUB", "mainmodel", main.getLong("id"), "controldim", true, "controlrange", "2", "controltype", "Entity");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runTask("kd.epm.eb.formplugin.sonmodel.sync.schedule.BgmdMainSubModelSyncTask",
                List.of("subModelNumberList=SUB", "syncAdd=true", "syncDelete=false", "syncModify=false"));

        DynamicObject synced = QueryServiceHelper.queryOne("epm_entitymembertree", "parent,syncstatus",
                new QFilter[] {new QFilter("model", "=", sub.getLong("id")), new QFilter("number", "=", "E1")});
        String shown = out.toString(StandardCharsets.UTF_8);
        assertEquals(subRoot.getLong("id"), synced.getLong("parent"), shown);
        assertEquals("1", synced.getString("syncstatus"), shown);
    }

    /** J02 from the list: the main model's manager adds a sub model scheme on the page tblnewsub opens (staged under the
     * main model, listed under it once refreshed; the dimension page it embeds shows the main model's members); a sync of the saved sub model is asked for in the sync dialog, which
     * returns the sub model and the options ticked, and the sync job copies the main model's new member to it. */
    @Test
    void subModelSchemeSavedFromTheListAndSyncAskedInItsDialog() throws Exception {
        Models.reset();
        DynamicObject main = Models.model("MAIN", "4", new String[][] {{"Entity", "E1"}});
        main.set("level", 1);
        main.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {main});
        DynamicObject sub = Models.save("epm_model", "number", "SUB", "shownumber", "SUB", "name", "SUB", "reporttype", "4", "parentnumber", "MAIN",
                "level", 2, "enable", true);
        DynamicObject subEntity = Models.save("epm_dimension", "model", sub, "number", "Entity", "name", "Entity", "membermodel", "epm_entitymembertree", "dseq", 0);
        Models.save("epm_entitymembertree", "model", sub, "dimension", subEntity, "number", "Entity", "name", "Entity", "longnumber", "Entity", "level", 1);
        Models.save("eb_mainsubmodel_base", "number", "SUB", "mainmodel", main.getLong("id"), "controldim", true, "controlrange", "2", "controltype", "Entity",
                "status", true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.save("bos_user", List.of("id=" + kd.bos.context.RequestContext.get().getCurrUserId() + "L,number=admin"));
        launcher.openForm("epm_mainsubmodel_list", "kd.epm.eb.formplugin.sonmodel.BgmdMainSubModelList", List.of("select:treeentryentity=0", "item:tblnewsub"));
        launcher.openBill("eb_mainsubmodel", "kd.bos.form.plugin.AbstractFormPlugin", List.of("number=SUB2", "name=Staged", "mainmodel=MAIN", "op:save"));
        // the dimension page the scheme page embeds opens on the main model, its members listed (focusing a dimension
        // needs the "dimension" parameter, which no page of the tree passes)
        FormView dimensions = launcher.openForm("eb_mainsubdimension", "kd.epm.eb.formplugin.sonmodel.MainSubModelDimension", List.of());
        FormView list = launcher.actOn("epm_mainsubmodel_list", List.of("item:tblrefresh", "expand:treeentryentity=0", "item:btn_sync",
                "select:treeentryentity=1", "item:btn_sync"));
        launcher.openForm("bgmd_submodelsync", "kd.epm.eb.formplugin.sonmodel.sync.BgmdSubModelSyncPlugin", List.of("syncAdd=true", "click:btnok"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertEquals(main.getLong("id"), QueryServiceHelper.queryOne("eb_mainsubmodel_base", "mainmodel", new QFilter[] {new QFilter("number", "=", "SUB2")})
                .getLong("mainmodel"), shown);
        assertEquals(List.of("MAIN", "SUB", "SUB2"), list.getModel().getEntryEntity("treeentryentity").stream().map(r -> r.getString("shownumber")).toList(), shown);
        assertEquals(List.of(main.getLong("id"), "Entity", "E1"), List.of(((DynamicObject) dimensions.getModel().getValue("model")).getLong("id"),
                dimensions.getModel().getEntryEntity("treeentryentity").get(0).getString("number"),
                dimensions.getModel().getEntryEntity("treeentryentity").get(1).getString("number")), shown);
        assertTrue(shown.contains("tip: 请选择一条需要同步的子体系数据。") && shown.contains("job done: kd.epm.eb.formplugin.sonmodel.sync.schedule.BgmdMainSubModelSyncTask"), shown);
        assertEquals("1", QueryServiceHelper.queryOne("epm_entitymembertree", "syncstatus",
                new QFilter[] {new QFilter("model", "=", sub.getLong("id")), new QFilter("number", "=", "E1")}).getString("syncstatus"), shown);
    }
}
