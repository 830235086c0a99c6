/*
 * Drives RuleAggregatePlugin directly rather than through the Launcher. It builds a model with
 * BudgetPeriod FY2024 and Entity E1 and stores one bgmd_datalock row for that model. It then binds
 * the plugin to a FormView for eb_ruleaggregate and answers Yes to the btn_updatedatalock message
 * box through confirmCallBack. Finally it expects exactly one bgmd_datalockcase of the model,
 * named after the year, with one t_eb_memberquoteentry row pointing at it.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.utils.RuleAggregatePlugin;

/** The data lock upgrade of RuleAggregatePlugin reaches "DataLockUpgradeImpl": old locks of the model become a lock case. */
class DataLockUpgradeTest {

    @Test
    void anOldLockBecomesALockCaseOfTheModel() {
        Models.reset();
        DynamicObject model = Models.model("DL", "4", new String[][] {{"BudgetPeriod", "FY2024"}, {"Entity", "E1"}});
        // The lock's year column holds a member id, not a number, so the FY2024 member is looked
        // up in epm_budgetperiodmembertree after the model is built.
        DynamicObject year = QueryServiceHelper.queryOne("epm_budgetperiodmembertree", "id", new QFilter("number", "=", "FY2024").toArray());
        Models.save("bgmd_datalock", "model", model.getLong("id"), "year", year.getLong("id"), "entity", "E1", "periodinteger", 0);
        RuleAggregatePlugin plugin = new RuleAggregatePlugin();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_ruleaggregate");
        // The view must be set first, because the next line reads the model through the plugin.
        plugin.setView(new FormView(parameter));
        plugin.getModel().setValue("model", model);

        plugin.confirmCallBack(new MessageBoxClosedEvent(plugin.getView(), "btn_updatedatalock", MessageBoxResult.Yes));

        DynamicObjectCollection cases = QueryServiceHelper.query("bgmd_datalockcase", "id,name", new QFilter("model", "=", model.getLong("id")).toArray());
        assertEquals(1, cases.size());
        assertEquals("FY2024", cases.get(0).getString("name"));
        // Plain SQL keyed on fsourceid, the new case's id; a missing row reads as 0 and fails.
        assertEquals(1L, (long) DB.<Long>query(null, "select count(*) from t_eb_memberquoteentry where fsourceid = " + cases.get(0).getLong("id"),
                rs -> rs.next() ? rs.getLong(1) : 0L), "the case records the year member it uses");
    }
}
