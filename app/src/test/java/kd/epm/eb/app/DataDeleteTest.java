/*
 * Tests the data delete form in two ways. First, a query with no model chosen. Second, the full
 * path of a delete request: cells written through ShrekService, a request submitted and then
 * approved, and a check made by querying the same members again. The query is one action string,
 * with %s standing for the entity selection, and it is reused for every opening.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;

/** Querying the data to delete is refused until a model is chosen. */
class DataDeleteTest {

    @Test
    void queryWithoutModelIsRefused() throws Exception {
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .openForm("eb_datadelete", "kd.epm.eb.formplugin.datadelete.DataDeletePlugin", List.of("item:btnquerydata"));

        // No MODELID parameter is given, so the query is refused with the message asking for a
        // model.
        assertTrue(view.getShown().toString().contains("请选择体系"), view.getShown().toString());
    }

    /** A delete without a reason is refused; the chosen members' cells are queried, the delete submitted and approved, and only those cells leave the cube: the
     * user's query of both orgs afterwards finds E2's cell alone. */
    @Test
    void approvedDeleteRemovesTheChosenCellsOnly(@TempDir Path dir) throws Exception {
        Models.reset();
        DynamicObject model = Models.model("DD", "4", new String[][] {{"Entity", "E1", "E2"}, {"Account", "A1"}, {"Metric", "Money"}});
        Models.dataset(model, "DD", "Entity", "Account", "Metric");
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        String plugin = "kd.epm.eb.formplugin.datadelete.DataDeletePlugin";
        // Rows 0, 1 and 2 of the dimensions grid take the Entity, Account and Metric selections,
        // in that order.
        String query = "param:MODELID=" + model.getPkValue() + "L dataset=DD "
                + "row:dimensions=0 closed:selectmembers=[%s] row:dimensions=1 closed:selectmembers=[{\"number\":\"A1\",\"name\":\"A1\",\"scope\":\"10\"}] "
                + "row:dimensions=2 closed:selectmembers=[{\"number\":\"Money\",\"name\":\"Money\",\"scope\":\"10\"}] item:btnquerydata";
        String e1 = "{\"number\":\"E1\",\"name\":\"E1\",\"scope\":\"10\"}";
        String e2 = "{\"number\":\"E2\",\"name\":\"E2\",\"scope\":\"10\"}";
        long user = RequestContext.get().getCurrUserId();
        // Without reasion set, clearing is refused and nothing is submitted.
        FormView untouched = launcher.openForm("eb_datadelete", plugin, Launcher.words(String.format(query, e1) + " item:btncleardata"));
        assertTrue(untouched.getShown().toString().contains("请填写删除原因"), untouched.getShown().toString());
        // The script writes 100 at E1 and 200 at E2, then submits a delete of E1 with a reason, no
        // cube backup, and Yes to the confirmation.
        launcher.runFile(Files.writeString(dir.resolve("submit.txt"), String.join("\n",
                "service ShrekService save {\"modelNumber\":\"DD\",\"dimensions\":[\"Entity\",\"Account\",\"Metric\"],"
                        + "\"data\":[[100,\"E1\",\"A1\",\"Money\"],[200,\"E2\",\"A1\",\"Money\"]]}",
                "form eb_datadelete " + plugin + " " + String.format(query, e1) + " reasion=wrong cubebackup=false item:btncleardata confirm:btncleardata=Yes")).toString());
        // A null filter returns the single request just submitted.
        Object request = QueryServiceHelper.queryOne("eb_datadelete", "id", null).get("id");
        // Approval runs as user 1, and the script switches back to the test's own user afterwards
        // so the final query runs as before.
        launcher.runFile(Files.writeString(dir.resolve("approve.txt"), String.join("\n", "user 1",
                "bill eb_datadelete " + plugin + " pk:" + request + " item:approve", "user " + user)).toString());

        FormView view = launcher.openForm("eb_datadelete", plugin, Launcher.words(String.format(query, e1 + "," + e2)));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size(), view.getShown().toString());
        // The one row left is E2's 200; E1's 100 went with the approved delete.
        assertEquals("E2 E2 200", rows.get(0).getString("orgunit") + " " + rows.get(0).get("value"));
    }
}
