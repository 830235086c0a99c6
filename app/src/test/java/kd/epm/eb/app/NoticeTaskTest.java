/*
 * Runs a Launcher over a script of commands written to a temporary file, then checks the captured
 * console and the stored records through QueryServiceHelper. Each test first resets the stored
 * data, then saves users, a model and its managers, saves the announcement from its form and ends
 * with "task plans" so the scheduled jobs run last. The assertions read the execute plan's status,
 * the execute log's action types and the messages sent, with the whole console as the failure
 * message.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.servicehelper.QueryServiceHelper;

/** The announcement a model's manager saves from the model list plans its notices; while the plan waits, admin mode cannot be
 * opened again; the scheduler runs the plan's jobs (reminder, admin mode at the start, close at the end), which log each run and send
 * the reminder and the close to the model's managers, and the plan ends. */
class NoticeTaskTest {

    @Test
    void announcementPlansTheNoticesTheSchedulerRuns(@TempDir Path dir) throws Exception {
        // Clearing the stored data lets queryOne on eb_mnt_executeplan find only the plan this
        // test creates.
        Models.reset();
        // The stream autoflushes and writes UTF-8, so the Chinese tip can be matched in the
        // captured bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Files.writeString returns the path it wrote, so the script is written and handed to
        // runFile in one expression; the second btn_openadmin click comes after the announcement
        // is saved, so it is the click made while the plan waits, and "task plans" runs after both
        // clicks.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("notice.txt"), String.join("\n",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save bos_user number=u2,name=Zhang",
                "save epm_model number=M1,shownumber=M1,name=Plan,reporttype=4",
                "save epm_modelperm model=@epm_model:M1,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1,"
                        + "modelpermentry[1].etype=bos_user,modelpermentry[1].eusers=u2,modelpermentry[1].managetype=1",
                "list epm_model kd.epm.eb.formplugin.model.BgmdModelList select:M1 item:btn_openadmin",
                "form eb_announcement kd.epm.eb.formplugin.adminmode.AnnouncementPlugin title=Upgrade content=Closed starttime=2030-05-01 "
                        + "endtime=2030-05-02 remind=3 pushmessagecenter=true op:save",
                "list epm_model kd.epm.eb.formplugin.model.BgmdModelList select:M1 item:btn_openadmin",
                "task plans")).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("tip: 当前体系已存在运维方案执行计划，无法重复启用管理员模式。"), shown);
        // queryOne expects exactly one plan, and "4" is the status it must hold once task plans
        // has run its jobs.
        assertEquals("4", QueryServiceHelper.queryOne("eb_mnt_executeplan", "status", null).getString("status"), shown);
        // The action types are compared in query order, so the three logged runs must come back in
        // exactly this order.
        assertEquals(List.of("3", "1", "2"), QueryServiceHelper.query("eb_mnt_executelog", "actiontype", null).stream()
                .map(log -> log.getString("actiontype")).toList(), shown);
        // Four messages means two sending jobs times two managers; the strings are sorted so the
        // order in which the messages were stored does not matter.
        assertEquals(List.of("Upgrade Closed Admin", "Upgrade Closed Admin", "Upgrade Closed Zhang", "Upgrade Closed Zhang"),
                QueryServiceHelper.query("msg_message", "title,content,receivers.fbasedataid.name", null).stream()
                        .map(m -> m.getString("title") + " " + m.getString("content") + " " + m.getString("receivers.fbasedataid.name")).sorted().toList(), shown);
    }

    /** A model managed by a user group sends the notices to the group's users, not to the group's id. */
    @Test
    void noticesOfAGroupManagedModelGoToTheGroupsUsers(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Unlike the first test, the second manager entry names the group G1, whose only staff row
        // is u2, and there is no second list click.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("notice.txt"), String.join("\n",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save bos_user number=u2,name=Zhang",
                "save bos_usergroup number=G1,name=Group1",
                "save bos_usergroupstaff usergroup=@bos_usergroup:G1,user=@bos_user:u2",
                "save epm_model number=M1,shownumber=M1,name=Plan,reporttype=4",
                "save epm_modelperm model=@epm_model:M1,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1,"
                        + "modelpermentry[1].etype=bos_usergroup,modelpermentry[1].eusers=@bos_usergroup:G1,modelpermentry[1].managetype=1",
                "list epm_model kd.epm.eb.formplugin.model.BgmdModelList select:M1 item:btn_openadmin",
                "form eb_announcement kd.epm.eb.formplugin.adminmode.AnnouncementPlugin title=Upgrade content=Closed starttime=2030-05-01 "
                        + "endtime=2030-05-02 remind=3 pushmessagecenter=true op:save",
                "task plans")).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // String.valueOf turns a missing name into "null" instead of a null that sorted() would
        // throw on, so a message sent to the group id fails the comparison with a readable list.
        assertEquals(List.of("Admin", "Admin", "Zhang", "Zhang"), QueryServiceHelper.query("msg_message", "receivers.fbasedataid.name", null).stream()
                .map(m -> String.valueOf(m.getString("receivers.fbasedataid.name"))).sorted().toList(), shown);
    }
}
