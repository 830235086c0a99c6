package kd.epm.eb.opplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.opplugin.Ops;

/** A template catalogue is refused when its number is taken in the model or its long number grows past 50. */
class TemplateLibraryTest {

    @Test
    void catalogueWithUsedNumberUnderADeepParentIsRefused() {
        ORM.clearAll();
        DynamicObject model = Ops.row("epm_model", "id", 1L);
        SaveServiceHelper.save(new DynamicObject[] {Ops.row("eb_templatecatalog_bg", "number", "C0001", "name", "Costs", "model", model)});
        DynamicObject parent = Ops.row("eb_templatecatalog_bg", "id", 2L, "longnumber", "R".repeat(45));

        List<String> errors = Ops.validate(new BgTemplateCatalogSaveOp(), "save",
                Ops.row("eb_templatecatalog_bg", "number", "C0001", "name", "Travel", "model", model, "parent", parent));

        assertEquals(List.of("编码超长。编码重复。"), errors);
    }

    /** A stored catalogue saved again with its own number and name under a short parent is let through. */
    @Test
    void storedCatalogueSavedAgainIsAccepted() {
        ORM.clearAll();
        DynamicObject model = Ops.row("epm_model", "id", 1L);
        DynamicObject parent = Ops.row("eb_templatecatalog_bg", "id", 2L, "longnumber", "R01");
        DynamicObject catalogue = SaveServiceHelper.save(new DynamicObject[] {
                Ops.row("eb_templatecatalog_bg", "number", "C0001", "name", "Costs", "model", model, "parent", parent)})[0];

        assertEquals(List.of(), Ops.validate(new BgTemplateCatalogSaveOp(), "save", catalogue));
    }
}
