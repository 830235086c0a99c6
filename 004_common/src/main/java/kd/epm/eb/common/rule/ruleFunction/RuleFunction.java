/*
 * Holds one rule function: its key, name, display string and a settings map that is read from JSON
 * and written back as JSON. The constructor that takes an info string builds the map, and
 * getValue, setValue and getFunctionInfoStr then read or write it. genRefMemberFirst calls
 * genRefMember, which a subclass may override. If the result covers the whole dimension, it swaps
 * in every member number of that dimension's view. toDynamicObj copies the state into a new
 * "eb_rulefunctionsentity" object for saving.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

public class RuleFunction implements IRuleFunction {

    protected long bizRuleId;
    protected String functionKey;
    protected String functionShowStr;
    protected String functionName;
    /**
     * Transient, so Java serialization leaves it out; this class only stores it through the getter
     * and setter.
     */
    private transient Map<String,Set<String>> refMembs=null;
    /**
     * Only the three-argument constructor fills this. After the other constructors, setAllVals
     * must be called before getValue, setValue or getFunctionInfoStr is used.
     */
    protected Map<String,Object> allVals;



    public RuleFunction() {

    }

    public RuleFunction(String functionName) {
        this.functionName = functionName;
    }

    public RuleFunction(String functionKey, String functionInfoStr,String functionName) {

        this.functionKey = functionKey;
        this.functionName = functionName;
        // A null info string gives an empty map. Any other string is parsed as a JSON object into
        // the map.
        if (functionInfoStr == null) {
            allVals = new HashMap<>(9);
        }else {
            allVals =SerializationUtils.fromJsonString(functionInfoStr,Map.class);
        }
    }


    @Override
    public String getFunctionKey() {
        return functionKey;
    }

    @Override
    public void setFunctionKey(String key) {
        this.functionKey = key;
    }

    @Override
    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }


    @Override
    public long getBizRuleId() {
        return bizRuleId;
    }

    @Override
    public void setBizRuleId(long bizRuleId) {
        this.bizRuleId = bizRuleId;
    }

    @Override
    public String getFunctionShowStr() {
        StringBuilder sb = new StringBuilder();
        // The display string always starts with one '@': "Sum(x)" becomes "@Sum(x)", and "@Sum(x)"
        // stays as it is. A null field skips the prefix, and StringBuilder appends the text
        // "null".
        if (functionShowStr!=null&&!functionShowStr.startsWith("@")){
            sb.append('@');
        }
        sb.append(functionShowStr);
        return sb.toString();
    }

    @Override
    public void setFunctionShowStr(String showStr) {
        this.functionShowStr = showStr;
    }

    @Override
    public String getFunctionInfoStr() {
        return SerializationUtils.toJsonString(allVals);
    }

    @Override
    public String genNewFunParseStr(){
        // The base class has no parse syntax and always throws, naming the function. Only
        // subclasses that override this can build a parse string.
        throw new IllegalStateException("Unexpected value: " + functionName);
    }


    public FunctionRefMember genRefMemberFirst(Map<String,Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String,Long> viewMap){
        FunctionRefMember functionRefMember = genRefMember(leftMemberScope, modelCache, viewMap);
        if (functionRefMember.isAllMember()){
            // The view id is looked up by the dimension number of the result. It may come from a
            // nested function rather than from this one.
            Long viewId = viewMap.get(functionRefMember.getDimNumber());
            List<Member> members1 = modelCache.getMembers(viewId, functionRefMember.getDimNumber());
            Set<String> collect = members1.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            functionRefMember.setMembers(collect);
        }
        return  functionRefMember;
    }


    @Override
    public FunctionRefMember genRefMember(Map<String,Set<String>> leftMemberScope,IModelCacheHelper modelCache, Map<String,Long> viewMap) {
        FunctionRefMember functionRefMember = new FunctionRefMember();
        // Only "IsChild" is resolved here. It gives the single member in "dimmember" of the
        // dimension in "dimensionlist". Any other name returns a FunctionRefMember with nothing
        // set.
        if ("IsChild".equals(functionName)) {
            String dimNumber=(String)allVals.get("dimensionlist");
            String memNumber=(String)allVals.get("dimmember");
            functionRefMember.setDimNumber(dimNumber);
            functionRefMember.setMembers(Sets.newHashSet(memNumber));
        }
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String,Long> viewMap,String dimNumber,Set<String> memNumber){
        // Delegates to the subclass for this function name; a name that maps to the default case
        // gets this same object back from the factory and keeps the given members.
        RuleFunction realFunction = RuleFunctionFactory.getRealFunction(this);
        if (realFunction == this) {
            return memNumber;
        }
        return realFunction.analyzeRealMember(modelCache,viewMap,dimNumber,memNumber);
    }

    @Override
    public DynamicObject toDynamicObj() {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("eb_rulefunctionsentity");
        // Each call draws a new global id, so two calls on one function give two objects with
        // different ids.
        obj.set("id", DB.genGlobalLongId());
        obj.set("functiontype", getFunctionName());
        obj.set("functionkey", getFunctionKey());
        obj.set("functioninfostr", getFunctionInfoStr());
        obj.set("ruleid", getBizRuleId());
        // The raw field is stored, not getFunctionShowStr(), so no '@' prefix is added when
        // saving.
        obj.set("functionshowstr", this.functionShowStr);
        return obj;
    }

    @Override
    public Map<String, Object> getAllValues() {
        return allVals;
    }
    public void setAllVals(Map<String, Object> allVals) {
        this.allVals = allVals;
    }

    @Override
    public <T> T getValue(String key){
        // The cast is unchecked. A stored value of another type fails with ClassCastException only
        // where the caller assigns it to T.
        return (T)allVals.get(key);
    }

    @Override
    public void setValue(String key,Object value){
        allVals.put(key,value);
    }

    public Map<String, Set<String>> getRefMembs() {
        return refMembs;
    }

    public void setRefMembs(Map<String, Set<String>> refMembs) {
        this.refMembs = refMembs;
    }

    public Map<String, Object> getAllVals() {
        return allVals;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId,Long bizctrlrangeidLong,Long ruleId){
        // The base class reports no quotes and returns null, not an empty list.
        return  null;
    }
}
