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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.execanalyse.SchemeDimension;

/** J47: the execution analysis scheme list of the bgm app is behind the product licence; without one it does not open. */
class J47ExecuteAnalyseTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_executeanalyselist", "kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseSchemeListPlugin", List.of("app:bgm"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** J47: a scheme laid out on the scheme edit form from the model's dataset is saved with its row and column dimensions;
     * its report opens on it. */
    @Test
    void schemeIsSaved() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("EA", "6", new String[][] {{"Entity", "E1"}, {"Account", "A1"}, {"BudgetPeriod", "P1"}, {"Version", "V1"}});
        Dataset dataset = Models.dataset(model, "DS", "Entity", "Account", "BudgetPeriod", "Version");
        // the columns the dataset's dimension list reads
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_execanalysescheme", "kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseSchemeEditPlugin",
                        List.of("param:model=" + model.getPkValue() + "L", "number=S01", "name=Plan", "status=true", "item:btn_save", "item:btn_view"));
        // the report it opens lays out its query fields from the scheme and, searched with none chosen, asks for members
        FormView report = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_execanalysereport",
                "kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseReportPlugin", List.of("param:schemeId=" + QueryServiceHelper.queryOne(
                        "eb_execschemeentity", "id", null).getLong("id"), "param:model=" + model.getPkValue(), "param:dataset=" + dataset.getId(), "search"));

        DynamicObjectCollection saved = QueryServiceHelper.query("eb_execschemeentity", "number,name,model,bizmodel,memberjson", null);
        String shown = out.toString(StandardCharsets.UTF_8);
        assertEquals(1, saved.size(), shown);
        assertEquals("S01 Plan " + model.getPkValue() + " " + dataset.getId(), saved.get(0).getString("number") + " " + saved.get(0).getString("name")
                + " " + saved.get(0).getLong("model") + " " + saved.get(0).getLong("bizmodel"), shown);
        // the default layout of the dataset: accounts down the rows, periods across the columns
        SchemeDimension layout = (SchemeDimension) SerializationUtils.deSerializeFromBase64(saved.get(0).getString("memberjson"));
        assertEquals("Account BudgetPeriod", layout.getRowDimensions().get(0).getNumber() + " " + layout.getColDimensions().get(0).getNumber(), shown);
        assertTrue(view.getShown().contains("success: 保存成功。"), shown);
        assertTrue(report.getShown().toString().contains("不能为空或含有根成员或成员无权"), shown);
    }
}
