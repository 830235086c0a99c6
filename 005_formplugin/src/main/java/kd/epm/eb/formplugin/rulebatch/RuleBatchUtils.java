package kd.epm.eb.formplugin.rulebatch;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.CommonComponentUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.collections4.CollectionUtils;

public class RuleBatchUtils {

    public static final String eb_rule_batch_plan = "eb_rule_batch_plan";

    public static final String eb_rulebatchrelation = "eb_rulebatchrelation";

    public static final String PROP_PREFIX_STRING="#";

    public static final String fixed_column = "fixed_column";

    /**
     * Builds the CSS rules injected into the rule batch page, keyed by selector. Every selector is
     * scoped under the id that CommonComponentUtils derives from "rulebatch_customcontrolap" and
     * the page id, so the styles only reach that page's control.
     */
    public static Map<String, RuleBatchStylePojo> getInjectCssMap(String pageIdString) {
        // LinkedHashMap keeps insertion order, so the rules are emitted in the order they are
        // added. That order matters where selectors overlap: the "th" rule comes after "th,td" and
        // has equal specificity, so its font weight wins.
        Map<String, RuleBatchStylePojo> map = new LinkedHashMap<>(3);
        LambdaUtils.run(() -> {
            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();
            tableStylePojo.setTableLayoutString("fixed");
            tableStylePojo.setBorderLeftString("1px solid #ddd");
            tableStylePojo.setBorderTopString("1px solid #ddd");
            tableStylePojo.setWordBreakString("break-all");
            map.put(StrUtils.format("#{} table", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });
        LambdaUtils.run(() -> {//隐藏单元格
            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();
            tableStylePojo.setVisibilityString("hidden");
            tableStylePojo.setWidthString("0");
            tableStylePojo.setMinWidthString("0");
            tableStylePojo.setMaxWidthString("0");
            tableStylePojo.setPaddingString("0");
            tableStylePojo.setBorderString("0");
            map.put(StrUtils.format("#{} .hidden_cell", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });
        LambdaUtils.run(() -> {//单元格样式
            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();
            tableStylePojo.setBorderRightString("1px solid #ddd");
            tableStylePojo.setBorderBottomString("1px solid #ddd");
            tableStylePojo.setVerticalAlignString("middle");
            tableStylePojo.setTextAlignString("center");
            tableStylePojo.setPaddingString("12px 0");
            tableStylePojo.setColorString("#666");
            tableStylePojo.setFontSizeString("14px");
            tableStylePojo.setMinWidthString("40px");
            // The selector is scoped as "#id th,td", so only th gets the id prefix and td matches
            // every table cell on the page.
            map.put(StrUtils.format("#{} th,td", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });
        LambdaUtils.run(() -> {//标题
            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo().setFontWeightString("normal");
            map.put(StrUtils.format("#{} th", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });
        // Only left 0 is set, so every column marked with the fixed_column class sticks at the
        // same left edge. z-index 2 keeps these cells above the scrolling cells behind them.
        LambdaUtils.run(() -> {//固定列
            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();
            tableStylePojo.setPositionString("sticky");
            tableStylePojo.setZindexString("2");
            tableStylePojo.setLeftString("0");
            map.put(StrUtils.format("#{} .fixed_column", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });
        LambdaUtils.run(() -> {//多选框的大小
            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();
            tableStylePojo.setWidthString("16px");
            tableStylePojo.setHeightString("16px");
            map.put(StrUtils.format("#{} input[type=checkbox]", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });
        LambdaUtils.run(() -> {//指针
            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();
            tableStylePojo.setCursorString("pointer");
            map.put(StrUtils.format("#{} .cursor_pointer", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });
        return map;
    }

    /**
     * Turns a rule manage row into the header row of a batch plan. The formula at index 0 becomes
     * the left side, and the member formulas from index 2 onward become the right side. The
     * formula list must not be empty, because get(0) is called on it.
     */
    public static RuleBatchPlanRowPojo getHeadRuleBatchPlanRowPojo(RuleManageRowPojo ruleManageRowPojo) {
        RuleBatchPlanRowPojo ruleBatchPlanRowPojo = new RuleBatchPlanRowPojo();
        LambdaUtils.run(() -> {
            RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
            leftRuleBatchPlanFormulaPojo.setFormulaPojo(ruleManageRowPojo.getFormulaPojoList().get(0));
            ruleBatchPlanRowPojo.setLeftRuleBatchPlanFormulaPojo(leftRuleBatchPlanFormulaPojo);
            // With no individual rule ranges, the left formula is kept but has no scope list. The
            // return only exits this lambda, so the right side is still built.
            if (CollectionUtils.isEmpty(ruleManageRowPojo.getIndividualRuleRangePojoList())) {
                return;
            }
            // Makes one scope entry per individual rule range, carrying only its number as the
            // dimension number.
            List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList().stream().map(item -> {
                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();
                ruleBatchPlanScopePojo.setDimensionNumberString(item.getNumberString());
                return ruleBatchPlanScopePojo;
            }).collect(Collectors.toList());
            leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
        });
        LambdaUtils.run(() -> {
            List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = new LinkedList<>();
            // Indexes 0 and 1 are skipped. With a list of size 2 or less, the loop does not run
            // and the right side is an empty list.
            int sizeInt = ruleManageRowPojo.getFormulaPojoList().size();
            for (int i = 2; i < sizeInt; i++) {
                FormulaPojo formulaPojo = ruleManageRowPojo.getFormulaPojoList().get(i);
                // Only entries whose type is "member" become right-side formulas; every other type
                // is dropped.
                if (!"member".equals(formulaPojo.getTypeString())) {
                    continue;
                }
                RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
                // The formula is added to the list before its scope is filled in, so a member with
                // no individual dimensions still appears, just without a scope list.
                rightRuleBatchPlanFormulaPojoList.add(ruleBatchPlanFormulaPojo);
                ruleBatchPlanFormulaPojo.setFormulaPojo(formulaPojo);
                List<String> individualDimensionNumberStringList = formulaPojo.getIndividualDimensionNumberStringList();
                if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                    continue;
                }
                List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = individualDimensionNumberStringList.stream().map(item -> {
                    RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();
                    ruleBatchPlanScopePojo.setDimensionNumberString(item);
                    return ruleBatchPlanScopePojo;
                }).collect(Collectors.toList());
                ruleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
            }
            ruleBatchPlanRowPojo.setRightRuleBatchPlanFormulaPojoList(rightRuleBatchPlanFormulaPojoList);
        });
        return ruleBatchPlanRowPojo;
    }

}
