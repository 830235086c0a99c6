package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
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

/**
 * A member operand of a rule formula, written MBR:[key]. The key names one right-side item of the
 * rule (or its left side), whose members say which cell is meant; dimensions the item does not
 * name take the member of the cell being calculated.
 */
public class MdxMemberExpr implements IExpress {

    /** Placeholder of the account member in a left side that is split per account. */
    public static final String ACCOUNT_PLACEHOLDER = "${account}";

    /** Name of the measure of the budget cube. */
    private static final String MEASURE = "measures.va";

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    /**
     * Text or date metrics make the operand a text or date; everything else is numeric.
     */
    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        Map<String, FormulaPojo> formulaPojoMap = env.getFormulaPojoMap();
        FormulaPojo formulaPojo = formulaPojoMap == null ? null : formulaPojoMap.get(name);
        if (formulaPojo == null || formulaPojo.getNotMainMemberList() == null) {
            return getReturnType();
        }
        for (FormulaMembPojo membPojo : formulaPojo.getNotMainMemberList()) {
            if (SysDimensionEnum.Metric.getNumber().equals(membPojo.getDimNumber())) {
                Member metric = env.getModelCache().getMember(SysDimensionEnum.Metric.getNumber(), membPojo.getNumberString());
                if (metric != null) {
                    return FunReturnType.getType(metric.getDatatype());
                }
            }
        }
        return getReturnType();
    }

    @Override
    public String toMdx(Environment env) {
        return toMdx(env, false);
    }

    /**
     * The operand as MDX. As a value it is the tuple of its members, or the measure itself when it
     * names no member; as a set, to be crossed with a member set, it is that tuple in braces, or
     * empty when it names no member.
     */
    public String toMdx(Environment env, boolean asSet) {
        List<String> parts = getMemberMdx(env, getItem(env));
        if (parts.isEmpty()) {
            return asSet ? "" : MEASURE;
        }
        String tuple = parts.size() == 1 ? parts.get(0) : "(" + String.join(",", parts) + ")";
        return asSet ? "{" + tuple + "}" : tuple;
    }

    /**
     * The left side of the rule as an MDX tuple: each left dimension with one member that is not
     * fixed; when accounts are calculated apart from the main dimension, the account is left as a
     * placeholder filled in per account.
     */
    public String toLeftMdx(Environment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        List<String> parts = new ArrayList<>(8);
        if (leftMembers != null) {
            for (Map.Entry<String, Set<String>> entry : new TreeMap<>(leftMembers).entrySet()) {
                String dimNumber = entry.getKey();
                if (isFixed(env, dimNumber)) {
                    continue;
                }
                if (dimNumber.equals(env.getCalcDimNumber())
                        && SysDimensionEnum.Account.getNumber().equals(dimNumber)
                        && !dimNumber.equals(env.getMainDimNumber())) {
                    parts.add(ACCOUNT_PLACEHOLDER);
                    continue;
                }
                if (entry.getValue() == null || entry.getValue().size() != 1) {
                    continue;
                }
                String memberNumber = entry.getValue().iterator().next();
                parts.add(toMemberMdx(modelCache, dimNumber, memberNumber, null, null));
            }
        }
        if (parts.isEmpty()) {
            return MEASURE;
        }
        return parts.size() == 1 ? parts.get(0) : "(" + String.join(",", parts) + ")";
    }

    /**
     * The left side for a multidimensional (Shrek) calculation: dimension@member of the main
     * dimension.
     */
    public String toLeftShrekString(Environment env) {
        String mainDimNumber = env.getMainDimNumber();
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        Set<String> members = leftMembers == null ? null : leftMembers.get(mainDimNumber);
        if (members == null || members.isEmpty()) {
            throw new KDBizException("rule left side has no member of dimension " + mainDimNumber + ".");
        }
        return mainDimNumber + "@" + members.iterator().next();
    }

    /**
     * The cell of the members the operand names, as the multidimensional calculation reads an operand:
     * v('dimension@member,...') (as the rule scripts write it, see RunScriptBuilder).
     */
    @Override
    public String toShrekString(Environment env) {
        RuleRightItemDto item = getItem(env);
        List<String> parts = new ArrayList<>(8);
        if (item.getFormulaMemberList() != null) {
            for (FormulaMemberDto memberDto : item.getFormulaMemberList()) {
                if (isFixed(env, memberDto.getDimNumber())) {
                    continue;
                }
                parts.add(memberDto.getDimNumber() + "@" + memberDto.getNumber());
            }
        }
        if (parts.isEmpty()) {
            return "null";
        }
        return "v('" + String.join(",", parts) + "')";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        ReportShowBizRuleMemberBo memberBo = env.getRuleMemberMap().get(name);
        ExprPanel panel = new ExprPanel(name, ExprPanelType.Member, memberBo != null && memberBo.isCanTraceBack());
        if (memberBo != null) {
            panel.addShowStringAndValue(memberBo.getName(), memberBo.getValue());
        } else {
            panel.addShowStringAndValue(name, null);
        }
        return Lists.newArrayList(panel);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        env.addRightMemberKeys(name);
        env.addMemberRefDimension(name, env.getMainDimNumber());
    }

    /**
     * The left cells the operand can give data to: the slice of the scope, for the dataset's
     * dimensions. The range is also collected on the evaluator under the member key.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> range = new HashMap<>(16);
        for (String dimNumber : evaluator.getDimensionNum()) {
            Set<String> members = leftRange.get(dimNumber);
            if (members != null) {
                range.put(dimNumber, new LinkedHashSet<>(members));
            }
        }
        evaluator.addCollect(name, range);
        return range;
    }

    /**
     * Dimensions the operand fixes to its own member while the left side spans several members
     * there (or all of them): one right value is then written to many cells.
     */
    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Set<String> dims = new LinkedHashSet<>();
        RuleDto ruleDto = evaluator.getRuleDto();
        RuleRightItemDto item = findItem(ruleDto);
        if (item == null || item.getFormulaMemberList() == null) {
            return dims;
        }
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        for (FormulaMemberDto memberDto : item.getFormulaMemberList()) {
            String dimNumber = memberDto.getDimNumber();
            if (!evaluator.getDimNumbers().contains(dimNumber)) {
                continue;
            }
            Set<String> left = leftMembers == null ? null : leftMembers.get(dimNumber);
            if (left == null || left.size() > 1) {
                dims.add(dimNumber);
            }
        }
        return dims;
    }

    private RuleRightItemDto getItem(Environment env) {
        Map<String, RuleRightItemDto> itemMap = env.getRuleRightItemDtoMap();
        RuleRightItemDto item = itemMap == null ? null : itemMap.get(name);
        if (item == null) {
            throw new KDBizException("rule member " + name + " is not defined.");
        }
        return item;
    }

    private RuleRightItemDto findItem(RuleDto ruleDto) {
        if (ruleDto == null || ruleDto.getRuleRightItemDto() == null) {
            return null;
        }
        for (RuleRightItemDto item : ruleDto.getRuleRightItemDto()) {
            if (name.equals(item.getMemberKey())) {
                return item;
            }
        }
        return null;
    }

    private boolean isFixed(Environment env, String dimNumber) {
        return env.getFixDimension() != null && env.getFixDimension().contains(dimNumber);
    }

    /**
     * MDX of each member of the item outside the fixed dimensions, a period offset as a lead on the
     * period, and the default members a dataset of another cube lacks.
     */
    private List<String> getMemberMdx(Environment env, RuleRightItemDto item) {
        IModelCacheHelper modelCache = env.getModelCache();
        List<String> parts = new ArrayList<>(8);
        Set<String> named = new LinkedHashSet<>();
        Integer offset = item.getPeriodOffset();
        String periodDim = SysDimensionEnum.BudgetPeriod.getNumber();
        if (item.getFormulaMemberList() != null) {
            for (FormulaMemberDto memberDto : item.getFormulaMemberList()) {
                String dimNumber = memberDto.getDimNumber();
                if (dimNumber == null || isFixed(env, dimNumber)) {
                    continue;
                }
                named.add(dimNumber);
                String mdx = toMemberMdx(modelCache, dimNumber, memberDto.getNumber(), memberDto.getDimShortNumber(),
                        memberDto.getLongNumber());
                if (periodDim.equals(dimNumber) && offset != null && offset != 0) {
                    mdx = mdx + ".Lead(" + offset + ")";
                }
                parts.add(mdx);
            }
        }
        if (offset != null && offset != 0 && !named.contains(periodDim)) {
            Dimension period = modelCache.getDimension(periodDim);
            parts.add("`" + period.getShortNumber() + "`.CurrentMember.Lead(" + offset + ")");
        }
        Long datasetId = item.getDataSetId();
        if (datasetId != null && env.getFillInDefaultMap() != null && !datasetId.equals(env.getBizModelId())) {
            Map<String, Member> defaults = env.getFillInDefaultMap().get(datasetId);
            if (defaults != null) {
                for (Map.Entry<String, Member> entry : defaults.entrySet()) {
                    if (!named.contains(entry.getKey()) && !isFixed(env, entry.getKey())) {
                        Dimension dimension = modelCache.getDimension(entry.getKey());
                        parts.add(ParseUtils.genLongNumberMdx(dimension.getShortNumber(), entry.getValue().getLongNumber()));
                    }
                }
            }
        }
        return parts;
    }

    private String toMemberMdx(IModelCacheHelper modelCache, String dimNumber, String memberNumber,
                               String dimShortNumber, String longNumber) {
        if (dimShortNumber == null) {
            dimShortNumber = modelCache.getDimension(dimNumber).getShortNumber();
        }
        if (longNumber == null) {
            Member member = modelCache.getMember(dimNumber, memberNumber);
            longNumber = member != null ? member.getLongNumber() : memberNumber;
        }
        return ParseUtils.genLongNumberMdx(dimShortNumber, longNumber);
    }
}
