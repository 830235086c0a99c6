/*
 * Drives the report query pages through a Launcher that writes to an in-memory UTF-8 PrintStream.
 * The test then checks the captured text, rows read back with QueryServiceHelper, and the spread
 * grid kept in a page's cache. Every test except the licence check first calls Models.reset(). It
 * then writes a script of save, service, form, on and user lines to a temp file and runs it.
 * Scripts name a saved record as @entity:number and its id as ${@entity:number}, so each record
 * must be saved before any line that names it. The two private helpers build the repeated
 * dimension and view-member save lines.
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

import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/** The report query page of the bgm app is behind the product licence; without one it does not open. Under eb, a query
 * designed on a data set (members picked for its rows, columns and page) is shown on the query page with the cube's value; saved as a query
 * of my interests, it shows the value again on the page opened anew. */
class ReportQueryTest {

    /**
     * Saves no data and does not reset Models. It opens the list page under the bgm app and only
     * looks for the cancellation line in the output.
     */
    @Test
    void refusedWithoutLicence() throws Exception {
        // UTF-8 is used both when printing and in toString, so the expected text compares
        // character for character.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_reportquery_new", "kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin", List.of("app:bgm"));

        String shown = out.toString(StandardCharsets.UTF_8);
        // The whole output is the failure message, so a failing run shows what the page printed
        // instead.
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /**
     * Designs a query on data set D1 and checks that the value 120 saved through ShrekService
     * appears on the process page. It then saves the query as Q1, reopens it from my interests and
     * checks that the value shows again.
     */
    @Test
    void designedQueryShowsCubeValue(@TempDir Path dir) throws Exception {
        // Starts from a reset Models before the script saves its records, so the ids it resolves
        // belong to this script's records.
        Models.reset();
        // D1's entries list Entity, BudgetPeriod and Metric, yet the service saves the cell at
        // E1/A1/FY2024/Amount. The ",datatype=1" appended after dimension("Metric", …) lands on
        // the helper's last line, which is the Amount member, not the dimension. The designer line
        // feeds each row and column member list through a closed: callback as JSON, sets the page
        // member by number, then presses btn_ok. The second process form reopens the page on the
        // saved query's node.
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
        // All commands in the script share this one Launcher. actOn below uses it to reach the
        // process page the script left open.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        launcher.runFile(commands.toString());
        // The save is confirmed by the success tip that the process page prints.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("view eb_reportqueryprocess success: 保存成功！"));
        // With a null filter, queryOne reads the single eb_reportquery the script saved, Q1, and
        // checks that it went into catalogue 01.
        assertEquals("01", QueryServiceHelper.queryOne("eb_reportquery", "reportcatalog.number", null).getString("reportcatalog.number"));

        // An empty action list adds no commands. It only returns the process page's view so its
        // cache can be read.
        FormView query = launcher.actOn("eb_reportqueryprocess", List.of());
        // The page keeps its spread manager serialized in the page cache under
        // SPREAD_MANANGER_CACHE_KEY. Reading it back checks the grid itself, not the printed
        // output.
        IEbSpreadManager report = (IEbSpreadManager) EbSpreadManagerSerializerUtil.read(query.getPageCache().get(AbstractSpreadPlugin.SPREAD_MANANGER_CACHE_KEY));
        ISheet sheet = report.getEbook().getSheet(0);
        // Row 0 is the column header and row 1 is the first data row. Columns 0 and 1 hold the row
        // members E1 and A1, and column 2 holds the value, so cell (1, 2) must read 120.
        // String.valueOf makes a numeric cell comparable with the string "120".
        assertEquals(List.of("E1", "A1", "120"), List.of(String.valueOf(sheet.getECell(1, 0).getValue()), String.valueOf(sheet.getECell(1, 1).getValue()),
                String.valueOf(sheet.getECell(1, 2).getValue())));
        // The header cell above the value, (0, 2), carries the column member FY2024.
        assertEquals("FY2024", sheet.getECell(0, 2).getValue());
    }

    /** On an EB model (type 4, with Version and DataType; its stored number is its cube's: CUBE, the shown number and id of its
     * one data set, where the open API's save of an EB model keeps its cells): the designed query shows the cube's value; saved, it is
     * shared (refused with no receiver picked) with Ann and Bob, and Ann opens it from the queries shared with her, showing the value. */
    @Test
    void queryOfAnEbModelIsSharedWithTwoUsers(@TempDir Path dir) throws Exception {
        // Each test resets the store because the model here reuses ids and numbers from the other
        // tests.
        Models.reset();
        // The model's stored number CUBEQ4400 differs from its shown number Q4. The service save
        // names the model as Q4, and the process page opens the data set by its id, 400. On the
        // share form, the first btn_ok has no receiver and is refused; the receivers 20001 and
        // 20002 are then set and btn_ok is pressed again. "user ann" switches the acting user
        // before the query is reopened from its eb_reportshare node, and "user admin" switches
        // back. Only admin and Ann are given entries in epm_modelperm.
        String eb = String.join("\n",
                "save epm_datasource number=DS,name=DS,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model id=400L,number=CUBEQ4400,shownumber=Q4,name=Q4,reporttype=4,datasource=DS",
                "save bos_user id=10001L,number=admin,name=Admin", "save bos_user id=20001L,number=ann,name=Ann", "save bos_user id=20002L,number=bob,name=Bob",
                "save epm_modelperm model=@epm_model:400,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1,"
                        + "modelpermentry[1].etype=bos_user,modelpermentry[1].eusers=ann,modelpermentry[1].managetype=1",
                dimension("Entity", "epm_entitymembertree", 0, "E1", ""), dimension("Account", "epm_accountmembertree", 1, "A1", ",status=C,enable=1"),
                dimension("BudgetPeriod", "epm_bperiodmembertree", 2, "FY2024", ""),
                dimension("Metric", "epm_metricmembertree", 3, "Amount", ",status=C,enable=1") + ",datatype=1",
                dimension("Version", "epm_versionmembertree", 4, "V1", ""), dimension("DataType", "epm_datatypemembertree", 5, "Budget", ""),
                "save eb_businessmodel model=@epm_model:400,number=B1,name=B1",
                "save eb_datasetcatalog model=@epm_model:400,number=DC,name=DataSets,parent=0L,longname=DataSets",
                "save eb_dataset id=400L,model=@epm_model:400,number=Q4,name=Q4,businessmodel=@eb_businessmodel:B1,catalog=DC,"
                        + "entryentity[0].datasetdim=@epm_dimension:Entity,entryentity[1].datasetdim=@epm_dimension:BudgetPeriod,"
                        + "entryentity[2].datasetdim=@epm_dimension:Metric,entryentity[3].datasetdim=@epm_dimension:Version,"
                        + "entryentity[4].datasetdim=@epm_dimension:DataType",
                "service ShrekService save '{\"modelNumber\":\"Q4\",\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Metric\",\"Version\","
                        + "\"DataType\"],\"data\":[[150,\"E1\",\"A1\",\"FY2024\",\"Amount\",\"V1\",\"Budget\"]]}'",
                "form eb_reportqueryprocess kd.epm.eb.formplugin.report.query.ReportQueryProcess param:modelid=400 tab:tabap=tab_myinterest tab:tabap=tab_dimset "
                        + "node:treeviewap=400",
                "form eb_rptquerydesigner kd.epm.eb.formplugin.report.designer.ReportQueryDesigner "
                        + "closed:ebf7_entity_row=[{\"mid\":\"${@epm_entitymembertree:E1}\",\"scope\":10,\"number\":\"E1\",\"name\":\"E1\",\"pid\":\"0\",\"type\":\"1\"}] "
                        + "closed:ebf7_account_row=[{\"memberid\":\"${@epm_accountmembertree:A1}\",\"scope\":10,\"number\":\"A1\",\"name\":\"A1\",\"pid\":\"0\"}] "
                        + "closed:ebf7_budgetperiod_col=[{\"memberid\":\"${@epm_bperiodmembertree:FY2024}\",\"scope\":10,\"number\":\"FY2024\",\"name\":\"FY2024\",\"pid\":\"0\"}] "
                        + "ebf7_metric_page=Amount ebf7_version_page=V1 ebf7_datatype_page=Budget click:btn_ok",
                "on eb_reportqueryprocess item:btn_saveasinterest",
                "form eb_reportquery kd.epm.eb.formplugin.report.query.ReportQueryInfoPlugin number=Q1 name=Plan reportcatalog=01 op:save",
                "form eb_reportqueryprocess kd.epm.eb.formplugin.report.query.ReportQueryProcess param:modelid=400 tab:tabap=tab_myinterest "
                        + "node:treeviewap=${@eb_reportquery:Q1}",
                "form eb_rptquerydesigner kd.epm.eb.formplugin.report.designer.ReportQueryDesigner click:btn_ok",
                "on eb_reportqueryprocess item:btn_share",
                "form eb_querysetting kd.epm.eb.formplugin.report.designer.ShareQuerySettingPlugin click:btn_ok receiver=20001L;20002L click:btn_ok",
                "user ann",
                "form eb_reportqueryprocess kd.epm.eb.formplugin.report.query.ReportQueryProcess param:modelid=400 tab:tabap=tab_myinterest "
                        + "node:treeviewap=${@eb_reportshare:Q1}",
                "form eb_rptquerydesigner kd.epm.eb.formplugin.report.designer.ReportQueryDesigner click:btn_ok", "user admin")
                .replace("@epm_model:RQ", "@epm_model:400"); // the dimensions' lines name the model by its id
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The script is written and run in one step; only the captured output is kept for the
        // checks below.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("eb.txt"), eb).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // Both share outcomes must appear: the tip for the refused first confirm, and the success
        // naming Ann and Bob.
        assertTrue(shown.contains("view eb_querysetting tip: 请选择接收人。") && shown.contains("view eb_querysetting success: [Ann, Bob] 分享成功"), shown);
        // indexOf with a start position returns -1 when the text is absent. So "> 0" requires the
        // update carrying 150 at row 1, column 2 to be printed after Ann takes over. The tree text
        // Plan(Q1) shows the shared query listed by name and number.
        assertTrue(shown.contains("\"text\":\"Plan(Q1)\"") && shown.indexOf("report.updataValue: [[{r=1, v=150, c=2}]]", shown.indexOf("> user ann")) > 0, shown);
        // The receivers are sorted because the query's row order is not part of the check. Exactly
        // two eb_reportshare rows must exist, one per user.
        assertEquals(List.of("20001", "20002"), QueryServiceHelper.query("eb_reportshare", "receiver", null).stream().map(r -> r.getString("receiver")).sorted().toList());
    }

    /** The report query list: the reports of the org clicked in the tree are listed (the template catalogue's root
     * saved as a user saves it, without a parent); the root of the period dimension is refused; the tree's root lists all. */
    @Test
    void queryListShowsTheReportsOfTheOrgClicked(@TempDir Path dir) throws Exception {
        // Lists reports by org: clicking E2 must list only T2, and switching to the period root
        // with the tree root must list T1 and T2.
        Models.reset();
        // The shared filter prefix ends with a space so the node command appended to it stays a
        // separate token. orgrange=3 is passed as it stands.
        String page = "form eb_reportquery_new kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin filterf7_model=RQ filterf7_businessmodel=B1 "
                + "filterf7_entitymember=OV filterf7_periodmember=FY2024 filterf7_versionmember=V1 filterf7_datatypemember=Budget orgrange=3 ";
        // E2 is a second leaf under the Entity root, and view OV holds the Entity root with E1 and
        // E2 under it. The template catalogue is saved without a parent field. T1 is reported for
        // E1 with status 0 and T2 for E2 with status 3. The last line sets the period filter to
        // the dimension's root member and clicks node -1 of the org tree.
        Path commands = Files.writeString(dir.resolve("list.txt"), String.join("\n",
                "save epm_datasource number=DS,name=DS,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=RQ,shownumber=RQ,name=RQ,reporttype=4,datasource=DS",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:RQ,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1",
                dimension("Entity", "epm_entitymembertree", 0, "E1", ""),
                "save epm_entitymembertree model=@epm_model:RQ,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E2,name=E2,"
                        + "longnumber=Entity!E2,level=2,isleaf=true,dseq=2",
                dimension("Account", "epm_accountmembertree", 1, "A1", ""),
                dimension("BudgetPeriod", "epm_bperiodmembertree", 2, "FY2024", ""),
                dimension("Version", "epm_versionmembertree", 3, "V1", ""),
                dimension("DataType", "epm_datatypemembertree", 4, "Budget", ""),
                "save eb_businessmodel model=@epm_model:RQ,number=B1,name=B1",
                "save eb_dataset model=@epm_model:RQ,number=D1,name=D1,businessmodel=@eb_businessmodel:B1,entryentity[0].datasetdim=@epm_dimension:Entity",
                "save eb_dimensionview model=@epm_model:RQ,dimension=@epm_dimension:Entity,number=OV,name=Orgs",
                view("Entity", "Entity", "level=1"), view("E1", "Entity!E1", "level=2,isleaf=true,parent=Entity"),
                view("E2", "Entity!E2", "level=2,isleaf=true,parent=Entity"),
                "save eb_templatecatalog model=@epm_model:RQ,number=root,name=All,longnumber=root,level=1,sequence=0",
                "save eb_templateentity model=@epm_model:RQ,number=T1,name=Plan,templatecatalog=@eb_templatecatalog:root,dataset=D1,templatetype=1,templatestatus=1",
                "save eb_templateentity model=@epm_model:RQ,number=T2,name=Cost,templatecatalog=@eb_templatecatalog:root,dataset=D1,templatetype=1,templatestatus=1",
                "save eb_reportprocess model=@epm_model:RQ,template=T1,entity=E1,period=FY2024,version=V1,datatype=Budget,status=0",
                "save eb_reportprocess model=@epm_model:RQ,template=T2,entity=E2,period=FY2024,version=V1,datatype=Budget,status=3",
                page + "node:orgtreeview=${@epm_entitymembertree:E2}",
                "on eb_reportquery_new filterf7_periodmember=BudgetPeriod node:orgtreeview=-1"));
        // Output goes through one PrintStream so both list actions can be sliced from one string
        // below.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // Output echoes each command with a "> " prefix. Cutting from the form echo to the on echo
        // keeps only what opening the page and clicking E2 printed. For example, any repnumber=T1
        // printed there would fail the check.
        String e2 = shown.substring(shown.indexOf("> form eb_reportquery_new"), shown.indexOf("> on eb_reportquery_new"));
        assertTrue(e2.contains("repnumber=T2") && !e2.contains("repnumber=T1") && e2.contains("entityName=E2"), shown);
        // Everything from the on echo onward is what the root period and root node produced.
        String all = shown.substring(shown.indexOf("> on eb_reportquery_new"));
        // The root period draws the refusal tip, yet the tree root still lists both templates.
        assertTrue(all.contains("tip: 不能选择根节点。") && all.contains("repnumber=T1") && all.contains("repnumber=T2"), shown);
    }

    private static String view(String number, String longNumber, String more) {
        return "save eb_viewmember model=@epm_model:RQ,dimension=@epm_dimension:Entity,view=OV,memberid=${@epm_entitymembertree:" + number + "}L,number="
                + number + ",name=" + number + ",longnumber=" + longNumber + ",dseq=0," + more;
    }

    /**
     * Returns three newline-joined lines: the epm_dimension row, a level-1 root member numbered
     * like the dimension, and one leaf member under it. The more argument must start with a comma
     * and lands only on the dimension row. For example, dimension("Account",
     * "epm_accountmembertree", 1, "A1", ",status=C,enable=1") saves Account with status and
     * enable, root Account, and leaf A1 with longnumber Account!A1. Because the leaf line comes
     * last, text appended to the result goes onto the leaf. All lines name model RQ.
     */
    private static String dimension(String number, String memberEntity, int seq, String member, String more) {
        // The same dimension reference is used by both member lines.
        String dim = "@epm_dimension:" + number;
        return "save epm_dimension model=@epm_model:RQ,number=" + number + ",name=" + number + ",shortnumber=" + number + ",membermodel=" + memberEntity
                + ",dseq=" + seq + ",issysdimension=true" + more + "\n"
                + "save " + memberEntity + " model=@epm_model:RQ,dimension=" + dim + ",number=" + number + ",name=" + number + ",longnumber=" + number
                + ",level=1\n"
                + "save " + memberEntity + " model=@epm_model:RQ,dimension=" + dim + ",parent=@" + memberEntity + ":" + number + ",number=" + member
                + ",name=" + member + ",longnumber=" + number + "!" + member + ",level=2,isleaf=true";
    }
}
