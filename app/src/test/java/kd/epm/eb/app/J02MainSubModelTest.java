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
}
