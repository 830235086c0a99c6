package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;

/** J32: the task confirm dialog returns the user's answer and the "do not ask again" choice to its opener, then closes. */
class J32BudgetTaskTest {

    @Test
    void confirmReturnsTheAnswerAndTheNoAgainChoice() throws Exception {
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .openForm("eb_notpromptconfirm", "kd.epm.eb.formplugin.NotPromptConfirmPlugin", List.of("noagainprompt=true", "click:btnok"));

        assertEquals(List.of("returned to parent: {result=true, noagainprompt=true}", "closed: eb_notpromptconfirm"), view.getShown());
    }

    /** J32: the examine check of the task form's open report, whose template has no check rule bound, tells the user it may be submitted as it is. */
    @Test
    void examineCheckOfTheOpenReport() {
        Models.reset();
        DynamicObject model = Models.model("EX", "7", new String[][] {{"Entity", "E1"}, {"Account", "A1", "A2"}});
        Dataset dataset = Models.dataset(model, "EX", "Entity", "Account");
        DynamicObject template = Models.save("eb_templateentity", "model", model, "name", "T1", "number", "T1", "templatetype", "1", "dataset", dataset.getId());
        DynamicObject report = Models.save("eb_reportprocess", "model", model, "template", template, "status", "1");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_executetask");
        FormView view = new FormView(parameter);
        BgTemplate base = new BgTemplate();
        base.setId(template.getLong("id"));
        base.setDatasetID(dataset.getId());
        DefaultTemplateModel templateModel = new DefaultTemplateModel();
        templateModel.setTemplateBaseInfo(base);
        templateModel.setModelId(model.getLong("id"));
        DynamicReportProcess process = new DynamicReportProcess();
        process.setView(view);
        process.setTemplateModel(templateModel);
        process.setProcessId(report.getLong("id"));
        EbSpreadManager spreadManager = new EbSpreadManager();
        spreadManager.getAlldimensionWithMembers().putAll(Map.of("Entity", Set.of("E1"), "Account", Set.of("A1", "A2")));
        process.setEbSpreadManager(spreadManager);
        Task task = new Task(process);
        task.setView(view);
        view.getPageCache().put("KEY_MODEL_ID", String.valueOf(model.getPkValue()));
        view.getPageCache().put("current_report_id", String.valueOf(report.getPkValue()));
        view.getPageCache().put("current_entity_number", "E1");

        task.itemClick(new ItemClickEvent(view, "examine_check", "examine_check"));

        assertEquals(List.of("tip: 未检测关联的勾稽关系，无需检查，可直接提交。"), view.getShown());
    }

    /** The task form with the report it has open. */
    private static final class Task extends BgTaskExecutePlugin {
        Task(DynamicReportProcess report) {
            abstractReportPlugin = report;
        }
    }
}
