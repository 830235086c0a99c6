/*
 * Drives RuleAggregatePlugin directly with a FormView built from a bare FormShowParameter, sets
 * the model and a second data source on its data model, and fires the "btnolap2shrek" client
 * callback. The assertions then reload the model's datasource field and list the cube's Entity
 * members through the model cache.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.formplugin.utils.RuleAggregatePlugin;

/** The admin page's "relational data to OLAP" repair reaches "Olap2ShrekService": the model moves to the chosen data source and its cube is built from its members. */
class Olap2ShrekServiceTest {

    @Test
    void theRepairBuildsTheModelsCubeOnTheChosenSource() {
        Models.reset();
        DynamicObject model = Models.model("OS", "4", new String[][] {{"Entity", "E1", "E2"}});
        DynamicObject source = Models.save("epm_datasource", "number", "ds2", "serveraddress", "olap2", "port", "8080", "username", "u", "password", "p");
        RuleAggregatePlugin plugin = new RuleAggregatePlugin();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_ruleaggregate");
        // The view must be set before getModel is called, since the plugin reaches its data model
        // through the view.
        plugin.setView(new FormView(parameter));
        plugin.getModel().setValue("model", model);
        plugin.getModel().setValue("datasource", source);

        plugin.clientCallBack(new ClientCallBackEvent(plugin.getView(), "btnolap2shrek"));

        long modelId = model.getLong("id");
        assertEquals(source.getLong("id"), BusinessDataServiceHelper.loadSingle(modelId, "epm_model", "datasource").getLong("datasource.id"));
        // The expected set holds the dimension root "Entity" alongside E1 and E2, so every member
        // saved for the dimension must reach the cube.
        assertEquals(Set.of("Entity", "E1", "E2"), EbShrekOlapServiceHelper.getAllMembers(ModelCacheContext.getOrCreate(modelId).getModelobj(), "Entity"));
    }
}
