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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.execanalyse.SchemeDimension;

/** The execution analysis scheme list of the bgm app is behind the product licence; without one it does not open. */
class ExecuteAnalyseTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_executeanalyselist", "kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseSchemeListPlugin", List.of("app:bgm"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** A scheme laid out on the scheme edit form from the model's dataset is saved with its row and column dimensions;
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

    /** A scheme made from the list's new page is listed; the values posted to the cube are shown in its report for the
     * members chosen in each query field's member picker (the preset budget and executed columns of the period chosen, on
     * the row of the account chosen); another account picked on the open report shows its value. */
    @Test
    void reportShowsCubeValueOfChosenMembers(@TempDir Path dir) throws Exception {
        Models.reset();
        String[][] dims = {{"Entity", "entity", "E1"}, {"Account", "account", "A1"}, {"BudgetPeriod", "bperiod", "FY2024.M01"},
            {"Version", "version", "V1"}, {"DataType", "datatype", "Budget"}, {"ChangeType", "changetype", "CurrentPeriod"},
            {"Currency", "currency", "CNY"}, {"AuditTrail", "audittrial", "EntityInput"}, {"Metric", "metric", "Money"}};
        List<String> lines = new ArrayList<>(List.of("save bos_user id=10001L,number=me,name=Me",
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7,datasource=@epm_datasource:ds",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user"));
        // the business model sees each dimension through a view (its base view): the member pickers' edit view
        StringBuilder busModel = new StringBuilder("save eb_businessmodel model=@epm_model:M01,number=BM1,name=BM1");
        StringBuilder dataset = new StringBuilder("save eb_dataset model=@epm_model:M01,number=DS1,name=DS1,businessmodel=@eb_businessmodel:BM1");
        List<String> leaves = new ArrayList<>();
        StringBuilder chosen = new StringBuilder();
        for (int i = 0; i < dims.length; i++) {
            String dim = dims[i][0];
            String tree = "epm_" + dims[i][1] + "membertree";
            String member = "save " + tree + " model=@epm_model:M01,dimension=@epm_dimension:" + dim;
            lines.add("save epm_dimension model=@epm_model:M01,number=" + dim + ",name=" + dim + ",shortnumber=" + dim + ",membermodel=" + tree
                    + ",dseq=" + i + ",issysdimension=true");
            lines.add(member + ",number=" + dim + ",name=" + dim + ",longnumber=" + dim + ",level=1");
            busModel.append(",viewentry[").append(i).append("].dimension=@epm_dimension:").append(dim);
            String parent = dim;
            if ("BudgetPeriod".equals(dim)) {
                // a year of months: the report's cumulative range runs from the year's first month
                leaves.add(member + ",parent=@" + tree + ":BudgetPeriod,number=FY2024,name=FY2024,longnumber=BudgetPeriod!FY2024,level=2,isleaf=false");
                parent = "FY2024";
            }
            leaves.add(member + ",parent=@" + tree + ":" + parent + ",number=" + dims[i][2] + ",name=" + dims[i][2] + ",longnumber="
                    + ("FY2024".equals(parent) ? "BudgetPeriod!FY2024" : dim) + "!" + dims[i][2] + ",isleaf=true"
                    + ("Account".equals(dim) ? ",dataset=@eb_dataset:DS1" : ""));
            // the accounts belong to the dataset through their members, the other dimensions through its entry
            if (!"Account".equals(dim)) {
                dataset.append(",entryentity[").append(i > 1 ? i - 1 : i).append("].datasetdim=@epm_dimension:").append(dim);
            }
            chosen.append(" click:panel_").append(dim.toLowerCase()).append(" closed:panel_").append(dim.toLowerCase())
                    .append("=[{\"mid\":\"${@").append(tree).append(":").append(dims[i][2]).append("}\",\"scope\":\"10\",\"type\":\"1\"}]");
        }
        lines.add(busModel.toString());
        lines.add(dataset.toString());
        lines.addAll(leaves);
        // a second account of the dataset
        lines.add(leaves.get(1).replace("A1", "A2"));
        // the members the executed amounts are kept under
        for (String[] executed : new String[][] {{"changetype", "ChangeType", "Execute"}, {"datatype", "DataType", "Actual"}, {"version", "Version", "ACTUAL"}}) {
            lines.add("save epm_" + executed[0] + "membertree model=@epm_model:M01,dimension=@epm_dimension:" + executed[1] + ",parent=@epm_" + executed[0]
                    + "membertree:" + executed[1] + ",number=" + executed[2] + ",name=" + executed[2] + ",longnumber=" + executed[1] + "!" + executed[2] + ",isleaf=true");
        }
        // the scheme made from the list's new page on the data set's node, listed
        lines.add("form eb_executeanalyselist kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseSchemeListPlugin app:bgmd model=M01 "
                + "node:treeviewap=execute_${@eb_businessmodel:BM1}_${@eb_dataset:DS1} item:btn_addnew");
        lines.add("form eb_execanalysescheme kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseSchemeEditPlugin app:bgmd number=S01 name=Plan status=true"
                + " item:btn_save item:btn_view");
        lines.add("on eb_executeanalyselist item:btn_refresh");
        // the column order dialog opened twice on the scheme: the second one's OK hands back its own order
        String order = "form eb_dimcolorder kd.epm.eb.formplugin.executeanalyse.ExecDimColOrderPlugin";
        lines.addAll(List.of("on eb_execanalysescheme op:colorder", order, "on eb_execanalysescheme op:colorder", order + " click:btn_ok"));
        lines.add("service OlapCheckService checkCube ${@epm_model:M01} ${@eb_dataset:DS1}");
        lines.add("service ShrekService save '{\"modelNumber\":\"M01\",\"busModelNumber\":\"BM1\",\"datasetNumber\":\"DS1\",\"dimensions\":[\"Entity\","
                + "\"Account\",\"BudgetPeriod\",\"Version\",\"DataType\",\"ChangeType\",\"Currency\",\"AuditTrail\",\"Metric\"],\"data\":[[120,\"E1\","
                + "\"A1\",\"FY2024.M01\",\"V1\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"],[70,\"E1\",\"A2\",\"FY2024.M01\",\"V1\","
                + "\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"],[45,\"E1\",\"A1\",\"FY2024.M01\",\"ACTUAL\",\"Actual\",\"Execute\",\"CNY\","
                + "\"EntityInput\",\"Money\"]]}'");
        lines.add("form eb_execanalysereport kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseReportPlugin app:bgm" + chosen + " search");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        launcher.runFile(Files.write(dir.resolve("report.txt"), lines).toString());

        FormView report = launcher.actOn("eb_execanalysereport", List.of());
        DynamicObjectCollection rows = report.getModel().getEntryEntity("entryentity1");
        String shown = out.toString(StandardCharsets.UTF_8);
        assertEquals(1, rows.size(), shown);
        assertTrue(shown.contains("view eb_dimcolorder returned to parent: [\""), shown);
        assertEquals("Plan", launcher.actOn("eb_executeanalyselist", List.of()).getModel().getValue("name", 0), shown);
        assertEquals("A1 120 45", rows.get(0).getString("entryentity_account_text") + " "
                + rows.get(0).getBigDecimal("entryentity_fy2024_m01_budget").stripTrailingZeros().toPlainString() + " "
                + rows.get(0).getBigDecimal("entryentity_fy2024_m01_execute").stripTrailingZeros().toPlainString(), shown);

        // the user picks another account on the open report (the picker opens on the member chosen before) and searches again
        report = launcher.actOn("eb_execanalysereport", List.of("click:panel_account",
                "closed:panel_account=[{\"mid\":\"" + QueryServiceHelper.queryOne("epm_accountmembertree", "id", new kd.bos.orm.query.QFilter[] {
                    new kd.bos.orm.query.QFilter("number", "=", "A2")}).getLong("id") + "\",\"scope\":\"10\",\"type\":\"1\"}]", "search"));
        rows = report.getModel().getEntryEntity("entryentity1");
        shown = out.toString(StandardCharsets.UTF_8);
        assertEquals("A2 70", rows.get(0).getString("entryentity_account_text") + " "
                + rows.get(0).getBigDecimal("entryentity_fy2024_m01_budget").stripTrailingZeros().toPlainString(), shown);
    }

    /** The open report shared with two users picked in the user list (Ann and Bob) is shared with each of them. */
    @Test
    void reportSharedWithTwoUsersReachesBoth() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("EA", "6", new String[][] {{"Entity", "E1"}, {"Account", "A1"}, {"BudgetPeriod", "P1"}, {"Version", "V1"}});
        Dataset dataset = Models.dataset(model, "DS", "Entity", "Account", "BudgetPeriod", "Version");
        Models.save("bos_user", "id", 20001L, "number", "ann", "name", "Ann");
        Models.save("bos_user", "id", 20002L, "number", "bob", "name", "Bob");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_execanalysescheme",
                "kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseSchemeEditPlugin",
                List.of("param:model=" + model.getPkValue() + "L", "number=S01", "name=Plan", "status=true", "item:btn_save"));
        // the report opened on the scheme, a member chosen in each query field, shared with Ann and Bob picked in the user list
        List<String> actions = new ArrayList<>(List.of("param:schemeId=" + QueryServiceHelper.queryOne("eb_execschemeentity", "id", null).getLong("id"),
                "param:model=" + model.getPkValue(), "param:dataset=" + dataset.getId()));
        for (String[] dm : new String[][] {{"Entity", "E1"}, {"Account", "A1"}, {"BudgetPeriod", "P1"}, {"Version", "V1"}}) {
            String panel = "panel_" + dm[0].toLowerCase();
            actions.addAll(List.of("click:" + panel, "closed:" + panel + "=[{\"mid\":\"" + QueryServiceHelper.queryOne("epm_" + dm[0].toLowerCase()
                    + "membertree", "id", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", dm[1])}).getLong("id")
                    + "\",\"scope\":\"10\",\"type\":\"1\"}]"));
        }
        actions.addAll(List.of("item:btn_enjoy", "closed:share=selected:bos_user:ann;bob"));
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_execanalysereport",
                "kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseReportPlugin", actions);

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("success: 分享成功。"), shown);
        assertEquals(List.of("20001", "20002"), QueryServiceHelper.query("eb_reportshare", "receiver", null).stream()
                .map(r -> r.getString("receiver")).sorted().toList(), shown);
    }
}
