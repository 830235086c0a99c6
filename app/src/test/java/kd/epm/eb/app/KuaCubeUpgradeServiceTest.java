/*
 * Checks that the cross-cube upgrade, run from the rule aggregate page, repairs a cube whose
 * aggregation factors no longer match the model. The test builds a model with one Product
 * dimension and saves every Product member as adding into its parent. It creates the cube from
 * that state, then saves P2 as subtracting, changing only the member table. Opening the page with
 * the model chosen and the btn_kuacube callback runs the upgrade. The cube's factors are then read
 * over an OLAP connection and must list P2 with the "-" operator.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/** The admin page's cross-cube upgrade reaches "KuaCubeUpgradeService": a cube whose calculation no longer matches the model is repaired. */
class KuaCubeUpgradeServiceTest {

    @Test
    void theUpgradeRewritesAParentsFactorsFromTheModel() throws Exception {
        Models.reset();
        DynamicObject modelObj = Models.model("KC", "7", new String[][] {{"Product", "P1", "P2"}});
        long modelId = modelObj.getLong("id");
        // the members add into their parent
        DynamicObject[] members = BusinessDataServiceHelper.load("epm_productmembertree", "id,aggoprt", new QFilter("model", "=", modelId).toArray());
        for (DynamicObject member : members) {
            member.set("aggoprt", "1");
        }
        // The operators must be saved before the model cache and cube are built, so the cube
        // starts with every member adding.
        SaveServiceHelper.save(members);
        Dataset dataset = Models.dataset(modelObj, "DS", "Product");
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId, true);
        Model model = cache.getModelobj();
        // Builds the cube with the model's default configuration, from the cache taken after the
        // operators were saved.
        ShrekOlapServiceHelper.createCube(model, dataset, cache, ShrekConfigServiceHelper.getDefaultConfig(model));
        // P2 now subtracts from its parent: the cube, built before, still adds it
        DynamicObject p2 = BusinessDataServiceHelper.loadSingle("epm_productmembertree", "id,aggoprt", new QFilter("number", "=", "P2").toArray());
        p2.set("aggoprt", "2");
        // Only the member row changes here; the cube stays as built until the upgrade runs.
        SaveServiceHelper.save(new DynamicObject[] {p2});

        // the repair page, its model chosen, called back by the client for the cross-cube upgrade
        new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm("eb_ruleaggregate",
                "kd.epm.eb.formplugin.utils.RuleAggregatePlugin", List.of("model=@epm_model:KC", "callback:btn_kuacube"));

        // The try block closes the connection once the factors are read.
        try (OlapConnection conn = ShrekOlapServiceHelper.getConnection(model, dataset)) {
            // The factors come back as JSON text under the map's "result" key, so the check below
            // matches P2's entry as a plain substring.
            String factors = ShrekServiceFactory.SHREK_METADATA.getFactors(conn, ShrekOlapUtils.getCubeNumber(dataset), "Product", "Product").get("result");
            assertTrue(factors.contains("{\"name\":\"P2\",\"operator\":\"-\"}"), factors);
        }
    }
}
