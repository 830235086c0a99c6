/*
 * Project apply bills are posted to the cube on audit, and the test reads the posted cells back
 * through OlapService's get. The first test builds its model, template and bill directly with the
 * save helpers and then runs AuditOp once. The other two run Launcher scripts, where a bill must
 * be submitted (status B) before an audit takes it to C. Each test checks bill statuses or cells
 * and passes the printed output as the failure message.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/** Auditing a project apply bill posts its amounts to the cube, where the olap service reads them back. */
class ProjectApplyTest {

    @Test
    void auditWritesTheBillRowsToTheCubeWithTheTemplateMembers() throws Exception {
        Models.reset();
        // Each inner array starts with a dimension's number and continues with the member numbers
        // the bill, the template and the filters use.
        DynamicObject model = Models.model("PM", "4", new String[][] {
                {"Entity", "E1"}, {"Account", "A1", "A2"}, {"Version", "V1"}, {"Metric", "Money"}, {"Process", "IRpt"}});
        // The template's columns map a bill row onto cube members. Account is visible and offers
        // A1 and A2. Version is hidden and fixed to V1, so the row needs no Version value.
        DynamicObject template = Models.row("bgm_protemplate");
        DynamicObjectCollection columns = template.getDynamicObjectCollection("coldimension");
        columns.add(Models.row("coldimension", "dimnumber", "Account", "dimmembernum", "A1,A2", "isvisible", true));
        columns.add(Models.row("coldimension", "dimnumber", "Version", "dimmembernum", "V1", "isvisible", false));
        SaveServiceHelper.save(new DynamicObject[] {template});
        DynamicObject bill = Models.row("bgm_projectappbill", "modelid", model, "curtemplateid", template.getPkValue(),
                "orgid", Models.row("bos_org", "id", 7L, "number", "E1"));
        // The row gives only its account in dim1id and its amount. Traced: org E1 gives Entity E1,
        // dim1id A2 gives Account A2, and the hidden column gives Version V1, which yields the
        // cell [E1, A2, V1] with value 250.
        bill.getDynamicObjectCollection("entryentity").add(Models.row("entryentity", "amountunit", "250", "dim1id", "A2"));
        SaveServiceHelper.save(new DynamicObject[] {bill});

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.ProjectApply.AuditOp", "audit", "bgm_projectappbill", List.of("id=" + bill.getPkValue()));

        // A failed audit is detected only through the word "failed" in the printed output.
        assertFalse(out.toString(StandardCharsets.UTF_8).contains("failed"), out.toString(StandardCharsets.UTF_8));
        Long modelId = (Long) model.getPkValue();
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addFilter("Entity", "E1");
        // A1 is in the filter too, so a single returned cell proves the row went to A2 alone.
        select.addFilter("Account", "A1", "A2");
        select.addFilter("Version", "V1");
        // The query goes through the dispatched OlapService get with a request built from the
        // model cache, the model id and the select.
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, null, select, null));
        assertEquals(1, cells.size());
        assertEquals("[E1, A2, V1] 250", Arrays.toString(cells.get(0).getMeta().getNumber()) + " " + cells.get(0).getValue().getValue());
    }

    /** From the start: ROAD (E1) and RAIL (E2) submitted and audited together post both bills' amounts; DUP, RAIL's row again, is
     * refused at its submit, and RAIL audited again is refused (audited: C). */
    @Test
    void twoBillsAuditedTogetherAreBothPosted(@TempDir Path dir) throws Exception {
        Models.reset();
        // One save line creates two orgs, E1 named East and E2 named West.
        List<String> lines = new ArrayList<>(List.of("save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=PM,shownumber=PM,name=PM,reporttype=4,datasource=@epm_datasource:ds", "save bos_org number=E1,name=East number=E2,name=West"));
        String[][] dims = {{"Entity", "entity", "E1", "E2"}, {"Account", "account", "A1"}, {"Version", "version", "V1"}, {"Metric", "metric", "Money"},
            {"Process", "process", "IRpt"}};
        // Each dimension gets a record with dseq equal to its index, a level-1 root named after it
        // and level-2 leaves. For i=0 this gives the Entity root in epm_entitymembertree and
        // leaves E1 and E2, with long numbers Entity!E1 and Entity!E2.
        for (int i = 0; i < dims.length; i++) {
            String tree = "epm_" + dims[i][1] + "membertree";
            String member = "save " + tree + " model=@epm_model:PM,dimension=@epm_dimension:" + dims[i][0] + ",level=";
            lines.add("save epm_dimension model=@epm_model:PM,number=" + dims[i][0] + ",name=" + dims[i][0] + ",shortnumber=" + dims[i][0] + ",membermodel=" + tree
                    + ",dseq=" + i + ",issysdimension=true");
            lines.add(member + "1,number=" + dims[i][0] + ",name=" + dims[i][0] + ",longnumber=" + dims[i][0]);
            for (int m = 2; m < dims[i].length; m++) {
                lines.add(member + "2,isleaf=true,parent=@" + tree + ":" + dims[i][0] + ",number=" + dims[i][m] + ",name=" + dims[i][m] + ",longnumber="
                        + dims[i][0] + "!" + dims[i][m]);
            }
        }
        // Template 501 has Account A1 visible, Version V1 hidden and an Entity column whose member
        // is Entity itself. All three bills point at it through curtemplateid=501.
        lines.add("save bgm_protemplate id=501L,coldimension[0].dimnumber=Account,coldimension[0].dimmembernum=A1,coldimension[0].isvisible=true,"
                + "coldimension[1].dimnumber=Version,coldimension[1].dimmembernum=V1,coldimension[1].isvisible=false,coldimension[2].dimnumber=Entity,"
                + "coldimension[2].dimmembernum=Entity,coldimension[2].isvisible=true");
        // Every bill starts in status A with one A1 row. DUP repeats RAIL's org E2 and account A1
        // with 100, which makes it a duplicate of RAIL's detail.
        for (String bill : new String[] {"ROAD,orgid=E1,entryentity[0].amountunit=4200", "RAIL,orgid=E2,entryentity[0].amountunit=9300",
            "DUP,orgid=E2,entryentity[0].amountunit=100"}) {
            lines.add("save bgm_projectappbill billstatus=A,modelid=@epm_model:PM,curtemplateid=501,entryentity[0].dim1id=A1,entryentity[0].projectamount=1,billno=" + bill);
        }
        String op = "op kd.epm.eb.opplugin.ProjectApply.";
        // The order is significant. DUP is submitted after RAIL is already submitted, so its
        // duplicate is found. RAIL's second audit comes after it reached C, so it fails the "not
        // submitted" check.
        lines.addAll(List.of(op + "SubmitOp submit bgm_projectappbill billno=ROAD billno=RAIL", op + "SubmitOp submit bgm_projectappbill billno=DUP",
                op + "AuditOp audit bgm_projectappbill billno=ROAD billno=RAIL", op + "AuditOp audit bgm_projectappbill billno=RAIL"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("audit.txt"), lines).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // Both refusal messages must be printed: DUP's duplicate-detail refusal and RAIL's "not in
        // submitted state, cannot audit".
        assertTrue(printed.contains("DUP存在与已提交或已审核单据重复的项目明细") && printed.contains("RAIL：单据不是已提交状态，不能审核。"), printed);
        // DUP stays at A because its submit was refused; the list is compared in the order the
        // query returns it.
        assertEquals("[ROAD C, RAIL C, DUP A]", QueryServiceHelper.query("bgm_projectappbill", "billno,billstatus", null).stream()
                .map(b -> b.getString("billno") + " " + b.getString("billstatus")).toList().toString(), printed);
        Long modelId = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("number", "=", "PM").toArray()).getLong("id");
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addFilter("Entity", "E1", "E2");
        select.addFilter("Account", "A1");
        select.addFilter("Version", "V1");
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, null, select, null));
        // Values are normalised before comparing: 4200.00 becomes 4.2E+3 after stripTrailingZeros
        // and prints as 4200 through toPlainString. The lines are sorted so the cell order does
        // not matter, and DUP's 100 is absent because it was never audited.
        assertEquals("[[E1, A1, V1] 4200, [E2, A1, V1] 9300]", cells.stream().map(c -> Arrays.toString(c.getMeta().getNumber()) + " "
                + new java.math.BigDecimal(String.valueOf(c.getValue().getValue())).stripTrailingZeros().toPlainString()).sorted().toList().toString(), printed);
    }

    /** ROAD (template 501) and RAIL (template 502, two hidden dimensions more, its account in the fifteenth dimension column)
     * submitted together are both submitted. */
    @Test
    void billsOnTwoTemplatesAreSubmittedTogether(@TempDir Path dir) throws Exception {
        Models.reset();
        String template = "coldimension[0].dimnumber=Account,coldimension[0].dimmembernum=A1,coldimension[0].isvisible=true,coldimension[1].dimnumber=Version,"
                + "coldimension[1].dimmembernum=V1,coldimension[1].isvisible=false,coldimension[2].dimnumber=Entity,coldimension[2].dimmembernum=Entity,"
                + "coldimension[2].isvisible=true";
        String bill = "save bgm_projectappbill billstatus=A,modelid=@epm_model:PM,entryentity[0].projectamount=1,";
        // Template 502 adds hidden Process (IRpt) and DataType (Budget) columns. RAIL carries its
        // account in dim15id, ROAD in dim1id, and both are submitted in one op call.
        List<String> lines = List.of("save epm_model number=PM,shownumber=PM,name=PM,reporttype=4", "save bos_org number=E1,name=East number=E2,name=West",
                "save bgm_protemplate id=501L," + template, "save bgm_protemplate id=502L," + template
                        + ",coldimension[3].dimnumber=Process,coldimension[3].dimmembernum=IRpt,coldimension[3].isvisible=false,coldimension[4].dimnumber=DataType,"
                        + "coldimension[4].dimmembernum=Budget,coldimension[4].isvisible=false",
                bill + "curtemplateid=501,orgid=E1,entryentity[0].dim1id=A1,billno=ROAD", bill + "curtemplateid=502,orgid=E2,entryentity[0].dim15id=A1,billno=RAIL",
                "op kd.epm.eb.opplugin.ProjectApply.SubmitOp submit bgm_projectappbill billno=ROAD billno=RAIL");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("submit.txt"), lines).toString());

        // Both bills move from A to B, so the two templates' differing columns do not block a
        // joint submit.
        assertEquals("[ROAD B, RAIL B]", QueryServiceHelper.query("bgm_projectappbill", "billno,billstatus", null).stream()
                .map(b -> b.getString("billno") + " " + b.getString("billstatus")).toList().toString(), out.toString(StandardCharsets.UTF_8));
    }
}
