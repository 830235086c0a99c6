/*
 * Exercises the data collection forms: the list's licence check, the execution dialog that runs a
 * collection plan, and deleting an application from the list's tree. Each dialog test resets the
 * models and saves a model, current-period members, a collection config pointing at an application
 * record, and an execution plan whose entry references that config. It then opens the dialog with
 * the plan and model ids as parameters and clicks btn_save. Results come from the view's model and
 * shown list, or from querying what is left stored.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The data collection list is behind the product licence; without one it does not open. */
class DataCollectionTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // app:eb opens the list under the eb app, for which no licence exists here, so the open is
        // cancelled.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_collectionconfiglist", "kd.epm.eb.formplugin.dataAcquisition.collection.DataCollectionListPlugin", List.of("app:eb"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** The execution dialog offers the orgs of the plan's enabled scheme and runs the plan (btn_save), reporting success to the list. */
    @Test
    void executeDialogRunsThePlanForTheSchemeOrgs() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("M", "4", new String[][] {{"Entity", "E1", "E2"}});
        Calendar now = Calendar.getInstance();
        // Year and period members are built from the current date so that the dialog's current
        // period finds one. Calendar.MONTH counts from 0, so adding 1 makes March into M3,
        // unpadded, with effmonth 3.
        Models.save("epm_yearmembertree", "model", model, "number", "FY" + now.get(Calendar.YEAR), "level", 3, "isleaf", true);
        Models.save("epm_periodmembertree", "model", model, "number", "M" + (now.get(Calendar.MONTH) + 1), "isleaf", true, "effmonth", now.get(Calendar.MONTH) + 1);
        // Only E2 is in the config's org range, so the dialog should offer E2 even though the
        // model has both E1 and E2.
        DynamicObject config = Models.save("eb_collectionconfig", "model", model, "number", "C1", "status", true,
                "entityrang", "[{\"number\":\"E2\",\"scope\":\"10\"}]", "apprecord", Models.save("eb_collectionrecord", "appnumber", "gl", "cloudnumber", "fi"));
        // Models.row builds an unsaved row. The entry pointing at the config is added before the
        // single save, so the plan and its entry are stored together.
        DynamicObject execute = Models.row("eb_collectionexecute", "model", model, "number", "X1", "status", true, "remind", false);
        execute.getDynamicObjectCollection("entryentity").add(Models.row("entryentity", "project", config));
        SaveServiceHelper.save(new DynamicObject[] {execute});

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_collectionexecutedata",
                "kd.epm.eb.formplugin.dataAcquisition.execute.ExecuteDataCollectionPlugin",
                List.of("param:executeId=" + execute.getPkValue(), "param:modelId=" + model.getPkValue(), "click:btn_save"));

        DynamicObjectCollection orgs = (DynamicObjectCollection) view.getModel().getValue("entity");
        // The expected text joins the offered org numbers with what the view showed: a return of 1
        // to the parent, then the dialog closing.
        assertEquals("[E2] [returned to parent: 1, closed: eb_collectionexecutedata]",
                orgs.stream().map(org -> org.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList()) + " " + view.getShown(),
                out.toString(StandardCharsets.UTF_8));
    }

    /** Under the bgmd app: of the two applications in the tree the user clicks the second and deletes it; the
     * application clicked is deleted, the first is kept. */
    @Test
    void theApplicationClickedInTheTreeIsDeleted(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The script saves a model and two application records, then opens the list under bgmd
        // with model M01. It selects A2's node in mapcattree, clicks btn_delcat and answers Yes to
        // the del_data confirmation.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("apps.txt"), List.of(
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7",
                "save eb_collectionrecord number=A1,model=@epm_model:M01,appname=GL,appnumber=gl,cloudname=Fin,cloudnumber=FI",
                "save eb_collectionrecord number=A2,model=@epm_model:M01,appname=AP,appnumber=ap,cloudname=Fin,cloudnumber=FI",
                "form eb_collectionconfiglist kd.epm.eb.formplugin.dataAcquisition.collection.DataCollectionListPlugin app:bgmd model=M01"
                        + " node:mapcattree=${@eb_collectionrecord:A2} click:btn_delcat confirm:del_data=Yes")).toString());

        // Only A1 is left, which shows that the record of the clicked node was deleted rather than
        // the first one.
        assertEquals(List.of("A1"), QueryServiceHelper.query("eb_collectionrecord", "number", new QFilter[0]).stream()
                .map(r -> r.getString("number")).collect(Collectors.toList()), out.toString(StandardCharsets.UTF_8));
    }

    /** Under the bgmd app, a budget model: the execution dialog offers the current budget period and runs the plan. */
    @Test
    void underTheBudgetModelAppThePlanRunsForTheCurrentBudgetPeriod() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("M", "7", new String[][] {{"Entity", "E1"}});
        Calendar now = Calendar.getInstance();
        // A budget model uses one bperiod member whose number joins FY, the year, .M and the
        // zero-padded month, for example 03 for March.
        Models.save("epm_bperiodmembertree", "model", model, "number", String.format("FY%d.M%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1), "isleaf", true);
        DynamicObject config = Models.save("eb_collectionconfig", "model", model, "number", "C1", "status", true,
                "entityrang", "[{\"number\":\"E1\",\"scope\":\"10\"}]", "apprecord", Models.save("eb_collectionrecord", "appnumber", "gl", "cloudnumber", "fi"));
        DynamicObject execute = Models.row("eb_collectionexecute", "model", model, "number", "X1", "status", true, "remind", false);
        execute.getDynamicObjectCollection("entryentity").add(Models.row("entryentity", "project", config));
        SaveServiceHelper.save(new DynamicObject[] {execute});

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_collectionexecutedata",
                "kd.epm.eb.formplugin.dataAcquisition.execute.ExecuteDataCollectionPlugin",
                List.of("app:bgmd", "param:executeId=" + execute.getPkValue(), "param:modelId=" + model.getPkValue(), "click:btn_save"));

        // Only the return to the parent is checked here; the dialog's org list is not.
        assertTrue(view.getShown().contains("returned to parent: 1"), out.toString(StandardCharsets.UTF_8));
    }
}
