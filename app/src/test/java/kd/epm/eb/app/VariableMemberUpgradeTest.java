/*
 * Calls the variable list plug-in's upgrade item directly on a plain FormView, without the
 * Launcher, and checks the period variables that result. A model with a BudgetPeriod dimension
 * gets one year variable with offset -1. Two clicks of updatevar check the first-run message and
 * the repeat message. The numbers helper lists variable numbers matching a filter, sorted by
 * number.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.rulemanage.variable.VariableManagerList;

/** The variable upgrade button reaches "VariableMemberUpgradeService": a year variable with no members gets its half-years, quarters and months, once. */
class VariableMemberUpgradeTest {

    @Test
    void aYearVariableGetsItsPeriodMembersOnce() {
        Models.reset();
        DynamicObject model = Models.model("VU", "4", new String[][] {{"BudgetPeriod", "FY2024"}});
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("number", "=", "BudgetPeriod").toArray());
        // The year variable uses group type 2 and offset -1, and the twelve month variables
        // counted below must carry the same offset.
        DynamicObject year = Models.save("eb_periodvariable", "model", model.getLong("id"), "dimension", dimension.getLong("id"),
                "number", "@LastY01", "name", "LastY01", "grouptype", "2", "offset", -1);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_periodvariable");
        FormView view = new FormView(parameter);
        VariableManagerList plugin = new VariableManagerList();
        plugin.setView(view);

        // The second click must find the work already done. It shows a different message, and the
        // counts below show nothing was created twice.
        plugin.itemClick(new ItemClickEvent(this, "updatevar", "updatevar"));
        plugin.itemClick(new ItemClickEvent(this, "updatevar", "updatevar"));

        assertEquals(List.of("success: 升级成功", "success: 已经升级完成，无需再次升级"), view.getShown());
        // Exactly one year-type row under group 2 means the upgrade added no second year variable.
        assertEquals(1, QueryServiceHelper.query("eb_periodvariable", "id",
                new QFilter("grouptype", "=", "2").and("periodtype", "=", "0").toArray()).size(), "the year group lists it");
        // parentid is stored as text, so the year's id is compared as a string. The year's direct
        // children must be exactly its two half-years.
        assertEquals(List.of("@LastY01.HF1", "@LastY01.HF2"), numbers(new QFilter("parentid", "=", String.valueOf(year.getLong("id")))));
        assertEquals(12, numbers(new QFilter("periodtype", "=", "3").and("offset", "=", -1)).size());
    }

    /**
     * The fourth query argument orders the rows by number, which makes the list comparison above
     * independent of insert order.
     */
    private static List<String> numbers(QFilter filter) {
        return QueryServiceHelper.query("eb_periodvariable", "number", filter.toArray(), "number").stream()
                .map(row -> row.getString("number")).collect(Collectors.toList());
    }
}
