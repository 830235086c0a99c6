package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.EventObject;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.DimensionManagerList;
import kd.epm.eb.formplugin.dimension.action.MemberFileImportAction;
import kd.epm.eb.formplugin.importplugin.DimMemImportBasePlugin;

/** J12: a member uploaded in an xlsx is created under its parent and added to the model's cube. */
class J12MemberImportTest {

    @Test
    void uploadedMemberIsCreatedUnderItsParentAndAddedToTheCube() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("IM", "4", new String[][] {{"Entity", "E1"}, {"Version", "V1"}});
        Models.dataset(model, "DS", "Entity", "Version");
        long dimensionId = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("number", "=", "Version").toArray()).getLong("id");
        // the model's cube (one a model), built from the members it has
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(model.getLong("id"), true);
        Model cubeModel = cache.getModelobj();
        Dataset cube = new Dataset(model.getLong("id"), "IM");
        ShrekOlapServiceHelper.createCube(cubeModel, cube, cache, ShrekConfigServiceHelper.getDefaultConfig(cubeModel));
        String url = "http://localhost/ierp/" + ((TempFileCache) CacheFactory.getCommonCacheFactory().getTempFileCache())
                .saveAsUrl("members.xlsx", xlsx(new String[] {"*编码", "*名称", "上级编码"}, new String[] {"V2", "Version 2", "Version"}), 60);

        // the dimension manager's file import opens the import form for the chosen dimension
        FormShowParameter managerParameter = new FormShowParameter();
        managerParameter.setFormId("epm_dimensionmanager");
        FormView manager = new FormView(managerParameter);
        new MemberFileImportAction(manager, new DimensionManagerList(), manager.getModel(), manager.getPageCache(),
                new DimManagerInfo(model.getLong("id"), dimensionId, 0L)).doAction();
        FormView view = (FormView) manager.getView("epm_import_" + manager.getPageId());
        AttachmentPanel panel = view.getControl("attachmentpanelap");
        DimMemImportBasePlugin plugin = new DimMemImportBasePlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.upload(new UploadEvent(panel, new Object[] {Map.of("url", url)}, null));
        plugin.click(new EventObject(view.getControl("btnok")));

        assertTrue(manager.getShown().contains("success: 导入成功。"), manager.getShown() + " " + view.getShown());
        DynamicObject imported = QueryServiceHelper.queryOne("epm_versionmembertree", "name,longnumber,level", new QFilter("number", "=", "V2").toArray());
        assertEquals("Version 2 Version!V2 2", imported.getString("name") + " " + imported.getString("longnumber") + " " + imported.getInt("level"));
        assertTrue(ShrekOlapServiceHelper.getAllMembers(cubeModel, cube, "Version").contains("V2"));
    }

    /** A workbook laid out as the import template: the header in row 3, the data below it. */
    private static byte[] xlsx(String[]... rows) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(2 + i);
                for (int j = 0; j < rows[i].length; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            book.write(bytes);
            return bytes.toByteArray();
        }
    }
}
