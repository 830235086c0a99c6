/*
 * Covers report filling. The cell-note form's save returns the note to its opener and refuses an
 * empty note, and a value typed into a fixed or a dynamic report reaches the cube. The fixed test
 * designs a one-area template, saves it through the template designer, loads it back and opens a
 * report on it, while the dynamic test opens a report directly on a partition layout. Both reports
 * are opened through open, receive a value in B2 from typeInB2 and are saved, and saved then reads
 * that one cell from the OLAP service.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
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
 * J29: a value filled into a fixed or a dynamic report is saved to the cube; a note saved on a cell range of the report being filled
 * goes back to the report (process, range, members, remark) and the note closes; a note with neither remark nor attachment is refused.
 */
class J29ReportFillTest {

    @Test
    void savedCellNoteGoesBackToTheReport() throws Exception {
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        String plugin = "kd.epm.eb.formplugin.report.reportview.ReportAttachmentPlugin";

        // The report process, type, range and member key arrive as params, and only the remark is
        // typed in.
        FormView saved = launcher.openForm("eb_reportattachment", plugin, List.of("param:reportprocess=5", "param:type=1",
                "param:arearange=B2:C3", "param:memberskey=E1|A1", "remark=Rates rise in May", "op:save"));
        // With no params and no remark, the save is refused with the empty-note error and nothing
        // else.
        FormView empty = launcher.openForm("eb_reportattachment", plugin, List.of("op:save"));

        // The return data is a base64 string holding a serialized map, and reportprocess comes
        // back as the Long 5 although it was passed as text.
        Map<String, Object> back = SerializationUtils.deSerializeFromBase64((String) saved.getReturnData());
        assertEquals(Map.of("reportprocess", 5L, "type", "1", "arearange", "B2:C3", "memberskey", "E1|A1", "remark", "Rates rise in May"), back);
        assertTrue(saved.getShown().contains("closed: eb_reportattachment"), saved.getShown().toString());
        assertEquals(List.of("error: 附注和附件信息不能同时为空。"), empty.getShown());
    }

    /** A value typed into a fixed report's cell on a saved template is written to the cube by the save button. */
    @Test
    void filledFixedReportIsSavedToTheCube() {
        Models.reset();
        // Metric is the third dimension and serves as the viewpoint, while Entity and Account lay
        // out the area.
        DynamicObject model = Models.model("RF", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}, {"Metric", "M1"}});
        Long modelId = (Long) model.getPkValue();
        // Models.dataset returns the cached Dataset, whose id goes into the template info and into
        // the cube query.
        kd.epm.eb.common.cache.impl.Dataset dataset = Models.dataset(model, "RF", "Entity", "Account", "Metric");
        // one area A1:B2: Entity E1 over the column, Account A1 down the row, the value at B2
        MultiAreaSetting area = new MultiAreaSetting();
        // The area covers A1:B2 and starts at 1:1, with Account on the rows and Entity on the
        // columns.
        area.setAreaRange("A1:B2");
        area.setStartPosition("1:1");
        area.setRowdims(List.of("Account"));
        area.setColdims(List.of("Entity"));
        area.setRowHeaders(List.of(new HeaderInfo("Dimension", "Account")));
        area.setColHeaders(List.of(new HeaderInfo("Dimension", "Entity")));
        // In the zero-based area sheet, cell (0,1) is the column header E1 and (1,0) is the row
        // header A1, which leaves (1,1), that is B2, for the value.
        member(area.getAreaSheet().getECell(0, 1), "E1");
        member(area.getAreaSheet().getECell(1, 0), "A1");
        FixTemplateModel design = new FixTemplateModel();
        design.setModelId(modelId);
        design.setRowcolDims(List.of("Account", "Entity"));
        design.addAreaRange(area);
        DefaultViewPointDimensionEntry metric = new DefaultViewPointDimensionEntry();
        // The viewpoint member M1 gets the fixed id 31 here, whereas the dynamic test reads M1's
        // id from the model cache.
        metric.setDimension(new DefaultDimension(3L, "Metric", "Metric", 3));
        metric.setMember(new DefaultDimMember(31L, "M1", "M1", 10, true));
        design.addViewpointmembentry(metric);
        BgTemplate info = new BgTemplate();
        info.setDatasetID(dataset.getId());
        info.setModelID(modelId);
        info.setNumber("T1");
        info.setName("T1");
        info.setDataunit("0");
        // The designer receives the info and the layout, and the save item followed by a
        // saveSpreadJson callback with an empty sheets object stores template T1.
        open("eb_fixtemplate", "kd.epm.eb.formplugin.template.templateview.FixTemplateProcess", info, FixtemplateSerializerUtil.toJson(design),
                "item:btn_save", "spread:invokePluginMethod={\"invokemethod\":\"saveSpreadJson\",\"data\":\"{\\\"sheets\\\":{}}\"}");

        // The template is read back by number, and the report opens on its stored layout, not on
        // the design built above.
        long templateId = QueryServiceHelper.queryOne("eb_templateentity", "id", new QFilter("number", "=", "T1").toArray()).getLong("id");
        // getTemplateModel returns a pair whose left side is the template model.
        ITemplateModel saved = TemplateModelHelper.getTemplateModel(String.valueOf(templateId)).getLeft();
        FormView report = open("eb_reportprocess", "kd.epm.eb.formplugin.report.reportview.FixReportProcess", saved.getTemplateBaseInfo(),
                FixtemplateSerializerUtil.toJson(saved), typeInB2(120), "item:btn_save");
        // The expected text lists the cell's member numbers for Entity, Account and Metric,
        // followed by the value.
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
        // The dynamic template type is set from the enum's number, parsed as an int.
        info.setTemplatetype(Integer.parseInt(BgTemplateTypeEnum.DYNAMIC.getNumber()));
        info.setNumber("T2");
        info.setName("T2");
        info.setDataunit("0");
        DefaultTemplateModel design = new DefaultTemplateModel();
        design.setTemplateBaseInfo(info);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        // The partition anchor is A1 over A1:B2, with one row partition for Account A1 and one
        // column partition for Entity E1.
        partitions.setPartitionInfo(new PartitionInfo("A1", "A1:B2"));
        partitions.getRowPartition().add(partition("Account", 2L, "A1"));
        partitions.getColPartition().add(partition("Entity", 1L, "E1"));
        design.setPartitionSetting(partitions);
        // The area range entry gets the same dimensions, Account on the rows and Entity on the
        // columns, with ids 2 and 1 as in the partitions.
        design.getAreaRangeEntry().addRowdimension(new DefaultDimension(2L, "Account", "Account", 2));
        design.getAreaRangeEntry().addColdimension(new DefaultDimension(1L, "Entity", "Entity", 1));
        DefaultViewPointDimensionEntry metric = new DefaultViewPointDimensionEntry();
        metric.setDimension(new DefaultDimension(3L, "Metric", "Metric", 3));
        // M1's id is taken from the model cache, so the viewpoint names the member that
        // Models.model created.
        metric.setMember(new DefaultDimMember(ModelCacheContext.getOrCreate(modelId).getMember("Metric", "M1").getId(), "M1", "M1", 10, true));
        design.addViewpointmembentry(metric);

        // The report opens on the design serialized as JSON, without any template row being stored
        // first.
        FormView report = open("eb_reportprocess", "kd.epm.eb.formplugin.report.reportview.DynamicReportProcess", info,
                TemplateModelJSONUtil.toJSONString(design), typeInB2(75), "item:btn_save");
        assertEquals("[E1, A1, M1] 75", saved(report, modelId, dataset.getId()));
    }

    /** The spreadsheet's event of a value typed into B2. */
    private static String typeInB2(int value) {
        // r and c count from zero, so row 1, column 1 is B2; for example, typeInB2(75) yields
        // values [{r:1,c:1,v:75}].
        return "spread:updateCellValue={\"values\":[{\"r\":1,\"c\":1,\"v\":" + value + "}]}";
    }

    /** The members and value of the one cell of E1, A1, M1 in the cube. */
    private static String saved(FormView report, Long modelId, Long datasetId) {
        // Only the FMONEY measure is selected, and the filters narrow it to the one cell E1, A1,
        // M1.
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addFilter("Entity", "E1");
        select.addFilter("Account", "A1");
        select.addFilter("Metric", "M1");
        // The query goes through the dispatch service to the OLAP get call, built from the model
        // cache, the model id and the data set id.
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, datasetId, select, null));
        // Exactly one cell is expected, and the report's shown messages explain a failure.
        assertEquals(1, cells.size(), report.getShown().toString());
        // For example, [E1, A1, M1] 75: Arrays.toString of the member numbers, a space, then the
        // stored value.
        return Arrays.toString(cells.get(0).getMeta().getNumber()) + " " + cells.get(0).getValue().getValue();
    }

    /**
     * Builds a row or column partition of one dimension with one member, whose id is the dimension
     * id times ten plus one; Account with id 2 gets member id 21 and Entity with id 1 gets 11, and
     * the dimension id also serves as its sequence.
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
     * Marks a header cell of the area sheet with a member, using the number both as the shown
     * value and as the number user object.
     */
    private static void member(ECell cell, String number) {
        cell.setValue(number);
        cell.setUserObject("number", number);
    }

    /** Opens the form through the start as the report's opener does: with the template's base info and layout. */
    private static FormView open(String formId, String plugin, BgTemplate info, String templateModel, String... actions) {
        // The base info is sent byte-serialized and the layout as text, both ahead of the caller's
        // actions in the list.
        List<String> all = new java.util.ArrayList<>(List.of("param:bgtemplate_info=" + ObjectSerialUtil.toByteSerialized(info),
                "param:TemplateModel=" + templateModel));
        all.addAll(List.of(actions));
        // openForm's checked exception is rethrown unchecked, so the test methods that call open
        // need no throws clause.
        try {
            return new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm(formId, plugin, all);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
