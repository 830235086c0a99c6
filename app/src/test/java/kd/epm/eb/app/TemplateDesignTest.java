package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EventObject;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcess;
import kd.epm.eb.spread.template.BgTemplate;

/** The template list's new template: its base-info dialog (a number taken refused, the dialog stays open) gives the
 * template of the list's model (in its root catalogue, made for the model's catalogue tree) to the designer, where its dimensions are laid out
 * (eb_fixtemplatedimsetting: Metric on the view point, Entity and Account on the rows and columns), its data area set (eb_fixtemplateareasetting:
 * Entity down its rows, Account across) and the members picked in its header cells, whose save (btn_save, then the spreadsheet's JSON sent back)
 * stores it in eb_templateentity (its metric style page and its float setting's member picker then give their picks back); the list shows
 * it and its number opens the designer on the saved layout and members. */
class TemplateDesignTest {

    @Test
    void newTemplateFromTheListIsDesignedAndSaved() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("TP", "4", new String[][] {{"Entity", "E1", "E2"}, {"Account", "A1", "A2"}, {"Metric", "M1"}});
        Models.dataset(model, "D1", "Entity", "Account", "Metric");
        Models.save("eb_templateentity", "model", model, "number", "T0", "name", "Old");
        String list = "form eb_templatelist kd.epm.eb.formplugin.template.BgTemplateListPlugin app:eb model=TP ";
        String designer = "form eb_fixtemplate kd.epm.eb.formplugin.template.templateview.FixTemplateProcess";
        Path file = Files.createTempFile("j20", ".txt");
        Files.writeString(file, String.join("\n", "save epm_metricmembertree model=@epm_model:TP,dimension=@epm_dimension:Metric,parent="
                + "@epm_metricmembertree:Metric,number=M2,name=Rate,longnumber=Metric!M2,level=2,isleaf=true,datatype=5,decimalnum=4",
                list + "item:btn_addcustomtemplate",
                "form eb_templateentity kd.epm.eb.formplugin.template.DynamicTemplateEdit number=T0 name=Plan dataset=D1 op:confirm click:bar_save",
                "on eb_templateentity number=T1 click:bar_save",
                designer + " spread:selectedSpread={\"selRows\":[0,1,2],\"selCols\":[0,1,2]} item:btn_areasetting item:btn_dimsetting",
                "form eb_fixtemplatedimsetting kd.epm.eb.formplugin.template.FixTemplateDimSettingPlugin entryentity[2].position=0 click:btn_ok",
                "on eb_fixtemplatedimsetting entryentity[2].members=M1 click:btn_ok",
                "on eb_fixtemplate item:btn_areasetting", "form eb_fixtemplateareasetting kd.epm.eb.formplugin.template.FixTemplateAreaSettingPlugin area= click:btn_ok",
                "on eb_fixtemplateareasetting area=A1:C3 entryentity[1].position=1 click:btn_ok",
                "on eb_fixtemplate spread:selectedSpread={\"selRows\":[1],\"selCols\":[0]} closed:cellF7=selected:epm_entitymembertree:E1;E2",
                "on eb_fixtemplate spread:selectedSpread={\"selRows\":[0],\"selCols\":[1]} closed:cellF7=selected:epm_accountmembertree:A1;A2",
                "on eb_fixtemplate item:btn_save spread:invokePluginMethod={\"invokemethod\":\"saveSpreadJson\",\"data\":\"{\\\"sheets\\\":{\\\"Sheet1\\\":{}}}\"}",
                // the metric style page returns its metrics' formats; the float setting's picker returns the members ticked in its tree
                "on eb_fixtemplate item:btn_metriccellstyle", "form eb_metriccellstyle kd.epm.eb.formplugin.template.BgMetricStyleSettingPlugin click:btn_confirm",
                "on eb_fixtemplate item:btn_floatsetting", "form eb_floatsetting kd.epm.eb.formplugin.template.BgFloatSettingPlugin item:addtotalpartition "
                + "op:newentry=newentry:entryentity entryentity[0].floatrange=A2:D2 cell:entryentity=0:dim0", "form eb_memberf8_template kd.epm.eb.formplugin."
                + "memberf7.newf7.MemberRangeF7,kd.epm.eb.formplugin.memberf7.newf7.MemberFloatF7 check:lefttree=${@epm_entitymembertree:E1};${@epm_entitymembertree:E2} "
                + "click:btn_sure", "on eb_floatsetting cell:entryentity=0:totalrowsortrule",
                list + "link:number=T1", designer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(file.toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("failed: kd.bos.exception.KDBizException: 同一体系下已经存在编码为‘T0’的模板!"), shown);
        assertTrue(shown.contains("view eb_fixtemplate success: 保存成功。"), shown);
        // the area setting is refused until the dimensions are laid out; the layout page refuses Metric on the view point without a member
        assertTrue(shown.contains("view eb_fixtemplate error: 请先进行维度布局设置。"), shown);
        assertTrue(shown.contains("view eb_fixtemplatedimsetting error: 维度“Metric”在视角上，请录入它的一个成员。"), shown);
        assertTrue(shown.contains("view eb_fixtemplate form opened: eb_fixtemplateareasetting {area=A1:C3"), shown);
        assertTrue(shown.contains("view eb_fixtemplateareasetting error: 请输入正确的单元格范围。"), shown);
        assertTrue(shown.contains("view eb_metriccellstyle returned to parent") && shown.contains("dim0=浮动成员：E1,E2}")
                && shown.contains("view eb_floatsetting form opened: eb_fixtemplate_rowsort {dimNumbers=[\"Entity\"]"), shown);
        DynamicObject saved = QueryServiceHelper.queryOne("eb_templateentity", "number,name,data,spreadserial,templatetype,templatecatalog.number",
                new QFilter("model", "=", model.getPkValue()).and(new QFilter("number", "=", "T1")).toArray());
        assertEquals("Plan", saved.getString("name"));
        assertEquals("root", saved.getString("templatecatalog.number"));
        assertEquals("4", saved.getString("templatetype"));
        assertEquals("{\"sheets\":{\"Sheet1\":{}}}", saved.getString("spreadserial"));
        assertTrue(saved.getString("data").startsWith("{\"viewentry\":[{\"dimnum\":\"Metric\",\"dimmemnum\":\"M1\"}],\"rowcolDims\":[\"Entity\",\"Account\"],"
                + "\"areaRanges\":[{\"areaRange\":\"A1:D4\",\"startPosition\":\"0:0\",\"rowdims\":[\"Entity\"],\"coldims\":[\"Account\"]"), saved.getString("data"));
        String reopened = shown.substring(shown.lastIndexOf("> " + designer));
        assertTrue(reopened.contains("template_spread.setSpreadJson: [{\"sheets\":{\"Sheet1\":{}}}]")
                && reopened.contains("updataValue: [[{r=0, c=1, v=A1}, {r=0, c=2, v=A2}, {r=1, c=0, v=E1}, {r=2, c=0, v=E2}]]"), reopened);
    }

    /** When the save of a new template fails inside its transaction (its data set was deleted meanwhile), nothing of it is stored. */
    @Test
    void aFailedSaveStoresNothing() {
        Models.reset();
        DynamicObject model = Models.model("TP", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject business = Models.save("eb_businessmodel", "model", model, "number", "B1", "name", "B1");
        DynamicObject dataset = Models.save("eb_dataset", "model", model, "number", "D1", "name", "D1", "businessmodel", business);
        BgTemplate info = new BgTemplate();
        info.setDatasetID((Long) dataset.getPkValue());
        info.setModelID((Long) model.getPkValue());
        info.setNumber("T1");
        info.setName("T1");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_fixtemplate");
        parameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(info));
        FormView view = new FormView(parameter);
        FixTemplateProcess plugin = new FixTemplateProcess();
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        plugin.itemClick(new ItemClickEvent(view, "btn_save", "btn_save"));
        // before the spreadsheet's JSON comes back, the data set is deleted
        DeleteServiceHelper.delete("eb_dataset", new QFilter("id", "=", dataset.getPkValue()).toArray());

        assertThrows(RuntimeException.class, () -> plugin.saveSpreadJson(Map.of("data", "{\"sheets\":{}}")));
        assertEquals(0, QueryServiceHelper.query("eb_templateentity", "id", new QFilter("model", "=", model.getPkValue()).toArray()).size());
    }

    /** A data area set on A1:C3 (its headers widen it to A1:D4) is deleted with the delete-area button: the whole area,
     * its last row and column too, is unlocked. */
    @Test
    void deletedAreaIsUnlockedToItsLastRowAndColumn() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("TP", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}});
        Models.dataset(model, "D1", "Entity", "Account");
        Path file = Files.createTempFile("j20", ".txt");
        Files.writeString(file, String.join("\n", "form eb_templatelist kd.epm.eb.formplugin.template.BgTemplateListPlugin app:eb model=TP item:btn_addcustomtemplate",
                "form eb_templateentity kd.epm.eb.formplugin.template.DynamicTemplateEdit number=T1 name=Plan dataset=D1 op:confirm click:bar_save",
                "form eb_fixtemplate kd.epm.eb.formplugin.template.templateview.FixTemplateProcess spread:selectedSpread={\"selRows\":[0,1,2],\"selCols\":[0,1,2]} "
                        + "item:btn_dimsetting",
                "form eb_fixtemplatedimsetting kd.epm.eb.formplugin.template.FixTemplateDimSettingPlugin click:btn_ok", "on eb_fixtemplate item:btn_areasetting",
                "form eb_fixtemplateareasetting kd.epm.eb.formplugin.template.FixTemplateAreaSettingPlugin area=A1:C3 entryentity[1].position=1 click:btn_ok",
                "on eb_fixtemplate spread:selectedSpread={\"selRows\":[1],\"selCols\":[1]} item:btn_deletearea confirm:btn_deletearea_callback=Yes"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(file.toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("confirm: 是否确定删除数据区域A1:D4？") && shown.contains("template_spread.unlockCell: [[r:0 c:0 rc:4 cc:4]]"), shown);
    }
}
