package kd.epm.eb.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The shared save check refuses a number or name already used in the model, but not by the row itself. */
class CommonSaveTest {

    @Test
    void duplicateNumberAndNameAreRefusedExceptOnTheRowItself() {
        ORM.clearAll();
        DynamicObject model = Ops.row("epm_model", "id", 1L);
        DynamicObject stored = Ops.row("eb_rulefunction", "number", "F1", "name", "Sum", "model", model);
        SaveServiceHelper.save(new DynamicObject[] {stored});

        List<String> clash = Ops.validate(new BgCommonSaveOp(), "save", Ops.row("eb_rulefunction", "number", "F1", "name", "Sum", "model", model));
        List<String> edit = Ops.validate(new BgCommonSaveOp(), "save", stored);

        assertEquals(List.of("编码重复。名称重复。"), clash);
        assertEquals(List.of(), edit);
    }

    /** In a batch save, a later row with a number and name already used in the model is refused too. */
    @Test
    void laterRowOfABatchIsChecked() {
        ORM.clearAll();
        DynamicObject model = Ops.row("epm_model", "id", 1L);
        SaveServiceHelper.save(new DynamicObject[] {Ops.row("eb_rulefunction", "number", "F1", "name", "Sum", "model", model)});

        List<String> errors = Ops.validate(new BgCommonSaveOp(), "save", Ops.row("eb_rulefunction", "number", "F2", "name", "Avg", "model", model),
                Ops.row("eb_rulefunction", "number", "F1", "name", "Sum", "model", model));

        assertEquals(List.of("编码重复。名称重复。"), errors);
    }
}
