package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.formplugin.easupgrades.EasUpgradeLogBillPlugin;

/** J07: on the EAS upgrade log list, clicking a dimension's log opens the member logs of that dimension. */
class J07EasUpgradeLogTest {

    @Test
    void clickingADimensionLogOpensItsMemberLogs() throws Exception {
        Models.reset();
        DynamicObject log = Models.row("eb_eas_upgrade_log", "upgrademodel", 7L);
        DynamicObject dimension = Models.row("dimuplog", "easdimnumber", "Entity", "viewnumber", "V1");
        log.getDynamicObjectCollection("dimuplog").add(dimension);
        SaveServiceHelper.save(new DynamicObject[] {log});
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .openForm("eb_eas_upgrade_log", "kd.epm.eb.formplugin.easupgrades.EasUpgradeLogBillPlugin",
                        List.of());
        EasUpgradeLogBillPlugin plugin = (EasUpgradeLogBillPlugin) view.getService(FormViewPluginProxy.class).getPlugIns().get(0);

        // the user clicks the link of the dimension's row: the list hands the row clicked, its log and its entry
        ListSelectedRow row = new ListSelectedRow(log.getPkValue());
        row.setEntryPrimaryKeyValue(dimension.getPkValue());
        BillList list = view.getControl("billlistap");
        BillListHyperLinkClickEvent click = new BillListHyperLinkClickEvent(list, "dimuplog.easdimnumber", row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(click);
        plugin.billListHyperLinkClick(args);
        assertTrue(args.isCancel());
        plugin.hyperLinkClick(click);

        assertEquals(1, view.getShown().size(), view.getShown().toString());
        assertTrue(view.getShown().get(0).startsWith("form opened"), view.getShown().toString());
    }
}
