/*
 * Holds one budget-control row: dimension members, detail objects, amounts and flags for a budget
 * side and an actual side. Most values live as named properties in the property bag inherited from
 * BgDynamicObject, while the squeeze (ext) data, keys and flags live in plain instance fields.
 * Callers fill the member maps and the period-keyed amount maps. The getters then derive totals:
 * budget is the real budget values plus non-ignored ext budget data, times the setting
 * coefficient, and actual is occupation plus execute plus actual changes. When the control setting
 * is an add-up type, only entries whose period key falls in the add-up window for the current
 * period are summed, and that window is cached per period. Member keys, control keys and the
 * period lists are computed on first request and then reused, so the setting, the model, the model
 * flag and the members must be in place before amounts or keys are first read.
 */
package kd.epm.eb.control.impl.model;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BgDynamicObject;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;

/**
 * Implements IBudgetBalance on a dynamic property bag. Many getters create their map or list on
 * first access and store it back, so callers receive live collections and fill them directly
 * instead of going through setters.
 */
public class BudgetBalance extends BgDynamicObject implements IBudgetBalance {

    private static final long serialVersionUID = -7900705239583308059L;

    private static final Log log = LogFactory.getLog(BudgetBalance.class);

    //是否查询预算
    private boolean isQueryBudget = true;

    /**
     * Defaults to true until a caller switches budget querying off. The flag is a plain field
     * rather than a bag property.
     */
    @Override
    public boolean isQueryBudget() {
        return this.isQueryBudget;
    }

    @Override
    public void setQueryBudget(boolean isQueryBudget) {
        this.isQueryBudget = isQueryBudget;
    }

    /**
     * The business id is kept under the bag property "id", and getBizId reads the same property
     * back as a string.
     */
    @Override
    public void setBizId(String bizId) {
        this.set("id", bizId);
    }

    @Override
    public String getBizId() {
        return this.getString("id");
    }

    /**
     * Logging sink passed to BgControlLogUtils.info in isInAddupPeriod. It stays null until
     * setStats is called, and transient keeps it out of Java serialization of this object.
     */
    protected transient LogStats stats = null;

    /**
     * Bag property names. MAPPING_DATA holds one mapping map per dimension number, PROP_KEY one
     * property-source string per dimension number, and NONE_KEY the set of dimension numbers
     * flagged as having no member.
     */
    private static final String MAPPING_DATA = "MappingData";
    private static final String PROP_KEY = "propSource";
    private static final String NONE_KEY = "NONE_MEMBER_KEY";

    /**
     * BUDGET_REQMEMBER stores the members the user entered. BUDGET_MEMBER and ACTUAL_MEMBER store
     * the control members of each side, keyed by dimension number. BUDGET_OBJECT and ACTUAL_OBJECT
     * store the matching detail DynamicObjects.
     */
    private static final String BUDGET_REQMEMBER = "BUDGET_REQMEMBER";
    private static final String BUDGET_MEMBER = "BUDGET_MEMBER";
    // 最明细对象
    private static final String BUDGET_OBJECT = "BUDGET_OBJECT";

    private static final String ACTUAL_MEMBER = "ACTUAL_MEMBER";
    private static final String ACTUAL_OBJECT = "ACTUAL_OBJECT";

    /**
     * The stats object is used only for control logging, and only when isNeedLog is true.
     */
    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    @Override
    public LogStats getStats() {
        return stats;
    }

    /**
     * Stored under the bag property "refid", independent of the business id.
     */
    @Override
    public void setRefBizId(String refBizId) {
        this.set("refid", refBizId);
    }

    @Override
    public String getRefBizId() {
        return this.getString("refid");
    }

    @Override
    public void setBizNumber(String bizNumber) {
        this.set("number", bizNumber);
    }

    @Override
    public String getBizNumber() {
        return this.getString("number");
    }

    @Override
    public void setBizModel(BizModel bizModel) {
        this.set("bizmodel", bizModel);
    }

    @Override
    public BizModel getBizModel() {
        return (BizModel)this.get("bizmodel");
    }

    /**
     * Returns false when either model is null. Otherwise two models match when their getKey values
     * are equal, not when they are the same instance.
     */
    @Override
    public boolean checkBizModel(BizModel bizModel) {
        BizModel thisBizModel = this.getBizModel();
        if (bizModel == null)
            return false;
        if (thisBizModel == null)
            return false;
        return thisBizModel.getKey().equals(bizModel.getKey());
    }

    @Override
    public void setBizTime(Date bizTime) {
        this.set("bizTime", bizTime);
    }

    @Override
    public Date getBizTime() {
        return (Date)this.get("bizTime");
    }

    /**
     * Puts the member into the map stored under propertyName, keyed by the number of its own
     * dimension, and creates that map on first use. A second member of the same dimension replaces
     * the first. Calls with a blank property, a null member or a member without a dimension number
     * are ignored silently.
     */
    protected void setMember(String propertyName, Member member) {
        if (StringUtils.isEmpty(propertyName))
            return;
        if (member == null || member.getDimension() == null || StringUtils.isEmpty(member.getDimension().getNumber()))
            return;
        Map<String, Member> members = (Map<String, Member>)this.get(propertyName);
        if (members == null) {
            members = new HashMap<>();
            this.set(propertyName, members);
        }
        members.put(member.getDimension().getNumber(), member);
    }

    /**
     * Returns null when the property name or dimension number is blank, when nothing was ever
     * stored under the property, or when the dimension has no entry.
     */
    protected Member getMember(String propertyName, String dimensionNumber) {
        if (StringUtils.isEmpty(propertyName))
            return null;
        if (StringUtils.isEmpty(dimensionNumber))
            return null;
        Map<String, Member> members = (Map<String, Member>)this.get(propertyName);
        if (members != null) {
            return members.get(dimensionNumber);
        }
        return null;
    }

    /**
     * Same lazy-map pattern as setMember, but for detail objects, with the dimension number
     * supplied by the caller instead of read from the object. Null objects are dropped, so a later
     * getObject returns null rather than a stored null.
     */
    protected void setObject(String propertyName, String dimensionNumber, DynamicObject object) {
        if (StringUtils.isEmpty(propertyName))
            return;
        if (StringUtils.isEmpty(dimensionNumber))
            return;
        if (object == null)
            return;
        Map<String, DynamicObject> objects = (Map<String, DynamicObject>)this.get(propertyName);
        if (objects == null) {
            objects = new HashMap<>();
            this.set(propertyName, objects);
        }
        objects.put(dimensionNumber, object);
    }

    /**
     * Reads the per-dimension object map written by setObject and returns null for blank arguments
     * or a missing map.
     */
    protected DynamicObject getObject(String propertyName, String dimensionNumber) {
        if (StringUtils.isEmpty(propertyName))
            return null;
        if (StringUtils.isEmpty(dimensionNumber))
            return null;
        Map<String, DynamicObject> members = (Map<String, DynamicObject>)this.get(propertyName);
        if (members != null) {
            return members.get(dimensionNumber);
        }
        return null;
    }

    //设置维度成员
    @Override
    public void setMember(boolean isBudget, Member member) {
        setMember(getMemberType(isBudget), member);
    }

    //获取维度成员
    @Override
    public Member getMember(boolean isBudget, String dimensionNumber) {
        return getMember(getMemberType(isBudget), dimensionNumber);
    }

    //设置用户输入的数据维度成员
    @Override
    public final void setReqMember(Member reqMember) {
        setMember(BUDGET_REQMEMBER, reqMember);
    }

    //获取用户输入的数据维度成员
    @Override
    public final Member getReqMember(String dimensionNumber) {
        return getMember(BUDGET_REQMEMBER, dimensionNumber);
    }

    /**
     * A blank dimension number is ignored. A null mappingData is still stored as an entry, which
     * makes hasMappingData return true.
     */
    @Override
    public void setMappingData(String dimensionNumber, Map<String, String> mappingData) {
        if (StringUtils.isEmpty(dimensionNumber)) {
            return;
        }
        getMappingDatas().put(dimensionNumber, mappingData);
    }

    @Override
    public Map<String, String> getMappingData(String dimensionNumber) {
        return getMappingDatas().get(dimensionNumber);
    }

    /**
     * True as soon as any dimension has an entry, even one whose mapping map is null or empty.
     */
    @Override
    public boolean hasMappingData() {
        return !getMappingDatas().isEmpty();
    }

    /**
     * Lazily creates and stores the outer map, so setMappingData, getMappingData and
     * hasMappingData all share one instance.
     */
    private Map<String, Map<String, String>> getMappingDatas() {
        Map<String, Map<String, String>> mappingDatas = (Map<String, Map<String, String>>) this.get(MAPPING_DATA);
        if (mappingDatas == null) {
            mappingDatas = new HashMap<>(10);
            this.set(MAPPING_DATA, mappingDatas);
        }
        return mappingDatas;
    }


    /**
     * Blank dimension numbers and blank values are both ignored, so getProp returns null, never an
     * empty string, for a dimension whose value was blank.
     */
    @Override
    public void setProp(String dimensionNumber, String propValue) {
        if (StringUtils.isEmpty(dimensionNumber)) {
            return;
        }
        if (StringUtils.isEmpty(propValue)) {
            return;
        }
        Map<String, String> props = (Map<String, String>)this.get(PROP_KEY);
        if (props == null) {
            props = new HashMap<>();
            this.set(PROP_KEY, props);
        }
        props.put(dimensionNumber, propValue);
    }

    @Override
    public String getProp(String dimensionNumber) {
        if (StringUtils.isEmpty(dimensionNumber)) {
            return null;
        }
        Map<String, String> props = (Map<String, String>)this.get(PROP_KEY);
        if (props != null) {
            return props.get(dimensionNumber);
        }
        return null;
    }

    /**
     * Records the dimension number in a set, so repeated calls for the same dimension have no
     * further effect. toMap uses this flag to blank out the displayed request member.
     */
    @Override
    public void setHasNoneMember(String dimensionNumber) {
        if (StringUtils.isEmpty(dimensionNumber)) {
            return;
        }
        Set<String> nones = (Set<String>)this.get(NONE_KEY);
        if (nones == null) {
            nones = new HashSet<>();
            this.set(NONE_KEY, nones);
        }
        nones.add(dimensionNumber);
    }

    @Override
    public boolean hasNoneMember(String dimensionNumber) {
        if (StringUtils.isEmpty(dimensionNumber)) {
            return false;
        }
        Set<String> nones = (Set<String>)this.get(NONE_KEY);
        if (nones != null) {
            return nones.contains(dimensionNumber);
        }
        return false;
    }

    /**
     * Maps the side flag to the bag property that holds that side's members. The Entity, Account,
     * Year and Period getters below all read through it.
     */
    private String getMemberType(boolean isBudget) {
        return isBudget ? BUDGET_MEMBER : ACTUAL_MEMBER;
    }

    /**
     * The detail-object counterpart of getMemberType, used by the org-unit and account object
     * accessors.
     */
    private String getObjectType(boolean isBudget) {
        return isBudget ? BUDGET_OBJECT : ACTUAL_OBJECT;
    }

    //设置控制对象（最明细的）部门
    @Override
    public void setOrgUnitObj(boolean isBudget, BizOrgUnit orgUnit) {
        this.setObject(getObjectType(isBudget), SysDimensionEnum.Entity.getNumber(), orgUnit.getObject());
    }

    //获取最明细的部门
    @Override
    public BizOrgUnit getOrgUnitObj(boolean isBudget) {
        return new BizOrgUnit(SysDimensionEnum.Entity.getNumber(),
                getObject(getObjectType(isBudget),SysDimensionEnum.Entity.getNumber()));
    }

    //用户填写的部门对象
    @Override
    public void setReqOrgUnitObj(BizOrgUnit reqOrgUnit) {
        this.set("reqOrgUnitObj", reqOrgUnit.getObject());
    }

    //获取用户填写的部门对象
    @Override
    public BizOrgUnit getReqOrgUnitObj() {
        return new BizOrgUnit(
                SysDimensionEnum.Entity.getNumber(),
                this.getDynamicObject("reqOrgUnitObj"));
    }

    //设置控制编码部门
    @Override
    public void setOrgUnit(boolean isBudget, Member orgUnit) {
        setMember(getMemberType(isBudget), orgUnit);
    }

    //获取控制编码部门
    @Override
    public Member getOrgUnit(boolean isBudget) {
        return getMember(getMemberType(isBudget),SysDimensionEnum.Entity.getNumber());
    }

    //设置用户填写的部门
    public void setReqOrgUnit(Member reqOrgUnit) {
        this.set("reqOrgUnit", reqOrgUnit);
    }

    //获取用户填写的部门
    public Member getReqOrgUnit() {
        return (Member)this.get("reqOrgUnit");
    }

    //设置最明细的科目
    @Override
    public void setAccountObj(boolean isBudget, DynamicObject account) {
        setObject(getObjectType(isBudget), SysDimensionEnum.Account.getNumber(), account);
    }

    //获取最明细的科目
    @Override
    public DynamicObject getAccountObj(boolean isBudget) {
        return getObject(getObjectType(isBudget), SysDimensionEnum.Account.getNumber());
    }

    //用户填写的科目对象
    @Override
    public void setReqAccountObj(DynamicObject reqAccount) {
        this.set("reqAccountObj", reqAccount);
    }

    //用户填写的科目对象
    @Override
    public DynamicObject getReqAccountObj() {
        return this.getDynamicObject("reqAccountObj");
    }

    //设置控制编码科目
    @Override
    public void setAccount(boolean isBudget, Member account) {
        setMember(getMemberType(isBudget), account);
    }

    //获取用控制编码科目
    @Override
    public Member getAccount(boolean isBudget) {
        return getMember(getMemberType(isBudget),SysDimensionEnum.Account.getNumber());
    }

    /**
     * Computed once by BgPeriodUtils, using the model's isEBByModel flag, and cached under
     * "bgPeriod". Later member changes do not refresh it, and it needs a non-null BizModel on
     * first call. A null result is not cached, so it is recomputed on the next call.
     */
    @Override
    public List<List<String>> getBgPeriod() {
        List<List<String>> bgPeriod = (List<List<String>>)this.get("bgPeriod");
        if (bgPeriod == null) {
            bgPeriod = BgPeriodUtils.getBgPeriod(this.getBizModel().isEBByModel(), this);
            this.set("bgPeriod", bgPeriod);
        }
        return bgPeriod;
    }

    /**
     * Actual-side counterpart of getBgPeriod, cached under "acPeriod" with the same first-call
     * requirements.
     */
    @Override
    public List<List<String>> getAcPeriod() {
        List<List<String>> acPeriod = (List<List<String>>)this.get("acPeriod");
        if (acPeriod == null) {
            acPeriod = BgPeriodUtils.getAcPeriod(this.getBizModel().isEBByModel(), this);
            this.set("acPeriod", acPeriod);
        }
        return acPeriod;
    }

    //获取年度
    @Override
    public Member getYear(boolean isBudget) {
        return getMember(getMemberType(isBudget),SysDimensionEnum.Year.getNumber());
    }

    //获取完整的期间编号
    @Override
    public String getFullPeriodNumber(boolean isBudget){
        Member period = getPeriod(isBudget);
        if (period == null)
            return null;
        if (this.getBizModel().isEBByModel()) {
            Member year = getMember(isBudget, SysDimensionEnum.Year.getNumber());
            if (year != null) {
                return year.getNumber() + "_" + period.getNumber();
            }else {
                return null;
            }
        }else {
            return period.getNumber();
        }
    }

    /**
     * 获取参与累加计算的期间
     * 如果是累加则返回期间编号，否则返回null
     * @return
     */
    @Override
    public String getFullPeriodNumberByCalc(){
        return isAddup() ? getFullPeriodNumber(true) : null;
    }

    //获取期间
    @Override
    public Member getPeriod(boolean isBudget) {
        Member period = null;
        String type = getMemberType(isBudget);
        if (this.getBizModel().isEBByModel())
            period = getMember(type, SysDimensionEnum.Period.getNumber());
        else
            period = getMember(type, SysDimensionEnum.BudgetPeriod.getNumber());
        return period;
    }

    //获取币别
    @Override
    public Member getCurrency(boolean isBudget) {
        return getMember(getMemberType(isBudget), SysDimensionEnum.Currency.getNumber());
    }

    //获取变更类型
    @Override
    public Member getChangeType(boolean isBudget) {
        return getMember(getMemberType(isBudget), SysDimensionEnum.ChangeType.getNumber());
    }

    //获取场景类型
    @Override
    public Member getScenario(boolean isBudget) {
        return getMember(getMemberType(isBudget), SysDimensionEnum.Scenario.getNumber());
    }

    //获取版本
    @Override
    public Member getVersion(boolean isBudget) {
        return getMember(getMemberType(isBudget), SysDimensionEnum.Version.getNumber());
    }

    //获取审流
    @Override
    public Member getAuditTrail(boolean isBudget) {
        return getMember(getMemberType(isBudget), SysDimensionEnum.AuditTrail.getNumber());
    }

    //获取指标维度
    @Override
    public Member getMetric(boolean isBudget) {
        return getMember(getMemberType(isBudget), SysDimensionEnum.Metric.getNumber());
    }

    /**
     * 获取预算金额
     * @return
     */
    @Override
    public BigDecimal getRealBudget() {
        if (isAddup()) {
            String period = getFullPeriodNumber(true);
            if (period != null)
                return getRealBudget(period);
            else
                return getRealBudget(null);
        }else {
            return getRealBudget(null);
        }
    }


    /**
     * Returns null when no budget values were stored, and ZERO when values exist but none fall in
     * the window. Example: budgets {P1: 100, P2: 50} with add-up set {P1} give 100. With a null
     * period or a non-add-up setting, all entries count, giving 150.
     */
    public BigDecimal getRealBudget(String period) {
        BigDecimal budget = null;
        Map<String, BigDecimal> budgets = getBudgetValues();
        if (! budgets.isEmpty()) {
            budget = BigDecimal.ZERO;
            for (Entry<String, BigDecimal> entry:budgets.entrySet()) {
                if (isInAddupPeriod(entry.getKey(), period)) {
                    budget = budget.add(entry.getValue());
                }
            }
        }
        return budget;
    }

    /**
     * A null BgData is never counted. The entry's period key comes from BgData.getPeriodKey using
     * this object's isEbByModel flag, not the BizModel's flag.
     */
    public boolean isInAddupPeriod(BgData bgData, String period) {
        if (bgData == null)
            return false;
        return isInAddupPeriod(bgData.getPeriodKey(this.isEbByModel()), period);
    }

    /**
     * A blank period or a non-add-up setting lets every key through. Otherwise the key must be in
     * the cached add-up set for that period, and a null set rejects all keys. Each check is logged
     * when isNeedLog is true, so logging cost grows with the number of entries.
     */
    public boolean isInAddupPeriod(String bgDataPeriod, String period) {
        if (StringUtils.isEmpty(period) || ! isAddup()){
            return true;
        }
        Set<String> _addUpPeriods = getAddUpPeriod(period);
        BgControlLogUtils.info(stats, isNeedLog(), "budget-control-log :  period = " + period + " bgDataPeriod = " + bgDataPeriod + " _addUpPeriods = " + JSONUtils.toString(_addUpPeriods));
        return _addUpPeriods != null && _addUpPeriods.contains(bgDataPeriod);
    }

    /**
     * Per-instance cache of add-up period sets keyed by the requested period. Null results are
     * cached too, and nothing clears the cache if the setting changes later.
     */
    private Map<String, Set<String>> addupPeriods = new HashMap<>();

    //累加设置中包含的期间，按期间缓存
    public Set<String> getAddUpPeriod(String period) {
        if (addupPeriods.containsKey(period)) {
            return addupPeriods.get(period);
        }
        Date date = BgPeriodHelper.periodNumberToDate(period, this.isEbByModel());
        List<List<String>> bgPeriods = BgPeriodUtils.getPeriod(this.isEbByModel(), this.getSetting(), date, false);
        if (bgPeriods != null) {
            Set<String> p = new HashSet<>();
            for (List<String> periods:bgPeriods) {
                if (this.isEbByModel()) {
                    p.add(periods.get(0) + "_" + periods.get(1));
                }else {
                    p.add(periods.get(1));
                }
            }
            this.addupPeriods.put(period, p);
            return p;
        }
        addupPeriods.put(period, null);
        return null;
    }

    /**
     * 获取预算金额，包含了挤占金额
     * @return
     */
    @Override
    public BigDecimal getBudget() {
        if (isAddup()) {
            String period = getFullPeriodNumber(true);
            if (period != null)
                return getBudget(period);
            else
                return getBudget(null);
        }else {
            return getBudget(null);
        }
    }

    /**
     * Adds the non-ignored ext budget entries in the window to the real budget, then multiplies by
     * the setting coefficient. Example: real 100, ext 20 and coefficient 1.1 give 132. The result
     * is null only when there are no budget values and no ext entries. If ext entries exist but
     * all are ignored, the result is ZERO. A non-null total needs a setting.
     */
    @Override
    public BigDecimal getBudget(String period) {
        // 实际金额
        BigDecimal budget = getRealBudget(period);

        // 挤占金额
        if (! this.getExtBgData().isEmpty()) {
            BigDecimal extBudget = BigDecimal.ZERO;
            for (BgData data: this.getExtBgData().values()) {
                //忽略节点不计算累加
                if (! data.isIgnore() && isInAddupPeriod(data, period)) {
                    extBudget = extBudget.add(data.getValue());
                }
            }
            budget = budget != null ? budget.add(extBudget) : extBudget;
        }

        // 预算系数
        if (budget != null) {
            budget = budget.multiply(this.getSetting().getCoefficient());
        }
        return budget;
    }

    /**
     * Passes a null period, so no add-up filtering is applied here, even under an add-up setting,
     * unlike getBudget().
     */
    @Override
    public BigDecimal getBudgetOccupation() {
        return getBudgetOccupation(null);
    }

    /**
     * Sums the period-keyed budget occupation values in the window plus the non-ignored ext
     * occupation data. Unlike getBudget, no coefficient is applied. The result is null only when
     * both sources are empty.
     */
    @Override
    public BigDecimal getBudgetOccupation(String period) {
        BigDecimal budget = null;
        Map<String, BigDecimal> occupationValues = this.getBudgetOccupationValues();
        if (! occupationValues.isEmpty()) {
            budget = BigDecimal.ZERO;
            for (Entry<String, BigDecimal> entry:occupationValues.entrySet()) {
                if (isInAddupPeriod(entry.getKey(), period)) {
                    budget = budget.add(entry.getValue());
                }
            }
        }

        // 预算挤占占用
        if (! this.getExtBgOcData().isEmpty()) {
            BigDecimal extBudget = BigDecimal.ZERO;
            for (BgData data: this.getExtBgOcData().values()) {
                //忽略节点不计算累加
                if (! data.isIgnore() && isInAddupPeriod(data, period)) {
                    extBudget = extBudget.add(data.getValue());
                }
            }
            budget = budget != null ? budget.add(extBudget) : extBudget;
        }

        return budget;
    }


    /**
     * 发生额
     * 占用 + 执行 + 实际变更
     * 考虑按月累加
     * @return
     */
    @Override
    public BigDecimal getActual() {
        return getActual(null);
    }

    /**
     * Adds whichever of the three parts are non-null and returns null only when all three are
     * null. Example: occupation 30, execute null and changes -5 give 25.
     */
    public BigDecimal getActual(String period) {
        BigDecimal actual = null;
        BigDecimal occupation = getOccupation(period);
        BigDecimal execute = getExecute(period);
        BigDecimal actualChanges = getActualChanges(period);
        if (occupation != null) {
            actual = BigDecimal.ZERO;
            actual = actual.add(occupation);
        }
        if (execute != null) {
            if (actual == null)
                actual = BigDecimal.ZERO;
            actual = actual.add(execute);
        }
        if (actualChanges != null) {
            if (actual == null)
                actual = BigDecimal.ZERO;
            actual = actual.add(actualChanges);
        }
        return actual;
    }

    /**
     * 占用发生额
     * 考虑按月累加
     * @return
     */
    @Override
    public BigDecimal getOccupation() {
        return getOccupation(null);
    }

    /**
     * Sums the "Occupation" sub-map of the actual values, then adds the ext actual entries whose
     * ChangeType member number is "Occupation". Once extAcData is non-empty, the result becomes at
     * least ZERO even if no entry matches that change type.
     */
    @Override
    public BigDecimal getOccupation(String period) {
        BigDecimal occupation = null;
        Map<String, BigDecimal> occupations = this.getActualValues().get("Occupation");
        if (occupations != null && ! occupations.isEmpty()) {
            occupation = BigDecimal.ZERO;
            for (Entry<String, BigDecimal> entry:occupations.entrySet()) {
                if (isInAddupPeriod(entry.getKey(), period)) {
                    occupation = occupation.add(entry.getValue());
                }
            }
        }

        // 占用挤占金额
        if (! this.getExtAcData().isEmpty()) {
            BigDecimal extOccupation = BigDecimal.ZERO;
            for (BgData data: this.getExtAcData().values()) {
                //忽略节点不计算累加
                if (! data.isIgnore() && isInAddupPeriod(data, period)) {
                    String memberNum = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                    if ("Occupation".equals(memberNum))
                        extOccupation = extOccupation.add(data.getValue());
                }
            }
            occupation = occupation != null ? occupation.add(extOccupation) : extOccupation;
        }

        return occupation;
    }

    /**
     * 实际变更发生额
     * @return
     */
    @Override
    public BigDecimal getActualChanges() {
        return getActualChanges(null);
    }

    /**
     * 实际变更发生额
     * @return
     */
    @Override
    public BigDecimal getActualChanges(String period) {
        BigDecimal actualChanges = null;
        Map<String, BigDecimal> executes = this.getActualValues().get("ActualChanges");
        if (executes != null && ! executes.isEmpty()) {
            actualChanges = BigDecimal.ZERO;
            for (Entry<String, BigDecimal> entry:executes.entrySet()) {
                if (isInAddupPeriod(entry.getKey(), period)) {
                    actualChanges = actualChanges.add(entry.getValue());
                }
            }
        }

        // 实际变更金额
        if (! this.getExtAcData().isEmpty()) {
            BigDecimal extActualChanges = BigDecimal.ZERO;
            for (BgData data: this.getExtAcData().values()) {
                //忽略节点不计算累加
                if (! data.isIgnore() && isInAddupPeriod(data, period)) {
                    String memberNum = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                    if ("ActualChanges".equals(memberNum))
                        extActualChanges = extActualChanges.add(data.getValue());
                }
            }
            actualChanges = actualChanges != null ? actualChanges.add(extActualChanges) : extActualChanges;
        }

        return actualChanges;
    }

    /**
     * 执行发生额
     * 考虑按月累加
     * @return
     */
    @Override
    public BigDecimal getExecute() {
        return getExecute(null);
    }

    /**
     * Sums the "Execute" sub-map and the non-ignored ext actual entries in the window with
     * ChangeType "Execute". As with occupation, a non-empty ext map turns a null result into ZERO.
     */
    @Override
    public BigDecimal getExecute(String period) {
        BigDecimal execute = null;
        Map<String, BigDecimal> executes = this.getActualValues().get("Execute");
        if (executes != null && ! executes.isEmpty()) {
            execute = BigDecimal.ZERO;
            for (Entry<String, BigDecimal> entry:executes.entrySet()) {
                if (isInAddupPeriod(entry.getKey(), period)) {
                    execute = execute.add(entry.getValue());
                }
            }
        }

        // 执行挤占金额
        if (! this.getExtAcData().isEmpty()) {
            String memberNum = null;
            BigDecimal extExecute = BigDecimal.ZERO;
            for (BgData data: this.getExtAcData().values()) {
                //忽略节点不计算累加
                if (! data.isIgnore() && isInAddupPeriod(data, period)) {
                    memberNum = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                    if ("Execute".equals(memberNum))
                        extExecute = extExecute.add(data.getValue());
                }

            }
            execute = execute != null ? execute.add(extExecute) : extExecute;
        }
        return execute;
    }


    /***---------------------其他信息-------------------------***/

    /**
     * 占用参与预算金额
     * @param amount 金额
     */
    @Override
    public void setAmount(BigDecimal amount) {
        this.set("amount", amount);
    }

    /**
     * 占用参与预算金额
     * @return
     */
    @Override
    public BigDecimal getAmount() {
        return this.getBigDecimal("amount");
    }

    /**
     * 执行参与预算金额
     * @return
     */
    @Override
    public BigDecimal getExeAmount() {
        return this.getBigDecimal("exeamount");
    }

    /**
     * 执行参与预算金额
     * @param amount 金额
     */
    @Override
    public void setExeAmount(BigDecimal amount) {
        this.set("exeamount", amount);
    }

    /**
     * 占用参与预算金额
     * @return
     */
    @Override
    public BigDecimal getOccAmount() {
        return this.getBigDecimal("occamount");
    }

    /**
     * 占用参与预算金额
     * @param amount 金额
     */
    @Override
    public void setOccAmount(BigDecimal amount) {
        this.set("occamount", amount);
    }

    /**
     * 设置剩余金额
     * @param balance
     */
    @Override
    public void setBalance(BigDecimal balance) {
        this.set("balance", balance);
    }

    /**
     * 获取剩余金额
     * @return
     */
    @Override
    public BigDecimal getBalance() {
        return this.getBigDecimal("balance");
    }


    /**
     * 调整辅助单据标识，标识点击了确定调整
     * @param flag
     */
    @Override
    public void setAdjustCheckBeyond(boolean flag) {
        this.set("adjustCheckBeyond", flag);
    }

    /**
     * 获取调整确定标识
     * @return
     */
    @Override
    public boolean getAdjustCheckBeyond() {
        return this.getBoolean("adjustCheckBeyond") == null ? false : this.getBoolean("adjustCheckBeyond");
    }


    /**
     * Lazily creates the live period-to-amount map read by getRealBudget. Keys must use the same
     * format as getFullPeriodNumber, either "year_period" or the period number, or add-up
     * filtering never matches them.
     */
    @Override
    public Map<String, BigDecimal> getBudgetValues() {
        Map<String, BigDecimal> budgets = (Map<String, BigDecimal>)this.get("budgets");
        if (budgets == null) {
            budgets = new HashMap<>();
            this.set("budgets", budgets);
        }
        return budgets;
    }

    /**
     * Live map read by getBudgetOccupation and listed by toMap, with keys in the same period
     * format as the budget values.
     */
    @Override
    public Map<String, BigDecimal> getBudgetOccupationValues() {
        Map<String, BigDecimal> occupation = (Map<String, BigDecimal>)this.get("budgetOccupation");
        if (occupation == null) {
            occupation = new HashMap<>();
            this.set("budgetOccupation", occupation);
        }
        return occupation;
    }

    /**
     * Outer keys are change types: "Occupation", "Execute" and "ActualChanges" are the ones read
     * in this class. Inner maps go from period key to amount. Inner maps are not created here, so
     * readers check them for null.
     */
    @Override
    public Map<String, Map<String, BigDecimal>> getActualValues() {
        Map<String, Map<String, BigDecimal>> actuals = (Map<String, Map<String, BigDecimal>>)this.get("actuals");
        if (actuals == null) {
            actuals = new HashMap<>();
            this.set("actuals", actuals);
        }
        return actuals;
    }

    @Override
    public void setSetting(BgControlSetting setting) {
        this.set("setting", setting);
    }

    @Override
    public BgControlSetting getSetting() {
        return (BgControlSetting)this.get("setting");
    }

    /**
     * Lazily created and stored, so callers add settings to the returned list directly.
     */
    @Override
    public List<BgControlSetting> getActParentGroupSetting() {
        List<BgControlSetting> actParentSettings = (List<BgControlSetting>)this.get("actParentSettings");
        if (actParentSettings == null) {
            actParentSettings = new ArrayList<>();
            this.set("actParentSettings", actParentSettings);
        }
        return actParentSettings;
    }

    /**
     * Cached budget-side and actual-side member keys. They are transient, so they are left out
     * when the object is serialized.
     */
    private transient String budgetKey = null;

    private transient String actualKey = null;

    /**
     * The first call for each side fixes the key. Later calls return that cached string even when
     * a different dimension collection is passed or members have changed since.
     */
    @Override
    public String getMemberKey(boolean hasBudget, Collection<Dimension> dimensions) {
        //这里有个bug，需要的key跟key的组成维度有关，但这里写要维度为传入参数要注意
        if (hasBudget) {
            if (budgetKey == null) {
                budgetKey = BgControlUtils.getMemberKey(this, true, false, false, dimensions);
            }
            return budgetKey;
        } else {
            if (actualKey == null) {
                actualKey = BgControlUtils.getMemberKey(this, false, false, false, dimensions);
            }
            return actualKey;
        }
    }

    /**
     * Recomputed on every call. Unlike the two-argument overload, it also lets the caller ignore
     * the period.
     */
    @Override
    public String getMemberKey(boolean hasBudget, boolean ignPeriod, Collection<Dimension> dimensions) {
        return BgControlUtils.getMemberKey(this, hasBudget, false, ignPeriod, dimensions);
    }

    /**
     * Passes a null setting and fresh empty map and list for the extra arguments. Whatever
     * BgControlUtils puts into them is discarded after the call.
     */
    @Override
    public String getBgDataKey(Collection<Dimension> dimensions, IControlParam controlParam, Map<Long, Boolean> hasUserDefinedDimensionMap) {
        return BgControlUtils.getMemberKey(this, true, dimensions, BgDataUtils.getIgnDimNumbers(), null, controlParam,new HashMap<>(16),new ArrayList<>(16),hasUserDefinedDimensionMap);
    }

    /**
     * Passes the caller's collections, so any entries BgControlUtils writes into oboMemberMap or
     * oboDims stay visible to the caller.
     */
    @Override
    public String getBgDataKey(Collection<Dimension> dimensions, BgControlSetting setting, IControlParam controlParam, Map<Long, Set<String>> oboMemberMap, List<Long> oboDims, Map<Long, Boolean> hasUserDefinedDimensionMap) {
        return BgControlUtils.getMemberKey(this, true, dimensions, BgDataUtils.getIgnDimNumbers(), setting, controlParam, oboMemberMap,oboDims,hasUserDefinedDimensionMap);
    }

    /**
     * Actual-side twin of the first getBgDataKey, with the same fresh throwaway collections.
     */
    @Override
    public String getAcDataKey(Collection<Dimension> dimensions, IControlParam controlParam, Map<Long, Boolean> hasUserDefinedDimensionMap) {
        return BgControlUtils.getMemberKey(this, false, dimensions, BgDataUtils.getIgnDimNumbers(), null, controlParam,new HashMap<>(16),new ArrayList<>(16),hasUserDefinedDimensionMap);
    }

    /**
     * Actual-side twin of the setting-aware getBgDataKey, using the caller's collections.
     */
    @Override
    public String getAcDataKey(Collection<Dimension> dimensions, BgControlSetting setting, IControlParam controlParam, Map<Long, Set<String>> oboMemberMap, List<Long> oboDims, Map<Long, Boolean> hasUserDefinedDimensionMap) {
        return BgControlUtils.getMemberKey(this, false, dimensions, BgDataUtils.getIgnDimNumbers(), setting, controlParam,oboMemberMap,oboDims,hasUserDefinedDimensionMap);
    }

    /**
     * Cached control key. Unlike the member keys, it is not transient.
     */
    private String ctrlKey = null;

    /**
     * Built once from the model's full dimension list with the last flag false. The null model or
     * dimension case is reported through ControlException.erorrOther before the key is built.
     */
    @Override
    public String getCtrlKey() {
        if (ctrlKey == null) {
            if (this.getBizModel() == null || this.getBizModel().getDimensions() == null) {
                ControlException.erorrOther("budgetBalance getCtrlKey error. model or dimension is null.");
            }
            ctrlKey = BgControlUtils.getCtrlKey(this, false, this.getBizModel().getDimensions(), false);
        }
        return ctrlKey;
    }

    /**
     * A separate cache for the occupation variant, so getCtrlKey and getCtrlKeyByOcc never share a
     * value.
     */
    private String ctrlKeyByOcc = null;
    @Override
    public String getCtrlKeyByOcc() {
        if (ctrlKeyByOcc == null) {
            if (this.getBizModel() == null || this.getBizModel().getDimensions() == null) {
                ControlException.erorrOther("budgetBalance getCtrlKey error. model or dimension is null.");
            }
            ctrlKeyByOcc = BgControlUtils.getCtrlKey(this, false, this.getBizModel().getDimensions(), true);
        }
        return ctrlKeyByOcc;
    }

    /**
     * A LinkedHashMap keeps the insertion order in the output. The budget member map is read
     * without a null check, so at least one valid budget-side member must have been set before
     * this is called.
     */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> jsonMap = Maps.newLinkedHashMapWithExpectedSize(128);
        jsonMap.put("id", this.getBizId());
        jsonMap.put("number", this.getBizNumber());
        jsonMap.put("bizTime", this.getBizTime());

        // Left as an empty map when no model is set, so the "model" entry is always present.
        Map<String, Object> modelMap = new HashMap<>();
        if (this.getBizModel() != null){
            modelMap.put("id",this.getBizModel().getId());
            modelMap.put("number",this.getBizModel().getNumber());
            modelMap.put("name",this.getBizModel().getName());
            modelMap.put("busmodelid",this.getBizModel().getControlBusModelId());
        }
        jsonMap.put("model",modelMap);
        Map<String, Object> memberMap = null;

        //业务维度成员 填写和控制编码
        Map<String, Member>  members = (Map<String, Member>)this.get(this.getMemberType(true));
        // Each budget-side member becomes a submap keyed by its dimension number. Null members and
        // members without a dimension are skipped.
        for (Member member:members.values()) {
            if (member == null || member.getDimension() == null)
                continue;
            memberMap = new HashMap<>();
            memberMap.put("dimension.number", member.getDimension().getNumber());
            memberMap.put("dimension.name", member.getDimension().getName());
            memberMap.put("dimension.prop", getProp(member.getDimension().getNumber()));

            boolean hasNullMember = hasNoneMember(member.getDimension().getNumber());
            memberMap.put("dimension.none", hasNullMember);

            memberMap.put("number",member.getNumber());
            memberMap.put("name",member.getName());
            Member _member = getReqMember(member.getDimension().getNumber());
            // When the user entered a member for this dimension, number and name show the entered
            // member and bgnumber and bgname show the control member. If the dimension was flagged
            // as having no member, number and name become empty strings instead.
            if (_member != null) {
                if (hasNullMember) {
                    memberMap.put("number","");
                    memberMap.put("name","");
                } else {
                    memberMap.put("number", _member.getNumber());
                    memberMap.put("name", _member.getName());
                }
                memberMap.put("bgnumber",member.getNumber());
                memberMap.put("bgname",member.getName());
            }
            jsonMap.put(member.getDimension().getNumber(),memberMap);
        }

            // 填写预算金额
            jsonMap.put("budget",this.getBudget());
            // Raw per-period budget values, unfiltered and without the coefficient, listed after
            // the filtered and scaled total.
            for (Entry<String, BigDecimal> mapEntry:this.getBudgetValues().entrySet()) {
                jsonMap.put("budget : " + mapEntry.getKey(), mapEntry.getValue());
            }

            //占用发生额
            jsonMap.put("actual",this.getActual());
            // getActual and getOccupation run with a null period here, so these totals cover all
            // periods even under add-up settings.
            jsonMap.put("occupation",this.getOccupation());
            Map<String, BigDecimal> occupationDetail = this.getOccupationDetail();
            for (Entry<String, BigDecimal> mapEntry : occupationDetail.entrySet()) {
                jsonMap.put("occupation : " + mapEntry.getKey(), mapEntry.getValue());
            }

            //执行发生额
            jsonMap.put("execute",this.getExecute());
            Map<String, BigDecimal> executeDetail = this.getExecuteDetail();
            for (Entry<String, BigDecimal> mapEntry : executeDetail.entrySet()) {
                jsonMap.put("execute : " + mapEntry.getKey(), mapEntry.getValue());
            }

            //预算调出调入
            Map<String, BgData> extBgData = getExtBgData();
            for (Entry<String, BgData> mapEntry : extBgData.entrySet()) {
                jsonMap.put("extBg : " + mapEntry.getKey(), mapEntry.getValue().getValue());
            }

            // Uses the same "extBg : " prefix as the ext budget data, so a key present in both
            // maps keeps only the occupation entry's value.
            Map<String, BgData> extOcData = getExtBgOcData();
            for (Entry<String, BgData> mapEntry : extOcData.entrySet()) {
                jsonMap.put("extBg : " + mapEntry.getKey(), mapEntry.getValue().getValue());
            }

            //发生额挤占
            Map<String, BgData> extAcData = getExtAcData();
            for (Entry<String, BgData> mapEntry : extAcData.entrySet()) {
                jsonMap.put("extAc : " + mapEntry.getKey(), mapEntry.getValue().getValue());
            }

            //实际变更
            Map<String, BigDecimal> actualChanges = this.getActualValues().get("ActualChanges");
            // Listed only when the "ActualChanges" sub-map exists and is non-empty.
            if (actualChanges != null && ! actualChanges.isEmpty()) {
                for (Entry<String, BigDecimal> mapEntry:actualChanges.entrySet()) {
                    jsonMap.put("actualChanges : " + mapEntry.getKey(), mapEntry.getValue());
                }
            }
            //预算占用
            Map<String, BigDecimal> budgetOccupationValues = this.getBudgetOccupationValues();
            for (Entry<String, BigDecimal> mapEntry : budgetOccupationValues.entrySet()) {
                jsonMap.put("budgetOccupation : " + mapEntry.getKey(), mapEntry.getValue());
            }

            // Add-up rows also get a marker pair and the set of periods that have actuals.
            if (isAddup()) {
                jsonMap.put("isAddupversion","1.02");
                jsonMap.put("isAddup",true);
                // 已发生的预算期间
                jsonMap.put("hasActualPeriods",this.getHasActualPeriods());
            }

            // 本次占用
            jsonMap.put("amount",this.getAmount());
            // 预计剩余
            jsonMap.put("balance",this.getBalance());

            //控制策略 预算期间分类，控制方案
            if (this.getSetting() != null){
                // Setting details are written only when a setting is present. getPeriodType and
                // getSettingType must be non-null here.
                Map<String ,Object> settingMap = new HashMap<>();
                settingMap.put("periodclassify",this.getSetting().getPeriodType().getNumber());
                settingMap.put("controltype",this.getSetting().getSettingType().getNumber());
                settingMap.put("coefficient",this.getSetting().getCoefficient());
                settingMap.put("isbeyond",this.getSetting().isBeyond());
                settingMap.put("groupNo",this.getSetting().getGroupNo());
                jsonMap.put("setting",settingMap);
            }
            // A null or zero entry sequence is left out of the output.
            if (this.getEntrySeq() != null && this.getEntrySeq() != 0)
                jsonMap.put("entrySeq",this.getEntrySeq());

            return jsonMap;
        }

    // 实际 执行明细
    private Map<String, BigDecimal> getExecuteDetail() {
        Map<String, BigDecimal> executes = this.getActualValues().get("Execute");
        if (executes != null && ! executes.isEmpty()) {
            return executes;
        }
        return new HashMap<>();
    }

    // 实际 占用明细
    private Map<String, BigDecimal> getOccupationDetail() {
        Map<String, BigDecimal> occupations = this.getActualValues().get("Occupation");
        if (occupations != null && ! occupations.isEmpty()) {
            return occupations;
        }
        return new HashMap<>();
    }

    /**
     * A plain field, not a bag property. The setter replaces the reference, so the caller's map
     * becomes the live one.
     */
    private Map<Integer, List<BgControlSetting>> groupRuleMap = new HashMap<>();

    @Override
    public void setGroupRuleMap(Map<Integer, List<BgControlSetting>> groupRuleMap) {
        this.groupRuleMap = groupRuleMap;
    }
    @Override
    public Map<Integer,List<BgControlSetting>> getGroupRuleMap() {
        return groupRuleMap;
    }

    // 预算 挤占 数据
    private Map<String, BgData> extBgData = new HashMap<>();

    /**
     * Live map read by getBudget. Callers populate it directly, and entries marked ignore are
     * skipped when summing.
     */
    @Override
    public Map<String, BgData> getExtBgData() {
        return extBgData;
    }

    /**
     * Ext budget-occupation data, read by getBudgetOccupation and listed by toMap.
     */
    private Map<String, BgData> extBgOcData = new HashMap<>();

    @Override
    public Map<String, BgData> getExtBgOcData() {
        return extBgOcData;
    }

    // 实际 挤占 数据
    private Map<String, BgData> extAcData = new HashMap<>();

    /**
     * One map serves occupation, execute and actual changes. Each getter picks entries by the
     * ChangeType member number of the BgData.
     */
    @Override
    public Map<String, BgData> getExtAcData() {
        return extAcData;
    }

    /**
     * Plain fields outside the property bag. entrySeq is listed in toMap only when it is non-zero.
     */
    private BgControlScheme controlScheme = null;

    private Long entryId;

    private Integer entrySeq;

    @Override
    public void setControlScheme(BgControlScheme controlScheme) {
        this.controlScheme = controlScheme;
    }

    @Override
    public BgControlScheme getControlScheme() {
        return this.controlScheme;
    }

    /**
     * False when no scheme is set. Otherwise it defers to the scheme.
     */
    @Override
    public boolean isOnlyCheck() {
        return this.getControlScheme() != null && this.getControlScheme().isOnlyCheck();
    }

    @Override
    public void setEntryId(Long entryId){
        this.entryId = entryId;
    }

    @Override
    public Long getEntryId(){
        return this.entryId;
    }

    @Override
    public void setEntrySeq(Integer entrySeq){
        this.entrySeq = entrySeq;
    }

    @Override
    public Integer getEntrySeq(){
        return this.entrySeq;
    }

    /**
     * 调整分录金额变化，标识当前是否有变化需要检查
     * @param flag
     */
    @Override
    public void setAdjustCheckFlag(boolean flag) {
        this.set("adjustCheckFlag", flag);
    }

    /**
     * 获取调整金额变化标识
     * @return
     */
    @Override
    public boolean getAdjustCheckFlag() {
        if(this.getBoolean("adjustCheckFlag") == null){
            return false;
        } else {
            return this.getBoolean("adjustCheckFlag");
        }
    }

    /**
     * 调整之后的分录的结余数 最外层的
     * @param adjustCheckBalance
     */
    @Override
    public void setAdjustCheckBalance(BigDecimal adjustCheckBalance) {
        this.set("adjustCheckBalance", adjustCheckBalance);
    }

    /**
     * Returns ZERO, not null, when never set, unlike getBalance and getAddBalance.
     */
    @Override
    public BigDecimal getAdjustCheckBalance() {
        return this.getBigDecimal("adjustCheckBalance") == null ? BigDecimal.ZERO : this.getBigDecimal("adjustCheckBalance");
    }

    /**
     * 调整之后的预算数
     * @param adjustCheckBudget
     */
    @Override
    public void setAdjustCheckBudget(BigDecimal adjustCheckBudget) {
        this.set("adjustCheckBudget", adjustCheckBudget);
    }

    /**
     * Also defaults to ZERO when unset.
     */
    @Override
    public BigDecimal getAdjustCheckBudget() {
        return this.getBigDecimal("adjustCheckBudget") == null ? BigDecimal.ZERO : this.getBigDecimal("adjustCheckBudget");
    }

    /**
     * 调整检查的占用数：占用数 - 预算占用数 + 实际变更数
     * @return
     */
    @Override
    public BigDecimal getAdjustCheckOccupation(){
        BigDecimal adjustCheckOccupation = null;
        BigDecimal occupation = getOccupation();
        BigDecimal budgetOccupation = getBudgetOccupation();
        BigDecimal actualChanges = getActualChanges();

        if (occupation != null) {
            adjustCheckOccupation = BigDecimal.ZERO;
            adjustCheckOccupation = adjustCheckOccupation.add(occupation);
        }
        //预算占用取反后累加
        if (budgetOccupation != null) {
            if (adjustCheckOccupation == null)
                adjustCheckOccupation = BigDecimal.ZERO;
            adjustCheckOccupation = adjustCheckOccupation.add(budgetOccupation.negate());
        }
        if (actualChanges != null) {
            if (adjustCheckOccupation == null)
                adjustCheckOccupation = BigDecimal.ZERO;
            adjustCheckOccupation = adjustCheckOccupation.add(actualChanges);
        }
        return adjustCheckOccupation;
    }

    /**
     * 调整检查的预算占用
     * 考虑按月累加
     * @return
     */
    @Override
    public BigDecimal getAdjustCheckBudgetOccupation() {
        // Null period, so every adjust-check occupation entry counts.
        return getAdjustCheckBudgetOccupation(null);
    }

    /**
     * Same summation as getBudgetOccupation, but over the adjust-check occupation map and the
     * adjust-check ext data.
     */
    public BigDecimal getAdjustCheckBudgetOccupation(String period) {
        BigDecimal budget = null;
        Map<String, BigDecimal> adjustCheckBudgetOccupationValues = this.getAdjustCheckBudgetOccupationValues();
        if (! adjustCheckBudgetOccupationValues.isEmpty()) {
            budget = BigDecimal.ZERO;
            for (Entry<String, BigDecimal> entry:adjustCheckBudgetOccupationValues.entrySet()) {
                if (isInAddupPeriod(entry.getKey(), period)) {
                    budget = budget.add(entry.getValue());
                }
            }
        }

        // 占用挤占金额
        if (! this.getExtAdjustCheckBgOcData().isEmpty()) {
            BigDecimal extAdjustCheckBudget = BigDecimal.ZERO;
            for (BgData data: this.getExtAdjustCheckBgOcData().values()) {
                //忽略节点不计算累加
                if (! data.isIgnore() && isInAddupPeriod(data, period)) {
                    extAdjustCheckBudget = extAdjustCheckBudget.add(data.getValue());
                }
            }
            budget = budget != null ? budget.add(extAdjustCheckBudget) : extAdjustCheckBudget;
        }

        return budget;
    }

    /**
     * Stored under "adjustcheckbudgetOccupation", a different property from "budgetOccupation", so
     * adjust-check values never mix with ordinary budget occupation.
     */
    @Override
    public Map<String, BigDecimal> getAdjustCheckBudgetOccupationValues() {
        Map<String, BigDecimal> adjustCheckBudgetOccupation = (Map<String, BigDecimal>)this.get("adjustcheckbudgetOccupation");
        if (adjustCheckBudgetOccupation == null) {
            adjustCheckBudgetOccupation = new HashMap<>(16);
            this.set("adjustcheckbudgetOccupation", adjustCheckBudgetOccupation);
        }
        return adjustCheckBudgetOccupation;
    }

    /**
     * Ext data read only by getAdjustCheckBudgetOccupation. Entries marked ignore are skipped
     * there.
     */
    private Map<String, BgData> extAdjustCheckBgOcData = new HashMap<>();

    @Override
    public Map<String, BgData> getExtAdjustCheckBgOcData() {
        return extAdjustCheckBgOcData;
    }

    /**
     * 累加以前实际结余
     * @param addBalance
     */
    @Override
    public void setAddBalance(BigDecimal addBalance){
        this.set("addBalance", addBalance);
    }

    @Override
    public BigDecimal getAddBalance(){
        return this.getBigDecimal("addBalance");
    }

    /**
     * 是累加控制
     * @return
     */
    @Override
    public boolean isAddup() {
        if (this.getSetting() == null)
            return false;
        return
                BgControlSettingTypeEnum.HALFYEAR_ADDUP == this.getSetting().getSettingType()
                        || BgControlSettingTypeEnum.MONTH_ADDUP == this.getSetting().getSettingType()
                        || BgControlSettingTypeEnum.MONTH_HALFYEAR_ADDUP == this.getSetting().getSettingType()
                        || BgControlSettingTypeEnum.MONTH_MODEL_ADDUP == this.getSetting().getSettingType()
                        || BgControlSettingTypeEnum.MONTH_QUARTER_ADDUP == this.getSetting().getSettingType()
                        || BgControlSettingTypeEnum.QUARTER_ADDUP == this.getSetting().getSettingType()
                        || BgControlSettingTypeEnum.QUARTER_HALFYEAR_ADDUP == this.getSetting().getSettingType()
                        || BgControlSettingTypeEnum.QUARTER_MODEL_ADDUP == this.getSetting().getSettingType()
                        || BgControlSettingTypeEnum.YEAR_MODEL_ADDIP == this.getSetting().getSettingType()
                ;
    }

    /**
     * 已发生的预算期间.
     */
    @Override
    public Set<String> getHasActualPeriods() {
        Set<String> hasActualPeriods = (Set<String>)this.get("hasActualPeriods");
        if (hasActualPeriods == null) {
            hasActualPeriods = new HashSet<>();
            String period = this.getFullPeriodNumber(false);
            if (period != null)
                hasActualPeriods.add(period);
            this.set("hasActualPeriods", hasActualPeriods);
        }
        return hasActualPeriods;
    }

    /**
     * 设置是否模型化
     * @param isEbByModel
     */
    @Override
    public void setEbByModel(boolean isEbByModel) {
        this.set("isEbByModel", isEbByModel);
    }

    /**
     * 模型化还是老版本  true 模型化 false 老版本
     * @return
     */
    @Override
    public boolean isEbByModel() {
        return this.getBoolean("isEbByModel") == null ? false : this.getBoolean("isEbByModel");
    }

    /**
     * 调整分录金额
     * @param adjustCheckAmount
     */
    @Override
    public void setAdjustCheckAmount(BigDecimal adjustCheckAmount) {
        this.set("adjustCheckAmount", adjustCheckAmount);
    }

    @Override
    public BigDecimal getAdjustCheckAmount() {
        return this.getBigDecimal("adjustCheckAmount") == null ? BigDecimal.ZERO : this.getBigDecimal("adjustCheckAmount");
    }

    /**
     * 不采用默认策略
     * @param adjustCheckNoDefaultSetting
     */
    @Override
    public void setAdjustCheckNoDefaultSetting(boolean adjustCheckNoDefaultSetting){
        this.set("adjustCheckNoDefaultSetting", adjustCheckNoDefaultSetting);
    }

    /**
     * An absent flag reads as false.
     */
    @Override
    public boolean getAdjustCheckNoDefaultSetting(){
        if(this.getBoolean("adjustCheckNoDefaultSetting") == null){
            return false;
        }else {
            return this.getBoolean("adjustCheckNoDefaultSetting");
        }
    }

    /**
     * 是月度累加控制
     * @return
     */
    @Override
    public boolean isMonthAddUp() {
        if (this.getSetting() == null)
            return false;
        BgControlSettingTypeEnum settingType = this.getSetting().getSettingType();
        return BgControlSettingTypeEnum.MONTH_ADDUP == settingType
                || BgControlSettingTypeEnum.MONTH_HALFYEAR_ADDUP == settingType
                || BgControlSettingTypeEnum.MONTH_MODEL_ADDUP == settingType
                || BgControlSettingTypeEnum.MONTH_QUARTER_ADDUP == settingType;
    }


    /**
     * Plain boolean fields, default false and independent of the property bag. Nothing else in
     * this class reads them.
     */
    private boolean isCheckPermission = false;

    @Override
    public boolean isCheckPermission() {
        return isCheckPermission;
    }

    @Override
    public void setCheckPermission(boolean isCheckPermission) {
        this.isCheckPermission = isCheckPermission;
    }

    private boolean isExeMatch = false;

    @Override
    public boolean isExeMatch() {
        return isExeMatch;
    }

    @Override
    public void setExeMatch(boolean isExeMatch) {
        this.isExeMatch = isExeMatch;
    }

    private boolean isOccMatch = false;

    @Override
    public boolean isOccMatch() {
        return isOccMatch;
    }

    @Override
    public void setOccMatch(boolean isOccMatch) {
        this.isOccMatch = isOccMatch;
    }

    /**
     * 标识预算剩余和预算占用查询
     * @param queryBalanceAndBudOccFlag
     */
    @Override
    public void setQueryBalanceAndBudOccFlag(boolean queryBalanceAndBudOccFlag) {
        this.set("queryBalanceAndBudOccFlag", queryBalanceAndBudOccFlag);
    }

    @Override
    public boolean getQueryBalanceAndBudOccFlag() {
        // Missing value is treated as false.
        if(this.getBoolean("queryBalanceAndBudOccFlag") == null){
            return false;
        }else {
            return this.getBoolean("queryBalanceAndBudOccFlag");
        }
    }

    @Override
    public void setAdjustCheckTotalFlag(boolean adjustCheckTotalFlag) {
        this.set("adjustCheckTotalFlag", adjustCheckTotalFlag);
    }

    @Override
    public boolean getAdjustCheckTotalFlag() {
        // Missing value is treated as false.
        if(this.getBoolean("adjustCheckTotalFlag") == null){
            return false;
        }else {
            return this.getBoolean("adjustCheckTotalFlag");
        }
    }

    /**
     * Off by default. When on, each add-up period check in isInAddupPeriod writes a log line
     * through the stats object.
     */
    private boolean isNeedLog = false;
    //是否需要打印控制日志
    @Override
    public void setNeedLog(boolean isNeedLog) {
        this.isNeedLog = isNeedLog;
    }
    @Override
    public boolean isNeedLog() {
        return this.isNeedLog;
    }

    /**
     * 查询时使用了用户自定义维度的维度集合
     */
    private Set<String> queryUserDefDims = Sets.newHashSet();

    /**
     * Returns the live set, initially empty, for callers to add the dimension numbers they query
     * with.
     */
    @Override
    public Set<String> getQueryUserDefDims() {
        return queryUserDefDims;
    }
}
