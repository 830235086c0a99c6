package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.mq.MessagePublisher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.LogParamEnum;
import kd.epm.eb.common.mq.consumer.AuditConsumer;

/**
 * J52: with the model's data log on, two saves of different cells raise two audit events; delivered to the consumer as
 * the queue does, they are stored on the audit server the start runs, and the audit list's query with an entity filter
 * finds the matching cell's record and not the other's.
 */
class J52OlapAuditTest {

    @Test
    void auditedSavesAreFoundByTheListsFilter() throws Exception {
        AuditServer.startIfUnset();
        Models.reset();
        MessagePublisher.PUBLISHED.clear();
        DynamicObject model = Models.model("AU", "7", new String[][] {{"Entity", "E1", "E2"}, {"Account", "A1"}, {"Metric", "M1"}});
        Dataset dataset = Models.dataset(model, "default", "Entity", "Metric");
        long modelId = model.getLong("id");
        DynamicObject[] accounts = BusinessDataServiceHelper.load("epm_accountmembertree", "dataset", new QFilter[] {new QFilter("model", "=", modelId)});
        Arrays.stream(accounts).forEach(account -> account.set("dataset", dataset.getId()));
        SaveServiceHelper.save(accounts);
        DB.execute(null, "insert into t_eb_param_setting(fid, fnodeid, fmodelid, fparams) values(1, ?, ?, ?)",
                new Object[] {String.valueOf(LogParamEnum.DataLogParam.getNodeId()), modelId, "{\"opendatalog\":true}"});
        for (List<Object> cell : List.<List<Object>>of(List.of(120, "E1", "A1", "M1"), List.of(80, "E2", "A1", "M1"))) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "ShrekService", "save", new LinkedHashMap<>(Map.of("modelNumber", "AU",
                    "datasetNumber", "default", "dimensions", List.of("Entity", "Account", "Metric"), "data", List.of(cell))));
        }

        // the queue delivers the two published events to the audit consumer
        ByteArrayOutputStream delivered = new ByteArrayOutputStream();
        assertTrue(new Launcher(new PrintStream(delivered, true, StandardCharsets.UTF_8)).deliverPublished(AuditConsumer.class.getName()));
        assertEquals(2, delivered.toString(StandardCharsets.UTF_8).split("message acked", -1).length - 1, delivered.toString(StandardCharsets.UTF_8));

        // the audit list shows both; the server makes what it stored searchable within its refresh interval (a second)
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        String form = "kd.epm.eb.formplugin.logmanage.OlapDataAuditLogListPlugin";
        FormView all = null;
        for (long until = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < until
                && (all == null || all.getModel().getEntryRowCount("entryentity") < 2);) {
            Thread.sleep(200);
            all = launcher.openForm("eb_olapdataauditlog", form, List.of("model=AU", "dataset=default", "item:baritemshowlog"));
        }
        assertEquals(2, all.getModel().getEntryRowCount("entryentity"), all.getShown().toString());

        // with the entity E1 picked in the filter, the refresh shows E1's record only
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(bytes, true, StandardCharsets.UTF_8)).openForm("eb_olapdataauditlog", form, List.of("model=AU",
                "dataset=default", "closed:ebf7_entity=[{\"mid\":0,\"name\":\"E1\",\"number\":\"E1\",\"scope\":\"10\",\"type\":\"\"}]",
                "item:baritemshowlog", "item:baritemrefresh"));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size(), bytes.toString(StandardCharsets.UTF_8));
        assertEquals("E1", rows.get(0).getDynamicObject("entity").getString("number"));
        assertEquals("120.00", rows.get(0).getString("amount"));
    }
}
