package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/** J57: the offset rule page opened without a business model tells the user to go back and retry. */
class J57OffsetRuleTest {

    @Test
    void openingWithoutBusinessModelShowsTip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_offsetrule", "kd.epm.eb.formplugin.combinoffset.OffsetRuleSettingPlugin",
                        List.of("param:KEY_MODEL_ID=7", "param:KEY_BUSMODEL_ID="));

        assertTrue(view.getShown().toString().contains("读取业务模型失败，请返回后重试。"), out.toString(StandardCharsets.UTF_8));
    }
}
