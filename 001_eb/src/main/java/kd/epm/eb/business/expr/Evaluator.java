/*
 * Holds the current cell coordinates, one member slot per cube dimension, while an expression is
 * evaluated, and passes them to the data reader to fetch a value. push creates child evaluators
 * linked back through parent. Each child gets its own copy of the member array but shares the
 * function factory, data reader, cube, dimension index map and median cache, and inherits the
 * version. Functions are resolved through the factory, and members through the cube's dimension
 * lookup.
 */
package kd.epm.eb.business.expr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.business.expr.calc.FunCalc;
import kd.epm.eb.business.expr.calc.FunCalcFactory;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;

import org.apache.commons.collections4.CollectionUtils;

public class Evaluator {

    /**
     * 上级Evaluator
     */
    private Evaluator parent;

    private FunCalcFactory funCalcFactory;

    /**
     * 数据获取引擎
     */
    private IDataReader dataReader;

    private Member[] currentMembers;

    private Cube cube;

    private boolean isRelate = false;

    private String version;

    /**
     * A root evaluator starts with this map, and children receive the same instance, so values
     * cached during a nested evaluation are visible to the parent and to siblings.
     */
    private Map<String, Object> medianCache = new HashMap<>(16);

    private boolean allNull;

    //模型主维度
    private String mainDim;

    //模板分析相关
    private Map<Long, String> templateIdToNumMap;


    //模型缓存工具
    private IModelCacheHelper modelCache;

    public Evaluator(){
        // Only a root evaluator generates a new id. The child constructor copies the parent's, so
        // every evaluator pushed from one root reports the same version.
        this.version = DBServiceHelper.genStringId();
    }

    private String number;

    private Map<String, Integer> dimIndexMap;

    /**
     * push calls this constructor. isRelate, allNull, mainDim, templateIdToNumMap, modelCache and
     * number are not passed, so they start at their defaults in the child.
     */
    public Evaluator(Evaluator parent,
                     FunCalcFactory funCalcFactory,
                     IDataReader dataReader,
                     Cube cube,Map<String, Integer> dimIndexMap,
                     Member[] currentMembers,
                     Map<String, Object> medianCache) {
        this.parent = parent;
        this.version = parent.getVersion();
        this.funCalcFactory = funCalcFactory;
        this.dataReader = dataReader;
        this.cube =cube;
        this.currentMembers = currentMembers;
        this.medianCache = medianCache;
        this.dimIndexMap=dimIndexMap;
    }

    public boolean isRelate() {
        return isRelate;
    }

    public void setRelate(boolean relate) {
        isRelate = relate;
    }

    public String getVersion() {
        return version;
    }

    public Evaluator getParent() {
        return parent;
    }

    public void setParent(Evaluator parent) {
        this.parent = parent;
    }

    public Cube getCube() {
        return cube;
    }

    public void setCube(Cube cube) {
        this.cube = cube;
    }

    public void setFunCalcFactory(FunCalcFactory funCalcFactory) {
        this.funCalcFactory = funCalcFactory;
    }

    public void setDataReader(IDataReader dataReader) {
        this.dataReader = dataReader;
    }

    public Member[] getCurrentMembers() {
        return currentMembers;
    }

    public void setCurrentMembers(Member[] currentMembers) {
        this.currentMembers = currentMembers;
    }

    public Map<String, Object> getMedianCache() {
        return medianCache;
    }

    public Evaluator push(){
        //浅克隆复制
        Member[] cloneCurrentMembers = this.currentMembers.clone();
        return new Evaluator(this, funCalcFactory, dataReader, cube,dimIndexMap, cloneCurrentMembers, medianCache);
    }

    public Evaluator push(List<Member> members){
        // An empty list or missing coordinates returns this evaluator itself, not a copy.
        if(CollectionUtils.isEmpty(members) || this.currentMembers == null){
            return this;
        }
        Evaluator cloneEvaluator = push();

        Member[] currentMembers = cloneEvaluator.getCurrentMembers();
        for(Member member : members){
            // Dimension sequence numbers are 1-based, so a member whose dimension has seq 3 goes
            // to index 2. When two members share a dimension, the later one in the list wins.
            currentMembers[member.getDimension().getSeq()-1] = member;
        }
        cloneEvaluator.setCurrentMembers(currentMembers);

        return cloneEvaluator;
    }

    public Evaluator push(Member member){
        if(member == null || this.currentMembers == null){
            return this;
        }
        Evaluator cloneEvaluator = push();

        Member[] currentMembers = cloneEvaluator.getCurrentMembers();
        int seq = member.getDimension().getSeq();
        // In this overload the position is also the dimension sequence minus 1.
        currentMembers[seq - 1] = member;
        cloneEvaluator.setCurrentMembers(currentMembers);
        return cloneEvaluator;
    }

    public Member getMember(MemberExpr memberExpr){
        String dimNumber = memberExpr.getDimNumber();
        Dimension dimension = cube.getDimensionMap().get(dimNumber);
        if(dimension == null){
            // An unknown dimension number gives null instead of an error.
            return null;
        }
        return dimension.getMember(memberExpr.getNumber());
    }

    public Member getMember(String dimNumber,String memNumber){
        // Unlike the MemberExpr overload, this expects dimNumber to exist in the cube; an unknown
        // one throws NullPointerException.
        Dimension dimension = cube.getDimensionMap().get(dimNumber);
        return dimension.getMember(memNumber);
    }

    public Object evaluatorCurrent() {
        // Passes the whole evaluator, so the reader can use its current members and its other
        // state to locate the value.
        return dataReader.getByEvaluator(this);
    }

    public boolean isAllNull() {
        return allNull;
    }

    public void setAllNull(boolean allNull) {
        this.allNull = allNull;
    }

    public String getMainDim() {
        return mainDim;
    }

    public void setMainDim(String mainDim) {
        this.mainDim = mainDim;
    }

    public Map<Long, String> getTemplateIdToNumMap() {
        return templateIdToNumMap;
    }

    public void setTemplateIdToNumMap(Map<Long, String> templateIdToNumMap) {
        this.templateIdToNumMap = templateIdToNumMap;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    //获取函数的实现
    public FunCalc getFunCalc(String funName, IExpress[] args){
        // Delegates to the factory set by setFunCalcFactory or inherited through push.
        return funCalcFactory.getFunCalc(funName,args);
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setDimIndexMap(Map<String, Integer> dimIndexMap) {
        this.dimIndexMap = dimIndexMap;
    }

    public Map<String, Integer> getDimIndexMap() {
        return dimIndexMap;
    }

}
