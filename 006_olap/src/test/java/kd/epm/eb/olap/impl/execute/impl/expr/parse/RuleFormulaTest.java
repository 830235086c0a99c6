/*
 * Builds one model with Entity, Account, BudgetPeriod and Metric members and a dataset DS, then
 * exercises the rule path end to end. A formula is parsed into an expression and checked. A
 * released rule is read back through RuleService and rendered as MDX through an Environment.
 * Relation functions are expanded to members by analyzeRange on an Evaluator. Cells are saved and
 * queried through OlapCommService. Each test builds its own environment from the model and dataset
 * ids kept by the @BeforeEach method.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.service.Models;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * What business rules (defined, released and run) and the cells of a bill rest on: a rule formula is
 * checked, turned into MDX, its relation functions reach the right members, and cells are written only whole and at
 * leaf members.
 */
class RuleFormulaTest {

    private Long modelId;
    private Long datasetId;

    @BeforeEach
    void model() {
        Models.reset();
        DynamicObject model = Models.model("RF", "4", new String[][] {{"Entity", "E1", "E2"}, {"Account", "A1", "A2", "A3"},
                {"BudgetPeriod", "P1", "P2"}, {"Metric", "Money"}});
        modelId = (Long) model.getPkValue();
        datasetId = (Long) Models.dataset(model, "DS").getPkValue();
    }

    /** A relation function stands only inside a range function, on a dataset dimension the summed member does not fix. */
    @Test
    void aFormulaIsRefusedForAMisplacedRelationFunction() {
        // This is the accepted shape: a relation function inside @SumRange, on BudgetPeriod, which
        // the summed member does not fix.
        check("MBR:[formult1] = @SumRange(MBR:[formult2], @Relative(BudgetPeriod, `BudgetPeriod`))");

        // @Parent outside any range function is refused.
        assertThrows(ParseException.class, () -> check("MBR:[formult1] = MBR:[formult2] + @Parent(Entity, `E1`)"));
        // Project is not a dimension of this model, so the function is refused.
        assertThrows(ParseException.class, () -> check("MBR:[formult1] = @SumRange(MBR:[formult2], @Sibling(Project, `P1`))"));
        // Entity is refused because check() makes Entity the main dimension, and doCheck records
        // the main dimension as the one each member key refers to.
        assertThrows(ParseException.class, () -> check("MBR:[formult1] = @SumRange(MBR:[formult2], @Sibling(Entity, `E1`))"));
        // A formula with no assignment is refused.
        assertThrows(ParseException.class, () -> check("MBR:[formult1] + MBR:[formult2]"));
        // @SumRange with only the member and no relation function is refused.
        assertThrows(ParseException.class, () -> check("MBR:[formult1] = @SumRange(MBR:[formult2])"));
    }

    /** A released rule, read back with its members and period offset, gives the MDX of its left and right sides. */
    @Test
    void aReleasedRuleBecomesMdx() {
        // Empties both tables so that only the member rows inserted below belong to rule 301.
        DB.executeScript("delete from t_eb_bizruleformulaacc; delete from t_eb_rulefunction");
        DynamicObject rule = new DynamicObject(new DynamicObjectType("eb_bizruleset"));
        rule.set("id", 301L);
        rule.set("model", modelId);
        rule.set("number", "R301");
        rule.set("bizctrlrange", 9L);
        rule.set("bizmodels", String.valueOf(datasetId));
        rule.set("status", true);
        // Offset -1 for formult2 names no period member. getMemberMdx therefore appends
        // `BudgetPeriod`.CurrentMember.Lead(-1), which makes formult2 a two-part tuple.
        rule.set("periodoffset", "{\"formult2\":-1}");
        rule.set("formulastringforparse",
                "MBR:[formult1] = -MBR:[formult2] / 2 + @SumRange(MBR:[formult3], @Relative(Entity, `Entity`))");
        SaveServiceHelper.save(new DynamicObject[] {rule});
        // fisleft "1" makes formult1 the left side; formult2 and formult3 are right items fixed to
        // A2 and A3.
        member("formult1", "A1", "1");
        member("formult2", "A2", "0");
        member("formult3", "A3", "0");

        RuleDto ruleDto = RuleService.getInstance().listRule(9L, true, null).get(0);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Environment env = new Environment();
        env.setModelCache(modelCache);
        // The environment dataset equals the rule's dataset and no fill-in defaults are set, so no
        // default members of another dataset are added.
        env.setBizModelId(datasetId);
        // Calc and main dimension are both Account. toLeftMdx therefore writes the member A1
        // itself, because the ${account} placeholder is used only when the main dimension differs.
        env.setCalcDimNumber("Account");
        env.setMainDimNumber("Account");
        env.setLeftMembers(ruleDto.getLeftMembers());
        env.setAnalyzeViewMap(modelCache.getViewsByDataSet(datasetId));
        // Right items are keyed by member key, the name that MdxMemberExpr.getItem looks up.
        env.setRuleRightItemDtoMap(ruleDto.getRuleRightItemDto().stream()
                .collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v)));
        BinaryExpr expr = (BinaryExpr) parse(ruleDto.getFormulaString());

        // Only Account has one left member, so the tuple has one part and no parentheses.
        assertEquals("`Account`.`Account`.`A1`", ((MdxMemberExpr) expr.getLeft()).toLeftMdx(env));
        // Negation renders as -1 times the two-part tuple of formult2. @SumRange crosses the
        // Entity leaves with formult3 written as a one-member set in braces.
        assertEquals("(-1 * (`Account`.`Account`.`A2`,`BudgetPeriod`.CurrentMember.Lead(-1))) / 2"
                + " + Sum({Distinct(Descendants(`Entity`.`Entity`,,LEAVES))*{`Account`.`Account`.`A3`}})",
                expr.getRight().toMdx(env));
    }

    /** The relation functions reach the parent, the other children and the leaves in the dataset's view. */
    @Test
    void relationFunctionsReachTheirMembers() {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The evaluator runs on Entity with the dataset's dimensions; the left cell is E1.
        Evaluator evaluator = new Evaluator("Entity", new RuleDto(), modelCache, modelCache.getDimensionNums(datasetId),
                modelCache.getDataSet(datasetId));
        Map<String, Set<String>> left = Map.of("Entity", Set.of("E1"));

        // The parent of E1 is the root member Entity, the other child is E2, and the leaves under
        // the root are E1 and E2.
        assertEquals(Set.of("Entity"), members(evaluator, left, "@Parent(Entity, `E1`)"));
        assertEquals(Set.of("E2"), members(evaluator, left, "@Sibling(Entity, `E1`)"));
        assertEquals(Set.of("E1", "E2"), members(evaluator, left, "@Relative(Entity, `Entity`)"));
    }

    /** A date of a literal text, having no members, leaves the range open. */
    @Test
    void aDateOfTextLeavesTheRangeOpen() {
        // No evaluator is given. A date built from literal text names no members, so its range has
        // only the key "ignore".
        assertEquals(Set.of("ignore"), parse("@Date('2024-01-31')").analyzeRange(Map.of("Entity", Set.of("E1")), null).keySet());
    }

    /** A cell keyed by members is written only when it names every dimension, and only at leaf members. */
    @Test
    void cellsAreWrittenWholeAndAtLeaves() {
        OlapCommService olap = OlapCommService.getInstance();

        // This cell lacks Metric, so the save is refused outright.
        assertThrows(KDBizException.class, () -> olap.save(new SaveRequest(modelId, datasetId,
                List.of(new BGCell(Map.of("Entity", "E1", "Account", "A1", "BudgetPeriod", "P1"), new BigDecimal("1"))))));
        // E1 is a leaf and is written. The root member Entity is not a leaf, so its value 9 is
        // dropped and only E1 comes back.
        List<BGCell> saved = olap.save(new SaveRequest(modelId, datasetId, List.of(cell("E1", "4"), cell("Entity", "9"))));
        // Querying both leaves returns only E1 with 4, because nothing was written at E2 and the
        // root value never reached the leaves.
        List<BGCell> read = olap.queryList(new QueryRequest(modelId, datasetId, Map.of("Entity", Set.of("E1", "E2"),
                "Account", Set.of("A1"), "BudgetPeriod", Set.of("P1"), "Metric", Set.of("Money"))));

        assertEquals(List.of("E1"), saved.stream().map(c -> c.getMemberMap().get("Entity")).collect(Collectors.toList()));
        // stripTrailingZeros lets "4" match whatever scale the stored value has.
        assertEquals(List.of("E1=4"), read.stream().map(c -> c.getMemberMap().get("Entity") + "="
                + new BigDecimal(String.valueOf(c.getValue())).stripTrailingZeros().toPlainString()).collect(Collectors.toList()));
    }

    /**
     * Uses Entity as the main dimension, which shapes which relation functions the check refuses.
     */
    private void check(String formula) {
        CheckEnvironment env = new CheckEnvironment();
        env.setModelId(modelId);
        env.setDataSetId(datasetId);
        env.setMainDimNumber("Entity");
        parse(formula).doCheck(env);
    }

    private static IExpress parse(String formula) {
        Parse2RPN parse2RPN = new Parse2RPN(formula);
        parse2RPN.parse();
        return parse2RPN.getExpr();
    }

    private static Set<String> members(Evaluator evaluator, Map<String, Set<String>> left, String function) {
        return parse(function).analyzeRange(left, evaluator).get("Entity");
    }

    /**
     * The fixed-dimension JSON pins the key to one Account member; isLeft "1" marks the left side.
     */
    private static void member(String key, String account, String isLeft) {
        DB.update(null, "insert into t_eb_bizruleformulaacc(fruleid, fmemberkey, fdimenstionjsonfix, fisleft) values (?, ?, ?, ?)", 301L, key,
                "[{\"dimNumber\":\"Account\",\"number\":\"" + account + "\"}]", isLeft);
    }

    private static BGCell cell(String entity, String value) {
        // Names all four model dimensions at leaf members, so the save accepts it.
        return new BGCell(Map.of("Entity", entity, "Account", "A1", "BudgetPeriod", "P1", "Metric", "Money"), new BigDecimal(value));
    }
}
