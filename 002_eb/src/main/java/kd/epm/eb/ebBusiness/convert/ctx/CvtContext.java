/*
 * Holds the working state for one currency-conversion run, tied to a model, a target currency and
 * a fixed set of dimension members. The constructor stores these inputs and runs init. Init first
 * turns each fixed member into a query scope, then loads the scenario's input change type, the
 * conversion formula for each statement type and the list of convertible change types. Other
 * lookups are loaded on first use and cached for the rest of the run: dimension list, previous
 * period, related parent org member, rate models and no-clear change types. Callers fill the
 * account and change-type caches themselves. The context also collects values to save and
 * free-form key/value data.
 */
package kd.epm.eb.ebBusiness.convert.ctx;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.ebcommon.common.enums.ChangewayEnum;
import kd.epm.eb.common.ebcommon.common.enums.ConvertFormulaEnum;
import kd.epm.eb.common.ebcommon.common.enums.DChangeTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.ExchangeEnum;
import kd.epm.eb.common.ebcommon.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.ebcommon.common.util.PeriodUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.ebBusiness.convert.query.BaseConvertFormula;
import kd.epm.eb.ebBusiness.convert.query.ExchangeQueryService;
import kd.epm.eb.ebBusiness.convert.query.RateModel;
import kd.epm.eb.ebBusiness.exception.CvtExchangeException;
import kd.epm.eb.ebBusiness.olap.OrgRelaMembSupplier;
import kd.epm.eb.ebBusiness.serviceHelper.ConvertSchemeServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.ebBusiness.sql.Row;

public class CvtContext implements ICvtContext {

    private SimpleVo modelVo;
    private SimpleVo cvtCurrVo;
    /**
     * 固定范围参数
     */
    private FixScopeParameter fixScopeParameter;

    /**
     * Keyed by dimension number. Each value pairs that dimension number with the member numbers
     * that limit the query, and a later addScope with the same key replaces the earlier one.
     */
    private Map<String, Pair<String, String[]>> scopes = new HashMap<>();
    private List<String> selectDimKeys;

    /**
     * Filled only through add2cacheAccountCvtExchange, so getCvtExchangeOfAccount returns null for
     * any account not added yet.
     */
    private Map<String, ExchangeEnum> acctExchangeCache = new HashMap<>(); // 科目折算方式缓存
    private Map<String, ChangewayEnum> changeTypeWayCache = new HashMap<>(); // 变动类型的变动方式缓存

    /**
     * Keyed by conversion currency number. A null value records a failed query, so the query is
     * not repeated.
     */
    private Map<String, RateModel> rateModel = new HashMap<>(); // 当前期汇率模型
    private Map<String, RateModel> preRateModel = new HashMap<>(); // 上期汇率模型

    private boolean willBeConvert = true; // 本次折算是否执行,默认执行
    /**
     * Appended in call order, and getSaveValPairs hands out this same list rather than a copy.
     */
    private List<Pair<String[], Object>> saveValPairs = new ArrayList<>();

    private DChangeTypeEnum dchangeTypeEnum = null;// 本期情景录入变动类型
    private String prePeriod; // 上期
    private Map<String, ConvertFormulaEnum> convertFormulaType; // 资产负债表/利润表/所有者权益类型的折算公式
    private String[] exchangeTypeDefaultFilter; // 默认的可折算变动类型
    private String orgRelaMemb; // 组织关联父级的成员编码

    private boolean isNeedMonitorDataStatus = true; // 是否需要监听数据状态 默认 true
    private Map<Object, Object> userDefineData; // 用于业务如抵消等 自定义的参数
    private Object templateId;

    /**
     * Keys are whatever strings callers pass to addConvertPathRate. A repeated key overwrites the
     * earlier tuple.
     */
    private Map<String, Tuple<String, BigDecimal, BigDecimal>> converPathRateMap = new HashMap<>(16);
    private List<String> noclearChangeTypes; // 不清零的变动类型

    public CvtContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter) {
        this.modelVo = modelVo;
        this.cvtCurrVo = cvtCurrVo;
        this.fixScopeParameter = fixScopeParameter;

        // init must run after the three fields are set, because addFixedScope and the init queries
        // read fixScopeParameter and modelVo. Subclass overrides of the protected init methods run
        // inside this constructor, before the subclass's own field initializers.
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // 添加固定范围作用域
        addFixedScope();
        // 初始化条件
        initCondition();
    }

    /**
     * 初始化过滤条件
     */
    protected void initCondition() {

        // 初始化本次情景变动类型
        initQueryScenarioInputChangeType();

        // 初始化资产负债表/利润表/所有者权益类型的折算公式的设置
        initConvertFormulaType();

        // 初始化可折算的变动类型
        initExchangeTypeDefaultFilter();
    }

    /**
     * 初始化资产 利润表 所有者权益类型折算公式
     */
    protected void initConvertFormulaType() {
        BaseConvertFormula baseConvertFormula = ConvertSchemeServiceHelper.getBaseConvertFormula(getModelVo().id,this.getScenarioVo().id);
        convertFormulaType = new HashMap<>();
        // Only these three type keys are filled, so getConvertFormulaEnumByType returns null for
        // any other type.
        convertFormulaType.put(ICvtContext.Balance, ConvertFormulaEnum.getConvertFormulaByIndex(baseConvertFormula.getBalance()));
        convertFormulaType.put(ICvtContext.ProfitLos, ConvertFormulaEnum.getConvertFormulaByIndex(baseConvertFormula.getProfitloss()));
        convertFormulaType.put(ICvtContext.Rights, ConvertFormulaEnum.getConvertFormulaByIndex(baseConvertFormula.getRights()));
    }

    /**
     * 初始化可折算的变动类型
     */
    protected void initExchangeTypeDefaultFilter() {
        this.exchangeTypeDefaultFilter = queryCanCvtChangeType();
    }

    /**
     * 初始化本期情景录入变动类型
     */
    protected void initQueryScenarioInputChangeType() {

        this.dchangeTypeEnum = ExchangeQueryService.queryScenarioInputChangType(this);
    }

    private String[] queryCanCvtChangeType() {
        // 叶子变动类型，排除变动方式为 NONE、ACCOUNT、EARLYYEARTURN 的以及 BFLY、BOP
        List<String> nums = new ArrayList<>();
        QFBuilder qf = new QFBuilder();
        qf.add("model","=",getModelVo().id);
        // The leaf flag is compared as the character '1', and the change-way exclusion uses the
        // enum index values.
        qf.add("isleaf","=",'1');
        qf.add("changeway","not in", Arrays.asList(ChangewayEnum.NONE.index,
                ChangewayEnum.ACCOUNT.index, ChangewayEnum.EARLYYEARTURN.index));
        qf.add("number","!=" , "BFLY");
        qf.add("number","!=" , "BOP");

        // The returned array keeps the iteration order of the cached map's values, with one number
        // for each matching change type.
        BusinessDataServiceHelper.loadFromCache("epm_changetypemembertree", "number",qf.toArray()).values()
                .forEach((d)-> nums.add(d.getString("number")));

        return nums.toArray(new String[0]);
    }

    /**
     * 添加固定作用域
     */
    protected void addFixedScope() {
        fixScopeParameter.iterator().forEachRemaining((c) -> {
            //实体修改为：关联父级的组织
            if(c.getKey() == DimTypesEnum.ENTITY ){
                // The entity scope gets a two-element member array: the fixed entity's number
                // followed by its related parent member number. This lets queries cover both
                // members.
                addScope(c.getKey().getNumber(), Pair.onePair(c.getKey().getNumber(), toStringArray(c.getValue().number,getRelaWithParentMemb())));
            }else{
                addScope(c.getKey().getNumber(), Pair.onePair(c.getKey().getNumber(), toStringArray(c.getValue().number)));
            }
        });

    }

    /**
     * Varargs hands back the array that Java built for the call, so no copy is made.
     */
    protected final String[] toStringArray(String... s) {
        return s;
    }

    /**
     * 添加范围约束条件
     */
    @Override
    public void addScope(String dimNum, Pair<String, String[]> scope) {
        scopes.put(dimNum, scope);
    }

    /**
     * 折算币别
     *
     * @return
     */
    @Override
    public SimpleVo getCvtCurrencyVo() {
        return this.cvtCurrVo;
    }

    /**
     * 源币别
     *
     * @return
     */
    @Override
    public SimpleVo getSrcCurrencyVo() {
        // The source currency is always the fixed-scope currency member. The conversion currency
        // comes from the constructor or from switchCvtCurrencyVo.
        return fixScopeParameter.getFixScopeByDimType(DimTypesEnum.CURRENCY);
    }

    @Override
    public SimpleVo getCvtOrgVo() {
        return fixScopeParameter.getFixScopeByDimType(DimTypesEnum.ENTITY);
    }

    @Override
    public SimpleVo getModelVo() {
        return modelVo;
    }

    @Override
    public SimpleVo getCvtYearVo() {
        return fixScopeParameter.getFixScopeByDimType(DimTypesEnum.YEAR);
    }

    @Override
    public SimpleVo getCvtPeriodVo() {
        return fixScopeParameter.getFixScopeByDimType(DimTypesEnum.PERIOD);
    }

    @Override
    public SimpleVo getScenarioVo() {
        return fixScopeParameter.getFixScopeByDimType(DimTypesEnum.SCENARIO);
    }

    @Override
    public Collection<Pair<String, String[]>> getScopes() {
        // Returns the live values view of the map, so later addScope or removeScope calls show
        // through it.
        return this.scopes.values();
    }

    protected boolean containsScope(String dimKey) {
        return this.scopes.containsKey(dimKey);
    }

    /**
     * 移除指定范围，被移除的范围以 scopes_dimKey 为键保存
     *
     * @param dimKey
     */
    protected void removeScope(String dimKey) {
        Pair<String, String[]> remove = scopes.remove(dimKey);
        // The removed pair is kept in the user-defined data. For example, removing "Entity" stores
        // it under "scopes_Entity", and get returns it from there. If no scope existed, null is
        // stored.
        put("scopes_" + dimKey, remove);
    }

    @Override
    public String[] getSelectDimKes() {
        // The dimension list is queried once per context, and each call returns a fresh array
        // copy.
        if (selectDimKeys == null) {
            selectDimKeys = DimensionServiceHelper.getDimensionNumListByModel(modelVo.id);
        }
        return selectDimKeys.toArray(new String[0]);
    }

    @Override
    public String[] getMeasures() {
        return new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()};
    }

    @Override
    public String[] getFixDims() {
        List<String> dims = new ArrayList<>();
        // Collects the fixed dimension numbers other than entity and currency, in the iteration
        // order of fixScopeParameter.
        fixScopeParameter.iterator().forEachRemaining((e) -> {
            if (e.getKey() != DimTypesEnum.ENTITY && e.getKey() != DimTypesEnum.CURRENCY) {
                dims.add(e.getKey().getNumber());
            }
        });

        return dims.toArray(new String[0]);
    }

    @Override
    public void add2cacheAccountCvtExchange(Map<String, ExchangeEnum> cacheItems) {
        this.acctExchangeCache.putAll(cacheItems);
    }

    @Override
    public void removeHasQueryAccountCvtExchange(Set<String> newList) {
        if (newList == null) {
            return;
        }
        // Changes the caller's set in place, leaving only the accounts not yet cached, so the
        // caller queries just those and then adds them back through add2cacheAccountCvtExchange.
        newList.removeAll(this.acctExchangeCache.keySet());
    }

    @Override
    public void add2CacheChangeTypeChangeWay(Map<String, ChangewayEnum> cacheItems) {
        this.changeTypeWayCache.putAll(cacheItems);
    }

    @Override
    public void removeHasQueryChangeTypeChangeWay(Set<String> newList) {
        if (newList == null) {
            return;
        }
        // Same pruning as for accounts, but checked against the change-way cache.
        newList.removeAll(this.changeTypeWayCache.keySet());
    }

    @Override
    public ExchangeEnum getCvtExchangeOfAccount(String acctNum) {
        return acctExchangeCache.get(acctNum);
    }

    @Override
    public ChangewayEnum getChangeWayOfChangeType(String changeTypeNum) {
        return changeTypeWayCache.get(changeTypeNum);
    }

    @Override
    public void setRateModel(RateModel rate) {
        // Stored under the current conversion currency number and replaces any cached model. After
        // switchCvtCurrencyVo, it stores under the new currency.
        this.rateModel.put(getCvtCurrencyVo().number, rate);
    }

    /**
     * @param cvtCurrencyNum 折算币别的编码
     * @return
     */
    @Override
    public RateModel getRateModel(String cvtCurrencyNum) {
        // containsKey is used instead of a null check, so a cached null from an earlier failure is
        // not queried again. Instead, that call falls through to the exception below.
        if (!rateModel.containsKey(cvtCurrencyNum)) {
            try {
                rateModel.put(cvtCurrencyNum, ExchangeQueryService.queryExchange(this, true, cvtCurrencyNum));
            } catch (Exception e) {
                // The failure is cached as null before rethrowing. Every later call for this
                // currency then throws CvtExchangeException without querying again.
                rateModel.put(cvtCurrencyNum, null);
                throw e;
            }
        }
        if (rateModel.get(cvtCurrencyNum) == null) {
            // The message names the source currency number and the requested conversion currency
            // number.
            throw new CvtExchangeException(ResManager.loadResFormat("请维护原币[%1]对折算币[%2]的汇率。", "CvtContext_0", "epm-eb-spread", getSrcCurrencyVo().number, cvtCurrencyNum));
        }

        return rateModel.get(cvtCurrencyNum);
    }

    /**
     * 本次折算是否执行
     *
     * @return
     */
    @Override
    public boolean willBeConvert() {
        return this.willBeConvert;
    }

    /**
     * Once the flag is cleared, no method in this class sets it back to true.
     */
    protected void setWillBeNotConvert() {
        this.willBeConvert = false;
    }

    @Override
    public void addSaveValPair(Pair<String[], Object> p) {
        this.saveValPairs.add(p);
    }

    @Override
    public List<Pair<String[], Object>> getSaveValPairs() {
        return saveValPairs;
    }

    @Override
    public DChangeTypeEnum getScenarioInputChangType() {
        return this.dchangeTypeEnum;
    }

    @Override
    public String getPrePeriod() {

        if (prePeriod == null) {
            // Worked out once from the model number and the conversion period number, then reused
            // for every later call.
            prePeriod = PeriodUtils.getLastPeriod(getModelVo().number, getCvtPeriodVo().number, true).get();
        }
        return prePeriod;
    }

    @Override
    public ConvertFormulaEnum getConvertFormulaEnumByType(String type) {
        return this.convertFormulaType.get(type);
    }

    @Override
    public String[] getExchangeTypeFilter() {
        return exchangeTypeDefaultFilter;
    }

    @Override
    public String getRelaWithParentMemb() {
        // The cache is keyed on emptiness, so a null or empty result is queried again on the next
        // call.
        if (StringUtils.isEmpty(orgRelaMemb)) {
            orgRelaMemb = new OrgRelaMembSupplier(this.getCvtOrgVo().id, this.getCvtOrgVo().number, this.getModelVo().id).access(this.getCvtOrgVo().number);
        }
        return orgRelaMemb;
    }


    @Override
    public boolean isNeedMonitorDataStatus() {
        return this.isNeedMonitorDataStatus;
    }

    @Override
    public void setNeedMonitorDataStatus(boolean isMonitored) {
        this.isNeedMonitorDataStatus = isMonitored;
    }

    @Override
    public RateModel getPreRateModel(String cvtCurrencyNum) {

        // Unlike getRateModel, a null result is cached and returned without an exception. A thrown
        // exception leaves nothing cached, so the next call queries again.
        if (!preRateModel.containsKey(cvtCurrencyNum)) {
            preRateModel.put(cvtCurrencyNum, ExchangeQueryService.queryExchange(this, false, cvtCurrencyNum));
        }

        return preRateModel.get(cvtCurrencyNum);
    }

    @Override
    public boolean isFirstPeriod() {
        return PeriodUtils.isFirstPeriod(this.getCvtPeriodVo().number);
    }

    @Override
    public boolean isConvert4Checking() {
        return false;
    }

    @Override
    public <K, V> void put(K key, V value) {

        // The map is created on first put, and removeScope also stores into it.
        if (userDefineData == null) {
            userDefineData = new HashMap<>();
        }
        userDefineData.put(key, value);
    }

    @Override
    public boolean filterRecord(Row row, String... acctType) {
        return false;
    }

    @Override
    public <K, V> V get(K key) {

        if (userDefineData == null) {
            return null;
        }

        // The cast is unchecked, so a wrong V shows up as a ClassCastException where the caller
        // uses the value. A missing map or key gives null.
        return (V) userDefineData.get(key);
    }

    @Override
    public SimpleVo switchCvtCurrencyVo(SimpleVo newVal) {
        // Returns the previous currency so the caller can restore it. Rate models stay cached per
        // currency number, so switching back does not query them again.
        SimpleVo oldVal = this.cvtCurrVo;
        this.cvtCurrVo = newVal;
        return oldVal;
    }

    public void setTemplateId(Object templateId) {
        this.templateId = templateId;
    }

    @Override
    public Object getTemplateId() {
        return templateId;
    }

    @Override
    public List<String> getNoClearChangeType() {

        if (noclearChangeTypes == null) {
            // Loaded once per context. The result is the numbers of this model's change types that
            // match number BOP or the early-year-turn change way, and callers get the cached list
            // itself.
            noclearChangeTypes = BusinessDataServiceHelper.loadFromCache("epm_changetypemembertree", "number",
                            new QFBuilder("model", "=", getModelVo().id)
                                    .add("number", "in", new String[]{"BOP"})
                                    .or("changeway", "=", ChangewayEnum.EARLYYEARTURN.index)
                                    .toArray())
                    .values().stream().map(d -> d.getString("number"))
                    .collect(Collectors.toList());
        }
        return noclearChangeTypes;
    }

    @Override
    public Map<String, Tuple<String, BigDecimal, BigDecimal>> getConvertPathRate() {
        // Returns the live map, so changes made by callers change this context's state.
        return converPathRateMap;
    }

    @Override
    public void addConvertPathRate(String key, Tuple<String, BigDecimal, BigDecimal> value) {
        converPathRateMap.put(key, value);
    }

}
