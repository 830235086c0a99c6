/*
 * Holds the mutable state collected while a rule formula is checked: the model and data set,
 * lazily loaded caches, and maps the checker fills. Those maps link function keys, member keys,
 * dimensions and aggregation types. Both caches are fetched by modelId, and the data-set dimension
 * set by dataSetId, on first access and then kept, so both ids must be set before those getters
 * run. checkFunAndMemberRefDim compares what addFunRefDimension and addMemberRefDimension recorded
 * and raises a parse error when a function and a member point at the same dimension.
 */
package kd.epm.eb.olap.impl.execute.impl;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.olap.impl.execute.face.IExpress;

public class CheckEnvironment {

    /**
     * 模型的id
     */
    private long modelId;
    /**
     * 绑定的业务模型id
     */
    private Long dataSetId;
    /**
     * 绑定业务模型的维度属性
     */
    private Set<String> currentDataSetDimSet;


    private IModelCacheHelper modelCache;

    private MemberPropCache memberPropCache;
    /**
     * 实体维度编码
     */
    private String mainDimNumber;


    private Map<String, FormulaPojo> formulaPojoMap;
    /**
     * 函数key与函数对应的map
     */
    private Map<String, IRuleFunction> functionMap;

    /**
     * 右侧维成员
     */
    private Set<String> rightMemberKeys = new HashSet<>(16);


    /**
     * 函数key引用维成员key
     */
    private Map<String,String> funKeyRefMemKeyMap = Maps.newHashMapWithExpectedSize(1);


    /**
     * 是否是if(cond,then,else)的条件表达式
     */
    private boolean isIfCondition;


    /**
     * 是否是年月料度
     */
     private boolean isYearOrMonth;



     private boolean isDateFun;


    /**
     *  维成员引用主体维度map<成员key,set为维度number>
     */
    private Map<String, Set<String>> memberRefDimensionMap = new HashMap<>(16);

    /**
     * 函数引用维度map key为funKey
     */
    private Map<String, String> functionRefDimension = new HashMap<>(16);

    private IExpress parentExpress;

    private ToolEnum parentToolEnum;


    /**
     * 主树中多个
     */
    private boolean main = true;

    /**
     * 成员AggTypeIndex
     */
    private Map<String,Integer> memberAggTypeMap = new HashMap<>(16);



    /**
     * Loaded from ModelCacheContext by modelId on the first call and reused after, so a later
     * setModelId does not reload it.
     */
    public IModelCacheHelper getModelCache() {
        if(modelCache==null){
            modelCache = ModelCacheContext.getOrCreate(modelId);
        }
        return this.modelCache;
    }


    /**
     * Uses the same one-time lazy load as getModelCache, from MemberPropCacheService by modelId.
     */
    public MemberPropCache getMemberPropCache() {
        if(memberPropCache==null){
            memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        }
        return memberPropCache;
    }


    /**
     * Built once as the set of dimension numbers from the model cache's dimension list for
     * dataSetId; a later setDataSetId leaves it unchanged.
     */
    public Set<String> getCurrentDataSetDimSet(){
        if(currentDataSetDimSet==null){
            List<Dimension> dimensionList = getModelCache().getDimensionList(dataSetId);
            currentDataSetDimSet = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        }
        return currentDataSetDimSet;
    }

    public boolean isYearOrMonth() {
        return isYearOrMonth;
    }

    public void setYearOrMonth(boolean yearOrMonth) {
        isYearOrMonth = yearOrMonth;
    }

    public boolean isDateFun() {
        return isDateFun;
    }

    public void setDateFun(boolean dateFun) {
        isDateFun = dateFun;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public Map<String, FormulaPojo> getFormulaPojoMap() {
        return formulaPojoMap;
    }

    public void setFormulaPojoMap(Map<String, FormulaPojo> formulaPojoMap) {
        this.formulaPojoMap = formulaPojoMap;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setFunctionMap(Map<String, IRuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    public Map<String, IRuleFunction> getFunctionMap() {
        return functionMap;
    }


    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public Set<String> getRightMemberKeys() {
        return rightMemberKeys;
    }

    /**
     * Records the key only while main is false.
     */
    public void addRightMemberKeys(String name) {
        if(!main){//不是主树 都加
            rightMemberKeys.add(name);
        }
    }


    public void addFunKeyRefParentFunKey(String funKey,String parentFunKey){
    }

    public Map<String, String> getFunKeyRefParentFunKeyMap(){
        return null;
    }

    /**
     * Holds one member key per function key; a repeated funKey overwrites the earlier member key.
     */
    public void addFunKeyRefMemKey(String funKey,String memKey){
        funKeyRefMemKeyMap.put(funKey,memKey);
    }

    public Map<String, String> getFunKeyRefMemKeyMap(){
        return funKeyRefMemKeyMap;
    }

    /**
     * A repeated member key keeps only the last index.
     */
    public void addMemberAggType(String memberKey,int aggTypeIndex){
        this.memberAggTypeMap.put(memberKey,aggTypeIndex);
    }
    public Map<String, Integer> getMemberAggTypeMap() {
        return memberAggTypeMap;
    }

    /**
     * Accumulates, so one member key can collect several dimension numbers, and repeats collapse
     * in the set.
     */
    public void addMemberRefDimension(String memberKey,String mainDimNumber){
        this.memberRefDimensionMap.computeIfAbsent(memberKey, v -> new HashSet<>(16)).add(mainDimNumber);
    }

    /**
     * Throws through ParseExceptionCatcher.throwException3 when the function's recorded dimension
     * is among the member's recorded dimensions. With addFunRefDimension("f","Org") and
     * addMemberRefDimension("m","Org"), the call ("f","m") throws; a function recorded on "Period"
     * passes. Precondition: if funKey has a recorded dimension, memberKey must already be recorded
     * through addMemberRefDimension.
     */
    public void checkFunAndMemberRefDim(String funKey, String memberKey){
        Set<String> memberRefDim = this.memberRefDimensionMap.get(memberKey);
        String funRefDim = this.functionRefDimension.get(funKey);
        if(funRefDim!=null
                && memberRefDim.contains(funRefDim)){
            ParseExceptionCatcher.throwException3();
        }
    }

    /**
     * Each function key holds one dimension, and a later call replaces it.
     */
    public void addFunRefDimension(String funKey,String mainDimNumber){
        this.functionRefDimension.put(funKey,mainDimNumber);
    }

    public boolean isIfCondition() {
        return isIfCondition;
    }

    public void setIfCondition(boolean ifCondition) {
        isIfCondition = ifCondition;
    }

    public ToolEnum getParentToolEnum() {
        return parentToolEnum;
    }

    public void setParentToolEnum(ToolEnum parentToolEnum) {
        this.parentToolEnum = parentToolEnum;
    }

    public IExpress getParentExpress() {
        return parentExpress;
    }

    public void setParentExpress(IExpress parentExpress) {
        this.parentExpress = parentExpress;
    }
}
