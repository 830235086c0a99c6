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

import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/** J30: the report query page of the bgm app is behind the product licence; without one it does not open. Under eb, a query
 * designed on a data set (members picked for its rows, columns and page) is shown on the query page with the cube's value; saved as a query
 * of my interests, it shows the value again on the page opened anew. */
class J30ReportQueryTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_reportquery_new", "kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin", List.of("app:bgm"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    @Test
    void designedQueryShowsCubeValue(@TempDir Path dir) throws Exception {
        Models.reset();
        Path commands = Files.writeString(dir.resolve("query.txt"), String.join("\n",
                "# a budget-app model on a data source, its dimensions (Account and Metric audited and enabled), a data set and a value",
                "save epm_datasource number=DS,name=DS,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=RQ,shownumber=RQ,name=RQ,reporttype=7,datasource=DS",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:RQ,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1",
                dimension("Entity", "epm_entitymembertree", 0, "E1", ""),
                dimension("Account", "epm_accountmembertree", 1, "A1", ",status=C,enable=1"),
                dimension("BudgetPeriod", "epm_bperiodmembertree", 2, "FY2024", ""),
                dimension("Metric", "epm_metricmembertree", 3, "Amount", ",status=C,enable=1") + ",datatype=1",
                "save eb_businessmodel model=@epm_model:RQ,number=B1,name=B1",
                "save eb_datasetcatalog model=@epm_model:RQ,number=DC,name=DataSets,parent=0L,longname=DataSets",
                "save eb_dataset model=@epm_model:RQ,number=D1,name=D1,businessmodel=@eb_businessmodel:B1,catalog=DC,"
                        + "entryentity[0].datasetdim=@epm_dimension:Entity,entryentity[1].datasetdim=@epm_dimension:BudgetPeriod,"
                        + "entryentity[2].datasetdim=@epm_dimension:Metric",
                "service ShrekService save '{\"modelNumber\":\"RQ\",\"busModelNumber\":\"B1\",\"datasetNumber\":\"D1\","
                        + "\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Metric\"],\"data\":[[120,\"E1\",\"A1\",\"FY2024\",\"Amount\"]]}'",
                "# the data set clicked on the dimension tab opens the designer: E1 and A1 in the rows, FY2024 in the columns, Amount on the page",
                "form eb_reportqueryprocess kd.epm.eb.formplugin.report.query.ReportQueryProcess param:modelid=${@epm_model:RQ} tab:tabap=tab_myinterest tab:tabap=tab_dimset "
                        + "node:treeviewap=${@eb_dataset:D1}",
                "form eb_rptquerydesigner kd.epm.eb.formplugin.report.designer.ReportQueryDesigner "
                        + "closed:ebf7_entity_row=[{\"mid\":\"${@epm_entitymembertree:E1}\",\"scope\":10,\"number\":\"E1\",\"name\":\"E1\",\"pid\":\"0\",\"type\":\"1\"}] "
                        + "closed:ebf7_account_row=[{\"memberid\":\"${@epm_accountmembertree:A1}\",\"scope\":10,\"number\":\"A1\",\"name\":\"A1\",\"pid\":\"0\"}] "
                        + "closed:ebf7_budgetperiod_col=[{\"memberid\":\"${@epm_bperiodmembertree:FY2024}\",\"scope\":10,\"number\":\"FY2024\",\"name\":\"FY2024\",\"pid\":\"0\"}] "
                        + "ebf7_metric_page=Amount click:btn_ok",
                "# saved as Q1 in my default catalogue; the page opened anew shows Q1 from my interests",
                "on eb_reportqueryprocess item:btn_saveasinterest",
                "form eb_reportquery kd.epm.eb.formplugin.report.query.ReportQueryInfoPlugin number=Q1 name=Plan reportcatalog=01 op:save",
                "form eb_reportqueryprocess kd.epm.eb.formplugin.report.query.ReportQueryProcess param:modelid=${@epm_model:RQ} tab:tabap=tab_myinterest "
                        + "node:treeviewap=${@eb_reportquery:Q1}",
                "form eb_rptquerydesigner kd.epm.eb.formplugin.report.designer.ReportQueryDesigner click:btn_ok"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        launcher.runFile(commands.toString());
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("view eb_reportqueryprocess success: 保存成功！"));
        assertEquals("01", QueryServiceHelper.queryOne("eb_reportquery", "reportcatalog.number", null).getString("reportcatalog.number"));

        FormView query = launcher.actOn("eb_reportqueryprocess", List.of());
        IEbSpreadManager report = (IEbSpreadManager) EbSpreadManagerSerializerUtil.read(query.getPageCache().get(AbstractSpreadPlugin.SPREAD_MANANGER_CACHE_KEY));
        ISheet sheet = report.getEbook().getSheet(0);
        assertEquals(List.of("E1", "A1", "120"), List.of(String.valueOf(sheet.getECell(1, 0).getValue()), String.valueOf(sheet.getECell(1, 1).getValue()),
                String.valueOf(sheet.getECell(1, 2).getValue())));
        assertEquals("FY2024", sheet.getECell(0, 2).getValue());
    }

    private static String dimension(String number, String memberEntity, int seq, String member, String more) {
        String dim = "@epm_dimension:" + number;
        return "save epm_dimension model=@epm_model:RQ,number=" + number + ",name=" + number + ",shortnumber=" + number + ",membermodel=" + memberEntity
                + ",dseq=" + seq + ",issysdimension=true" + more + "\n"
                + "save " + memberEntity + " model=@epm_model:RQ,dimension=" + dim + ",number=" + number + ",name=" + number + ",longnumber=" + number
                + ",level=1\n"
                + "save " + memberEntity + " model=@epm_model:RQ,dimension=" + dim + ",parent=@" + memberEntity + ":" + number + ",number=" + member
                + ",name=" + member + ",longnumber=" + number + "!" + member + ",level=2,isleaf=true";
    }
}
