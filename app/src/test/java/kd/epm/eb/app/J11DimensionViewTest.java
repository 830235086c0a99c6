/*
 * Drives the organization-view edit form through a Launcher action list against a model built by
 * Models, then checks what the form showed and what reached the database. Each test starts with
 * Models.reset, so the Entity dimension and views it looks up by number are the only ones present.
 * The first test stores view V1 directly, then has the form confirm a new V1 and expects only the
 * refusal tip. The second marks the entity members as non-offset, picks E1 in the left tree, adds
 * it and confirms, then checks the id returned to the parent, the stored view members in level
 * order and the dimension's version column.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J11: a new view of a dimension is refused under a taken number, and saved with the members picked into it. */
class J11DimensionViewTest {

    @Test
    void newViewUnderATakenNumberIsRefused() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("OV", "4", new String[][] {{"Entity", "E1", "E2"}});
        // The dimension id is generated when the model is built, so it is read back by number;
        // queryOne relies on the reset leaving a single Entity dimension.
        long dimensionId = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("number", "=", "Entity").toArray()).getLong("id");
        // Stored without the form, so the form's confirm is the first to meet the taken number V1.
        Models.save("eb_dimensionview", "model", model, "dimension", dimensionId, "number", "V1", "name", "V1");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_organizationview", "kd.epm.eb.formplugin.dimension.view.OrganizationViewEditPlugin", List.of(
                        "param:model=" + model.getPkValue(), "param:dimensionId=" + dimensionId, "number=V1", "name=View1", "item:btn_confirm"));

        // The printed output is passed as the failure message, so a mismatch shows the whole log
        // of the form run.
        assertEquals(List.of("tip: 已存在此编码的维度视图，请修改后重试。"), view.getShown(), out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void newViewIsSavedWithThePickedMember() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("OV", "4", new String[][] {{"Entity", "E1", "E2"}});
        long dimensionId = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("number", "=", "Entity").toArray()).getLong("id");
        Models.dataset(model, "DS", "Entity");
        // entity members as the member form saves them: not offset entries
        DynamicObject[] members = BusinessDataServiceHelper.load("epm_entitymembertree", "id,isoffsetentry", null);
        for (DynamicObject member : members) {
            member.set("isoffsetentry", false);
        }
        SaveServiceHelper.save(members);
        // Read as a string because the select action takes the id as text in the action list.
        String picked = QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter("number", "=", "E1").toArray()).getString("id");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_organizationview", "kd.epm.eb.formplugin.dimension.view.OrganizationViewEditPlugin", List.of(
                        "param:model=" + model.getPkValue() + "L", "param:dimensionId=" + dimensionId + "L",
                        "number=V2", "name=View2", "select:lefttreeview=" + picked, "click:add", "item:btn_confirm"));

        // The new view's id is read from the database so the expected list can name the exact id
        // the form returned to its parent.
        long viewId = QueryServiceHelper.queryOne("eb_dimensionview", "id", new QFilter("number", "=", "V2").toArray()).getLong("id");
        assertEquals(List.of("returned to parent: " + viewId, "closed: eb_organizationview"), view.getShown(), out.toString(StandardCharsets.UTF_8));
        // Ordered by level, the root Entity member comes first and the picked E1 second; any other
        // member stored in the view would lengthen the list and fail.
        assertEquals(List.of("Entity", "E1"), QueryServiceHelper.query("eb_viewmember", "number", new QFilter("view", "=", viewId).toArray(), "level")
                .stream().map(m -> m.getString("number")).collect(Collectors.toList()));
        // the save reached the cube's view check: the dimension carries a new version
        long version = DB.query(null, "select fversion from t_eb_dimension where fid = ?", new Object[] {dimensionId}, rs -> rs.next() ? rs.getLong(1) : 0L);
        assertNotEquals(0L, version);
    }

}
