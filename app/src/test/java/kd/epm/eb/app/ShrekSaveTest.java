/*
 * Checks the ShrekService save path end to end. Each data row lists a value first and then member
 * numbers in the order of "dimensions", and the service writes these cells into the model's cube.
 * The first test builds its model with the Models helpers, calls the service directly on a
 * Launcher, and reads the cell back through OlapService get. The second writes the whole seed as a
 * script, runs it with runFile, checks the failures the cube printed, and then reads the total
 * that remains. Both start with Models.reset(), query the FMONEY measure and build the request
 * from the model's cache context.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/** A cell handed to the "ShrekService" save is written to the model's cube, where the olap service reads it back. */
class ShrekSaveTest {

    @Test
    void savedCellIsReadBackFromTheCube() throws Exception {
        Models.reset();
        // Each inner array gives a dimension number followed by its members, one member apiece
        // here, and the dataset below uses the same two dimensions.
        DynamicObject model = Models.model("SD", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}});
        Models.dataset(model, "SD", "Entity", "Account");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // the request body, as JSON text: the service takes it as its map
        boolean done = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).service("ShrekService", "save",
                List.of("{\"modelNumber\":\"SD\",\"dimensions\":[\"Entity\",\"Account\"],\"data\":[[120,\"E1\",\"A1\"]]}"));

        // The captured output becomes the failure message, so a failed save shows what the service
        // printed.
        assertTrue(done, out.toString(StandardCharsets.UTF_8));
        Long modelId = (Long) model.getPkValue();
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        // Filtering on both saved members pins down exactly the one cell written, which is why
        // exactly one cell is expected back.
        select.addFilter("Entity", "E1");
        select.addFilter("Account", "A1");
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, null, select, null));
        assertEquals(1, cells.size());
        // Members and value are compared as one string, so a mismatch in either shows up in the
        // same message.
        assertEquals("[E1, A1] 120", Arrays.toString(cells.get(0).getMeta().getNumber()) + " " + cells.get(0).getValue().getValue());
    }

    /** On an expense model the code leaves the members to its cube, which refuses a cell of a member it lacks (GRID9) and
     * a value that is no number; the cells saved before stay (120 and 80 under V1). */
    @Test
    void cubeRefusesAnUnknownMemberAndText(@TempDir Path dir) throws Exception {
        Models.reset();
        StringBuilder seed = new StringBuilder("save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p\n"
                + "save epm_model number=EX,shownumber=EX,name=EX,reporttype=4,datasource=@epm_datasource:ds\n"
                + "save bos_user id=10001L,number=me,name=Me\nsave epm_modelperm model=@epm_model:EX,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user\n");
        // Each row gives a dimension number, the infix of its member tree entity, and then its
        // leaf members. Entity gets E1 and E2 and Version only V1, so GRID9 belongs to neither.
        for (String[] dim : new String[][] {{"Entity", "entity", "E1", "E2"}, {"Version", "version", "V1"}}) {
            // tree holds the shared command prefix, reused for the root member and for every leaf
            // of this dimension.
            String tree = "save epm_" + dim[1] + "membertree model=@epm_model:EX,dimension=@epm_dimension:" + dim[0];
            seed.append("save epm_dimension model=@epm_model:EX,number=").append(dim[0]).append(",name=").append(dim[0]).append(",shortnumber=").append(dim[0])
                    .append(",membermodel=epm_").append(dim[1]).append("membertree\n").append(tree).append(",number=").append(dim[0]).append(",name=")
                    .append(dim[0]).append(",longnumber=").append(dim[0]).append(",level=1\n");
            // Members from index 2 on become level-2 leaves under the root member named after the
            // dimension, with longnumber joined by '!', for example Entity!E1.
            for (int i = 2; i < dim.length; i++) {
                seed.append(tree).append(",parent=@epm_").append(dim[1]).append("membertree:").append(dim[0]).append(",number=").append(dim[i])
                        .append(",name=").append(dim[i]).append(",longnumber=").append(dim[0]).append('!').append(dim[i]).append(",level=2,isleaf=true\n");
            }
        }
        String save = "service ShrekService save {\"modelNumber\":\"EX\",\"dimensions\":[\"Entity\",\"Version\"],\"data\":";
        // The script runs in order: checkCube first, then a good save of two cells, then a row
        // with the unknown member GRID9, then a row whose value is the text n/a. A failure is
        // printed rather than stopping the script, so the later saves still run.
        seed.append("service OlapCheckService checkCube ${@epm_model:EX}L 0L\n").append(save).append("[[120,\"E1\",\"V1\"],[80,\"E2\",\"V1\"]]}\n")
                .append(save).append("[[7,\"GRID9\",\"V1\"]]}\n").append(save).append("[[\"n/a\",\"E2\",\"V1\"]]}");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("cells.txt"), seed).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // Both refusals must reach the transcript as OlapServerRuntimeException messages naming
        // the member and the value.
        assertTrue(shown.contains("failed: kd.bos.olap.dataSources.OlapServerRuntimeException: member not found: Entity.GRID9"), shown);
        assertTrue(shown.contains("failed: kd.bos.olap.dataSources.OlapServerRuntimeException: not a number: n/a"), shown);
        // The model's id is not held in a variable here, so it is looked up by the number EX.
        Long modelId = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("number", "=", "EX").toArray()).getLong("id");
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        // Filtering only on V1 leaves Entity open, so the single cell returned carries [V1] and
        // 200, which is 120 for E1 plus 80 for E2; any cell from a refused save would change that
        // sum.
        select.addFilter("Version", "V1");
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, null, select, null));
        assertEquals("[V1] 200", Arrays.toString(cells.get(0).getMeta().getNumber()) + " " + cells.get(0).getValue().getValue(), shown);
    }
}
