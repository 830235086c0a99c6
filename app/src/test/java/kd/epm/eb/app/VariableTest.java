/*
 * Drives the variable manager list and its add forms through the Launcher. The first test opens
 * the period variable list with only an app step and reads the cancellation from the printed
 * output. The other two tests seed a model with an Entity dimension and create a dimension
 * variable group and its variables, either through forms or directly. They then select the group's
 * tree node, delete its rows and check the shown message and that no period variable is left.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The period variable list is behind the product licence; without one it does not open. */
class VariableTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        // Nothing is seeded here; the test reads only the printed result of opening the form.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_periodvariable", "kd.epm.eb.formplugin.rulemanage.variable.VariableManagerList", List.of("app:eb"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** On the variable manager (the ungated start) a dimension group is added, a variable added under it, listed, then deleted. */
    @Test
    void aVariableIsAddedUnderItsDimensionAndDeleted() throws Exception {
        Models.reset();
        Models.model("VM", "4", new String[][] {{"Entity", "E1"}});
        String manager = "kd.epm.eb.formplugin.rulemanage.variable.VariableManagerList";
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        // bar_add is clicked on the manager before the dimension variable form opens; the group
        // saved there is found again by its number, DV1.
        launcher.openForm("epm_variablemanager", manager, List.of("click:bar_add"));
        launcher.openForm("eb_dimensionvariable", "kd.epm.eb.formplugin.rulemanage.variable.AddVariableDimensionPlugin",
                List.of("dimension=Entity", "number=DV1", "name=Orgs", "op:save"));
        // The group's id is looked up because the tree node step below addresses the group by id.
        Object group = QueryServiceHelper.queryOne("eb_dimensionvariable", "id", new QFilter("number", "=", "DV1").toArray()).get("id");
        // Selecting the group's node before btn_add is what places the new variable under that
        // group.
        launcher.openForm("epm_variablemanager", manager, List.of("node:treeviewap=" + group, "item:btn_add"));
        // The variable is saved as CurOrg, and the list below shows it as @CurOrg.
        launcher.openForm("eb_periodvariable", "kd.epm.eb.formplugin.rulemanage.variable.AddVariableMemberPlugin",
                List.of("number=CurOrg", "name=Current", "grouptype=1", "op:save"));

        FormView listed = launcher.openForm("epm_variablemanager", manager, List.of("node:treeviewap=" + group));
        assertEquals("@CurOrg", listed.getModel().getEntryRowEntity("entryentity", 0).getString("number"));
        // Row 0 is selected, and the VariableDelete question is answered Yes as part of the same
        // step list.
        FormView deleted = launcher.openForm("epm_variablemanager", manager, List.of("node:treeviewap=" + group, "select:entryentity=0", "item:btn_del",
                "confirm:VariableDelete=Yes"));
        assertTrue(deleted.getShown().contains("success: 删除成功。"), deleted.getShown().toString());
        // A null filter counts every period variable, so any leftover row fails the check.
        assertEquals(0, QueryServiceHelper.query("eb_periodvariable", "id", null).size());
    }

    /** A variable and its child variable, both selected, are deleted together. */
    @Test
    void aParentAndItsChildSelectedAreDeleted() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("VM", "4", new String[][] {{"Entity", "E1"}});
        // The Entity dimension is loaded as a full object because the saves below set it as a
        // reference field.
        DynamicObject entity = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(
                QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("number", "=", "Entity").toArray()).get("id"), "epm_dimension");
        DynamicObject group = Models.save("eb_dimensionvariable", "model", model, "number", "DV1", "dimension", entity, "dseq", 1);
        // parentid is text: "0" for the top variable and the parent's id for its child.
        DynamicObject parent = Models.save("eb_periodvariable", "model", model, "dimension", entity, "number", "@P", "name", "P", "grouptype", "1", "parentid", "0");
        Models.save("eb_periodvariable", "model", model, "dimension", entity, "number", "@Q", "name", "Q", "grouptype", "1",
                "parentid", String.valueOf(parent.getLong("id")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // select:entryentity=0;1 selects both rows, parent and child, for a single delete.
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("epm_variablemanager",
                "kd.epm.eb.formplugin.rulemanage.variable.VariableManagerList",
                List.of("node:treeviewap=" + group.getLong("id"), "select:entryentity=0;1", "item:btn_del", "confirm:VariableDelete=Yes"));

        assertTrue(view.getShown().contains("success: 删除成功。"), out.toString(StandardCharsets.UTF_8));
        assertEquals(0, QueryServiceHelper.query("eb_periodvariable", "id", null).size());
    }
}
