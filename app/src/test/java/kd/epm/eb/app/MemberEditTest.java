package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** A member added under the root in the dimension manager is saved from its edit form, under that root. */
class MemberEditTest {

    @Test
    void aMemberAddedInTheManagerIsSavedUnderItsParent() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("M1", "4", new String[][] {{"Entity", "E1"}});
        model.set("startfy", 28);
        model.set("beginperiod", 1);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {model});
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        launcher.openForm("epm_dimensionmanager", "kd.epm.eb.formplugin.dimension.DimensionManagerList", List.of("param:model=" + model.getPkValue() + "L",
                "node:dimtree=" + dimension("Entity"), "expand:treeentryentity=0", "select:treeentryentity=1", "item:btn_addmember"));
        launcher.openBill("epm_entitymembertree", "kd.epm.eb.formplugin.memberedit.EntityMemberEdit", List.of("number=E3", "name=North", "op:save"));

        DynamicObject saved = QueryServiceHelper.queryOne("epm_entitymembertree", "parent.number,level,model,longnumber,parent.isleaf",
                new QFilter("number", "=", "E3").toArray());
        assertNotNull(saved);
        assertEquals("E1", saved.getString("parent.number"));
        assertEquals(3, saved.getInt("level"));
        assertEquals("Entity!E1!E3 false", saved.getString("longnumber") + " " + saved.getBoolean("parent.isleaf"));
    }

    /** The budget periods' start date is refused while the non-standard fiscal year switch is off; with it on the confirmed
     * date is written to the periods and the manager is told. */
    @Test
    void startDateIsRefusedWhileTheSwitchIsOffAndOtherwiseMovesThePeriods() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("BP", "4", new String[][] {{"Entity", "E1"}});
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        launcher.save("epm_dimension", List.of("model=BP,number=BudgetPeriod,name=BudgetPeriod,shortnumber=BP,membermodel=epm_bperiodmembertree,dseq=1"));
        launcher.save("epm_bperiodmembertree", List.of("model=BP,dimension=" + dimension("BudgetPeriod") + ",number=BudgetPeriod,name=BudgetPeriod,level=1"));
        launcher.save("epm_bperiodmembertree", List.of("model=BP,dimension=" + dimension("BudgetPeriod") + ",parent=BudgetPeriod,number=FY2024,name=FY2024,"
                + "level=2,startdate=2024-04-01"));
        List<String> open = List.of("param:model=" + model.getPkValue() + "L", "node:dimtree=" + dimension("BudgetPeriod"), "item:btn_modifystartdate");
        String manager = "kd.epm.eb.formplugin.dimension.DimensionManagerList";
        String startDate = "kd.epm.eb.formplugin.memberedit.BudgetPeriodStartDateModify";

        launcher.openForm("epm_dimensionmanager", manager, open);
        FormView refused = launcher.openForm("eb_modifybp_startdate", startDate, List.of("startyear=2024-05-01", "click:btn_save"));
        DB.execute(null, "insert into t_eb_param_setting(fid, fnodeid, fmodelid, fparams) values(1, '15', ?, ?)",
                model.getPkValue(), "{\"perioduserdefine\":true}");
        FormView managerView = launcher.openForm("epm_dimensionmanager", manager, open);
        launcher.openForm("eb_modifybp_startdate", startDate, List.of("startyear=2024-05-01", "click:btn_save", "confirm:btn_save=Yes"));

        assertTrue(refused.getShown().get(0).contains("'启用非标财年模式控制'开关已关闭，不允许修改"), refused.getShown().toString());
        assertTrue(managerView.getShown().contains("success: 修改成功。"), managerView.getShown().toString());
        assertEquals(Timestamp.valueOf("2024-05-01 00:00:00") + " " + Timestamp.valueOf("2025-04-30 23:59:59"),
                DB.query(null, "select fstartdate, fenddate from t_eb_structofbperiod where fnumber = 'FY2024'",
                        null, rs -> rs.next() ? rs.getTimestamp(1) + " " + rs.getTimestamp(2) : null));
    }

    /** From the start: the manager's number link of E2 opens its edit page on E2 (the pk its opener names), which renames it;
     * E1's saved without a parent is refused. */
    @Test
    void theMemberOpenedFromTheManagersLinkIsEdited(@TempDir Path dir) throws Exception {
        Models.reset();
        String manager = "kd.epm.eb.formplugin.dimension.DimensionManagerList param:model=${@epm_model:M1}L node:dimtree=${@epm_dimension:Entity} "
                + "expand:treeentryentity=0 link:number=";
        String edit = "bill epm_entitymembertree kd.epm.eb.formplugin.memberedit.EntityMemberEdit ";
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("edit.txt"), model("form epm_dimensionmanager "
                + manager + "2", edit + "name=Westside op:save", "form epm_dimensionmanager " + manager + "1", edit + "parent= op:save")).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("tip: 上级成员不存在，请检查。"), printed);
        assertEquals("[E1 East Entity, E2 Westside Entity]", QueryServiceHelper.query("epm_entitymembertree", "number,name,parent.number",
                new QFilter("level", "=", 2).toArray()).stream().map(m -> m.getString("number") + " " + m.getString("name") + " "
                + m.getString("parent.number")).toList().toString(), printed);
    }

    /** From the start: clearing the outer-org flag of E3, an org used in an offset entry, is refused and E3 stays an outer org. */
    @Test
    void outerOrgFlagOfAnOrgUsedInOffsetEntriesIsKept(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("outer.txt"), model(
                "save epm_entitymembertree model=@epm_model:M1,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,level=2,number=E3,"
                + "name=North,longnumber=Entity!E3,isouterorg=true",
                "save eb_offsetentry number=OE1,entryentity[0].myorg=${@epm_entitymembertree:E3}L",
                "form epm_dimensionmanager kd.epm.eb.formplugin.dimension.DimensionManagerList param:model=${@epm_model:M1}L "
                + "node:dimtree=${@epm_dimension:Entity} expand:treeentryentity=0 link:number=3",
                "bill epm_entitymembertree kd.epm.eb.formplugin.memberedit.EntityMemberEdit isouterorg=false op:save")).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("error: 该组织节点已在抵销分录中使用，不允许修改往来组织属性。"), printed);
        assertTrue(QueryServiceHelper.queryOne("epm_entitymembertree", "isouterorg", new QFilter("number", "=", "E3").toArray())
                .getBoolean("isouterorg"), printed);
    }

    /** From the start: the change type upgrade of a model without the EBChanges member fails and is rolled back; it says so. */
    @Test
    void aFailedChangeTypeUpgradeIsReportedAsFailed(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("upgrade.txt"), model(
                "save epm_dimension model=@epm_model:M1,number=ChangeType,name=ChangeType,shortnumber=CT,membermodel=epm_changetypemembertree,dseq=1,"
                + "issysdimension=true",
                "save epm_changetypemembertree model=@epm_model:M1,dimension=@epm_dimension:ChangeType,number=ChangeType,name=ChangeType,"
                + "longnumber=ChangeType,level=1",
                "bill epm_changetypemembertree kd.epm.eb.formplugin.memberedit.ChangeTypeMemberEdit param:model=${@epm_model:M1}L "
                + "param:dimensionId=${@epm_dimension:ChangeType}L param:id=${@epm_changetypemembertree:ChangeType} item:up")).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("error: 升级失败") && !printed.contains("success: 升级成功"), printed);
    }

    /** From the start: the org batch adjustment (the model's base view preselected) refuses moving E1 under its own parent, then
     * moves E1 and E2 under E3 (its trees read back from the page cache between requests) and submits. */
    @Test
    void orgsAreMovedInBatch(@TempDir Path dir) throws Exception {
        String member = "${@epm_entitymembertree:";
        String printed = adjust(dir, member + "Entity} click:btnmove check:lefttree=" + member + "E2} node:righttree=" + member + "E3} click:btnmove "
                + "click:btnsubmit confirm:callBack_submit=Yes");

        assertTrue(printed.contains("tip: 移动的成员不能移动到当前成员的父成员的下级。"), printed);
        assertEquals("[E1 Entity!E3!E1 E3, E2 Entity!E3!E2 E3]", QueryServiceHelper.query("epm_entitymembertree", "number,longnumber,parent.number",
                new QFilter("level", "=", 3).toArray()).stream().map(m -> m.getString("number") + " " + m.getString("longnumber") + " "
                + m.getString("parent.number")).sorted().toList().toString(), printed);
    }

    /** The org batch adjustment with a move not yet submitted: opening its view picker asks whether to drop the move and
     * does not open the list, so the move stays unless the user answers yes. */
    @Test
    void theViewPickerAsksFirstWhenAMoveIsPending(@TempDir Path dir) throws Exception {
        Models.reset();
        String member = "${@epm_entitymembertree:";
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        launcher.runFile(Files.write(dir.resolve("pending.txt"), model("save epm_entitymembertree "
                + "model=@epm_model:M1,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,level=2,number=E3,name=North,longnumber=Entity!E3",
                "save eb_dimensionview model=@epm_model:M1,dimension=@epm_dimension:Entity,number=BASE,name=Base,source=1",
                "form epm_dimensionmanager kd.epm.eb.formplugin.dimension.DimensionManagerList param:model=${@epm_model:M1}L node:dimtree=${@epm_dimension:Entity} "
                + "item:btn_adjustorg", "form eb_entityadjust kd.epm.eb.formplugin.dimension.EntityAdjustPlugin check:lefttree=" + member + "E1} node:righttree="
                + member + "E3} click:btnmove")).toString());
        FormView view = launcher.actOn("eb_entityadjust", List.of());
        kd.epm.eb.formplugin.dimension.EntityAdjustPlugin plugin = new kd.epm.eb.formplugin.dimension.EntityAdjustPlugin();
        plugin.setView(view);
        kd.bos.form.field.events.BeforeF7SelectEvent picker = new kd.bos.form.field.events.BeforeF7SelectEvent(view.getControl("view"), 0, null);

        plugin.beforeF7Select(picker);

        assertTrue(picker.isCancel() && view.getShown().stream().anyMatch(s -> s.contains("当前视图有成员移动记录")), view.getShown().toString());
    }

    /** From the start: clearing the org adjustment's view field puts the view back and keeps the move made before it, which
     * the submit then makes. */
    @Test
    void clearingTheViewKeepsThePendingMoves(@TempDir Path dir) throws Exception {
        String printed = adjust(dir, "${@epm_entitymembertree:E3} click:btnmove view= click:btnsubmit confirm:callBack_submit=Yes");

        assertEquals("[E1 E3]", movedUnder(), printed);
    }

    /** From the start: a pending move dropped at the view picker's question (the picker then closed without a new view) leaves
     * trees that take the next move: E1, moved under E3 first, is moved under E2. */
    @Test
    void aMoveAfterDroppingThePendingOnesWorks(@TempDir Path dir) throws Exception {
        String printed = adjust(dir, "${@epm_entitymembertree:E3} click:btnmove confirm:callBack_switchF7=Yes node:righttree=${@epm_entitymembertree:E2} "
                + "click:btnmove click:btnsubmit confirm:callBack_submit=Yes");

        assertEquals("[E1 E2]", movedUnder(), printed);
    }

    /** Runs from the start the model with E3 and its base view, opens the org adjustment from the dimension manager, ticks E1
     * in the left tree and does the actions that follow; returns what was printed. */
    private static String adjust(Path dir, String rightNodeAndActions) throws Exception {
        Models.reset();
        String member = "${@epm_entitymembertree:";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("adjust.txt"), model("save epm_entitymembertree "
                + "model=@epm_model:M1,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,level=2,number=E3,name=North,longnumber=Entity!E3",
                "save eb_dimensionview model=@epm_model:M1,dimension=@epm_dimension:Entity,number=BASE,name=Base,source=1",
                "form epm_dimensionmanager kd.epm.eb.formplugin.dimension.DimensionManagerList param:model=${@epm_model:M1}L node:dimtree=${@epm_dimension:Entity} "
                + "item:btn_adjustorg", "form eb_entityadjust kd.epm.eb.formplugin.dimension.EntityAdjustPlugin check:lefttree=" + member + "E1} node:righttree="
                + rightNodeAndActions)).toString());
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The members at level 3, each with its parent. */
    private static String movedUnder() {
        return QueryServiceHelper.query("epm_entitymembertree", "number,parent.number", new QFilter("level", "=", 3).toArray())
                .stream().map(m -> m.getString("number") + " " + m.getString("parent.number")).sorted().toList().toString();
    }

    /** From the start: an org moved in batch with the model's base view preselected takes its child along: the child's long
     * number follows its new path. */
    @Test
    void anOrgMovedInBatchTakesItsChildAlong(@TempDir Path dir) throws Exception {
        Models.reset();
        String member = "${@epm_entitymembertree:";
        String save = "save epm_entitymembertree model=@epm_model:M1,dimension=@epm_dimension:Entity,";
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("child.txt"), model(
                save + "parent=@epm_entitymembertree:Entity,level=2,number=E3,name=North,longnumber=Entity!E3",
                save + "parent=@epm_entitymembertree:E1,level=3,number=E11,name=EastA,longnumber=Entity!E1!E11",
                "save eb_dimensionview model=@epm_model:M1,dimension=@epm_dimension:Entity,number=BASE,name=Base,source=1",
                "form epm_dimensionmanager kd.epm.eb.formplugin.dimension.DimensionManagerList param:model=${@epm_model:M1}L node:dimtree=${@epm_dimension:Entity} "
                + "item:btn_adjustorg", "form eb_entityadjust kd.epm.eb.formplugin.dimension.EntityAdjustPlugin check:lefttree=" + member + "E1} node:righttree="
                + member + "E3} click:btnmove click:btnsubmit confirm:callBack_submit=Yes")).toString());

        DynamicObject child = QueryServiceHelper.queryOne("epm_entitymembertree", "longnumber,level", new QFilter("number", "=", "E11").toArray());
        assertEquals("Entity!E3!E1!E11 4", child.getString("longnumber") + " " + child.getInt("level"), out.toString(StandardCharsets.UTF_8));
    }

    /** The commands saving a model M1 with its Entity dimension, members E1 (East) and E2 (West) and the user managing it, then those given. */
    static List<String> model(String... commands) {
        List<String> lines = new ArrayList<>(List.of("save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M1,shownumber=M1,name=M1,reporttype=4,datasource=@epm_datasource:ds,startfy=28,beginperiod=1",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:M1,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1",
                "save epm_dimension model=@epm_model:M1,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0,issysdimension=true",
                "save epm_entitymembertree model=@epm_model:M1,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1"));
        for (String member : new String[] {"E1,name=East,longnumber=Entity!E1", "E2,name=West,longnumber=Entity!E2"}) {
            lines.add("save epm_entitymembertree model=@epm_model:M1,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,level=2,number=" + member);
        }
        lines.addAll(List.of(commands));
        return lines;
    }

    private static Object dimension(String number) {
        return QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("number", "=", number).toArray()).get("id");
    }
}
