/*
 * Turns examine formula scripts into expression trees, walks those trees to record every member
 * reference as a numbered ExamineItem and as per-dataset, per-dimension member sets, resolves
 * serialized dimension range conditions into member number sets, and test-evaluates a formula to
 * check that it is a logical comparison. A script goes through parse first; its tree is then
 * passed to fillExprRefMembers, which writes member keys, dimensions and resolved members back
 * onto the leaf nodes. The caller supplies the exprRefMembers map and the examineItemList and
 * shares them across calls, so the list's size drives key numbering.
 */
package kd.epm.eb.business.examinev2;

import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.Cube;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.MockDataReader;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalcFactory;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.ConditionExpr;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.face.IParse;
import kd.epm.eb.business.expr.parse.Parse2RPN;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.utils.AnalyzeRangeUtils;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

public class ExamineUtils {

    public static IExpress parse(String script) {
        script = dillFormulaString(script);
        IParse parse2rpn = new Parse2RPN();
        parse2rpn.parse(script);
        return parse2rpn.getExpr();
    }

    /**
     * Replaces each pair of double quotes with "@MGE(" and ")" so quoted segments become member group expressions.
     */
    private static String dillFormulaString(String script) {
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        for (char c : script.toCharArray()) {
            if (c == '"') {
                // An even quote count so far marks an opening quote and an odd count a closing
                // one, so `"a" > "b"` becomes `@MGE(a) > @MGE(b)`; with an odd number of quotes
                // the last @MGE( is left without a closing parenthesis.
                if (i % 2 == 0) {
                    stringBuilder.append("@MGE(");
                } else {
                    stringBuilder.append(")");
                }
                i++;
            } else {
                stringBuilder.append(c);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Visits the tree depth first and in source order; only MemberGroupExpr and MemberExpr nodes
     * add items, so that order fixes their key numbers. Each child is visited with the environment
     * returned by pushTop(), and any other node type is ignored.
     */
    public static void fillExprRefMembers(IExpress expr, Map<Long, Map<String, Set<String>>> exprRefMembers, List<ExamineItem> examineItemList, FillEnvironment fillEnvironment) {
        if (expr == null)
            return;

        // The top flag comes from the environment this node was reached with, so it is set before
        // dispatching to the children, which get their own environment.
        expr.setTop(fillEnvironment.isTop());

        if (expr instanceof ConditionExpr) {
            ConditionExpr _expr = (ConditionExpr) expr;
            fillExprRefMembers(_expr.getCondition(), exprRefMembers, examineItemList, fillEnvironment.pushTop());
            // Only the first entry of the lefts and rights lists is visited; an empty list makes
            // get(0) throw.
            fillExprRefMembers(_expr.getLefts().get(0), exprRefMembers, examineItemList, fillEnvironment.pushTop());
            fillExprRefMembers(_expr.getRights().get(0), exprRefMembers, examineItemList, fillEnvironment.pushTop());
        } else if (expr instanceof FunctionExpr) {
            FunctionExpr _expr = (FunctionExpr) expr;
            List<IExpress> params = _expr.getParams();
            if (params != null) {
                for (IExpress param : params) {
                    fillExprRefMembers(param, exprRefMembers, examineItemList, fillEnvironment.pushTop());
                }
            }
        } else if (expr instanceof BinaryExpr) {
            BinaryExpr _expr = (BinaryExpr) expr;
            fillExprRefMembers(_expr.getLeft(), exprRefMembers, examineItemList, fillEnvironment.pushTop());
            fillExprRefMembers(_expr.getRight(), exprRefMembers, examineItemList, fillEnvironment.pushTop());
        } else if (expr instanceof MemberGroupExpr) {
            // The cast makes the call bind to the private overload for the concrete type, not back
            // to this dispatching method.
            fillExprRefMembers((MemberGroupExpr) expr, exprRefMembers, examineItemList, fillEnvironment.pushTop());
        } else if (expr instanceof MemberExpr) {
            fillExprRefMembers((MemberExpr) expr, exprRefMembers, examineItemList, fillEnvironment.pushTop());
        }
    }

    private static void fillExprRefMembers(MemberGroupExpr expr, Map<Long, Map<String, Set<String>>> exprRefMembers, List<ExamineItem> examineItemList, FillEnvironment fillEnvironment) {
        Long currentDataSetId = fillEnvironment.getMainDataSetId();
        IModelCacheHelper modelCache = fillEnvironment.getModelCache();
        // The dataset defaults to the main one; the first Account member in the group switches it
        // to that account's dataset, and later Account members are not checked.
        for (MemberExpr member : expr.getMembers()) {
            String dimNumber = member.getDimNumber();
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), member.getNumber());
                currentDataSetId = accountMember.getDatasetId();
                break;
            }
        }
        Map<String, String> members = Maps.newLinkedHashMap();
        // The key is built from the current list size, so keys are unique within one list: a group
        // followed by a single member yields MGE0 and then ME1.
        String memberKey = "MGE" + examineItemList.size();
        examineItemList.add(new ExamineItem(memberKey, currentDataSetId, members, fillEnvironment.isCheckItem()));
        expr.setMemberKey(memberKey);
        Map<String, Set<String>> currentDataSetRefMembers = exprRefMembers.computeIfAbsent(currentDataSetId, v -> Maps.newLinkedHashMap());
        // Only dimensions of the chosen dataset are used when filtering the group's members below,
        // and the node is given this same set.
        Set<String> currentDataSetDims = modelCache.getDimensionMap(currentDataSetId).keySet();

        List<MemberExpr> realMembers = Lists.newLinkedList();
        boolean needRealMember = false;
        for (MemberExpr member : expr.getMembers()) {
            String dimNumber = member.getDimNumber();
            String memNumber = member.getNumber();
            // A member whose dimension is not in the dataset is left out of members, realMembers
            // and the reference sets, but it still makes needRealMember true.
            if (currentDataSetDims.contains(dimNumber)) {
                // A variable member is replaced by the value from the environment's variable
                // values; msg, naming the examine number, dimension and variable, is passed along
                // for the case where the variable has no value.
                if (TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
                    String msg = ResManager.loadResFormat("勾稽关系[%1]使用到的%2维度变量%3没有设置值，请在方案中设置。",
                            "ReportVarUtil_0", "epm-eb-spread", fillEnvironment.getExamineDto().getNumber(), dimNumber, memNumber);
                    String realMemberNumber = ReportVarUtil.transVarNumToRealNum(modelCache.getModelobj().getId(),
                            dimNumber, memNumber, fillEnvironment.getVarValues(), msg);
                    members.put(dimNumber, realMemberNumber);
                    currentDataSetRefMembers.computeIfAbsent(dimNumber, v -> Sets.newLinkedHashSet()).add(realMemberNumber);
                    // A new MemberExpr holds the resolved number, so the original node in the
                    // group is not changed.
                    MemberExpr e = new MemberExpr();
                    e.setDimNumber(dimNumber);
                    e.setNumber(realMemberNumber);
                    realMembers.add(e);
                    needRealMember = true;
                } else {
                    realMembers.add(member);
                    members.put(dimNumber, memNumber);
                    currentDataSetRefMembers.computeIfAbsent(dimNumber, v -> Sets.newLinkedHashSet()).add(memNumber);
                }
            } else {
                needRealMember = true;
            }
        }
        // realMembers is set only when a member was substituted or dropped; otherwise the node
        // keeps using its own member list.
        if (needRealMember)
            expr.setRealMembers(realMembers);
        expr.setDims(currentDataSetDims);
    }

    /**
     * A single member gets its own item; its dataset is the main one unless it is an Account
     * member, whose own dataset is used, and its dimension is not checked against that dataset.
     */
    private static void fillExprRefMembers(MemberExpr expr, Map<Long, Map<String, Set<String>>> exprRefMembers, List<ExamineItem> examineItemList, FillEnvironment fillEnvironment) {
        Long currentDataSetId = fillEnvironment.getMainDataSetId();
        IModelCacheHelper modelCache = fillEnvironment.getModelCache();
        if (SysDimensionEnum.Account.getNumber().equals(expr.getDimNumber())) {
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), expr.getNumber());
            currentDataSetId = accountMember.getDatasetId();
        }
        Map<String, String> members = Maps.newLinkedHashMap();
        String memberKey = "ME" + examineItemList.size();
        examineItemList.add(new ExamineItem(memberKey, currentDataSetId, members, fillEnvironment.isCheckItem()));
        expr.setMemberKey(memberKey);
        Map<String, Set<String>> currentDataSetRefMembers = exprRefMembers.computeIfAbsent(currentDataSetId, v -> Maps.newLinkedHashMap());
        currentDataSetRefMembers.computeIfAbsent(expr.getDimNumber(), v -> Sets.newLinkedHashSet()).add(expr.getNumber());
        members.put(expr.getDimNumber(), expr.getNumber());
    }

    /**
     * Deserializes the range JSON into dimension number to member conditions and loads the model's
     * member property cache and model cache before delegating.
     */
    public static Map<String, Set<String>> parseDimRangeStrToMap(String rangediminfo, Long modelId, Long bizModelId) {
        Map<String, List<MemberCondition>> parseDimRangeMap = ObjectSerialUtil.parseObject(rangediminfo, new TypeReference<Map<String, List<MemberCondition>>>() {
        });
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        return parseDimRangeStrToMap(parseDimRangeMap, memberPropCache, modelCache, bizModelId);
    }

    /**
     * 解析维度的成员选择到map中
     *
     * @param parseDimRangeMap 带公式的，维度的成员条件
     * @param memberPropCache  成员属性缓存
     * @param modelCache       方案缓存
     * @param bizModelId       业务模型id
     * @return {dimNumber : [memberNumber]} ，只有选择属性，没选择成员的维度，不返回
     */
    public static Map<String, Set<String>> parseDimRangeStrToMap(Map<String, List<MemberCondition>> parseDimRangeMap,
                                                                 MemberPropCache memberPropCache, IModelCacheHelper modelCache, Long bizModelId) {
        // Views are looked up per dimension from the business model; a dimension with no view
        // passes a null view id to the analyzer.
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(bizModelId);
        Map<String, Set<String>> dimMapMembNums = new HashMap<>(parseDimRangeMap.size());
        for (Map.Entry<String, List<MemberCondition>> entry : parseDimRangeMap.entrySet()) {
            String dimNum = entry.getKey();
            Set<String> members = AnalyzeRangeUtils.analyzeMemberConditionToMember2(dimNum, viewMap.get(dimNum), entry.getValue(), modelCache, memberPropCache, null, false);
            // A null or empty result leaves the dimension out of the map.
            if (!CollectionUtils.isEmpty(members)) {
                dimMapMembNums.put(dimNum, members);
            }
        }
        return dimMapMembNums;
    }

    /**
     * Dry-runs the formula with a MockDataReader, an empty cube and no current members, so only
     * the expression's structure and types are exercised.
     */
    public static void tryOnceMockCheck(String number, IExpress express, Long modelId) {
        Evaluator evaluator = new Evaluator();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        evaluator.setNumber(number);
        evaluator.setDataReader(new MockDataReader());
        evaluator.setFunCalcFactory(FunCalcFactory.getInstance());
        Cube cube = new Cube();
        cube.setDimensionList(new ArrayList<>());
        evaluator.setCube(cube);
        evaluator.setModelCache(modelCache);
        // init runs before the current members are set and before calc.
        express.init(evaluator);
        evaluator.setCurrentMembers(new kd.epm.eb.business.expr.Member[]{});
        express.calc(evaluator);
        // The return type is checked only after calc, so errors raised during evaluation surface
        // first; a non-Boolean result raises a KDBizException.
        if (express.getReturnType() != Type.Boolean)
            throw new KDBizException(ResManager.loadKDString("勾稽关系公式必须是逻辑表达式，当前公式不构成逻辑比较公式，请检查。", "ExamineCheckServiceHelper_3", "epm-eb-business", new Object[0]));
    }
}
