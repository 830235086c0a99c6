/*
 * Drives the report-preparation workbench through Launcher scripts: model() lines build a model
 * RW, which is run from a temp file, then a template T1 is saved, then a script of form and on
 * lines builds scheme S1, assigns it and works the workbench. Every step prints into one shared
 * byte stream, which the assertions search together with the database. The order matters: the
 * model script must run before the template, because the template refers to @epm_model:RW and
 * @eb_templatecatalog:root, and the scheme must be saved before it is assigned and listed. Both
 * tests share model() and dimension().
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import kd.bos.servicehelper.QueryServiceHelper;

/** The report-preparation workbench of the bgm app is behind the product licence; opened in the eb app on a model
 * whose scheme assigns a template to an org and is released, the org clicked in its tree lists the report of that
 * template and org, and the report selected and submitted is confirmed: it is submitted on an approve bill of that org (another org's
 * report opened before it); the list reloaded after the submit selects none, so another org's report name then opens that org's own report. */
class ReportWorkbenchTest {

    @Test
    void refusedUnderBgmListsAndSubmitsReportsOfClickedOrgUnderEb(@TempDir Path dir) throws Exception {
        // Clears stored data so that the single approve bill and report rows queried at the end
        // come from this run.
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        // Files.writeString returns the written path, and its string form is what runFile reads,
        // one command per line.
        launcher.runFile(Files.writeString(dir.resolve("model.txt"), String.join("\n", model())).toString());
        // T1 a dynamic template of D1 (the report Excel test's layout)
        launcher.save("eb_templateentity", List.of("model=@epm_model:RW,number=T1,name=Plan,templatecatalog=@eb_templatecatalog:root,dataset=D1,"
                + "templatetype=1,templatestatus=1,dataunit=0,data=" + ReportExcelTest.layout("E1", "E2")));
        // The first bgm_rptpreparation line opens under app:bgm and is expected to be cancelled
        // for the licence. The second opens under app:eb. It clicks E2's node under S1 and opens
        // row 0's report name, then clicks E1's node, selects row 0 and batch-commits. The
        // DimRangeSelect OK completes the submit. The two on lines then act on the already open
        // preparation form. The code rule is saved before the submit so that the bill is numbered
        // SP1.
        launcher.runFile(Files.writeString(dir.resolve("workbench.txt"), String.join("\n",
                "# the scheme S1 assigns T1 to E1 and E2; it is assigned for FY2024, V1 and Budget, and its reports of T1 are to be prepared",
                "form eb_rptscheme kd.epm.eb.formplugin.reportscheme.ReportSchemeEditPlugin app:bgmd param:model=${@epm_model:RW} number=S1 "
                        + "name=Scheme status=true bizrange=B1 orgview=V1 select:templatetree=${@eb_templateentity:T1} "
                        + "select:orgtree=${@epm_entitymembertree:E1} check:orgtree=${@epm_entitymembertree:E1};${@epm_entitymembertree:E2} item:btn_allocate item:btn_save",
                "form eb_rptschemelist kd.epm.eb.formplugin.reportscheme.ReportSchemeListPlugin app:eb param:model=${@epm_model:RW} item:btn_assign",
                "form eb_assignscheme_new kd.epm.eb.formplugin.reportscheme.ReportSchemeAssignPlugin name=S1-2024 year=FY2024 version=V1 "
                        + "datatype=Budget click:btn_ok",
                "save bos_coderule bizobject=eb_approvebill,prefix=SP,serial=0L",
                "form bgm_rptpreparation kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin app:bgm",
                "# E2's report opened, then E1's submitted from the list: the bill is E1's",
                "form bgm_rptpreparation kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin app:eb param:model=${@epm_model:RW} "
                        + "node:orgtree=${@eb_rptscheme:S1}#${@epm_entitymembertree:E2} link:reportname=0 "
                        + "node:orgtree=${@eb_rptscheme:S1}#${@epm_entitymembertree:E1} select:billlist_entity=0 item:btn_batchcommit",
                "form bgm_dimrangeselect kd.epm.eb.formplugin.approveBill.DimRangeSelectPlugin click:btnok",
                "# the submit reloads the list: E1's report opened from its name, then E2 clicked again, its report's name opens E2's report",
                "on bgm_rptpreparation node:orgtree=${@eb_rptscheme:S1}#${@epm_entitymembertree:E1} link:reportname=0",
                "on bgm_rptpreparation node:orgtree=${@eb_rptscheme:S1}#${@epm_entitymembertree:E2} link:reportname=0")).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // Proves the app:bgm open was refused before anything else ran.
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
        // The row listed after clicking E1 shows East, E1's name from model(), with T1's number
        // and name and the status 未编制.
        assertTrue(shown.contains("reportnumber=T1, reportname=Plan, approvedesc=, entityname=East, status=未编制"), shown);
        // The batch commit opens the dimension range picker with no selectOrg and submitType
        // batchCommit.
        assertTrue(shown.contains("view bgm_rptpreparation form opened: bgm_dimrangeselect {selectOrg=null, submitType=batchCommit, rptinfo="), shown);
        assertTrue(shown.contains("view bgm_rptpreparation success: 提交成功。"), shown);
        // Builds the tab event expected when E2's report opens, from E2's report id found by
        // joining the report row to its org by number; if no row is found the id falls back to 0.
        String openedE2 = "event: tabSelected reporttab " + DB.query(null,
                "select r.fid from t_eb_reportprocess r join t_eb_structofent e on e.fid = r.fentity where e.fnumber = 'E2'", rs -> rs.next() ? rs.getLong(1) : 0L);
        // Only output after the last echoed on line is searched, so this checks the final E2 click
        // rather than the earlier one before the submit.
        assertTrue(shown.substring(shown.lastIndexOf("> on bgm_rptpreparation")).contains(openedE2), shown);
        // A null filter takes the only bill; eborgid.number checks the bill's org through the
        // reference.
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "id,billno,billstatus,eborgid.number", null);
        // The bill belongs to E1 even though E2's report was opened before E1 was clicked and
        // submitted.
        assertEquals(List.of("SP1", "B", "E1"), List.of(bill.getString("billno"), bill.getString("billstatus"), bill.getString("eborgid.number")), shown);
        // E1's report row carries status "3" and the bill's id; an empty result gives an empty
        // list and fails the comparison.
        assertEquals(List.of("3", bill.getLong("id")), DB.query(null, "select r.fstatus, r.fapprovebill from t_eb_reportprocess r "
                + "join t_eb_structofent e on e.fid = r.fentity where e.fnumber = 'E1'",
                rs -> rs.next() ? List.of(rs.getString(1), rs.getLong(2)) : List.of()));
    }

    /** T1 an analysis (read-only) template assigned to E1 and E2: its reports of both orgs, listed under the org root with its lower orgs and
     * submitted together, are refused as an analysis template's reports. */
    @Test
    void reportsOfOneReadOnlyTemplateForTwoOrgsAreRefused(@TempDir Path dir) throws Exception {
        // Starts from cleared data like the first test, because the same model and template
        // numbers are saved again.
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.runFile(Files.writeString(dir.resolve("model.txt"), String.join("\n", model())).toString());
        // The template matches the first test's except for isreadonly=true, which is the only
        // setup difference behind the refusal.
        launcher.save("eb_templateentity", List.of("model=@epm_model:RW,number=T1,name=Plan,templatecatalog=@eb_templatecatalog:root,dataset=D1,"
                + "templatetype=1,templatestatus=1,dataunit=0,isreadonly=true,data=" + ReportExcelTest.layout("E1", "E2")));
        // No code rule is saved and no picker step follows, because the submit is expected to stop
        // first. Node 0#0 with orgallchilden=true takes the org root with its lower orgs, so rows
        // 0 and 1, the reports of E1 and E2, are both selected.
        launcher.runFile(Files.writeString(dir.resolve("workbench.txt"), String.join("\n",
                "form eb_rptscheme kd.epm.eb.formplugin.reportscheme.ReportSchemeEditPlugin app:bgmd param:model=${@epm_model:RW} number=S1 "
                        + "name=Scheme status=true bizrange=B1 orgview=V1 select:templatetree=${@eb_templateentity:T1} "
                        + "select:orgtree=${@epm_entitymembertree:E1} check:orgtree=${@epm_entitymembertree:E1};${@epm_entitymembertree:E2} item:btn_allocate item:btn_save",
                "form eb_rptschemelist kd.epm.eb.formplugin.reportscheme.ReportSchemeListPlugin app:eb param:model=${@epm_model:RW} item:btn_assign",
                "form eb_assignscheme_new kd.epm.eb.formplugin.reportscheme.ReportSchemeAssignPlugin name=S1-2024 year=FY2024 version=V1 "
                        + "datatype=Budget click:btn_ok",
                "# the org root clicked with its lower orgs: T1's reports of E1 and E2 both selected and submitted",
                "form bgm_rptpreparation kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin app:eb param:model=${@epm_model:RW} "
                        + "node:orgtree=0#0 orgallchilden=true select:billlist_entity=0;1 item:btn_batchcommit")).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // The message reports that an analysis template's reports cannot be submitted.
        assertTrue(shown.contains("分析模板的报表不允许提交。"), shown);
        // The refusal must come before the dimension range picker, which in the first test is
        // opened by the batch commit.
        assertFalse(shown.contains("form opened: bgm_dimrangeselect"), shown);
    }

    /** A model its user manages, its Entity (E1, E2), BudgetPeriod, Version and DataType members, an org view V1 and a template catalog. */
    private static List<String> model() {
        // Each string is one save command. The model's datasource comes first, then the user admin
        // (id 10001L) given manage rights on RW. Next come six system dimensions with dseq 0 to 5,
        // each followed by its members. Entity has the root Entity with E1 (East) and E2 (South)
        // below it, using longnumber Entity!E1 and Entity!E2. The org view V1 repeats those three
        // members, with memberid set to each tree member's id. Names such as East are what the
        // list rows show.
        return List.of(
                "# a model its user manages, its Entity, BudgetPeriod, Version and DataType members, an org view, a template of D1",
                "save epm_datasource number=DS,name=DS,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=RW,shownumber=RW,name=RW,reporttype=4,datasource=DS",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:RW,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1",
                dimension("Entity", "epm_entitymembertree", 0),
                "save epm_entitymembertree model=@epm_model:RW,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:RW,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,"
                        + "longnumber=Entity!E1,level=2",
                "save epm_entitymembertree model=@epm_model:RW,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E2,name=South,"
                        + "longnumber=Entity!E2,level=2",
                dimension("BudgetPeriod", "epm_bperiodmembertree", 1),
                "save epm_bperiodmembertree model=@epm_model:RW,dimension=@epm_dimension:BudgetPeriod,number=FY2024,name=FY2024,longnumber=FY2024,level=1",
                dimension("Version", "epm_versionmembertree", 2),
                "save epm_versionmembertree model=@epm_model:RW,dimension=@epm_dimension:Version,number=V1,name=Plan,longnumber=V1,level=1",
                dimension("DataType", "epm_datatypemembertree", 3),
                "save epm_datatypemembertree model=@epm_model:RW,dimension=@epm_dimension:DataType,number=Budget,name=Budget,longnumber=Budget,level=1",
                dimension("Account", "epm_accountmembertree", 4), dimension("Metric", "epm_metricmembertree", 5),
                "save epm_accountmembertree model=@epm_model:RW,dimension=@epm_dimension:Account,number=A1,name=A1,longnumber=A1,level=1",
                "save epm_accountmembertree model=@epm_model:RW,dimension=@epm_dimension:Account,number=A2,name=A2,longnumber=A2,level=1",
                "save epm_metricmembertree model=@epm_model:RW,dimension=@epm_dimension:Metric,number=Amount,name=Amount,longnumber=Amount,level=1,datatype=1",
                "save eb_businessmodel model=@epm_model:RW,number=B1,name=B1",
                "save eb_dataset model=@epm_model:RW,number=D1,name=D1,businessmodel=@eb_businessmodel:B1,entryentity[0].datasetdim=@epm_dimension:Entity,"
                        + "entryentity[1].datasetdim=@epm_dimension:Account,entryentity[2].datasetdim=@epm_dimension:Metric",
                "save eb_dimensionview model=@epm_model:RW,dimension=@epm_dimension:Entity,number=V1,name=Orgs",
                "save eb_viewmember model=@epm_model:RW,dimension=@epm_dimension:Entity,view=V1,memberid=${@epm_entitymembertree:Entity}L,number=Entity,"
                        + "name=Entity,longnumber=Entity,level=1,dseq=0",
                "save eb_viewmember model=@epm_model:RW,dimension=@epm_dimension:Entity,view=V1,memberid=${@epm_entitymembertree:E1}L,number=E1,"
                        + "name=East,longnumber=Entity!E1,level=2,dseq=1,isleaf=true,parent=Entity",
                "save eb_viewmember model=@epm_model:RW,dimension=@epm_dimension:Entity,view=V1,memberid=${@epm_entitymembertree:E2}L,number=E2,"
                        + "name=South,longnumber=Entity!E2,level=2,dseq=2,isleaf=true,parent=Entity",
                "save eb_templatecatalog model=@epm_model:RW,number=root,name=All,parent=0L,longnumber=root,level=1,sequence=0");
    }

    /**
     * Builds one dimension save line: the number is reused as name and shortnumber, and seq
     * becomes dseq. For example, ("Version", "epm_versionmembertree", 2) gives number=Version,
     * name=Version, shortnumber=Version, membermodel=epm_versionmembertree, dseq=2.
     */
    private static String dimension(String number, String memberEntity, int seq) {
        return "save epm_dimension model=@epm_model:RW,number=" + number + ",name=" + number + ",shortnumber=" + number + ",membermodel="
                + memberEntity + ",dseq=" + seq + ",issysdimension=true";
    }
}
