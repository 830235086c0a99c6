/*
 * Resolves a date-style rule function whose parameters sit in allVals under DateFunctionParamEnum
 * member keys: a literal date, a nested current-member function, or a budget period number. Each
 * method scans the enum in declaration order. genNewFunParseStr writes every present parameter,
 * while genRefMember, analyzeRealMember and genFunctionRefQuote act on the first usable one. The
 * resolved members are then replaced by the members modelCache.getBrother returns for each of
 * them. Quotes register the child's references, a period variable, or a period member.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DateFunctionParamEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.var.TemplateVarCommonUtil;

/**
 * Description :日期类型函数
 */
public class DateRuleFunction extends RuleFunction{


    public DateRuleFunction(String functionName){
        super(functionName);
    }

    public DateRuleFunction(String functionKey, String functionInfoStr, String functionName){
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        // Gives @name[key](...) with each present parameter in enum order: Date in single quotes,
        // CurrMember as its child function's parse string, and BudgetPeriod in backticks. Other
        // enum constants add nothing.
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[').append(functionKey).append(']').append('(');
        dealSiblingVal(sb);
        sb.append(')');
        return sb.toString();
    }

    private void dealSiblingVal(StringBuilder sb){
        for (DateFunctionParamEnum dateFunctionParamEnum : DateFunctionParamEnum.values()) {
            Object funStr = allVals.get(dateFunctionParamEnum.getMemberKey());
            if(funStr!=null){
                switch (dateFunctionParamEnum){
                    case Date:
                        sb.append("'");
                        sb.append(funStr);
                        sb.append("'");
                        break;
                    case CurrMember:
                        RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr.toString());
                        sb.append(childFun.genNewFunParseStr());
                        break;
                    case BudgetPeriod:
                        sb.append('`');
                        sb.append(funStr);
                        sb.append('`');
                        break;
                    default :
                        break;
                }
            }
        }
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        FunctionRefMember functionRefMember = null;
        for (DateFunctionParamEnum dateFunctionParamEnum : DateFunctionParamEnum.values()) {
            String funStr = (String) allVals.get(dateFunctionParamEnum.getMemberKey());
            // The literal Date never yields members. The first non-empty other parameter decides
            // the result, and the break ends the scan whichever branch ran.
            if(StringUtils.isEmpty(funStr) || dateFunctionParamEnum.getMemberKey().equals(DateFunctionParamEnum.Date.getMemberKey())){
                continue;
            }
            if(dateFunctionParamEnum.getMemberKey().equals(DateFunctionParamEnum.CurrMember.getMemberKey())){
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                functionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap);
            }else if (dateFunctionParamEnum.getMemberKey().equals(DateFunctionParamEnum.BudgetPeriod.getMemberKey())){
                // A budget period number becomes a one-member set in the BudgetPeriod dimension.
                functionRefMember = new FunctionRefMember();
                functionRefMember.setDimNumber(SysDimensionEnum.BudgetPeriod.getNumber());

                Set<String> members = new HashSet<>(16);
                members.add(funStr);
                functionRefMember.setMembers(members);
            }
            break;
        }
        // When nothing usable is found, an empty FunctionRefMember is returned without brother
        // expansion.
        if(functionRefMember==null){
            //没有找到 则返回一个空的对象
            return new FunctionRefMember();
        }
        if(functionRefMember.isSkip()){
            functionRefMember.setLoop(false);
        }

        // Each source member is replaced by its brothers, looked up in the BudgetPeriod dimension
        // under that dimension's view. The linked set drops duplicates, so two members with the
        // same brothers add them once.
        Set<String> childMembers = functionRefMember.getMembers();
        Set<String> members = Sets.newLinkedHashSet();
        for (String childMember : childMembers) {
            Long viewId = viewMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), viewId, childMember);
            List<Member> brother = modelCache.getBrother(viewId,member,false);
            Set<String> memNumbers = brother.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            members.addAll(memNumbers);
        }
        functionRefMember.setMembers(members);
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> memNumber) {

        for (DateFunctionParamEnum dateFunctionParamEnum : DateFunctionParamEnum.values()) {
            Object funStr = allVals.get(dateFunctionParamEnum.getMemberKey());
            // Only CurrMember reaches the child function. A Date or BudgetPeriod value leaves
            // memNumber as passed in.
            if(funStr!=null&&dateFunctionParamEnum.getMemberKey().equals(DateFunctionParamEnum.CurrMember.getMemberKey())){
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr.toString());
                memNumber = childFun.analyzeRealMember( modelCache, viewMap,dimNumber, memNumber);
                break;
            }
        }
        Set<String> members = Sets.newLinkedHashSet();
        // Unlike genRefMember, brothers are looked up in the dimNumber given by the caller, under
        // that dimension's view.
        for (String childMember : memNumber) {
            Long viewId = viewMap.get(dimNumber);
            Member member = modelCache.getMember(dimNumber, viewId, childMember);
            List<Member> brother = modelCache.getBrother(viewId,member,false);
            Set<String> memNumbers = brother.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            members.addAll(memNumbers);
        }
        return members;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // The first present CurrMember or BudgetPeriod value returns at once. A present Date is
        // passed over and the scan continues.
        for (DateFunctionParamEnum dateFunctionParamEnum : DateFunctionParamEnum.values()) {
            Object funStr = allVals.get(dateFunctionParamEnum.getMemberKey());
            if(funStr!=null){

                if(dateFunctionParamEnum.getMemberKey().equals(DateFunctionParamEnum.CurrMember.getMemberKey())){
                    RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr.toString());

                    return childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId);
                }
               else if(dateFunctionParamEnum.getMemberKey().equals(DateFunctionParamEnum.BudgetPeriod.getMemberKey())){
                    Dimension dimension = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());

                    // A period variable is quoted by the id of its eb_periodvariable record,
                    // matched by model and number, with type VARIABLE.
                    if (TemplateVarCommonUtil.checkIsVar(funStr.toString(), SysDimensionEnum.BudgetPeriod.getNumber())) {
                        DynamicObject variable = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model", "=", modelId).and("number", "=", funStr.toString()).toArray());

                        return Lists.newArrayList(new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(), variable.getLong("id"), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule, ruleId));
                    } else {
                        // An ordinary period number not found in the dimension gives null rather
                        // than an empty list.
                        Member member = dimension.getMember(funStr.toString());
                        if (member == null) {
                            return null;
                        }
                        return Lists.newArrayList(new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(),member.getId(), MemberQuoteResourceEnum.BizRule, ruleId));
                    }
                }
            }
        }
        // The result is also null when no CurrMember or BudgetPeriod value is present.
        return null;
    }
}
