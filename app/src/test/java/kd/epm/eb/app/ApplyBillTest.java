package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.io.TempDir;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;

/** An apply bill may be submitted only while it is being created (the host's status check and the bill's own),
 * and only by its creator or a model manager. */
class ApplyBillTest {

    @Test
    void submittedBillAndSomeoneElsesBillCannotBeSubmitted() throws Exception {
        Models.reset();

        OperationResult result = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.applybill.BgApplyBillSubmitOp", "submit", "eb_bgapplybill",
                        List.of("id=1,billstatus=C,model.id=3", "id=2,billstatus=A,model.id=3,creater.id=5"));

        assertEquals("1：单据不是暂存状态，不能提交。; 只有创建状态的单据可以提交。; 只有体系管理员或单据创建者可以提交单据。", result.getMessage());
    }

    /** On the apply bill form, opened as its home page opens it (model, org, scheme, year, version, data type), the
     * user types an account and an amount for E1 and for E2 and saves and submits each bill (E1's first without the
     * required remark: refused): each is stored with its row in its template's entry table and filed in an approval bill of
     * its own, the row's org its entity; a submitted bill is not submitted again, nor deleted; E1's bill, opened again from its
     * home page, is withdrawn (its approval bill with it) and deleted (its rows with it). */
    @Test
    void twoBillsTypedAndSubmittedAreFiledInApprovalBills(@TempDir Path dir) throws Exception {
        Models.reset();
        List<String> lines = applyModel();
        // the template's remark required: E1's bill is submitted once the remark is typed
        lines.replaceAll(line -> line.replace("\"key\":\"remark\",\"style\":null,\"ismustinput\":false", "\"key\":\"remark\",\"style\":null,\"ismustinput\":true"));
        lines.add(applyBill("E1", "A1", "100") + " entryentity1[0].remark=Meals op:save op:submit=kd.epm.eb.opplugin.applybill.BgApplyBillSubmitOp");
        lines.add(applyBill("E2", "A2", "50").replace(" op:save", " entryentity1[0].remark=Trip op:save"));
        lines.add("op kd.epm.eb.opplugin.applybill.BgApplyBillSubmitOp submit eb_bgapplybill billnumber=SB-1");
        String opened = applyBill("E1", "A1", "100").replaceFirst("form (.*) entryentity1.*", "bill $1");
        lines.add(opened.replace("E1", "E2") + " pk:SB-2 op:delete=kd.epm.eb.opplugin.applybill.BgApplyBillDelOp");
        lines.add(opened + " pk:SB-1 op:unsubmit=kd.epm.eb.opplugin.applybill.BgApplyBillUnSubmitOp op:delete=kd.epm.eb.opplugin.applybill.BgApplyBillDelOp");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("apply.txt"), lines).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("validation error: SB-1：单据不是暂存状态，不能提交。")
                && printed.contains("operation error: SB-1:在'T1'中有必录项'Remark'未填") && printed.contains("validation error: 只有创建状态的单据可以删除。")
                && printed.contains("operation unsubmit succeeded") && printed.contains("operation delete succeeded"), printed);
        StringBuilder filed = new StringBuilder();
        for (DynamicObject bill : BusinessDataServiceHelper.load("eb_centralappbill", "id,centralapprptentity.reportbillno,centralapprptentity.template,"
                + "centralapprptentity.entity", null)) {
            for (DynamicObject row : bill.getDynamicObjectCollection("centralapprptentity")) {
                filed.append(row.getString("reportbillno")).append(':').append(row.getDynamicObject("template").getString("number")).append(':')
                        .append(row.getDynamicObject("entity").getString("number")).append(' ');
            }
        }
        assertEquals("SB-2:T1:E2 ", filed.toString(), printed);
        assertEquals("[SB-2 C]", QueryServiceHelper.query("eb_bgapplybill", "billnumber,billstatus", null).stream()
                .map(b -> b.getString("billnumber") + " " + b.getString("billstatus")).toList().toString(), printed);
        String table = (String) SerializationUtils.fromJsonString(QueryServiceHelper.queryOne("eb_applytemplate", "entrycfgjson_tag",
                new QFilter("number", "=", "T1").toArray()).getString("entrycfgjson_tag"), ColumnList.class).getEntityinfomap().get("mainentryentity");
        assertEquals(List.of("SB-2 50"), DB.query(null, "select fbillnumber, famount from " + table + " order by fbillnumber", rs -> {
            List<String> rows = new java.util.ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1) + " " + rs.getBigDecimal(2).stripTrailingZeros().toPlainString());
            }
            return rows;
        }), printed);
    }

    /** The apply bill form of an org, opened with its home page's parameters, a row typed (account, amount), saved and submitted. */
    static String applyBill(String org, String account, String amount) {
        return "form eb_bgapplybill kd.epm.eb.formplugin.applybill.BgApplyBillBasePlugin app:bgmd param:modelId=${@epm_model:M01}L"
                + " param:orgId=${@epm_entitymembertree:" + org + "}L param:schemeId=${@eb_rptscheme:S1}L param:yearId=${@epm_yearmembertree:FY2024}L"
                + " param:versionId=${@epm_versionmembertree:V1}L param:dataTypeId=${@epm_datatypemembertree:Budget}L entryentity1[0].entity=" + org
                + " entryentity1[0].account=" + account
                + " entryentity1[0].amount=" + amount + " op:save op:submit=kd.epm.eb.opplugin.applybill.BgApplyBillSubmitOp";
    }

    /** An expense model (its managers: the user me) with a data set, an apply scheme S1 whose template T1 (an org, an
     * account, an amount posted to Money/M01/CNY, a remark; FY2024, V1, Budget its hidden dimensions; the amount written on
     * the apply bill) is saved by its save op and assigned to E1 and E2, and code rules of the bills. */
    static List<String> applyModel() {
        String[][] dims = {{"Entity", "entity", "E1", "E2"}, {"Account", "account", "A1", "A2"}, {"Year", "year", "FY2024"}, {"Version", "version", "V1"},
            {"DataType", "datatype", "Budget"}, {"Metric", "metric", "Money"}, {"Period", "period", "M01"}, {"Currency", "currency", "CNY"},
            {"ChangeType", "changetype", "CurrentPeriod"}, {"AuditTrail", "audittrial", "EntityInput"}};
        List<String> lines = new java.util.ArrayList<>(List.of("save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=4,datasource=@epm_datasource:ds",
                "save bos_user id=10001L,number=me,name=Me",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=me,modelpermentry[0].eusers_id=10001L"));
        StringBuilder dataset = new StringBuilder("save eb_dataset model=@epm_model:M01,number=DS1,name=DS1,businessmodel=@eb_businessmodel:BM1");
        List<String> members = new java.util.ArrayList<>();
        for (int i = 0; i < dims.length; i++) {
            String e = "epm_" + dims[i][1] + "membertree";
            lines.add("save epm_dimension model=@epm_model:M01,number=" + dims[i][0] + ",name=" + dims[i][0] + ",shortnumber=" + dims[i][0]
                    + ",membermodel=" + e + ",dseq=" + i + ",issysdimension=true");
            lines.add("save " + e + " model=@epm_model:M01,dimension=@epm_dimension:" + dims[i][0] + ",number=" + dims[i][0] + ",name=" + dims[i][0]
                    + ",longnumber=" + dims[i][0] + ",level=1,storagetype=0,aggoprt=0");
            for (int j = 2; j < dims[i].length; j++) {
                members.add("save " + e + " model=@epm_model:M01,dimension=@epm_dimension:" + dims[i][0] + ",parent=@" + e + ":" + dims[i][0]
                        + ",number=" + dims[i][j] + ",name=" + dims[i][j] + ",longnumber=" + dims[i][0] + "!" + dims[i][j] + ",level=2,isleaf=true,dseq=" + j
                        + ",storagetype=0,aggoprt=0" + ("Account".equals(dims[i][0]) ? ",dataset=@eb_dataset:DS1" : ""));
            }
            dataset.append(",entryentity[").append(i).append("].datasetdim=@epm_dimension:").append(dims[i][0]);
        }
        lines.add("save eb_businessmodel model=@epm_model:M01,number=BM1,name=BM1");
        lines.add(dataset.toString());
        lines.addAll(members);
        lines.add("save bos_coderule bizobject=eb_bgapplybill,prefix=SB-,serial=0L");
        lines.add("save bos_coderule bizobject=eb_centralappbill,prefix=CA,serial=0L");
        lines.add("save eb_rptscheme number=S1,name=Apply,model=@epm_model:M01,status=true");
        lines.add("op kd.epm.eb.opplugin.applytemplate.ApplyDialogTemplateSaveOp save eb_applytemplate number=T1,name=T1,model=@epm_model:M01,"
                + "dataset=@eb_dataset:DS1,cachedata_tag=" + hiddenDimensions("Year", "year", "FY2024", "Version", "version", "V1", "DataType", "datatype", "Budget")
                + ",entrycfgjson_tag=" + templateColumns());
        lines.add("save eb_applytemplate_colcfg applytemplateid=@eb_applytemplate:T1,colkey=amount,formtype=apply,edittype=write");
        for (String org : new String[] {"E1", "E2"}) {
            lines.add("save eb_templateorg scheme=@eb_rptscheme:S1,templatetype=1,org=@epm_entitymembertree:" + org
                    + ",orgrange=10,applytemplate=@eb_applytemplate:T1");
        }
        return lines;
    }

    /** The template's hidden dimensions as its designer saves them (dimension, member tree, member, ...). */
    private static String hiddenDimensions(String... dims) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < dims.length; i += 3) {
            json.append(i == 0 ? "" : ",").append("{\"panel\":\"panel1\",\"dimensionNumber\":\"").append(dims[i]).append("\",\"memberId\":\"${@epm_")
                    .append(dims[i + 1]).append("membertree:").append(dims[i + 2]).append("}\",\"memberNumber\":\"").append(dims[i + 2]).append("\"}");
        }
        return json.append("]").toString();
    }

    /** The template's columns as its designer saves them: an org and an account (row dimensions), an amount posted to the cube at
     * Money/M01/CNY/CurrentPeriod/EntityInput, a remark; its entry table to be made by the template's save. */
    private static String templateColumns() {
        DimensionColumn org = new DimensionColumn();
        org.setKey("entity");
        org.setTitle("Org");
        org.setCategory("h");
        org.setType(ColumnEnum.Dimension);
        org.setFieldtype(FieldTypeEnum.BaseDataField);
        org.setDimNumber("Entity");
        org.setBaseEntityId("epm_entitymembertree");
        org.setDimensionId(-2);
        DimensionColumn account = new DimensionColumn();
        account.setKey("account");
        account.setTitle("Account");
        account.setCategory("h");
        account.setType(ColumnEnum.Dimension);
        account.setFieldtype(FieldTypeEnum.BaseDataField);
        account.setDimNumber("Account");
        account.setBaseEntityId("epm_accountmembertree");
        account.setDimensionId(-1);
        MeasureColumn amount = new MeasureColumn();
        amount.setKey("amount");
        amount.setTitle("Amount");
        amount.setCategory("h");
        amount.setType(ColumnEnum.Measure);
        amount.setFieldtype(FieldTypeEnum.NumberField);
        String[][] mapped = {{"Metric", "Money", "metric"}, {"Period", "M01", "period"}, {"Currency", "CNY", "currency"},
            {"ChangeType", "CurrentPeriod", "changetype"}, {"AuditTrail", "EntityInput", "audittrial"}};
        List<DataMapDimension> maps = new java.util.ArrayList<>();
        for (int i = 0; i < mapped.length; i++) {
            DataMapDimension map = new DataMapDimension();
            map.setDimNum(mapped[i][0]);
            map.setMembNum(mapped[i][1]);
            map.setDimensionId(-10 - i);
            map.setDimensionRememberId(-20 - i);
            maps.add(map);
        }
        amount.setDataMapDimensions(maps);
        TextColumn remark = new TextColumn();
        remark.setKey("remark");
        remark.setTitle("Remark");
        remark.setCategory("h");
        remark.setType(ColumnEnum.Text);
        remark.setFieldtype(FieldTypeEnum.TextField);
        ColumnList columns = new ColumnList(org, account, amount, remark);
        columns.getEntityinfomap().put("mainentryentity", "");
        String json = SerializationUtils.toJsonString(columns).replace("\"dimensionId\":-1,", "\"dimensionId\":${@epm_dimension:Account},")
                .replace("\"dimensionId\":-2,", "\"dimensionId\":${@epm_dimension:Entity},");
        for (int i = 0; i < mapped.length; i++) {
            json = json.replace("\"dimensionId\":" + (-10 - i) + ",", "\"dimensionId\":${@epm_dimension:" + mapped[i][0] + "},")
                    .replace("\"dimensionRememberId\":" + (-20 - i), "\"dimensionRememberId\":${@epm_" + mapped[i][2] + "membertree:" + mapped[i][1] + "}");
        }
        return json;
    }
}
