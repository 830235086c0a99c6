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

/** J76: the RPA scheme list is behind the RPA performance-group licence; without one it does not open. */
class J76RpaSchemeTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_rpa_scheme", "kd.epm.eb.formplugin.rpa.RpaSchemeListPlugin", List.of());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** J76 (tried under another app, where the licence check does not go): on the list of the model chosen in its
     * filter, a scheme is enabled and another disabled, an enabled one is refused deletion, the disabled one deleted and
     * the enabled one copied; a new scheme is saved from the edit page the list opens. */
    @Test
    void schemesOfTheChosenModelAreEnabledDeletedCopiedAndAdded(@TempDir Path dir) throws Exception {
        Models.reset();
        List<String> lines = List.of("save bos_user id=" + kd.bos.context.RequestContext.get().getCurrUserId() + "L,number=me,name=Me",
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7,datasource=@epm_datasource:ds",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=" + kd.bos.context.RequestContext.get().getCurrUserId()
                        + "L,modelpermentry[0].etype=user",
                "save eb_rpa_scheme number=R1,name=Robot1,model=@epm_model:M01,status=false number=R2,name=Robot2,model=@epm_model:M01,status=true",
                "list eb_rpa_scheme kd.epm.eb.formplugin.rpa.RpaSchemeListPlugin app:bgc filter:model.name=${@epm_model:M01} filter:creater.name=103 search "
                        + "select:R1 item:btn_enable select:R2 item:btn_disable select:R1;R2 item:btn_del select:R2 item:btn_del confirm:deleteConfirm=Yes "
                        + "select:R1 item:btn_copy item:btn_new",
                "bill eb_rpa_scheme kd.bos.form.plugin.AbstractFormPlugin number=R3 name=Robot3 model=M01 status=false op:save");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("rpa.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("failed: kd.bos.exception.KDBizException: 已启用的方案不可删除。"), shown);
        assertTrue(shown.contains("view bos_list success: 删除成功。"), shown);
        assertEquals("[eb_rpa_scheme{number=R1, status=true}, eb_rpa_scheme{number=R1_copy, status=false}, eb_rpa_scheme{number=R3, status=false}]",
                QueryServiceHelper.query("eb_rpa_scheme", "number,status", null, "number").toString(), shown);
    }
}
