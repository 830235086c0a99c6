package kd.epm.eb.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfoEB;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimMemberInfoUpdatePropertyEnum;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.spread.formula.ExcelFormulaPaserHelper;
import kd.epm.eb.common.ebcommon.spread.formula.IExpressionHandler;
import kd.epm.eb.common.ebcommon.spread.formula.expr.BinaryOperationExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.Expression;
import kd.epm.eb.common.ebcommon.spread.formula.expr.FunctionExpr;
import kd.epm.eb.common.ebcommon.spread.formula.expr.UnaryOperationExpr;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.formula.Iexpression;
import kd.epm.eb.common.formula.MapExpressionContext;
import kd.epm.eb.common.orm.EbRulebatchrelation;
import kd.epm.eb.common.pojo.CellRangePojo;
import kd.epm.eb.common.pojo.ExcelCellPojo;
import kd.epm.eb.common.pojo.ExcelRowPojo;
import kd.epm.eb.common.pojo.SheetPojo;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.WorkbookUtils;
import kd.epm.eb.common.utils.bgControlRecord.ControlRecordUtils;
import kd.epm.eb.common.var.ReportVarUtil;

/** The rules the shared library gives the jobs: member ranges of the model cache, the spreadsheet formula parser, rule functions, the
 * builder of table statements and workbooks made from sheet data. */
class CommonRulesTest {

    /** Each member range of a report, template or rule gives its members from the cached tree, depth first. */
    @Test
    void eachRangeGivesItsMembersFromTheTree() {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(entityTree());
        Object[][] cases = {
            {RangeEnum.ONLY, "E1", 0, "E1"},
            {RangeEnum.DIRECTSUB, "Entity", 0, "Entity E1 E2"},
            {RangeEnum.ALL_EXCLUDE, "Entity", 0, "E1 E11 E12 E2"},
            {RangeEnum.ALL_EXCLUDE, "Entity", 1, "E1 E2"},
            {RangeEnum.ALL, "E1", 0, "E1 E11 E12"},
            {RangeEnum.PEERS_EXCLUDE, "E11", 0, "E12"},
            {RangeEnum.ALL_DETAIL, "Entity", 0, "E11 E12 E2"},
            {RangeEnum.ALL_DETAIL_INCLUDE, "E1", 0, "E1 E11 E12"},
            {RangeEnum.ALL_DETAIL_INCLUDE, "E2", 0, "E2"},
            {RangeEnum.ALL_NOTDETAIL, "Entity", 0, "E1"},
            {RangeEnum.ANCESTOR, "E11", 0, "E11 E1 Entity"},
            {RangeEnum.ANCESTOR_EXCLUDE, "E11", 0, "E1 Entity"},
            {RangeEnum.LEVEL, "Entity", 2, "Entity E11 E12"},
            {RangeEnum.LEVEL_EXCLUDE, "Entity", 1, "E1 E2"},
        };
        for (Object[] c : cases) {
            List<Member> members = cache.getMember("Entity", 0L, (String) c[1], ((RangeEnum) c[0]).getIndex(), (Integer) c[2]);
            assertEquals(c[3], numbers(members), c[0] + " of " + c[1] + " at level " + c[2]);
        }
        assertEquals("", numbers(cache.getMember("Entity", 0L, "Entity", 80, 0)), "an index without a range gives nothing");
        assertEquals("Entity E1 E2 E3._inv", numbers(cache.getMemberIncludeCosmic("Entity", 0L, "Entity", RangeEnum.DIRECTSUB.getIndex())));
    }

    /** A template formula is read with spreadsheet precedence and grouping, and a broken one is refused. */
    @Test
    void formulasAreReadWithSpreadsheetPrecedence() throws Exception {
        assertEquals("A1-B1-C1", ExcelFormulaPaserHelper.parse("=A1-B1-C1").toString());
        assertEquals("A1-(B1-C1)", ExcelFormulaPaserHelper.parse("A1-(B1-C1)").toString());
        // an apply bill's column formula is worked out left to right between equal operators
        Iexpression column = ExpressionParseHelper.parse("12-3-1+8/4/2");
        column.setContext(new MapExpressionContext());
        assertEquals(0, new BigDecimal("9").compareTo(column.calculate()), column.calculate().toString());
        BinaryOperationExpr sum = (BinaryOperationExpr) ExcelFormulaPaserHelper.parse("A1+B1*C1");
        assertEquals("+", sum.getOperation());
        assertEquals("*", ((BinaryOperationExpr) sum.getRight()).getOperation());
        BinaryOperationExpr power = (BinaryOperationExpr) ExcelFormulaPaserHelper.parse("-2^2");
        assertEquals(UnaryOperationExpr.class, power.getLeft().getClass());
        // a product or sum raised to a power, or taken as the power, is printed with its brackets
        for (String grouped : new String[] {"(A1*B1)^2", "(A1+B1)^2", "A1^(B1*C1)", "A1*B1^2"}) {
            assertEquals(grouped, ExcelFormulaPaserHelper.toReducedBracketsString(ExcelFormulaPaserHelper.parse(grouped)));
        }

        Expression call = ExcelFormulaPaserHelper.parse("SUM($A$1:B2,Sheet1!C3,'My Sheet'!A:B,IF(D4>=1,TRUE,\"a\"\"b\"),)");
        assertEquals("SUM($A$1:B2, Sheet1!C3, 'My Sheet'!A:B, IF(D4>=1, TRUE, \"a\"\"b\"), )", call.toString());
        List<String> functions = new ArrayList<>();
        ExcelFormulaPaserHelper.walk(call, (IExpressionHandler) e -> {
            if (e instanceof FunctionExpr) {
                functions.add(((FunctionExpr) e).getFuncionName());
            }
        });
        assertEquals(List.of("SUM", "IF"), functions);

        for (String broken : new String[] {"SUM(A1", "1+", "A1 B1", "A1:x"}) {
            assertThrows(IllegalArgumentException.class, () -> ExcelFormulaPaserHelper.parse(broken), broken);
        }
    }

    /** Each member-tree entity key finds its own update properties. */
    @Test
    void enumLookupsFindTheirOwnEntry() {
        for (DimEntityNumEnum dimension : DimEntityNumEnum.values()) {
            assertEquals(dimension.getEntityNum(), DimMemberInfoUpdatePropertyEnum.getEnumBySign(dimension.getEntityNum()).getSign());
        }
    }

    /** An object text is read into the project's JSON object with its keys in document order. */
    @Test
    void jsonObjectTextIsReadInOrder() {
        JSONObject json = JSONObject.parseObject("{\"z\":1,\"a\":{\"y\":2,\"b\":3},\"m\":[1]}");
        assertEquals(List.of("z", "a", "m"), new ArrayList<>(json.keySet()));
        assertEquals("{\"z\":1,\"a\":{\"y\":2,\"b\":3},\"m\":[1]}", json.toJSONString());
    }

    /** A submit copy has its own dimensions, and a show info with its approval chain can be sent. */
    @Test
    void approvalObjectsCopyAndTravel() throws Exception {
        ApproveBillSubMitInfo info = new ApproveBillSubMitInfoEB();
        info.setSubmitDims(new ApproveBillSubMitDim());
        assertEquals(ApproveBillSubMitInfoEB.class, info.clone().getClass());
        CentralAppChain chain = new CentralAppChain();
        chain.setHeadElements(new HashSet<>(List.of("B1")));
        CentralAppShowInfo showInfo = new CentralAppShowInfo();
        showInfo.setCentralAppChain(chain);
        CentralAppShowInfo sent = SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(showInfo));
        assertEquals(Set.of("B1"), sent.getCentralAppChain().getHeadElements());
    }

    /** A rule function with no member rule of its own, such as IsChild, keeps the members it is given. */
    @Test
    void ruleFunctionWithoutMemberRuleKeepsTheMembers() {
        assertEquals(Set.of("E1"), new RuleFunction("IsChild").analyzeRealMember(null, Map.of(), "Entity", Set.of("E1")));
    }

    /** A delete limited to an empty list of ids deletes no row, and a query so limited finds none. */
    @Test
    void emptyIdListMatchesNoRow() {
        DB.execute(DbUtils.EPM_DBROUTE, "insert into t_eb_rulebatchrelation (fid, frule) values (701, 1), (702, 2)");
        OrmBuilder.clazz(EbRulebatchrelation.class).whereIn("fid", List.of()).delete();
        assertEquals(0, OrmBuilder.clazz(EbRulebatchrelation.class).field("fid").whereIn("fid", List.of()).toRowList().size());
        assertEquals(2, OrmBuilder.clazz(EbRulebatchrelation.class).field("fid").whereIn("fid", List.of(701L, 702L)).toRowList().size());
    }

    /** A background colour over a range of unstyled cells fills those cells only, not the other unstyled ones. */
    @Test
    void backgroundColourFillsOnlyItsRange() {
        List<ExcelRowPojo> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ExcelRowPojo row = new ExcelRowPojo();
            row.setRowInteger(i);
            row.setExcelCellPojoList(List.of(new ExcelCellPojo().setRowInteger(i).setColInteger(0).setValueString("v" + i)));
            rows.add(row);
        }

        XSSFSheet book = firstCellColoured(2, rows);
        assertEquals(FillPatternType.SOLID_FOREGROUND, book.getRow(0).getCell(0).getCellStyle().getFillPattern());
        assertEquals(FillPatternType.NO_FILL, book.getRow(1).getCell(0).getCellStyle().getFillPattern());
    }

    /** A background colour over a row that has no data, so no cells, fills that row too. */
    @Test
    void backgroundColourFillsARowWithoutData() {
        XSSFSheet book = firstCellColoured(1, List.of());
        assertEquals(FillPatternType.SOLID_FOREGROUND, book.getRow(0).getCell(0).getCellStyle().getFillPattern());
    }

    /** The sheet of the rows given, its first cell given a background colour. */
    private static XSSFSheet firstCellColoured(int maxRow, List<ExcelRowPojo> rows) {
        SheetPojo sheet = new SheetPojo();
        sheet.setMaxRowInteger(maxRow);
        sheet.setMaxColInteger(1);
        sheet.setExcelRowPojoList(rows);
        CellRangePojo range = new CellRangePojo();
        range.setFirstRowInteger(0);
        range.setLastRowInteger(0);
        range.setFirstColInteger(0);
        range.setLastColInteger(0);
        range.setTypeString(WorkbookUtils.BACKGROUND_COLOR);
        range.setBackgroundColorString("D9D9D9");
        sheet.setCellRangePojoList(List.of(range));
        return WorkbookUtils.getXssfWorkbook(sheet).getSheetAt(0);
    }

    /** Text compressed from an empty text reads back as that empty text. */
    @Test
    void emptyCompressedTextReadsBackEmpty() {
        assertEquals("", ObjectSerialUtil.uncompress(ObjectSerialUtil.compress4GZip("")));
    }

    /** A row mapped to a class keeps the values of its fields of other types than text and long. */
    @Test
    void mappedRowKeepsItsIntegerField() {
        assertEquals(3, DbUtils.getList(List.of(Map.<String, Object>of("fseq", 3)), SeqRow.class).get(0).seq);
    }

    public static class SeqRow {
        @OrmColumnAnnotation("fseq")
        Integer seq;
    }

    /** One budget period, given alone, is grouped by its quarter as it is when given in a list. */
    @Test
    void oneBudgetPeriodIsGroupedAsInAList() {
        ORM.clearAll();
        ModelCacheContext.removeAllModel();
        DynamicObject model = save("epm_model", "number", "BP", "shownumber", "BP", "name", "BP", "reportType", "7", "version", 0L);
        DynamicObject dimension = save("epm_dimension", "model", model, "number", "BudgetPeriod", "name", "BudgetPeriod", "shortnumber", "BP",
                "membermodel", "epm_bperiodmembertree", "dseq", 0, "issysdimension", true);
        save("epm_bperiodmembertree", "model", model, "dimension", dimension, "number", "FY2024.Q1", "name", "FY2024.Q1", "longnumber", "FY2024.Q1",
                "level", 1, "dseq", 0, "storagetype", "0", "aggoprt", "0", "disable", false, "enable", true);
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(model.getLong("id"));
        Object[] periods = {List.of("FY2024.Q1"), "FY2024.Q1"};
        for (Object period : periods) {
            assertEquals(Map.of(List.of("QUARTER"), List.of("FY2024.Q1")),
                    ControlRecordUtils.getDimensionNumberByBudgetPeriod(cache, period, "epm_bperiodmembertree", "BudgetPeriod"));
        }
    }

    /** A control record query of one business model reads its rows with that model's controlled dimensions, though another
     * query, of a business model that controls fewer, ran in between. */
    @Test
    void controlRecordRowsKeepTheirQuerysDimensions() throws Exception {
        ORM.clearAll();
        ModelCacheContext.removeAllModel();
        DynamicObject model = save("epm_model", "number", "BM", "shownumber", "BM", "name", "BM", "reportType", "7", "version", 0L);
        member(model, save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "shortnumber", "Entity",
                "membermodel", "epm_entitymembertree", "dseq", 1, "issysdimension", true), "Entity", null, 1);
        DynamicObject dimension = save("epm_dimension", "model", model, "number", "UD1", "name", "UD1", "shortnumber", "UD1",
                "membermodel", "epm_userdefinedmembertree", "dseq", 0);
        DynamicObject u1 = save("epm_userdefinedmembertree", "model", model, "dimension", dimension, "number", "U1", "name", "U1", "longnumber", "U1",
                "level", 1, "dseq", 0, "storagetype", "0", "aggoprt", "0", "disable", false, "enable", true);
        DynamicObject controlled = new DynamicObject(new DynamicObjectType("eb_bgmcontroldimension"));
        controlled.set("model", model);
        controlled.set("businessmodel", 11L);
        controlled.getDynamicObjectCollection("entryentity").addNew().set("dimensionid", dimension.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {controlled});
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(model.getLong("id"));
        Map<String, String> byModel = Map.of("UD1", "UD1.1");
        String[] fields = ("forgunitid faccountid fcurrencyid fversionid fbgperiodid fuserdefinedid1 fctid fmetricid fcreatorid fbiznumber fbizid"
                + " fentitynumber frefbizid fcreatetime").split(" ");
        Object[] values = {0L, 0L, 0L, 0L, 0L, u1.getLong("id"), 0L, 0L, 0L, null, null, null, null, null};
        Row row = DataSet.of(fields, List.<Object[]>of(values)).next();
        List<Map<String, Object>> records = new ArrayList<>();

        ExecutorService request = Executors.newSingleThreadExecutor();
        try {
            request.submit(() -> ControlRecordUtils.getSqlAppend(new HashMap<>(), cache, byModel, new StringBuilder(), 11L)).get();
            ControlRecordUtils.getSqlAppend(new HashMap<>(), cache, byModel, new StringBuilder(), 12L);
            request.submit(() -> ControlRecordUtils.returnDataDimList(cache, byModel, records, row)).get();
        } finally {
            request.shutdown();
        }
        assertEquals(Map.of("id", String.valueOf(u1.getLong("id")), "name", "U1", "number", "U1"), records.get(0).get("UD1"), records.toString());
    }

    /** A rule variable other than the period's year forms gives the members set for it. */
    @Test
    void aRuleVariableGivesItsMembers() {
        Map<String, Map<String, Set<String>>> values = Map.of("Entity", Map.of("@Org!Org", Set.of("E1", "E2")));
        assertEquals(Set.of("E1", "E2"), ReportVarUtil.getRealDimByVar(1L, "@Org", "Entity", values, "%s %s", null));
    }

    /** Members related to a target dimension under filters of two dimensions are those that match both filters. */
    @Test
    void relatedMembersMatchEveryFilter() {
        Map<String, Map<RelationMember, Set<RelationMember>>> relations = Map.of(
                "Account", Map.of(relation("Account", "A1"), Set.of(relation("Entity", "E1"), relation("Entity", "E2"))),
                "Product", Map.of(relation("Product", "P1"), Set.of(relation("Entity", "E2"), relation("Entity", "E3"))),
                "Entity", Map.of(relation("Entity", "E2"), Set.of(relation("Account", "A1"), relation("Product", "P1"))));
        List<RelationMember> related = DimensionRelationUtils.getMulRelationDim2Mems("Entity",
                Map.of("Account", List.of("A1"), "Product", List.of("P1")), relations);
        assertEquals(List.of(relation("Entity", "E2")), related);
    }

    /** The relations read for a model alone are all the model's enabled relations. */
    @Test
    void relationsOfAModelAloneAreAllRead() {
        long model = entityTree();
        relation(model, 0L, "E2", "UD1");
        assertEquals(Set.of("E2"), numbers(DimensionRelationUtils.getRelationMemberMap(model).get("Entity")));
    }

    /** A member in two relations, one of them in a view of its dimension, reaches its leaves of each relation's own tree. */
    @Test
    void aMemberReachesTheLeavesOfEachRelationsTree() {
        long model = entityTree();
        long entity = id("epm_dimension", "Entity");
        DynamicObject view = save("eb_dimensionview", "model", model, "dimension", entity, "number", "V", "name", "V");
        DynamicObject parent = null;
        for (String number : new String[] {"Entity", "E1", "E11"}) {
            parent = save("eb_viewmember", "model", model, "dimension", entity, "view", view, "memberid", id("epm_entitymembertree", number),
                    "number", number, "name", number, "longnumber", number, "level", 1, "dseq", 0, "parent", parent, "aggoprt", "0", "disable", false);
        }
        DynamicObject[] relations = {relation(model, view.getLong("id"), "E1", "UD1"), relation(model, 0L, "E1", "UD2")};
        assertEquals(Set.of("E11", "E12"), numbers(DimensionRelationUtils.getRelationMemberMap(model, relations, 0L, false, null).get("Entity")));
    }

    /** The members of a relation within a scope and a permission leave the scope given as it was. */
    @Test
    void relationMembersLeaveTheScopeGiven() {
        long model = entityTree();
        Set<Long> scope = new HashSet<>(Set.of(id("epm_entitymembertree", "E11"), id("epm_entitymembertree", "E12")));
        List<Member> members = DimensionRelationUtils.getRelationMembers(null, ModelCacheContext.getOrCreate(model),
                new DimRelationEntry(id("epm_dimension", "Entity"), "Entity", 0L, 0L), id("epm_entitymembertree", "E1"),
                Map.of("Entity", Set.of(id("epm_entitymembertree", "E11"))), Map.of("Entity", scope));
        assertEquals("E11", numbers(members));
        assertEquals(2, scope.size());
    }

    /** An enabled relation of the model of entityTree between its Entity member given, in the view given (0: none), and the one
     * member of a new dimension of the number given, with that member row. */
    private static DynamicObject relation(long model, long view, String entity, String dimension) {
        DynamicObject other = save("epm_dimension", "model", model, "number", dimension, "name", dimension, "shortnumber", dimension,
                "membermodel", "epm_userdefinedmembertree", "dseq", 1);
        DynamicObject member = save("epm_userdefinedmembertree", "model", model, "dimension", other, "number", dimension + "M", "name", dimension,
                "longnumber", dimension + "M", "level", 1, "dseq", 0, "storagetype", "0", "aggoprt", "0", "disable", false, "enable", true);
        DynamicObject relation = new DynamicObject(new DynamicObjectType("epm_dimensionrelation"));
        relation.set("model", model);
        relation.set("enable", "1");
        relation.set("affectrange", "1");
        Object[][] entries = {{id("epm_dimension", "Entity"), view, 1}, {other.getLong("id"), 0L, 2}};
        for (Object[] entry : entries) {
            DynamicObject row = relation.getDynamicObjectCollection("entryentity").addNew();
            row.set("dimension_id", entry[0]);
            row.set("dimview_id", entry[1]);
            row.set("seq", entry[2]);
        }
        SaveServiceHelper.save(new DynamicObject[] {relation});
        save("epm_dimmemberrelation", "relationid", relation.getLong("id"), "dimension1", id("epm_entitymembertree", entity),
                "dimension2", member.getLong("id"), "status", "1", "startperiod", 0L, "endperiod", 0L);
        return BusinessDataServiceHelper.loadSingle(relation.getLong("id"), "epm_dimensionrelation");
    }

    private static long id(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray()).getLong("id");
    }

    private static Set<String> numbers(Map<RelationMember, Set<RelationMember>> related) {
        return related.keySet().stream().map(RelationMember::getMemberNumber).collect(Collectors.toSet());
    }

    private static RelationMember relation(String dimension, String number) {
        RelationMember member = new RelationMember();
        member.setDimensionNumber(dimension);
        member.setMemberNumber(number);
        return member;
    }

    private static String numbers(List<Member> members) {
        return members.stream().map(Member::getNumber).collect(Collectors.joining(" "));
    }

    /** A model with the tree Entity(E1(E11, E12), E2, E3._inv) in the stand-in's store; returns its id. */
    private static long entityTree() {
        ORM.clearAll();
        ModelCacheContext.removeAllModel();
        DynamicObject model = save("epm_model", "number", "M", "shownumber", "M", "name", "M", "reportType", "4", "version", 0L);
        DynamicObject dimension = save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "shortnumber", "Entity",
                "membermodel", "epm_entitymembertree", "dseq", 0, "issysdimension", true);
        DynamicObject root = member(model, dimension, "Entity", null, 1);
        DynamicObject e1 = member(model, dimension, "E1", root, 2);
        member(model, dimension, "E11", e1, 3);
        member(model, dimension, "E12", e1, 3);
        member(model, dimension, "E2", root, 2);
        member(model, dimension, "E3._inv", root, 2);
        return model.getLong("id");
    }

    private static DynamicObject member(DynamicObject model, DynamicObject dimension, String number, DynamicObject parent, int level) {
        return save("epm_entitymembertree", "model", model, "dimension", dimension, "number", number, "name", number, "parent", parent,
                "longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number, "level", level, "dseq", 0,
                "storagetype", "0", "aggoprt", "0", "disable", false, "enable", true, "creator", 1L, "isexchangerate", "0");
    }

    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }
}
