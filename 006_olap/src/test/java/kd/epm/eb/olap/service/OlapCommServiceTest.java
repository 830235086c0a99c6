/*
 * Drives OlapCommService over a model built by Models, with four dimensions where only Account has
 * two members. Two saves of the same two cells run, then one query over all members. The first
 * save should return both cells, the second only the cell whose value changed, and the query the
 * latest values. Models.reset runs first so the shared stores start empty.
 */
package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/** The cube save and query the report, adjust and apply jobs rest on: cells come back, and a save writes only changes. */
class OlapCommServiceTest {

    @Test
    void savedCellsComeBackAndASecondSaveWritesOnlyTheChangedOne() {
        Models.reset();
        DynamicObject model = Models.model("BM", "7", new String[][] {{"Entity", "E1"}, {"Account", "A1", "A2"}, {"Version", "V1"}, {"Metric", "Money"}});
        Long modelId = (Long) model.getPkValue();
        Long datasetId = (Long) Models.dataset(model, "DS").getPkValue();
        OlapCommService olap = OlapCommService.getInstance();

        // A1 stays 100 across both saves while A2 goes from 5 to 7, so the second result should
        // hold only A2.
        List<BGCell> first = olap.save(new SaveRequest(modelId, datasetId, List.of(cell("A1", "100"), cell("A2", "5"))));
        List<BGCell> second = olap.save(new SaveRequest(modelId, datasetId, List.of(cell("A1", "100"), cell("A2", "7"))));
        List<BGCell> read = olap.queryList(new QueryRequest(modelId, datasetId,
                Map.of("Entity", Set.of("E1"), "Account", Set.of("A1", "A2"), "Version", Set.of("V1"), "Metric", Set.of("Money"))));

        assertEquals(2, first.size());
        assertEquals(List.of("A2"), second.stream().map(c -> c.getMemberMap().get("Account")).toList());
        Map<String, String> values = new TreeMap<>();
        // Values pass through BigDecimal, stripTrailingZeros and toPlainString, so a stored 100.00
        // compares as "100". The TreeMap keys the results by account.
        read.forEach(c -> values.put(c.getMemberMap().get("Account"), new BigDecimal(String.valueOf(c.getValue())).stripTrailingZeros().toPlainString()));
        assertEquals(Map.of("A1", "100", "A2", "7"), values);
    }

    private static BGCell cell(String account, String value) {
        // Every cell fixes the same Entity, Version and Metric members and varies only Account.
        return new BGCell(Map.of("Entity", "E1", "Account", account, "Version", "V1", "Metric", "Money"), new BigDecimal(value));
    }
}
