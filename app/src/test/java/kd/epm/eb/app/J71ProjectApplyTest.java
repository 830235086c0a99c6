/*
 * Sets up a model with Entity, Account, Version, Metric and Process dimensions. It adds a project
 * template whose columns allow accounts A1,A2 (visible) and version V1 (hidden), and an apply bill
 * for org E1 with one row of 250 on A2. The Launcher runs the audit operation plugin, and its
 * output must not report a failure. The cube is then read through the olap service with filters on
 * all three dimensions. Exactly one cell must come back, at E1, A2, V1 with value 250, so the
 * org's number, the row's account and the template's hidden version together form the cell's
 * coordinates.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/** J71: auditing a project apply bill posts its amounts to the cube, where the olap service reads them back. */
class J71ProjectApplyTest {

    @Test
    void auditWritesTheBillRowsToTheCubeWithTheTemplateMembers() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("PM", "4", new String[][] {
                {"Entity", "E1"}, {"Account", "A1", "A2"}, {"Version", "V1"}, {"Metric", "Money"}, {"Process", "IRpt"}});
        DynamicObject template = Models.row("bgm_protemplate");
        DynamicObjectCollection columns = template.getDynamicObjectCollection("coldimension");
        // The Account column allows A1 and A2. The bill row below names A2 in dim1id, and the
        // read-back expects A2 as the cell's account.
        columns.add(Models.row("coldimension", "dimnumber", "Account", "dimmembernum", "A1,A2", "isvisible", true));
        // Version is hidden and the bill row carries no version, yet the cell is expected at V1,
        // which the template supplies.
        columns.add(Models.row("coldimension", "dimnumber", "Version", "dimmembernum", "V1", "isvisible", false));
        SaveServiceHelper.save(new DynamicObject[] {template});
        DynamicObject bill = Models.row("bgm_projectappbill", "modelid", model, "curtemplateid", template.getPkValue(),
                "orgid", Models.row("bos_org", "id", 7L, "number", "E1"));
        // amountunit is given as the string "250", and the cube value is expected to read back as
        // 250.
        bill.getDynamicObjectCollection("entryentity").add(Models.row("entryentity", "amountunit", "250", "dim1id", "A2"));
        SaveServiceHelper.save(new DynamicObject[] {bill});

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.ProjectApply.AuditOp", "audit", "bgm_projectappbill", List.of("id=" + bill.getPkValue()));

        // The captured Launcher output is the assertion message, so a failure shows what was
        // printed.
        assertFalse(out.toString(StandardCharsets.UTF_8).contains("failed"), out.toString(StandardCharsets.UTF_8));
        Long modelId = (Long) model.getPkValue();
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addFilter("Entity", "E1");
        // Both accounts are in the filter but only A2 was written, so one cell is expected, not
        // two.
        select.addFilter("Account", "A1", "A2");
        select.addFilter("Version", "V1");
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, null, select, null));
        assertEquals(1, cells.size());
        assertEquals("[E1, A2, V1] 250", Arrays.toString(cells.get(0).getMeta().getNumber()) + " " + cells.get(0).getValue().getValue());
    }
}
