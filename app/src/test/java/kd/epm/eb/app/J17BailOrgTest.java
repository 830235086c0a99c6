package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** J17: the bail org page does not open for a user without its view permission and without root permission on the model. */
class J17BailOrgTest {

    @Test
    void openingWithoutViewPermissionIsRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_bailorg", "kd.epm.eb.formplugin.bailorg.BailOrgFormPlugin", List.of());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: 您没有委托组织维护的查看权限！"), shown);
    }
}
