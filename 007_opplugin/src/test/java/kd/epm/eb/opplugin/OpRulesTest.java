/*
 * Covers the refusal rules of three save operations. For the integration member map it checks
 * number uniqueness per model. For the integration scheme it checks that dimension and metric
 * mappings are complete. For the budget task it checks dates, the report template and dependency
 * cycles. Rows are built with Ops.row, and Ops.validate either returns the error messages or lets
 * the operation throw. Each task row made by task() already carries a template row and valid dates
 * unless a test changes them.
 */
package kd.epm.eb.opplugin;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.opplugin.dataIntegration.DataIntegrationSaveOp;
import kd.epm.eb.opplugin.dataIntegration.IntegrationMapCatSaveOp;
import kd.epm.eb.opplugin.task.TaskSaveOp;

/** The refusal rules of the save operations the data integration and budget task jobs rest on. */
class OpRulesTest {

    /** A member map number is unique in its model, case counted, against stored maps and within one save; a map keeps its own. */
    @Test
    void memberMapNumberIsUniqueInItsModel() {
        ORM.clearAll();
        DynamicObject model = Ops.row("epm_model", "id", 1L);
        DynamicObject stored = Ops.row("eb_integration_map", "number", "MAP1", "modelid", model);
        SaveServiceHelper.save(new DynamicObject[] {stored});

        // The stored map passes against its own id. The new "MAP1" clashes, but "map1" passes, so
        // this save counts case. "MAP1" in model 2 passes, and the second "NEW" clashes with the
        // first row of the same save.
        List<String> errors = Ops.validate(new IntegrationMapCatSaveOp(), "save", stored,
                Ops.row("eb_integration_map", "number", "MAP1", "modelid", model),
                Ops.row("eb_integration_map", "number", "map1", "modelid", model),
                Ops.row("eb_integration_map", "number", "MAP1", "modelid", Ops.row("epm_model", "id", 2L)),
                Ops.row("eb_integration_map", "number", "NEW", "modelid", model),
                Ops.row("eb_integration_map", "number", "NEW", "modelid", model));

        assertEquals(List.of("编码MAP1已存在，请修改。", "编码NEW已存在，请修改。"), errors);
    }

    /** An integration scheme needs each dimension row sourced or fixed, and metric rows each with source and target. */
    @Test
    void integrationSchemeNeedsCompleteMappings() {
        DynamicObject scheme = Ops.row("eb_integration", "number", "IN1");
        scheme.getDynamicObjectCollection("dimmapentity").add(Ops.row("dimmapentity", "dimsource", "fentity"));
        // A blank dimension source with no fixed member is an error, and a scheme with no metric
        // rows is another.
        scheme.getDynamicObjectCollection("dimmapentity").add(Ops.row("dimmapentity", "dimsource", " "));
        List<String> noMetric = Ops.validate(new DataIntegrationSaveOp(), "save", scheme);
        // Adding a metric row that has a source but no target, and fixing E1 on the blank
        // dimension row, leaves only the metric error.
        scheme.getDynamicObjectCollection("metricmapentity").add(Ops.row("metricmapentity", "metricsource", "famount"));
        scheme.getDynamicObjectCollection("dimmapentity").get(1).set("dimmember", "E1");
        List<String> noTarget = Ops.validate(new DataIntegrationSaveOp(), "save", scheme);
        // With a target set, every row is complete and no error remains.
        scheme.getDynamicObjectCollection("metricmapentity").get(0).set("metrictarget", "Money");

        assertEquals(List.of("维度映射分录有行未选择源字段且未选择指定的维度成员", "度量映射分录未设置"), noMetric);
        assertEquals(List.of("度量映射分录有行未设置必录项"), noTarget);
        assertEquals(List.of(), Ops.validate(new DataIntegrationSaveOp(), "save", scheme));
    }

    /** A new task may not start before today nor end before it starts, needs a report template, and may not depend on itself. */
    @Test
    void taskDatesTemplateAndDependenciesAreChecked() {
        ORM.clearAll();
        DynamicObject pack = Ops.row("eb_tasklist", "id", 5L);
        Date today = new Date();
        // One day of milliseconds earlier gives a start before today.
        Date yesterday = new Date(today.getTime() - 86_400_000L);
        DynamicObject b = task("TB", pack, today, today);
        SaveServiceHelper.save(new DynamicObject[] {b});
        DynamicObject a = task("TA", pack, today, today);
        a.getDynamicObjectCollection("relytasks").add(Ops.row("relytasks", "fbasedataid", b));
        SaveServiceHelper.save(new DynamicObject[] {a});
        // B already exists; making it depend on the saved A, which depends on B, closes a cycle
        // that refusal(b) must report.
        b.getDynamicObjectCollection("relytasks").add(Ops.row("relytasks", "fbasedataid", a));
        DynamicObject noTemplate = task("TC", pack, today, today);
        // Clearing the template row made by task() triggers the template check.
        noTemplate.getDynamicObjectCollection("entryentity").clear();

        assertEquals("开始日期不能小于当前日期", refusal(task("T1", pack, yesterday, today)));
        assertEquals("结束日期不能小于起始日期", refusal(task("T2", pack, today, yesterday)));
        assertEquals("请选择关联报表模板", refusal(noTemplate));
        assertEquals("当前任务与  (TA : TA task) 的任务存在循环依赖，请检查", refusal(b));
        // a task both of whose dependencies rely on one other task is no cycle
        DynamicObject d = task("TD", pack, today, today);
        SaveServiceHelper.save(new DynamicObject[] {d});
        DynamicObject e = task("TE", pack, today, today);
        e.getDynamicObjectCollection("relytasks").add(Ops.row("relytasks", "fbasedataid", d));
        DynamicObject f = task("TF", pack, today, today);
        f.getDynamicObjectCollection("relytasks").add(Ops.row("relytasks", "fbasedataid", d));
        SaveServiceHelper.save(new DynamicObject[] {e, f});
        DynamicObject g = task("TG", pack, today, today);
        g.getDynamicObjectCollection("relytasks").add(Ops.row("relytasks", "fbasedataid", e));
        g.getDynamicObjectCollection("relytasks").add(Ops.row("relytasks", "fbasedataid", f));
        // D is reached twice, through E and through F, but that is a shared dependency and not a
        // cycle, so validation must not throw.
        assertDoesNotThrow(() -> Ops.validate(new TaskSaveOp(), "save", g));
    }

    private static DynamicObject task(String number, DynamicObject pack, Date begin, Date deadline) {
        DynamicObject task = Ops.row("eb_task", "number", number, "name", number + " task", "tasklist", pack,
                "begintime", begin, "deadline", deadline);
        // A single template row is enough to pass the template check.
        task.getDynamicObjectCollection("entryentity").add(Ops.row("entryentity", "templateid", 9L));
        return task;
    }

    private static String refusal(DynamicObject task) {
        // For these cases the task operation throws instead of returning messages, so the
        // exception message is the refusal.
        return assertThrows(KDBizException.class, () -> Ops.validate(new TaskSaveOp(), "save", task)).getMessage();
    }
}
