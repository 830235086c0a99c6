package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.formplugin.memberedit.BudgetPeriodStartDateModify;

/**
 * J10: the budget period start date form opens at the first year's start; saving is refused while the non-standard
 * fiscal year switch is off, and with it on the confirmed date is written to the periods.
 */
class J10MemberEditTest {

    @Test
    void startDateIsRefusedWhileTheSwitchIsOffAndOtherwiseMovesThePeriods() {
        Models.reset();
        DynamicObject model = Models.model("BP", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject dimension = Models.save("epm_dimension", "model", model, "number", "BudgetPeriod", "name", "BudgetPeriod",
                "shortnumber", "BP", "membermodel", "epm_bperiodmembertree", "dseq", 1, "issysdimension", true);
        Timestamp start = Timestamp.valueOf("2024-04-01 00:00:00");
        period(model, dimension, "FY2024", period(model, dimension, "BudgetPeriod", null, 1, null), 2, start);

        // the dimension manager opens the form, passing the model and dimension ids as Long
        FormShowParameter managerParameter = new FormShowParameter();
        managerParameter.setFormId("epm_dimensionmanager");
        FormView manager = new FormView(managerParameter);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_modifybp_startdate");
        parameter.setCustomParam("model", model.getPkValue());
        parameter.setCustomParam("dimensionId", dimension.getPkValue());
        manager.showForm(parameter);
        FormView view = (FormView) manager.getView(parameter.getPageId());
        BudgetPeriodStartDateModify plugin = new BudgetPeriodStartDateModify();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        Control save = new Control();
        save.setKey("btn_save");
        plugin.click(new EventObject(save));

        assertEquals(start, view.getModel().getValue("startyear"));
        assertTrue(view.getShown().get(0).contains("'启用非标财年模式控制'开关已关闭，不允许修改"), view.getShown().toString());
        DB.execute(null, "insert into t_eb_param_setting(fid, fnodeid, fmodelid, fparams) values(1, '15', ?, ?)",
                model.getPkValue(), "{\"perioduserdefine\":true}");
        view.getModel().setValue("startyear", Timestamp.valueOf("2024-05-01 00:00:00"));
        plugin.click(new EventObject(save));
        plugin.confirmCallBack(new MessageBoxClosedEvent(plugin, "btn_save", MessageBoxResult.Yes));

        assertEquals("confirm: 确定修改期间成员的开始日期、结束日期？", view.getShown().get(1));
        assertTrue(manager.getShown().contains("success: 修改成功。"), manager.getShown().toString());
        assertEquals("2024-05-01 00:00:00.0 2025-04-30 23:59:59.0", DB.query(null, "select fstartdate, fenddate from t_eb_structofbperiod where fnumber = 'FY2024'",
                null, rs -> rs.next() ? rs.getTimestamp(1) + " " + rs.getTimestamp(2) : null));
    }

    /** A period member, made from the member entity's own type as its metadata gives it. */
    private static DynamicObject period(DynamicObject model, DynamicObject dimension, String number, DynamicObject parent, int level, Timestamp start) {
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("epm_bperiodmembertree");
        Object[] pairs = {"model", model, "dimension", dimension, "number", number, "name", number, "parent", parent,
            "longnumber", parent == null ? number : parent.getString("number") + "!" + number, "level", level, "dseq", level,
            "aggoprt", "0", "storagetype", "0", "creator", 1L, "disable", false, "enable", true, "startdate", start};
        for (int i = 0; i < pairs.length; i += 2) {
            period.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {period});
        return period;
    }
}
