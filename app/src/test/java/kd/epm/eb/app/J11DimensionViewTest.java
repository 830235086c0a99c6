package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J11: a new view of a dimension is refused under the number another view of that dimension already has. */
class J11DimensionViewTest {

    @Test
    void newViewUnderATakenNumberIsRefused() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("OV", "4", new String[][] {{"Entity", "E1", "E2"}});
        long dimensionId = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("number", "=", "Entity").toArray()).getLong("id");
        Models.save("eb_dimensionview", "model", model, "dimension", dimensionId, "number", "V1", "name", "V1");
        // the view form's fields, as its metadata declares them
        MainEntityType form = new MainEntityType("eb_organizationview");
        BasedataProp dimension = new BasedataProp();
        dimension.setName("dimension");
        dimension.setBaseEntityId("epm_dimension");
        form.addProperty(dimension);
        form.registerProperty("cbshowdisable", Boolean.class, false, false);
        EntityMetadataCache.register(form);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_organizationview", "kd.epm.eb.formplugin.dimension.view.OrganizationViewEditPlugin", List.of(
                        "param:model=" + model.getPkValue(), "param:dimensionId=" + dimensionId,
                        "control:lefttreeview=kd.bos.form.control.TreeView", "control:righttreeview=kd.bos.form.control.TreeView",
                        "control:searchapleft=kd.bos.form.control.Search", "control:searchapright=kd.bos.form.control.Search",
                        "number=V1", "name=View1", "item:btn_confirm"));

        assertEquals(List.of("tip: 已存在此编码的维度视图，请修改后重试。"), view.getShown(), out.toString(StandardCharsets.UTF_8));
    }
}
