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

    /** J36: granting on a package's tasks needs one package selected in the task list; with none selected the list says so. */
    @Test
    void grantingNeedsOnePackageSelected() throws Exception {
        Models.reset();
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm("eb_tasklist_list",
                "kd.epm.eb.formplugin.task.BgTaskPackageListPlugin", List.of("item:btn_taskempover"));

        assertEquals(List.of("tip: 请选择一个任务包进行任务授权。"), view.getShown());
    }
}
