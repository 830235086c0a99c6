package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.olapdataaudit.AuditLogBill;
import kd.epm.eb.business.olapdataaudit.OlapDataAuditLogSearchOP;
import kd.epm.eb.common.Page;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.LogParamEnum;
import kd.epm.eb.common.mq.consumer.AuditConsumer;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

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
        Date start = new Date(System.currentTimeMillis() - 60_000);
        for (List<Object> cell : List.<List<Object>>of(List.of(120, "E1", "A1", "M1"), List.of(80, "E2", "A1", "M1"))) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "ShrekService", "save", new LinkedHashMap<>(Map.of("modelNumber", "AU",
                    "datasetNumber", "default", "dimensions", List.of("Entity", "Account", "Metric"), "data", List.of(cell))));
        }

        List<String> acks = new ArrayList<>();
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String messageId) {
                acks.add("ack " + messageId);
            }

            @Override
            public void discard(String messageId) {
                acks.add("discard " + messageId);
            }
        };
        for (int i = 0; i < MessagePublisher.PUBLISHED.size(); i++) {
            new AuditConsumer().onMessage(MessagePublisher.PUBLISHED.get(i), "m" + i, false, acker);
        }
        assertEquals(List.of("ack m0", "ack m1"), acks);

        // the list's query of the data set's cube; the server makes what it stored searchable within its refresh interval (a second)
        String cube = ShrekOlapUtils.getCubeNumber(dataset);
        OlapDataAuditLogSearchOP.AuditLogQueryParam all = new OlapDataAuditLogSearchOP.AuditLogQueryParam(modelId, cube, start, null);
        for (long until = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < until
                && OlapDataAuditLogSearchOP.search(modelId, dataset.getId(), all, 1, 100).getRecords().size() < 2;) {
            Thread.sleep(200);
        }
        assertEquals(2, OlapDataAuditLogSearchOP.search(modelId, dataset.getId(), all, 1, 100).getRecords().size());

        OlapDataAuditLogSearchOP.AuditLogQueryParam e1 = new OlapDataAuditLogSearchOP.AuditLogQueryParam(modelId, cube, start, null);
        e1.getDimMemberMap().put("Entity", Set.of("E1"));
        Page<AuditLogBill> page = OlapDataAuditLogSearchOP.search(modelId, dataset.getId(), e1, 1, 100);
        assertEquals(1, page.getTotal());
        assertEquals("120", page.getRecords().get(0).getNewValue());
        assertEquals("E1", page.getRecords().get(0).getDimMemberToDojMap().get("entity").getString("number"));
    }
}
