package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/** J74: a cell handed to the "ShrekService" save is written to the model's cube, where the olap service reads it back. */
class J74ShrekSaveTest {

    @Test
    void savedCellIsReadBackFromTheCube() {
        Models.reset();
        DynamicObject model = Models.model("SD", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}});
        Models.dataset(model, "SD", "Entity", "Account");
        Map<String, Object> params = new LinkedHashMap<>(Map.of("modelNumber", "SD", "dimensions", List.of("Entity", "Account"),
                "data", List.of(List.of(120, "E1", "A1"))));

        DispatchServiceHelper.invokeBizService("epm", "eb", "ShrekService", "save", params);

        Long modelId = (Long) model.getPkValue();
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addFilter("Entity", "E1");
        select.addFilter("Account", "A1");
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, null, select, null));
        assertEquals(1, cells.size());
        assertEquals("[E1, A1] 120", Arrays.toString(cells.get(0).getMeta().getNumber()) + " " + cells.get(0).getValue().getValue());
    }
}
