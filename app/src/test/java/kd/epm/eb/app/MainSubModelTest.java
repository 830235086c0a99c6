package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.SqlBuilder;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.part.DataModelThread;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubExportJsonService;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;

/** The main/sub model list of the bgmd app is behind the product licence; without one it does not open. */
class MainSubModelTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("epm_mainsubmodel_list", "kd.epm.eb.formplugin.sonmodel.BgmdMainSubModelList", List.of("app:bgmd"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** The main model's manager expands it in the list, selects its sub model and narrows the sub model's control to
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

    /** The list's sync job (BgmdMainSubModelSyncTask, as the scheduler runs it) copies the member added to the main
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

    /** From the list: the main model's manager asks for a new sub model without choosing the main model (refused),
     * then stages the sub model scheme SUB on the page tblnewsub opens; the dimension page it embeds opens on the main
     * model's Entity dimension, where East is ticked, then on Project, where P1 is ticked (Account is left alone); the save
     * stores the two dimensions as the sub model's controlled ones and the ticked members in the scheme, staged: the list
     * shows SUB under the main model and refuses to sync it. Its hyperlink reopens the staged scheme (the user holds the
     * list's item permission), where btnok makes the sub model from the scheme (the main model exported with the ticked members of its controlled dimensions, imported as a model under the main
     * model): the list's tree shows the model SUB under MAIN, with East but not West, P1, and Account's A1 (not narrowed). */
    @Test
    void subModelMadeFromItsStagedScheme(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("j02.txt"), String.join("\n",
                "save bos_user id=" + kd.bos.context.RequestContext.get().getCurrUserId() + "L,number=admin,name=Admin",
                "save epm_model number=MAIN,shownumber=MAIN,name=Main,reporttype=4,level=1,enable=true",
                "save epm_modelperm model=MAIN,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,creator=admin",
                "save perm_userperm user=" + kd.bos.context.RequestContext.get().getCurrUserId() + "L,org=0L,dimtype=DIM_NULL,entryentity[0].bizapp=eb,"
                        + "entryentity[0].entitytype=epm_mainsubmodel_list,entryentity[0].permitem=4715a0df000000ac",
                "save epm_dimension model=@epm_model:MAIN,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0,issysdimension=true",
                "save epm_entitymembertree model=@epm_model:MAIN,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:MAIN,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,longnumber=Entity!E1,level=2,isleaf=true,dseq=1",
                "save epm_entitymembertree model=@epm_model:MAIN,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E2,name=West,longnumber=Entity!E2,level=2,isleaf=true,dseq=2",
                "save epm_dimension model=@epm_model:MAIN,number=Account,name=Account,shortnumber=Account,membermodel=epm_accountmembertree,dseq=1,issysdimension=true",
                "save epm_accountmembertree model=@epm_model:MAIN,dimension=@epm_dimension:Account,number=Account,name=Account,longnumber=Account,level=1",
                "save epm_accountmembertree model=@epm_model:MAIN,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A1,name=Sales,longnumber=Account!A1,level=2,isleaf=true",
                "save epm_dimension model=@epm_model:MAIN,number=Project,name=Project,shortnumber=Project,membermodel=epm_userdefinedmembertree,dseq=2",
                "save epm_userdefinedmembertree model=@epm_model:MAIN,dimension=@epm_dimension:Project,number=Project,name=Project,longnumber=Project,level=1",
                "save epm_userdefinedmembertree model=@epm_model:MAIN,dimension=@epm_dimension:Project,parent=@epm_userdefinedmembertree:Project,number=P1,name=Plant,longnumber=Project!P1,level=2,isleaf=true",
                "form epm_mainsubmodel_list kd.epm.eb.formplugin.sonmodel.BgmdMainSubModelList item:tblnewsub select:treeentryentity=0 item:tblnewsub",
                "bill eb_mainsubmodel kd.epm.eb.formplugin.sonmodel.MainSubModelPlugin number=SUB name=Sub mainmodel=MAIN",
                "form eb_mainsubdimension kd.epm.eb.formplugin.sonmodel.MainSubModelDimension select:treeentryentity=0;1 cell:treeentryentity=1"
                        + " node:dimtree=${@epm_dimension:Project} select:treeentryentity=0;1 cell:treeentryentity=1",
                "on eb_mainsubmodel op:save",
                "on epm_mainsubmodel_list item:tblrefresh expand:treeentryentity=0 select:treeentryentity=1 item:btn_sync link:shownumber=1",
                "bill eb_mainsubmodel kd.epm.eb.formplugin.sonmodel.MainSubModelPlugin",
                "form eb_mainsubdimension kd.epm.eb.formplugin.sonmodel.MainSubModelDimension",
                "on eb_mainsubmodel click:btnok",
                "on epm_mainsubmodel_list item:tblrefresh expand:treeentryentity=0",
                "on epm_mainsubmodel_list select:treeentryentity=0 item:tblnewsub")).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("view epm_mainsubmodel_list tip: 请选择一条执行数据。"), shown);
        assertTrue(shown.contains("view epm_mainsubmodel_list tip: 该体系是暂存状态，不能进行体系同步。"), shown);
        DynamicObject scheme = QueryServiceHelper.queryOne("eb_mainsubmodel_base", "mainmodel.number,controlrange,controltype,status",
                new QFilter[] {new QFilter("number", "=", "SUB")});
        assertTrue(shown.contains("view epm_mainsubmodel_list form opened: eb_mainsubmodel {isSave=false"), shown);
        assertEquals(List.of("MAIN", "2", "Entity,Project", true), List.of(scheme.getString("mainmodel.number"),
                scheme.getString("controlrange"), scheme.getString("controltype"), scheme.getBoolean("status")), shown);
        DynamicObject sub = QueryServiceHelper.queryOne("epm_model", "id,name,parentnumber,level", new QFilter[] {new QFilter("shownumber", "=", "SUB")});
        assertEquals(List.of("Sub", "MAIN", 2), List.of(sub.getString("name"), sub.getString("parentnumber"), sub.getInt("level")), shown);
        String lastList = shown.substring(shown.lastIndexOf("model: epm_mainsubmodel_list"));
        assertTrue(lastList.contains("shownumber=MAIN") && lastList.contains("model=" + sub.getLong("id") + ", shownumber=SUB"), lastList);
        long subId = sub.getLong("id");
        assertEquals(List.of(true, false, true, true), List.of(
                QueryServiceHelper.exists("epm_entitymembertree", new QFilter[] {new QFilter("model", "=", subId), new QFilter("number", "=", "E1")}),
                QueryServiceHelper.exists("epm_entitymembertree", new QFilter[] {new QFilter("model", "=", subId), new QFilter("number", "=", "E2")}),
                QueryServiceHelper.exists("epm_userdefinedmembertree", new QFilter[] {new QFilter("model", "=", subId), new QFilter("number", "=", "P1")}),
                QueryServiceHelper.exists("epm_accountmembertree", new QFilter[] {new QFilter("model", "=", subId), new QFilter("number", "=", "A1")})), shown);
        DynamicObject east = QueryServiceHelper.queryOne("epm_entitymembertree", "parent.number,dimension.number,dimension.model.id",
                new QFilter[] {new QFilter("model", "=", subId), new QFilter("number", "=", "E1")});
        assertEquals(List.of("Entity", "Entity", subId), List.of(east.getString("parent.number"), east.getString("dimension.number"),
                east.getLong("dimension.model.id")), shown);
        // a staged row shown in the list leaves the saved main model saved: it takes a second sub model
        assertTrue(shown.substring(shown.lastIndexOf("> on epm_mainsubmodel_list")).contains("form opened: eb_mainsubmodel {isSave=true"), shown);
    }

    /** A sub model stored with control on, no range and the control type Entity: the dialog shows part_dim with the
     * type Entity loaded, so btnok without changes saves part_dim and Entity. */
    @Test
    void dimControlWithoutRangeLoadsItsType() throws Exception {
        Models.reset();
        DynamicObject main = Models.model("MAIN", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}});
        main.set("level", 1);
        main.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {main});
        Models.save("epm_model", "number", "SUB", "shownumber", "SUB", "name", "SUB", "reporttype", "4", "parentnumber", "MAIN", "level", 2, "enable", true);
        Models.save("eb_mainsubmodel_base", "number", "SUB", "mainmodel", main.getLong("id"), "controldim", true, "controltype", "Entity");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.openForm("epm_mainsubmodel_list", "kd.epm.eb.formplugin.sonmodel.BgmdMainSubModelList",
                List.of("expand:treeentryentity=0", "select:treeentryentity=1", "item:btn_dimcontrol"));
        launcher.openForm("eb_mainsub_dimcontrol", "kd.epm.eb.formplugin.sonmodel.BgmdMainSubDimControlPlugin", List.of("click:btnok"));

        DynamicObject saved = QueryServiceHelper.queryOne("eb_mainsubmodel_base", "controlrange,controltype",
                new QFilter[] {new QFilter("number", "=", "SUB")});
        assertEquals(List.of("2", "Entity"), java.util.Arrays.asList(saved.getString("controlrange"), saved.getString("controltype")), out.toString(StandardCharsets.UTF_8));
    }

    /** A partial main/sub export narrows the saved member selections to those of the members its scheme picked. */
    @Test
    void partialExportKeepsTheSelectionsOfThePickedMembers() {
        MainSubModelPoJo scheme = new MainSubModelPoJo();
        scheme.getUpDimensionMap().put("Entity", SerializationUtils.serializeToBase64(new HashMap<>(Map.of("Entity", new HashSet<>(Set.of(7L))))));
        DataModelExportParam param = new DataModelExportParam();
        param.setExportType(OutputTypeEnum.MAINSUB_PARTIAL);
        SqlBuilder sql = new SqlBuilder().append("select * from t_eb_membersaveselect where 1 = 1");
        new DMMainSubExportJsonService(scheme) {
            {
                setDmParam(param);
                getTableFilter("t_eb_membersaveselect", sql);
            }
        };

        assertEquals("select * from t_eb_membersaveselect where 1 = 1 and fmemberid IN (?) [7]", sql.getSQL() + " " + List.of(sql.getParams()));
    }

    /** An import file whose model form cannot be read fails the import's table lookup instead of leaving its tables out. */
    @Test
    void tableLookupFailsWhenAFormCannotBeRead() {
        com.alibaba.fastjson.JSONObject file = com.alibaba.fastjson.JSON.parseObject("{\"epm_model\":\"x\","
                + "\"epm_dimension\":{\"t_eb_dimension\":[{\"columns\":[\"FID\"]}]}}");

        org.junit.jupiter.api.Assertions.assertThrows(kd.bos.exception.KDBizException.class,
                () -> DataModelThread.getInstance().getTableEntitys(file));
    }
}
