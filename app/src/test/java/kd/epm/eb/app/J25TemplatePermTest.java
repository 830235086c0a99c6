package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin;

/** J25: allocating templates to users: refused while no template is selected; a picked template allocated to a picked user is stored. */
class J25TemplatePermTest {

    @Test
    void allocatingWithoutTemplateIsRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_templateuserperm", "kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin", List.of("click:btn_allocate"));

        assertTrue(view.getShown().toString().contains("请选择要分配的模板。"), out.toString(StandardCharsets.UTF_8));
    }

    /** J25: the template selected in the tree, allocated to the user picked, is stored as an allocation row and listed. */
    @Test
    void allocatingSelectedTemplateToPickedUserStoresRow() {
        Models.reset();
        DynamicObject model = Models.model("TP", "7", new String[][] {{"Entity", "E1"}});
        DynamicObject catalog = Models.save("eb_templatecatalog", "model", model, "number", "C1", "name", "C1", "parent", 0L, "level", 1, "sequence", 0);
        DynamicObject template = Models.save("eb_templateentity", "model", model, "number", "T1", "name", "T1", "templatecatalog", catalog,
                "templatetype", "0", "templatestatus", "1");
        DynamicObject user = Models.save("bos_user", "number", "u1", "name", "U1");
        PickedTree.picked = Map.of("id", template.getPkValue().toString(), "parentid", catalog.getPkValue().toString(), "leaf", true);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_templateuserperm");
        FormView view = new FormView(parameter);
        add(view, "tree_template", new PickedTree());
        TemplateUserPermPlugin plugin = new TemplateUserPermPlugin();
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        ListSelectedRowCollection users = new ListSelectedRowCollection();
        users.add(new ListSelectedRow(user.getPkValue()));
        plugin.closedCallBack(new ClosedCallBackEvent(view, "addBaseUser", users));
        plugin.click(new EventObject(control("btn_allocate")));

        DynamicObjectCollection saved = QueryServiceHelper.query("eb_templateuser_entity", "templateid,userid,usertype,modelid", new QFilter[0]);
        assertEquals(1, saved.size(), view.getShown().toString());
        assertEquals(template.getPkValue(), saved.get(0).getLong("templateid"));
        assertEquals(user.getPkValue(), saved.get(0).getLong("userid"));
        assertEquals("T1", view.getModel().getEntryRowEntity("entity_allocate", 0).getString("temp_number"));
    }

    private static Control control(String key) {
        Control control = new Control();
        control.setKey(key);
        return control;
    }

    private static void add(FormView view, String key, Control control) {
        control.setKey(key);
        control.setView(view);
        view.addControl(key, control);
    }

    /** The template tree as the client reports it: the user has selected one template in it. */
    public static class PickedTree extends TreeView {
        static Map<String, Object> picked;

        @Override
        public TreeState getTreeState() {
            return new TreeState() {
                @Override
                public List<Map<String, Object>> getSelectedNodes() {
                    return List.of(picked);
                }
            };
        }
    }
}
