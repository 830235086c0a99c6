/*
 * Tests rule execution on an OLAP cube named CS. Each test resets models, builds CS with Entity
 * and Account members, allocates a rule catalog to template id 77 and saves rules into it. Values
 * are written with cell(entity, account, value). Rules are then run either through Report.save,
 * which calls the inherited executeAggRuleAndFormula, or through
 * BizRuleExecStarter.execBizRuleWhenOpen. Results are read back with cell(entity, account). sign()
 * must be applied to every member a rule names before running. The template id 77 ties the
 * allocation entity to the TemplateModel the Report returns.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.budget.formplugin.report.AbstractMultiReportPlugin;
import kd.epm.eb.common.ebComputing.bizrule.BizRuleExecParam;
import kd.epm.eb.common.ebComputing.util.OlapQueryHelper;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.ebBusiness.computing.BizRuleExecStarter;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;

/**
 * Saving a BG report runs, through "CalcService", the enabled rules allocated to the report's template on the
 * model's cube (a rule's formula computes a cell from other cells, agg(...) a parent member from its children by
 * their signs); a disabled rule is not run.
 */
class CalcServiceTest {

    @Test
    void savingRunsTheEnabledRulesOfTheTemplate() {
        Models.reset();
        DynamicObject model = Models.model("CS", "4", new String[][] {{"Entity", "E1", "E2"}, {"Account", "A1", "A2", "A3"}});
        DynamicObject catalog = Models.save("eb_bizrulecatalog", "number", "C1", "model", model);
        // The allocation uses template id 77, the same id set on the TemplateModel below; with any
        // other id no rule would be found for the report.
        Models.save("eb_brallocateentity", "template", 77L, "catalog", catalog, "execseq", 1, "model", model);
        // Saved with status "0", so the first save must leave E1/A3 empty.
        DynamicObject rule = Models.save("eb_bizruleentity", "catalog", catalog, "status", "0", "executeseq", 1,
                "content", "run(Entity.In('E1'), \"v('Account@A3')=v('Account@A1')+v('Account@A2')\");");
        // the outline reads the members the rules name: each needs an aggregation sign ("2" is -) and a storage type
        sign("epm_entitymembertree", "Entity", "1");
        sign("epm_entitymembertree", "E1", "1");
        sign("epm_entitymembertree", "E2", "2");
        sign("epm_accountmembertree", "Account", "1");
        // The starting cells are E1: A1=1, A2=2 and E2: A3=5; E2's A3 only matters for the
        // aggregation later.
        cell("E1", "A1", 1);
        cell("E1", "A2", 2);
        cell("E2", "A3", 5);
        TemplateModel template = new TemplateModel();
        template.setId(77L);
        template.setModelId((Long) model.getPkValue());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_reportprocess");
        FormView view = new FormView(parameter);
        Report report = new Report(template);
        report.setView(view);
        // The model id is put in the page cache as a string, next to the template the plug-in
        // receives.
        report.getPageCache().put("KEY_MODEL_ID", String.valueOf(model.getPkValue()));
        BizRuleExecParam param = new BizRuleExecParam("CS");
        // The custom parameter limits Entity to E1 for this run.
        param.setEBCustormParam(Map.of("Entity", Set.of("E1")));

        report.save(param);
        // No shown messages means execution raised no error dialog.
        assertEquals(0, view.getShown().size(), view.getShown().toString());
        // A null result comes from the read finding no row, which confirms the disabled rule wrote
        // nothing.
        assertNull(cell("E1", "A3"));

        rule.set("status", "1");
        SaveServiceHelper.save(new DynamicObject[] {rule});
        // The new agg rule has execution sequence 2, so it runs after the formula rule and sees
        // its result.
        Models.save("eb_bizruleentity", "catalog", catalog, "status", "1", "executeseq", 2, "content", "agg(Account.In('A3'), \"Entity@Entity\");");
        report.save(param);
        assertEquals(0, view.getShown().size(), view.getShown().toString());
        // The formula gives E1/A3 = 1 + 2 = 3.
        assertEquals("3", String.valueOf(cell("E1", "A3")));
        // The agg over Entity's children adds E1 (sign 1) and subtracts E2 (sign 2): 3 − 5 = −2.
        assertEquals("-2", String.valueOf(cell("Entity", "A3")));
    }

    @Test
    void aScopeListWithSpacesRunsOnEachOfItsMembers() {
        Models.reset();
        DynamicObject model = Models.model("CS", "4", new String[][] {{"Entity", "E1", "E2"}, {"Account", "A1", "A2", "A3"}});
        DynamicObject catalog = Models.save("eb_bizrulecatalog", "number", "C1", "model", model);
        Models.save("eb_brallocateentity", "template", 77L, "catalog", catalog, "execseq", 1, "model", model);
        // The scope is written as a bracketed list with a space after the comma, and every listed
        // member must still be matched.
        Models.save("eb_bizruleentity", "catalog", catalog, "status", "1", "executeseq", 1,
                "content", "run(__builtin__.create('Entity[E1, E2]'), \"v('Account@A3')=v('Account@A1')+v('Account@A2')\");");
        sign("epm_entitymembertree", "Entity", "1");
        sign("epm_entitymembertree", "E1", "1");
        sign("epm_entitymembertree", "E2", "1");
        sign("epm_accountmembertree", "Account", "1");
        cell("E1", "A1", 1);
        cell("E1", "A2", 2);
        cell("E2", "A1", 3);
        cell("E2", "A2", 4);
        TemplateModel template = new TemplateModel();
        template.setId(77L);
        template.setModelId((Long) model.getPkValue());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_reportprocess");
        FormView view = new FormView(parameter);
        Report report = new Report(template);
        report.setView(view);
        report.getPageCache().put("KEY_MODEL_ID", String.valueOf(model.getPkValue()));
        BizRuleExecParam param = new BizRuleExecParam("CS");
        // Both members are passed in the custom parameter so neither is filtered out of the run.
        param.setEBCustormParam(Map.of("Entity", Set.of("E1", "E2")));

        report.save(param);
        assertEquals(0, view.getShown().size(), view.getShown().toString());
        // E1/A3 = 1 + 2 = 3 and E2/A3 = 3 + 4 = 7, one result for each listed member.
        assertEquals("3", String.valueOf(cell("E1", "A3")));
        assertEquals("7", String.valueOf(cell("E2", "A3")));
    }

    /** Opening a report of an expense budget model runs the enabled rules allocated to its template. */
    @Test
    void openingRunsTheEnabledRulesOfTheTemplate() {
        Models.reset();
        DynamicObject model = Models.model("CS", "4", new String[][] {{"Entity", "E1", "E2"}, {"Account", "A1", "A2", "A3"}});
        DynamicObject catalog = Models.save("eb_bizrulecatalog", "number", "C1", "model", model);
        Models.save("eb_brallocateentity", "template", 77L, "catalog", catalog, "execseq", 1, "model", model);
        Models.save("eb_bizruleentity", "catalog", catalog, "status", "1", "executeseq", 1,
                "content", "run(Entity.In('E1'), \"v('Account@A3')=v('Account@A1')+v('Account@A2')\");");
        sign("epm_entitymembertree", "Entity", "1");
        sign("epm_entitymembertree", "E1", "1");
        sign("epm_accountmembertree", "Account", "1");
        cell("E1", "A1", 1);
        cell("E1", "A2", 2);

        // Only the template id and the cube name are given. The call returns true and writes E1/A3
        // = 1 + 2 = 3 without any report or view.
        assertTrue(BizRuleExecStarter.execBizRuleWhenOpen(77L, new BizRuleExecParam("CS")));
        assertEquals("3", String.valueOf(cell("E1", "A3")));
    }

    private static void sign(String entity, String number, String aggoprt) {
        // Loads the member by number alone; that is unambiguous only because each number occurs
        // once in the given entity here.
        DynamicObject member = BusinessDataServiceHelper.loadSingle(entity, "id,aggoprt,storagetype,parent", new QFilter("number", "=", number).toArray());
        member.set("aggoprt", aggoprt);
        member.set("storagetype", "2");
        SaveServiceHelper.save(new DynamicObject[] {member});
    }

    /**
     * The writer's values put the measure first, then the dimensions in the order set above:
     * value, entity, account. The try block closes the connection after the write.
     */
    private static void cell(String entity, String account, Object value) {
        SaveCommandInfo save = new SaveCommandInfo();
        save.setDimensions(new String[] {"Entity", "Account"});
        save.setMeasures(new String[] {"FMONEY"});
        try (OlapConnection conn = ConnectionManager.getInstance().getConnection("CS", "CS")) {
            new OlapCommand(conn, save).CreateWriter().setValues(new Object[] {value, entity, account});
        }
    }

    /**
     * Filters on both dimensions and returns the FMONEY of the first row, or null when the cube
     * has no such cell.
     */
    private static Object cell(String entity, String account) {
        SelectCommandInfo select = new SelectCommandInfo();
        select.addMeasures("FMONEY");
        select.addFilter("Entity", entity);
        select.addFilter("Account", account);
        try (OlapConnection conn = ConnectionManager.getInstance().getConnection("CS", "CS")) {
            List<Map<String, Object>> rows = OlapQueryHelper.queryData(select, conn);
            return rows.isEmpty() ? null : rows.get(0).get("FMONEY");
        }
    }

    /** The report as the BG multi-tab report plug-ins extend it, on a template already loaded. */
    private static final class Report extends AbstractMultiReportPlugin {
        /**
         * Held so getTemplateModel returns it directly, which lets the plug-in run without loading
         * a template.
         */
        private final TemplateModel template;

        Report(TemplateModel template) {
            this.template = template;
        }

        @Override
        public TemplateModel getTemplateModel() {
            return template;
        }

        /**
         * Exposes the inherited rule and formula execution to the tests as a single call.
         */
        void save(BizRuleExecParam param) {
            executeAggRuleAndFormula(param, true);
        }
    }
}
