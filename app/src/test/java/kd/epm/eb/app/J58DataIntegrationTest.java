package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.task.DataIntegrationInTask;

/** J58: a member map that an integration scheme uses cannot be deleted. */
class J58DataIntegrationTest {

    @Test
    void deletingAMapUsedByASchemeIsRefused() throws Exception {
        Models.reset();
        DynamicObject scheme = Models.row("eb_integration", "number", "IN1", "name", "GL in");
        scheme.getDynamicObjectCollection("dimmapentity").add(Models.row("dimmapentity", "dimmembmap", Models.row("eb_integration_map", "id", 5L)));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {scheme});

        OperationResult result = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.dataIntegration.MbgDataIntegrationMapDeleteOp", "delete", "eb_integration_map", List.of("id=5"));

        assertFalse(result.isSuccess());
        assertEquals("数据集成成员映射被(IN1-GL in)数据采集或者输出方案引用", result.getMessage());
    }

    /**
     * J58: the scheduled run of an input scheme turns the chosen target members into a filter on the mapped source field
     * and hands it to the integration cloud's copy scheme, which runs (the stand-in cloud has nothing to copy); the run ends.
     */
    @Test
    void scheduledRunFiltersTheCopySchemeByTheMappedSourceField() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("GL", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}});
        long datasetId = Models.dataset(model, "GL", "Entity", "Account").getId();
        // the dimensions' names and the business model's views, in the tables the dataset's dimensions are read from
        // the integration cloud's copy scheme, with its parameter and filter entries
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
        copy.set("number", "GLCOPY");
        copy.getDynamicObjectCollection("param_entries").add(Models.row("param_entries", "params_name", "var_year", "params_data_type", "string"));
        copy.getDynamicObjectCollection("filter_entries").add(Models.row("filter_entries", "filter_column", "year", "filter_compare", "=", "filter_value_var", "var_year"));
        SaveServiceHelper.save(new DynamicObject[] {copy});
        DynamicObject trigger = Models.save("isc_data_copy_trigger", "number", "TR1", "data_copy", copy);
        DynamicObject scheme = Models.row("eb_integration", "number", "IN1", "name", "GL in", "type", "input", "status", true, "modelid", model, "triggerid", trigger);
        scheme.getDynamicObjectCollection("dimmapentity").add(Models.row("dimmapentity", "dimsource", "org", "dimtarget", "Entity",
                "dimmembmap", Models.row("eb_integration_map", "id", 5L)));
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        long e1 = QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter[] {new QFilter("number", "=", "E1")}).getLong("id");
        Models.save("eb_integration_query", "integrationid", scheme.getLong("id"), "schedulestatus", "1", "datasetid", datasetId, "isdeletedata", false,
                "queryjson", "[{\"dimNumber\":\"Entity\",\"memberIds\":[" + e1 + "]}]");

        boolean ran = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runTask(DataIntegrationInTask.class.getName(), List.of("modelNumber=GL", "number=IN1"));

        assertTrue(ran);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(copy.getPkValue(), "isc_data_copy");
        List<String> filters = stored.getDynamicObjectCollection("filter_entries").stream()
                .map(f -> f.getString("filter_column") + " " + f.getString("filter_compare") + " " + f.getString("filter_value_var")).collect(Collectors.toList());
        assertTrue(filters.containsAll(List.of("org in var_org", "year = var_year")), filters.toString());
        assertEquals("{\"Entity\":[\"E1\"]}", CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion")
                .get("dataintegrationinFilter" + trigger.getLong("id")));
    }
}
