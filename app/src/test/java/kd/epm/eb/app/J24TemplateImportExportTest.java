/*
 * Round-trips a template between two models. The source model's template list exports the selected
 * template, the test reads the file behind the download key from the temp file cache and writes it
 * to disk, and the target model's import form uploads that file and confirms. The target model and
 * its catalogue are prepared first, because the import is given both. The result is read back by
 * model, so the source template is not counted.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.budget.formplugin.template.TemplateListPlugin;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;

/** J24: a template file exported from the template list of one model (the download it starts) and uploaded into the import form of another creates the template there. */
class J24TemplateImportExportTest {

    @Test
    void uploadedTemplateFileIsImported(@TempDir Path dir) throws Exception {
        Models.reset();
        DynamicObject from = Models.model("M1", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject to = Models.model("M2", "4", new String[][] {{"Entity", "E1"}});
        // Only the target model gets startfy and beginperiod, written back to storage, since the
        // import creates its template in that model.
        to.set("startfy", 28);
        to.set("beginperiod", 1);
        SaveServiceHelper.save(new DynamicObject[] {to});
        DynamicObject catalog = Models.save("eb_templatecatalog_bg", "model", to, "name", "C1", "parent", 0L, "longnumber", "C1", "catalogtype", "0");
        // data and rptdata both hold the same serialized spreadsheet, which has one sheet named
        // Sheet1 and no other content.
        String sheet = JsonSerializerUtil.toJson(new SpreadManager("Sheet1", null));
        DynamicObject template = Models.save("eb_templateentity_bg", "model", from, "number", "T1", "name", "T1", "templatetype", "0",
                "data", sheet, "rptdata", sheet);
        // the template is exported from the BG template list of its model (behind the licence), selected there
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setFormId("eb_templatelist_bg");
        listParameter.setBillFormId("eb_templateentity_bg");
        listParameter.setCustomParam("KEY_MODEL_ID", from.getPkValue());
        // As in the copy test, the list view and plugin are wired by hand, and the selection is
        // put on billlistap before btn_export is clicked.
        FormView list = new FormView(listParameter);
        TemplateListPlugin listPlugin = new TemplateListPlugin();
        listPlugin.setView(list);
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.add(new ListSelectedRow(template.getPkValue()));
        ((BillList) list.getControl("billlistap")).putSelectedRows(selected);
        listPlugin.itemClick(new ItemClickEvent(list, "btn_export", "btn_export"));
        // The last entry the export shows is the download action, and the text after its prefix is
        // the key of the file in the temp file cache.
        String download = list.getShown().get(list.getShown().size() - 1);
        assertTrue(download.startsWith("action download: "), list.getShown().toString());
        String url = download.substring("action download: ".length());

        // the exported file, as the user has it on disk
        Path file = dir.resolve("T1.zip");
        // The cache is cast to TempFileCache so the exported bytes can be read back by that key,
        // and try-with-resources closes the stream before the file is uploaded.
        try (InputStream exported = ((TempFileCache) CacheFactory.getCommonCacheFactory().getTempFileCache()).getInputStream(url)) {
            Files.copy(exported, file);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The model id is written with an L suffix and the catalogue id without one; the
        // attachment panel receives the file path and btnok confirms the import, while the trace
        // is collected in out for the failure message.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_templateimport",
                "kd.epm.eb.budget.formplugin.template.util.TemplateImportPlugin", List.of("param:modelid=" + to.getPkValue() + "L",
                        "param:templatecatalog=" + catalog.getPkValue(),
                        "upload:attachmentpanelap=" + file, "click:btnok"));

        DynamicObjectCollection imported = QueryServiceHelper.query("eb_templateentity_bg", "number,name", new QFilter("model", "=", to.getPkValue()).toArray());
        // Exactly one template is expected in the target model, the imported one.
        assertEquals(1, imported.size(), out.toString(StandardCharsets.UTF_8));
        // The imported template's number is the exported number T1 with copy appended.
        assertEquals("T1copy", imported.get(0).getString("number"));
    }
}
