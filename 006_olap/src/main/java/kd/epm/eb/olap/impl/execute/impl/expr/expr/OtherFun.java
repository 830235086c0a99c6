/*
 * Holds a function node that has no class of its own and turns it into MDX, Shrek text, editor
 * panels, check results, ranges and formula text. Its parameters are other expression nodes, and
 * each operation walks them in written order and joins their results: text is comma-separated,
 * ranges are unioned and enlarge dimensions are merged. The name decides the return type, and two
 * names get special handling: Round in doCheck and IsChild in toMdx. setFunctionKey also sets the
 * inherited function key, so both the panel keys and the function-map lookup in toMdx depend on it
 * having been called.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitResult;

/**
 * A function that has no node class of its own: @Round(value,digits), or a function written by key
 * as MBR:[F`Name`n](params), whose settings the rule keeps under that key.
 */
public class OtherFun extends AbstractFun {

    /**
     * Name compared in doCheck, where the first parameter of Round must return a number.
     */
    private static final String ROUND = "Round";
    /**
     * Name of the function that, when it has no parameters, toMdx builds from the rule function's
     * dimension and member settings.
     */
    private static final String IS_CHILD = "IsChild";

    /**
     * The text the function was parsed from.
     */
    private String funcStr;

    /**
     * Name as written after @; when it is null, getReturnType answers Numeric and toShrekString
     * writes an empty name.
     */
    private String functionName;

    /**
     * Key of the rule function that holds this function's settings; toMdx looks it up in the
     * environment's function map.
     */
    private String functionKey;

    /**
     * Parameters in written order, starting empty with room for four; the same list is returned as
     * the children, so tree walks see it too.
     */
    private List<IExpress> params = new ArrayList<>(4);

    public OtherFun() {
    }

    public OtherFun(String funcStr) {
        // Kept as given; formulaVisit returns it word for word when there are no parameters.
        this.funcStr = funcStr;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionKey() {
        return functionKey;
    }

    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
        // Copies the key into the inherited fun key that toPanel builds its panel keys from, so
        // the two always match.
        setFunKey(functionKey);
    }

    public List<IExpress> getParams() {
        return params;
    }

    public void setParams(List<IExpress> params) {
        // A null list is replaced by a fresh empty one, so the other methods can loop over params
        // without a null check.
        this.params = params == null ? new ArrayList<>(4) : params;
    }

    @Override
    public List<IExpress> getChildren() {
        // Returns the live list, so changes made through it change this node's parameters.
        return params;
    }

    @Override
    public FunReturnType getReturnType() {
        // A function without a name is treated as numeric.
        if (functionName == null) {
            return FunReturnType.Numeric;
        }
        // Names not listed here, Round among them, return Numeric; for example IsAttribute gives
        // Boolean and Parent gives Member.
        switch (functionName) {
            case IS_CHILD:
            case "IsAttribute":
                return FunReturnType.Boolean;
            case "Date":
                return FunReturnType.Date;
            case "Attribute":
            case "List":
            case "Relative":
            case "Sibling":
                return FunReturnType.MemberSet;
            case "Parent":
            case "CurrMBR":
                return FunReturnType.Member;
            default:
                return FunReturnType.Numeric;
        }
    }

    /**
     * Round becomes Round(value,digits); IsChild tests the current member of the function's
     * dimension against the member it names; any other function is written by name with its
     * parameters.
     */
    @Override
    public String toMdx(Environment env) {
        // Only a parameterless IsChild uses the rule function's settings; with parameters, or when
        // the key is not in the function map, it falls through to the generic form below.
        if (IS_CHILD.equals(functionName) && params.isEmpty()) {
            RuleFunction ruleFunction = env.getFunctionMap() == null ? null : env.getFunctionMap().get(functionKey);
            if (ruleFunction != null) {
                IModelCacheHelper modelCache = env.getModelCache();
                // The settings give the dimension number and the member number; the member's long
                // number is preferred, and the raw member number is used when the cache has no
                // such member.
                String dimNumber = ruleFunction.getValue("dimensionlist");
                String memNumber = ruleFunction.getValue("dimmember");
                Dimension dimension = modelCache.getDimension(dimNumber);
                Member member = modelCache.getMember(dimNumber, memNumber);
                String memberMdx = ParseUtils.genLongNumberMdx(dimension.getShortNumber(),
                        member == null ? memNumber : member.getLongNumber());
                // The configured member goes first and the dimension's current member second, with
                // the dimension's short number quoted in backticks.
                return "IsAncestor(" + memberMdx + ",`" + dimension.getShortNumber() + "`.CurrentMember)";
            }
        }
        // Generic form: for example Round with parameters a and 2 becomes Round(<a>,<2>), each
        // parameter rendered by its own toMdx.
        StringBuilder sb = new StringBuilder(functionName).append('(');
        for (int i = 0; i < params.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(params.get(i).toMdx(env));
        }
        return sb.append(')').toString();
    }

    @Override
    public String toShrekString(Environment env) {
        // Shrek text lowercases the name and puts " , " between parameters, so Round with x and 2
        // becomes round(x , 2).
        StringBuilder sb = new StringBuilder(functionName == null ? "" : functionName.toLowerCase()).append('(');
        for (int i = 0; i < params.size(); i++) {
            if (i > 0) {
                sb.append(" , ");
            }
            sb.append(params.get(i).toShrekString(env));
        }
        return sb.append(')').toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // seq numbers only this function's own text panels (opening, commas, closing); the
        // parameters' panels come from their own toPanel. With two parameters the keys end in 0, 1
        // and 2.
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@" + functionName + "(", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);
        for (int i = 0; i < params.size(); i++) {
            if (i > 0) {
                ExprPanel comma = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
                comma.addShowStringAndValue(",", null);
                comma.addBackStageKeyAndSeq(getFunKey(), seq++);
                panels.add(comma);
            }
            panels.addAll(params.get(i).toPanel(env));
        }
        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(")", null);
        // seq is not advanced after this last use, so the closing panel takes the number right
        // after the last comma.
        panel2.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel2);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Every parameter is checked first; then only Round's first parameter is required to
        // return a number.
        for (IExpress param : params) {
            param.doCheck(env);
        }
        if (ROUND.equals(functionName) && !params.isEmpty()) {
            ParseUtils.checkReturnIsNumber(params.get(0), env);
        }
    }

    /**
     * The members the parameters touch, joined; a function without parameters does not limit the
     * range.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // null means no parameter has been seen yet, so the first parameter's range is taken as it
        // is and later ones are unioned into it.
        Map<String, Set<String>> range = null;
        for (IExpress param : params) {
            Map<String, Set<String>> paramRange = param.analyzeRange(leftRange, evaluator);
            range = range == null ? paramRange
                    : kd.epm.eb.olap.impl.execute.impl.RangeMapUtils.union(evaluator.getDimensionNum(), range, paramRange);
        }
        // With no parameters the result is the ignore range, not an empty map.
        return range == null ? createIgnoreRange() : range;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // The first non-null set a parameter returns becomes the result and later sets are added
        // into that same set; null comes back when no parameter reports a dimension.
        Set<String> dims = null;
        for (IExpress param : params) {
            Set<String> paramDims = param.checkRuleEnlarge(evaluator);
            if (paramDims == null) {
                continue;
            }
            if (dims == null) {
                dims = paramDims;
            } else {
                dims.addAll(paramDims);
            }
        }
        return dims;
    }

    @Override
    public boolean checkRightHasNumber() {
        // True as soon as any parameter reports a number; false when there are no parameters.
        for (IExpress param : params) {
            if (param.checkRightHasNumber()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The function as formula text: by name with its parameters, or the text it was parsed from
     * when it has no parameters.
     */
    public FormulaVisitResult formulaVisit(FormulaVisitContext formulaVisitContext) {
        // The parsed text is used only when there are no parameters; with parameters the text is
        // rebuilt from them.
        if (params.isEmpty() && funcStr != null) {
            return new FormulaVisitResult(funcStr);
        }
        // Each parameter is rendered by a fresh FormulaVisit sharing the context, giving text such
        // as @Round(x,2).
        FormulaVisit visit = new FormulaVisit();
        StringBuilder sb = new StringBuilder("@").append(functionName).append('(');
        for (int i = 0; i < params.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(visit.visit(params.get(i), formulaVisitContext).getFormulaStr());
        }
        return new FormulaVisitResult(sb.append(')').toString());
    }
}
