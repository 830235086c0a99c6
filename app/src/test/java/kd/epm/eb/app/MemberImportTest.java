/*
 * Two end-to-end checks of importing dimension members from an xlsx workbook. The first test
 * drives each step itself through a Launcher. It builds a model with a data set, builds the cube
 * with checkCube, opens the dimension manager on the Version node and runs its file import. It
 * then checks the manager's messages, the stored member row and the cube's member list. The second
 * test writes the same kind of steps into a command file for Launcher.runFile, imports a refused
 * workbook and then an accepted one, and checks the printed output. Both tests build their
 * workbooks with xlsx, which puts the header on the template's third row.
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
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

/** A member uploaded in an xlsx is created under its parent and added to the model's cube. */
class MemberImportTest {

    @Test
    void uploadedMemberIsCreatedUnderItsParentAndAddedToTheCube() throws Exception {
        // Each test starts with Models.reset, and the queryOne lookups by number further down
        // expect to find the rows this test creates.
        Models.reset();
        // Each inner array starts with a dimension number; Version is the dimension the workbook
        // below imports into.
        DynamicObject model = Models.model("IM", "4", new String[][] {{"Entity", "E1"}, {"Version", "V1"}});
        Models.dataset(model, "DS", "Entity", "Version");
        // The id feeds the node:dimtree step, so the Version node is selected in the manager's
        // tree when btn_fileimport is clicked.
        long dimensionId = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("number", "=", "Version").toArray()).getLong("id");
        Path file = Files.createTempFile("members", ".xlsx");
        // The data row names the root Version as parent code, so the expected long number is
        // Version!V2 and the expected level is 2.
        Files.write(file, xlsx(new String[] {"*编码", "*名称", "上级编码"}, new String[] {"V2", "Version 2", "Version"}));
        // The printed output is thrown away here; this test reads its results from
        // manager.getShown and from queries instead.
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));

        // the model's cube, as the data set's creation builds it; then the dimension manager's file import
        launcher.service("OlapCheckService", "checkCube", List.of(model.getPkValue() + "L", "0L"));
        // The manager view is kept in a variable because the import's success message is asserted
        // on it, not on the import form opened next.
        FormView manager = launcher.openForm("epm_dimensionmanager", "kd.epm.eb.formplugin.dimension.DimensionManagerList",
                List.of("param:model=" + model.getPkValue() + "L", "node:dimtree=" + dimensionId, "item:btn_fileimport"));
        // The import form receives the temp file through the attachment panel, and its OK button
        // starts the import.
        launcher.openForm("epm_import", "kd.epm.eb.formplugin.importplugin.DimMemImportBasePlugin", List.of("upload:attachmentpanelap=" + file, "click:btnok"));

        assertTrue(manager.getShown().contains("success: 导入成功。"), manager.getShown().toString());
        DynamicObject imported = QueryServiceHelper.queryOne("epm_versionmembertree", "name,longnumber,level", new QFilter("number", "=", "V2").toArray());
        // Traced: name "Version 2", long number "Version" + "!" + "V2", and level 2 (the root is
        // 1), joined by spaces so one assertion checks all three.
        assertEquals("Version 2 Version!V2 2", imported.getString("name") + " " + imported.getString("longnumber") + " " + imported.getInt("level"));
        // This check reads the cube rather than the member table, so it proves the import also
        // pushed V2 into the cube that checkCube built.
        Model cubeModel = ModelCacheContext.getOrCreate(model.getLong("id"), true).getModelobj();
        assertTrue(ShrekOlapServiceHelper.getAllMembers(cubeModel, new Dataset(model.getLong("id"), "IM"), "Version").contains("V2"));
    }

    /** From the start: a custom dimension's workbook has a short-name column, which its import reads; a member whose parent is
     * not in the dimension is refused. */
    @Test
    void customDimensionMembersAreImportedWithShortName(@TempDir Path dir) throws Exception {
        Models.reset();
        // Six columns; the last two stay empty in both data rows.
        String[] header = {"*编码", "*名称", "简称", "上级编码", "聚合算法", "数据类型"};
        // The refused row names NOPE as parent, and no member of the Channel dimension has that
        // number.
        Path bad = Files.write(dir.resolve("bad.xlsx"), xlsx(header, new String[] {"WEB", "Web", "WB", "NOPE", "", ""}));
        // The accepted row's parent ONL is created by the command file as a level-2 leaf under
        // Channel.
        Path good = Files.write(dir.resolve("good.xlsx"), xlsx(header, new String[] {"SHOP", "Shop", "SH", "ONL", "", ""}));
        // Shared start of the two member saves; each command line appends its own number, name,
        // long number and level.
        String member = "save epm_userdefinedmembertree model=@epm_model:CM,dimension=@epm_dimension:Channel,storagetype=0,aggoprt=0,enable=1,";
        // Two commands per import: the manager form on the Channel node, then the import form. The
        // string ends at the upload step so that the workbook path can follow, and then "
        // click:btnok" follows the path.
        String importOf = "form epm_dimensionmanager kd.epm.eb.formplugin.dimension.DimensionManagerList param:model=${@epm_model:CM}L "
                + "node:dimtree=${@epm_dimension:Channel} item:btn_fileimport\nform epm_import kd.epm.eb.formplugin.importplugin.UserDefineMemberImport "
                + "upload:attachmentpanelap=";
        // Each command that refers to a record as @entity:number comes after the command that
        // saves it. The bad import runs before the good one.
        Path commands = Files.writeString(dir.resolve("import.txt"), String.join("\n",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=CM,shownumber=CM,name=CM,reporttype=4,version=0L,datasource=@epm_datasource:ds",
                "save epm_modelperm model=@epm_model:CM,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin",
                "save epm_dimension model=@epm_model:CM,number=Channel,name=Channel,shortnumber=CH,membermodel=epm_userdefinedmembertree,issysdimension=false",
                member + "number=Channel,name=Channel,longnumber=Channel,level=1",
                member + "parent=@epm_userdefinedmembertree:Channel,number=ONL,name=Online,longnumber=Channel!ONL,level=2,isleaf=true",
                "service OlapCheckService checkCube ${@epm_model:CM}L 0L", importOf + bad + " click:btnok", importOf + good + " click:btnok"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // Both messages must appear: the error tip comes from the bad workbook and the success
        // message from the good one.
        assertTrue(printed.contains("tip: 导入数据存在错误，请查看详情。") && printed.contains("success: 导入成功。"), printed);
        DynamicObject shop = QueryServiceHelper.queryOne("epm_userdefinedmembertree", "simplename,parent.number", new QFilter("number", "=", "SHOP").toArray());
        // The short name SH and the parent number ONL both come from the good workbook's row; the
        // printed output is the failure message.
        assertEquals("SH ONL", shop.getString("simplename") + " " + shop.getString("parent.number"), printed);
        // WEB is absent, which shows the refused row left nothing behind.
        assertTrue(!QueryServiceHelper.exists("epm_userdefinedmembertree", new QFilter("number", "=", "WEB").toArray()), printed);
    }

    /** A workbook laid out as the import template: the header in row 3, the data below it. */
    private static byte[] xlsx(String[]... rows) throws Exception {
        // The try-with-resources block closes both the workbook and the stream, after the bytes
        // are taken.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            for (int i = 0; i < rows.length; i++) {
                // Row indexes start at zero, so the first array (the header) lands on index 2, the
                // third row, and the data starts at index 3.
                Row row = sheet.createRow(2 + i);
                for (int j = 0; j < rows[i].length; j++) {
                    // Every cell is written as a string, including the empty "" values, which
                    // still create a cell.
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            book.write(bytes);
            return bytes.toByteArray();
        }
    }
}
