/*
 * Builds one shared table that maps an operator or function name to its overloads, each a FunCalc
 * for numeric, string or boolean arguments. The static initializer fills the table once, and
 * getDefaultFunTable hands it out. Each entry evaluates its argument expressions against the
 * Evaluator and combines the results under its own null rules. Arithmetic skips a lone null,
 * numeric comparisons read a lone null as zero, and a comparison where both sides are null takes
 * its answer from handlerNullTuple. absoluteCompare and relativeCompare take a comparison that
 * came out false and re-evaluate its two operands; they pass it when the gap between them fits a
 * tolerance, as decided by compare.
 */
package kd.epm.eb.business.expr.calc;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.face.IExpress;

import org.apache.commons.lang3.StringUtils;

public class DefaultFunCalcFactory {
    /**
     * Keyed by FunCalc name. Each list holds that name's overloads in the order define was called,
     * so get(0) is the first one defined.
     */
    private static Map<String, List<FunCalc>> defaultFunTable;

    /**
     * valueOf(1.0) has scale 1, so results built from these constants can gain a decimal place;
     * for example, 5 times negOneDecimal is -5.0.
     */
    public static final BigDecimal oneDecimal = BigDecimal.valueOf(1.0);

    public static final BigDecimal negOneDecimal = BigDecimal.valueOf(-1.0);

    public static final BigDecimal zeroDecimal = BigDecimal.valueOf(0.0);

    static {
        // Runs once when the class is loaded, so the table is full before the first
        // getDefaultFunTable call.
        definedDefault();
    }

    /**
     * Returns the field itself, so anything a caller adds or removes changes every later lookup.
     */
    public static Map<String, List<FunCalc>> getDefaultFunTable() {
        return defaultFunTable;
    }

    private static void definedDefault() {
        defaultFunTable = new HashMap<>(16);

        // Numeric addition that treats a single null as absent. For example, null + 5 gives 5,
        // null + null gives null, and 2 + 3 gives 5.
        define(new FunCalc("+", ResManager.loadKDString("加", "FunCalcFactory_01", "epm-eb-business", new Object[0]), Type.Number, new Type[] {Type.Number, Type.Number}){
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal)args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal)args[1].calc(evaluator);
                if (o0 == null && o1 == null){
                    return null;
                }
                if (o0 == null){
                    return o1;
                }else if (o1 == null){
                    return o0;
                }
                return o0.add(o1);
            }
        });
        // 字符串拼接
        define(new FunCalc("+", ResManager.loadKDString("加", "FunCalcFactory_01", "epm-eb-business", new Object[0]), Type.Number, new Type[] {Type.String, Type.String}) {
            // String concatenation under the same null rule as numeric addition. For example, "a"
            // + null gives "a" and "a" + "b" gives "ab".
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String)args[0].calc(evaluator);
                String o1 = (String)args[1].calc(evaluator);
                if (o0 == null && o1 == null){
                    return null;
                }
                if (o0 == null){
                    return o1;
                }else if (o1 == null){
                    return o0;
                }
                return o0 + o1;
            }
        });

        // Subtraction with a null left side returns the negated right side. For example, null - 5
        // gives -5.0 by multiplying with negOneDecimal, and 5 - null gives 5. absoluteCompare
        // reuses this entry to get the gap between two operands.
        define(new FunCalc("-", ResManager.loadKDString("减", "FunCalcFactory_02", "epm-eb-business", new Object[0]), Type.Number, new Type[] {Type.Number, Type.Number}){
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal)args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal)args[1].calc(evaluator);
                if (o0 == null && o1 == null){
                    return null;
                }
                if (o0 == null){
                    return o1.multiply(negOneDecimal);
                }
                if (o1 == null){
                    return o0;
                }
                o0 = o0.subtract(o1);
                return o0;
            }
        });

        // Unlike addition and subtraction, a single null operand makes the whole product null.
        define(new FunCalc("*", ResManager.loadKDString("乘", "FunCalcFactory_03", "epm-eb-business", new Object[0]), Type.Number, new Type[] {Type.Number, Type.Number}){
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal)args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal)args[1].calc(evaluator);
                if (o0 == null || o1 == null){
                    return null;
                }
                o0 = o0.multiply(o1);
                return o0;
            }
        });
        // 除法精确到12位
        define(new FunCalc("/", ResManager.loadKDString("除", "FunCalcFactory_04", "epm-eb-business", new Object[0]), Type.Number, new Type[] {Type.Number, Type.Number}){
            // A zero divisor returns null instead of letting divide throw ArithmeticException. The
            // quotient is rounded half-up to 12 decimal places; for example, 1 / 3 gives
            // 0.333333333333.
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                final BigDecimal o0 = (BigDecimal)args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal)args[1].calc(evaluator);
                // compareTo is used so that a zero divisor with any scale, such as 0.00, is
                // caught.
                if (o0 == null || o1 == null || 0 == zeroDecimal.compareTo(o1)){
                    return null;
                }
                return o0.divide(o1, 12, BigDecimal.ROUND_HALF_UP);
            }
        });

        // Both operands are always evaluated, with no short-circuit. A null result fails at the
        // cast to primitive boolean.
        define(new FunCalc("AND", ResManager.loadKDString("与", "FunCalcFactory_05", "epm-eb-business", new Object[0]), Type.Boolean, new Type[] {Type.Boolean, Type.Boolean}){
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                boolean o0 = (boolean)args[0].calc(evaluator);
                boolean o1 = (boolean)args[1].calc(evaluator);
                return o0 && o1;
            }
        });

        // Both sides are evaluated before the OR, so a true left side does not skip evaluating the
        // right side.
        define(new FunCalc("OR", ResManager.loadKDString("或", "FunCalcFactory_06", "epm-eb-business", new Object[0]), Type.Boolean, new Type[] {Type.Boolean, Type.Boolean}){
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                boolean o0 = (boolean)args[0].calc(evaluator);
                boolean o1 = (boolean)args[1].calc(evaluator);
                return o0 || o1;
            }
        });

        // The allNull flag is cleared before the argument check, so it stays cleared even when the
        // check throws. The argument must be a MemberGroupExpr; otherwise a KDBizException carries
        // the argument's text.
        define(new FunCalc("NOTNULL", ResManager.loadKDString("不为空", "FunCalcFactory_05", "epm-eb-business", new Object[0]), Type.Boolean, new Type[] {Type.Number}){
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                evaluator.setAllNull(false);
                if(!(args[0] instanceof MemberGroupExpr)){
                    throw new KDBizException((ResManager.loadResFormat("NOTNULL函数参数必须为成员,当前参数[%1]", "ExamineCheckServiceHelper_3", "epm-eb-business", new Object[]{args[0].toString()})));
                }
                BigDecimal o = (BigDecimal)args[0].calc(evaluator);
                return o != null;
            }
        });

        // In the string overload, an empty string counts as missing just like null.
        define(new FunCalc("NOTNULL", ResManager.loadKDString("不为空", "FunCalcFactory_05", "epm-eb-business", new Object[0]), Type.Boolean, new Type[] {Type.String}){
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                evaluator.setAllNull(false);
                if(!(args[0] instanceof MemberGroupExpr)){
                    throw new KDBizException((ResManager.loadResFormat("NOTNULL函数参数必须为成员,当前参数[%1]", "ExamineCheckServiceHelper_3", "epm-eb-business", new Object[]{args[0].toString()})));
                }
                String o = (String)args[0].calc(evaluator);
                return StringUtils.isNotEmpty(o);
            }
        });


        // Only the chosen branch is evaluated. A null branch expression yields null. This numeric
        // overload evaluates the condition against evaluator.push(), while the branches use the
        // original evaluator.
        define(new FunCalc("IF", "if", Type.Boolean, new Type[] {Type.Boolean, Type.Number, Type.Number}, new boolean[]{false, false, false}){
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                boolean o0 = (boolean)args[0].calc(evaluator.push());
                IExpress arg;
                if (o0){
                    arg = args[1];
                }else {
                    arg = args[2];
                }
                return arg != null ? arg.calc(evaluator) : null;
            }
        });

        define(new FunCalc("IF", "if", Type.Boolean, new Type[] {Type.Boolean, Type.String, Type.String}, new boolean[]{false, false, false}){
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                // This overload and the boolean one evaluate the condition on the same evaluator
                // as the branches.
                boolean o0 = (boolean)args[0].calc(evaluator);
                IExpress arg;
                if (o0){
                    arg = args[1];
                }else {
                    arg = args[2];
                }
                return arg != null ? arg.calc(evaluator) : null;
            }
        });

        define(new FunCalc("IF", "if", Type.Boolean, new Type[] {Type.Boolean, Type.Boolean, Type.Boolean}, new boolean[]{false, false, false}){
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                boolean o0 = (boolean)args[0].calc(evaluator);
                IExpress arg;
                if (o0){
                    arg = args[1];
                }else {
                    arg = args[2];
                }
                return arg != null ? arg.calc(evaluator) : null;
            }
        });

        // Loosens a failed comparison by an absolute tolerance. args[0] must be a BinaryExpr,
        // because of the cast below, and both of its operands must be numeric. A null or zero
        // tolerance keeps the failure. For example, with 100 = 103 and tolerance 5, the gap is -3,
        // |-3| <= 5, and the result is true.
        define(new FunCalc("absoluteCompare", "absoluteCompare", Type.Boolean, new Type[] {Type.Boolean, Type.Number}){
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                boolean o0 = (boolean)args[0].calc(evaluator);
                if (!o0){
                    BigDecimal tolerance = (BigDecimal) args[1].calc(evaluator);
                    if (null == tolerance || BigDecimal.ZERO.compareTo(tolerance) == 0)
                        return false;

                    final BinaryExpr binaryExpr = (BinaryExpr)args[0];

                    // The operands are evaluated again here, separately from the comparison
                    // evaluated above.
                    final IExpress[] newArgs = new IExpress[]{binaryExpr.getLeft(), binaryExpr.getRight()};
                    for(IExpress newArg : newArgs){
                        if (newArg.getReturnType() != Type.Number)
                            return false;
                    }
                    // Reuses the numeric "-" entry, the only "-" defined, so the null rules of
                    // subtraction apply and the result is null only when both operands are null.
                    BigDecimal calcResult = (BigDecimal)defaultFunTable.get("-").get(0).calc(evaluator,  newArgs);
                    if (null == calcResult)
                        return false;
                    return compare(binaryExpr.getOperType().getOper(), tolerance, calcResult);
                }
                return true;
            }
        });

        // 0. 相对比较函数
        define(new FunCalc("relativeCompare", "relativeCompare", Type.Boolean, new Type[] {Type.Boolean, Type.Number}){
            // Loosens a failed comparison by a relative tolerance, using left / right - 1 at 8
            // decimals, rounded half-up. For example, 105 = 100 with tolerance 0.1 gives
            // 1.05000000 - 1.0 = 0.05000000. Since 0.1 >= 0.05, the result is true.
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                boolean o0 = (boolean)args[0].calc(evaluator);
                if (!o0){
                    BigDecimal tolerance = (BigDecimal) args[1].calc(evaluator);
                    if (null == tolerance || BigDecimal.ZERO.compareTo(tolerance) == 0)
                        return false;
                    final BinaryExpr binaryExpr = (BinaryExpr)args[0];
                    if (binaryExpr.getLeft().getReturnType() != Type.Number || binaryExpr.getRight().getReturnType() != Type.Number)
                        return false;
                    final BigDecimal o1 = (BigDecimal)binaryExpr.getLeft().calc(evaluator);
                    final BigDecimal o2 = (BigDecimal)binaryExpr.getRight().calc(evaluator);
                    BigDecimal calcResult = null;
                    // A null or zero right side cannot serve as a divisor. In that case the left
                    // value itself is used as the deviation, so 3 against 0 gives 3.
                    if (o2 != null && BigDecimal.ZERO.compareTo(o2) != 0){
                        if (o1 != null){
                            calcResult = o1.divide(o2, 8, BigDecimal.ROUND_HALF_UP).subtract(oneDecimal);
                        }
                    }else {
                        calcResult = o1;
                    }
                    // Fails when the ratio could not be formed, because the left side was null. It
                    // also fails when the deviation's double form overflows to infinity.
                    if (null == calcResult || !isNumber(calcResult))
                        return false;
                    return compare(binaryExpr.getOperType().getOper(), tolerance, calcResult);
                }
                return true;
            }
        });

        // 1. 基本比较函数
        // < 比较
        define(new FunCalc("<", "<", Type.Boolean, new Type[] {Type.Number, Type.Number}){
            // A single null side is read as zero, so null < 5 becomes 0 < 5 and gives true. When
            // both sides are null, the answer comes from handlerNullTuple.
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal)args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal)args[1].calc(evaluator);
                if (o0 == null && o1 == null){
                    // Both null counts as equal, so a strict "<" gives false.
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null){
                    o0 = zeroDecimal;
                }else if (o1 == null){
                    o1 = zeroDecimal;
                }
                return o0.compareTo(o1) < 0;
            }
        });
        // <= 比较
        define(new FunCalc("<=", "<=", Type.Boolean, new Type[] {Type.Number, Type.Number}){
            // Only one side can be null past the check above, which is why an else-if is enough to
            // replace it.
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal)args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal)args[1].calc(evaluator);
                if (o0 == null && o1 == null){
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null){
                    o0 = zeroDecimal;
                }else if (o1 == null){
                    o1 = zeroDecimal;
                }
                return o0.compareTo(o1) <= 0;
            }
        });
        // <> 比较
        define(new FunCalc("<>", "<>", Type.Boolean, new Type[] {Type.Number, Type.Number}){
            // Because null becomes zero, null <> 0 gives false, and null <> 7 gives true.
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal)args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal)args[1].calc(evaluator);
                if (o0 == null && o1 == null){
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null){
                    o0 = zeroDecimal;
                }else if (o1 == null){
                    o1 = zeroDecimal;
                }
                return o0.compareTo(o1) != 0;
            }
        });

        // = 比较
        define(new FunCalc("=", "=", Type.Boolean, new Type[] {Type.Number, Type.Number}){
            // null = 0 and null = 0.00 both give true, since compareTo ignores scale.
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal)args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal)args[1].calc(evaluator);
                if (o0 == null && o1 == null){
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null){
                    o0 = zeroDecimal;
                }else if (o1 == null){
                    o1 = zeroDecimal;
                }
                return o0.compareTo(o1) == 0;
            }
        });
        // > 比较
        define(new FunCalc(">", ">", Type.Boolean, new Type[] {Type.Number, Type.Number}){
            // Same null-to-zero rule as the other numeric comparisons. For example, null > -1
            // gives true.
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal)args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal)args[1].calc(evaluator);
                if (o0 == null && o1 == null){
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null){
                    o0 = zeroDecimal;
                }else if (o1 == null){
                    o1 = zeroDecimal;
                }
                return o0.compareTo(o1) > 0;
            }
        });
        // >= 比较
        define(new FunCalc(">=", ">=", Type.Boolean, new Type[] {Type.Number, Type.Number}){
            // Two nulls give true here through handlerNullTuple, matching the equality part of
            // ">=".
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0 = (BigDecimal)args[0].calc(evaluator);
                BigDecimal o1 = (BigDecimal)args[1].calc(evaluator);
                if (o0 == null && o1 == null){
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null){
                    o0 = zeroDecimal;
                }else if (o1 == null){
                    o1 = zeroDecimal;
                }
                return o0.compareTo(o1) >= 0;
            }
        });

        // < 比较
        define(new FunCalc("<", "<", Type.Boolean, new Type[] {Type.String, Type.String}){
            // In the string comparisons, null sorts before every string. For example, null < "a"
            // gives true and "a" < null gives false. Non-null values use String.compareTo, which
            // orders by UTF-16 code unit.
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String)args[0].calc(evaluator);
                String o1 = (String)args[1].calc(evaluator);
                if (o0 == null && o1 == null){
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null){
                    return true;
                }else if (o1 == null){
                    return false;
                }
                return o0.compareTo(o1) < 0;
            }
        });
        // <= 比较
        define(new FunCalc("<=", "<=", Type.Boolean, new Type[] {Type.String, Type.String}){
            // null <= "x" gives true, "x" <= null gives false, and two nulls give true.
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String)args[0].calc(evaluator);
                String o1 = (String)args[1].calc(evaluator);
                if (o0 == null && o1 == null){
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null){
                    return true;
                }else if (o1 == null){
                    return  false;
                }
                return o0.compareTo(o1) <= 0;
            }
        });
        // <> 比较
        define(new FunCalc("<>", "<>", Type.Boolean, new Type[] {Type.String, Type.String}){
            // A null against any string, including "", counts as different. Two nulls count as
            // equal and give false.
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String)args[0].calc(evaluator);
                String o1 = (String)args[1].calc(evaluator);
                if (o0 == null && o1 == null){
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null){
                    return true;
                }else if (o1 == null){
                    return true;
                }
                return !o0.equals(o1);
            }
        });
        // = 比较
        define(new FunCalc("=", "=", Type.Boolean, new Type[] {Type.String, Type.String}){
            // A single null is never equal to a string, even "". Two nulls give true.
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String)args[0].calc(evaluator);
                String o1 = (String)args[1].calc(evaluator);
                if (o0 == null && o1 == null){
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null){
                    return false;
                }else if (o1 == null){
                    return false;
                }
                return o0.equals(o1);
            }
        });
        //  > 比较
        define(new FunCalc(">", ">", Type.Boolean, new Type[] {Type.String, Type.String}){
            // Since null is treated as the smallest value, null > "a" gives false and "a" > null
            // gives true.
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String)args[0].calc(evaluator);
                String o1 = (String)args[1].calc(evaluator);
                if (o0 == null && o1 == null){
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null){
                    return false;
                }else if (o1 == null){
                    return true;
                }
                return o0.compareTo(o1) > 0;
            }
        });
        // >= 比较
        define(new FunCalc(">=", ">=", Type.Boolean, new Type[] {Type.String, Type.String}){
            // "a" >= null gives true, null >= "a" gives false, and two nulls give true through
            // handlerNullTuple.
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String)args[0].calc(evaluator);
                String o1 = (String)args[1].calc(evaluator);
                if (o0 == null && o1 == null){
                    return handlerNullTuple(this, evaluator);
                }
                if (o0 == null){
                    return false;
                }else if (o1 == null){
                    return true;
                }
                return o0.compareTo(o1) >= 0;
            }
        });
    }

    /**
     * Treats two null operands as equal. Operators that include equality answer true and strict
     * ones answer false. Any name not listed also answers false.
     */
    private static boolean handlerNullTuple(FunCalc funCalc, Evaluator evaluator) {
        switch (funCalc.getName()) {
            case "<":
            case "<>":
            case ">":
                return false;
            case "<=":
            case "=":
            case ">=":
                return true;
        }
        return false;
    }

    /**
     * Checks the tolerance against the absolute deviation. Equality-style symbols pass when the
     * deviation is within the tolerance, inclusive. "<>" and "!=" pass only when the deviation
     * strictly exceeds it. Strict "<" and ">" pass only when it is strictly inside. For example,
     * with tolerance 5 and deviation -5, "=" gives true while ">" and "<>" give false.
     */
    private static Boolean compare(String symbol, BigDecimal tolerance, BigDecimal calcResult){
        switch (symbol) {
            case "=":
            case "==":
            case ">=":
            case "<=": {
                return 0 <= tolerance.compareTo(calcResult.abs());
            }
            case "!=":
            case "<>": {
                return 0 > tolerance.compareTo(calcResult.abs());
            }
            case ">":
            case "<": {
                return 0 < tolerance.compareTo(calcResult.abs());
            }
            default:
                return false;
        }
    }

    /**
     * A BigDecimal itself is never NaN or infinite. doubleValue returns infinity once the
     * magnitude exceeds the double range, as for 1E400, and this check rejects that case.
     */
    private static boolean isNumber(BigDecimal calc) {
        final Double value = calc.doubleValue();
        return !value.isInfinite() && !value.isNaN();
    }

    /**
     * Appends rather than replaces, so a name collects several overloads. Each list starts with
     * expected size 2, and the order of define calls fixes each list's order.
     */
    private static void define(FunCalc funCalc){
        defaultFunTable.computeIfAbsent(funCalc.getName(), v -> Lists.newArrayListWithExpectedSize(2)).add(funCalc);
    }
}
