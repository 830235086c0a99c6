/*
 * Opens the control dimension list and the control message page through a Launcher, then checks
 * the printed log and the stored rows. The first test shows that the list refuses to open under
 * bgc without a licence. The second runs a script under eb that deletes one of two control
 * dimension sets and saves a bill's control message, then queries what remains.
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

/** The control dimension list of the bgc app is behind the budget-control licence; without one it does not open. */
class ControlDimensionTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The form is opened directly under the bgc app, without preparing any data first.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_controldimlist", "kd.epm.eb.formplugin.control.BgmControldinemsionListPlugin", List.of("app:bgc"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** Under the eb app, where the list is not gated: the control dimension set chosen in the list is deleted once
     * confirmed; the control message of a business bill is saved from its message page. */
    @Test
    void aSetIsDeletedAndABillsMessageSaved(@TempDir Path dir) throws Exception {
        Models.reset();
        // The script's lines are joined with newlines into one file. A single save line creates
        // two sets, 501 and 502, and the list then selects 502 by its key, deletes it and
        // confirms.
        Path commands = Files.writeString(dir.resolve("control.txt"), String.join("\n",
                "save bos_user id=10001L,number=me,name=Me",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=4",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user",
                "save eb_bgmcontroldimension id=501L,model=@epm_model:M01,controldim=Entity id=502L,model=@epm_model:M01,controldim=Entity",
                "form eb_controldimlist kd.epm.eb.formplugin.control.BgmControldinemsionListPlugin select:billlistap=502 item:tbldel confirm:delete=Yes",
                "save eb_structofbill number=er_expensebill,name=Expense",
                "form bgc_controlmessage_set kd.epm.eb.formplugin.control.ControlMessageSetPlugin param:bill=${@eb_structofbill:er_expensebill}"
                        + " messagetitle=Over 'text=Short: {entity.number}' click:btnok"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // A null filter reads all rows, and only 501 should remain after the delete.
        assertEquals(List.of(501L), QueryServiceHelper.query("eb_bgmcontroldimension", "id", null).stream().map(r -> r.getLong("id")).toList(), shown);
        assertEquals(List.of("Over|Short: {entity.number}"), QueryServiceHelper.query("bgc_controlmessage", "messagetitle,messagecontent", null).stream()
                .map(r -> r.getString("messagetitle") + "|" + r.getString("messagecontent")).toList(), shown);
    }
}
