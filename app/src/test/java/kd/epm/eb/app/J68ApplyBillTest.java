package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.opplugin.applybill.BgApplyBillSubmitOp;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.business.template.ApplyTemplateHelper;

/** J68: an apply bill may be submitted only while it is being created (the host's status check and the bill's own),
 * and only by its creator or a model manager. */
class J68ApplyBillTest {

    @Test
    void submittedBillAndSomeoneElsesBillCannotBeSubmitted() throws Exception {
        Models.reset();

        OperationResult result = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.applybill.BgApplyBillSubmitOp", "submit", "eb_bgapplybill",
                        List.of("id=1,billstatus=C,model.id=3", "id=2,billstatus=A,model.id=3,creater.id=5"));

        assertEquals("1：单据不是暂存状态，不能提交。; 只有创建状态的单据可以提交。; 只有体系管理员或单据创建者可以提交单据。", result.getMessage());
    }

    /** J68: a bill submitted by its creator passes the submit op, is stored submitted and is filed in a new central approval bill. */
    @Test
    void creatorsBillIsSubmittedIntoAnApprovalBill() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("AB", "4", new String[][] {{"Entity", "E1"}, {"Year", "FY1"}, {"Version", "V1"}, {"DataType", "D1"}});
        DynamicObject org = QueryServiceHelper.queryOne("epm_entitymembertree", "id,number", new QFilter[] {new QFilter("number", "=", "E1")});
        // a template of the scheme for the bill's org, its one column held in an entry table the bill has no rows in yet
        TextColumn remark = new TextColumn();
        remark.setKey("remark");
        remark.setCategory("h");
        remark.setType(ColumnEnum.Text);
        ColumnList columns = new ColumnList(remark);
        // its entry table, as the template's save makes it
        columns.getEntityinfomap().put("mainentryentity", ApplyTemplateHelper.createBillEntityTable(new java.util.ArrayList<>(columns.getColumns()), "applyentry"));
        DynamicObject template = Models.save("eb_applytemplate", "number", "T1", "name", "T1", "model", model, "entrycfgjson_tag", SerializationUtils.toJsonString(columns));
        DynamicObject scheme = Models.save("eb_applyscheme", "number", "S1", "name", "S1");
        Models.save("eb_templateorg", "scheme", scheme.getLong("id"), "templatetype", "1", "org", org, "orgrange", 10, "applytemplate", template.getLong("id"));
        Models.save("bos_user", "id", RequestContext.get().getCurrUserId(), "number", "me", "name", "me");

        // the bill's row refers to its model, creator, org, scheme and members by number; submit stores it submitted (C)
        OperationResult result = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.applybill.BgApplyBillSubmitOp", "submit", "eb_bgapplybill", List.of("id=1,billnumber=AB1,billtype=apply,"
                        + "billstatus=A,model=@epm_model:AB,creater=@bos_user:me,org=@epm_entitymembertree:E1,applyscheme=@eb_applyscheme:S1,"
                        + "year=@epm_yearmembertree:FY1,version=@epm_versionmembertree:V1,datatype=@epm_datatypemembertree:D1", "status:C"));

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("C", BusinessDataServiceHelper.loadSingle(1L, "eb_bgapplybill").getString("billstatus"));
        DynamicObject approval = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("eb_centralappbill", "id",
                new QFilter[] {new QFilter("reportscheme", "=", scheme.getLong("id"))}).get("id"), "eb_centralappbill");
        DynamicObject filed = approval.getDynamicObjectCollection("centralapprptentity").get(0);
        assertEquals("AB1 " + template.getLong("id"), filed.getString("reportbillno") + " " + filed.getLong("template"));
    }

    /** J68: a bill whose row leaves a required column empty is not submitted: the op reports it as an error of that bill. */
    @Test
    void billWithAnEmptyRequiredColumnIsNotSubmitted() {
        Models.reset();
        DynamicObject bill = creatorsBill(true);
        DB.execute(null, "insert into t_eb_ape_applyentry(fid, fentryid, fremark) values(1, 1, '')");
        BgApplyBillSubmitOp op = new BgApplyBillSubmitOp();

        BeginOperationTransactionArgs args = new BeginOperationTransactionArgs("submit", new DynamicObject[] {bill});
        op.beginOperationTransaction(args);

        assertEquals(0, args.getDataEntities().length);
        assertEquals("AB1:在'T1'中有必录项'Remark'未填", op.getOperationResult().getAllErrorInfo().get(0).getMessage());
        assertEquals("A", bill.getString("billstatus"));
    }

    /** A new apply bill of its creator, under a scheme whose one template (one remark column) is assigned to the bill's org. */
    private static DynamicObject creatorsBill(boolean remarkRequired) {
        DynamicObject model = Models.model("AB", "4", new String[][] {{"Entity", "E1"}, {"Year", "FY1"}, {"Version", "V1"}, {"DataType", "D1"}});
        DynamicObject org = QueryServiceHelper.queryOne("epm_entitymembertree", "id,number", new QFilter[] {new QFilter("number", "=", "E1")});
        // a template of the scheme for the bill's org, its one column held in an entry table the bill has no rows in yet
        TextColumn remark = new TextColumn();
        remark.setKey("remark");
        remark.setTitle("Remark");
        remark.setCategory("h");
        remark.setType(ColumnEnum.Text);
        remark.setIsmustinput(remarkRequired);
        ColumnList columns = new ColumnList(remark);
        // its entry table, as the template's save makes it
        columns.getEntityinfomap().put("mainentryentity", ApplyTemplateHelper.createBillEntityTable(new java.util.ArrayList<>(columns.getColumns()), "applyentry"));
        DynamicObject template = Models.save("eb_applytemplate", "number", "T1", "name", "T1", "model", model, "entrycfgjson_tag", SerializationUtils.toJsonString(columns));
        Models.save("eb_templateorg", "scheme", 8L, "templatetype", "1", "org", org, "orgrange", 10, "applytemplate", template.getLong("id"));
        return Models.row("eb_bgapplybill", "id", 1L, "billnumber", "AB1", "billtype", "apply", "billstatus", "A", "model", model,
                "creater", Models.row("bos_user", "id", RequestContext.get().getCurrUserId()), "org", org,
                "applyscheme", Models.row("eb_applyscheme", "id", 8L, "number", "S1", "name", "S1"), "year", Models.row("epm_yearmembertree", "id", 11L),
                "version", Models.row("epm_versionmembertree", "id", 12L), "datatype", Models.row("epm_datatypemembertree", "id", 13L));
    }
}
