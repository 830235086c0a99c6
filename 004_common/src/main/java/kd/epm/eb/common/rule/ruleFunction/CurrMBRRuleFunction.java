/*
 * Implements the current-member rule function, which refers to whatever members the left side of
 * the rule holds for one dimension rather than to fixed members. Its expression text is just the
 * dimension number, and analyzeRealMember passes members through unchanged.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * Description :当前成员函数
 *
 */
public class CurrMBRRuleFunction extends RuleFunction{

    public CurrMBRRuleFunction(String functionName){
        super(functionName);
    }

    public CurrMBRRuleFunction(String functionKey, String functionInfoStr, String functionName){
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        // Produces @name[key](dimension). For example, function name F, key k and dimension Entity
        // give @F[k](Entity).
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[').append(functionKey).append(']').append('(');
        dealCurrMBRVal(sb);
        sb.append(')');
        return sb.toString();
    }
    /**
     * 获取维度
     * @param sb StringBuilder实例对象
     */
    private void dealCurrMBRVal(StringBuilder sb){
        String dimNumber = (String) allVals.get("dimensionlist");
        sb.append(dimNumber);
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        String dimNumber = (String) allVals.get("dimensionlist");
        FunctionRefMember functionRefMember = new FunctionRefMember();
        functionRefMember.setDimNumber(dimNumber);
        // Both skip and loop are set, which marks the members for per-member handling.
        // DateRuleFunction clears loop again when it wraps a result marked skip.
        functionRefMember.setSkip(true);
        functionRefMember.setLoop(true);
        Set<String> memberNums = leftMemberScope.get(dimNumber);
        // In the all-member case, callers get an empty, non-null set together with the allMember
        // flag.
        if(memberNums == null) {
            //函数映射的维度不在解析范围内，即引用所有成员
            functionRefMember.setAllMember(true);
            functionRefMember.setMembers(Sets.newLinkedHashSet());
        } else {
            //表示函数映射过来的维度引用了具体的成员
            functionRefMember.setMembers(memberNums);
        }
        //当前成员，不需要用分页的视图来处理深度
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> memNumber) {
        // Current members map to themselves, so the given set is returned as the same instance.
        return memNumber;
    }
}
