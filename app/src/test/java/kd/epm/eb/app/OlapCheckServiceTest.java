/*
 * A member saved into a view is checked for reaching the cube of the dataset that takes its
 * dimension from that view. The test builds a model with a Product dimension, a view V1 holding
 * the Product root, a dataset whose business model reads Product from V1, and a cube for that
 * dataset. It then drives ViewMemberEditPlugin through new-data, before-save, save and after-save
 * as a form would. Finally it polls the cube's Product members until P2 shows up.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.formplugin.dimension.view.ViewMemberEditPlugin;

/** A member saved into a view reaches "OlapCheckService" through the view check, which adds it to the cube of the dataset using the view. */
class OlapCheckServiceTest {

    @Test
    void aSavedViewMemberIsAddedToTheCubeOfItsDataset() throws Exception {
        Models.reset();
        DynamicObject modelObj = Models.model("VC", "7", new String[][] {{"Product"}});
        long modelId = modelObj.getLong("id");
        // The filter is on the model only, so loadSingle returns one dimension record; its id is
        // what the view, the view member and the view entry all point at.
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle("epm_dimension", "id,number", new QFilter("model", "=", modelId).toArray());
        // The root is looked up by number alone, and its id becomes the memberid of the view's
        // root member below.
        DynamicObject root = BusinessDataServiceHelper.loadSingle("epm_productmembertree", "id,number", new QFilter("number", "=", "Product").toArray());
        DynamicObject view = Models.save("eb_dimensionview", "model", modelObj, "dimension", dimension.getLong("id"), "number", "V1", "name", "V1", "usage", "0", "source", "0");
        // This root view member's id is passed later as the parentId custom parameter, so the new
        // member P2 is created under it.
        DynamicObject rootMember = Models.save("eb_viewmember", "model", modelObj, "dimension", dimension.getLong("id"), "view", view, "memberid", root.getLong("id"),
                "number", "Product", "name", "Product", "longnumber", "Product", "level", 1, "dseq", 0, "aggoprt", "1", "isleaf", true, "disable", false);
        Dataset dataset = Models.dataset(modelObj, "DS", "Product");
        // the dataset's business model takes the dimension's members from the view
        DynamicObject busModel = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "id,viewentry", new QFilter("model", "=", modelId).toArray());
        // Without this row the business model would not read Product from the view, and the view
        // check would have no dataset whose cube it should extend.
        busModel.getDynamicObjectCollection("viewentry").add(Models.row("viewentry", "dimension", dimension, "view", view));
        SaveServiceHelper.save(new DynamicObject[] {busModel});
        // The cache is fetched after the business model is saved, and the same model and dataset
        // objects are used both to create the cube and to poll it.
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId, true);
        Model model = cache.getModelobj();
        // The cube exists before P2 is saved, so P2 can only reach it through the plugin's save
        // path.
        ShrekOlapServiceHelper.createCube(model, dataset, cache, ShrekConfigServiceHelper.getDefaultConfig(model));
        ViewMemberEditPlugin plugin = new ViewMemberEditPlugin();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_viewmember");
        parameter.setCustomParam("model", String.valueOf(modelId));
        parameter.setCustomParam("parentId", String.valueOf(rootMember.getLong("id")));
        plugin.setView(new FormView(parameter));
        // The new-data handler runs before number and name are set, as on a form's opening, so the
        // typed values are not overwritten.
        plugin.afterCreateNewData(new EventObject(plugin.getView()));
        plugin.getModel().setValue("number", "P2");
        plugin.getModel().setValue("name", "P2");

        // The calls follow a form save in order: before-operation, then the entity is stored so it
        // has an id, then after-operation with an empty OperationResult.
        FormOperate save = new FormOperate("save", "save");
        plugin.beforeDoOperation(new BeforeDoOperationEventArgs(save, null));
        SaveServiceHelper.save(new DynamicObject[] {plugin.getModel().getDataEntity()});
        plugin.afterDoOperation(new AfterDoOperationEventArgs(save, "save", new OperationResult()));

        // An empty set makes the loop run at least once.
        Set<String> members = Set.of();
        // Up to 50 reads 100 ms apart, about five seconds in all, stopping as soon as P2 appears.
        for (int i = 0; i < 50 && !members.contains("P2"); i++) {
            Thread.sleep(100);
            members = ShrekOlapServiceHelper.getAllMembers(model, dataset, "Product");
        }
        // The members are re-read in the message supplier, so the extra query runs only when the
        // assertion fails.
        assertTrue(members.contains("P2"), () -> "cube members: " + ShrekOlapServiceHelper.getAllMembers(model, dataset, "Product"));
    }
}
