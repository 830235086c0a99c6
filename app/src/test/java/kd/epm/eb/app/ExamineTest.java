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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;

/** The examine check list of the bgmd app is behind the product licence; without one it does not open. Under bgm a check is
 * defined on its pages and run on a report's cells. */
class ExamineTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_examinelist", "kd.epm.eb.formplugin.examine.ExamineListPlugin", List.of("app:bgmd"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** From the start (a budget system model, its check list opened under the bgm app): the list's add opens the base info
     * dialog; the check's page gets its template T1 (A1 and A2 down its rows, E1 across) and an absolute tolerance of 0, the members
     * picked on the embedded formula page are in the formula editor under the keys the page made, and the formula typed there from
     * them, A1 = A2, is saved (its template in its own table); one typed with a stray letter is refused. The report of T1 opened from
     * the user's task is checked: with A1 = 40 and A2 = 40 the check passes; after A2 is saved as 35 it fails, and its result row
     * holds 40, 35 and their difference 5; the check report lists the failed check. */
    @Test
    void aCheckSavedFromItsPagesPassesAndFailsOnTheReportsCells(@TempDir Path dir) throws Exception {
        Models.reset();
        List<String> lines = new ArrayList<>(List.of(
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7,datasource=@epm_datasource:ds",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1"));
        String[][] dims = {{"Entity", "epm_entitymembertree", "E1"}, {"Account", "epm_accountmembertree"}, {"BudgetPeriod", "epm_bperiodmembertree", "FY2024"},
                {"Metric", "epm_metricmembertree", "Money"}, {"Version", "epm_versionmembertree", "V1"}, {"DataType", "epm_datatypemembertree", "Budget"}};
        StringBuilder views = new StringBuilder();
        StringBuilder datasetDims = new StringBuilder();
        List<String> viewpoint = new ArrayList<>();
        for (int i = 0; i < dims.length; i++) {
            String[] d = dims[i];
            lines.add("save epm_dimension model=@epm_model:M01,number=" + d[0] + ",name=" + d[0] + ",shortnumber=" + d[0] + ",membermodel=" + d[1]
                    + ",dseq=" + i + ",issysdimension=true,status=C,enable=1");
            lines.add("save " + d[1] + " model=@epm_model:M01,dimension=@epm_dimension:" + d[0] + ",number=" + d[0] + ",name=" + d[0] + ",longnumber=" + d[0] + ",level=1");
            if (d.length > 2) {
                lines.add("save " + d[1] + " model=@epm_model:M01,dimension=@epm_dimension:" + d[0] + ",parent=@" + d[1] + ":" + d[0] + ",number=" + d[2]
                        + ",name=" + d[2] + ",longnumber=" + d[0] + "!" + d[2] + ",level=2,isleaf=true,datatype=1");
                datasetDims.append(",entryentity[").append(i == 0 ? 0 : i - 1).append("].datasetdim=@epm_dimension:").append(d[0]);
                viewpoint.add("{\"dimension\":" + dimension(d, i) + ",\"member\":" + member(d[1], d[2]) + "}");
            }
            views.append(",viewentry[").append(i).append("].dimension=@epm_dimension:").append(d[0]);
        }
        String template = "kd.epm.eb.spread.template.";
        String types = Stream.of("dimension.IDimension:dimension.DefaultDimension", "arearangedim.IRowColDimensionEntry:arearangedim.DefaultRowColDimensionEntry",
                "arearangedim.IAreaRangeEntry:arearangedim.DefaultAreaRangeEntry", "ITemplateModel:DefaultTemplateModel",
                "partition.IPartitionSetting:partition.DefaultPartitionSetting", "IBaseEntry:BgTemplate").map(t -> t.split(":"))
                .map(t -> "\"" + template + t[0] + "\":\"" + template + t[1] + "\"").collect(Collectors.joining(","));
        String entity = dimension(dims[0], 0);
        String account = dimension(dims[1], 1);
        lines.addAll(List.of(
                // the business model's dimensions, the data set of all but Account, its accounts
                "save eb_businessmodel model=@epm_model:M01,number=B1,name=B1" + views,
                "save eb_datasetcatalog model=@epm_model:M01,number=DC,name=DataSets,parent=0L,longname=DataSets",
                "save eb_dataset model=@epm_model:M01,number=D1,name=D1,businessmodel=@eb_businessmodel:B1,catalog=DC" + datasetDims,
                "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A1,name=Sales,"
                        + "longnumber=Account!A1,level=2,dseq=1,isleaf=true,dataset=@eb_dataset:D1",
                "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A2,name=Cost,"
                        + "longnumber=Account!A2,level=2,dseq=2,isleaf=true,dataset=@eb_dataset:D1",
                "save eb_dimensionview model=@epm_model:M01,dimension=@epm_dimension:Entity,number=OV,name=Orgs",
                "save eb_viewmember model=@epm_model:M01,dimension=@epm_dimension:Entity,view=OV,memberid=${@epm_entitymembertree:Entity}L,number=Entity,"
                        + "name=Entity,longnumber=Entity,level=1,dseq=0",
                "save eb_viewmember model=@epm_model:M01,dimension=@epm_dimension:Entity,view=OV,memberid=${@epm_entitymembertree:E1}L,number=E1,name=E1,"
                        + "longnumber=Entity!E1,level=2,dseq=1,isleaf=true,parent=Entity",
                "save eb_templatecatalog model=@epm_model:M01,number=root,name=All,parent=0L,longnumber=root,level=1,sequence=0",
                // the template T1 of D1 as its designer saves it: A1 and A2 down the rows, E1 across, the other dimensions' members its viewpoint
                "save eb_templateentity model=@epm_model:M01,number=T1,name=Plan,templatecatalog=@eb_templatecatalog:root,dataset=D1,templatetype=1,"
                        + "templatestatus=1,dataunit=0,data=\"classNameMap\":\"{\"java.io.Serializable\":\"" + template + "partition.PartitionInfo\"," + types
                        + "}\"classNameMap\"iTemplateModel\":\"{\"areaRangeEntry\":{\"coldimensions\":[" + entity + "],\"rowdimensions\":[" + account
                        + "]},\"partitionSetting\":{\"colPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":" + entity + ",\"members\":["
                        + member("epm_entitymembertree", "E1") + "]}]}],\"partitionInfo\":{\"areaRange\":\"A1:B3\",\"startposition\":\"A1\"},"
                        + "\"rowPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":" + account + ",\"members\":[" + member("epm_accountmembertree", "A1")
                        + "," + member("epm_accountmembertree", "A2") + "]}]}]},\"templateBaseInfo\":{\"templatetype\":1},\"viewpointmembentry\":["
                        + String.join(",", viewpoint.subList(1, viewpoint.size())) + "]}\"iTemplateModel",
                "service ShrekService save '" + cells("[40,\"E1\",\"A1\",\"FY2024\",\"Money\",\"V1\",\"Budget\"],[40,\"E1\",\"A2\",\"FY2024\",\"Money\",\"V1\",\"Budget\"]") + "'",
                "save bos_coderule bizobject=eb_examine_number_agc,prefix=000,serial=0L",
                "form eb_examinelist kd.epm.eb.formplugin.examine.ExamineListPlugin app:bgm item:baradd",
                "form eb_examine_base_info kd.epm.eb.formplugin.examine.ExamineBaseInfoPlugin name=Balance maindimension=${@epm_dimension:Account}-Account"
                        + " status=true checkinfluence=1 click:btnok",
                "form eb_examine kd.epm.eb.formplugin.examine.EbExamineEditPlugin custom:examineformultext.isDim={} ebtemplates=T1 failoverway=A failoverval=0",
                "form eb_examine_formula_config kd.epm.eb.formplugin.examine.ExamineFormulaSettingPlugin node:treeviewap2=${@epm_accountmembertree:A1}"
                        + " node:treeviewap2=${@epm_accountmembertree:A2}",
                // on save the formula editor sends its text: the members' keys it holds, by the text it shows for them
                "on eb_examine item:barsave",
                "on eb_examine custom:examineformultext.getNewText={\"${key:examineformultext:Account|Sales}\"}=x{\"${key:examineformultext:Account|Cost}\"}",
                "on eb_examine custom:examineformultext.getNewText={\"${key:examineformultext:Account|Sales}\"}={\"${key:examineformultext:Account|Cost}\"}",
                "on eb_examinelist item:barrefresh",
                "# a task to fill T1 dispatched to E1 for the user; T1's report of E1 opened from my tasks and checked",
                "op kd.epm.eb.opplugin.task.TaskPackSaveOp save eb_tasklist number=P1,name=Plan,model=M01,year=FY2024,version=V1,datatype=Budget,orgview=OV",
                "op kd.epm.eb.opplugin.task.TaskSaveOp save eb_task number=K1,name=Fill,model=M01,tasklist=P1,begintime=2030-01-01,deadline=2030-12-31,"
                        + "entryentity[0].templatetype=1,entryentity[0].templateid=T1",
                "save eb_taskdecompose_entity task=K1,org=E1,orgview=OV,model=M01,executors=admin",
                "save eb_taskprocess task=K1,org=E1,orgview=OV,templatetype=eb_templateentity,template=T1,tempseq=1,executors=admin,state=0",
                "save eb_reportprocess model=@epm_model:M01,template=T1,entity=E1,period=FY2024,version=V1,datatype=Budget,status=0",
                "form eb_executetask kd.epm.eb.formplugin.task.BgTaskExecutePlugin node:tasktree=${@epm_entitymembertree:E1}_${@eb_task:K1}_3 "
                        + "link:ls_reportname=0 item:examine_check",
                "# A2 saved as 35: checked again",
                "service ShrekService save '" + cells("[35,\"E1\",\"A2\",\"FY2024\",\"Money\",\"V1\",\"Budget\"]") + "'",
                "on eb_executetask item:examine_check", "on eb_executetask item:examine_report",
                "form eb_examine_check_result kd.epm.eb.formplugin.examine.ExamineCheckResultPlugin"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("check.txt"), lines).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        DynamicObject saved = QueryServiceHelper.queryOne("eb_examine", "id,formula", null);
        assertEquals("\"Account|A1\"=\"Account|A2\"", saved == null ? printed : saved.getString("formula"));
        assertTrue(printed.contains("公式存在无效字符：x") && printed.contains("formula={Account|Sales}={Account|Cost}"), printed);
        assertEquals(List.of(List.of(saved.getLong("id"), QueryServiceHelper.queryOne("eb_templateentity", "id", null).getLong("id"))),
                DB.query(null, "select fid, fbasedataid from t_eb_examine_temp", rs -> {
                    List<List<Long>> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(List.of(rs.getLong(1), rs.getLong(2)));
                    }
                    return rows;
                }));
        int pass = printed.indexOf("success: 勾稽检查通过。");
        assertTrue(pass > 0 && printed.indexOf("tip: 勾稽检查不通过。") > pass, printed);
        assertTrue(printed.contains("msg=勾稽检查不通过，存在不允许提交记录，请检查处理, entryentity=[entryentity{seq=1, number=Account:A1_1, name=Balance"), printed);
        DynamicObject result = QueryServiceHelper.queryOne("eb_examine_result_report", "leftvalue,rightvalue,difference", null);
        assertEquals(List.of("40", "35", "5"), List.of(result.getBigDecimal("leftvalue").stripTrailingZeros().toPlainString(),
                result.getBigDecimal("rightvalue").stripTrailingZeros().toPlainString(), result.getBigDecimal("difference").stripTrailingZeros().toPlainString()));
    }

    /** From the start: one of two groups under a parent, deleted from the check list's group tree, leaves the parent a
     * non-leaf group over the other. */
    @Test
    void aGroupDeletedBesideAnotherLeavesItsParentANonLeaf(@TempDir Path dir) throws Exception {
        String printed = groups(dir, "code=G2,name=G2,parent=@eb_examinecategory:G,level=4,isleaf=true",
                "form eb_examinelist kd.epm.eb.formplugin.examine.ExamineListPlugin app:bgm node:examinegrouptree=${@eb_examinecategory:G1} "
                        + "click:btndelete confirm:confirmDeleteTreeNode=Yes");
        assertTrue(printed.contains("success: 删除成功。"), printed);
        assertEquals(List.of("G false", "G2 true"), QueryServiceHelper.query("eb_examinecategory", "code,isleaf", null, "code").stream()
                .filter(g -> g.getString("code").startsWith("G")).map(g -> g.getString("code") + " " + g.getBoolean("isleaf")).toList(), printed);
    }

    /** From the start: a group edited and moved under another group takes that group's level below it; the group it left,
     * now empty, is a leaf, and the group it went under is not. */
    @Test
    void aGroupMovedUnderAnotherGroupTakesItsLevelAndLeafFlags(@TempDir Path dir) throws Exception {
        String printed = groups(dir, "code=H,name=H,level=1,isleaf=true",
                "form eb_examinelist kd.epm.eb.formplugin.examine.ExamineListPlugin app:bgm node:examinegrouptree=${@eb_examinecategory:G1} click:btnedit",
                "form eb_examinecategory kd.epm.eb.formplugin.examine.ExamineCategoryAddPlugin closed:parentGroupChange=selected:eb_examinecategory:H "
                        + "click:button_ok");
        assertEquals(List.of("G true  3", "G1 true H 2", "H false  1"), QueryServiceHelper.query("eb_examinecategory", "code,isleaf,parent.code,level", null, "code")
                .stream().filter(g -> !g.getString("code").startsWith("SYS")).map(g -> g.getString("code") + " " + g.getBoolean("isleaf") + " "
                        + (g.getString("parent.code") == null ? "" : g.getString("parent.code")) + " " + g.getInt("level")).toList(), printed);
    }

    /** Runs, on model M01 with business model B1 and its groups G (level 3) and G1 under it, the group given (its fields after
     * the model's) and the commands given; what they printed. */
    private static String groups(Path dir, String group, String... commands) throws Exception {
        Models.reset();
        String save = "save eb_examinecategory model=@epm_model:M01,businessmodel=@eb_businessmodel:B1,";
        List<String> lines = new ArrayList<>(List.of(
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7,datasource=@epm_datasource:ds",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1",
                "save eb_businessmodel model=@epm_model:M01,number=B1,name=B1",
                save + "code=G,name=G,level=3,isleaf=false",
                save + "code=G1,name=G1,parent=@eb_examinecategory:G,level=4,isleaf=true",
                save + group));
        lines.addAll(List.of(commands));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("groups.txt"), lines).toString());
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String cells(String rows) {
        return "{\"modelNumber\":\"M01\",\"busModelNumber\":\"B1\",\"datasetNumber\":\"D1\",\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Metric\",\"Version\",\"DataType\"],"
                + "\"data\":[" + rows + "]}";
    }

    /** A dimension of the template's layout (JSON), by the dimension's id the run made. */
    private static String dimension(String[] dimension, int seq) {
        return "{\"id\":${@epm_dimension:" + dimension[0] + "},\"number\":\"" + dimension[0] + "\",\"name\":\"" + dimension[0] + "\",\"dSeq\":" + seq
                + ",\"memberModel\":\"" + dimension[1] + "\"}";
    }

    /** A member of the template's layout (JSON), by the member's id the run made. */
    private static String member(String memberEntity, String number) {
        return "{\"id\":${@" + memberEntity + ":" + number + "},\"number\":\"" + number + "\",\"name\":\"" + number + "\",\"scope\":10,\"isLeaf\":true}";
    }
}
