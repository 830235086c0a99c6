package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;

/** J31: exporting the reports passed to the export dialog registers a queued export file for the model's download list. */
class J31ReportExcelTest {

    @Test
    void exportQueuesAFileForDownload() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("EX", "4", new String[][] {{"Entity", "E1"}, {"DataType", "D1"}, {"Version", "V1"}, {"BudgetPeriod", "P1"}});
        DynamicObject template = Models.save("eb_templateentity", "number", "T1", "name", "Cost plan", "model", model);
        // report ids are long ids, as the host makes them
        DynamicObject report = Models.save("eb_reportprocess", "id", 1900000000001L, "template", template, "entity", member("Entity", "E1"), "model", model);
        MainEntityType form = new MainEntityType("bgm_reportexport");
        String[][] refs = {{"model", "epm_model"}, {"datatype", "epm_datatypemembertree"}, {"version", "epm_versionmembertree"}, {"period", "epm_budgetperiodmembertree"}};
        for (String[] ref : refs) {
            form.addProperty(ref(ref[0], ref[1]));
        }
        form.registerProperty("isexportdata", Boolean.class, false, false);
        DynamicObjectType rows = new DynamicObjectType("reportprocess_entity");
        rows.addProperty(ref("reportprocess", "eb_reportprocess"));
        form.registerCollectionProperty("reportprocess_entity", rows);
        EntityMetadataCache.register(form);

        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm("bgm_reportexport",
                "kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin", List.of("app:bgm", "param:model=" + model.getPkValue(),
                "param:reportProcessIdSet=[" + report.getPkValue() + "]", "param:dataType=" + member("DataType", "D1").getPkValue(),
                "param:version=" + member("Version", "V1").getPkValue(), "param:period=" + member("BudgetPeriod", "P1").getPkValue(),
                "param:processtype=" + SerializationUtils.serializeToBase64(ProcessTypeEnum.REPORT),
                "control:reportprocess_entity=kd.bos.form.control.EntryGrid", "control:filename=kd.bos.form.control.Label", "item:btn_export"));

        DynamicObjectCollection files = QueryServiceHelper.query("eb_exportfilelist", "fileName,status", new QFilter("model", "=", model.getPkValue()).toArray());
        assertEquals(1, files.size(), view.getShown().toString());
        assertEquals("报表导出", files.get(0).getString("fileName"));
        assertEquals("6", files.get(0).getString("status"));
        assertTrue(view.getShown().contains("success: 已开始导出，请在导出文件列表中查看进度并下载。"), view.getShown().toString());
    }

    private static BasedataProp ref(String name, String entity) {
        BasedataProp prop = new BasedataProp();
        prop.setName(name);
        prop.setBaseEntityId(entity);
        return prop;
    }

    private static DynamicObject member(String dimension, String number) {
        String entity = "epm_" + dimension.toLowerCase() + "membertree";
        return BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray()).get("id"), entity);
    }
}
