package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.budget.formplugin.report.AbstractMultiReportPlugin;
import kd.epm.eb.common.ebComputing.bizrule.BizRuleExecParam;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;

/**
 * J33: saving a BG report runs, through "CalcService", the enabled rules allocated to the report's template on the
 * model's cube, and shows the user what went wrong (the rule engine's built-in script is not in this tree, so a rule
 * that is run always ends in an error here); a disabled rule is not run.
 */
class CalcServiceTest {

    @Test
    void savingRunsTheEnabledRulesOfTheTemplate() {
        Models.reset();
        DynamicObject model = Models.model("CS", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject catalog = Models.save("eb_bizrulecatalog", "number", "C1", "model", model);
        Models.save("eb_brallocateentity", "template", 77L, "catalog", catalog, "execseq", 1, "model", model);
        DynamicObject rule = Models.save("eb_bizruleentity", "catalog", catalog, "status", "0", "content", "Entity.E1 = 1;", "executeseq", 1);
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
        param.setEBCustormParam(Map.of("Entity", Set.of("E1")));

        report.save(param);
        assertEquals(0, view.getShown().size(), view.getShown().toString());

        rule.set("status", "1");
        SaveServiceHelper.save(new DynamicObject[] {rule});
        report.save(param);
        assertTrue(view.getShown().size() == 1 && view.getShown().get(0).startsWith("tip: "), view.getShown().toString());
    }

    /** The report as the BG multi-tab report plug-ins extend it, on a template already loaded. */
    private static final class Report extends AbstractMultiReportPlugin {
        private final TemplateModel template;

        Report(TemplateModel template) {
            this.template = template;
        }

        @Override
        public TemplateModel getTemplateModel() {
            return template;
        }

        void save(BizRuleExecParam param) {
            executeAggRuleAndFormula(param, true);
        }
    }
}
