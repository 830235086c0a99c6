package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;

/** J56: the examine check list of the bgmd app is behind the product licence; without one it does not open. Under bgm a check is
 * defined on its pages and run on a report's cells. */
class J56ExamineTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_examinelist", "kd.epm.eb.formplugin.examine.ExamineListPlugin", List.of("app:bgmd"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** J56 from the start (a budget system model, its check list opened under the bgm app): the list's add opens the base info
     * dialog; the check's page gets its template T1 and an absolute tolerance of 0, the members picked on the embedded formula
     * page make the formula A1 = A2, and the check is saved with it (its template in its own table). The report of T1 opened from
     * the user's task is checked: with A1 = 40 and A2 = 40 the check passes; after A2 is saved as 35 it fails, and its result
     * row holds 40, 35 and their difference 5. */
    @Test
    void aCheckSavedFromItsPagesPassesAndFailsOnTheReportsCells(@TempDir Path dir) throws Exception {
        Models.reset();
        List<String> model = new ArrayList<>(List.of(
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7,datasource=@epm_datasource:ds",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1"));
        String[][] dims = {{"Entity", "epm_entitymembertree", "E1"}, {"Account", "epm_accountmembertree"}, {"BudgetPeriod", "epm_bperiodmembertree", "FY2024"},
                {"Metric", "epm_metricmembertree", "Money"}, {"Version", "epm_versionmembertree", "V1"}, {"DataType", "epm_datatypemembertree", "Budget"}};
        StringBuilder views = new StringBuilder();
        StringBuilder datasetDims = new StringBuilder();
        for (int i = 0; i < dims.length; i++) {
            String[] d = dims[i];
            model.add("save epm_dimension model=@epm_model:M01,number=" + d[0] + ",name=" + d[0] + ",shortnumber=" + d[0] + ",membermodel=" + d[1]
                    + ",dseq=" + i + ",issysdimension=true,status=C,enable=1");
            model.add("save " + d[1] + " model=@epm_model:M01,dimension=@epm_dimension:" + d[0] + ",number=" + d[0] + ",name=" + d[0] + ",longnumber=" + d[0] + ",level=1");
            if (d.length > 2) {
                model.add("save " + d[1] + " model=@epm_model:M01,dimension=@epm_dimension:" + d[0] + ",parent=@" + d[1] + ":" + d[0] + ",number=" + d[2]
                        + ",name=" + d[2] + ",longnumber=" + d[0] + "!" + d[2] + ",level=2,isleaf=true,datatype=1");
                datasetDims.append(",entryentity[").append(i == 0 ? 0 : i - 1).append("].datasetdim=@epm_dimension:").append(d[0]);
            }
            views.append(",viewentry[").append(i).append("].dimension=@epm_dimension:").append(d[0]);
        }
        model.addAll(List.of(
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
                "save eb_templatecatalog model=@epm_model:M01,number=root,name=All,parent=0L,longnumber=root,level=1,sequence=0"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.runFile(Files.write(dir.resolve("model.txt"), model).toString());
        // the template T1 of D1, as its designer saves it: A1 and A2 down the rows, E1 across, the other dimensions' members as its viewpoint
        launcher.save("eb_templateentity", List.of("model=@epm_model:M01,number=T1,name=Plan,templatecatalog=@eb_templatecatalog:root,dataset=D1,"
                + "templatetype=1,templatestatus=1,dataunit=0,data=" + layout()));
        launcher.runFile(Files.writeString(dir.resolve("check.txt"), String.join("\n",
                "service ShrekService save '" + cells("[40,\"E1\",\"A1\",\"FY2024\",\"Money\",\"V1\",\"Budget\"],[40,\"E1\",\"A2\",\"FY2024\",\"Money\",\"V1\",\"Budget\"]") + "'",
                "save bos_coderule bizobject=eb_examine_number_agc,prefix=000,serial=0L",
                "form eb_examinelist kd.epm.eb.formplugin.examine.ExamineListPlugin app:bgm item:baradd",
                "form eb_examine_base_info kd.epm.eb.formplugin.examine.ExamineBaseInfoPlugin name=Balance maindimension=${@epm_dimension:Account}-Account"
                        + " status=true checkinfluence=1 click:btnok",
                "form eb_examine kd.epm.eb.formplugin.examine.EbExamineEditPlugin custom:examineformultext.isDim={} ebtemplates=T1 failoverway=A failoverval=0",
                "form eb_examine_formula_config kd.epm.eb.formplugin.examine.ExamineFormulaSettingPlugin node:treeviewap2=${@epm_accountmembertree:A1}"
                        + " node:treeviewap2=${@epm_accountmembertree:A2}",
                "on eb_examine item:barsave")).toString());
        // the formula editor holds the two members the formula page added; on save it sends its text: A1 = A2
        java.util.regex.Matcher added = java.util.regex.Pattern.compile("\\{\\\\\"(formult\\d+)\\\\\",\\\\\"Account\\|(\\w+)\\\\\"}").matcher(out.toString(StandardCharsets.UTF_8));
        Map<String, String> keys = new LinkedHashMap<>();
        while (added.find()) {
            keys.put(added.group(2), added.group(1));
        }
        launcher.actOn("eb_examine", List.of("custom:examineformultext.getNewText={\"" + keys.get("Sales") + "\"}={\"" + keys.get("Cost") + "\"}"));
        launcher.runFile(Files.writeString(dir.resolve("run.txt"), String.join("\n",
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
                "on eb_executetask item:examine_check")).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        DynamicObject saved = QueryServiceHelper.queryOne("eb_examine", "id,formula", null);
        assertEquals("\"Account|A1\"=\"Account|A2\"", saved == null ? printed : saved.getString("formula"));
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
        DynamicObject result = QueryServiceHelper.queryOne("eb_examine_result_report", "leftvalue,rightvalue,difference", null);
        assertEquals(List.of("40", "35", "5"), List.of(result.getBigDecimal("leftvalue").stripTrailingZeros().toPlainString(),
                result.getBigDecimal("rightvalue").stripTrailingZeros().toPlainString(), result.getBigDecimal("difference").stripTrailingZeros().toPlainString()));
    }

    private static String cells(String rows) {
        return "{\"modelNumber\":\"M01\",\"busModelNumber\":\"B1\",\"datasetNumber\":\"D1\",\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Metric\",\"Version\",\"DataType\"],"
                + "\"data\":[" + rows + "]}";
    }

    /** A dynamic template's layout: A1 and A2 down the rows, E1 across the columns, Money, FY2024, V1 and Budget its viewpoint. */
    private static String layout() {
        DefaultTemplateModel layout = new DefaultTemplateModel();
        BgTemplate base = new BgTemplate();
        base.setTemplatetype(1);
        layout.setTemplateBaseInfo(base);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        partitions.setPartitionInfo(new PartitionInfo("A1", "A1:B3"));
        partitions.getRowPartition().add(partition("Account", member("epm_accountmembertree", "A1"), member("epm_accountmembertree", "A2")));
        partitions.getColPartition().add(partition("Entity", member("epm_entitymembertree", "E1")));
        layout.setPartitionSetting(partitions);
        layout.getAreaRangeEntry().addRowdimension(dimension("Account"));
        layout.getAreaRangeEntry().addColdimension(dimension("Entity"));
        String[][] viewpoints = {{"Metric", "epm_metricmembertree", "Money"}, {"BudgetPeriod", "epm_bperiodmembertree", "FY2024"},
                {"Version", "epm_versionmembertree", "V1"}, {"DataType", "epm_datatypemembertree", "Budget"}};
        for (String[] v : viewpoints) {
            DefaultViewPointDimensionEntry viewpoint = new DefaultViewPointDimensionEntry();
            viewpoint.setDimension(dimension(v[0]));
            viewpoint.setMember(member(v[1], v[2]));
            layout.addViewpointmembentry(viewpoint);
        }
        return TemplateModelJSONUtil.toJSONString(layout);
    }

    private static RowColPartition partition(String dimension, DefaultDimMember... members) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(dimension(dimension));
        for (DefaultDimMember member : members) {
            entry.addOneMember(member);
        }
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }

    private static DefaultDimension dimension(String number) {
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id,dseq", new QFilter("number", "=", number).toArray());
        return new DefaultDimension(dimension.getLong("id"), number, number, dimension.getInt("dseq"));
    }

    private static DefaultDimMember member(String memberEntity, String number) {
        DynamicObject member = QueryServiceHelper.queryOne(memberEntity, "id", new QFilter("number", "=", number).toArray());
        return new DefaultDimMember(member.getLong("id"), number, number, 10, true);
    }
}
