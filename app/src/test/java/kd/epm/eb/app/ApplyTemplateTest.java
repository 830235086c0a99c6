/*
 * Each test builds a command script (model, business model, dimensions and members, data set, then
 * form actions on the apply template), writes it to a temporary file and runs it through Launcher.
 * Launcher prints what the forms and operations do into a captured UTF-8 stream. Assertions check
 * that text for expected messages and for no "failed:" line. Where a template is saved, they also
 * read the stored eb_applytemplate row through QueryServiceHelper to check its status and its
 * column JSON. Models.reset is called first in every test that runs a script.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** An apply template (its row dimensions Entity and Account, an org, an account and an amount column) is published from its
 * form: its org column is renamed on the column page (its must-input box unset), the publish saves it through the form's save with
 * the entity's save plug-in, which keeps its entry table, and it reopens. */
class ApplyTemplateTest {

    @Test
    void publishedTemplateKeepsItsEntryTableAndReopens(@TempDir Path dir) throws Exception {
        Models.reset();
        // The model AT and its business model BM1 come first because every later line names them
        // through the @entity:number form.
        StringBuilder lines = new StringBuilder("save epm_model number=AT,shownumber=AT,name=AT,reporttype=4\nsave eb_businessmodel model=@epm_model:AT,number=BM1,name=BM1\n");
        String layout = "", columns = "";
        // Each row holds the dimension number, the infix of its member tree entity, its leaf
        // member and the column title. For example {"Entity","entity","E1","Org"} gives the tree
        // epm_entitymembertree with root Entity and leaf E1 of long number Entity!E1, and a column
        // titled Org with key h_entity.
        for (String[] dim : new String[][] {{"Entity", "entity", "E1", "Org"}, {"Account", "account", "A1", "Account"}}) {
            String tree = "save epm_" + dim[1] + "membertree model=@epm_model:AT,dimension=@epm_dimension:" + dim[0];
            // Three script lines per dimension: the dimension, its root member at level 1, and the
            // leaf at level 2, whose parent is found by the root's number, so the root line must
            // come before it.
            lines.append("save epm_dimension model=@epm_model:AT,number=").append(dim[0]).append(",name=").append(dim[0]).append(",shortnumber=").append(dim[0])
                    .append(",membermodel=epm_").append(dim[1]).append("membertree\n").append(tree).append(",number=").append(dim[0]).append(",name=")
                    .append(dim[0]).append(",longnumber=").append(dim[0]).append(",level=1\n").append(tree).append(",parent=@epm_").append(dim[1])
                    .append("membertree:").append(dim[0]).append(",number=").append(dim[2]).append(",name=").append(dim[2]).append(",longnumber=").append(dim[0]).append('!').append(dim[2]).append(",level=2,isleaf=true\n");
            // Builds the row entries of cachedata_tag: a comma is added only before the second
            // entry, whose key becomes row2; the first is row1, and both sit on panel3.
            layout += (layout.isEmpty() ? "" : ",") + "{\"key\":\"row" + (layout.isEmpty() ? 1 : 2) + "\",\"panel\":\"panel3\",\"flag\":\"" + dim[0]
                    + "\",\"sign\":\"epm_" + dim[1] + "membertree\",\"dimensionId\":\"${@epm_dimension:" + dim[0] + "}\",\"dimensionNumber\":\"" + dim[0] + "\"}";
            // One DimensionColumn per dimension, each ending in a comma because the measure column
            // is appended after them; each has a single member range of scope "10" naming its
            // leaf.
            columns += "{\"@type\":\"DimensionColumn\",\"bussinessModelId\":${@eb_dataset:DS1},\"showOptionEnum\":\"Name\",\"dimensionMemberRanges\":[{\"id\":\"${@epm_"
                    + dim[1] + "membertree:" + dim[2] + "}\",\"number\":\"" + dim[2] + "\",\"scope\":\"10\"}],\"dimensionId\":${@epm_dimension:" + dim[0] + "},\"dimNumber\":\"" + dim[0] + "\",\"title\":\"" + dim[3]
                    + "\",\"key\":\"h_" + dim[1] + "\",\"type\":\"Dimension\",\"fieldtype\":\"BaseDataField\",\"BaseEntityId\":\"epm_" + dim[1]
                    + "membertree\",\"category\":\"h\"},";
        }
        // The same command is used twice: first to open the saved template T1.A for editing, then
        // again after publishing, to check it reopens.
        String form = "bill eb_applytemplate kd.epm.eb.formplugin.template.ApplyTemplateEditPlugin,kd.epm.eb.formplugin.template.ApplyDialogTemplateEditPlugin "
                + "param:KEY_MODEL_ID=${@epm_model:AT} pk:T1.A";
        // The template is saved through ApplyDialogTemplateSaveOp with templatestatus 0 and an
        // empty mainentryentity. The form then picks row 0's h_entity cell and opens the column
        // page with main_editcol, where the title is set to Company and confirmed. Publishing and
        // reopening follow.
        lines.append("save eb_dataset model=@epm_model:AT,number=DS1,name=DS1,businessmodel=@eb_businessmodel:BM1").append(",entryentity[0].datasetdim=@epm_dimension:Entity,entryentity[1].datasetdim=@epm_dimension:Account\n")
                .append("op kd.epm.eb.opplugin.applytemplate.ApplyDialogTemplateSaveOp save eb_applytemplate number=T1.A,name=Apply,model=@epm_model:AT,")
                .append("dataset=@eb_dataset:DS1,templatestatus=0,cachedata_tag=[").append(layout).append("],entrycfgjson_tag={\"columns\":[").append(columns)
                .append("{\"@type\":\"MeasureColumn\",\"title\":\"Amount\",\"key\":\"h_amount\",\"type\":\"Measure\",\"fieldtype\":\"NumberField\",")
                .append("\"category\":\"h\",\"scale\":2}],\"entityinfomap\":{\"mainentryentity\":\"\"}}\n").append(form)
                .append(" cell:mainentryentity=0:h_entity item:main_editcol\nform eb_formcolumn_setting kd.epm.eb.formplugin.applytemplate.FormColumnSettingPlugin title=Company op:ok\n")
                .append("on eb_applytemplate op:bar_publish\n").append(form);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The PrintStream flushes on each write and uses UTF-8, so the Chinese messages can be
        // matched in the captured bytes.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("apply.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // Needs the save operation to have run, the view's publish success message, and no failure
        // line anywhere in the output.
        assertTrue(shown.contains("operation invoked: save") && shown.contains("view eb_applytemplate success: 发布成功。") && !shown.contains("failed:"), shown);
        DynamicObject saved = QueryServiceHelper.queryOne("eb_applytemplate", "templatestatus,entrycfgjson_tag", new QFilter[] {new QFilter("number", "=", "T1.A")});
        // A status of "1" shows the publish took effect, since the script saved the template with
        // 0.
        assertEquals("1", saved.getString("templatestatus"), shown);
        // The saved mainentryentity was empty, so a t_eb_ape_ prefix shows an entry table was
        // assigned on save; the Company title shows the column page's edit was kept.
        assertTrue(saved.getString("entrycfgjson_tag").contains("\"mainentryentity\":\"t_eb_ape_") && saved.getString("entrycfgjson_tag").contains("\"title\":\"Company\""),
                saved.getString("entrycfgjson_tag"));
    }

    /** A new template from the empty form: publishing it unsaved is refused (save it first), its columns are added on the
     * column page (Entity and Account with a member each, the amount with its Metric member, refused without it), then it
     * is saved and published. */
    @Test
    void newTemplateIsPublishedFromItsColumnPages(@TempDir Path dir) throws Exception {
        Models.reset();
        List<String> lines = new ArrayList<>(List.of("save epm_model number=AT,shownumber=AT,name=AT,reporttype=4",
                "save eb_businessmodel model=@epm_model:AT,number=BM1,name=BM1"));
        // The third dimension, Metric, holds the Amount member that the amount column needs later.
        String[][] dims = {{"Entity", "entity", "E1"}, {"Account", "account", "A1"}, {"Metric", "metric", "Amount"}};
        // set gathers the data set's dimension entries; column is the prefix shared by every
        // column-page command.
        String set = "save eb_dataset model=@epm_model:AT,number=DS1,name=DS1,businessmodel=@eb_businessmodel:BM1", column = "form eb_formcolumn_setting "
                + "kd.epm.eb.formplugin.applytemplate.FormColumnSettingPlugin ";
        // The index d gives the entry position, so the data set's entries 0, 1 and 2 are Entity,
        // Account and Metric.
        for (int d = 0; d < dims.length; d++) {
            String[] dim = dims[d];
            lines.add("save epm_dimension model=@epm_model:AT,number=" + dim[0] + ",name=" + dim[0] + ",shortnumber=" + dim[0] + ",membermodel=epm_" + dim[1] + "membertree");
            lines.add("save epm_" + dim[1] + "membertree model=@epm_model:AT,dimension=@epm_dimension:" + dim[0] + ",number=" + dim[0] + ",name=" + dim[0]
                    + ",longnumber=" + dim[0] + ",level=1");
            set += ",entryentity[" + d + "].datasetdim=@epm_dimension:" + dim[0];
        }
        // The data set is saved after the dimensions and their roots but before the leaves,
        // because each leaf line names @eb_dataset:DS1.
        lines.add(set);
        for (String[] dim : dims) {
            lines.add("save epm_" + dim[1] + "membertree model=@epm_model:AT,dimension=@epm_dimension:" + dim[0] + ",parent=@epm_" + dim[1] + "membertree:" + dim[0]
                    + ",number=" + dim[2] + ",name=" + dim[2] + ",longnumber=" + dim[0] + "!" + dim[2] + ",level=2,isleaf=true,datatype=1,dataset=@eb_dataset:DS1");
        }
        // The template has no pk, so bar_publish runs before any save (the refusal asserted
        // later); main_addcol then opens the first column page.
        lines.add("bill eb_applytemplate kd.epm.eb.formplugin.template.ApplyTemplateEditPlugin,kd.epm.eb.formplugin.template.ApplyDialogTemplateEditPlugin"
                + " param:KEY_MODEL_ID=${@epm_model:AT} number=T2.A name=New dataset=DS1 op:bar_publish item:main_addcol");
        // Only Entity and Account become dimension columns. After each confirm, main_addcol opens
        // the next page, so the last one opened is the page the amount column uses.
        for (String[] dim : new String[][] {dims[0], dims[1]}) {
            // The member picker's close returns one member of scope "10" with pid "0", found
            // through the leaf's id.
            lines.add(column + "title=" + dim[0] + " displayoption=0 dimensionid=" + dim[0] + " click:dimensionmemberrangeid closed:dimensionmemberrangeid=[{\"memberid\":"
                    + "\"${@epm_" + dim[1] + "membertree:" + dim[2] + "}\",\"scope\":\"10\",\"number\":\"" + dim[2] + "\",\"name\":\"" + dim[2] + "\",\"pid\":\"0\"}] op:ok");
            lines.add("on eb_applytemplate item:main_addcol");
        }
        // The first op:ok, with no Metric member yet, is refused. Choosing Amount from
        // epm_metricmembertree on entry row 0 lets the second op:ok through.
        lines.add(column + "type=2 title=Amount op:ok row:entryentity=0 click:e_dimensionmembertext closed:datatoDiss=selected:epm_metricmembertree:Amount op:ok");
        lines.add("on eb_applytemplate op:save op:bar_publish");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("new.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // All three messages must appear: the refusal to publish unsaved, the missing-Metric
        // refusal and the publish success.
        assertTrue(shown.contains("tip: 请先保存单据。") && shown.contains("数据对应维度中，Metric不能为空。") && shown.contains("success: 发布成功。"), shown);
        DynamicObject saved = QueryServiceHelper.queryOne("eb_applytemplate", "templatestatus,entrycfgjson_tag", new QFilter[] {new QFilter("number", "=", "T2.A")});
        assertEquals("1", saved.getString("templatestatus"), shown);
        assertTrue(saved.getString("entrycfgjson_tag").contains("\"title\":\"Account\""), saved.getString("entrycfgjson_tag"));
    }

    /** A calculated column whose formula nests brackets, "(2*(1+3))", is added on the column page and returned to the template. */
    @Test
    void calculatedColumnWithNestedBracketsIsAdded(@TempDir Path dir) throws Exception {
        Models.reset();
        // Only the Entity dimension exists, with no members. The type 6 page receives the formula
        // through the custom control's backAllItem value.
        List<String> lines = List.of("save epm_model number=AT,shownumber=AT,name=AT,reporttype=4",
                "save eb_businessmodel model=@epm_model:AT,number=BM1,name=BM1",
                "save epm_dimension model=@epm_model:AT,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree",
                "save eb_dataset model=@epm_model:AT,number=DS1,name=DS1,businessmodel=@eb_businessmodel:BM1,entryentity[0].datasetdim=@epm_dimension:Entity",
                "bill eb_applytemplate kd.epm.eb.formplugin.template.ApplyTemplateEditPlugin,kd.epm.eb.formplugin.template.ApplyDialogTemplateEditPlugin"
                        + " param:KEY_MODEL_ID=${@epm_model:AT} number=T3.A name=Calc dataset=DS1 item:main_addcol",
                "form eb_formcolumn_setting kd.epm.eb.formplugin.applytemplate.FormColumnSettingPlugin type=6 title=Total op:ok custom:customcontrolap.backAllItem=(2*(1+3))");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("calc.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // The JSON returned to the template must start with a CalculateColumn and keep the whole
        // formula, inner brackets included.
        assertTrue(shown.contains("returned to parent: {\"columns\":[{\"@type\":\"CalculateColumn\"") && shown.contains("\"formula\":\"(2*(1+3))\"")
                && !shown.contains("failed:"), shown);
    }

    /** A data set with a custom dimension whose name holds an underscore, "Cost_Center", is chosen on a new template: the
     * dimension gets its default member, the one named "不区分…". */
    @Test
    void customDimensionWithUnderscoreInItsNameGetsItsDefaultMember(@TempDir Path dir) throws Exception {
        Models.reset();
        // CC's member tree is the user-defined one; its only leaf is CCNone under the root CC. The
        // script only opens a new template on DS1 and opens no column page.
        List<String> lines = List.of("save epm_model number=AT,shownumber=AT,name=AT,reporttype=4",
                "save eb_businessmodel model=@epm_model:AT,number=BM1,name=BM1",
                "save epm_dimension model=@epm_model:AT,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree",
                "save epm_dimension model=@epm_model:AT,number=CC,name=Cost_Center,shortnumber=CC,membermodel=epm_userdefinedmembertree",
                "save epm_userdefinedmembertree model=@epm_model:AT,dimension=@epm_dimension:CC,number=CC,name=Cost_Center,longnumber=CC,level=1",
                "save epm_userdefinedmembertree model=@epm_model:AT,dimension=@epm_dimension:CC,parent=@epm_userdefinedmembertree:CC,number=CCNone,"
                        + "name=不区分成本中心,longnumber=CC!CCNone,level=2,isleaf=true",
                "save eb_dataset model=@epm_model:AT,number=DS1,name=DS1,businessmodel=@eb_businessmodel:BM1,entryentity[0].datasetdim=@epm_dimension:Entity,"
                        + "entryentity[1].datasetdim=@epm_dimension:CC",
                "bill eb_applytemplate kd.epm.eb.formplugin.template.ApplyTemplateEditPlugin,kd.epm.eb.formplugin.template.ApplyDialogTemplateEditPlugin"
                        + " param:KEY_MODEL_ID=${@epm_model:AT} number=T4.A name=Custom dataset=DS1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("custom.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // The (?s) flag lets . cross line breaks, so the default member's name may follow any hid
        // field with a numeric suffix anywhere in the output.
        assertTrue(shown.matches("(?s).*hid\\d+=不区分成本中心.*") && !shown.contains("failed:"), shown);
    }
}
