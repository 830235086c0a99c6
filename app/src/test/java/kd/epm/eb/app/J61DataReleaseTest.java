package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.formplugin.dataUpload.datarelease.DataReleaseSchemeListPlugin;

/** J61: disabling the selected release scheme stores it disabled; with no scheme selected nothing happens but a tip. */
class J61DataReleaseTest {

    @Test
    void disablingStoresTheSchemeDisabledAndNeedsASelection() {
        Models.reset();
        DynamicObject scheme = Models.save("eb_datareleasescheme", "number", "R1", "status", true);

        FormView none = disable(null);
        FormView one = disable(scheme.getPkValue());

        assertTrue(none.getShown().toString().contains("请先选择一条数据。"), none.getShown().toString());
        assertTrue(one.getShown().toString().contains("禁用成功。"), one.getShown().toString());
        assertFalse(BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "eb_datareleasescheme").getBoolean("status"));
        assertEquals("R1", BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "eb_datareleasescheme").getString("number"));
    }

    /** The scheme list opened, the row given selected in its bill list, then its disable button clicked. */
    private static FormView disable(Object selected) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_datareleaseschemelist");
        parameter.setAppId("eb");
        FormView view = new FormView(parameter);
        DataReleaseSchemeListPlugin plugin = new DataReleaseSchemeListPlugin();
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        if (selected != null) {
            ((BillList) view.getControl("billlistap")).getSelectedRows().add(new ListSelectedRow(selected));
        }
        plugin.itemClick(new ItemClickEvent(view, "btn_disable", "btn_disable"));
        return view;
    }
}
