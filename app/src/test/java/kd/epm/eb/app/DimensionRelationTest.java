/*
 * Drives the dimension relation list page through a Launcher and checks both what it prints and
 * the rows left behind. A test either opens the page with openForm and a list of actions, or
 * writes a command file for runFile. In a command file, save lines create the model, dimensions,
 * members and schemes, and later lines refer to those rows by @entity:number or ${...}. Form lines
 * then open a page and act on it, and on lines act again on a page already open. All printed text
 * collects in one ByteArrayOutputStream, and QueryServiceHelper reads back epm_dimensionrelation
 * and epm_dimmemberrelation.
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Deleting a dimension relation scheme is refused while none is selected in the tree. */
class DimensionRelationTest {

    @Test
    void deletingWithoutSchemeIsRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No node:dimrelattree action comes before the delete click, so the page has no scheme
        // selected when btn_deldimrelat is pressed.
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("epm_dimensionrelation", "kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationListPlugin", List.of("click:btn_deldimrelat"));

        // The printed output is the failure message, so a failing run shows every step the
        // Launcher reported.
        assertTrue(view.getShown().toString().contains("请选择需要删除的维度关系方案。"), out.toString(StandardCharsets.UTF_8));
    }

    /** A run of commands saves a model with its dimension, members and two relation schemes; the scheme then
     * clicked in the tree is deleted, once confirmed, with its member relations; the other scheme stays. */
    @Test
    void deletingChosenSchemeRemovesItAndItsMemberRelations(@TempDir Path dir) throws Exception {
        Models.reset();
        // The epm_dimensionrelation line holds two space-separated groups and saves two schemes,
        // R1 and R2; the epm_dimmemberrelation line likewise saves one member relation for each.
        // The last line clicks R1's node, presses delete and answers Yes to the deleteRelation
        // confirm.
        Path commands = Files.writeString(dir.resolve("relations.txt"), String.join("\n",
                "# a model with its Entity dimension and members",
                "save epm_model number=DR,shownumber=DR,name=DR,reporttype=4",
                "save epm_dimension model=@epm_model:DR,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0",
                "save epm_entitymembertree model=@epm_model:DR,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:DR,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=E1,"
                        + "longnumber=Entity!E1,level=2",
                "save epm_dimensionrelation model=@epm_model:DR,name=R1,dseq=1,affectrange=1 model=@epm_model:DR,name=R2,dseq=2,affectrange=1",
                "save epm_dimmemberrelation relationid=${@epm_dimensionrelation:R1}L relationid=${@epm_dimensionrelation:R2}L",
                "form epm_dimensionrelation kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationListPlugin param:modelId=${@epm_model:DR}L"
                        + " node:dimrelattree=${@epm_dimensionrelation:R1} click:btn_deldimrelat confirm:deleteRelation=Yes"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        Object other = QueryServiceHelper.queryOne("epm_dimensionrelation", "id", new QFilter("name", "=", "R2").toArray()).get("id");
        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("view epm_dimensionrelation success: 删除成功"), printed);
        // Only R2's id may remain, which proves the clicked scheme was deleted and the other kept.
        assertEquals(List.of(other), QueryServiceHelper.query("epm_dimensionrelation", "id", null).stream().map(r -> r.get("id")).toList(), printed);
        // Every member relation left points at R2, so R1's relation rows were deleted together
        // with R1.
        assertEquals(List.of(other), QueryServiceHelper.query("epm_dimmemberrelation", "relationid", null).stream().map(r -> r.get("relationid")).toList());
    }

    /** From the start: a scheme of Entity and Account is made on the scheme page the relation page opens; its
     * member relation lines are picked in the member picker (the relation page's child) and saved; a line missing a
     * member is refused until it is picked. */
    @Test
    void schemeMadeOnItsPageRelatesThePickedMembers(@TempDir Path dir) throws Exception {
        Models.reset();
        // The picker prefix names two plugins, comma-separated, for eb_memberf7 and ends in a
        // space so each use can append its row and click actions.
        String picker = "form eb_memberf7 kd.epm.eb.formplugin.memberf7.newf7.MemberListF7,kd.epm.eb.formplugin.memberf7.newf7.MemberSelectedF7 ";
        String relations = "kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationListPlugin param:modelId=${@epm_model:DR}L";
        Path commands = Files.writeString(dir.resolve("scheme.txt"), String.join("\n",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_model number=DR,shownumber=DR,name=DR,reporttype=4",
                "save epm_dimension model=@epm_model:DR,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0",
                "save epm_entitymembertree model=@epm_model:DR,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:DR,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,"
                        + "longnumber=Entity!E1,level=2,isleaf=true",
                "save epm_entitymembertree model=@epm_model:DR,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E2,name=West,"
                        + "longnumber=Entity!E2,level=2,isleaf=true",
                "save epm_dimension model=@epm_model:DR,number=Account,name=Account,shortnumber=Account,membermodel=epm_accountmembertree,dseq=1",
                "save epm_accountmembertree model=@epm_model:DR,dimension=@epm_dimension:Account,number=Account,name=Account,longnumber=Account,level=1",
                "save epm_accountmembertree model=@epm_model:DR,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A1,"
                        + "name=Sales,longnumber=Account!A1,level=2,isleaf=true",
                "form epm_dimensionrelation " + relations + " click:btn_adddimrelat",
                "form epm_dimensionrelation kd.bos.form.plugin.AbstractFormPlugin model=DR number=R1 name=R1 affectrange=1 op:newentry=newentry:entryentity "
                        + "entryentity[0].dimension=Entity op:newentry=newentry:entryentity entryentity[1].dimension=Account op:save",
                "form epm_dimensionrelation " + relations + " node:dimrelattree=${@epm_dimensionrelation:R1} click:btn_addmember "
                        + "select:treeentryentity=0 click:dimension1",
                picker + "row:billlistap=@epm_entitymembertree:E2 click:btn_sure",
                "on epm_dimensionrelation click:dimension2",
                picker + "row:billlistap=@epm_accountmembertree:A1 click:btn_sure",
                "on epm_dimensionrelation item:btn_savemember click:btn_addmember select:treeentryentity=1 click:dimension1",
                picker + "row:billlistap=@epm_entitymembertree:E1 click:btn_sure",
                "on epm_dimensionrelation item:btn_savemember",
                "on epm_dimensionrelation select:treeentryentity=1 click:dimension2",
                picker + "row:billlistap=@epm_accountmembertree:A1 click:btn_sure",
                "on epm_dimensionrelation item:btn_savemember"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // The refusal names row 2, which is tree row index 1, the line saved with its Account
        // member still empty; the success message comes from a later save.
        assertTrue(printed.contains("tip: 第2行的维度成员不能为空。") && printed.contains("success: 保存成功。"), printed);
        // The ids are looked up after the run because they only exist once the command lines have
        // saved the rows.
        Object scheme = QueryServiceHelper.queryOne("epm_dimensionrelation", "id", new QFilter("name", "=", "R1").toArray()).get("id");
        Object sales = QueryServiceHelper.queryOne("epm_accountmembertree", "id", new QFilter("number", "=", "A1").toArray()).get("id");
        // Each relation is rendered as "entity-number account-id dseq", and the list is sorted, so
        // the query's row order does not matter. E2's line was added first and gets dseq 1; E1's
        // was added second and gets dseq 2.
        assertEquals(List.of("E1 " + sales + " 2", "E2 " + sales + " 1"), QueryServiceHelper.query("epm_dimmemberrelation", "relationid,dimension1,dimension2,dseq",
                new QFilter("relationid", "=", scheme).toArray()).stream()
                .map(r -> QueryServiceHelper.queryOne("epm_entitymembertree", "number", new QFilter("id", "=", r.get("dimension1")).toArray())
                        .getString("number") + " " + r.get("dimension2") + " " + r.get("dseq")).sorted().toList(), printed);
    }

    /** From the dimension manager: its relation button opens the relation page on the manager's model, where the
     * scheme clicked shows its member relations. */
    @Test
    void managersRelationButtonOpensTheModelsRelations(@TempDir Path dir) throws Exception {
        Models.reset();
        // E2 is saved after the manager's relation button has opened the page and before the
        // export. This way the exported file lists only E1, yet an import naming E2 finds the
        // member.
        Path commands = Files.writeString(dir.resolve("manager.txt"), String.join("\n",
                "save epm_model number=DR,shownumber=DR,name=DR,reporttype=4",
                "save epm_dimension model=@epm_model:DR,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,issysdimension=true",
                "save epm_entitymembertree model=@epm_model:DR,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:DR,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,"
                        + "longnumber=Entity!E1,level=2,isleaf=true",
                "save epm_dimensionrelation model=@epm_model:DR,number=R1,name=R1,dseq=1,affectrange=1,entryentity[0].dimension=@epm_dimension:Entity",
                "save epm_dimmemberrelation relationid=${@epm_dimensionrelation:R1}L,dimension1=${@epm_entitymembertree:E1}L,status=1",
                "form epm_dimensionmanager kd.epm.eb.formplugin.dimension.DimensionManagerList param:model=${@epm_model:DR}L "
                        + "node:dimtree=${@epm_dimension:Entity} item:btn_dimmemrelat",
                "save epm_entitymembertree model=@epm_model:DR,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E2,name=West,"
                        + "longnumber=Entity!E2,level=2,isleaf=true",
                "form epm_dimensionrelation kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationListPlugin "
                        + "node:dimrelattree=${@epm_dimensionrelation:R1} click:btn_export download:" + dir.resolve("rel.xlsx")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One Launcher serves both runFile calls, so the import acts on the relation page the
        // first run left open.
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        launcher.runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // The first part shows the relation page was opened from the dimension manager. The second
        // shows the clicked scheme's member relation with its E1 member.
        assertTrue(printed.contains("opened by epm_dimensionmanager") && printed.contains("dimension1=E1, dimension1id="), printed);
        // The export click ends in a download action, which the download: step writes to rel.xlsx.
        assertTrue(printed.contains("view epm_dimensionrelation action download: tempfile"), printed);
        // the export, its line made E2 and a line of E9 (no such member) added, is refused; without that line it is imported
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(Files.newInputStream(dir.resolve("rel.xlsx")))) {
            // Row index 3 is the line exported for E1; setting it to E2 makes the import change
            // that relation to the other member.
            book.getSheetAt(0).getRow(3).getCell(0).setCellValue("E2");
            // createRow(4) is zero-based, so E9 sits on the sheet's fifth row, the row the
            // expected error message names.
            book.getSheetAt(0).createRow(4).createCell(0).setCellValue("E9");
            // The same workbook is written twice: first with the E9 row as bad.xlsx, then with
            // that row removed as good.xlsx, whose only data line is E2.
            book.write(Files.newOutputStream(dir.resolve("bad.xlsx")));
            book.getSheetAt(0).removeRow(book.getSheetAt(0).getRow(4));
            book.write(Files.newOutputStream(dir.resolve("good.xlsx")));
        }
        // Each import line clicks btn_import on the open relation page and then opens epm_import
        // with the upload plugin; the file path and click:btnok are appended for each file.
        String imports = "on epm_dimensionrelation click:btn_import\nform epm_import kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationUploadPlugin "
                + "upload:attachmentpanelap=";
        // The bad file is imported before the good one, so the refusal is reported first and the
        // later success then leaves E2 in the relation.
        launcher.runFile(Files.writeString(dir.resolve("import.txt"), imports + dir.resolve("bad.xlsx") + " click:btnok\n" + imports + dir.resolve("good.xlsx")
                + " click:btnok").toString());
        // The stream still holds the first run's output, so printed now covers both runs.
        printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("error: 第5行：Entity编码“E9”不存在。") && printed.contains("success: 引入成功。") && printed.contains("dimension1=E2"), printed);
    }
}
