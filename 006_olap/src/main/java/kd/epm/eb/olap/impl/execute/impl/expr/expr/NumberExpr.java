/*
 * Holds a numeric literal parsed from text, where a trailing percent sign divides the value by
 * 100. It renders as a plain decimal string without trailing zeros, the same for display, MDX and
 * Shrek output. doCheck bounds its magnitude and scale, and range analysis treats it as ignorable.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class NumberExpr implements IExpress {

    /**
     * Leaves number null; only the String constructor assigns it.
     */
    public NumberExpr(){}
    
    public NumberExpr(String numeric) {
        // Example: "12.5%" becomes 12.5 / 100 = 0.125, an exact quotient, so its scale rises from
        // 1 to 3. Text that is not a valid decimal makes the BigDecimal constructor throw
        // NumberFormatException.
        if (numeric.endsWith("%")) {
            numeric = numeric.substring(0, numeric.length() - 1);
            number = new BigDecimal(numeric).divide(new BigDecimal(100));
        }else {
            number = new BigDecimal(numeric);
        }
    }

    private Number number = null;

    public Number getNumber() {
        return number;
    }

    @Override
    public String toString() {
        if (number instanceof BigDecimal) {
            // stripTrailingZeros alone can give exponent form, so 100 becomes 1E+2. toPlainString
            // turns that back into "100", and 1.500 prints as "1.5".
            return ((BigDecimal) number).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(number.toString());
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(toString(), null);
        panels.add(panel);
        return panels;
    }

    @Override
    public String toMdx(Environment env) {
        return toMdx();
    }

    @Override
    public String toShrekString(Environment env) {
        return toMdx();
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return createIgnoreRange();
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // A literal references no dimension, so it reports null instead of a set of dimensions.
        return null;
    }
    @Override
    public void doCheck(CheckEnvironment env) {
        // The cast relies on the String constructor, which always stores a BigDecimal. The
        // comparisons include equality, so values equal to either bound are rejected too.
        BigDecimal _num = (BigDecimal) number;
        if (_num.compareTo(BgConstant.MAX_VALUE) >= 0 || _num.compareTo(BgConstant.MIN_VALUE) <= 0) {
            throw new ParseException(ResManager.loadResFormat("数值值(%1)超出数值范围(-9223372036854775808 - 9223372036854775807)",
                    "RuleManagePlugin2_41", "epm-eb-formplugin", number));
        }
        // 精度不能超过15位
        if (_num.scale() > 15) {
            // Scale is measured after any percent division. So "0.12345678901234%", with 14
            // decimal places, becomes 0.0012345678901234 at scale 16 and is rejected here.
            throw new ParseException(ResManager.loadResFormat("数值值(%1)精度(%2)超过15位",
                    "RuleManagePlugin2_41", "epm-eb-formplugin", number, _num.scale()));
        }
    }

    /**
     * Uses the same rendering as toString. toMdx(Environment) and toShrekString both delegate
     * here, so the literal looks the same in every output.
     */
    public String toMdx(){
        if (number instanceof BigDecimal) {
            return ((BigDecimal) number).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(number.toString());
    }

    @Override
    public boolean checkRightHasNumber() {
        return true;
    }
}
