/*
 * Seeds a six-dimension model with three cells and starts a V1-to-V2 version copy limited to
 * entity E1 through the dispatched service. It polls the copy's progress, then reads every V2 cell
 * of E1 and E2 from the OLAP service. E1's V1 value should land in V2, while E2's existing V2 cell
 * stays as seeded.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/** J62: a version copy started through the "VersionCopyApiService" writes the source version's cells of the chosen entities into the target version. */
class J62VersionCopyFlowTest {

    @Test
    void copyWritesSourceCellsIntoTargetVersionOnly() throws Exception {
        Models.reset();
        // This order fixes the column order of each seeded data row below: the value comes first,
        // then one member per dimension in this sequence.
        List<String> dims = List.of("Entity", "Account", "Version", "DataType", "BudgetPeriod", "AuditTrail");
        DynamicObject model = Models.model("VC", "4", new String[][] {{"Entity", "E1", "E2"}, {"Account", "A1"}, {"Version", "V1", "V2"},
            {"DataType", "D1"}, {"BudgetPeriod", "P1"}, {"AuditTrail", "T1"}});
        long datasetId = Models.dataset(model, "VC", dims.toArray(new String[0])).getId();
        // Account A1 is bound to the id of the dataset created just above before any cells are
        // saved on it.
        for (DynamicObject account : BusinessDataServiceHelper.load("epm_accountmembertree", "id", new QFilter[] {new QFilter("number", "=", "A1")})) {
            account.set("dataset", datasetId);
            SaveServiceHelper.save(new DynamicObject[] {account});
        }
        // Three seed cells: 100 on E1/V1, 200 on E2/V1 and 7 on E2/V2. Only the first lies in the
        // copy's entity list.
        DispatchServiceHelper.invokeBizService("epm", "eb", "ShrekService", "save", new LinkedHashMap<>(Map.of("modelNumber", "VC", "dimensions", dims,
                "data", List.of(List.of(100, "E1", "A1", "V1", "D1", "P1", "T1"), List.of(200, "E2", "A1", "V1", "D1", "P1", "T1"),
                        List.of(7, "E2", "A1", "V2", "D1", "P1", "T1")))));

        ApiResult started = DispatchServiceHelper.invokeBizService("epm", "eb", "VersionCopyApiService", "copyExecuteV1", new LinkedHashMap<>(Map.of(
                "modelNumber", "VC", "businessModelNumber", "VC", "srcVersion", "V1", "targetVersion", "V2",
                "datatypeNumbers", List.of("D1"), "priodNumbers", List.of("P1"), "entityNumbers", List.of("E1"))));
        // The start result's data map carries the record id, which every progress query needs.
        String recordId = String.valueOf(((Map<?, ?>) started.getData()).get("recordId"));
        Map<?, ?> progress = null;
        // Polls at most 100 times, 50 ms apart, which is about 5 seconds. It stops once a progress
        // map has arrived whose status is not "4". If the tries run out, the status assertion
        // below prints the last map.
        for (int i = 0; i < 100 && (progress == null || "4".equals(progress.get("status"))); i++) {
            Thread.sleep(50);
            progress = (Map<?, ?>) ((ApiResult) DispatchServiceHelper.invokeBizService("epm", "eb", "VersionCopyApiService", "getVersionExecuteProgressV1",
                    Map.of("modelNumber", "VC", "recordId", recordId))).getData();
        }

        Long modelId = (Long) model.getPkValue();
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addFilter("Entity", "E1", "E2");
        select.addFilter("Version", "V2");
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, null, select, null));
        // A TreeMap sorts the keys, so the string comparison below does not depend on cell order.
        // Each key is the cell's member numbers, such as [E1, V2].
        Map<String, Object> target = new TreeMap<>();
        for (IKDCell cell : cells) {
            target.put(Arrays.toString(cell.getMeta().getNumber()), cell.getValue().getValue());
        }
        assertEquals("1", progress.get("status"), String.valueOf(progress));
        // E2's 200 on V1 was not copied because E2 was not among the chosen entities, so [E2, V2]
        // keeps its seeded 7.
        assertEquals("{[E1, V2]=100, [E2, V2]=7}", target.toString());
    }
}
