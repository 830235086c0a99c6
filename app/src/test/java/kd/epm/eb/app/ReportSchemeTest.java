/*
 * Exercises report schemes in two ways. Two tests run a script through Launcher.runFile that saves
 * a model, builds a scheme on its form, and releases it from the scheme list. The others create
 * rows directly with Models.model and Models.save and open a single form with Launcher.openForm.
 * Each test then reads the stored rows back with QueryServiceHelper or BusinessDataServiceHelper,
 * passing the captured output as the failure message. The private dimension helper saves only the
 * epm_dimension row; members are saved by separate script lines.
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
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Report schemes: a scheme that assigns a template of its business range to an org of its org view is saved with that
 * assignment, and released from the scheme list for a budget period, version and data type it makes the report of that template
 * and org (the same release again is refused); the template order of a scheme, opened from the scheme and confirmed, is saved with each template's place. */
class ReportSchemeTest {

    /**
     * The scheme saves its T1-to-E1 assignment, and the first release makes the T1/E1/FY2024
     * report. A second release for the same period, version and data type is refused and saves
     * nothing.
     */
    @Test
    void schemeAllocatedAndReleasedMakesTheReportsOfItsOrgs(@TempDir Path dir) throws Exception {
        Models.reset();
        // orgview=V1 names the eb_dimensionview numbered V1, not the version member that is also
        // numbered V1. On the scheme form, T1 and E1 are selected in their trees before
        // btn_allocate, and btn_save comes after it. Each release is opened from the list's
        // btn_assign. The second one is named Again but uses the same FY2024/V1/Budget, which is
        // the case the refusal tip covers.
        Path commands = Files.writeString(dir.resolve("scheme.txt"), String.join("\n",
                "# a model its user manages, its Entity, BudgetPeriod, Version and DataType members, an org view, a template of D1",
                "save epm_model number=RS,shownumber=RS,name=RS,reporttype=4",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:RS,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1",
                dimension("Entity", "epm_entitymembertree", 0),
                "save epm_entitymembertree model=@epm_model:RS,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:RS,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,"
                        + "longnumber=Entity!E1,level=2",
                dimension("BudgetPeriod", "epm_bperiodmembertree", 1),
                "save epm_bperiodmembertree model=@epm_model:RS,dimension=@epm_dimension:BudgetPeriod,number=FY2024,name=FY2024,longnumber=FY2024,level=1",
                dimension("Version", "epm_versionmembertree", 2),
                "save epm_versionmembertree model=@epm_model:RS,dimension=@epm_dimension:Version,number=V1,name=Plan,longnumber=V1,level=1",
                dimension("DataType", "epm_datatypemembertree", 3),
                "save epm_datatypemembertree model=@epm_model:RS,dimension=@epm_dimension:DataType,number=Budget,name=Budget,longnumber=Budget,level=1",
                "save eb_businessmodel model=@epm_model:RS,number=B1,name=B1",
                "save eb_dataset model=@epm_model:RS,number=D1,name=D1,businessmodel=@eb_businessmodel:B1,entryentity[0].datasetdim=@epm_dimension:Entity",
                "save eb_dimensionview model=@epm_model:RS,dimension=@epm_dimension:Entity,number=V1,name=Orgs",
                "save eb_viewmember model=@epm_model:RS,dimension=@epm_dimension:Entity,view=V1,memberid=${@epm_entitymembertree:Entity}L,number=Entity,"
                        + "name=Entity,longnumber=Entity,level=1,dseq=0",
                "save eb_viewmember model=@epm_model:RS,dimension=@epm_dimension:Entity,view=V1,memberid=${@epm_entitymembertree:E1}L,number=E1,"
                        + "name=East,longnumber=Entity!E1,level=2,dseq=1,isleaf=true,parent=Entity",
                "save eb_templatecatalog model=@epm_model:RS,number=root,name=All,parent=0L,longnumber=root,level=1,sequence=0",
                "save eb_templateentity model=@epm_model:RS,number=T1,name=Plan,templatecatalog=@eb_templatecatalog:root,dataset=D1,templatetype=0,"
                        + "templatestatus=1",
                "# the scheme S1 allocates T1 to E1; the scheme list releases it for FY2024, V1 and Budget, and once more (refused)",
                "form eb_rptscheme kd.epm.eb.formplugin.reportscheme.ReportSchemeEditPlugin app:bgmd param:model=${@epm_model:RS} number=S1 "
                        + "name=Scheme status=true bizrange=B1 orgview=V1 select:templatetree=${@eb_templateentity:T1} "
                        + "select:orgtree=${@epm_entitymembertree:E1} item:btn_allocate item:btn_save",
                "form eb_rptschemelist kd.epm.eb.formplugin.reportscheme.ReportSchemeListPlugin app:eb param:model=${@epm_model:RS} item:btn_assign",
                "form eb_assignscheme_new kd.epm.eb.formplugin.reportscheme.ReportSchemeAssignPlugin name=R2024 year=FY2024 version=V1 datatype=Budget "
                        + "click:btn_ok",
                "on eb_rptschemelist item:btn_assign",
                "form eb_assignscheme_new kd.epm.eb.formplugin.reportscheme.ReportSchemeAssignPlugin name=Again year=FY2024 version=V1 datatype=Budget "
                        + "click:btn_ok"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The script runs to its end even when a step is refused, so every check reads the final
        // state.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // The scheme is found by number, then its assignment is found by the scheme's id in
        // eb_templateorg.
        DynamicObject scheme = QueryServiceHelper.queryOne("eb_rptscheme", "id", new QFilter("number", "=", "S1").toArray());
        DynamicObject assigned = QueryServiceHelper.queryOne("eb_templateorg", "template.number,org.number", new QFilter("scheme", "=", scheme.getLong("id")).toArray());
        assertEquals(List.of("T1", "E1"), List.of(assigned.getString("template.number"), assigned.getString("org.number")), shown);
        // Success shows as the list's tip plus a printed line naming template Plan and number T1.
        assertTrue(shown.contains("view eb_rptschemelist success: 下达成功。") && shown.contains("templatename=Plan, templatenumber=T1"), shown);
        // This tip comes from the second release of the same period, version and data type.
        assertTrue(shown.contains("view eb_assignscheme_new tip: 该业务模型在所选预算期间、版本和数据类型下已下达。"), shown);
        // Only R2024 is stored; the refused release named Again left no eb_schemeassign row.
        assertEquals(List.of("R2024"), QueryServiceHelper.query("eb_schemeassign", "name", null).stream().map(r -> r.getString("name")).collect(Collectors.toList()));
        // With a null filter, queryOne reads the one report the release made. It is expected with
        // status "0".
        DynamicObject report = QueryServiceHelper.queryOne("eb_reportprocess", "template.number,entity.number,period.number,status", null);
        assertEquals(List.of("T1", "E1", "FY2024", "0"), List.of(report.getString("template.number"), report.getString("entity.number"),
                report.getString("period.number"), report.getString("status")), shown);
    }

    /** The assignments of one scheme released for two years, both selected and cancelled, take the reports of both years with them. */
    @Test
    void cancelledAssignmentsOfTwoYearsLeaveNoReports(@TempDir Path dir) throws Exception {
        Models.reset();
        // A second period, FY2025, allows a second release that differs only by year. The last
        // line selects rows 0 and 1 of entryentity1, so both assignments go to btn_cancel at once.
        Path commands = Files.writeString(dir.resolve("cancel.txt"), String.join("\n",
                "save epm_model number=RS,shownumber=RS,name=RS,reporttype=4",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:RS,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1",
                dimension("Entity", "epm_entitymembertree", 0),
                "save epm_entitymembertree model=@epm_model:RS,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:RS,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,"
                        + "longnumber=Entity!E1,level=2",
                dimension("BudgetPeriod", "epm_bperiodmembertree", 1),
                "save epm_bperiodmembertree model=@epm_model:RS,dimension=@epm_dimension:BudgetPeriod,number=FY2024,name=FY2024,longnumber=FY2024,level=1",
                "save epm_bperiodmembertree model=@epm_model:RS,dimension=@epm_dimension:BudgetPeriod,number=FY2025,name=FY2025,longnumber=FY2025,level=1",
                dimension("Version", "epm_versionmembertree", 2),
                "save epm_versionmembertree model=@epm_model:RS,dimension=@epm_dimension:Version,number=V1,name=Plan,longnumber=V1,level=1",
                dimension("DataType", "epm_datatypemembertree", 3),
                "save epm_datatypemembertree model=@epm_model:RS,dimension=@epm_dimension:DataType,number=Budget,name=Budget,longnumber=Budget,level=1",
                "save eb_businessmodel model=@epm_model:RS,number=B1,name=B1",
                "save eb_dataset model=@epm_model:RS,number=D1,name=D1,businessmodel=@eb_businessmodel:B1,entryentity[0].datasetdim=@epm_dimension:Entity",
                "save eb_dimensionview model=@epm_model:RS,dimension=@epm_dimension:Entity,number=V1,name=Orgs",
                "save eb_viewmember model=@epm_model:RS,dimension=@epm_dimension:Entity,view=V1,memberid=${@epm_entitymembertree:Entity}L,number=Entity,"
                        + "name=Entity,longnumber=Entity,level=1,dseq=0",
                "save eb_viewmember model=@epm_model:RS,dimension=@epm_dimension:Entity,view=V1,memberid=${@epm_entitymembertree:E1}L,number=E1,"
                        + "name=East,longnumber=Entity!E1,level=2,dseq=1,isleaf=true,parent=Entity",
                "save eb_templatecatalog model=@epm_model:RS,number=root,name=All,parent=0L,longnumber=root,level=1,sequence=0",
                "save eb_templateentity model=@epm_model:RS,number=T1,name=Plan,templatecatalog=@eb_templatecatalog:root,dataset=D1,templatetype=0,"
                        + "templatestatus=1",
                "form eb_rptscheme kd.epm.eb.formplugin.reportscheme.ReportSchemeEditPlugin app:bgmd param:model=${@epm_model:RS} number=S1 "
                        + "name=Scheme status=true bizrange=B1 orgview=V1 select:templatetree=${@eb_templateentity:T1} "
                        + "select:orgtree=${@epm_entitymembertree:E1} item:btn_allocate item:btn_save",
                "form eb_rptschemelist kd.epm.eb.formplugin.reportscheme.ReportSchemeListPlugin app:eb param:model=${@epm_model:RS} item:btn_assign",
                "form eb_assignscheme_new kd.epm.eb.formplugin.reportscheme.ReportSchemeAssignPlugin name=R2024 year=FY2024 version=V1 datatype=Budget "
                        + "click:btn_ok",
                "on eb_rptschemelist item:btn_assign",
                "form eb_assignscheme_new kd.epm.eb.formplugin.reportscheme.ReportSchemeAssignPlugin name=R2025 year=FY2025 version=V1 datatype=Budget "
                        + "click:btn_ok",
                "on eb_rptschemelist select:entryentity1=0;1 click:btn_cancel"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // The tip confirms the cancel ran, before the tables are checked.
        assertTrue(shown.contains("view eb_rptschemelist success: 取消下达成功。"), shown);
        // Both assignment rows must be gone.
        assertEquals(List.of(), QueryServiceHelper.query("eb_schemeassign", "name", null).stream().map(r -> r.getString("name")).collect(Collectors.toList()));
        // The reports of both years must be gone too, whichever period each had.
        assertEquals(List.of(), QueryServiceHelper.query("eb_reportprocess", "period.number", null).stream().map(r -> r.getString("period.number"))
                .collect(Collectors.toList()), shown);
    }

    /** The default flag ticked on an assignment while both of the scheme's assignments are selected is saved on it. */
    @Test
    void defaultTickedWithTwoAssignmentsSelectedIsSaved() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("RS", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject scheme = Models.save("eb_rptscheme", "model", model, "number", "S1", "name", "S1", "status", true);
        // Two assignments of one scheme are saved with assign times of 1 January of 2024 and 2025,
        // named R2024 and R2025.
        for (int year = 2024; year <= 2025; year++) {
            Models.save("eb_schemeassign", "model", model, "scheme", scheme, "name", "R" + year, "assigntime", java.sql.Date.valueOf(year + "-01-01"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The model id is passed with an L suffix so the param is read as a long. Both rows are
        // selected and defaultassign is ticked on row 0 only.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_rptschemelist", "kd.epm.eb.formplugin.reportscheme.ReportSchemeListPlugin",
                List.of("app:eb", "param:model=" + model.getLong("id") + "L", "select:entryentity1=0;1", "entryentity1[0].defaultassign=true"));

        // Only R2025, the assignment with the later time, must carry the default flag, so the test
        // expects it to be list row 0.
        assertEquals(List.of("R2025"), QueryServiceHelper.query("eb_schemeassign", "name", new QFilter("defaultassign", "=", true).toArray()).stream()
                .map(r -> r.getString("name")).collect(Collectors.toList()), out.toString(StandardCharsets.UTF_8));
    }

    /**
     * Saves only the dimension row of model RS. Unlike the helper in ReportQueryTest, it saves no
     * members and takes no extra fields.
     */
    private static String dimension(String number, String memberEntity, int seq) {
        return "save epm_dimension model=@epm_model:RS,number=" + number + ",name=" + number + ",shortnumber=" + number + ",membermodel="
                + memberEntity + ",dseq=" + seq + ",issysdimension=true";
    }

    /** The template order of a scheme, opened from the scheme and confirmed, is saved with each template's place. */
    @Test
    void templateOrderOfSchemeIsSaved() throws Exception {
        Models.reset();
        // Reporttype "7" is used here, where the scheme script tests use 4.
        DynamicObject model = Models.model("RS", "7", new String[][] {{"Entity", "E1"}});
        DynamicObject catalog = Models.save("eb_templatecatalog", "model", model, "number", "C1", "name", "C1");
        // T2 is saved before T1, and is assigned before T1 below.
        DynamicObject t2 = Models.save("eb_templateentity", "model", model, "number", "T2", "name", "T2", "templatecatalog", catalog);
        DynamicObject t1 = Models.save("eb_templateentity", "model", model, "number", "T1", "name", "T1", "templatecatalog", catalog);
        DynamicObject scheme = Models.save("eb_rptscheme", "model", model, "number", "S1", "name", "S1");
        // The scheme is stored on eb_templateorg by its long id rather than as an object.
        Models.save("eb_templateorg", "scheme", scheme.getLong("id"), "template", t2, "templatetype", "0");
        Models.save("eb_templateorg", "scheme", scheme.getLong("id"), "template", t1, "templatetype", "0");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The sort form gets the scheme and model ids as long params and is confirmed with btn_ok
        // without any reordering.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_rptscheme_templatesort",
                "kd.epm.eb.formplugin.reportscheme.ReportSchemeTemplateSortPlugin", List.of("app:bgmd",
                        "param:schemeId=" + scheme.getLong("id") + "L", "param:modelId=" + model.getLong("id") + "L", "click:btn_ok"));

        // The saved sort record is found through its relation field, which holds the scheme id.
        DynamicObject[] saved = BusinessDataServiceHelper.load("eb_templatesort_scheme", "relation, entryentity.template, entryentity.order",
                new QFilter[] {new QFilter("relation", "=", scheme.getLong("id"))});
        String shown = out.toString(StandardCharsets.UTF_8);
        // Exactly one sort record must exist for the scheme.
        assertEquals(1, saved.length, shown);
        // T1 is expected first and T2 second, although T2 was saved and assigned first, so the
        // stored order does not follow insertion order.
        assertEquals(t1.getLong("id"), saved[0].getDynamicObjectCollection("entryentity").get(0).getLong("template"), shown);
        assertEquals(t2.getLong("id"), saved[0].getDynamicObjectCollection("entryentity").get(1).getLong("template"), shown);
    }
}
