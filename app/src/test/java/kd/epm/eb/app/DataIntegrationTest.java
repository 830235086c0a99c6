/*
 * Covers data integration from end to end. It first shows that a member map referenced by a scheme
 * cannot be deleted. One script then sets up a model, an H2 general-ledger database described as
 * integration-cloud tables, member maps, and an input and an output scheme with their query plans,
 * and it runs both scheduled tasks. Next the test edits an exported dimension member map and
 * imports it twice, then reads the cube and the GL budget table to check what came in and what
 * went out. It ends with a scheme lacking a period mapping, whose data-copy run is refused.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A member map that an integration scheme uses cannot be deleted. */
class DataIntegrationTest {

    @Test
    void deletingAMapUsedByASchemeIsRefused() throws Exception {
        Models.reset();
        DynamicObject scheme = Models.row("eb_integration", "number", "IN1", "name", "GL in");
        // The scheme's dimension mapping entry references map id 5 through an unsaved map row;
        // that is the id the delete below targets.
        scheme.getDynamicObjectCollection("dimmapentity").add(Models.row("dimmapentity", "dimmembmap", Models.row("eb_integration_map", "id", 5L)));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {scheme});

        // The delete op runs on the map with id 5 and must fail, since the scheme above references
        // it.
        OperationResult result = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.dataIntegration.MbgDataIntegrationMapDeleteOp", "delete", "eb_integration_map", List.of("id=5"));

        assertFalse(result.isSuccess());
        // The message names the referencing scheme as number-name, here IN1-GL in.
        assertEquals("数据集成成员映射被(IN1-GL in)数据采集或者输出方案引用", result.getMessage());
    }

    /**
     * In and out, each as its page saves it (the plan made on save) and its scheduled run: the GL system's balances of
     * orgs E1 and E2 (the scheme's range; E9's left in the GL) come into the cube through the integration cloud's copy, its
     * success handler mapping them (accounts by the member map, Money fixed), and the cube's cells go out into the GL's budget
     * table (accounts mapped back); on the maps' list the model chosen, a catalogue is added (without a number: refused) and a
     * map added in it; a scheme mapping no period fails its run.
     */
    @Test
    void glBalancesComeInAndBudgetsGoOut(@TempDir Path dir) throws Exception {
        Models.reset();
        // The GL database is an H2 file inside the temp directory, filled from example/gl.sql with
        // user sa and an empty password.
        String url = "jdbc:h2:" + dir.resolve("gldb").toAbsolutePath();
        org.h2.tools.RunScript.execute(url, "sa", "", Path.of("example", "gl.sql").toAbsolutePath().toString(),
                StandardCharsets.UTF_8, false);
        // The commands run in order, and later lines refer to earlier saves by entity and number,
        // such as @epm_model:GLM, so each line must come after what it names. The model gets four
        // dimensions with dseq 0 to 3 and members whose longnumber joins parent and child with !.
        // Its dataset DS holds Entity, Period and Metric in its entries, while A1 and A2 are
        // attached to DS directly. Two ISC sources follow: epm on a self link, and GL on the H2
        // url, with the balance and budget tables described column by column.
        Path commands = Files.write(dir.resolve("gl.txt"), List.of(
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=GLM,shownumber=GLM,name=GLM,reporttype=7,datasource=@epm_datasource:ds",
                "save bos_user id=10001L,number=me,name=Me",
                "save epm_modelperm model=@epm_model:GLM,modelpermentry[0].eusers=me,modelpermentry[0].eusers_id=10001L",
                "save epm_dimension model=@epm_model:GLM,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0,issysdimension=true",
                "save epm_dimension model=@epm_model:GLM,number=Account,name=Account,shortnumber=Account,membermodel=epm_accountmembertree,dseq=1,issysdimension=true",
                "save epm_dimension model=@epm_model:GLM,number=Period,name=Period,shortnumber=Period,membermodel=epm_periodmembertree,dseq=2,issysdimension=true",
                "save epm_dimension model=@epm_model:GLM,number=Metric,name=Metric,shortnumber=Metric,membermodel=epm_metricmembertree,dseq=3,issysdimension=true",
                "save epm_entitymembertree model=@epm_model:GLM,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1,storagetype=0,aggoprt=0",
                "save epm_entitymembertree model=@epm_model:GLM,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,longnumber=Entity!E1,level=2,isleaf=true,dseq=1,storagetype=0,aggoprt=0",
                "save epm_entitymembertree model=@epm_model:GLM,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E2,name=West,longnumber=Entity!E2,level=2,isleaf=true,dseq=2,storagetype=0,aggoprt=0",
                "save epm_accountmembertree model=@epm_model:GLM,dimension=@epm_dimension:Account,number=Account,name=Account,longnumber=Account,level=1,storagetype=0,aggoprt=0",
                "save epm_accountmembertree model=@epm_model:GLM,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A1,name=Travel,longnumber=Account!A1,level=2,isleaf=true,dseq=1,storagetype=0,aggoprt=0",
                "save epm_accountmembertree model=@epm_model:GLM,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A2,name=Meals,longnumber=Account!A2,level=2,isleaf=true,dseq=2,storagetype=0,aggoprt=0",
                "save epm_periodmembertree model=@epm_model:GLM,dimension=@epm_dimension:Period,number=Period,name=Period,longnumber=Period,level=1,storagetype=0,aggoprt=0",
                "save epm_periodmembertree model=@epm_model:GLM,dimension=@epm_dimension:Period,parent=@epm_periodmembertree:Period,number=M01,name=M01,longnumber=Period!M01,level=2,isleaf=true,dseq=1,storagetype=0,aggoprt=0",
                "save epm_metricmembertree model=@epm_model:GLM,dimension=@epm_dimension:Metric,number=Metric,name=Metric,longnumber=Metric,level=1,storagetype=0,aggoprt=0",
                "save epm_metricmembertree model=@epm_model:GLM,dimension=@epm_dimension:Metric,parent=@epm_metricmembertree:Metric,number=Money,name=Money,longnumber=Metric!Money,level=2,isleaf=true,dseq=1,datatype=1,isagg=false,storagetype=0,aggoprt=0",
                "save eb_businessmodel model=@epm_model:GLM,number=BM,name=BM,viewentry[0].dimension=@epm_dimension:Entity,viewentry[1].dimension=@epm_dimension:Account,viewentry[2].dimension=@epm_dimension:Period,viewentry[3].dimension=@epm_dimension:Metric",
                "save eb_dataset model=@epm_model:GLM,number=DS,name=DS,businessmodel=@eb_businessmodel:BM,entryentity[0].datasetdim=@epm_dimension:Entity,entryentity[1].datasetdim=@epm_dimension:Period,entryentity[2].datasetdim=@epm_dimension:Metric",
                "save epm_accountmembertree id=${@epm_accountmembertree:A1},dataset=@eb_dataset:DS",
                "save epm_accountmembertree id=${@epm_accountmembertree:A2},dataset=@eb_dataset:DS",
                "save isc_database_link number=SELF,name=epm,database_type=self",
                "save isc_data_source number=epm,name=epm,connection_type=self,dblink=@isc_database_link:SELF",
                "save isc_database_link number=GLDB,name=GL,database_type=h2,url=" + url + ",user=sa",
                "save isc_data_source number=GL,name=GL,connection_type=gl,dblink=@isc_database_link:GLDB",
                "save isc_metadata_schema number=GL.t_gl_balance,name=t_gl_balance,type=TABLE,full_name=t_gl_balance,group=@isc_data_source:GL,prop_entryentity[0].prop_name=fid,prop_entryentity[0].data_type=bigint,prop_entryentity[0].is_primary_key=true,prop_entryentity[1].prop_name=org,prop_entryentity[1].data_type=varchar(20),prop_entryentity[2].prop_name=account,prop_entryentity[2].data_type=varchar(20),prop_entryentity[3].prop_name=period,prop_entryentity[3].data_type=varchar(20),prop_entryentity[4].prop_name=amount,prop_entryentity[4].data_type=decimal",
                "save isc_metadata_schema number=GL.t_gl_budget,name=t_gl_budget,type=TABLE,full_name=t_gl_budget,group=@isc_data_source:GL,prop_entryentity[0].prop_name=fid,prop_entryentity[0].data_type=bigint,prop_entryentity[0].is_primary_key=true,prop_entryentity[1].prop_name=org,prop_entryentity[1].data_type=varchar(20),prop_entryentity[2].prop_name=account,prop_entryentity[2].data_type=varchar(20),prop_entryentity[3].prop_name=period,prop_entryentity[3].data_type=varchar(20),prop_entryentity[4].prop_name=amount,prop_entryentity[4].data_type=decimal",
                "form eb_integration_maplist kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationMapListPlugin app:eb modelid=GLM click:btn_addcat",
                "form eb_integration_mapcat kd.epm.eb.formplugin.dataintegration.plugin.IntegrationMapCatPlugin name=GL op:save=kd.epm.eb.opplugin.dataIntegration.IntegrationMapCatSaveOp number=GLCAT op:save=kd.epm.eb.opplugin.dataIntegration.IntegrationMapCatSaveOp",
                "on eb_integration_maplist node:mapcattree=${@eb_integration_mapcat:GLCAT} item:btn_add",
                "form eb_integration_map kd.bos.form.plugin.AbstractFormPlugin number=MAPACC name=Accounts modelid=GLM mapcat=${@eb_integration_mapcat:GLCAT}L entry[0].sounumber=6601 entry[0].objnumber=A1 entry[0].status=true entry[1].sounumber=6602 entry[1].objnumber=A2 entry[1].status=true op:save",
                "form eb_integration kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationEditPlugin app:bgmd number=IN1 name=GLin type=input status=1 modelid=GLM datasetid=DS sourceobj=GL.t_gl_balance targetsys=epm srcmetrictype=2 srcsinglemetric=amount dimmapentity[0].dimsource=org dimmapentity[0].dimtarget=Entity dimmapentity[1].dimsource=account dimmapentity[1].dimtarget=Account dimmapentity[1].dimmembmap=MAPACC dimmapentity[2].dimsource=period dimmapentity[2].dimtarget=Period dimmapentity[3].dimtarget=Metric dimmapentity[3].dimmember=Money dimmapentity[3].dimmembnum=Money metricmapentity[0].metricsource=amount metricmapentity[0].metrictarget=Money op:save=kd.epm.eb.opplugin.dataIntegration.DataIntegrationSaveOp",
                "op kd.epm.eb.opplugin.dataIntegration.DataIntegrationQuerySaveOp save eb_integration_query number=Q1,name=Q1,integrationid=${@eb_integration:IN1}L,datasetid=${@eb_dataset:DS}L,isdeletedata=false,schedulestatus=1,queryjson='[{\"dimNumber\":\"Entity\",\"memberIds\":[${@epm_entitymembertree:E1},${@epm_entitymembertree:E2}]}]'",
                "task kd.epm.eb.task.DataIntegrationInTask modelNumber=GLM number=IN1",
                "form eb_integration_map kd.bos.form.plugin.AbstractFormPlugin number=MAPOUT name=AccountsOut modelid=GLM mapcat=${@eb_integration_mapcat:GLCAT}L entry[0].sounumber=A1 entry[0].objnumber=6601 entry[0].status=true entry[1].sounumber=A2 entry[1].objnumber=6602 entry[1].status=true op:save",
                "form eb_integration_out kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationEditPlugin app:bgmd number=OUT1 name=GLout type=output status=true modelid=GLM datasetid=DS targetsys=GL targetobj=GL.t_gl_budget srcsinglemetric=amount pkfield=fid dimmapentity[0].dimsource=Entity dimmapentity[0].dimtarget=org dimmapentity[0].dimattr=number dimmapentity[1].dimsource=Account dimmapentity[1].dimtarget=account dimmapentity[1].dimattr=number dimmapentity[1].dimmembmap=MAPOUT dimmapentity[2].dimsource=Period dimmapentity[2].dimtarget=period dimmapentity[2].dimattr=number op:save",
                "op kd.epm.eb.opplugin.dataIntegration.DataIntegrationQuerySaveOp save eb_integration_query number=Q2,name=Q2,integrationid=${@eb_integration_out:OUT1}L,datasetid=${@eb_dataset:DS}L,isdeletedata=false,schedulestatus=1,queryjson='[{\"dimNumber\":\"Entity\",\"memberIds\":[${@epm_entitymembertree:E1},${@epm_entitymembertree:E2}]}]'",
                "task kd.epm.eb.task.DataIntegrationOutTask modelNumber=GLM number=OUT1",
                "save eb_dim_membermap number=MAP1,name=Accounts,srcmodel=@epm_model:GLM,tarmodel=@epm_model:GLM,srcdim=@epm_dimension:Account,"
                        + "tardim=@epm_dimension:Account,membermapentity[0].srcmembernumber=A1,membermapentity[0].srcmembername=Travel,membermapentity[0].tarmembernumber=A2,"
                        + "membermapentity[0].tarmembername=Meals",
                "bill eb_dim_membermap kd.epm.eb.formplugin.dataintegration.plugin.DimMemberMapperPlugin app:bgmd pk:MAP1 item:btn_export download:"
                        + dir.resolve("map.xlsx")));
        // All script output goes to out, which the later assertions search and also pass as their
        // failure messages.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        // The script first saves the catalogue form with only a name, which is refused because the
        // number is empty, then saves it again with number GLCAT. The list selects that node
        // before adding a map, so the map form opens with the model and the catalogue. MAPACC maps
        // GL codes 6601 and 6602 to A1 and A2 for input, and MAPOUT maps them back for output.
        // Each scheme's query plan limits its run to E1 and E2 before its task runs, and MAP1 is
        // finally exported to map.xlsx.
        launcher.runFile(commands.toString());
        // the map's export, its row made A9 to A1 (no account A9), is refused on import; made A2 to A1, it is imported and saved
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(Files.newInputStream(dir.resolve("map.xlsx")))) {
            for (String account : new String[] {"A9", "A2"}) {
                // Row index 3 is the fourth row, which the import error reports as row 4. Cell 0
                // holds the source member number and cell 1 the target.
                book.getSheetAt(0).getRow(3).getCell(0).setCellValue(account);
                book.getSheetAt(0).getRow(3).getCell(1).setCellValue("A1");
                book.write(Files.newOutputStream(dir.resolve(account + ".xlsx")));
            }
        }
        // Each import clicks btn_import on the open map, uploads one file to the import form and
        // confirms with btnok. The map is saved once, after both imports.
        String imports = "on eb_dim_membermap item:btn_import\nform epm_import kd.epm.eb.formplugin.dataintegration.plugin.DimMemberUploadPlugin upload:attachmentpanelap=";
        launcher.runFile(Files.writeString(dir.resolve("import.txt"), imports + dir.resolve("A9.xlsx") + " click:btnok\n" + imports + dir.resolve("A2.xlsx")
                + " click:btnok\non eb_dim_membermap op:save").toString());
        // MAP1 started with A1 to A2. The A9 file is rejected and the A2 file adds A2 to A1, so
        // the sorted pairs are A1 A2 and A2 A1.
        assertEquals(List.of("A1 A2", "A2 A1"), QueryServiceHelper.query("eb_dim_membermap", "membermapentity.srcmembernumber s,membermapentity.tarmembernumber t", null)
                .stream().map(r -> r.getString("s") + " " + r.getString("t")).sorted().toList(), out.toString(StandardCharsets.UTF_8));

        String printed = out.toString(StandardCharsets.UTF_8);
        // There is a single model, so a queryOne without a filter yields its id, both for the
        // expected form parameters and for the cube read.
        long model = QueryServiceHelper.queryOne("epm_model", "id", null).getLong("id");
        // The empty-number validation must have fired, the missing-catalogue message must not have
        // appeared, and the map form must have opened with the model id and a catalogue parameter.
        assertTrue(printed.contains("validation error: 编码不能为空。") && !printed.contains("请先选择映射分类")
                && printed.contains("form opened: eb_integration_map {modelid=" + model + ", eb_integration_mapcat="), printed);
        // The export produced a temp-file download, and the A9 import reported on row 4 that
        // source member A9 does not exist.
        assertTrue(printed.contains("view eb_dim_membermap action download: tempfile") && printed.contains("error: 第4行：源成员编码“A9”不存在。"), printed);
        kd.epm.eb.common.cache.IModelCacheHelper cache = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(model);
        long dataset = QueryServiceHelper.queryOne("eb_dataset", "id", null).getLong("id");
        kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo().addMeasures("FMONEY");
        // The select uses the dataset's dimension numbers. The expected strings show their order
        // as Entity, Account, Period, Metric, so row[0] is FMONEY and row[1] to row[4] follow that
        // order.
        select.setDimensions(List.of(cache.getDimensionNums(dataset)));
        List<String> cells = new java.util.ArrayList<>();
        // The reader is closed by try-with-resources once all cells are collected.
        try (kd.epm.eb.common.shrek.controller.ShrekOlapReader reader = kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.queryReader(
                cache.getModelobj(), kd.epm.eb.common.utils.DatasetServiceHelper.getInstance().getDataSet(dataset), select, new kd.epm.eb.common.utils.LogStats("DataIntegrationTest"))) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                // The amount is converted through BigDecimal and cut to an int, so scale does not
                // affect the comparison; for example, 100.00 gives 100.
                cells.add(row[1] + " " + row[2] + " " + row[3] + " " + row[4] + " " + new java.math.BigDecimal(row[0].toString()).intValue());
            }
        }
        // Three cells came in, E1 A1 100, E1 A2 40 and E2 A1 70, and none for orgs outside E1 and
        // E2. The list is sorted first, so the reader's order does not matter.
        assertEquals(List.of("E1 A1 M01 Money 100", "E1 A2 M01 Money 40", "E2 A1 M01 Money 70"), cells.stream().sorted().toList(), printed);
        // The budget table is read straight from H2 over JDBC, ordered by org and account.
        try (java.sql.Connection gl = java.sql.DriverManager.getConnection(url, "sa", "");
                java.sql.ResultSet rs = gl.createStatement().executeQuery("select org, account, period, amount from t_gl_budget order by org, account")) {
            List<String> budgets = new java.util.ArrayList<>();
            while (rs.next()) {
                budgets.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getBigDecimal(4).intValue());
            }
            // The same three amounts went out, with their accounts mapped back through MAPOUT: A1
            // to 6601 and A2 to 6602.
            assertEquals(List.of("E1 6601 M01 100", "E1 6602 M01 40", "E2 6601 M01 70"), budgets, printed);
        }
        // a scheme that maps no period: its run's mapping fails, and the integration cloud's run is told so
        launcher.runFile(Files.writeString(dir.resolve("in2.txt"), "form eb_integration kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationEditPlugin app:bgmd"
                + " number=IN2 name=GLin2 type=input status=1 modelid=GLM datasetid=DS sourceobj=GL.t_gl_balance targetsys=epm srcmetrictype=2 srcsinglemetric=amount"
                + " dimmapentity[0].dimsource=org dimmapentity[0].dimtarget=Entity dimmapentity[1].dimsource=account dimmapentity[1].dimtarget=Account"
                + " dimmapentity[1].dimmembmap=MAPACC dimmapentity[2].dimtarget=Metric dimmapentity[2].dimmember=Money dimmapentity[2].dimmembnum=Money"
                + " metricmapentity[0].metricsource=amount metricmapentity[0].metrictarget=Money op:save=kd.epm.eb.opplugin.dataIntegration.DataIntegrationSaveOp").toString());
        // IN2 was saved from its form in the extra script, so its id is looked up by number for
        // the service call.
        long in2 = QueryServiceHelper.queryOne("eb_integration", "id", new kd.bos.orm.query.QFilter("number", "=", "IN2").toArray()).getLong("id");
        // The data copy service is called with the scheme id followed by @epm. The run's mapping
        // fails, and the service throws KDBizException.
        kd.bos.exception.KDBizException failed = org.junit.jupiter.api.Assertions.assertThrows(kd.bos.exception.KDBizException.class,
                () -> kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "execute", in2 + "@epm", null));
        // The message says that the model's dimensions have changed and the dimension mapping must
        // be configured again.
        assertEquals("体系维度有变动，请重新配置维度映射", failed.getMessage());
    }
}
