/*
 * Covers the split-scheme enable op and the central approval list. The op refuses to disable a
 * scheme that a stored split bill points at, and disables one that no bill points at. The list
 * plugin, called directly with a model change, fills its entry grid with the bills of the newly
 * chosen model.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.centralapproval.ApproveBillListNew;

/** J69: a split scheme that already produced split bills cannot be disabled. */
class J69CentralApprovalTest {

    @Test
    void disablingASchemeWithSplitBillsIsCancelled() throws Exception {
        Models.reset();
        // Split bill D1 points at scheme id 5, so of the two rows below only S1 is blocked.
        Models.save("eb_bgdecompose", "billno", "D1", "decomposescheme", Models.row("eb_decomposescheme", "id", 5L));

        // S2, id 6, has no bill, yet the whole result is not a success, and the message names S1
        // alone.
        OperationResult result = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.applybill.BgSplitSchemeEnableOp", "disable", "eb_decomposescheme",
                        List.of("id=5,number=S1", "id=6,number=S2"));

        assertFalse(result.isSuccess());
        assertEquals("方案[S1]已生成分解单，不可禁用", result.getMessage());
    }

    /** J69: a split scheme without split bills is disabled and stored disabled. */
    @Test
    void aSchemeWithoutSplitBillsIsDisabled() throws Exception {
        Models.reset();
        long id = Models.save("eb_decomposescheme", "number", "S3", "enable", "1").getLong("id");
        // The bill points at id + 1, a different scheme, so S3 has no split bill of its own.
        Models.save("eb_bgdecompose", "billno", "D1", "decomposescheme", Models.row("eb_decomposescheme", "id", id + 1));

        OperationResult result = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.applybill.BgSplitSchemeEnableOp", "disable", "eb_decomposescheme",
                        List.of("id=" + id + ",number=S3"));

        assertTrue(result.isSuccess());
        // enable was "1" at save and must read "0" after the disable.
        assertEquals("0", QueryServiceHelper.queryOne("eb_decomposescheme", "enable", new QFilter[] {new QFilter("id", "=", id)}).getString("enable"));
    }

    /** J69 (behind the licence): switching the central approval list to a model lists that model's approval bills. */
    @Test
    void theListShowsTheBillsOfTheModelChosen() {
        Models.reset();
        // Two models make a real switch from first to chosen; only the chosen model gets an
        // approval bill.
        DynamicObject first = Models.model("CA", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject chosen = Models.model("CB", "4", new String[][] {{"Entity", "E1"}});
        Models.save("eb_centralappbill", "model", chosen, "billno", "CAB1", "name", "Plan", "billstatus", "A", "createdate", new Date());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_cenappbilllist");
        FormView view = new FormView(parameter);
        ApproveBillListNew plugin = new ApproveBillListNew();
        plugin.setView(view);
        // The new value is set on the model first; the event below then passes first as the old
        // value and chosen as the new one.
        view.getModel().setValue("model", chosen);

        plugin.propertyChanged(new PropertyChangedArgs(new DynamicProperty("model", Object.class, null),
                new ChangeData[] {new ChangeData(view.getModel().getDataEntity(), 0, first, chosen)}));

        // A single entry row holding CAB1 shows the list loaded the chosen model's bill.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"), view.getShown().toString());
        assertEquals("CAB1", view.getModel().getValue("billno", 0));
    }
}
