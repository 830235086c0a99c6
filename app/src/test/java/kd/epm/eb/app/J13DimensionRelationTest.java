package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationListPlugin;
import kd.epm.eb.formplugin.dimension.dimensionrelation.RelationEntryGridControl;

/** J13: deleting a dimension relation scheme is refused while none is selected in the tree. */
class J13DimensionRelationTest {

    @Test
    void deletingWithoutSchemeIsRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("epm_dimensionrelation", "kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationListPlugin", List.of("control:dimrelattree=kd.bos.form.control.TreeView", "click:btn_deldimrelat"));

        assertTrue(view.getShown().toString().contains("请选择需要删除的维度关系方案。"), out.toString(StandardCharsets.UTF_8));
    }

    /** J13: the scheme chosen in the tree is deleted with its member relations; the other scheme stays. */
    @Test
    void deletingChosenSchemeRemovesItAndItsMemberRelations() {
        Models.reset();
        DynamicObject model = Models.model("DR", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject chosen = Models.save("epm_dimensionrelation", "model", model, "name", "R1", "dseq", 1, "affectrange", "1");
        DynamicObject other = Models.save("epm_dimensionrelation", "model", model, "name", "R2", "dseq", 2, "affectrange", "1");
        Models.save("epm_dimmemberrelation", "relationid", chosen.getPkValue());
        Models.save("epm_dimmemberrelation", "relationid", other.getPkValue());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epm_dimensionrelation");
        parameter.setCustomParam("modelId", model.getPkValue());
        FormView view = new FormView(parameter);
        TreeView tree = new TreeView();
        Control[] controls = {new BillList(), tree, new RelationEntryGridControl(), new BasedataEdit(), new BasedataEdit(), new BasedataEdit(), new Search(), new Search()};
        String[] keys = {"schemebilllist", "dimrelattree", "treeentryentity", "model", "startperiod", "endperiod", "searchdimrelat", "searchmember"};
        for (int i = 0; i < keys.length; i++) {
            controls[i].setKey(keys[i]);
            view.addControl(keys[i], controls[i]);
        }
        DimensionRelationListPlugin plugin = new DimensionRelationListPlugin();
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));

        TreeNode node = new TreeNode();
        node.setId(chosen.getPkValue().toString());
        tree.focusNode(node);
        plugin.treeNodeClick(new TreeNodeEvent(tree, "0", node.getId()));
        plugin.click(new EventObject(new Control() {
            {
                setKey("btn_deldimrelat");
            }
        }));
        plugin.confirmCallBack(new MessageBoxClosedEvent(plugin, "deleteRelation", MessageBoxResult.Yes));

        assertEquals(List.of(other.getPkValue()), QueryServiceHelper.query("epm_dimensionrelation", "id",
                new QFilter("model", "=", model.getPkValue()).toArray()).stream().map(r -> r.get("id")).toList(), view.getShown().toString());
        assertEquals(List.of(other.getPkValue()), QueryServiceHelper.query("epm_dimmemberrelation", "relationid", null)
                .stream().map(r -> r.get("relationid")).toList());
    }
}
