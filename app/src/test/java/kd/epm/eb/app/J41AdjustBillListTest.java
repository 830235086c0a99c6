package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.formplugin.bgadjust.AdjustBillListPlugin;

/** J41: the adjust bill list is behind the product licence; without one it does not open. */
class J41AdjustBillListTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_adjustbilllist", "kd.epm.eb.formplugin.bgadjust.AdjustBillListPlugin", List.of("app:eb"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** J41 (behind the licence): deleting with no bill selected is cancelled before the click; a submitted bill is not deleted,
     * a saved one is. */
    @Test
    void deleteNeedsASavedBillSelected() {
        Models.reset();
        DynamicObject model = Models.model("M1", "4", new String[][] {{"Entity", "E1"}});
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_adjustbilllist");
        FormView view = new FormView(parameter);
        BillList list = new BillList();
        list.setKey("billlistap");
        view.addControl("billlistap", list);
        view.getPageCache().put("KEY_MODEL_ID", model.getPkValue());
        AdjustBillListPlugin plugin = new AdjustBillListPlugin();
        plugin.setView(view);

        BeforeItemClickEvent none = new BeforeItemClickEvent(list, "btn_delete", "delete");
        plugin.beforeItemClick(none);
        assertTrue(none.isCancel());
        assertEquals(List.of("tip: 请先选择要操作的行"), view.getShown());

        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(1L));
        rows.get(0).setBillStatus("B");
        list.putSelectedRows(rows);
        assertThrows(KDBizException.class, () -> plugin.beforeItemClick(new BeforeItemClickEvent(list, "btn_delete", "delete")));
        rows.get(0).setBillStatus("A");
        BeforeItemClickEvent saved = new BeforeItemClickEvent(list, "btn_delete", "delete");
        plugin.beforeItemClick(saved);
        assertFalse(saved.isCancel());
    }
}
