package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J36: saving a task package stores it, and a second package with its number is refused. */
class J36TaskPlanningTest {

    @Test
    void aSavedPackageNumberCannotBeSavedAgain() throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        assertTrue(launcher.runOperation("kd.epm.eb.opplugin.task.TaskPackSaveOp", "save", "eb_tasklist", List.of("number=P1,name=Plan")).isSuccess());
        launcher.runOperation("kd.epm.eb.opplugin.task.TaskPackSaveOp", "save", "eb_tasklist", List.of("number=P1,name=Other"));

        assertTrue(out.toString(StandardCharsets.UTF_8).contains("编码已存在"), out.toString(StandardCharsets.UTF_8));
        assertEquals("Plan", QueryServiceHelper.queryOne("eb_tasklist", "name", new QFilter("number", "=", "P1").toArray()).getString("name"));
    }

    /** J36: granting on a package's tasks needs a model chosen in the task list's filter; with none the click stops before it. */
    @Test
    void grantingNeedsAModelChosen() throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_tasklist_list",
                "kd.epm.eb.formplugin.task.BgTaskPackageListPlugin", List.of("item:btn_taskempover"));

        assertTrue(out.toString(StandardCharsets.UTF_8).contains("KDBizException: 请选择体系"), out.toString(StandardCharsets.UTF_8));
        assertEquals(List.of(), view.getShown());
    }
}
