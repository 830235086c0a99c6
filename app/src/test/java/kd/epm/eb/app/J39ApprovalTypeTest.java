package kd.epm.eb.app;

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

/** J39: the approval type list is behind the product licence; without one it does not open. */
class J39ApprovalTypeTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_approvaltypelist_new", "kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew", List.of("app:eb"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** J39 (under the bgm app, where the list is not gated): the user adds an approval type on its edit page and renames
     * another from the list's link; an enabled type is not deleted; once disabled, the types selected are deleted when
     * the user confirms. */
    @Test
    void typesAreAddedEditedAndDeletedFromTheList(@TempDir Path dir) throws Exception {
        Models.reset();
        String list = "form eb_approvaltypelist_new kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew app:bgm model=M01 ";
        Path commands = Files.writeString(dir.resolve("types.txt"), String.join("\n",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7",
                "save bos_user id=10001L,number=me,name=Me",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=me,modelpermentry[0].eusers_id=10001L",
                "save eb_approvaltypeentity number=AT1,name=Plan,model=@epm_model:M01,status=1,audit_type=1",
                list + "item:btn_add",
                "form eb_approvetype kd.bos.form.plugin.AbstractFormPlugin number=AT2 name=Old model=M01 status=0 audit_type=1 op:save opener:closed:openApprovalType",
                list + "select:billlistap=AT1 link:number=0",
                "bill eb_approvetype kd.bos.form.plugin.AbstractFormPlugin pk:AT1 name=Plan2 op:save opener:closed:openApprovalType",
                list + "select:billlistap=AT1;AT2 item:btn_delete select:billlistap=AT1 item:btn_unable select:billlistap=AT1;AT2 item:btn_delete confirm:delete=OK"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("list row: eb_approvaltypeentity{number=AT2, name=Old") && shown.contains("list row: eb_approvaltypeentity{number=AT1, name=Plan2"), shown);
        assertTrue(shown.contains("error: 存在启用状态的审批类型，不允许删除。") && shown.contains("success: 删除成功。"), shown);
        assertTrue(QueryServiceHelper.query("eb_approvaltypeentity", "id", null).isEmpty(), shown);
    }
}
