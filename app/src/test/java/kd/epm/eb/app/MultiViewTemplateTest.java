/*
 * Drives the BG template forms through Launcher, either by opening a form with its plug-in classes
 * and a list of scripted actions, or by running a command file of "save" and "form" lines. Each
 * test first calls Models.reset so that only the records it saves exist, then asserts on the
 * views' shown messages or on the text printed to the Launcher's stream. A new template passes
 * from the base info dialog to the designer through the dialog's return data, which the designer
 * receives as its template_model parameter. Copied, reopened and resaved templates are checked by
 * querying the stored eb_templateentity_bg rows afterwards.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.model.CellData;
import kd.epm.eb.ebSpread.util.GZIPUtils;

/** A new BG template: its base info confirmed in the base info dialog, then (as the template list, behind the licence,
 * opens the designer with what the dialog returned) its spreadsheet saved from the multi-view designer. */
class MultiViewTemplateTest {

    /**
     * The dialog's return data must reach the designer intact: the save has to store exactly one
     * template under the model, with the name typed in the dialog and the catalog passed to it.
     */
    @Test
    void newTemplateIsSavedFromTheDesigner() throws Exception {
        Models.reset();
        // Each inner array is a dimension number followed by its members, so Period gets two
        // members here.
        DynamicObject model = Models.model("MV", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}, {"Year", "FY2024"}, {"Period", "M_M01", "M_M02"}});
        // startfy and beginperiod are set on the returned object and reach storage only through
        // the save below.
        model.set("startfy", 28);
        model.set("beginperiod", 1);
        SaveServiceHelper.save(new DynamicObject[] {model});
        // A catalog with parent 0L; its id is passed to the dialog as JSON and compared with the
        // saved template's templatecatalog at the end.
        DynamicObject catalog = Models.save("eb_templatecatalog_bg", "model", model, "number", "C1", "name", "C1", "parent", 0L, "longnumber", "C1", "catalogtype", "0");
        // The printed output is discarded; this test asserts only on each view's own shown list.
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        // Both modelId and KEY_MODEL_ID carry the model's id; number, name and dataunit are typed
        // into fields; op:confirm runs the named operation plug-in, which fills the dialog's
        // return data.
        FormView dialog = launcher.openForm("eb_templateentity_bg", "kd.epm.eb.budget.formplugin.template.TemplateEditPlugin", List.of("app:bg",
                "param:modelId=" + model.getPkValue(), "param:KEY_MODEL_ID=" + model.getPkValue(),
                "param:catalog={\"id\":\"" + catalog.getPkValue() + "\",\"name\":\"\"}", "number=T1", "name=Plan", "dataunit=0",
                "op:confirm=kd.epm.eb.budget.opplugin.template.TemplateEditBaseInfoConfirmOp"));
        // the spreadsheet's JSON as the client sends it: gzip, base64, behind "base64"
        String sheet = "base64" + Base64.getEncoder().encodeToString(GZIPUtils.compress("{\"sheets\":{\"Sheet1\":{\"name\":\"Sheet1\",\"data\":{\"dataTable\":{}}}}}"));

        // The style tab is chosen before btn_save is clicked, and the spreadsheet's actionSave
        // callback, carrying the encoded sheet, follows the click.
        FormView designer = launcher.openForm("eb_multiviewtemplate", "kd.epm.eb.budget.formplugin.template.multiview.MultiViewTemplateProcess",
                List.of("app:bg", "param:KEY_MODEL_ID=" + model.getPkValue(), "param:List_entry=true", "param:template_model=" + dialog.getReturnData(),
                        "tab:tab_view=tab_style", "item:btn_save",
                        "spread:invokePluginMethod={\"invokemethod\":\"actionSave\",\"data\":\"" + sheet + "\"}"));

        // Filtering by model rather than by number means any second template saved under the model
        // breaks the size check below.
        DynamicObjectCollection saved = QueryServiceHelper.query("eb_templateentity_bg", "number,name,templatecatalog",
                new QFilter("model", "=", model.getPkValue()).toArray());
        // Any tip or failure shown by the designer besides the save's success message makes this
        // list differ.
        assertEquals(List.of("success: 保存成功。"), designer.getShown());
        assertEquals(1, saved.size());
        assertEquals("Plan", saved.get(0).getString("name"));
        assertEquals(catalog.getPkValue(), saved.get(0).getLong("templatecatalog"));
    }

    /** A template whose area holds its row (A1) and column (E1, E2) members is copied from the library with them; its number
     * opens the designer on it, whose row/column page (the area selected) moves the org from the columns to the rows;
     * reopened, its cross member page sets a cell's account and org. */
    @Test
    void templateWithAnAreaIsCopiedAndReopened(@TempDir Path dir) throws Exception {
        Models.reset();
        // In the command file, "@entity:number" refers to a saved record by its number and
        // "${@entity:number}" is replaced by its id; user 10001L is entered as a manager of M1.
        StringBuilder lines = new StringBuilder("save epm_model number=M1,shownumber=M1,name=M1,reporttype=4\nsave bos_user id=10001L,number=me,name=Me\n"
                + "save epm_modelperm model=@epm_model:M1,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user\n");
        // Each row gives the dimension number, the infix of its member entity and its leaf
        // members; for example {"Account","account","A1"} saves dimension Account with membermodel
        // epm_accountmembertree, root member Account and leaf A1 with longnumber Account!A1.
        for (String[] dim : new String[][] {{"Entity", "entity", "E1", "E2"}, {"Account", "account", "A1"}, {"Scenario", "scene", "NoScenario"},
                {"Year", "year", "FY2024"}, {"Period", "period", "M_M01"}}) {
            String tree = "save epm_" + dim[1] + "membertree model=@epm_model:M1,dimension=@epm_dimension:" + dim[0];
            lines.append("save epm_dimension model=@epm_model:M1,number=").append(dim[0]).append(",name=").append(dim[0]).append(",shortnumber=")
                    .append(dim[0]).append(",membermodel=epm_").append(dim[1]).append("membertree\n").append(tree).append(",number=").append(dim[0])
                    .append(",name=").append(dim[0]).append(",longnumber=").append(dim[0]).append(",level=1\n");
            // Members start at index 2, after the dimension number and the infix, and go under the
            // root at level 2.
            for (int i = 2; i < dim.length; i++) {
                lines.append(tree).append(",parent=@epm_").append(dim[1]).append("membertree:").append(dim[0]).append(",number=").append(dim[i])
                        .append(",name=").append(dim[i]).append(",longnumber=").append(dim[0]).append('!').append(dim[i]).append(",level=2,isleaf=true\n");
            }
        }
        // The layout holds one area starting at A1 and covering A1:B2; its JSON is stored as both
        // data and rptdata.
        SpreadManager manager = new SpreadManager("Plan", null);
        manager.getAreaManager().addArea(new PositionInfo("A1", "A1:B2"), null, null);
        String sheet = JsonSerializerUtil.toJson(manager);
        // The list command is reused for the copy and both openings by link; the list opens under
        // app:bgm, while the designer and dialogs open under app:bg.
        String list = "form eb_templatelist_bg kd.epm.eb.budget.formplugin.template.TemplateListPlugin app:bgm param:KEY_MODEL_ID=${@epm_model:M1} ";
        String spread = "base64" + Base64.getEncoder().encodeToString(GZIPUtils.compress("{\"sheets\":{\"Plan\":{\"name\":\"Plan\"}}}"));
        // The area entry holds one row member (Account A1) and two column members (Entity E1 and
        // E2). After the copy, the designer's member tab, with rows 0 to 1 and columns 0 to 1
        // selected, opens the row/column page through btn_membsetting.
        lines.append("save eb_templatecatalog_bg model=@epm_model:M1,number=C1,name=C1,parent=0,longnumber=C1,catalogtype=0\n")
                .append("save eb_templateentity_bg model=@epm_model:M1,templatecatalog=@eb_templatecatalog_bg:C1,templatetype=0,group=0L,number=T1,name=Plan,")
                .append("data=").append(sheet).append(",rptdata=").append(sheet).append(",spreadjson=").append(spread)
                .append(",areapositionentry[0].arearange=A1:B2,areapositionentry[0].startposition=A1,areapositionentry[0].rowmembdetail[0].rowdimension=@epm_dimension:Account,")
                .append("areapositionentry[0].rowmembdetail[0].rowmembid=${@epm_accountmembertree:A1},areapositionentry[0].colmembdetail[0].coldimension=")
                .append("@epm_dimension:Entity,areapositionentry[0].colmembdetail[0].colmembid=${@epm_entitymembertree:E1},areapositionentry[0].")
                .append("colmembdetail[1].coldimension=@epm_dimension:Entity,areapositionentry[0].colmembdetail[1].colmembid=${@epm_entitymembertree:E2}\n")
                .append(list).append("select:billlistap=T1 item:barcopy\n").append(list).append("link:number=T1\n")
                .append("form eb_multiviewtemplate kd.epm.eb.budget.formplugin.template.multiview.MultiViewTemplateProcess app:bg tab:tab_view=tab_memb ")
                .append("spread:invokePluginMethod={\"invokemethod\":\"syncroStyle2Model\",\"data\":\"").append(spread).append("\"} ")
                .append("spread:selectedSpread={\"selRows\":[0,1],\"selCols\":[0,1]} item:btn_membsetting\n")
                // on the row/column page the org dropped onto the account leaves no row dimension (refused), then onto the rows
                .append("form eb_template_ranksetting kd.epm.eb.budget.formplugin.template.TemplateRankSettingPlugin app:bg custom:customcontrol.drop=")
                .append("[\"epm_entity\",\"epm_account\"] op:confirm custom:customcontrol.drop=[\"rowpanel\",\"epm_entity\"] op:confirm confirm:change_confirm=Yes\n")
                // reopened, the cross of its cell B2: its members picked on the cross member page, the org left empty first (refused)
                .append(list).append("link:number=T1\nform eb_multiviewtemplate kd.epm.eb.budget.formplugin.template.multiview.MultiViewTemplateProcess app:bg ")
                .append("tab:tab_view=tab_cross spread:invokePluginMethod={\"invokemethod\":\"syncroStyle2Model\",\"data\":\"").append(spread).append("\"} ")
                .append("spread:selectedSpread={\"selRows\":[1],\"selCols\":[1]} item:btn_modifycross\n")
                .append("form eb_template_membsetlist kd.epm.eb.budget.formplugin.template.TemplateMembSetting4SpreadF7Plugin app:bg ")
                .append("epm_accountmembertree=A1 op:confirm epm_entitymembertree=E2 op:confirm");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The command file is written into the temporary directory and run; every view's messages
        // go to the captured stream, prefixed "view <form>".
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("area.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // The copy must succeed, and no command in the whole run may print a failure.
        assertTrue(shown.contains("view eb_templatelist_bg success: 复制成功。") && !shown.contains("failed:"), shown);
        // The designer opened by the link pushed its spreadsheet JSON to the template_spread
        // control.
        assertTrue(shown.contains("view eb_multiviewtemplate control template_spread.setSpreadJson"), shown);
        // The first drop, the org onto the account, is refused with the tip; the second, onto the
        // row panel and then confirmed, returns to the parent.
        assertTrue(shown.contains("view eb_template_ranksetting tip: 行维或列维至少保留1个维度。") && shown.contains("view eb_template_ranksetting returned to parent"), shown);
        // Confirming with the org empty gives the tip; with E2 picked, cell r=1, c=1 (B2) is
        // updated with each member as longnumber|number, joined by ';'.
        assertTrue(shown.contains("view eb_template_membsetlist tip: 存在未选择的成员！")
                && shown.contains("template_spread.updataValue: [[{r=1, c=1, v=[Account!A1|A1;Entity!E2|E2]}]]"), shown);
        // The copy is looked up as T1copy, the number that barcopy gave it, so the area checked is
        // the copy's, not the source's.
        DynamicObject area = BusinessDataServiceHelper.loadSingle("eb_templateentity_bg", "id", new QFilter("number", "=", "T1copy").toArray())
                .getDynamicObjectCollection("areapositionentry").get(0);
        // "A1:B2 1 2" means the copy keeps the range A1:B2, one row member and two column members.
        assertEquals("A1:B2 1 2", area.getString("arearange") + " " + area.getDynamicObjectCollection("rowmembdetail").size() + " "
                + area.getDynamicObjectCollection("colmembdetail").size(), shown);
    }

    /** A template whose sheet holds a whole number (5, in A1) and a yes/no value (true, in B1) outside its area, opened from the
     * library by its number and saved again from the designer, keeps both values in its saved spreadsheet (not 0 and false). */
    @Test
    void cellValuesOfAReopenedTemplateAreKeptOnSave(@TempDir Path dir) throws Exception {
        Models.reset();
        // Here startfy and beginperiod are stored with the model in the command itself, rather
        // than set afterwards.
        StringBuilder lines = new StringBuilder("save epm_model number=M1,shownumber=M1,name=M1,reporttype=4,startfy=28,beginperiod=1\n"
                + "save bos_user id=10001L,number=me,name=Me\nsave epm_modelperm model=@epm_model:M1,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user\n");
        // Only Scenario, Year and Period are made, each with a single leaf under its root.
        for (String[] dim : new String[][] {{"Scenario", "scene", "NoScenario"}, {"Year", "year", "FY2024"}, {"Period", "period", "M_M01"}}) {
            String tree = "save epm_" + dim[1] + "membertree model=@epm_model:M1,dimension=@epm_dimension:" + dim[0];
            lines.append("save epm_dimension model=@epm_model:M1,number=").append(dim[0]).append(",name=").append(dim[0]).append(",shortnumber=")
                    .append(dim[0]).append(",membermodel=epm_").append(dim[1]).append("membertree\n").append(tree).append(",number=").append(dim[0])
                    .append(",name=").append(dim[0]).append(",longnumber=").append(dim[0]).append(",level=1\n").append(tree).append(",parent=@epm_")
                    .append(dim[1]).append("membertree:").append(dim[0]).append(",number=").append(dim[2]).append(",name=").append(dim[2])
                    .append(",longnumber=").append(dim[0]).append('!').append(dim[2]).append(",level=2,isleaf=true\n");
        }
        SpreadManager manager = new SpreadManager("Plan", null);
        // The area covers C3:D4, so A1 and B1 lie outside it.
        manager.getAreaManager().addArea(new PositionInfo("C3", "C3:D4"), null, null);
        // getCell takes row then column: (0, 0) is A1, which holds the whole number 5 through a
        // Variant, and (0, 1) below is B1, set to true.
        manager.getBook().getSheet(0).getCell(0, 0).setCellData(new CellData(new Variant(5)));
        manager.getBook().getSheet(0).getCell(0, 1).setValue(true);
        String sheet = JsonSerializerUtil.toJson(manager);
        // The spreadsheet sent on save has an empty dataTable, so A1 and B1 can only survive from
        // the stored model.
        String spread = "base64" + Base64.getEncoder().encodeToString(GZIPUtils.compress("{\"sheets\":{\"Plan\":{\"name\":\"Plan\",\"data\":{\"dataTable\":{}}}}}"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Catalog, then the template with its area and the layout as data and rptdata, then the
        // list's link to T1, then the designer saving from the style tab.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("values.txt"), lines + String.join("\n",
                "save eb_templatecatalog_bg model=@epm_model:M1,number=C1,name=C1,parent=0,longnumber=C1,catalogtype=0",
                "save eb_templateentity_bg model=@epm_model:M1,templatecatalog=@eb_templatecatalog_bg:C1,templatetype=0,group=0L,number=T1,name=Plan,"
                        + "dataunit=0,areapositionentry[0].arearange=C3:D4,areapositionentry[0].startposition=C3,data=" + sheet + ",rptdata=" + sheet
                        + ",spreadjson=" + spread,
                "form eb_templatelist_bg kd.epm.eb.budget.formplugin.template.TemplateListPlugin app:bgm param:KEY_MODEL_ID=${@epm_model:M1} link:number=T1",
                "form eb_multiviewtemplate kd.epm.eb.budget.formplugin.template.multiview.MultiViewTemplateProcess app:bg tab:tab_view=tab_style item:btn_save "
                        + "spread:invokePluginMethod={\"invokemethod\":\"actionSave\",\"data\":\"" + spread + "\"}")).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("success: 保存成功。") && !shown.contains("failed:"), shown);
        // The template is re-read after the save, since the designer's success message alone does
        // not show what was written.
        String data = QueryServiceHelper.queryOne("eb_templateentity_bg", "data", new QFilter("number", "=", "T1").toArray()).getString("data");
        // The failure message prints the stored JSON from its "book" key onward, where the cell
        // values sit.
        assertTrue(data.contains("[3,\"5\"]") && data.contains("[8,\"true\"]"), data.substring(data.indexOf("\"book\"")));
    }

    /** A template with an area but no stored spreadsheet model, opened from the library by its number, opens in the designer,
     * its model built from the area. */
    @Test
    void templateWithAnAreaButNoStoredModelOpens(@TempDir Path dir) throws Exception {
        Models.reset();
        // Same model, user and manager setup as the previous test.
        StringBuilder lines = new StringBuilder("save epm_model number=M1,shownumber=M1,name=M1,reporttype=4,startfy=28,beginperiod=1\n"
                + "save bos_user id=10001L,number=me,name=Me\nsave epm_modelperm model=@epm_model:M1,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user\n");
        for (String[] dim : new String[][] {{"Scenario", "scene", "NoScenario"}, {"Year", "year", "FY2024"}, {"Period", "period", "M_M01"}}) {
            String tree = "save epm_" + dim[1] + "membertree model=@epm_model:M1,dimension=@epm_dimension:" + dim[0];
            lines.append("save epm_dimension model=@epm_model:M1,number=").append(dim[0]).append(",name=").append(dim[0]).append(",shortnumber=")
                    .append(dim[0]).append(",membermodel=epm_").append(dim[1]).append("membertree\n").append(tree).append(",number=").append(dim[0])
                    .append(",name=").append(dim[0]).append(",longnumber=").append(dim[0]).append(",level=1\n").append(tree).append(",parent=@epm_")
                    .append(dim[1]).append("membertree:").append(dim[0]).append(",number=").append(dim[2]).append(",name=").append(dim[2])
                    .append(",longnumber=").append(dim[0]).append('!').append(dim[2]).append(",level=2,isleaf=true\n");
        }
        String spread = "base64" + Base64.getEncoder().encodeToString(GZIPUtils.compress("{\"sheets\":{\"Plan\":{\"name\":\"Plan\",\"data\":{\"dataTable\":{}}}}}"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The template line gives only spreadjson; without data or rptdata the designer must build
        // its model from the area C3:D4.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("nomodel.txt"), lines + String.join("\n",
                "save eb_templatecatalog_bg model=@epm_model:M1,number=C1,name=C1,parent=0,longnumber=C1,catalogtype=0",
                "save eb_templateentity_bg model=@epm_model:M1,templatecatalog=@eb_templatecatalog_bg:C1,templatetype=0,group=0L,number=T1,name=Plan,"
                        + "dataunit=0,areapositionentry[0].arearange=C3:D4,areapositionentry[0].startposition=C3,spreadjson=" + spread,
                "form eb_templatelist_bg kd.epm.eb.budget.formplugin.template.TemplateListPlugin app:bgm param:KEY_MODEL_ID=${@epm_model:M1} link:number=T1",
                "form eb_multiviewtemplate kd.epm.eb.budget.formplugin.template.multiview.MultiViewTemplateProcess app:bg")).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // Setting the spreadsheet JSON on the control shows that the designer built and sent a
        // model; any printed failure means the open went wrong.
        assertTrue(shown.contains("view eb_multiviewtemplate control template_spread.setSpreadJson") && !shown.contains("failed:"), shown);
    }

    /** In the designer of a new template the user clicks a whole column (the spreadsheet posts its row as -1), then
     * saves the template. */
    @Test
    void wholeColumnClickedInTheDesigner() throws Exception {
        Models.reset();
        // Unlike the first test, Period has a single member here.
        DynamicObject model = Models.model("MV", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}, {"Year", "FY2024"}, {"Period", "M_M01"}});
        model.set("startfy", 28);
        model.set("beginperiod", 1);
        SaveServiceHelper.save(new DynamicObject[] {model});
        DynamicObject catalog = Models.save("eb_templatecatalog_bg", "model", model, "number", "C1", "name", "C1", "parent", 0L, "longnumber", "C1", "catalogtype", "0");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        FormView dialog = launcher.openForm("eb_templateentity_bg", "kd.epm.eb.budget.formplugin.template.TemplateEditPlugin", List.of("app:bg",
                "param:modelId=" + model.getPkValue(), "param:KEY_MODEL_ID=" + model.getPkValue(),
                "param:catalog={\"id\":\"" + catalog.getPkValue() + "\",\"name\":\"\"}", "number=T1", "name=Plan", "dataunit=0",
                "op:confirm=kd.epm.eb.budget.opplugin.template.TemplateEditBaseInfoConfirmOp"));
        String sheet = "base64" + Base64.getEncoder().encodeToString(GZIPUtils.compress("{\"sheets\":{\"Sheet1\":{\"name\":\"Sheet1\",\"data\":{\"dataTable\":{}}}}}"));

        // The column selection, with its row as -1, is posted on the style tab before btn_save;
        // the save then goes through actionSave as in the first test.
        FormView designer = launcher.openForm("eb_multiviewtemplate", "kd.epm.eb.budget.formplugin.template.multiview.MultiViewTemplateProcess",
                List.of("app:bg", "param:KEY_MODEL_ID=" + model.getPkValue(), "param:List_entry=true", "param:template_model=" + dialog.getReturnData(),
                        "tab:tab_view=tab_style", "spread:selectedSpread={\"selRows\":[-1],\"selCols\":[1]}", "item:btn_save",
                        "spread:invokePluginMethod={\"invokemethod\":\"actionSave\",\"data\":\"" + sheet + "\"}"));

        String shown = out.toString(StandardCharsets.UTF_8);
        // Both the whole printed output and the designer's own list are checked, so a failure in
        // any view of this run is caught.
        assertFalse(shown.contains("failed:"), shown);
        assertEquals(List.of("success: 保存成功。"), designer.getShown());
    }
}
