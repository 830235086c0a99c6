/*
 * Saves one upgrade log for model 7L with Entity/V1 and Account dimension lines, plus member logs:
 * E2 then E1 under Entity and V1, and A1 under Account. It clicks the link on the first dimension
 * line in the log list, then opens the member log list and reads the primary keys of all its rows
 * from billlistap.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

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
        // E1 is saved after E2, so the expected order e1, e2 must come from the member numbers,
        // not from save order.
        Object e1 = launcher.save("eb_eas_mem_upgrade_log", List.of("upgrademodel=7L,easdimnumber=Entity,viewnumber=V1,easmemnumber=E1")).get(0).getPkValue();
        // The clicked line is Entity, so this Account log must not reach the list.
        launcher.save("eb_eas_mem_upgrade_log", List.of("upgrademodel=7L,easdimnumber=Account,easmemnumber=A1"));

        launcher.openList("eb_eas_upgrade_log", "kd.epm.eb.formplugin.easupgrades.EasUpgradeLogBillPlugin",
                List.of("link:dimuplog.easdimnumber=" + log + "/dimuplog[0]"));
        FormView members = launcher.openList("eb_eas_mem_upgrade_log", "kd.epm.eb.formplugin.easupgrades.EasUpgradeLogBillPlugin", List.of());

        // An exact match also proves the rows are limited to Entity and V1.
        assertEquals(List.of(e1, e2), Arrays.asList(((BillList) members.getControl("billlistap")).getCurrentListAllRowCollection().getPrimaryKeyValues()));
    }
}
