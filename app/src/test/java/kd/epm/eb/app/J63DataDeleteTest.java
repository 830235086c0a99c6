package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/** J63: querying the data to delete is refused until a model is chosen. */
class J63DataDeleteTest {

    @Test
    void queryWithoutModelIsRefused() throws Exception {
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .openForm("eb_datadelete", "kd.epm.eb.formplugin.datadelete.DataDeletePlugin", List.of("item:btnquerydata"));

        assertTrue(view.getShown().toString().contains("请选择体系"), view.getShown().toString());
    }
}
