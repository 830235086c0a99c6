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

/** J43: the adjust rule list of the bgm app is behind the product licence; without one it does not open. */
class J43AdjustRuleTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("bgm_adjustrule", "kd.epm.eb.formplugin.bgadjust.AdjustRuleListPlugin", List.of("app:bgm"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** J43 (under the bgmd app, where the list is not gated): with the model chosen in the list's filter, a rule an adjust
     * bill uses is not deleted; another is disabled and then deleted. */
    @Test
    void aRuleInUseIsKeptAnotherDisabledAndDeleted(@TempDir Path dir) throws Exception {
        Models.reset();
        Path commands = Files.writeString(dir.resolve("rules.txt"), String.join("\n",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7",
                "save bgm_adjustrule billno=R1,model=@epm_model:M01,rulestate=1 billno=R2,model=@epm_model:M01,rulestate=1",
                "save eb_adjustbill billno=ADJ1,billstatus=A,model=@epm_model:M01,adjustrule=@bgm_adjustrule:R1",
                "list bgm_adjustrule kd.epm.eb.formplugin.bgadjust.AdjustRuleListPlugin app:bgmd filter:model.name=${@epm_model:M01} search"
                        + " select:R2 item:btn_disable select:R1 op:delete select:R2 op:delete"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("error: 所选规则中含已被引用的调整规则，不可删除"), shown);
        assertEquals(List.of("R1:1"), QueryServiceHelper.query("bgm_adjustrule", "billno,rulestate", null).stream()
                .map(r -> r.getString("billno") + ":" + r.getString("rulestate")).toList(), shown);
    }
}
