/*
 * Drives the budget task screens end to end through a Launcher. Each scenario writes a short
 * script of save, op, form and on commands into a JUnit temporary directory and runs it. It then
 * takes the resulting view back with actOn and checks the messages the view showed, its page
 * cache, queried entities and rows of t_eb_reportprocess. The shared fixture must run in a fixed
 * order: the model script saves the dimensions and members before layout() looks up their ids to
 * build the template JSON, and the template must exist before the task and scheme script refers to
 * it as T1.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;

/** The task confirm dialog returns the user's answer and the "do not ask again" choice to its opener, then closes; a report
 * (made by the scheme's release) of a task dispatched to the user, opened from the task tree of "my tasks", is checked, submitted, opens again on the page opened anew, is listed by a search of the submitted state, withdrawn and submitted again. */
class BudgetTaskTest {

    @Test
    void confirmReturnsTheAnswerAndTheNoAgainChoice() throws Exception {
        // The launcher's printed log goes to a buffer that is never read. The script sets the
        // no-again field before clicking OK, so the map handed back to the parent carries both the
        // answer and that choice.
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .openForm("eb_notpromptconfirm", "kd.epm.eb.formplugin.NotPromptConfirmPlugin", List.of("noagainprompt=true", "click:btnok"));

        // The exact list also fixes the order: the value is returned to the parent before the form
        // closes.
        assertEquals(List.of("returned to parent: {result=true, noagainprompt=true}", "closed: eb_notpromptconfirm"), view.getShown());
    }

    /** The report of a task dispatched to the user, opened from the task's report list, is checked: its template has no check
     * rule bound, so the user is told it may be submitted as it is. */
    @Test
    void reportOpenedFromTaskIsChecked(@TempDir Path dir) throws Exception {
        // Reset comes first because the queryOne calls below pass a null filter and take the first
        // row found. They therefore rely on this fixture having made the only report, task process
        // and approve bill.
        Models.reset();
        // Printed output is discarded; a failing assertion reports the view's shown messages
        // instead.
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        taskDispatchedAndReportReleased(launcher, dir);
        // The task node is built from the ids of E1 and K1, resolved from ${@entity:number}
        // placeholders, with suffix 3. Checking and withdrawing run before any commit, so the
        // withdraw gives the not-yet-submitted tip asserted below. The code rule for
        // eb_approvebill is saved before commit so the submitted bill gets a number with prefix
        // SP.
        launcher.runFile(Files.writeString(dir.resolve("mytasks.txt"), String.join("\n",
                "# my tasks: the task of E1 clicked in the tree, its report opened from the list and checked",
                "form eb_executetask kd.epm.eb.formplugin.task.BgTaskExecutePlugin node:tasktree=${@epm_entitymembertree:E1}_${@eb_task:K1}_3 "
                        + "link:ls_reportname=0 item:examine_check item:cancelcommit",
                "# the report submitted: the submit confirmation opens with the submit information, and its OK submits it on an approve bill",
                "save bos_coderule bizobject=eb_approvebill,prefix=SP,serial=0L",
                "on eb_executetask item:commit",
                "form bgm_dimrangeselect kd.epm.eb.formplugin.approveBill.DimRangeSelectPlugin click:btnok")).toString());

        // An empty action list takes back the view the script left open, without acting on it, so
        // its cache and messages can be read.
        FormView tasks = launcher.actOn("eb_executetask", List.of());
        DynamicObject report = QueryServiceHelper.queryOne("eb_reportprocess", "id", null);
        // The page cache key current_report_id holds the id of the report the list link opened,
        // which must be the one report the release made.
        assertEquals(report.getString("id"), tasks.getPageCache().get("current_report_id"), tasks.getShown().toString());
        assertTrue(tasks.getShown().contains("tip: 未检测关联的勾稽关系，无需检查，可直接提交。"), tasks.getShown().toString());
        assertTrue(tasks.getShown().contains("tip: 所选报表尚未提交，无需撤销。"), tasks.getShown().toString());
        // Reading eborgid.number through the reference shows the bill was raised for the report's
        // org.
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "id,billno,billstatus,eborgid.number", null);
        // The bill is numbered SP1 by the code rule saved in the script, is in status B, and
        // belongs to E1.
        assertEquals(List.of("SP1", "B", "E1"), List.of(bill.getString("billno"), bill.getString("billstatus"), bill.getString("eborgid.number")),
                tasks.getShown().toString());
        // After submission the report row has status 3 and is linked to the bill's id. The lambda
        // returns an empty list when there is no row, so a missing row also fails the comparison.
        assertEquals(List.of("3", bill.getLong("id")), DB.query(null, "select fstatus, fapprovebill from t_eb_reportprocess",
                rs -> rs.next() ? List.of(rs.getString(1), rs.getLong(2)) : List.of()));

        // the page opened again (a fresh view): the submitted report opens from its node in the tree, and refuses a save
        String node = QueryServiceHelper.queryOne("eb_taskprocess", "id", null).getString("id") + "_${@eb_templateentity:T1}_4";
        // A form command opens a new view rather than reusing the earlier one, so the report must
        // be found again from the node alone.
        launcher.runFile(Files.writeString(dir.resolve("reopen.txt"), String.join("\n",
                "form eb_executetask kd.epm.eb.formplugin.task.BgTaskExecutePlugin node:tasktree=" + node + " item:save")).toString());
        FormView reopened = launcher.actOn("eb_executetask", List.of());
        assertEquals(report.getString("id"), reopened.getPageCache().get("current_report_id"), reopened.getShown().toString());
        // Saving is refused because the report is already submitted.
        assertTrue(reopened.getShown().contains("tip: 当前页面对应报表已经提交，不允许当前操作。"), reopened.getShown().toString());
        // opened again on the org: its list of reports not yet submitted is empty, so the export has no report selected
        launcher.runFile(Files.writeString(dir.resolve("export.txt"), String.join("\n",
                "form eb_executetask kd.epm.eb.formplugin.task.BgTaskExecutePlugin node:tasktree=${@eb_tasklist:P1}_${@epm_entitymembertree:E1}_2 "
                        + "select:entryentity=0 item:btn_export_data")).toString());
        // This view was opened on the org node (suffix 2) and its first row was selected before
        // export. No export-data tip would mean a report was found not yet submitted.
        FormView org = launcher.actOn("eb_executetask", List.of());
        // Only tip lines are compared, so other shown messages do not affect the check, yet
        // exactly one tip is allowed.
        assertEquals(List.of("tip: 请选择要导出数据的报表。"), org.getShown().stream().filter(shown -> shown.startsWith("tip")).toList());

        // the org's list searched with the submitted state chosen in the page's filter lists the report; opened from it, it is
        // withdrawn: the bill leaves its process, and the approve bill's unsubmit plug-in rejects the bill (C) and sets the report
        // incomplete (11) without it; the report is saved and submitted again on the same bill
        launcher.runFile(Files.writeString(dir.resolve("withdraw.txt"), "form eb_executetask kd.epm.eb.formplugin.task.BgTaskExecutePlugin "
                + "filter:state=3 node:tasktree=${@eb_tasklist:P1}_${@epm_entitymembertree:E1}_2 search").toString());
        // The search ran with state 3 set in the filter, so the list should hold just the
        // submitted report.
        FormView searched = launcher.actOn("eb_executetask", List.of());
        // One row in state 3 proves both that the filter applied and that the report is listed.
        assertEquals(List.of("3"), searched.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("ls_taskstate")).toList());
        // An on command acts on the searched view already open, so the link opens row 0 of the
        // filtered list before cancelcommit.
        launcher.runFile(Files.writeString(dir.resolve("open.txt"), "on eb_executetask link:ls_reportname=0 item:cancelcommit").toString());
        FormView withdrawn = launcher.actOn("eb_executetask", List.of());
        assertTrue(withdrawn.getShown().contains("success: 撤销提交成功。"), withdrawn.getShown().toString());
        // Withdrawal moves the bill from B to C rather than deleting it.
        assertEquals("C", QueryServiceHelper.queryOne("eb_approvebill", "billstatus", null).getString("billstatus"));
        // The report falls back to status 11 and its bill link is cleared to 0, undoing what was
        // checked after the first submit.
        assertEquals(List.of("11", 0L), DB.query(null, "select fstatus, fapprovebill from t_eb_reportprocess",
                rs -> rs.next() ? List.of(rs.getString(1), rs.getLong(2)) : List.of()));
        // A fresh page on the report node saves and then commits, and the submit confirmation's OK
        // finishes the commit.
        launcher.runFile(Files.writeString(dir.resolve("again.txt"), String.join("\n",
                "form eb_executetask kd.epm.eb.formplugin.task.BgTaskExecutePlugin node:tasktree=" + node + " item:save item:commit",
                "form bgm_dimrangeselect kd.epm.eb.formplugin.approveBill.DimRangeSelectPlugin click:btnok")).toString());
        FormView again = launcher.actOn("eb_executetask", List.of());
        assertTrue(again.getShown().containsAll(List.of("success: 保存成功。", "success: 提交成功。")), again.getShown().toString());
        assertEquals("B", QueryServiceHelper.queryOne("eb_approvebill", "billstatus", null).getString("billstatus"));
        // Resubmission restores status 3 and links the same bill id read before the withdrawal, so
        // no second bill is made.
        assertEquals(List.of("3", bill.getLong("id")), DB.query(null, "select fstatus, fapprovebill from t_eb_reportprocess",
                rs -> rs.next() ? List.of(rs.getString(1), rs.getLong(2)) : List.of()));
    }

    /** The model TK, its template T1 (dynamic, of D1), a package P1 for FY2024 with a task K1 to fill T1 dispatched from the package
     * list to E1 for the user, and the scheme S1 allocating T1 to E1 released for FY2024, V1 and Budget, which makes T1's report of E1. */
    static void taskDispatchedAndReportReleased(Launcher launcher, Path dir) throws Exception {
        // Saves the data source, model TK, user admin and a model permission entry for admin. It
        // then saves six dimensions, each with one leaf, through dimension(). The ,datatype=1
        // appended after the Metric call lands on its last generated line, the Amount member. The
        // org view OV lists Entity and E1 by member id, with E1 as the leaf under Entity.
        launcher.runFile(Files.writeString(dir.resolve("model.txt"), String.join("\n",
                "save epm_datasource number=DS,name=DS,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=TK,shownumber=TK,name=TK,reporttype=4,datasource=DS",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:TK,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1",
                dimension("Entity", "epm_entitymembertree", 0, "E1"), dimension("Account", "epm_accountmembertree", 1, "A1"),
                dimension("Metric", "epm_metricmembertree", 2, "Amount") + ",datatype=1", dimension("BudgetPeriod", "epm_bperiodmembertree", 3, "FY2024"),
                dimension("Version", "epm_versionmembertree", 4, "V1"), dimension("DataType", "epm_datatypemembertree", 5, "Budget"),
                "save eb_businessmodel model=@epm_model:TK,number=B1,name=B1",
                "save eb_dataset model=@epm_model:TK,number=D1,name=D1,businessmodel=@eb_businessmodel:B1,entryentity[0].datasetdim=@epm_dimension:Entity,"
                        + "entryentity[1].datasetdim=@epm_dimension:Account,entryentity[2].datasetdim=@epm_dimension:Metric",
                "save eb_dimensionview model=@epm_model:TK,dimension=@epm_dimension:Entity,number=OV,name=Orgs",
                "save eb_viewmember model=@epm_model:TK,dimension=@epm_dimension:Entity,view=OV,memberid=${@epm_entitymembertree:Entity}L,number=Entity,"
                        + "name=Entity,longnumber=Entity,level=1,dseq=0",
                "save eb_viewmember model=@epm_model:TK,dimension=@epm_dimension:Entity,view=OV,memberid=${@epm_entitymembertree:E1}L,number=E1,name=E1,"
                        + "longnumber=Entity!E1,level=2,dseq=1,isleaf=true,parent=Entity",
                "save eb_templatecatalog model=@epm_model:TK,number=root,name=All,parent=0L,longnumber=root,level=1,sequence=0")).toString());
        // the dynamic template T1 of D1, as its designer saves it: A1 down the rows, E1 across the columns, Amount its metric
        launcher.save("eb_templateentity", List.of("model=@epm_model:TK,number=T1,name=Plan,templatecatalog=@eb_templatecatalog:root,dataset=D1,"
                + "templatetype=1,templatestatus=1,dataunit=0,data=" + layout()));
        // Package and task saves go through their op plug-ins. The package list is then filtered
        // down to P1 and its first row dispatched, with E1 and executor admin added in the
        // dispatch form. The scheme allocates T1 to E1, is saved, and is released through the
        // assign form with year, version and data type; that release creates the report the tests
        // open.
        launcher.runFile(Files.writeString(dir.resolve("task.txt"), String.join("\n",
                "# a package for FY2024 with a task to fill T1, saved by their operations, dispatched from the package list to E1 for the user",
                "op kd.epm.eb.opplugin.task.TaskPackSaveOp save eb_tasklist number=P1,name=Plan,model=TK,year=FY2024,version=V1,datatype=Budget,orgview=OV,"
                        + "bizmodel=B1",
                "op kd.epm.eb.opplugin.task.TaskSaveOp save eb_task number=K1,name=Fill,model=TK,tasklist=P1,begintime=2030-01-01,deadline=2030-12-31,"
                        + "entryentity[0].templatetype=1,entryentity[0].templateid=T1",
                "form eb_tasklist_list kd.epm.eb.formplugin.task.BgTaskPackageListPlugin filter:model.name=TK filter:bizmodel.name=B1 filter:year.name=FY2024 "
                        + "filter:creater.name=103 filter:createdate= select:task_list=0 item:task_dispatch",
                "form eb_taskdispatch kd.epm.eb.formplugin.task.BgTaskDispatchPlugin item:addrow entryentity[0].org=E1 entryentity[0].executors=admin "
                        + "select:entryentity=0 item:dispatch",
                "# the scheme S1 allocating T1 to E1 released for FY2024, V1 and Budget makes T1's report of E1",
                "form eb_rptscheme kd.epm.eb.formplugin.reportscheme.ReportSchemeEditPlugin app:bgmd param:model=${@epm_model:TK} number=S1 name=Scheme "
                        + "status=true bizrange=B1 orgview=OV select:templatetree=${@eb_templateentity:T1} select:orgtree=${@epm_entitymembertree:E1} "
                        + "check:orgtree=${@epm_entitymembertree:E1} item:btn_allocate item:btn_save",
                "form eb_rptschemelist kd.epm.eb.formplugin.reportscheme.ReportSchemeListPlugin app:eb param:model=${@epm_model:TK} item:btn_assign",
                "form eb_assignscheme_new kd.epm.eb.formplugin.reportscheme.ReportSchemeAssignPlugin name=R2024 year=FY2024 version=V1 datatype=Budget "
                        + "click:btn_ok")).toString());
    }

    /**
     * Returns three script lines joined by newlines, so one list element runs as three commands:
     * the dimension, a root member numbered like the dimension, and one leaf under it. For
     * example, ("Entity", "epm_entitymembertree", 0, "E1") gives root Entity and leaf E1 with long
     * number Entity!E1. Text appended to the result applies to the leaf line.
     */
    private static String dimension(String number, String memberEntity, int seq, String member) {
        // The reference is resolved by the launcher to the saved dimension, so the dimension line
        // must run before the member lines.
        String dim = "@epm_dimension:" + number;
        return "save epm_dimension model=@epm_model:TK,number=" + number + ",name=" + number + ",shortnumber=" + number + ",membermodel=" + memberEntity
                + ",dseq=" + seq + ",issysdimension=true\n"
                + "save " + memberEntity + " model=@epm_model:TK,dimension=" + dim + ",number=" + number + ",name=" + number + ",longnumber=" + number
                + ",level=1\n"
                + "save " + memberEntity + " model=@epm_model:TK,dimension=" + dim + ",parent=@" + memberEntity + ":" + number + ",number=" + member
                + ",name=" + member + ",longnumber=" + number + "!" + member + ",level=2,isleaf=true";
    }

    /** A dynamic template's layout: A1 down the rows, E1 across the columns, Amount its metric. */
    private static String layout() {
        // Must run after the model script, because the dimension and member helpers read ids from
        // the saved data. Template type 1 here matches templatetype=1 on the saved entity.
        DefaultTemplateModel layout = new DefaultTemplateModel();
        BgTemplate base = new BgTemplate();
        base.setTemplatetype(1);
        layout.setTemplateBaseInfo(base);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        // The partition info names an area of A1:B2 starting at A1. One row partition holds
        // Account with member A1, and one column partition holds Entity with member E1.
        partitions.setPartitionInfo(new PartitionInfo("A1", "A1:B2"));
        partitions.getRowPartition().add(partition("Account", "epm_accountmembertree", "A1"));
        partitions.getColPartition().add(partition("Entity", "epm_entitymembertree", "E1"));
        layout.setPartitionSetting(partitions);
        layout.getAreaRangeEntry().addRowdimension(dimension("Account"));
        layout.getAreaRangeEntry().addColdimension(dimension("Entity"));
        // Metric is not on rows or columns, so it is fixed as a viewpoint on member Amount.
        DefaultViewPointDimensionEntry metric = new DefaultViewPointDimensionEntry();
        metric.setDimension(dimension("Metric"));
        metric.setMember(member("epm_metricmembertree", "Amount"));
        layout.addViewpointmembentry(metric);
        // The serialized JSON is what the save call passes as the data field.
        return TemplateModelJSONUtil.toJSONString(layout);
    }

    private static RowColPartition partition(String dimension, String memberEntity, String member) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(dimension(dimension));
        entry.addOneMember(member(memberEntity, member));
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }

    private static DefaultDimension dimension(String number) {
        // Looks up the saved dimension by number to take its id and dseq; the number also serves
        // as the dimension's name.
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id,dseq", new QFilter("number", "=", number).toArray());
        return new DefaultDimension(dimension.getLong("id"), number, number, dimension.getInt("dseq"));
    }

    private static DefaultDimMember member(String memberEntity, String number) {
        // Only the id is read from the store; the number doubles as the member's name, and the
        // other two arguments are constants.
        DynamicObject member = QueryServiceHelper.queryOne(memberEntity, "id", new QFilter("number", "=", number).toArray());
        return new DefaultDimMember(member.getLong("id"), number, number, 10, true);
    }
}
