package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The adjust bill list is behind the product licence; without one it does not open. */
class AdjustBillListTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_adjustbilllist", "kd.epm.eb.formplugin.bgadjust.AdjustBillListPlugin", List.of("app:eb"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** Under the bgm app: a budget of 80 is posted at the leaf EntityInput of the cell (org E1, account A1, FY2024);
     * the user fills a new adjust bill of the budget model (a row of org, account and metric, 100 added in budget period
     * FY2024): the row shows the cell's budget as AuditTrail's total holds it; saved, the bill is stored with a detail row
     * a period. A row without an amount is refused as one without its adjustment. In the bill list, a submitted bill is
     * not deleted. */
    @Test
    void aSavedBillKeepsADetailRowAPeriod(@TempDir Path dir) throws Exception {
        Models.reset();
        List<String> lines = budgetModel();
        lines.add("save bos_user id=10001L,number=me,name=Me");
        lines.add("save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user");
        lines.add("service OlapCheckService checkCube ${@epm_model:M01}L 0L");
        lines.add("service ShrekService save {\"modelNumber\":\"M01\",\"datasetNumber\":\"DS1\",\"dimensions\":[\"Entity\",\"Account\","
                + "\"BudgetPeriod\",\"Version\",\"DataType\",\"ChangeType\",\"Currency\",\"AuditTrail\",\"Metric\"],"
                + "\"data\":[[80,\"E1\",\"A1\",\"FY2024\",\"V1\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Amount\"]]}");
        lines.add("form eb_adjustbill kd.epm.eb.formplugin.bgadjust.OverallBudgetAdjustPlugin app:bgm param:model=${@epm_model:M01}L"
                + " param:bizmodel=${@eb_businessmodel:BM1}L version=V1 currency=CNY budgetperiods=FY2024 entryentity[0].adjentity=E1"
                + " entryentity[0].adjaccount=A1 entryentity[0].adjmetric=Amount entryentity[0].adjadjustdata1=100 adjustreason=More"
                + " item:bar_save op:save=kd.epm.eb.opplugin.Adjust.AdjustSaveQuoteOp");
        // another bill's row without an amount: its check names the adjust bill's amount
        lines.add("form eb_adjustbill kd.epm.eb.formplugin.bgadjust.OverallBudgetAdjustPlugin app:bgm param:model=${@epm_model:M01}L"
                + " param:bizmodel=${@eb_businessmodel:BM1}L version=V1 currency=CNY budgetperiods=FY2024 entryentity[0].adjentity=E1"
                + " entryentity[0].adjaccount=A1 entryentity[0].adjmetric=Amount item:adjustcheck");
        lines.add("save eb_adjustbill billno=ADJ2,billstatus=B,model=@epm_model:M01,bizmodel=@eb_businessmodel:BM1");
        lines.add("list eb_adjustbill kd.epm.eb.formplugin.bgadjust.AdjustBillListPlugin app:bgm filter:model.name=${@epm_model:M01} select:ADJ2 item:btn_delete");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("adjust.txt"), lines).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("eb_adjustbill", "adjustreason,adjdetailentity", new QFilter("adjustreason", "=", "More").toArray());
        DynamicObjectCollection details = saved.getDynamicObjectCollection("adjdetailentity");
        assertEquals(1, details.size(), printed);
        assertEquals("FY2024", details.get(0).getDynamicObject("budgetperiod").getString("number"));
        assertEquals(0, new BigDecimal("100").compareTo(details.get(0).getBigDecimal("adjustdata")));
        assertTrue(printed.contains("adjbudgetdata1=80"), printed);
        assertTrue(printed.contains("只能删除暂存、审核不通过、废弃的单据") && printed.contains("error: 第1行[调整数]未填"), printed);
        assertEquals(2, BusinessDataServiceHelper.load("eb_adjustbill", "id", null).length);
    }

    /** The adjust bill list's adjust-posting bill (eb_adjpstbill): two new bills filled and saved in one run are saved as adjust-posting
     * bills (billtype 2), the first with its group number T1; the second's check refuses its row without a group number.
     * The adjust-posting list shows both; the first, opened again from its row, edited and saved, keeps its new amount. */
    @Test
    void twoAdjustPostingBillsAreListed(@TempDir Path dir) throws Exception {
        Models.reset();
        List<String> lines = budgetModel();
        lines.add("save bos_user id=10001L,number=me,name=Me");
        String form = "form eb_adjpstbill kd.epm.eb.formplugin.bgadjust.OverallBudgetAdjustPlugin app:bgm param:model=${@epm_model:M01}L"
                + " param:bizmodel=${@eb_businessmodel:BM1}L version=V1 currency=CNY budgetperiods=FY2024 entryentity[0].adjentity=E1"
                + " entryentity[0].adjaccount=A1 entryentity[0].adjmetric=Amount";
        lines.add(form + " entryentity[0].adjadjustdata1=20 entryentity[0].adjgroupnum=T1 billno=P1 adjustreason=Out item:bar_save op:save");
        lines.add(form + " entryentity[0].adjadjustdata1=-20 adjustreason=In item:adjustcheck item:bar_save op:save");
        lines.add("list eb_adjpstbill kd.epm.eb.formplugin.bgadjust.AdjustBillListPlugin app:bgm param:formType=2"
                + " filter:model.name=${@epm_model:M01} filter:bizmodel.name=${@eb_businessmodel:BM1} select:P1 op:modify");
        lines.add("bill eb_adjpstbill kd.epm.eb.formplugin.bgadjust.OverallBudgetAdjustPlugin app:bgm entryentity[0].adjadjustdata1=25 item:bar_save op:save");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("adjpst.txt"), lines).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("error: 第1行[调剂组号]未填"), printed);
        assertEquals(2, BusinessDataServiceHelper.load("eb_adjpstbill", "id", new QFilter("billtype", "=", "2").toArray()).length, printed);
        assertEquals(2, printed.split("list row: eb_adjpstbill", -1).length - 1, printed);
        // its group number of letters and digits is kept
        DynamicObject detail = BusinessDataServiceHelper.loadSingle("eb_adjpstbill", "adjdetailentity", new QFilter("adjustreason", "=", "Out").toArray())
                .getDynamicObjectCollection("adjdetailentity").get(0);
        assertEquals("T1", detail.getString("groupnum"));
        assertEquals(0, new BigDecimal("25").compareTo(detail.getBigDecimal("adjustdata")), printed);
    }

    /** A budget model (bgmd) with its data source, business model, data set, dimensions and one member each, as commands. */
    static List<String> budgetModel() {
        List<String> lines = new ArrayList<>(List.of("save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7,datasource=@epm_datasource:ds",
                "save eb_businessmodel model=@epm_model:M01,number=BM1,name=BM1"));
        String[][] dims = {{"Entity", "entity", "E1"}, {"Account", "account", "A1"}, {"BudgetPeriod", "bperiod", "FY2024"}, {"Version", "version", "V1"},
            {"DataType", "datatype", "Budget"}, {"ChangeType", "changetype", "CurrentPeriod"}, {"Currency", "currency", "CNY"},
            {"AuditTrail", "audittrial", "EntityInput"}, {"Metric", "metric", "Amount"}};
        // the data set's own dimension rows: all but Account, whose members join the data set by their data set field
        StringBuilder dataset = new StringBuilder("save eb_dataset model=@epm_model:M01,number=DS1,name=DS1,businessmodel=@eb_businessmodel:BM1");
        for (int i = 0, row = 0; i < dims.length; i++) {
            String d = dims[i][0];
            String e = "epm_" + dims[i][1] + "membertree";
            lines.add("save epm_dimension model=@epm_model:M01,number=" + d + ",name=" + d + ",shortnumber=" + d + ",membermodel=" + e + ",dseq=" + i + ",issysdimension=true");
            lines.add("save " + e + " model=@epm_model:M01,dimension=@epm_dimension:" + d + ",number=" + d + ",name=" + d + ",longnumber=" + d + ",level=1");
            if (!"Account".equals(d)) {
                dataset.append(",entryentity[").append(row++).append("].datasetdim=@epm_dimension:").append(d);
            }
        }
        lines.add(dataset.toString());
        // AuditTrail's total ATTotal (what the adjust bill reads) above the leaf EntityInput
        lines.add("save epm_audittrialmembertree model=@epm_model:M01,dimension=@epm_dimension:AuditTrail,parent=@epm_audittrialmembertree:AuditTrail,"
                + "number=ATTotal,name=ATTotal,longnumber=AuditTrail!ATTotal,level=2,isleaf=false");
        for (String[] dim : dims) {
            String e = "epm_" + dim[1] + "membertree";
            String parent = "EntityInput".equals(dim[2]) ? "ATTotal" : dim[0];
            lines.add("save " + e + " model=@epm_model:M01,dimension=@epm_dimension:" + dim[0] + ",parent=@" + e + ":" + parent + ",number=" + dim[2]
                    + ",name=" + dim[2] + ",longnumber=" + dim[0] + "!" + ("EntityInput".equals(dim[2]) ? "ATTotal!" : "") + dim[2]
                    + ",level=" + ("EntityInput".equals(dim[2]) ? 3 : 2) + ",isleaf=true"
                    + ("A1".equals(dim[2]) ? ",dataset=@eb_dataset:DS1" : "") + ("FY2024".equals(dim[2]) ? ",effmonth=1,effday=1,expmonth=12,expday=31" : "")
                    + ("Amount".equals(dim[2]) ? ",datatype=1" : ""));
        }
        return lines;
    }
}
