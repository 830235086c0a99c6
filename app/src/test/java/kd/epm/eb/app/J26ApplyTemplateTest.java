package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.formplugin.template.ApplyTemplateEditPlugin;

/** J26: an apply template whose number has two dots in a row is not saved: the save is cancelled with a tip. */
class J26ApplyTemplateTest {

    @Test
    void saveWithBadNumberIsCancelled() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_applytemplate", "kd.epm.eb.formplugin.template.ApplyTemplateEditPlugin", List.of("number=T..1", "op:save"));

        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("operation cancelled"), printed);
        assertTrue(view.getShown().toString().contains("编码只能以数字、半角字母、小数点组成"), printed);
    }

    /** J26: a well-formed template with a dataset is saved with its dimension layout, and its form columns get their default settings. */
    @Test
    void wellFormedTemplateIsSavedWithLayoutAndColumnSettings() {
        Models.reset();
        DynamicObject model = Models.model("AT", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}});
        Models.dataset(model, "AT", "Entity", "Account");
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter[] {new QFilter("number", "=", "AT")});
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_applytemplate");
        FormView view = new FormView(parameter);
        ApplyTemplateEditPlugin plugin = new ApplyTemplateEditPlugin();
        plugin.setView(view);
        view.getModel().setValue("model", model);
        view.getModel().setValue("number", "T1.A");
        view.getModel().setValue("dataset", BusinessDataServiceHelper.loadSingle(dataset.get("id"), "eb_dataset"));
        plugin.propertyChanged(new PropertyChangedArgs(new DynamicProperty("dataset", DynamicObject.class, null),
                new ChangeData[] {new ChangeData(view.getModel().getDataEntity(), 0, null, view.getModel().getValue("dataset"))}));
        // the form columns as the column setting page leaves them in the page cache
        TextColumn column = new TextColumn();
        column.setKey("remark");
        view.getPageCache().put("EntryCurrentColumns", SerializationUtils.toJsonString(new ColumnList(column)));

        FormOperate save = new FormOperate("save", "save");
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(save, null);
        plugin.beforeDoOperation(before);
        SaveServiceHelper.save(new DynamicObject[] {view.getModel().getDataEntity()}); // the host saves between the two events
        plugin.afterDoOperation(new AfterDoOperationEventArgs(save, "save", new OperationResult()));

        assertFalse(before.isCancel(), view.getShown().toString());
        DynamicObject saved = QueryServiceHelper.queryOne("eb_applytemplate", "id,cachedata_tag", new QFilter[] {new QFilter("number", "=", "T1.A")});
        assertTrue(String.valueOf(saved.getString("cachedata_tag")).contains("\"dimensionNumber\":\"Account\""), saved.getString("cachedata_tag"));
        DynamicObjectCollection settings = QueryServiceHelper.query("eb_applytemplate_colcfg", "colkey,applytemplatenumber",
                new QFilter[] {new QFilter("applytemplateid", "=", saved.getLong("id"))});
        assertEquals(FormTypeEnum.values().length, settings.size());
        assertEquals("remark T1.A", settings.get(0).getString("colkey") + " " + settings.get(0).getString("applytemplatenumber"));
    }
}
