package kd.epm.eb.spread.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.ColumnDimDomain;
import kd.epm.eb.ebSpread.domain.PageDimDomain;
import kd.epm.eb.ebSpread.domain.RowDimDomain;
import kd.epm.eb.ebSpread.domain.ViewPointDimDomain;
import kd.epm.eb.ebSpread.domain.view.FilterView;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.Dimension;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/** The rules templates and reports rest on: a saved template reads back whole, cell areas, the spread's members, and the
 * plug-in methods the spreadsheet may call back. */
class TemplateRulesTest {

    /** A template saved as text reads back as the same kinds of entries with their members, and gets its headers from its dimensions. */
    @Test
    void aSavedTemplateReadsBackWholeAndEditable() {
        DefaultTemplateModel template = new DefaultTemplateModel();
        DefaultViewPointDimensionEntry viewpoint = new DefaultViewPointDimensionEntry();
        viewpoint.setDimension(new DefaultDimension(1L, "Entity", "Entity", 1));
        viewpoint.setMember(new DefaultDimMember(11L, "E1", "E1", 50, true));
        template.addViewpointmembentry(viewpoint);
        DefaultPageDimensionEntry page = new DefaultPageDimensionEntry();
        page.setDimension(new DefaultDimension(2L, "Version", "Version", 2));
        page.addOneMember(new DefaultDimMember(21L, "V1", "V1", 10));
        template.getPagemembentry().add(page);
        DefaultDimension account = new DefaultDimension(3L, "Account", "Account", 3);
        PropertyEntry property = new PropertyEntry();
        property.setNumber("Color");
        property.setDseq(1);
        account.getPropertyEntries().add(property);
        template.getAreaRangeEntry().addRowdimension(account);

        ITemplateModel back = TemplateModelJSONUtil.parseITemplateModel(TemplateModelJSONUtil.toJSONString(template));

        IViewPointDimensionEntry point = back.getViewpointmembentry().get(0);
        assertEquals("Entity E1 50 true", point.getDimension().getNumber() + " " + point.getMember().getNumber() + " "
                + point.getMember().getScope() + " " + point.getMember().getIsLeaf());
        IPageDimensionEntry pageBack = back.getPagemembentry().get(0);
        pageBack.addOneMember(new DefaultDimMember(22L, "V2", "V2", 10));
        assertEquals(List.of("V1", "V2"), pageBack.getMembers().stream().map(m -> m.getNumber()).collect(Collectors.toList()));
        assertEquals(List.of("Dimension Account", "Property Color eb_custompropertycolor1t"), back.getAreaRangeEntry().getRowHeaders().stream()
                .map(h -> h.getType() + " " + h.getNumber() + (h.getSign() == null ? "" : " " + h.getSign())).collect(Collectors.toList()));
        assertNull(TemplateModelJSONUtil.parseITemplateModel(""));
    }

    /** A cell area written "B2:AA5" gives its start row and column and its size, reads back as written, and a malformed one is refused. */
    @Test
    void cellAreasGoFromTextToRowsAndColumnsAndBack() {
        CellArea area = new CellArea("B2:AA5");
        assertEquals("r:1 c:1 rc:4 cc:26", area.toString());
        assertEquals("r:9 c:27 rc:1 cc:1", new CellArea("ab10").toString());
        assertEquals("B2:AA5", new RangeModel(area.getC(), area.getC() + area.getCc() - 1, area.getR(), area.getR() + area.getRc() - 1).toString());
        for (String broken : new String[] {"2B", "B", "B2:C"}) {
            assertThrows(RuntimeException.class, () -> new CellArea(broken), broken);
        }
    }

    /** A report's spread model kept as text reads back with its cells' values and members: area members as the area's own, others by number. */
    @Test
    void aSpreadModelReadsBackWithItsCellsAndMembers() {
        SpreadManager spread = new SpreadManager("S1", new FilterView(new ViewPointDimDomain(), new PageDimDomain()));
        RowDimDomain rows = new RowDimDomain();
        Dimension account = new Dimension("Account", "Account", null);
        DimMember cash = new DimMember("Cash", "A1", null, account);
        account.addMember(cash);
        rows.addDimension(account);
        spread.getAreaManager().addArea(new PositionInfo("A1", "A1:C3"), rows, new ColumnDimDomain());
        Cell cell = spread.getBook().getSheet(0).getCell(1, 2);
        cell.setValue(new BigDecimal("12.5"));
        DimMember entity = new DimMember("Org one", "E1", null, new Dimension("Entity", "Entity", null));
        cell.addDim2UserObject(entity);
        cell.addDim2UserObject(cash);

        SpreadManager back = JsonSerializerUtil.toSpreadManager(JsonSerializerUtil.toJson(spread));

        Cell cellBack = back.getBook().getSheet(0).getCell(1, 2);
        assertEquals(new BigDecimal("12.5"), cellBack.getValue());
        List<IDimMember> members = cellBack.getMemberFromUserObject();
        assertEquals(List.of(entity, cash), members);
        assertNotEquals(entity, new DimMember("Org one", "E1", null, new Dimension("Account", "Account", null)));
        assertSame(back.getAreaManager().getFirstAreaRowDimDomain().getDimensions().get(0).getMembers().get(0), members.get(1));
    }

    /** With a base period set, a report's quarter and full-year members are kept as they are beside its months. */
    @Test
    void aBasePeriodKeepsQuartersAndTheFullYear() {
        DefaultTemplateModel template = new DefaultTemplateModel();
        BgTemplate info = new BgTemplate();
        info.setSpreadType(SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
        info.setVarBase("Period:3");
        template.setTemplateBaseInfo(info);
        String task = ObjectSerialUtil.toByteSerialized(new HashMap<>(Map.of("Period", new String[] {"M_M03", "M_M03", "3"})));
        String sys = ObjectSerialUtil.toByteSerialized(new HashMap<>(Map.of("Year", new HashMap<String, String[]>())));
        List<String> periods = List.of("M_M03", "M_Q1", "M_HF1", "M_YearTotal");

        Map<String, Set<String>> back = TemplateSetBaseVarUtil.getNewAllDimension_All(Map.of("Period", new LinkedHashSet<>(periods)), template, task, sys);

        assertEquals(periods, new ArrayList<>(back.get("Period")));
    }

    /** A rule variable other than the period's year forms gives the members set for it. */
    @Test
    void aRuleVariableGivesItsMembers() {
        Map<String, Map<String, Set<String>>> values = Map.of("Entity", Map.of("@Org!Org", Set.of("E1", "E2")));
        assertEquals(Set.of("E1", "E2"), kd.epm.eb.spread.utils.ReportVar.ReportVarUtil.getRealDimByVar(1L, "@Org", "Entity", values, "%s %s"));
    }

    /** A cell inside a base point gets the inner line at its offset: a column of a vertical base point, a row of a horizontal one. */
    @Test
    void aCellInABasePointGetsTheInnerLineAtItsOffset() {
        SpreadManager spread = new SpreadManager("S1", new FilterView(new ViewPointDimDomain(), new PageDimDomain()));
        PositionInfo vertical = new PositionInfo("A1", "A1:E6");
        BasePointInfo columns = new BasePointInfo("B3:D5", BasePointInfo.DIRECT_V);
        BasePointInnerLineInfo columnC = new BasePointInnerLineInfo(columns, new Dimension("Account", "Account", null), true);
        columnC.setOffset(1);
        columns.addBasePointInnerLineInfo(columnC);
        vertical.getBasePoints().add(columns);
        spread.getAreaManager().addArea(vertical, new RowDimDomain(), new ColumnDimDomain());
        PositionInfo horizontal = new PositionInfo("A10", "A10:E15");
        BasePointInfo rows = new BasePointInfo("B12:D14", BasePointInfo.DIRECT_H);
        BasePointInnerLineInfo row13 = new BasePointInnerLineInfo(rows, new Dimension("Entity", "Entity", null), true);
        row13.setOffset(1);
        rows.addBasePointInnerLineInfo(row13);
        horizontal.getBasePoints().add(rows);
        spread.getAreaManager().addArea(horizontal, new RowDimDomain(), new ColumnDimDomain());

        assertEquals(List.of(columnC), List.of(spread.getBasePointInnerLineInfos(3, 2)));
        assertEquals(List.of(row13), List.of(spread.getBasePointInnerLineInfos(12, 3)));
        assertEquals(List.of(), List.of(spread.getBasePointInnerLineInfos(3, 3)));
    }

    /** A horizontal base point's rows, looked up along them, hold the cells from its start column to the area's end: a cell
     * of those rows before its start column is not in it. */
    @Test
    void aCellBeforeABasePointsStartIsNotInItsDirection() {
        SpreadManager spread = new SpreadManager("S1", new FilterView(new ViewPointDimDomain(), new PageDimDomain()));
        PositionInfo horizontal = new PositionInfo("A10", "A10:E15");
        horizontal.getBasePoints().add(new BasePointInfo("C12:D14", BasePointInfo.DIRECT_H));
        spread.getAreaManager().addArea(horizontal, new RowDimDomain(), new ColumnDimDomain());

        assertSame(horizontal, spread.getInDirectionBasePointInfoAndPositionInfobyXY(true, 12, 4).getPositionInfo());
        assertNull(spread.getInDirectionBasePointInfoAndPositionInfobyXY(true, 12, 1));
    }

    /** The spreadsheet calls back by name only the plug-in methods meant for it: the save callback runs, another public
     * method of the plug-in is refused. */
    @Test
    void spreadCallsBackOnlyTheMethodsMeantForIt() {
        Callbacks plugin = new Callbacks();
        SpreadJsAction action = new SpreadJsAction(plugin, "spread");

        action.invokePluginMethod(spreadEvent("saveSpreadJson"));
        assertThrows(KDBizException.class, () -> action.invokePluginMethod(spreadEvent("deleteAll")));

        assertEquals(List.of("saveSpreadJson"), plugin.called);
    }

    /** A plug-in with a callback of the spreadsheet and another public method. */
    public static class Callbacks extends AbstractFormPlugin {
        final List<String> called = new ArrayList<>();

        public void saveSpreadJson(Object param) {
            called.add("saveSpreadJson");
        }

        public void deleteAll(Object param) {
            called.add("deleteAll");
        }
    }

    private static SpreadEvent spreadEvent(String method) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("invokemethod", method);
        SpreadPostDataInfo post = new SpreadPostDataInfo();
        post.setInvokeParams(params);
        return new SpreadEvent(new Spread(), post);
    }
}
