/*
 * Saves one cell into model SD's dataset over Entity and Account through the ShrekService save,
 * which the Launcher runs with a JSON body. It then reads the cube back through the olap service.
 * The body fixes the dimension order as Entity, Account. Each data row puts the value first and
 * then one member per dimension in that order, so [120,"E1","A1"] becomes 120 at E1, A1.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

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
    void savedCellIsReadBackFromTheCube() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("SD", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}});
        Models.dataset(model, "SD", "Entity", "Account");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // the request body, as JSON text: the service takes it as its map
        boolean done = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).service("ShrekService", "save",
                List.of("{\"modelNumber\":\"SD\",\"dimensions\":[\"Entity\",\"Account\"],\"data\":[[120,\"E1\",\"A1\"]]}"));

        // When the service call reports false, the Launcher's printed output becomes the failure
        // message.
        assertTrue(done, out.toString(StandardCharsets.UTF_8));
        Long modelId = (Long) model.getPkValue();
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addFilter("Entity", "E1");
        select.addFilter("Account", "A1");
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, null, select, null));
        assertEquals(1, cells.size());
        // The cell's member numbers come back as [E1, A1], followed by the stored value 120.
        assertEquals("[E1, A1] 120", Arrays.toString(cells.get(0).getMeta().getNumber()) + " " + cells.get(0).getValue().getValue());
    }
}
