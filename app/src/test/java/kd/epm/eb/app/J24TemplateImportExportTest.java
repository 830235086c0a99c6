package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EventObject;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.budget.formplugin.template.util.TemplateExportPlugin;
import kd.epm.eb.budget.formplugin.template.util.TemplateImportPlugin;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;

/** J24: a template file exported from one model and uploaded into the import form of another creates the template there. */
class J24TemplateImportExportTest {

    @Test
    void uploadedTemplateFileIsImported() throws Exception {
        Models.reset();
        DynamicObject from = Models.model("M1", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject to = Models.model("M2", "4", new String[][] {{"Entity", "E1"}});
        to.set("startfy", 28);
        to.set("beginperiod", 1);
        SaveServiceHelper.save(new DynamicObject[] {to});
        DynamicObject catalog = Models.save("eb_templatecatalog_bg", "model", to, "name", "C1", "parent", 0L, "longnumber", "C1", "catalogtype", "0");
        String sheet = JsonSerializerUtil.toJson(new SpreadManager("Sheet1", null));
        DynamicObject template = Models.save("eb_templateentity_bg", "model", from, "number", "T1", "name", "T1", "templatetype", "0",
                "data", sheet, "rptdata", sheet);
        String url = new TemplateExportPlugin().export("eb_templateentity_bg", (Long) from.getPkValue(), new Object[] {template.getPkValue()}, "T1");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_templateimport");
        parameter.setCustomParam("modelid", to.getPkValue());
        parameter.setCustomParam("templatecatalog", catalog.getPkValue().toString());
        FormView view = new FormView(parameter);
        AttachmentPanel attachments = view.getControl("attachmentpanelap");
        TemplateImportPlugin plugin = new TemplateImportPlugin();
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.upload(new UploadEvent(attachments, new Object[] {Map.of("url", "http://localhost/ierp/" + url)}, null));
        plugin.click(new EventObject(view.getControl("btnok")));

        DynamicObjectCollection imported = QueryServiceHelper.query("eb_templateentity_bg", "number,name", new QFilter("model", "=", to.getPkValue()).toArray());
        assertEquals(1, imported.size(), view.getShown().toString());
        assertEquals("T1copy", imported.get(0).getString("number"));
    }
}
