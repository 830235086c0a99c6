package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.mvc.form.FormView;

/** The report a user filled and submitted from "my tasks" is on an approval bill; on the mobile form of the bill a tap on the
 * card does nothing until a report is picked; the report's card tapped opens its detail, which shows the report's values. */
class MobileReportTest {

    @Test
    void tappedReportShowsItsValues(@TempDir Path dir) throws Exception {
        Models.reset();
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        BudgetTaskTest.taskDispatchedAndReportReleased(launcher, dir);
        launcher.runFile(Files.writeString(dir.resolve("mobile.txt"), String.join("\n",
                "form eb_executetask kd.epm.eb.formplugin.task.BgTaskExecutePlugin node:tasktree=${@epm_entitymembertree:E1}_${@eb_task:K1}_3 "
                        + "link:ls_reportname=0 spread:updateCellValue={\"values\":[{\"r\":1,\"c\":1,\"v\":640}]} item:save",
                "save bos_coderule bizobject=eb_approvebill,prefix=SP,serial=0L",
                "on eb_executetask item:commit",
                "form bgm_dimrangeselect kd.epm.eb.formplugin.approveBill.DimRangeSelectPlugin click:btnok",
                "bill eb_approvebill kd.epm.eb.formplugin.report.mob.MobReportListPlugin pk:SP1 click:cardflexpanelap "
                        + "select:billlistap=@eb_approvebill:SP1/entryentity[0] click:cardflexpanelap",
                "form eb_mobreportdetail kd.epm.eb.formplugin.report.mob.MobReportDetailPlugin")).toString());

        FormView card = launcher.actOn("eb_approvebill", List.of());
        FormView detail = launcher.actOn("eb_mobreportdetail", List.of());
        assertEquals(1, card.getShown().size(), card.getShown().toString());
        assertEquals(List.of("A1,Amount 640"), detail.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("members") + " " + row.getBigDecimal("value").stripTrailingZeros().toPlainString()).toList());
    }
}
