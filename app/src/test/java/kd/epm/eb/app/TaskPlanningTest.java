/*
 * Tests of the task-package feature that drive the app through a Launcher and check what it prints
 * and what it stores. Some tests call the launcher directly with runOperation, openForm or save.
 * Most build a command script, write it to a temp file and run it with runFile. Each test calls
 * Models.reset first, sends all launcher output to a UTF-8 byte stream, and asserts on that text
 * and on records read back with QueryServiceHelper. In a script, lines refer to records saved on
 * earlier lines, so a record must be saved before any line names it; decomposeSetup and
 * packageOfTwoOrgsAndTwoViews build shared preambles that tests extend.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.task.importAndExport.TaskDecomposeImport;

/** Saving a task package stores it, and a second package with its number is refused. */
class TaskPlanningTest {

    /**
     * Saves package P1 through TaskPackSaveOp, then saves a second package with the same number
     * but a different name, and expects the second save to be refused.
     */
    @Test
    void aSavedPackageNumberCannotBeSavedAgain() throws Exception {
        // Every test calls this first, so it starts from the state reset gives rather than from
        // records left by another test.
        Models.reset();
        // Collects everything the launcher prints; the assertions search this text, and it is also
        // passed as the failure message so a failed check shows the whole run.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream autoflushes and writes UTF-8, which matches the toString(UTF_8) reads below,
        // so the Chinese messages compare byte for byte.
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        // The first save must succeed, or the refusal checked below could come from some other
        // cause.
        assertTrue(launcher.runOperation("kd.epm.eb.opplugin.task.TaskPackSaveOp", "save", "eb_tasklist", List.of("number=P1,name=Plan")).isSuccess());
        // The result of this save is ignored; the refusal is shown by the printed message and by
        // the stored name.
        launcher.runOperation("kd.epm.eb.opplugin.task.TaskPackSaveOp", "save", "eb_tasklist", List.of("number=P1,name=Other"));

        // The message means the number already exists; it must appear in the output for the
        // refusal to count.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("编码已存在"), out.toString(StandardCharsets.UTF_8));
        // queryOne reads the single P1 row; if the second save had overwritten it, the name would
        // be Other instead of Plan.
        assertEquals("Plan", QueryServiceHelper.queryOne("eb_tasklist", "name", new QFilter("number", "=", "P1").toArray()).getString("name"));
    }

    /** Granting on a package's tasks needs a model chosen in the task list's filter; with none the click stops before it. */
    @Test
    void grantingNeedsAModelChosen() throws Exception {
        // Opens the package list and clicks the grant button with no filter action, so no model is
        // chosen.
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // openForm returns the view, so the test can check what it went on to show.
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_tasklist_list",
                "kd.epm.eb.formplugin.task.BgTaskPackageListPlugin", List.of("item:btn_taskempover"));

        // The click must end in a KDBizException asking for a model to be chosen, and the
        // exception text must be printed.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("KDBizException: 请选择体系"), out.toString(StandardCharsets.UTF_8));
        // An empty shown list means the click opened no further form once the exception stopped
        // it.
        assertEquals(List.of(), view.getShown());
    }

    /** From the start: the package a user saved is listed as theirs; from the list its dispatch page opens, rows
     * numbered, and the two orgs chosen (executors and supervisors picked, or none) are dispatched to its task; the
     * same org on two rows is refused first; the package's task, expanded in the list, shows the orgs, executors and supervisors. */
    @Test
    void packageFromTheListIsDispatchedToTheOrgsChosen(@TempDir Path dir) throws Exception {
        // Builds one script of save and form lines joined by newlines, starting with the users,
        // model TP and admin's permission on TP.
        Models.reset();
        // The first user gets the fixed id 10001, which the decompose check below finds again as
        // the supervisor id.
        StringBuilder run = new StringBuilder(String.join("\n",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save bos_user number=u2,name=Zhang",
                "save epm_model number=TP,shownumber=TP,name=TP,reporttype=4",
                "save epm_modelperm model=@epm_model:TP,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1"));
        // Each row gives a dimension number, its member entity and, from index 2 on, the leaf
        // members to create under that dimension's root.
        String[][] dims = {{"Entity", "epm_entitymembertree", "E1", "E2"}, {"BudgetPeriod", "epm_bperiodmembertree", "FY2024"},
            {"Version", "epm_versionmembertree", "V1"}, {"DataType", "epm_datatypemembertree", "D1"}};
        // The loop index d becomes dseq, so Entity gets 0, BudgetPeriod 1, Version 2 and DataType
        // 3.
        for (int d = 0; d < dims.length; d++) {
            String[] dim = dims[d];
            // For d=0 this appends "save epm_dimension
            // model=@epm_model:TP,number=Entity,...,membermodel=epm_entitymembertree,dseq=0,issysdimension=true".
            run.append("\nsave epm_dimension model=@epm_model:TP,number=").append(dim[0]).append(",name=").append(dim[0]).append(",shortnumber=")
                    .append(dim[0]).append(",membermodel=").append(dim[1]).append(",dseq=").append(d).append(",issysdimension=true");
            // Saves the root member, numbered like its dimension at level 1; the leaves below
            // point to it with parent=@<entity>:<dimension>.
            run.append("\nsave ").append(dim[1]).append(" model=@epm_model:TP,dimension=@epm_dimension:").append(dim[0]).append(",number=")
                    .append(dim[0]).append(",name=").append(dim[0]).append(",longnumber=").append(dim[0]).append(",level=1");
            // Starting at 2 skips the dimension number and entity name, so Entity gets E1 and E2
            // and the other dimensions get one leaf each.
            for (int m = 2; m < dim.length; m++) {
                // For E1 this writes parent=@epm_entitymembertree:Entity and longnumber=Entity!E1
                // at level 2 as a leaf.
                run.append("\nsave ").append(dim[1]).append(" model=@epm_model:TP,dimension=@epm_dimension:").append(dim[0]).append(",parent=@")
                        .append(dim[1]).append(':').append(dim[0]).append(",number=").append(dim[m]).append(",name=").append(dim[m])
                        .append(",longnumber=").append(dim[0]).append('!').append(dim[m]).append(",level=2,isleaf=true");
            }
        }
        // In the dispatch form, row 2 repeats row 0's org E1. The first dispatch therefore selects
        // 0;1;2 and is refused, and the second selects only 0;1 and succeeds. The list is then
        // reopened with the task expanded. Finally E1 gets an owner (admin) and an executor (u2),
        // and a decompose row for E2 is added and exported.
        run.append("\n").append(String.join("\n",
                "save eb_businessmodel model=@epm_model:TP,number=B1,name=B1",
                "save eb_tasklist model=@epm_model:TP,bizmodel=@eb_businessmodel:B1,year=@epm_bperiodmembertree:FY2024,"
                        + "version=@epm_versionmembertree:V1,datatype=@epm_datatypemembertree:D1,number=P1,name=Plan",
                "save eb_task model=@epm_model:TP,tasklist=@eb_tasklist:P1,number=T1,name=Fill,taskseq=1",
                "form eb_tasklist_list kd.epm.eb.formplugin.task.BgTaskPackageListPlugin filter:model.name=TP filter:bizmodel.name=B1 "
                        + "filter:year.name=FY2024 filter:creater.name=103 filter:createdate= select:task_list=0 item:task_dispatch",
                "form eb_taskdispatch kd.epm.eb.formplugin.task.BgTaskDispatchPlugin item:addrow entryentity[0].org=E1 entryentity[0].executors=u2 "
                        + "entryentity[0].supervisors=admin item:addrow entryentity[1].org=E2 entryentity[1].executors=u2 item:addrow entryentity[2].org=E1 "
                        + "entryentity[2].executors=admin select:entryentity=0;1;2 item:dispatch select:entryentity=0;1 item:dispatch",
                "form eb_tasklist_list kd.epm.eb.formplugin.task.BgTaskPackageListPlugin filter:model.name=TP filter:bizmodel.name=B1 "
                        + "filter:year.name=FY2024 filter:creater.name=103 filter:createdate= expand:task_list=0",
                "save eb_taskdecompose_entity task=T1,org=E1,model=TP,executors=admin,status=1",
                "save epm_entitymembertree id=${@epm_entitymembertree:E1},owner=${@bos_user:admin}L,executor=${@bos_user:u2}L",
                "form eb_taskdecompose kd.epm.eb.formplugin.task.BgTaskDecomposePlugin row:to_dec_entryentity=0 item:addrow "
                        + "dec_entryentity[0].org=E2 dec_entryentity[0].executors=u2 item:export"));
        // runFile reads commands from a path, so the script is written to the JUnit temp dir,
        // which is removed after the test.
        Path commands = Files.writeString(dir.resolve("dispatch.txt"), run.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Runs the whole script in one pass; any failing step shows up only in the printed text.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // Both messages must appear: the tip that two execution orgs may not be the same, from the
        // first dispatch, and the success text, from the second.
        assertTrue(printed.contains("tip: 任务执行组织不允许相同") && printed.contains("success: 任务下达成功。"), printed);
        // The expanded task prints its orgs in either order, so the regex accepts E1,E2 or E2,E1;
        // Zhang is u2 and Admin is admin.
        assertTrue(printed.matches("(?s).*distorg=(E1,E2|E2,E1), executor=Zhang, supervisor=Admin.*"), printed);
        // Export must end in a download of a temp file printed by the decompose view.
        assertTrue(printed.contains("view eb_taskdecompose action download: tempfile"), printed);
        // the new row's org (the leaf to decompose) fills its executors and supervisors from the org's executor and owner
        assertTrue(printed.matches("(?s).*dec_entryentity=\\[dec_entryentity\\{[^\\n]*executors=\\[executors\\{fbasedataid=bos_user\\{number=u2"
                + "[^\\n]*supervisors=\\[supervisors\\{fbasedataid=bos_user\\{id=10001.*"), printed);
        // Each eb_taskorg row's distorg id is looked up in the entity tree and turned into its
        // number. Exactly E1 and E2 show that the refused dispatch of three rows stored nothing.
        assertEquals(List.of("E1", "E2"), QueryServiceHelper.query("eb_taskorg", "distorg", null).stream()
                .map(r -> QueryServiceHelper.queryOne("epm_entitymembertree", "number", new QFilter("id", "=", r.get("distorg")).toArray()).getString("number"))
                .sorted().toList(), printed);
    }

    /** A package's task with a template and one without are dispatched twice to E1: only the task with the template
     * gets an execution record, and the second dispatch adds none. */
    @Test
    void onlyTasksWithATemplateGetOneExecutionRecordPerOrg(@TempDir Path dir) throws Exception {
        // Same setup as the previous test, but Entity has only the leaf E1, and the task T1 has a
        // template entry while T2 has none.
        Models.reset();
        // The script opens with the same users, model TP and permission as the previous test.
        StringBuilder run = new StringBuilder(String.join("\n",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save bos_user number=u2,name=Zhang",
                "save epm_model number=TP,shownumber=TP,name=TP,reporttype=4",
                "save epm_modelperm model=@epm_model:TP,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1"));
        // Each dimension here has exactly one leaf, at index 2.
        String[][] dims = {{"Entity", "epm_entitymembertree", "E1"}, {"BudgetPeriod", "epm_bperiodmembertree", "FY2024"},
            {"Version", "epm_versionmembertree", "V1"}, {"DataType", "epm_datatypemembertree", "D1"}};
        for (int d = 0; d < dims.length; d++) {
            String[] dim = dims[d];
            run.append("\nsave epm_dimension model=@epm_model:TP,number=").append(dim[0]).append(",name=").append(dim[0]).append(",shortnumber=")
                    .append(dim[0]).append(",membermodel=").append(dim[1]).append(",dseq=").append(d).append(",issysdimension=true");
            run.append("\nsave ").append(dim[1]).append(" model=@epm_model:TP,dimension=@epm_dimension:").append(dim[0]).append(",number=")
                    .append(dim[0]).append(",name=").append(dim[0]).append(",longnumber=").append(dim[0]).append(",level=1");
            // With one leaf per dimension, dim[2] is used directly and no inner loop is needed.
            run.append("\nsave ").append(dim[1]).append(" model=@epm_model:TP,dimension=@epm_dimension:").append(dim[0]).append(",parent=@")
                    .append(dim[1]).append(':').append(dim[0]).append(",number=").append(dim[2]).append(",name=").append(dim[2])
                    .append(",longnumber=").append(dim[0]).append('!').append(dim[2]).append(",level=2,isleaf=true");
        }
        // Template R1 is saved before T1 so T1's entry can refer to it. The dispatch form then
        // dispatches row 0 (E1, executed by u2) twice in a row.
        run.append("\n").append(String.join("\n",
                "save eb_businessmodel model=@epm_model:TP,number=B1,name=B1",
                "save eb_templateentity model=@epm_model:TP,number=R1,name=Plan,templatetype=1,templatestatus=1",
                "save eb_tasklist model=@epm_model:TP,bizmodel=@eb_businessmodel:B1,year=@epm_bperiodmembertree:FY2024,"
                        + "version=@epm_versionmembertree:V1,datatype=@epm_datatypemembertree:D1,number=P1,name=Plan",
                "save eb_task model=@epm_model:TP,tasklist=@eb_tasklist:P1,number=T1,name=Fill,taskseq=1,"
                        + "entryentity[0].templatetype=1,entryentity[0].templateid=@eb_templateentity:R1",
                "save eb_task model=@epm_model:TP,tasklist=@eb_tasklist:P1,number=T2,name=Check,taskseq=2",
                "form eb_tasklist_list kd.epm.eb.formplugin.task.BgTaskPackageListPlugin filter:model.name=TP filter:bizmodel.name=B1 "
                        + "filter:year.name=FY2024 filter:creater.name=103 filter:createdate= select:task_list=0 item:task_dispatch",
                "form eb_taskdispatch kd.epm.eb.formplugin.task.BgTaskDispatchPlugin item:addrow entryentity[0].org=E1 entryentity[0].executors=u2 "
                        + "select:entryentity=0 item:dispatch select:entryentity=0 item:dispatch"));
        // The script goes to twice.txt in the temp dir and runs the same way as the previous test.
        Path commands = Files.writeString(dir.resolve("twice.txt"), run.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // Exactly one eb_taskprocess row, for T1, shows that T2 got none and that the second
        // dispatch added no duplicate.
        assertEquals(List.of("T1"), QueryServiceHelper.query("eb_taskprocess", "task.number", null).stream()
                .map(r -> r.getString("task.number")).toList(), printed);
    }

    /** The decomposition page of model TP with an unsaved row for E2; the user changes the model to TQ and saves on
     * the prompt: the row is saved under TP, the model it was made in. */
    @Test
    void rowsSavedOnModelChangeStayInTheirModel(@TempDir Path dir) throws Exception {
        // The decompose page of T1 is opened on top of decomposeSetup, which saves both models TP
        // and TQ.
        Models.reset();
        // The steps are: select T1's row, add a row for E2 executed by u2, switch the model field
        // to TQ, and answer Yes to the model-change prompt.
        Path commands = Files.writeString(dir.resolve("model.txt"), decomposeSetup() + "\nform eb_taskdecompose kd.epm.eb.formplugin.task.BgTaskDecomposePlugin "
                + "row:to_dec_entryentity=0 item:addrow dec_entryentity[0].org=E2 dec_entryentity[0].executors=u2 model=TQ confirm:modelChangeConfirm=Yes");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        // Finds the decompose record saved for org E2 and reads the number of its model.
        DynamicObject saved = QueryServiceHelper.queryOne("eb_taskdecompose_entity", "model.number", new QFilter("org.number", "=", "E2").toArray());
        // When nothing was saved, the null check makes the assertion report null instead of
        // throwing a NullPointerException.
        assertEquals("TP", saved == null ? null : saved.getString("model.number"), out.toString(StandardCharsets.UTF_8));
    }

    /** With an unsaved row, the user clicks the task's node again and drops the edits; the pending row is selected
     * again, so a row added then is saved by the save button. */
    @Test
    void aRowAddedAfterTheNodePromptIsSaved(@TempDir Path dir) throws Exception {
        // Adds a row for E2 and clicks T1's node (its id is inserted by ${@eb_task:T1}). It
        // answers No to drop the edit, then adds an E2 row with executor u2 and saves.
        Models.reset();
        // The first added row has no executors; only the second, added after the prompt, is
        // complete.
        Path commands = Files.writeString(dir.resolve("node.txt"), decomposeSetup() + "\nform eb_taskdecompose kd.epm.eb.formplugin.task.BgTaskDecomposePlugin "
                + "row:to_dec_entryentity=0 item:addrow dec_entryentity[0].org=E2 node:lefttree=${@eb_task:T1} confirm:treeNodeClickConfirm=No "
                + "item:addrow dec_entryentity[0].org=E2 dec_entryentity[0].executors=u2 item:save");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        // E1 comes from decomposeSetup and E2 from the row saved by the save button; the sorted
        // list must hold exactly these two.
        assertEquals(List.of("E1", "E2"), QueryServiceHelper.query("eb_taskdecompose_entity", "org.number", null).stream()
                .map(r -> r.getString("org.number")).sorted().toList(), out.toString(StandardCharsets.UTF_8));
    }

    /** Two orgs picked in the org selector, E2 before E1, replace an empty decomposition row: each new row takes
     * its own org's executor (E2's Zhang, E1's Admin). */
    @Test
    void orgsPickedTakeTheirOwnExecutors(@TempDir Path dir) throws Exception {
        // The replace moves the setup's decompose record from leaf E1 to the root Entity, so both
        // E1 and E2 lie below the task's org.
        Models.reset();
        // Each leaf gets its own owner and executor: E1 admin, E2 u2. The empty row added and
        // selected is then filled by the org selector closing with E2 and E1, in that order.
        Path commands = Files.writeString(dir.resolve("orgs.txt"), decomposeSetup().replace("org=E1,model=TP", "org=Entity,model=TP") + "\n" + String.join("\n",
                "save epm_entitymembertree id=${@epm_entitymembertree:E1},owner=${@bos_user:admin}L,executor=${@bos_user:admin}L",
                "save epm_entitymembertree id=${@epm_entitymembertree:E2},owner=${@bos_user:u2}L,executor=${@bos_user:u2}L",
                "form eb_taskdecompose kd.epm.eb.formplugin.task.BgTaskDecomposePlugin row:to_dec_entryentity=0 item:addrow select:dec_entryentity=0 "
                        + "closed:orgSelect=selected:epm_entitymembertree:E2;E1"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // The lazy [^\n]*? keeps the match on E2's printed line up to its first executor. The
        // optional id group allows the user's id to be printed before its number, and group 2
        // captures that number.
        java.util.regex.Matcher e2 = java.util.regex.Pattern.compile("number=E2, name=E2[^\\n]*?executors=\\[executors\\{fbasedataid=bos_user\\{(id=\\d+, )?number=(\\w+)").matcher(printed);
        assertTrue(e2.find(), printed);
        // Only E2's row is checked; it must carry u2, its own executor, and not the executor of
        // E1, which was picked after it.
        assertEquals("u2", e2.group(2), printed);
    }

    /**
     * Builds the shared preamble for the decompose tests: users, models TP and TQ with admin's
     * permission, and TP's Entity dimension with root Entity and leaves E1 and E2. It also saves
     * package P1 with task T1 and a decompose record of T1 at E1 executed by admin. It has no
     * period, version, data-type or view data; callers append their own lines after it.
     */
    private static String decomposeSetup() {
        return String.join("\n",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save bos_user number=u2,name=Zhang",
                "save epm_model number=TP,shownumber=TP,name=TP,reporttype=4",
                "save epm_modelperm model=@epm_model:TP,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1",
                "save epm_model number=TQ,shownumber=TQ,name=TQ,reporttype=4",
                "save epm_modelperm model=@epm_model:TQ,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1",
                "save epm_dimension model=@epm_model:TP,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0,issysdimension=true",
                "save epm_entitymembertree model=@epm_model:TP,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:TP,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=E1,longnumber=Entity!E1,level=2,isleaf=true",
                "save epm_entitymembertree model=@epm_model:TP,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E2,name=E2,longnumber=Entity!E2,level=2,isleaf=true",
                "save eb_businessmodel model=@epm_model:TP,number=B1,name=B1",
                "save eb_tasklist model=@epm_model:TP,bizmodel=@eb_businessmodel:B1,number=P1,name=Plan",
                "save eb_task model=@epm_model:TP,tasklist=@eb_tasklist:P1,number=T1,name=Fill,taskseq=1",
                "save eb_taskdecompose_entity task=T1,org=E1,model=TP,executors=admin,status=1");
    }

    /** Of two draft rows selected, E2's in another org view than the package's, the user confirms dropping it: only E1 is
     * dispatched, and only E1 gets a report to fill (a to-do). */
    @Test
    void toDosAreMadeOnlyForTheOrgsDispatched(@TempDir Path dir) throws Exception {
        // packageOfTwoOrgsAndTwoViews ends by opening the dispatch page from the list, so the
        // dispatch form line follows it directly.
        Models.reset();
        // Row 1 is given view VW2 while the package uses VW1; both rows are selected, and the Yes
        // on delNoMatchViewData drops row 1 before dispatching.
        Path commands = Files.writeString(dir.resolve("views.txt"), packageOfTwoOrgsAndTwoViews() + "\n"
                + "form eb_taskdispatch kd.epm.eb.formplugin.task.BgTaskDispatchPlugin item:addrow entryentity[0].org=E1 entryentity[0].executors=u2 "
                + "item:addrow entryentity[1].org=E2 entryentity[1].executors=u2 entryentity[1].orgview=VW2 select:entryentity=0;1 item:dispatch "
                + "confirm:delNoMatchViewData=Yes");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        // eb_reportprocess must hold one row, for E1; a row for E2 would mean the dropped row was
        // dispatched as well.
        assertEquals(List.of("E1"), QueryServiceHelper.query("eb_reportprocess", "entity.number", null).stream()
                .map(r -> r.getString("entity.number")).toList(), out.toString(StandardCharsets.UTF_8));
    }

    /** A sub-task whose controlled fields were left half filled (a pre-task status, no task relied on) blocks the dispatch
     * before the prompt about rows of another org view, whose Yes would dispatch at once. */
    @Test
    void anIncompleteSubTaskBlocksTheDispatchBeforeTheViewPrompt(@TempDir Path dir) throws Exception {
        // Same package and dispatch as the previous test, but T1 is first given a pre-task status.
        Models.reset();
        // There is no confirm step here: the tip must appear from the dispatch click alone, before
        // the view prompt is shown.
        Path commands = Files.writeString(dir.resolve("incomplete.txt"), packageOfTwoOrgsAndTwoViews() + "\n"
                + "save eb_task id=${@eb_task:T1},pretaskstatus=1\n"
                + "form eb_taskdispatch kd.epm.eb.formplugin.task.BgTaskDispatchPlugin item:addrow entryentity[0].org=E1 entryentity[0].executors=u2 "
                + "item:addrow entryentity[1].org=E2 entryentity[1].executors=u2 entryentity[1].orgview=VW2 select:entryentity=0;1 item:dispatch");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // The tip names the sub-task Fill and asks for its controlled fields to be completed
        // before dispatch.
        assertTrue(printed.contains("tip: 当前任务包子任务【Fill】受控操作相关字段未填写完整，请填写完整后再下达。"), printed);
    }

    /** The package list of a model with no business model yet opens: its filter is set up without an error. */
    @Test
    void theListOfAModelWithoutBusinessModelsOpens() throws Exception {
        // Saves the user, model and permission directly through launcher.save, with no script and
        // no business model.
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        // Each save takes a list of field strings in the same form as a script line.
        launcher.save("bos_user", List.of("id=10001L,number=admin,name=Admin"));
        launcher.save("epm_model", List.of("number=TP,shownumber=TP,name=TP,reporttype=4"));
        launcher.save("epm_modelperm", List.of("model=@epm_model:TP,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1"));

        // The business model and year filters are left empty; creator and date filters are given
        // as in the other list tests.
        launcher.openForm("eb_tasklist_list", "kd.epm.eb.formplugin.task.BgTaskPackageListPlugin", List.of("filter:model.name=TP",
                "filter:bizmodel.name=", "filter:year.name=", "filter:creater.name=103", "filter:createdate="));

        String printed = out.toString(StandardCharsets.UTF_8);
        // The grant button must be made visible, and no step may print a failure.
        assertTrue(printed.contains("control btn_taskempover.setVisible: [true]") && !printed.contains("failed:"), printed);
    }

    /** The model TP with orgs E1 and E2, views VW1 (the package's, of both orgs) and VW2, a package P1 with a task T1 to fill R1, and the
     * package's dispatch opened from the list. */
    private static String packageOfTwoOrgsAndTwoViews() {
        // Uses the same dimension table and loop as the dispatch test, so E1 and E2 are leaves
        // under Entity.
        StringBuilder run = new StringBuilder(String.join("\n",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save bos_user number=u2,name=Zhang",
                "save epm_model number=TP,shownumber=TP,name=TP,reporttype=4",
                "save epm_modelperm model=@epm_model:TP,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1"));
        // Entity has two leaves here; the other dimensions have one each.
        String[][] dims = {{"Entity", "epm_entitymembertree", "E1", "E2"}, {"BudgetPeriod", "epm_bperiodmembertree", "FY2024"},
            {"Version", "epm_versionmembertree", "V1"}, {"DataType", "epm_datatypemembertree", "D1"}};
        for (int d = 0; d < dims.length; d++) {
            String[] dim = dims[d];
            run.append("\nsave epm_dimension model=@epm_model:TP,number=").append(dim[0]).append(",name=").append(dim[0]).append(",shortnumber=")
                    .append(dim[0]).append(",membermodel=").append(dim[1]).append(",dseq=").append(d).append(",issysdimension=true");
            run.append("\nsave ").append(dim[1]).append(" model=@epm_model:TP,dimension=@epm_dimension:").append(dim[0]).append(",number=")
                    .append(dim[0]).append(",name=").append(dim[0]).append(",longnumber=").append(dim[0]).append(",level=1");
            for (int m = 2; m < dim.length; m++) {
                run.append("\nsave ").append(dim[1]).append(" model=@epm_model:TP,dimension=@epm_dimension:").append(dim[0]).append(",parent=@")
                        .append(dim[1]).append(':').append(dim[0]).append(",number=").append(dim[m]).append(",name=").append(dim[m])
                        .append(",longnumber=").append(dim[0]).append('!').append(dim[m]).append(",level=2,isleaf=true");
            }
        }
        // VW1 holds the root and both leaves, each taking memberid from the tree member's id with
        // an L suffix and placed under Entity through parent=Entity. VW2 is saved with no members.
        // P1 takes VW1 as its org view, and T1 fills R1.
        return run.append("\n").append(String.join("\n",
                "save eb_businessmodel model=@epm_model:TP,number=B1,name=B1",
                "save eb_dimensionview model=@epm_model:TP,dimension=@epm_dimension:Entity,number=VW1,name=Main",
                "save eb_viewmember model=@epm_model:TP,dimension=@epm_dimension:Entity,view=VW1,memberid=${@epm_entitymembertree:Entity}L,"
                        + "number=Entity,name=Entity,longnumber=Entity,level=1,dseq=0",
                "save eb_viewmember model=@epm_model:TP,dimension=@epm_dimension:Entity,view=VW1,memberid=${@epm_entitymembertree:E1}L,"
                        + "number=E1,name=E1,longnumber=Entity!E1,level=2,dseq=1,isleaf=true,parent=Entity",
                "save eb_viewmember model=@epm_model:TP,dimension=@epm_dimension:Entity,view=VW1,memberid=${@epm_entitymembertree:E2}L,"
                        + "number=E2,name=E2,longnumber=Entity!E2,level=2,dseq=2,isleaf=true,parent=Entity",
                "save eb_dimensionview model=@epm_model:TP,dimension=@epm_dimension:Entity,number=VW2,name=Other",
                "save eb_templateentity model=@epm_model:TP,number=R1,name=Plan,templatetype=1,templatestatus=1",
                "save eb_tasklist model=@epm_model:TP,bizmodel=@eb_businessmodel:B1,year=@epm_bperiodmembertree:FY2024,"
                        + "version=@epm_versionmembertree:V1,datatype=@epm_datatypemembertree:D1,number=P1,name=Plan,orgview=@eb_dimensionview:VW1",
                "save eb_task model=@epm_model:TP,tasklist=@eb_tasklist:P1,number=T1,name=Fill,taskseq=1,"
                        + "entryentity[0].templatetype=1,entryentity[0].templateid=@eb_templateentity:R1",
                "form eb_tasklist_list kd.epm.eb.formplugin.task.BgTaskPackageListPlugin filter:model.name=TP filter:bizmodel.name=B1 "
                        + "filter:year.name=FY2024 filter:creater.name=103 filter:createdate= select:task_list=0 item:task_dispatch")).toString();
    }

    /** A task decomposed at E1 is imported from a file naming E10, a sibling whose number starts with E1's, and E11, a
     * child of E1: the sibling is refused as no subordinate, the child is saved. */
    @Test
    void importRefusesASiblingWhoseNumberStartsWithTheTaskOrgs(@TempDir Path dir) throws Exception {
        // Writes the import workbook before building the script, because the script's upload line
        // needs the file path.
        Models.reset();
        // Prefix shared by the three Entity members saved by hand below.
        String entity = "save epm_entitymembertree model=@epm_model:TP,dimension=@epm_dimension:Entity,";
        Path file = dir.resolve("decompose.xlsx");
        // Try-with-resources closes the workbook and the file stream after book.write, so the file
        // is complete before the script reads it.
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream stream = Files.newOutputStream(file)) {
            Sheet sheet = book.createSheet();
            // The header comes from TaskDecomposeImport itself. Each data row has six cells: the
            // org number first, u2 third, and the rest empty.
            String[][] rows = {TaskDecomposeImport.getHeadInfo(), {"E10", "", "u2", "", "", ""}, {"E11", "", "u2", "", "", ""}};
            for (int i = 0; i < rows.length; i++) {
                // Rows start at sheet index 2, so the header lands on index 2, E10 on 3 and E11 on
                // 4.
                Row row = sheet.createRow(2 + i);
                for (int j = 0; j < rows[i].length; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            // The whole workbook is written in one call to the file opened above.
            book.write(stream);
        }
        StringBuilder run = new StringBuilder(String.join("\n",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save bos_user number=u2,name=Zhang",
                "save epm_model number=TP,shownumber=TP,name=TP,reporttype=4",
                "save epm_modelperm model=@epm_model:TP,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1"));
        // Entity has no listed leaves, so the inner loop adds none for it. Its members are saved
        // separately below to build a deeper tree.
        String[][] dims = {{"Entity", "epm_entitymembertree"}, {"BudgetPeriod", "epm_bperiodmembertree", "FY2024"},
            {"Version", "epm_versionmembertree", "V1"}, {"DataType", "epm_datatypemembertree", "D1"}};
        for (int d = 0; d < dims.length; d++) {
            String[] dim = dims[d];
            run.append("\nsave epm_dimension model=@epm_model:TP,number=").append(dim[0]).append(",name=").append(dim[0]).append(",shortnumber=")
                    .append(dim[0]).append(",membermodel=").append(dim[1]).append(",dseq=").append(d).append(",issysdimension=true");
            run.append("\nsave ").append(dim[1]).append(" model=@epm_model:TP,dimension=@epm_dimension:").append(dim[0]).append(",number=")
                    .append(dim[0]).append(",name=").append(dim[0]).append(",longnumber=").append(dim[0]).append(",level=1");
            for (int m = 2; m < dim.length; m++) {
                run.append("\nsave ").append(dim[1]).append(" model=@epm_model:TP,dimension=@epm_dimension:").append(dim[0]).append(",parent=@")
                        .append(dim[1]).append(':').append(dim[0]).append(",number=").append(dim[m]).append(",name=").append(dim[m])
                        .append(",longnumber=").append(dim[0]).append('!').append(dim[m]).append(",level=2,isleaf=true");
            }
        }
        // E1 is not a leaf. E10 is its sibling under Entity even though its number begins with E1,
        // and E11 sits under E1 at level 3 with longnumber Entity!E1!E11. The decompose page of T1
        // at E1 opens the import form, which uploads the file and clicks OK.
        run.append("\n").append(String.join("\n",
                entity + "parent=@epm_entitymembertree:Entity,number=E1,name=E1,longnumber=Entity!E1,level=2",
                entity + "parent=@epm_entitymembertree:Entity,number=E10,name=E10,longnumber=Entity!E10,level=2,isleaf=true",
                entity + "parent=@epm_entitymembertree:E1,number=E11,name=E11,longnumber=Entity!E1!E11,level=3,isleaf=true",
                "save eb_businessmodel model=@epm_model:TP,number=B1,name=B1",
                "save eb_tasklist model=@epm_model:TP,bizmodel=@eb_businessmodel:B1,year=@epm_bperiodmembertree:FY2024,"
                        + "version=@epm_versionmembertree:V1,datatype=@epm_datatypemembertree:D1,number=P1,name=Plan",
                "save eb_task model=@epm_model:TP,tasklist=@eb_tasklist:P1,number=T1,name=Fill,taskseq=1",
                "save eb_taskdecompose_entity task=T1,org=E1,model=TP,executors=admin,status=1",
                "form eb_taskdecompose kd.epm.eb.formplugin.task.BgTaskDecomposePlugin row:to_dec_entryentity=0 item:import",
                "form epm_import kd.epm.eb.formplugin.task.importAndExport.TaskDecomposeImport upload:attachmentpanelap=" + file + " click:btnok"));
        Path commands = Files.writeString(dir.resolve("import.txt"), run.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // E1 comes from the saved decompose record and E11 from the import; E10 must be missing
        // from the sorted list.
        assertEquals(List.of("E1", "E11"), QueryServiceHelper.query("eb_taskdecompose_entity", "org.number", null).stream()
                .map(r -> r.getString("org.number")).sorted().toList(), printed);
    }

    /** A batch save of two packages, the second with a saved package's number, is refused. */
    @Test
    void aLaterPackageOfABatchIsCheckedToo() throws Exception {
        // P1 is saved on its own first, then a batch of two packages follows.
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        // This first save is not asserted; the final count relies on it storing P1.
        launcher.runOperation("kd.epm.eb.opplugin.task.TaskPackSaveOp", "save", "eb_tasklist", List.of("number=P1,name=Plan"));
        // One call carries two field strings, P2 first and the duplicate P1 second, so the check
        // has to reach the later package.
        launcher.runOperation("kd.epm.eb.opplugin.task.TaskPackSaveOp", "save", "eb_tasklist", List.of("number=P2,name=New", "number=P1,name=Other"));

        assertTrue(out.toString(StandardCharsets.UTF_8).contains("编码已存在"), out.toString(StandardCharsets.UTF_8));
        // One P1 row remains, so the batch's P1 was not stored; P2 is not checked.
        assertEquals(1, QueryServiceHelper.query("eb_tasklist", "id", new QFilter("number", "=", "P1").toArray()).size());
    }

    /** A saved task renamed to the name of another task of its package, or given a deadline before its start, is refused. */
    @Test
    void savedTaskKeepsItsNameUniqueAndItsDatesInOrder() throws Exception {
        // Sets up package P1 and two tasks, T1 and T2, then tries two invalid edits of T2.
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        // The task saves go through this operation, while the package is saved through
        // TaskPackSaveOp.
        String op = "kd.epm.eb.opplugin.task.TaskSaveOp";
        launcher.runOperation("kd.epm.eb.opplugin.task.TaskPackSaveOp", "save", "eb_tasklist", List.of("number=P1,name=Plan"));
        // Both tasks get the same dates, 2030-01-01 to 2030-12-31, and a template type in their
        // first entry.
        for (String task : new String[] {"number=T1,name=Fill", "number=T2,name=Check"}) {
            launcher.runOperation(op, "save", "eb_task", List.of(task + ",tasklist=P1,begintime=2030-01-01,deadline=2030-12-31,entryentity[0].templatetype=1"));
        }
        // Builds "id=<T2's id>" so the edits below update the saved T2 instead of creating new
        // tasks.
        String id = "id=" + QueryServiceHelper.queryOne("eb_task", "id", new QFilter("number", "=", "T2").toArray()).getLong("id");

        // Renaming T2 to Fill clashes with T1's name in the same package.
        launcher.runOperation(op, "save", "eb_task", List.of(id + ",name=Fill"));
        // A deadline of 2029-12-31 falls before the start date kept from 2030-01-01.
        launcher.runOperation(op, "save", "eb_task", List.of(id + ",deadline=2029-12-31"));

        String printed = out.toString(StandardCharsets.UTF_8);
        // The output must contain both refusals: that the name already exists, and that the end
        // date may not be before the start date.
        assertTrue(printed.contains("名称已存在") && printed.contains("结束日期不能小于起始日期"), printed);
        // The sorted names must still be Check and Fill, showing that neither edit changed T2.
        assertEquals(List.of("Check", "Fill"), QueryServiceHelper.query("eb_task", "name", null).stream().map(r -> r.getString("name")).sorted().toList(), printed);
    }
}
