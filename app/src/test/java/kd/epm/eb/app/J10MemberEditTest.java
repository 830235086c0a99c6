/*
 * Two tests on member editing started from DimensionManagerList. The first sets startfy and
 * beginperiod on model M1, selects the Entity root, clicks add, and saves E3 in the
 * EntityMemberEdit bill. E3 must then be found under that root. The second adds a BudgetPeriod
 * dimension whose FY2024 starts 2024-04-01 and opens the start date dialog twice with the same
 * actions. The first attempt has no parameter row and is refused. The second follows an inserted
 * t_eb_param_setting row for node 15 with perioduserdefine true, and must succeed and move the
 * period's dates.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J10: a member added under the root in the dimension manager is saved from its edit form, under that root. */
class J10MemberEditTest {

    @Test
    void aMemberAddedInTheManagerIsSavedUnderItsParent() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("M1", "4", new String[][] {{"Entity", "E1"}});
        model.set("startfy", 28);
        model.set("beginperiod", 1);
        // Saved again so the values set above are stored, not only held on the in-memory object.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {model});
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        // Row 0 of treeentryentity is the Entity root, which is the parent the new member must
        // get.
        launcher.openForm("epm_dimensionmanager", "kd.epm.eb.formplugin.dimension.DimensionManagerList", List.of("param:model=" + model.getPkValue() + "L",
                "node:dimtree=" + dimension("Entity"), "select:treeentryentity=0", "item:btn_addmember"));
        launcher.openBill("epm_entitymembertree", "kd.epm.eb.formplugin.memberedit.EntityMemberEdit", List.of("number=E3", "name=North", "op:save"));

        DynamicObject saved = QueryServiceHelper.queryOne("epm_entitymembertree", "parent.number,level,model", new QFilter("number", "=", "E3").toArray());
        assertNotNull(saved);
        assertEquals("Entity", saved.getString("parent.number"));
        // Together with parent number Entity, level 2 places E3 directly under the root.
        assertEquals(2, saved.getInt("level"));
    }

    /** J10: the budget periods' start date is refused while the non-standard fiscal year switch is off; with it on the confirmed
     * date is written to the periods and the manager is told. */
    @Test
    void startDateIsRefusedWhileTheSwitchIsOffAndOtherwiseMovesThePeriods() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("BP", "4", new String[][] {{"Entity", "E1"}});
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        launcher.save("epm_dimension", List.of("model=BP,number=BudgetPeriod,name=BudgetPeriod,shortnumber=BP,membermodel=epm_bperiodmembertree,dseq=1"));
        // Root at level 1; FY2024 below it at level 2 with its own start date.
        launcher.save("epm_bperiodmembertree", List.of("model=BP,dimension=" + dimension("BudgetPeriod") + ",number=BudgetPeriod,name=BudgetPeriod,level=1"));
        launcher.save("epm_bperiodmembertree", List.of("model=BP,dimension=" + dimension("BudgetPeriod") + ",parent=BudgetPeriod,number=FY2024,name=FY2024,"
                + "level=2,startdate=2024-04-01"));
        // Both attempts use this same list, so the only difference between them is the parameter
        // row inserted below.
        List<String> open = List.of("param:model=" + model.getPkValue() + "L", "node:dimtree=" + dimension("BudgetPeriod"), "item:btn_modifystartdate");
        String manager = "kd.epm.eb.formplugin.dimension.DimensionManagerList";
        String startDate = "kd.epm.eb.formplugin.memberedit.BudgetPeriodStartDateModify";

        launcher.openForm("epm_dimensionmanager", manager, open);
        FormView refused = launcher.openForm("eb_modifybp_startdate", startDate, List.of("startyear=2024-05-01", "click:btn_save"));
        // Node '15' with perioduserdefine true is the member F7 parameter that the switch check
        // reads for this model.
        DB.execute(null, "insert into t_eb_param_setting(fid, fnodeid, fmodelid, fparams) values(1, '15', ?, ?)",
                model.getPkValue(), "{\"perioduserdefine\":true}");
        FormView managerView = launcher.openForm("epm_dimensionmanager", manager, open);
        // This time the save is confirmed with Yes; the success tip is read from the manager view
        // reopened just before, not from the dialog.
        launcher.openForm("eb_modifybp_startdate", startDate, List.of("startyear=2024-05-01", "click:btn_save", "confirm:btn_save=Yes"));

        // get(0): the refusal must be the first thing the dialog shows.
        assertTrue(refused.getShown().get(0).contains("'启用非标财年模式控制'开关已关闭，不允许修改"), refused.getShown().toString());
        assertTrue(managerView.getShown().contains("success: 修改成功。"), managerView.getShown().toString());
        // A start of 2024-05-01 gives one year ending 2025-04-30 23:59:59, the last second before
        // the next year would start.
        assertEquals(Timestamp.valueOf("2024-05-01 00:00:00") + " " + Timestamp.valueOf("2025-04-30 23:59:59"),
                DB.query(null, "select fstartdate, fenddate from t_eb_structofbperiod where fnumber = 'FY2024'",
                        null, rs -> rs.next() ? rs.getTimestamp(1) + " " + rs.getTimestamp(2) : null));
    }

    private static Object dimension(String number) {
        // Filters by number only, so exactly one dimension with that number must exist among the
        // saved rows; otherwise queryOne may return any one of them.
        return QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("number", "=", number).toArray()).get("id");
    }
}
