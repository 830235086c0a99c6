/*
 * Carries the inputs of one business-rule run: a model number, member numbers per dimension type,
 * member ids per dimension, a list of rule id/number pairs and a set of common dimension pairs.
 * Constructors and addParam fill the dimension map, and the single-value getters read the first
 * member of each list. organizing() turns this object into a list of parameter sets. When the
 * currency is EC, it splits the run by entity, gives each set that entity's own currency, and uses
 * copy() to build the extra sets.
 */
package kd.epm.eb.common.ebComputing.bizrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.common.ebcommon.common.enums.CurrencyEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;

import org.apache.commons.lang3.StringUtils;

public class BizRuleExecParam {

    /**
     * Dimension type to member numbers; values may be immutable singleton lists or fixed-size
     * lists from Arrays.asList, so replace a list through addParam instead of adding to it.
     */
    private Map<DimTypesEnum, List<String>> map = new HashMap<>();

    /**
     * Member id per dimension type; copy() does not carry it over.
     */
    private Map<DimTypesEnum, Long> idMap = new HashMap<>();

    private Map<Long, String> csMap = new HashMap<>();



    private BizRuleExecCommonParam commonParam = new BizRuleExecCommonParam();


    public Map<Long, String> getCsMap() {
        return csMap;
    }

    /**
     * Merges into the existing map rather than replacing it: earlier keys survive and equal keys
     * take the new value.
     */
    public void setCsMap(Map<Long, String> csMap) {
        this.csMap.putAll(csMap);
    }

    public Map<DimTypesEnum, List<String>> getCustormParam() {
        return map;
    }

    private Map<String,Set<String>> ebMap = new HashMap<>();




    public Map<String, Set<String>> getEBCustormParam() {
        return ebMap;
    }

    /**
     * Unlike setCsMap, keeps the caller's map itself, so later changes to it are seen here.
     */
    public void setEBCustormParam(Map<String, Set<String>> map) {
        this.ebMap=map;
    }

    private List<Pair<Long, String>> bizRuleList = new ArrayList<>();
    private String modelNum;

    public BizRuleExecParam(){
    }

    public BizRuleExecParam(String modelNum){
        this.modelNum = modelNum;
    }


    /**
     * PROCESS is left unset here, so getProcessNum() and getProcessNums() return null.
     */
    public BizRuleExecParam(String modelNum,String orgNum, String fyNum, String periodNum, String currencyNum, String sceneNum){
        this.modelNum = modelNum;

        map.put(DimTypesEnum.ENTITY,Collections.singletonList(orgNum));
        map.put(DimTypesEnum.YEAR,Collections.singletonList(fyNum));
        map.put(DimTypesEnum.PERIOD,Collections.singletonList(periodNum));
        map.put(DimTypesEnum.CURRENCY,Collections.singletonList(currencyNum));
        map.put(DimTypesEnum.SCENARIO,Collections.singletonList(sceneNum));
    }

    public BizRuleExecParam(String modelNum,String orgNum, String fyNum, String periodNum, String currencyNum, String sceneNum,String processNum){
        this(modelNum,orgNum,fyNum,periodNum,currencyNum,sceneNum);
        map.put(DimTypesEnum.PROCESS,Collections.singletonList(processNum));
    }

    public BizRuleExecParam(String modelNum,String[] orgNum, String fyNum, String periodNum, String currencyNum, String sceneNum,String processNum){
        this(modelNum,orgNum,fyNum,periodNum,currencyNum,sceneNum);
        map.put(DimTypesEnum.PROCESS,Collections.singletonList(processNum));
    }

    public BizRuleExecParam(String modelNum,String[] orgNum, String fyNum, String periodNum, String currencyNum, String sceneNum){
        this.modelNum = modelNum;

        // Arrays.asList wraps the array without copying, so writes to the caller's array show
        // through.
        map.put(DimTypesEnum.ENTITY, Arrays.asList(orgNum));
        map.put(DimTypesEnum.YEAR,Collections.singletonList(fyNum));
        map.put(DimTypesEnum.PERIOD,Collections.singletonList(periodNum));
        map.put(DimTypesEnum.CURRENCY,Collections.singletonList(currencyNum));
        map.put(DimTypesEnum.SCENARIO,Collections.singletonList(sceneNum));
    }

    public BizRuleExecParam(String modelNum,List<String> orgNum, List<String> fyNum, List<String> periodNum, List<String> currencyNum, List<String> sceneNum,List<String> processNum){
        this.modelNum = modelNum;

        map.put(DimTypesEnum.ENTITY,orgNum);
        map.put(DimTypesEnum.YEAR,fyNum);
        map.put(DimTypesEnum.PERIOD,periodNum);
        map.put(DimTypesEnum.CURRENCY,currencyNum);
        map.put(DimTypesEnum.SCENARIO,sceneNum);
        map.put(DimTypesEnum.PROCESS,processNum);

    }

    /**
     * Scenario comes before currency in this parameter list, the reverse of the seven-list
     * constructor; AUDITTRIAL is stored but copy() drops it.
     */
    public BizRuleExecParam(String modelNum,List<String> orgNum, List<String> fyNum, List<String> periodNum, List<String> sceneNum, List<String> currencyNum,List<String> processNum,List<String> auditTrialNum){
        this.modelNum = modelNum;

        map.put(DimTypesEnum.ENTITY,orgNum);
        map.put(DimTypesEnum.YEAR,fyNum);
        map.put(DimTypesEnum.PERIOD,periodNum);
        map.put(DimTypesEnum.CURRENCY,currencyNum);
        map.put(DimTypesEnum.SCENARIO,sceneNum);
        map.put(DimTypesEnum.PROCESS,processNum);
        map.put(DimTypesEnum.AUDITTRIAL,auditTrialNum);

    }

    /**
     * Replaces the dimension's list with a one-member immutable list rather than appending.
     */
    public void addParam(DimTypesEnum dim, String member){

        map.put(dim, Collections.singletonList(member));

    }
    public void addParam(DimTypesEnum dim, List<String> members){

        map.put(dim, members);

    }

    public void addIdParam(DimTypesEnum dim, Long id){

        idMap.put(dim, id);

    }


    /**
     * Builds from source only, ignoring this. The copy shares source's dimension lists and its
     * bizRuleList instance, so addBizRuleList on either affects both; idMap, csMap, ebMap,
     * commonParam and dimensions beyond the six main ones start empty.
     */
    public BizRuleExecParam copy(BizRuleExecParam source){
        BizRuleExecParam target = new BizRuleExecParam(source.getModelNum(),source.getOrgNums(),source.getFyNums(),source.getPeriodNums(),
                source.getCurrencyNums(),source.getSceneNums(),source.getProcessNums());
        target.setBizRuleList(source.getBizRuleList());

        return target;
    }

    /**
     * With EC, entities [A, B] yield two copies, each narrowed to one entity and that entity's
     * queried currency; a single entity [A] yields this object updated in place; any other
     * currency yields just this.
     */
    public List<BizRuleExecParam> organizing(){
        boolean isFalse = false;
        List<BizRuleExecParam> result = new ArrayList<>();
        if(CurrencyEnum.EC.getNumber().equals(this.getCurrencyNum())){
            // year and period must be present
            this.getFyNum();
            this.getPeriodNum();
            // A null or empty first entity number triggers a query of every entity member of the
            // model, leaving out exchange-rate members (isFalse) and the member numbered
            // PresetConstant.ENTITY_DIM, with one copy per member found.
            if(StringUtils.isEmpty(this.getOrgNum())){
                QFBuilder currencyBuilder = new QFBuilder();
                currencyBuilder.add("model.number", "=", modelNum);
                currencyBuilder.add("isexchangerate", "=", isFalse);
                currencyBuilder.add("number", "!=", PresetConstant.ENTITY_DIM);
                DynamicObjectCollection orgs = QueryServiceHelper.query("epm_entitymembertree", "number,currency.number",
                        currencyBuilder.toArray(), null);
                for (DynamicObject org : orgs) {
                    BizRuleExecParam target = this.copy(this);
                    target.setCurrencyNum(org.getString("currency.number"));
                    target.setOrgNum(org.getString("number"));
                    result.add(target);
                }
            }else {
                List<String> orgNums = this.getOrgNums();
                for (String orgNum : orgNums) {
                    QFBuilder currencyBuilder = new QFBuilder();
                    currencyBuilder.add("number", "=", orgNum);
                    currencyBuilder.add("model.number", "=", modelNum);
                    DynamicObject org = QueryServiceHelper.queryOne("epm_entitymembertree", "currency.number",
                            currencyBuilder.toArray());
                    // With a single entity, adds this object itself after overwriting its currency,
                    // not a copy.
                    BizRuleExecParam target = orgNums.size() == 1 ? this : this.copy(this);
                    target.setCurrencyNum(org.getString("currency.number"));
                    // When target is this, its entity list already holds only orgNum, so just
                    // copies need narrowing.
                    if (target != this) {
                        target.setOrgNum(orgNum);
                    }
                    result.add(target);
                }
            }

        } else{
            result.add(this);
        }
        return result;
    }


    public String getModelNum(){
        return modelNum;
    }

    public String getOrgNum(){
        // Throws NullPointerException when ENTITY is unset and IndexOutOfBoundsException on an
        // empty list; the other single-value getters except getProcessNum do the same.
        return map.get(DimTypesEnum.ENTITY).get(0);
    }
    public void setOrgNum(String orgNum){
        map.put(DimTypesEnum.ENTITY,Collections.singletonList(orgNum));
    }

    public List<String> getOrgNums(){
        return map.get(DimTypesEnum.ENTITY);
    }

    public String getFyNum(){
        return map.get(DimTypesEnum.YEAR).get(0);
    }
    public List<String> getFyNums(){
        return map.get(DimTypesEnum.YEAR);
    }

    public String getPeriodNum(){
        return map.get(DimTypesEnum.PERIOD).get(0);
    }
    public List<String> getPeriodNums(){
        return map.get(DimTypesEnum.PERIOD);
    }

    public String getCurrencyNum(){
        return map.get(DimTypesEnum.CURRENCY).get(0);
    }
    public List<String> getCurrencyNums(){
        return map.get(DimTypesEnum.CURRENCY);
    }
    public void setCurrencyNum(String currencyNum){
        map.put(DimTypesEnum.CURRENCY,Collections.singletonList(currencyNum));
    }

    public String getProcessNum(){
        // Returns null when PROCESS is unset, unlike the other single-value getters; an empty list
        // still throws.
        return map.get(DimTypesEnum.PROCESS) == null?null:map.get(DimTypesEnum.PROCESS).get(0);
    }
    public List<String> getProcessNums(){
        return map.get(DimTypesEnum.PROCESS);
    }

    public String getSceneNum(){
        return map.get(DimTypesEnum.SCENARIO).get(0);
    }
    public List<String> getSceneNums(){
        return map.get(DimTypesEnum.SCENARIO);
    }

    public List<Pair<Long, String>> getBizRuleList() {
        return bizRuleList;
    }

    /**
     * Keeps the given list itself, so addBizRuleList adds into the caller's list and fails if that
     * list cannot grow.
     */
    public void setBizRuleList(List<Pair<Long, String>> bizRuleList) {
        this.bizRuleList = bizRuleList;
    }

    public void addBizRuleList(Pair<Long, String> bizRule) {
        this.bizRuleList.add(bizRule);
    }

    public Map<DimTypesEnum, Long> getIdParam() {
        return idMap;
    }

    public BizRuleExecCommonParam getCommonParam() {
        return commonParam;
    }




    /**
     * One (id, number) pair per dimension number; a later add for the same key overwrites the
     * earlier pair.
     */
    public static class BizRuleExecCommonParam {
        private  Map<String, Pair<Long, String>> params = new HashMap<>();
        /**
         * Rejects a null id or number with a NullPointerException carrying the given message;
         * dimNum is not checked. Returns this for chaining.
         */
        public BizRuleExecCommonParam addCommonParamPair(String dimNum, Long id, String number) {
            Objects.requireNonNull(id,"id request non-null");
            Objects.requireNonNull(number,"number request non-null");
            this.params.put(dimNum, Pair.onePair(id,number));
            return this;
        }
        /**
         * Skips the null checks of addCommonParamPair.
         */
        public void addAllCommonParamPair(Map<String,Pair<Long,String>> param){
            this.params.putAll(param);
        }
        public  Map<String, Pair<Long, String>> getParams() {
            return params;
        }
        /**
         * Null when no pair was added for dimNum.
         */
        public  Pair<Long, String> getDimMemberPair(String dimNum){
            return this.params.get(dimNum);
        }

    }
}
