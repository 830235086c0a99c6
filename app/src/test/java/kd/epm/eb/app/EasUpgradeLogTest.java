package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;

/** The EAS upgrade from the page (sync, checks, members, data) and its logs: on the EAS upgrade log list, clicking a
 * dimension's line opens the member logs of that dimension and view, by member. */
class EasUpgradeLogTest {

    @Test
    void clickingADimensionLogOpensItsMemberLogs() throws Exception {
        Models.reset();
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        Object log = launcher.save("eb_eas_upgrade_log", List.of("upgrademodel=7L,status=1,dimuplog[0].easdimnumber=Entity,dimuplog[0].viewnumber=V1,"
                + "dimuplog[1].easdimnumber=Account")).get(0).getPkValue();
        Object e2 = launcher.save("eb_eas_mem_upgrade_log", List.of("upgrademodel=7L,easdimnumber=Entity,viewnumber=V1,easmemnumber=E2")).get(0).getPkValue();
        Object e1 = launcher.save("eb_eas_mem_upgrade_log", List.of("upgrademodel=7L,easdimnumber=Entity,viewnumber=V1,easmemnumber=E1")).get(0).getPkValue();
        launcher.save("eb_eas_mem_upgrade_log", List.of("upgrademodel=7L,easdimnumber=Account,easmemnumber=A1"));

        launcher.openList("eb_eas_upgrade_log", "kd.epm.eb.formplugin.easupgrades.EasUpgradeLogBillPlugin",
                List.of("link:dimuplog.easdimnumber=" + log + "/dimuplog[0]"));
        FormView members = launcher.openList("eb_eas_mem_upgrade_log", "kd.epm.eb.formplugin.easupgrades.EasUpgradeLogBillPlugin", List.of());

        assertEquals(List.of(e1, e2), Arrays.asList(((BillList) members.getControl("billlistap")).getCurrentListAllRowCollection().getPrimaryKeyValues()));
    }

    /** From the model list: the user with the model-add right opens the EAS upgrade page; its sync copies the EAS
     * system's tables (an H2 database the user gives, made from the README's example app/example/eas.sql) through the integration cloud
     * and lists its budget schemes; upgrading nothing selected is refused, scheme S02 is refused by its check (an org
     * without its parent), S01's members (with its custom dimension Product and its property, its consolidation scope a view of the entities, its two period types a dimension EasPeriod) become model EAS-S01 and then its data its cells; the logs show it. */
    @Test
    void upgradeStartedOnThePageMigratesTheEasScheme(@TempDir Path dir) throws Exception {
        Models.reset();
        String url = "jdbc:h2:" + dir.resolve("easdb").toAbsolutePath();
        org.h2.tools.RunScript.execute(url, "sa", "", Path.of("example", "eas.sql").toAbsolutePath().toString(),
                StandardCharsets.UTF_8, false);
        Path commands = Files.writeString(dir.resolve("eas.txt"), String.join("\n",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=4",
                "save perm_userperm user=10001L,org=0L,dimtype=DIM_NULL,entryentity[0].bizapp=eb,entryentity[0].entitytype=epm_model,"
                        + "entryentity[0].permitem=47156aff000000ac",
                "save epm_datasource number=DS,name=DS,serveraddress=localhost,port=8080,username=u,password=p",
                "save isc_database_link number=SELF,name=epm,database_type=self",
                "save isc_data_source number=epm,name=epm,connection_type=self,dblink=@isc_database_link:SELF",
                "save isc_database_link number=L1,name=EASDB,data_center=DC1,database_type=h2,url=" + url + ",user=sa",
                "save isc_data_source number=EAS,name=EAS,connection_type=eas,dblink=@isc_database_link:L1",
                "list epm_model kd.epm.eb.formplugin.model.BgmdModelList item:btneasupgrade",
                "list eb_easupgrade_record kd.epm.eb.formplugin.easupgrades.EasUpgradePlugin item:btn_sync item:btn_upgrade select:S02 item:btn_upgrade "
                        + "select:S01 item:btn_upgrade item:btn_dataupgrade",
                "list eb_eas_data_upgrade_log kd.epm.eb.formplugin.easupgrades.EasDataUpgradeLogBillPlugin"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("view eb_easupgrade tip: 请选择一条数据")
                && printed.contains("view eb_easupgrade error: 组织编制视图下存在没有上级成员的维度成员数据（H09），请检查。")
                && printed.indexOf("view eb_easupgrade success: 升级成功。") != printed.lastIndexOf("view eb_easupgrade success: 升级成功。"), printed);
        assertEquals(List.of("S01 3 3 EAS-S01", "S02 4 1 null"), QueryServiceHelper.query("eb_easupgrade_record", "number,memupstatus,dataupstatus,model.number",
                null).stream().map(r -> r.getString("number") + " " + r.getString("memupstatus") + " " + r.getString("dataupstatus") + " "
                        + r.getString("model.number")).sorted().toList(), printed);
        long modelId = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("number", "=", "EAS-S01").toArray()).getLong("id");
        assertEquals(List.of("C01 华东公司", "C02 华西公司", "G01 集团"), QueryServiceHelper.query("epm_entitymembertree", "number,name",
                new QFilter("model", "=", modelId).and("number", "in", List.of("G01", "C01", "C02")).toArray()).stream()
                .map(r -> r.getString("number") + " " + r.getString("name")).sorted().toList());
        // the consolidation scope CS1 became a view of the entities, its members the scope's
        long view = QueryServiceHelper.queryOne("eb_dimensionview", "id", new QFilter("number", "=", "CS1-2024-01-01").toArray()).getLong("id");
        // (G01 under a number of its own, its duplicate in the base view warned of)
        assertEquals(List.of("C01", "C02", "Entity", "G01-#", "G01-#._inv"), QueryServiceHelper.query("eb_viewmember", "number", new QFilter("view", "=", view).toArray())
                .stream().map(r -> r.getString("number").replaceAll("-\\d+", "-#")).sorted().toList());
        // the custom dimension's property Origin and its values, each member of EASProduct holding its value
        long china = QueryServiceHelper.queryOne("eb_custompropertyvalue", "id", new QFilter("number", "=", "EASCN").toArray()).getLong("id");
        long tea = QueryServiceHelper.queryOne("epm_userdefinedmembertree", "id", new QFilter("model", "=", modelId).and("number", "=", "P01").toArray()).getLong("id");
        assertEquals(List.of(tea), kd.bos.db.DB.query(kd.bos.db.DBRoute.of("epm"), "select fid from t_eb_memberpropertyvalue where fpropertyvalueid = ?",
                new Object[] {china}, rs -> { List<Long> ids = new java.util.ArrayList<>(); while (rs.next()) { ids.add(rs.getLong(1)); } return ids; }));
        assertTrue(printed.matches("(?s).*list row: eb_eas_data_upgrade_log\\{[^\\n]*status=1, successcount=4, failcount=0, totalcount=4.*"), printed);
        long datasetId = QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter("model", "=", modelId).toArray()).getLong("id");
        // the cells of the scheme's cube (each also under its EAS period of the scheme's period types, EasPeriod: a quarter's
        // under the quarter's first month) and, of its consolidation scope's offsets, C02's
        assertEquals("1200 800 50 300", cell(modelId, datasetId, "C01", "FY2024.M01", "Budget", "P01", "MONT.X.Y2024.M01")
                + " " + cell(modelId, datasetId, "C02", "FY2024.M02", "Plan", "P02", "MONT.X.Y2024.M02")
                + " " + cell(modelId, datasetId, "C01", "FY2024.M01", "Budget", "P02", "QUAR.X.Y2024.Q1")
                + " " + cell(modelId, datasetId, "C02", "FY2024.M01", "Budget", "P01", "MONT.X.Y2024.M01"));
    }

    /** The value of the cube's one cell of the entity, period, data type, product (the EAS custom dimension) and EAS period (account 6001.01). */
    private static String cell(long modelId, long datasetId, String entity, String period, String dataType, String product, String easPeriod) {
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addFilter("Entity", entity);
        select.addFilter("Account", "6001.01");
        select.addFilter("BudgetPeriod", period);
        select.addFilter("DataType", dataType);
        select.addFilter("EASProduct", product);
        select.addFilter("EasPeriod", easPeriod);
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, datasetId, select, null));
        assertEquals(1, cells.size());
        return new java.math.BigDecimal(String.valueOf(cells.get(0).getValue().getValue())).stripTrailingZeros().toPlainString();
    }
}
