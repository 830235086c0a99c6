package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.budget.formplugin.template.util.TemplateExportPlugin;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;

/** J24: a template file exported from one model and uploaded into the import form of another creates the template there. */
class J24TemplateImportExportTest {

    @Test
    void uploadedTemplateFileIsImported(@TempDir Path dir) throws Exception {
        Models.reset();
        // fields of the template entity, as its metadata declares them
        for (String field : new String[] {"number", "name", "model"}) {
            EntityMetadataCache.getDataEntityType("eb_templateentity_bg").registerProperty(field, Object.class, null, false);
        }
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

        // the exported file, as the user has it on disk
        Path file = dir.resolve("T1.zip");
        try (InputStream exported = ((TempFileCache) CacheFactory.getCommonCacheFactory().getTempFileCache()).getInputStream(url)) {
            Files.copy(exported, file);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_templateimport",
                "kd.epm.eb.budget.formplugin.template.util.TemplateImportPlugin", List.of("param:modelid=" + to.getPkValue() + "L",
                        "param:templatecatalog=" + catalog.getPkValue(), "control:attachmentpanelap=kd.bos.form.control.AttachmentPanel",
                        "upload:attachmentpanelap=" + file, "click:btnok"));

        DynamicObjectCollection imported = QueryServiceHelper.query("eb_templateentity_bg", "number,name", new QFilter("model", "=", to.getPkValue()).toArray());
        assertEquals(1, imported.size(), out.toString(StandardCharsets.UTF_8));
        assertEquals("T1copy", imported.get(0).getString("number"));
    }
}
