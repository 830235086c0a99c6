package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** J01: the model list of the bgmd app is behind the product licence; without one it does not open. */
class J01ModelListTest {

    @Test
    void modelListIsRefusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("epm_model", "kd.epm.eb.formplugin.model.BgmdModelList", List.of("app:bgmd"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
        assertTrue(!shown.contains("event: afterBindData"), shown);
    }
}
