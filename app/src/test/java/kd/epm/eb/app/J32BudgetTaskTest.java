package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/** J32: the task confirm dialog returns the user's answer and the "do not ask again" choice to its opener, then closes. */
class J32BudgetTaskTest {

    @Test
    void confirmReturnsTheAnswerAndTheNoAgainChoice() throws Exception {
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .openForm("eb_notpromptconfirm", "kd.epm.eb.formplugin.NotPromptConfirmPlugin", List.of("noagainprompt=true", "click:btnok"));

        assertEquals(List.of("returned to parent: {result=true, noagainprompt=true}", "closed: eb_notpromptconfirm"), view.getShown());
    }
}
