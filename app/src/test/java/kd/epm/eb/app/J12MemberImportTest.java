/*
 * Builds a model with Entity and Version dimensions and a data set over both, writes a one-row
 * member sheet to a temp xlsx, then uses one Launcher to run the cube check service, open the
 * dimension manager with the Version node selected, and open the import form that uploads the
 * file. The manager's shown messages carry the import result. The test then checks the new
 * member's name, long number and level in the version member table, and that the cube of the
 * cached model lists V2 among the Version members.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

/** J12: a member uploaded in an xlsx is created under its parent and added to the model's cube. */
class J12MemberImportTest {

    @Test
    void uploadedMemberIsCreatedUnderItsParentAndAddedToTheCube() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("IM", "4", new String[][] {{"Entity", "E1"}, {"Version", "V1"}});
        Models.dataset(model, "DS", "Entity", "Version");
        long dimensionId = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("number", "=", "Version").toArray()).getLong("id");
        Path file = Files.createTempFile("members", ".xlsx");
        // The header uses the template's column titles; the data row names Version as the parent,
        // so V2 is expected one level below the Version root.
        Files.write(file, xlsx(new String[] {"*编码", "*名称", "上级编码"}, new String[] {"V2", "Version 2", "Version"}));
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));

        // the model's cube, as the data set's creation builds it; then the dimension manager's file import
        launcher.service("OlapCheckService", "checkCube", List.of(model.getPkValue() + "L", "0L"));
        FormView manager = launcher.openForm("epm_dimensionmanager", "kd.epm.eb.formplugin.dimension.DimensionManagerList",
                List.of("param:model=" + model.getPkValue() + "L", "node:dimtree=" + dimensionId, "item:btn_fileimport"));
        launcher.openForm("epm_import", "kd.epm.eb.formplugin.importplugin.DimMemImportBasePlugin", List.of("upload:attachmentpanelap=" + file, "click:btnok"));

        assertTrue(manager.getShown().contains("success: 导入成功。"), manager.getShown().toString());
        DynamicObject imported = QueryServiceHelper.queryOne("epm_versionmembertree", "name,longnumber,level", new QFilter("number", "=", "V2").toArray());
        // Joined into one string so one assertion covers three fields: name Version 2, long number
        // Version!V2 built from the parent's number, and level 2 under the level-1 root.
        assertEquals("Version 2 Version!V2 2", imported.getString("name") + " " + imported.getString("longnumber") + " " + imported.getInt("level"));
        Model cubeModel = ModelCacheContext.getOrCreate(model.getLong("id"), true).getModelobj();
        assertTrue(ShrekOlapServiceHelper.getAllMembers(cubeModel, new Dataset(model.getLong("id"), "IM"), "Version").contains("V2"));
    }

    /** A workbook laid out as the import template: the header in row 3, the data below it. */
    private static byte[] xlsx(String[]... rows) throws Exception {
        // Both resources are closed when the method returns; the bytes are copied out before that.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            for (int i = 0; i < rows.length; i++) {
                // Rows begin at index 2, the third sheet row, where the template expects its
                // header; rows 0 and 1 stay empty.
                Row row = sheet.createRow(2 + i);
                for (int j = 0; j < rows[i].length; j++) {
                    // Every cell is written as a string, so any number given in the rows is stored
                    // as text.
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            book.write(bytes);
            return bytes.toByteArray();
        }
    }
}
