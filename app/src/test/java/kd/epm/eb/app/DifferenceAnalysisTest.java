package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.spread.template.spreadmanager.serializer.DiffAnalyzeSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/** A difference analysis scheme designed on its form is saved for the model and dataset the form was opened with. */
class DifferenceAnalysisTest {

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

    /** A scheme whose columns compare two versions (Version dragged onto the columns, one data column a version)
     * and a formula column of their difference (its expression typed on the column's expression page after a save refused
     * for its empty expression), made from the scheme list and listed there, opens from the list an analysis that shows each
     * version's value and the variance. */
    @Test
    void analysisShowsTheVarianceOfTheSchemeColumns(@TempDir Path dir) throws Exception {
        Models.reset();
        String[][] dims = {{"Entity", "entity", "E1"}, {"Account", "account", "A1"}, {"BudgetPeriod", "bperiod", "FY2024"},
            {"Version", "version", "V1", "V2"}, {"DataType", "datatype", "Budget"}, {"ChangeType", "changetype", "CurrentPeriod"},
            {"Currency", "currency", "CNY"}, {"AuditTrail", "audittrial", "EntityInput"}, {"Metric", "metric", "Money"}};
        List<String> lines = new ArrayList<>(List.of("save bos_user id=10001L,number=me,name=Me",
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7,datasource=@epm_datasource:ds",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user",
                "save eb_businessmodel model=@epm_model:M01,number=BM1,name=BM1"));
        StringBuilder dataset = new StringBuilder("save eb_dataset model=@epm_model:M01,number=DS1,name=DS1,businessmodel=@eb_businessmodel:BM1");
        List<String> leaves = new ArrayList<>();
        for (int i = 0; i < dims.length; i++) {
            String dim = dims[i][0];
            String tree = "epm_" + dims[i][1] + "membertree";
            String member = "save " + tree + " model=@epm_model:M01,dimension=@epm_dimension:" + dim;
            lines.add("save epm_dimension model=@epm_model:M01,number=" + dim + ",name=" + dim + ",shortnumber=" + dim + ",membermodel=" + tree
                    + ",dseq=" + i + ",issysdimension=true");
            lines.add(member + ",number=" + dim + ",name=" + dim + ",longnumber=" + dim + ",level=1");
            for (int m = 2; m < dims[i].length; m++) {
                leaves.add(member + ",parent=@" + tree + ":" + dim + ",number=" + dims[i][m] + ",name=" + dims[i][m] + ",longnumber=" + dim + "!" + dims[i][m]
                        + ",level=2,isleaf=true" + ("Account".equals(dim) ? ",dataset=@eb_dataset:DS1" : "")
                        // an org keeps its books in a currency: the page's currency is the org's
                        + ("Entity".equals(dim) ? ",currency=@epm_currencymembertree:CNY" : ""));
            }
            // the accounts belong to the dataset through their members, the other dimensions through its entry
            if (!"Account".equals(dim)) {
                dataset.append(",entryentity[").append(i > 1 ? i - 1 : i).append("].datasetdim=@epm_dimension:").append(dim);
            }
        }
        lines.add(dataset.toString());
        // the org last, after the currency it names
        leaves.add(leaves.remove(0));
        lines.addAll(leaves);
        lines.add("service OlapCheckService checkCube ${@epm_model:M01} ${@eb_dataset:DS1}");
        lines.add("service ShrekService save '{\"modelNumber\":\"M01\",\"busModelNumber\":\"BM1\",\"datasetNumber\":\"DS1\",\"dimensions\":[\"Entity\","
                + "\"Account\",\"BudgetPeriod\",\"Version\",\"DataType\",\"ChangeType\",\"Currency\",\"AuditTrail\",\"Metric\"],\"data\":["
                + "[120,\"E1\",\"A1\",\"FY2024\",\"V1\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"],"
                + "[100,\"E1\",\"A1\",\"FY2024\",\"V2\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"]]}'");
        // the scheme made from the scheme list's new page on the data set's node of its multi-dimensional analyses
        lines.add("form eb_executeanalyselist kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseSchemeListPlugin app:bgmd model=M01 "
                + "node:treeviewap=multidim_${@eb_businessmodel:BM1}_${@eb_dataset:DS1} item:btn_addnew");
        lines.add("form eb_diffanalysis_scheme kd.epm.eb.formplugin.executeanalyse.DiffAnalyzeSchemePlugin app:bgm "
                + "number=S01 name=Variance status=true custom:colconfigpanel.drop=[\"colconfigpanel\",\"text_version\"] "
                + "entryentity[0].col_version=V1 op:newdataentry=newentry:entryentity entryentity[1].col_version=V2 "
                + "op:newexprentry=newentry:entryentity row:entryentity=2 item:btn_save click:editcol");
        // a formula column: the first version's column less the second's, typed by the columns' names on its expression page
        lines.add("form eb_diffanalyzeexpr kd.epm.eb.formplugin.analyze.DiffAnalyzeExprPlugin exprdisplay=默认列-数值列1 click:btn_ok");
        // viewing before the scheme is saved is refused; saved, it is listed (its type: the designer's own) and viewed from the list
        lines.add("on eb_diffanalysis_scheme item:btn_view item:btn_save");
        lines.add("on eb_executeanalyselist item:btn_refresh link:name=0");
        lines.add("form eb_diffanalysis kd.epm.eb.formplugin.analyze.DiffAnalyzePlugin app:bgm");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        launcher.runFile(Files.write(dir.resolve("diff.txt"), lines).toString());

        FormView analysis = launcher.actOn("eb_diffanalysis", List.of());
        ISheet sheet = DiffAnalyzeSpreadManagerSerializerUtil.read(analysis.getPageCache().getBigObject("spread_manager_cache_key")).getEbook().getSheet(0);
        String shown = out.toString(StandardCharsets.UTF_8);
        // the account down the rows, a column for each version; the values of the account's row are sent to the spreadsheet
        assertEquals("A1 默认列 数值列1 公式列2", sheet.getECell(2, 0).getValue() + " " + sheet.getECell(1, 1).getValue() + " " + sheet.getECell(1, 2).getValue()
                + " " + sheet.getECell(1, 3).getValue(), shown);
        FormView list = launcher.actOn("eb_executeanalyselist", List.of());
        assertEquals("Variance 1", list.getModel().getValue("name", 0) + " " + list.getModel().getValue("schemetype", 0), shown);
        assertTrue(shown.contains("view eb_diffanalysis_scheme tip: 请先保存方案") && shown.contains("KDBizException: 表达式不能为空。"), shown);
        assertTrue(analysis.getControlCalls().contains("report.updataValue: [[{r=2, v=120, c=1}, {r=2, v=100, c=2}, {r=2, v=20, c=3}]]"), shown);
    }
}
