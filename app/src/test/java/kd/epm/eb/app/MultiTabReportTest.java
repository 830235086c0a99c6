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
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.ebSpread.domain.PageDimDomain;
import kd.epm.eb.ebSpread.domain.ViewPointDimDomain;
import kd.epm.eb.ebSpread.domain.view.FilterView;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;

/** The BG report list is behind the product licence; without one it does not open. Opened under bg, with the model and
 * the report's members chosen, it lists the report of the template distributed to an org; the link of its row opens the report,
 * which is saved, and the report submitted from the list is submitted on a bill: the list opened again shows it submitted, and a
 * second submit of it is refused. */
class MultiTabReportTest {

    @Test
    void reportListIsRefusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_report_list", "kd.epm.eb.budget.formplugin.report.ReportListPlugin", List.of());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    @Test
    void chosenModelListsTheDistributedTemplatesReport(@TempDir Path dir) throws Exception {
        Models.reset();
        Path commands = Files.writeString(dir.resolve("reports.txt"), String.join("\n",
                "# a BG model (type 6), its members (stored), an enabled report template distributed to E1; the list, the members chosen",
                bgModel("E1"),
                "form eb_report_list kd.epm.eb.budget.formplugin.report.ReportListPlugin,kd.epm.eb.budget.formplugin.report.ReportListEntityPlugin app:bg model=BG year=FY2024 period=M_M01 currency=CNY version=V1"));
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));

        launcher.runFile(commands.toString());

        FormView list = launcher.actOn("eb_report_list", List.of());
        Object[] rows = ((BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().getPrimaryKeyValues();
        assertEquals(1, rows.length, list.getShown().toString());
        // listed through the data provider its list plug-in set, which counts the rows
        assertEquals("1", list.getPageCache().get("billCount"));
        DynamicObject report = ORM.findById("eb_reportlistentity", rows[0]);
        assertEquals(List.of("T1", "E1", "A"), List.of(report.getDynamicObject("template").getString("number"),
                report.getDynamicObject("entity").getString("number"), report.getString("reportstatus")));

        // the report's row clicked and its link: the report opens (a financial template's, on the consolidation report page) and is
        // saved; then it is submitted from the list: confirmed, and its dimension range confirmed, it is submitted on a bill
        launcher.actOn("eb_report_list", List.of("row:billlistap=" + rows[0], "link:template.name=" + rows[0]));
        assertTrue(list.getShown().stream().anyMatch(s -> s.startsWith("form opened: eb_cslreportprocess")), list.getShown().toString());
        FormView page = launcher.openForm("eb_cslreportprocess", "kd.epm.eb.budget.formplugin.report.csl.CslReportProcessPlugin",
                List.of("app:bg", "item:btn_save", "spread:invokePluginMethod={\"invokemethod\":\"invokeSaveEvent\"}"));
        assertTrue(page.getShown().contains("success: 保存成功。"), page.getShown().toString());
        launcher.actOn("eb_report_list", List.of("row:billlistap=" + rows[0], "item:commitall", "confirm:submitConfirm=Yes"));
        launcher.openForm("eb_dimrangeselect", "kd.epm.eb.budget.formplugin.ebApproveFlow.BgDimRangeSelect", List.of("app:bg", "click:btnok"));
        assertTrue(list.getShown().contains("success: 提交单据成功"), list.getShown().toString());
        assertEquals(1, QueryServiceHelper.query("bcm_eb_approvebill", "id", null).size());
        // the list opened again finds the saved report (no second one made by the submit): E1 submitted (F)
        FormView again = launcher.openForm("eb_report_list", "kd.epm.eb.budget.formplugin.report.ReportListPlugin",
                List.of("app:bg", "model=BG", "year=FY2024", "period=M_M01", "currency=CNY", "version=V1"));
        Object[] relisted = ((BillList) again.getControl("billlistap")).getCurrentListAllRowCollection().getPrimaryKeyValues();
        assertEquals("F", ORM.findById("eb_reportlistentity", relisted[0]).getString("reportstatus"));
        assertEquals(List.of("F"), QueryServiceHelper.query("eb_reportentity", "reportstatus", new QFilter("entity.number", "=", "E1").toArray())
                .stream().map(r -> r.getString("reportstatus")).toList());
        // submitted again, it is refused
        launcher.actOn("eb_report_list", List.of("row:billlistap=" + relisted[0], "item:commitall", "confirm:submitConfirm=Yes"));
        assertTrue(again.getShown().toString().contains("报表Plan已经提交，无需重复提交"), again.getShown().toString());
    }

    /** The template's report of E2 submitted, a batch submit of its reports of E1 and E2 together is refused, as E2's alone
     * is: no second bill is begun. */
    @Test
    void aBatchWithASubmittedReportOfTheTemplateIsRefused(@TempDir Path dir) throws Exception {
        Models.reset();
        Path commands = Files.writeString(dir.resolve("reports.txt"), bgModel("E1", "E2"));
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        launcher.runFile(commands.toString());
        List<String> open = List.of("app:bg", "model=BG", "year=FY2024", "period=M_M01", "currency=CNY", "version=V1");
        FormView list = launcher.openForm("eb_report_list", "kd.epm.eb.budget.formplugin.report.ReportListPlugin", open);
        Object[] rows = ((BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().getPrimaryKeyValues();
        assertEquals(2, rows.length, list.getShown().toString());
        Object e2 = "E2".equals(ORM.findById("eb_reportlistentity", rows[0]).getDynamicObject("entity").getString("number")) ? rows[0] : rows[1];
        launcher.actOn("eb_report_list", List.of("select:billlistap=" + e2, "item:commitall", "confirm:submitConfirm=Yes"));
        launcher.openForm("eb_dimrangeselect", "kd.epm.eb.budget.formplugin.ebApproveFlow.BgDimRangeSelect", List.of("app:bg", "click:btnok"));
        assertTrue(list.getShown().contains("success: 提交单据成功"), list.getShown().toString());

        FormView again = launcher.openForm("eb_report_list", "kd.epm.eb.budget.formplugin.report.ReportListPlugin", open);
        Object[] relisted = ((BillList) again.getControl("billlistap")).getCurrentListAllRowCollection().getPrimaryKeyValues();
        launcher.actOn("eb_report_list", List.of("select:billlistap=" + relisted[0] + ";" + relisted[1], "item:commitall", "confirm:submitConfirm=Yes"));
        assertTrue(again.getShown().toString().contains("报表Plan已经提交，无需重复提交"), again.getShown().toString());
        assertTrue(again.getShown().stream().noneMatch(s -> s.startsWith("form opened: eb_dimrangeselect")), again.getShown().toString());
    }

    /** A BG template's layout as its designer saves it: one sheet, no dimensions placed yet. */
    /** A BG model (type 6), its members (stored, orgs under Entity), an enabled report template T1 distributed to the orgs. */
    private static String bgModel(String... orgs) {
        StringBuilder lines = new StringBuilder(String.join("\n",
                "save epm_model number=BG,shownumber=BG,name=BG,reporttype=6",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:BG,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,"
                        + "modelpermentry[0].managetype=1",
                dimension("Entity", "epm_entitymembertree", 0, "Entity", ""),
                dimension("Scenario", "epm_scenemembertree", 1, "NoScenario", ""),
                dimension("Year", "epm_yearmembertree", 2, "FY2024", ""),
                dimension("Period", "epm_periodmembertree", 3, "M_M01", ",effmonth=1,effday=1,expmonth=1,expday=31"),
                dimension("Currency", "epm_currencymembertree", 4, "CNY", ""), dimension("Version", "epm_versionmembertree", 5, "V1", ""),
                "save eb_templatecatalog_bg model=@epm_model:BG,number=C1,name=C1,parent=0L,longnumber=C1,catalogtype=0,sequence=1",
                "save eb_templateentity_bg model=@epm_model:BG,number=T1,name=Plan,templatecatalog=@eb_templatecatalog_bg:C1,templatetype=0,group=0L,"
                        + "usage=1,status=1,isfintemplate=true,rptspreadjson={\"sheets\":{\"Sheet1\":{}}},rptdata=" + layout()));
        StringBuilder picked = new StringBuilder();
        for (String org : orgs) {
            lines.append("\nsave epm_entitymembertree model=@epm_model:BG,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=")
                    .append(org).append(",name=").append(org).append(",longnumber=Entity!").append(org).append(",level=2,isleaf=true,storagetype=2");
            picked.append(picked.length() == 0 ? "" : ",").append("{\"id\":\"${@epm_entitymembertree:").append(org).append("}\",\"name\":\"")
                    .append(org).append("\",\"scope\":10,\"pid\":0}");
        }
        return lines.append("\nform eb_distributionentity kd.epm.eb.budget.formplugin.template.DistributionPlugin param:KEY_MODEL_ID=${@epm_model:BG} ")
                .append("param:rows=[T1] closed:selectmember=[").append(picked).append("] item:btn_distribute").toString();
    }

    private static String layout() {
        return JsonSerializerUtil.toJson(new SpreadManager("Sheet1", new FilterView(new ViewPointDimDomain(), new PageDimDomain())));
    }

    /** A dimension with a member (stored, not a label). */
    private static String dimension(String number, String memberEntity, int seq, String member, String more) {
        return "save epm_dimension model=@epm_model:BG,number=" + number + ",name=" + number + ",shortnumber=" + number + ",membermodel="
                + memberEntity + ",dseq=" + seq + ",issysdimension=true\n"
                + "save " + memberEntity + " model=@epm_model:BG,dimension=@epm_dimension:" + number + ",number=" + member + ",name=" + member
                + ",longnumber=" + member + ",level=1,isleaf=true,storagetype=2" + more;
    }
}
