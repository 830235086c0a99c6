package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The dimension manager of the bgmd app is behind the product licence; without one it does not open. */
class DimensionMemberTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("epm_dimensionmanager", "kd.epm.eb.formplugin.dimension.DimensionManagerList", List.of("app:bgmd"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** In the member tree of a dimension the user selects a member and deletes it, answering the confirm. */
    @Test
    void aSelectedMemberIsDeleted() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("M1", "4", new String[][] {{"Entity", "E1", "E2"}});
        Object entity = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("number", "=", "Entity").toArray()).get("id");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("epm_dimensionmanager",
                "kd.epm.eb.formplugin.dimension.DimensionManagerList", List.of("param:model=" + model.getPkValue() + "L", "node:dimtree=" + entity,
                        "expand:treeentryentity=0", "select:treeentryentity=2", "item:btn_delmember", "confirm:delMemberConfirmBack=Yes"));

        assertTrue(view.getShown().contains("success: 删除成功。"), out.toString(StandardCharsets.UTF_8));
        assertEquals(List.of("E1"), QueryServiceHelper.query("epm_entitymembertree", "number", new QFilter("level", "=", 2).toArray())
                .stream().map(m -> m.getString("number")).toList());
    }

    /** From the start: the number link of a member's row in the manager's tree grid opens that member's edit page (the row
     * clicked is selected); the root's opens its dimension's. */
    @Test
    void aMembersLinkOpensItsEditPage(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        launcher.runFile(Files.write(dir.resolve("links.txt"), MemberEditTest.model(
                "form epm_dimensionmanager kd.epm.eb.formplugin.dimension.DimensionManagerList param:model=${@epm_model:M1}L "
                + "node:dimtree=${@epm_dimension:Entity} expand:treeentryentity=0 link:number=0 link:number=2")).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("form opened: epm_dimension {model="), printed);
        assertTrue(printed.contains("form opened: epm_entitymembertree {id=" + QueryServiceHelper.queryOne("epm_entitymembertree", "id",
                new QFilter("number", "=", "E2").toArray()).get("id") + ","), printed);
    }
}
