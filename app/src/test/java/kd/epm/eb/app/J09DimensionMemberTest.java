/*
 * Two tests on DimensionManagerList. One opens it under app:bgmd without a licence and expects the
 * open to be cancelled. The other builds model M1 whose Entity dimension holds E1 and E2, opens
 * the manager on that model and dimension, and deletes one member through the delete item and its
 * confirm callback.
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

/** J09: the dimension manager of the bgmd app is behind the product licence; without one it does not open. */
class J09DimensionMemberTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("epm_dimensionmanager", "kd.epm.eb.formplugin.dimension.DimensionManagerList", List.of("app:bgmd"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** J09: in the member tree of a dimension the user selects a member and deletes it, answering the confirm. */
    @Test
    void aSelectedMemberIsDeleted() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("M1", "4", new String[][] {{"Entity", "E1", "E2"}});
        // The dimension id selects the Entity node of dimtree below.
        Object entity = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("number", "=", "Entity").toArray()).get("id");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The actions run in order. Expanding row 0, the Entity root, shows E1 at row 1 and E2 at
        // row 2. Row 2 is selected, btn_delmember is clicked, and delMemberConfirmBack is answered
        // Yes.
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("epm_dimensionmanager",
                "kd.epm.eb.formplugin.dimension.DimensionManagerList", List.of("param:model=" + model.getPkValue() + "L", "node:dimtree=" + entity,
                        "expand:treeentryentity=0", "select:treeentryentity=2", "item:btn_delmember", "confirm:delMemberConfirmBack=Yes"));

        assertTrue(view.getShown().contains("success: 删除成功。"), out.toString(StandardCharsets.UTF_8));
        // Level 2 holds the root's direct children; only E1 remaining proves the selected E2 was
        // the one removed.
        assertEquals(List.of("E1"), QueryServiceHelper.query("epm_entitymembertree", "number", new QFilter("level", "=", 2).toArray())
                .stream().map(m -> m.getString("number")).toList());
    }
}
