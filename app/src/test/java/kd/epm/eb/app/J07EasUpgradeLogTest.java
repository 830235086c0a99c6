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

import kd.bos.servicehelper.QueryServiceHelper;

import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;

/** J07: on the EAS upgrade log list, clicking a dimension's line opens the member logs of that dimension and view, by member. */
class J07EasUpgradeLogTest {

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

    /** J07 from the model list: the user with the model-add right opens the EAS upgrade page and upgrades the scheme
     * selected; its checks run against the EAS data source it was read from (here its tables were never synced), and the
     * scheme's record keeps the run: the member upgrade failed, by the user, ended; the upgrade log list shows the run's
     * log, failed, with the checks' message. Nothing selected is refused first. */
    @Test
    void upgradeStartedOnThePageRecordsItsRun(@TempDir Path dir) throws Exception {
        Models.reset();
        Path commands = Files.writeString(dir.resolve("eas.txt"), String.join("\n",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=4",
                "save perm_userperm user=10001L,org=0L,dimtype=DIM_NULL,entryentity[0].bizapp=eb,entryentity[0].entitytype=epm_model,"
                        + "entryentity[0].permitem=47156aff000000ac",
                "save isc_database_link number=L1,name=EASDB,data_center=DC1",
                "save isc_data_source number=EAS,name=EAS,connection_type=eas,dblink=@isc_database_link:L1",
                "save eb_easupgrade_record number=S01,name=Plan2024,easmodelid=easS01,easdb=${@isc_data_source:EAS}L,datacenter=DC1,memupstatus=1,dataupstatus=1",
                "save eb_easupgrade_record number=S02,name=Plan2025,easmodelid=easS02,easdb=${@isc_data_source:EAS}L,datacenter=DC1,memupstatus=1,dataupstatus=1",
                "list epm_model kd.epm.eb.formplugin.model.BgmdModelList item:btneasupgrade",
                "list eb_easupgrade_record kd.epm.eb.formplugin.easupgrades.EasUpgradePlugin item:btn_upgrade select:S01 item:btn_upgrade",
                "list eb_eas_upgrade_log kd.epm.eb.formplugin.easupgrades.EasUpgradeLogBillPlugin"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("view eb_easupgrade tip: 请选择一条数据") && printed.contains("view eb_easupgrade error: 数据表T_SYS_DATACENTER不存在"), printed);
        assertEquals(List.of("S01 4 10001 true", "S02 1 0 false"), QueryServiceHelper.query("eb_easupgrade_record", "number,memupstatus,upgradeer,endupgradetime",
                null).stream().map(r -> r.getString("number") + " " + r.getString("memupstatus") + " " + r.getLong("upgradeer") + " "
                        + (r.get("endupgradetime") != null)).sorted().toList(), printed);
        assertTrue(printed.matches("(?s).*list row: eb_eas_upgrade_log\\{[^\\n]*upgrademodel=" + QueryServiceHelper.queryOne("eb_easupgrade_record", "id",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", "S01")}).getLong("id")
                + ", [^\\n]*creater=bos_user\\{id=10001,[^\\n]*modelloginfo=错误:数据表T_SYS_DATACENTER不存在.*, status=0, .*"), printed);
    }
}
