/*
 * Each test builds a model with its template, opens a report form on it, types a value into cell
 * B2, saves, and reads the cube back through the OlapService get service. The first three tests
 * assemble the template in memory: a fixed one from a MultiAreaSetting, or a dynamic one from row
 * and column partitions. They pass it to open as the serialized base info and layout JSON, then
 * check the result with saved. The workbench test instead drives scripted forms through a Launcher
 * and checks its printed output, the stored note and the cube. Two partition helpers exist: one
 * takes fixed ids, the other looks ids up by number, which works only once the Launcher's model
 * script has saved those rows.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.io.TempDir;
import java.nio.file.Path;
import java.nio.file.Files;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * A value filled into a fixed or a dynamic report is saved to the cube; a note saved on a cell of the report being filled is
 * kept with the report, its model and the cell's members, and shown on the cell; a note with neither remark nor attachment is refused.
 */
class ReportFillTest {

    /** A value typed into a fixed report's cell on a saved template is written to the cube by the save button. */
    @Test
    void filledFixedReportIsSavedToTheCube() {
        Models.reset();
        // The pairs name each dimension and its member; the same three dimensions make up the
        // dataset, and saved filters the cube on exactly E1, A1 and M1.
        DynamicObject model = Models.model("RF", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}, {"Metric", "M1"}});
        Long modelId = (Long) model.getPkValue();
        // The dataset's id goes into the template's base info and into the cube query in saved, so
        // both read and write the same dataset.
        kd.epm.eb.common.cache.impl.Dataset dataset = Models.dataset(model, "RF", "Entity", "Account", "Metric");
        // one area A1:B2: Entity E1 over the column, Account A1 down the row, the value at B2
        MultiAreaSetting area = new MultiAreaSetting();
        // The area covers A1:B2, with column headers across row 1 and row headers down column A,
        // which leaves B2 as the one data cell.
        area.setAreaRange("A1:B2");
        area.setStartPosition("1:1");
        area.setRowdims(List.of("Account"));
        area.setColdims(List.of("Entity"));
        area.setRowHeaders(List.of(new HeaderInfo("Dimension", "Account")));
        area.setColHeaders(List.of(new HeaderInfo("Dimension", "Entity")));
        // getECell takes row then column, counted from 0: (0, 1) is B1, which holds the column
        // member E1, and (1, 0) is A2, which holds the row member A1.
        member(area.getAreaSheet().getECell(0, 1), "E1");
        member(area.getAreaSheet().getECell(1, 0), "A1");
        FixTemplateModel design = new FixTemplateModel();
        design.setModelId(modelId);
        design.setRowcolDims(List.of("Account", "Entity"));
        design.addAreaRange(area);
        DefaultViewPointDimensionEntry metric = new DefaultViewPointDimensionEntry();
        // Metric is a page dimension fixed to M1; its ids follow the pattern of the fixed-id
        // partition helper, dimension 3 and member 3*10+1 = 31.
        metric.setDimension(new DefaultDimension(3L, "Metric", "Metric", 3));
        metric.setMember(new DefaultDimMember(31L, "M1", "M1", 10, true));
        design.addViewpointmembentry(metric);
        BgTemplate info = new BgTemplate();
        // The dataset and model ids tie the template to the cube that saved later queries; the
        // number T1 is how the saved template is found again.
        info.setDatasetID(dataset.getId());
        info.setModelID(modelId);
        info.setNumber("T1");
        info.setName("T1");
        info.setDataunit("0");
        // The designer opens with the two params and then runs its actions in order: the save
        // button, followed by the spread's saveSpreadJson call with an empty sheets object.
        open("eb_fixtemplate", "kd.epm.eb.formplugin.template.templateview.FixTemplateProcess", info, FixtemplateSerializerUtil.toJson(design),
                "item:btn_save", "spread:invokePluginMethod={\"invokemethod\":\"saveSpreadJson\",\"data\":\"{\\\"sheets\\\":{}}\"}");

        // The report is opened on the template as the designer stored it, read back by its number,
        // not on the in-memory design built above.
        long templateId = QueryServiceHelper.queryOne("eb_templateentity", "id", new QFilter("number", "=", "T1").toArray()).getLong("id");
        // The helper returns a pair whose left side is the stored template model; that model is
        // serialized again as the report's layout.
        ITemplateModel saved = TemplateModelHelper.getTemplateModel(String.valueOf(templateId)).getLeft();
        FormView report = open("eb_reportprocess", "kd.epm.eb.formplugin.report.reportview.FixReportProcess", saved.getTemplateBaseInfo(),
                FixtemplateSerializerUtil.toJson(saved), typeInB2(120), "item:btn_save");
        // The expected text is built by saved: the cell's member numbers in Entity, Account,
        // Metric order, then the stored value.
        assertEquals("[E1, A1, M1] 120", saved(report, modelId, dataset.getId()));
    }

    /** A value typed into a dynamic report's cell (Account down the rows, Entity across the columns) is written to the cube by the save button. */
    @Test
    void filledDynamicReportIsSavedToTheCube() {
        Models.reset();
        DynamicObject model = Models.model("RD", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}, {"Metric", "M1"}});
        Long modelId = (Long) model.getPkValue();
        kd.epm.eb.common.cache.impl.Dataset dataset = Models.dataset(model, "RD", "Entity", "Account", "Metric");
        BgTemplate info = new BgTemplate();
        info.setDatasetID(dataset.getId());
        info.setModelID(modelId);
        // The template type is the number of the DYNAMIC enum entry parsed to an int, so it
        // follows the enum rather than a literal.
        info.setTemplatetype(Integer.parseInt(BgTemplateTypeEnum.DYNAMIC.getNumber()));
        info.setNumber("T2");
        info.setName("T2");
        info.setDataunit("0");
        DefaultTemplateModel design = new DefaultTemplateModel();
        design.setTemplateBaseInfo(info);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        partitions.setPartitionInfo(new PartitionInfo("A1", "A1:B2"));
        // With fixed ids, Account becomes dimension 2 with member A1 of id 21, and Entity becomes
        // dimension 1 with member E1 of id 11.
        partitions.getRowPartition().add(partition("Account", 2L, "A1"));
        partitions.getColPartition().add(partition("Entity", 1L, "E1"));
        design.setPartitionSetting(partitions);
        design.getAreaRangeEntry().addRowdimension(new DefaultDimension(2L, "Account", "Account", 2));
        design.getAreaRangeEntry().addColdimension(new DefaultDimension(1L, "Entity", "Entity", 1));
        DefaultViewPointDimensionEntry metric = new DefaultViewPointDimensionEntry();
        metric.setDimension(new DefaultDimension(3L, "Metric", "Metric", 3));
        // Unlike the fixed test, the metric member's id comes from the model cache for M1, so it
        // matches whatever id the model gave it.
        metric.setMember(new DefaultDimMember(ModelCacheContext.getOrCreate(modelId).getMember("Metric", "M1").getId(), "M1", "M1", 10, true));
        design.addViewpointmembentry(metric);

        // No designer step here: the report opens directly on the design's JSON, and its save
        // button writes B2.
        FormView report = open("eb_reportprocess", "kd.epm.eb.formplugin.report.reportview.DynamicReportProcess", info,
                TemplateModelJSONUtil.toJSONString(design), typeInB2(75), "item:btn_save");
        // 75 typed into B2 must come back as the only cell of E1, A1, M1.
        assertEquals("[E1, A1, M1] 75", saved(report, modelId, dataset.getId()));
    }

    /** A value typed into a dynamic report is saved to the cube when the user confirms (OK) the prompt to save before changing a page member. */
    @Test
    void dynamicReportSavedOnConfirmBeforePageMemberChange() {
        // The setup repeats the dynamic test's model, dataset and layout, so only the action after
        // typing differs.
        Models.reset();
        DynamicObject model = Models.model("RD", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}, {"Metric", "M1"}});
        Long modelId = (Long) model.getPkValue();
        kd.epm.eb.common.cache.impl.Dataset dataset = Models.dataset(model, "RD", "Entity", "Account", "Metric");
        BgTemplate info = new BgTemplate();
        info.setDatasetID(dataset.getId());
        info.setModelID(modelId);
        info.setTemplatetype(Integer.parseInt(BgTemplateTypeEnum.DYNAMIC.getNumber()));
        info.setNumber("T2");
        info.setName("T2");
        info.setDataunit("0");
        DefaultTemplateModel design = new DefaultTemplateModel();
        design.setTemplateBaseInfo(info);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        partitions.setPartitionInfo(new PartitionInfo("A1", "A1:B2"));
        partitions.getRowPartition().add(partition("Account", 2L, "A1"));
        partitions.getColPartition().add(partition("Entity", 1L, "E1"));
        design.setPartitionSetting(partitions);
        design.getAreaRangeEntry().addRowdimension(new DefaultDimension(2L, "Account", "Account", 2));
        design.getAreaRangeEntry().addColdimension(new DefaultDimension(1L, "Entity", "Entity", 1));
        DefaultViewPointDimensionEntry metric = new DefaultViewPointDimensionEntry();
        metric.setDimension(new DefaultDimension(3L, "Metric", "Metric", 3));
        metric.setMember(new DefaultDimMember(ModelCacheContext.getOrCreate(modelId).getMember("Metric", "M1").getId(), "M1", "M1", 10, true));
        design.addViewpointmembentry(metric);

        // No save button is pressed; the only action after typing is the save-before-change prompt
        // for the metric page member answered OK. The cube holding 80 therefore shows that this
        // confirmation path writes the value.
        FormView report = open("eb_reportprocess", "kd.epm.eb.formplugin.report.reportview.DynamicReportProcess", info,
                TemplateModelJSONUtil.toJSONString(design), typeInB2(80), "confirm:viewdimchange_ebf7_metric=OK");
        assertEquals("[E1, A1, M1] 80", saved(report, modelId, dataset.getId()));
    }

    /** From the report-preparation workbench: the scheme allocating T1 to E1 released makes the report, the org clicked, the
     * report's link opens it in a tab, and the value typed and saved is in the cube; a note on the cell, refused empty, is saved on the
     * report and shown on the cell. */
    @Test
    void reportOpenedFromTheWorkbenchIsSavedToTheCube(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The Launcher prints each form's messages and control calls to out; the assertions search
        // that text.
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        // The model script adds a datasource, model TK, user admin with model permission, six
        // dimensions, dataset D1 over Entity, Account and Metric, the org view OV, and a root
        // catalog. The ",datatype=1" is appended to the last line of dimension's result, so it
        // lands on the Amount member row.
        launcher.runFile(Files.writeString(dir.resolve("model.txt"), String.join("\n",
                "save epm_datasource number=DS,name=DS,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=TK,shownumber=TK,name=TK,reporttype=4,datasource=DS",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:TK,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1",
                dimension("Entity", "epm_entitymembertree", 0, "E1"), dimension("Account", "epm_accountmembertree", 1, "A1"),
                dimension("Metric", "epm_metricmembertree", 2, "Amount") + ",datatype=1", dimension("BudgetPeriod", "epm_bperiodmembertree", 3, "FY2024"),
                dimension("Version", "epm_versionmembertree", 4, "V1"), dimension("DataType", "epm_datatypemembertree", 5, "Budget"),
                "save eb_businessmodel model=@epm_model:TK,number=B1,name=B1",
                "save eb_dataset model=@epm_model:TK,number=D1,name=D1,businessmodel=@eb_businessmodel:B1,entryentity[0].datasetdim=@epm_dimension:Entity,"
                        + "entryentity[1].datasetdim=@epm_dimension:Account,entryentity[2].datasetdim=@epm_dimension:Metric",
                "save eb_dimensionview model=@epm_model:TK,dimension=@epm_dimension:Entity,number=OV,name=Orgs",
                "save eb_viewmember model=@epm_model:TK,dimension=@epm_dimension:Entity,view=OV,memberid=${@epm_entitymembertree:Entity}L,number=Entity,"
                        + "name=Entity,longnumber=Entity,level=1,dseq=0",
                "save eb_viewmember model=@epm_model:TK,dimension=@epm_dimension:Entity,view=OV,memberid=${@epm_entitymembertree:E1}L,number=E1,name=E1,"
                        + "longnumber=Entity!E1,level=2,dseq=1,isleaf=true,parent=Entity",
                "save eb_templatecatalog model=@epm_model:TK,number=root,name=All,parent=0L,longnumber=root,level=1,sequence=0")).toString());
        // the dynamic template T1 of D1, as its designer saves it: A1 down the rows, E1 across the columns, Amount its metric
        launcher.save("eb_templateentity", List.of("model=@epm_model:TK,number=T1,name=Plan,templatecatalog=@eb_templatecatalog:root,dataset=D1,"
                + "templatetype=1,templatestatus=1,dataunit=0,data=" + layout()));
        // This script must run after T1 is saved: the scheme tree selects T1 and E1 by id, and
        // releasing the scheme for FY2024, V1 and Budget makes the report.
        launcher.runFile(Files.writeString(dir.resolve("scheme.txt"), String.join("\n",
                "# the scheme S1 allocates T1 to E1 and is released for FY2024, V1 and Budget",
                "form eb_rptscheme kd.epm.eb.formplugin.reportscheme.ReportSchemeEditPlugin app:bgmd param:model=${@epm_model:TK} number=S1 name=Scheme "
                        + "status=true bizrange=B1 orgview=OV select:templatetree=${@eb_templateentity:T1} select:orgtree=${@epm_entitymembertree:E1} "
                        + "check:orgtree=${@epm_entitymembertree:E1} item:btn_allocate item:btn_save",
                "form eb_rptschemelist kd.epm.eb.formplugin.reportscheme.ReportSchemeListPlugin app:eb param:model=${@epm_model:TK} item:btn_assign",
                "form eb_assignscheme_new kd.epm.eb.formplugin.reportscheme.ReportSchemeAssignPlugin name=R2024 year=FY2024 version=V1 datatype=Budget "
                        + "click:btn_ok")).toString());
        // On the workbench, E1 is clicked under scheme S1 and the first report's link opened, then
        // 7 typed into B2 and saved. With B2 selected (row 1, column 1 from 0), the note form
        // opens; its first save has no remark and is refused, its second saves the remark Rates.
        launcher.runFile(Files.writeString(dir.resolve("fill.txt"), String.join("\n",
                "form bgm_rptpreparation kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin app:eb param:model=${@epm_model:TK} "
                        + "node:orgtree=${@eb_rptscheme:S1}#${@epm_entitymembertree:E1} link:reportname=0 " + typeInB2(7) + " item:save "
                        + "spread:selectedSpread={\"selRows\":[1],\"selCols\":[1]} spread:invokePluginMethod={\"invokemethod\":\"showAttchement\"}",
                "form eb_reportattachment kd.epm.eb.formplugin.report.reportview.ReportAttachmentPlugin op:save",
                "on eb_reportattachment remark=Rates op:save")).toString());

        // No filter is given, so the first report row is read; it is compared with the note's
        // reportprocess below.
        String report = QueryServiceHelper.queryOne("eb_reportprocess", "id", null).getString("id");
        String shown = out.toString(StandardCharsets.UTF_8);
        // Three messages are needed: the workbench's save success, the refusal of the empty note,
        // and the note Rates set as a comment on B2.
        assertTrue(shown.contains("view bgm_rptpreparation success: 保存成功。") && shown.contains("error: 附注和附件信息不能同时为空。")
                && shown.contains("setComment: [[{si=0, options=[{r=1, c=1, v=Rates, remove=false}]}]]"), shown);
        DynamicObject note = QueryServiceHelper.queryOne("eb_reportattachment", "reportprocess,modelid.number,memberskey,remark", null);
        // memberskey names B2's members as JSON, and Metric here is the layout's page member
        // Amount.
        assertEquals(List.of(report, "TK", "{\"Account\":\"A1\",\"Entity\":\"E1\",\"Metric\":\"Amount\"}", "Rates"), List.of(note.getString("reportprocess"),
                note.getString("modelid.number"), note.getString("memberskey"), note.getString("remark")), shown);
        // Only Entity and Account are filtered; Metric is left open, and the single Amount member
        // means one cell is expected.
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addFilter("Entity", "E1");
        select.addFilter("Account", "A1");
        Long modelId = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("number", "=", "TK").toArray()).getLong("id");
        Long datasetId = QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter("number", "=", "D1").toArray()).getLong("id");
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, datasetId, select, null));
        assertEquals(1, cells.size(), shown);
        // The stored value may print as 7.0, so ".0" is dropped before comparing: "7.0" becomes
        // "7".
        assertEquals("7", String.valueOf(cells.get(0).getValue().getValue()).replace(".0", ""), shown);
    }

    /** The spreadsheet's event of a value typed into B2. */
    private static String typeInB2(int value) {
        // Rows and columns count from 0, so r 1 and c 1 is B2; typeInB2(120) yields
        // {"r":1,"c":1,"v":120}.
        return "spread:updateCellValue={\"values\":[{\"r\":1,\"c\":1,\"v\":" + value + "}]}";
    }

    /** The members and value of the one cell of E1, A1, M1 in the cube. */
    private static String saved(FormView report, Long modelId, Long datasetId) {
        // All three members are filtered, so a correct save leaves exactly one cell.
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addFilter("Entity", "E1");
        select.addFilter("Account", "A1");
        select.addFilter("Metric", "M1");
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, datasetId, select, null));
        // On failure, the message shows the report form's shown output.
        assertEquals(1, cells.size(), report.getShown().toString());
        // getNumber gives the member numbers in cell order; for example [E1, A1, M1] and 120 give
        // "[E1, A1, M1] 120".
        return Arrays.toString(cells.get(0).getMeta().getNumber()) + " " + cells.get(0).getValue().getValue();
    }

    /**
     * The ids are fixed by the caller: the dimension id doubles as its dseq, and the single
     * member's id is id * 10 + 1, so Entity 1 gives member 11.
     */
    private static RowColPartition partition(String dimension, long id, String member) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(new DefaultDimension(id, dimension, dimension, (int) id));
        entry.addOneMember(new DefaultDimMember(id * 10 + 1, member, member, 10, true));
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }

    /**
     * The text shows the member in the cell, and the "number" user object carries the member
     * number for the area's header.
     */
    private static void member(ECell cell, String number) {
        cell.setValue(number);
        cell.setUserObject("number", number);
    }

    /** Opens the form through the start as the report's opener does: with the template's base info and layout. */
    private static FormView open(String formId, String plugin, BgTemplate info, String templateModel, String... actions) {
        // The template's base info is byte-serialized into bgtemplate_info, and the layout JSON
        // goes in TemplateModel; both precede the actions, which run in the order given.
        List<String> all = new java.util.ArrayList<>(List.of("param:bgtemplate_info=" + ObjectSerialUtil.toByteSerialized(info),
                "param:TemplateModel=" + templateModel));
        all.addAll(List.of(actions));
        try {
            // A fresh Launcher prints to a discarded buffer; callers read the form's state from
            // the returned FormView.
            return new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm(formId, plugin, all);
        } catch (Exception e) {
            // The checked exception is wrapped so the three in-memory tests need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** A dimension of the model TK with its root and one member under it. */
    private static String dimension(String number, String memberEntity, int seq, String member) {
        // The result is three save lines joined by newlines: the dimension, its root member, and
        // the member under it. For example, dimension("Entity", "epm_entitymembertree", 0, "E1")
        // gives the member longnumber Entity!E1 at level 2.
        String dim = "@epm_dimension:" + number;
        return "save epm_dimension model=@epm_model:TK,number=" + number + ",name=" + number + ",shortnumber=" + number + ",membermodel=" + memberEntity
                + ",dseq=" + seq + ",issysdimension=true\n"
                + "save " + memberEntity + " model=@epm_model:TK,dimension=" + dim + ",number=" + number + ",name=" + number + ",longnumber=" + number
                + ",level=1\n"
                + "save " + memberEntity + " model=@epm_model:TK,dimension=" + dim + ",parent=@" + memberEntity + ":" + number + ",number=" + member
                + ",name=" + member + ",longnumber=" + number + "!" + member + ",level=2,isleaf=true";
    }

    /** A dynamic template's layout: A1 down the rows, E1 across the columns, Amount its metric. */
    private static String layout() {
        // All ids in this layout come from stored rows, so it can be built only after the model
        // script has saved the dimensions and members.
        DefaultTemplateModel layout = new DefaultTemplateModel();
        BgTemplate base = new BgTemplate();
        base.setTemplatetype(1);
        layout.setTemplateBaseInfo(base);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        // The partition starts at A1 and spans A1:B2: A1 down the rows, E1 across the columns, and
        // the value at B2.
        partitions.setPartitionInfo(new PartitionInfo("A1", "A1:B2"));
        partitions.getRowPartition().add(partition("Account", "epm_accountmembertree", "A1"));
        partitions.getColPartition().add(partition("Entity", "epm_entitymembertree", "E1"));
        layout.setPartitionSetting(partitions);
        layout.getAreaRangeEntry().addRowdimension(dimensionOf("Account"));
        layout.getAreaRangeEntry().addColdimension(dimensionOf("Entity"));
        DefaultViewPointDimensionEntry metric = new DefaultViewPointDimensionEntry();
        metric.setDimension(dimensionOf("Metric"));
        metric.setMember(dimMember("epm_metricmembertree", "Amount"));
        layout.addViewpointmembentry(metric);
        return TemplateModelJSONUtil.toJSONString(layout);
    }

    /**
     * Unlike the fixed-id overload, this one finds the dimension and member ids by number.
     */
    private static RowColPartition partition(String dimension, String memberEntity, String member) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(dimensionOf(dimension));
        entry.addOneMember(dimMember(memberEntity, member));
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }

    /**
     * queryOne takes the first row with this number; its id and dseq go into the layout.
     */
    private static DefaultDimension dimensionOf(String number) {
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id,dseq", new QFilter("number", "=", number).toArray());
        return new DefaultDimension(dimension.getLong("id"), number, number, dimension.getInt("dseq"));
    }

    /**
     * The member's id is read from its own member entity by number.
     */
    private static DefaultDimMember dimMember(String memberEntity, String number) {
        DynamicObject member = QueryServiceHelper.queryOne(memberEntity, "id", new QFilter("number", "=", number).toArray());
        return new DefaultDimMember(member.getLong("id"), number, number, 10, true);
    }
}
