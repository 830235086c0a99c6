package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;

/** J48: a difference analysis scheme designed on its form is saved for the model and dataset the form was opened with. */
class J48DifferenceAnalysisTest {

    @Test
    void designedSchemeIsSaved() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("DA", "7", new String[][] {{"Entity", "E1"}, {"BudgetPeriod", "P1"}, {"AuditTrail", "T1"}, {"Scenario", "S1", "S2"}});
        DynamicObject dataset = Models.save("eb_dataset", "number", "DS", "name", "DS", "model", model);
        List<String> actions = List.of("param:KEY_MODEL_ID=" + model.getPkValue(), "param:eb_dataset=" + dataset.getPkValue(),
                "number=S01", "name=Variance", "item:btn_save");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_diffanalysis_scheme", "kd.epm.eb.formplugin.executeanalyse.DiffAnalyzeSchemePlugin", actions);

        DynamicObjectCollection saved = QueryServiceHelper.query("eb_diffanalyzescheme", "number,name,model,dataset", null);
        assertEquals("[eb_diffanalyzescheme{number=S01, name=Variance, model=" + model.getPkValue() + ", dataset=" + dataset.getPkValue() + "}]",
                saved.toString(), out.toString(StandardCharsets.UTF_8));
        assertTrue(view.getShown().contains("success: 保存成功。"), out.toString(StandardCharsets.UTF_8));
    }
}
