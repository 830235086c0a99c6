/*
 * Opens the bail org form plugin through Launcher and checks the refusal, the saved bail org rows
 * and the exported workbook. openForm takes the form id, the plugin class and a list of actions
 * such as param:, item: and row:, and returns the FormView it opened. runFile runs the same kind
 * of form command from a script, mixed with save commands. Stored data is read back with
 * QueryServiceHelper, and the printed output is the assertion message.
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
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The bail org page does not open for a user without its view permission and without root permission on the model. */
class BailOrgTest {

    /**
     * No reset, model or permission is set up and no actions are passed. The open must print its
     * cancellation together with the plugin's permission message.
     */
    @Test
    void openingWithoutViewPermissionIsRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_bailorg", "kd.epm.eb.formplugin.bailorg.BailOrgFormPlugin", List.of());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: 您没有委托组织维护的查看权限！"), shown);
    }

    /** For a model manager the page opens, and saving stores the budget org's bail org matched by number. */
    @Test
    void managerSavesBailOrgByNumber() throws Exception {
        Models.reset();
        long model = Models.model("M1", "4", new String[][] {{"Entity", "E1"}}).getLong("id");
        // The admin org's number E1 equals the model's entity member E1, which is the pair that
        // bailing by number is expected to match.
        long org = Models.save("bos_adminorg", "number", "E1", "name", "E1", "status", "C", "enable", true).getLong("id");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        // The model id gets an L suffix so it is passed as a long. Bail by number runs before
        // save, so the matched pair exists by the time it is stored.
        launcher.openForm("eb_bailorg", "kd.epm.eb.formplugin.bailorg.BailOrgFormPlugin", List.of("param:model=" + model + "L",
                        "item:btn_bailbynumber", "item:btn_save"));
        // opened again, the member's row clicked shows the org it is bailed to
        FormView again = launcher.openForm("eb_bailorg", "kd.epm.eb.formplugin.bailorg.BailOrgFormPlugin", List.of("param:model=" + model + "L",
                "row:entity_entry=1"));

        // The entity member's id is looked up by number to compare with the stored row.
        long entity = QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter("number", "=", "E1").toArray()).getLong("id");
        DynamicObject saved = QueryServiceHelper.queryOne("eb_bailorg_entity", "entity,entryentity.bailorg,entryentity.default",
                new QFilter[] {new QFilter("model", "=", model)});
        // The model's bail row must point at entity E1 and org E1 and be marked default.
        assertEquals(List.of(entity, org, true), List.of(saved.getLong("entity"), saved.getLong("entryentity.bailorg"),
                saved.getBoolean("entryentity.default")), out.toString(StandardCharsets.UTF_8));
        // In the reopened form, after row 1 of entity_entry is clicked, row 0 of bailorg_entry
        // must show org number E1 as default.
        DynamicObject shown = again.getModel().getEntryRowEntity("bailorg_entry", 0);
        assertEquals(List.of("E1", true), List.of(shown.getString("orgnumber"), shown.getBoolean("default")), out.toString(StandardCharsets.UTF_8));
    }

    /** From the dimension manager: its bail button opens the bail org page of the model, whose members bailed by
     * number and saved are exported in the workbook; adding an org with no member chosen is refused. */
    @Test
    void bailOrgsFromTheManagerAreExported(@TempDir Path dir) throws Exception {
        Models.reset();
        Path file = dir.resolve("bail.xlsx");
        // The script grants user 10001 on model BM and builds the Entity dimension with a root and
        // leaf E1, plus admin org E1 named EastCo. The dimension manager opens with the Entity
        // node chosen and clicks its bail button. The next form command then adds a row with no
        // member chosen, bails by number, saves, and exports to the given file.
        Path commands = Files.writeString(dir.resolve("bail.txt"), String.join("\n",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_model number=BM,shownumber=BM,name=BM,reporttype=4",
                "save epm_modelperm model=@epm_model:BM,modelpermentry[0].eusers=10001",
                "save epm_dimension model=@epm_model:BM,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,issysdimension=true",
                "save epm_entitymembertree model=@epm_model:BM,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:BM,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,"
                        + "longnumber=Entity!E1,level=2,isleaf=true",
                "save bos_adminorg number=E1,name=EastCo,status=C,enable=true",
                "form epm_dimensionmanager kd.epm.eb.formplugin.dimension.DimensionManagerList param:model=${@epm_model:BM}L "
                        + "node:dimtree=${@epm_dimension:Entity} item:btn_bailorg",
                "form eb_bailorg kd.epm.eb.formplugin.bailorg.BailOrgFormPlugin item:btn_addrow item:btn_bailbynumber item:btn_save item:btn_export "
                        + "download:" + file));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // Both the add-row refusal tip and the save success must be printed.
        assertTrue(printed.contains("tip: 请先选择委托预算组织。") && printed.contains("success: 保存成功。"), printed);
        try (Workbook workbook = new XSSFWorkbook(Files.newInputStream(file))) {
            // Row index 4 is the sheet's fifth row. Cells 2, 4 and 5 must hold entity number E1,
            // org number E1 and org name EastCo.
            Row row = workbook.getSheetAt(0).getRow(4);
            assertEquals(List.of("E1", "E1", "EastCo"), List.of(row.getCell(2).toString(), row.getCell(4).toString(), row.getCell(5).toString()), printed);
        }
    }
}
