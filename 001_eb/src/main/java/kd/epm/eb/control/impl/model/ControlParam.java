/*
 * Works out, for one budget control line, whether an amount goes over the remaining budget, and
 * records the results on the object. Most values are kept in the inherited property map through
 * set/get, while a few flags and cached keys are plain fields. The public calc either runs one
 * pass with no period, or, for cumulative control, gathers the later periods that have activity
 * and runs the period-level calc once for each of them. The first pass resets the balance and the
 * flags, and later passes may only lower the balance or turn a beyond flag on. Member keys and
 * group keys built from the members are used to look up override amounts in the merge and group
 * maps.
 */
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BalanceCheckUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 控制参数实体类 相关属性值基于当前控制数据行，相关预算余额基于最早一期
 *
 */
public class ControlParam extends BudgetBalance implements IControlParam {

    private static final Log log = LogFactory.getLog(ControlParam.class);

    private static final long serialVersionUID = 6188191896411022470L;

    /**
     * The cached budget and actual keys are built from the members, so any member change must drop
     * them or later lookups would use a stale key.
     */
    @Override
    protected void setMember(String propertyName, Member member) {
        super.setMember(propertyName, member);
        budgetKeyTrue = null;
        budgetKeyFalse = null;
        actualKey = null;
    }

    @Override
    public void setProps(Map<String, String> props) {
        // The props map and the other values below are stored in the inherited property map under
        // fixed names rather than in fields.
        this.set("props", props);
    }

    @Override
    public Map<String, String> getProps() {
        return (Map<String, String>)this.get("props");
    }

    @Override
    public void setPropValueMap(Map<String, Object> propValueMap) {
        this.set("propValueMap", propValueMap);
    }

    @Override
    public Map<String, Object> getPropValueMap() {
        return (Map<String, Object>)this.get("propValueMap");
    }

    @Override
    public void setApplyField(String applyField) {
        this.set("applyField", applyField);
    }

    @Override
    public String getApplyField() {
        return this.getString("applyField");
    }

    @Override
    public void setControlType(ControlTypeEnum controlType) {
        // Only the enum's number is stored, and getControlType turns it back into the enum through
        // valueOfNumber.
        this.set("controlType", controlType.getNumber());
    }

    @Override
    public ControlTypeEnum getControlType() {
        return ControlTypeEnum.valueOfNumber(this.getString("controlType"));
    }

    @Override
    public void setAmend(BigDecimal amend) {
        this.set("amend", amend);
    }

    @Override
    public BigDecimal getAmend() {
        return this.getBigDecimal("amend");
    }

    @Override
    public BigDecimal getOccValue() {
        // The occupation value is the same stored amount that the inherited getAmount returns, not
        // a separate property.
        return this.getAmount();
    }

    @Override
    public void setBgMemberJson(String bgMemberJson) {
        this.set("bgMemberJson", bgMemberJson);
    }

    @Override
    public String getBgMemberJson() {
        // Callers get an empty string instead of null when no member JSON was set.
        String json = this.getString("bgMemberJson");
        return json == null ? "" : json;
    }

    @SuppressWarnings("unused")
    @Override
    public void calc(Map<String, BigDecimal> mergeAmends, Map<String, BigDecimal> groupAmends, Map<Long, Set<String>> oboMemberStringMap, List<Long> oboDimIds, Set<String> hasOccMemberKeys) {
        // Marks the next period-level pass as the first, so it overwrites the balance and resets
        // the flags instead of comparing against values from an earlier run.
        isFirstPeriod = true;
        String budOccPeriod = null;
        //精细到期间的控制
        try {
            // Without cumulative control the period-level calc runs once with a null period, so
            // the budget, occupation and actual values are read without a period filter.
            if (!this.isAddup()) {
                this.calc(mergeAmends, groupAmends, null,oboMemberStringMap,oboDimIds,hasOccMemberKeys);
            } else {
                // Periods are collected into the has-actual set from the merge amends, then from
                // the group amends, then from the stored budget, occupation and actual data.
                this.calcHasPeriods(BalanceCheckUtils.calcHasPeriodAmends(this, mergeAmends));
                this.calcHasPeriods(BalanceCheckUtils.calcHasPeriodAmendsGroup(this, groupAmends));
                // 如果是累计控制到月 需要计算哪些月份存在执行业务（是标记了调整校验的数据归属期间）
                calcHasPeriods();

                // Each collected period gets its own pass, and only the first pass has
                // isFirstPeriod set, so the balance ends as the smallest one seen and the beyond
                // flags build up.
                for(String period : this.getHasActualPeriods()) {

                    calc(mergeAmends, groupAmends, period,oboMemberStringMap,oboDimIds,hasOccMemberKeys);
                    isFirstPeriod=false;
                }
            }
        } finally {
            // Runs even if a pass throws, so isFirstPeriod never stays true for a later call to
            // isFirstPeriod().
            isFirstPeriod=false;
        }

        // In an EB-by-model model the period key is year number + "_" + period number, and
        // otherwise it is the budget period number alone, matching the keys used by
        // isContainPeriod.
        if (getBizModel().isEBByModel()){
            budOccPeriod=getYear(true).getNumber()+"_"+getPeriod(true).getNumber();
        }else {
            budOccPeriod =  this.getPeriod(true).getNumber();
        }
        BgControlLogUtils.info(stats,true," calc end getBalance() = " + getBalance()+" getMemberKeyByBudget() = "+this.getMemberKeyByBudget() + " budOccPeriod = "+budOccPeriod );
        // The adjust-check occupation is taken off here only on the period-less path, because the
        // period-level calc already takes it off from budgetOccupation when a period is given.
        if (this.getQueryBalanceAndBudOccFlag() && !this.isAddup()) {

            BigDecimal adjustCheckBudgetOccupation = this.getAdjustCheckBudgetOccupation(budOccPeriod);
            if (adjustCheckBudgetOccupation == null) {
                adjustCheckBudgetOccupation = BigDecimal.ZERO;
            }
            // Adding the negated value lowers the balance, so a balance of 50 with an adjust-check
            // occupation of 5 becomes 45.
            setBalance(getBalance().add(adjustCheckBudgetOccupation.negate()));
            BgControlLogUtils.info(stats,true," QueryBalanceAndBudOcc end getBalance() = " + getBalance()+" adjustCheckBudgetOccupation = "+adjustCheckBudgetOccupation + getMemberKeyByBudget() + " budOccPeriod = "+budOccPeriod );
        }
    }

    @Override
    public void calcHasPeriods() {
        calcHasPeriods(this.getBudgetOccupationValues());
        Map<String, Map<String, BigDecimal>> actualValues = this.getActualValues();

        for (Map<String, BigDecimal> subActualValue : actualValues.values()) {
            calcHasPeriods(subActualValue);
        }
        //有期末余额的数据需要单独处理
        calcHasPeriodsExt(getExtBgOcData());
        calcHasPeriodsExt(getExtAcData());
        calcHasPeriodsBgData(getExtBgData());
        //非累计预算数据处理
        calcHasPeriodsBg(getBudgetValues());
    }

    /**
     * Takes keys of the plain budget map whose value is below zero and whose key sorts after the
     * current full period number; the order is plain string order.
     */
    private void calcHasPeriodsBg(Map<String, BigDecimal> budgetValues){
        if (budgetValues == null || budgetValues.isEmpty()) {
            return;
        }
        String periodmember = this.getFullPeriodNumber(true);
        String period=null;
        for(Map.Entry<String, BigDecimal> entry :budgetValues.entrySet()){
            period=entry.getKey();
            BigDecimal value = entry.getValue();
            // Both checks are needed, so a negative budget in the current or an earlier period, or
            // a positive one in a later period, adds nothing.
            if (value.compareTo(BigDecimal.ZERO) < 0 && periodmember.compareTo(period) < 0) {
                this.getHasActualPeriods().add(period);
            }
        }
    }

    /**
     * Same rule as for plain budget values, but it skips BgData entries marked ignore and builds
     * each period key with the model type, as year_period in EB-by-model.
     */
    private void calcHasPeriodsBgData(Map<String, BgData> extBgData) {
        if (extBgData == null || extBgData.isEmpty()) {
            return;
        }
        String periodmember = this.getFullPeriodNumber(true);
        String period=null;
        BigDecimal value=null;
        for (BgData data : extBgData.values()) {
            if(data.isIgnore()){
                continue;
            }
            // In an EB-by-model model this key is year_period, so it compares with the full period
            // number as one combined string.
            period = data.getPeriodKey(this.getBizModel().isEBByModel());
            value = data.getValue();
            if (value.compareTo(BigDecimal.ZERO) < 0 && periodmember.compareTo(period) < 0) {
                this.getHasActualPeriods().add(period);
            }
        }
    }

    /**
     * Periods of extended occupation and actual data count whatever their amount, as long as they
     * sort after the full period number and are among the AC periods.
     */
    private void calcHasPeriodsExt(Map<String, BgData> extData) {
        if (extData == null || extData.isEmpty()) {
            return;
        }
        String periodmember = this.getFullPeriodNumber(false);
        for (BgData data : extData.values()) {
            if(data.isIgnore()){
                continue;
            }
            String period = data.getPeriodKey(this.getBizModel().isEBByModel());
            // Unlike the budget helpers this one compares with getFullPeriodNumber(false) and also
            // requires the period to be listed in getAcPeriod().
            if (periodmember.compareTo(period) < 0 && isContainPeriod(this.getBizModel().isEBByModel(), period)) {
                this.getHasActualPeriods().add(period);
            }
        }
    }

    private void calcHasPeriods(Map<String, BigDecimal> periodValues) {
        // Returns quietly when either the map or the full period number is null, so no period is
        // added.
        String periodmember = this.getFullPeriodNumber(false);
        if (periodValues == null || periodmember == null) {
            return;
        }
        for (String period : periodValues.keySet()) {
            // A period counts only if it sorts after the current period and is one of the AC
            // periods; any value, including zero, is enough.
            if (periodmember.compareTo(period) < 0 && isContainPeriod(this.getBizModel().isEBByModel(), period)) {
                this.getHasActualPeriods().add(period);
            }
        }
    }

    /**
     * Each AC period entry is read as a list whose index 0 is the year and index 1 the period, so
     * EB-by-model matches "year_period" and other models match the period alone.
     */
    private Boolean isContainPeriod(Boolean isEb,String period){
        if (isEb) {
            return this.getAcPeriod().stream().anyMatch(k-> period.equals(String.join("_",k.get(0),k.get(1))));
        }else{
            return this.getAcPeriod().stream().anyMatch(k-> period.equals(k.get(1)));
        }
    }


    /**
     * True only during the first period-level pass of the public calc, and the finally block
     * clears it again.
     */
    private boolean isFirstPeriod=false;

    public boolean isFirstPeriod() {
        return isFirstPeriod;
    }

    /**
     * 根据金额进行实际计算，计算结果分别记录在对应字段
     * @param mergeAmends   调整校验余额
     * @param groupAmends   范围控制合并余额
     * @param period        当前循环的期间
     * @param oboMemberNumberMap   受控参数成员
     * @param oboDims       受控纬度
     * @param hasOccMemberKeys  受控的占用维度
     */
    public void calc(Map<String, BigDecimal> mergeAmends, Map<String, BigDecimal> groupAmends, String period, Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims, Set<String> hasOccMemberKeys) {

        // With a null period these getters return the period-less values, and any null result is
        // treated as zero below.
        BigDecimal budget = this.getBudget(period);
        BigDecimal budgetOccupation = this.getBudgetOccupation(period);
        BigDecimal actual = this.getActual(period);
        BigDecimal _amend;

        if (budget == null) {
            budget = BigDecimal.ZERO;
        }
        if (budgetOccupation == null) {
            budgetOccupation = BigDecimal.ZERO;
        }
        if (actual == null) {
            actual = BigDecimal.ZERO;
        }
        // A missing amend is stored back as zero, so the value stays non-null on the object for
        // later reads as well as for this pass.
        if (this.getAmend() == null) {
            this.setAmend(BigDecimal.ZERO);
        }
        if (getAdjustCheckAmend() == null) {
            setAdjustCheckAmend(BigDecimal.ZERO);
        }

        // When balance and budget occupation are queried together, the adjust-check occupation for
        // this period is taken out of the occupation before the balance is computed.
        if (this.getQueryBalanceAndBudOccFlag() && period != null) {
            BigDecimal adjustCheckBudgetOccupation = this.getAdjustCheckBudgetOccupation(period);
            if (adjustCheckBudgetOccupation == null) {
                adjustCheckBudgetOccupation = BigDecimal.ZERO;
            }
            budgetOccupation = budgetOccupation.subtract(adjustCheckBudgetOccupation);
        }

        // Picks the starting amount to check; the merge and group maps below may replace it, and a
        // later entry wins over an earlier one.
        if (getAdjustCheckFlag()) {
            _amend = getAdjustCheckAmend();
        } else {
            _amend = getAmend();
        }

        // 调整校验+控制到月，如果有后续期间的执行类业务，则校验值按照覆盖的方式更新后续期间的余额。
        String dataKey = getMemberKeyByBudget();
        // hasOcc records whether any key that gives the amount is in the occupied set; it later
        // decides, through isCheckNegative, whether negative amounts are checked too.
        boolean hasOcc = hasOccMemberKeys != null && hasOccMemberKeys.contains(dataKey);
        if (mergeAmends != null && mergeAmends.containsKey(dataKey)) {
            _amend = mergeAmends.get(dataKey);
        }
        String periodDimNumber = null;
        // The period dimension prefix in member keys differs by model type, so the key rewrite
        // below needs to know it.
        if (getBizModel().isEBByModel()){
            periodDimNumber = SysDimensionEnum.Period.getNumber() + "_";
        }else{
            periodDimNumber=SysDimensionEnum.BudgetPeriod.getNumber() + "_";
        }
        if (!getAdjustCheckFlag() && getPeriod(true) != null) {
            // Replaces this line's own period member in the key with the loop period, so an amend
            // stored for a later period is found while checking that period.
            String _dataKey = dataKey.replaceFirst(periodDimNumber+ getPeriod(true).getNumber() , periodDimNumber + period);
            if (mergeAmends != null && mergeAmends.containsKey(_dataKey)) {
                _amend = mergeAmends.get(_dataKey);
                hasOcc = hasOcc || (hasOccMemberKeys != null && hasOccMemberKeys.contains(_dataKey));
            }
        }
        // 范围控制的时候，公式取的是合并余额。
        if (groupAmends != null) {
            // Tries the group key for this period first, then falls back to the key without a
            // period, so a group amend stored with no period still applies during a cumulative
            // pass.
            String groupNoKey = this.getGroupKey(this,oboMemberNumberMap,oboDims,period);
            if (!groupAmends.containsKey(groupNoKey) && StringUtils.isNotEmpty(period)){
                groupNoKey = this.getGroupKey(this,oboMemberNumberMap,oboDims,null);
            }
            if (groupAmends.containsKey(groupNoKey)) {
                _amend = groupAmends.get(groupNoKey);
                hasOcc = hasOcc || (hasOccMemberKeys != null && hasOccMemberKeys.contains(groupNoKey));
            }
        }

        // In adjust check the amount is negated, so the comparisons against the balance below
        // treat a reduction as the amount to check.
        if (getAdjustCheckFlag()) {
            _amend = _amend.negate();
        }

        // Balance is budget minus actual plus occupation; for example budget 100, actual 30 and
        // occupation -20 give 100 - 30 - 20 = 50.
        BigDecimal balance = budget.subtract(actual).subtract(budgetOccupation.negate());

        // When a precision is set, the balance is rounded half-up before any comparison, so 50.125
        // at precision 2 becomes 50.13.
        if (getBalanceCheckPrecision() != null) {
            BgControlLogUtils.info(stats,true," before balanceCheckPrecision balance = " + balance);
            balance = balance.setScale(getBalanceCheckPrecision(), RoundingMode.HALF_UP);
            BgControlLogUtils.info(stats,true," after balanceCheckPrecision balance = " + balance);
        }

        // Keeps the smallest balance over all periods, and the overrun is only updated when this
        // pass sets the balance; for example with balances 50 then 40 and an amend of 60, the
        // overrun goes from 10 to 20.
        if (isFirstPeriod || getBalance().compareTo(balance) > 0) {
            setBalance(balance);
            BigDecimal curBeyondBalance = _amend.subtract(balance);
            if(curBeyondBalance.compareTo(getBeyondBalanceValue())>0){
                setBeyondBalanceValue(curBeyondBalance);
            }
        }

        // The first pass first sets beyond-budget to true and then settles it below, so the flag
        // never carries over from an earlier call; later passes only ever set it to true.
        if (isFirstPeriod) {
            setBeyondBudget(true);
        }
        // A positive amend above this period's balance counts as going over; a zero or negative
        // amend does so only when isCheckNegative is true. For example, an amend of -10 against a
        // balance of -20 counts only in that case.
        if ((isCheckNegative(hasOcc) || _amend.compareTo(BigDecimal.ZERO) > 0) && _amend.compareTo(balance) > 0) {
            String periodNumber = getPeriod(true).getNumber();

            BgControlLogUtils.info(stats,true," setBeyondBudget _amend = " + _amend + " getBalance() = " + getBalance() + " balance = " + balance + " period = "+ period +" periodNumber = "+periodNumber);
            setBeyondBudget(true);
            BigDecimal curBeyondBalance = _amend.subtract(balance);
            if(curBeyondBalance.compareTo(getBeyondBalanceValue())>0){
                setBeyondBalanceValue(curBeyondBalance);
            }
        } else if (isFirstPeriod) {
            setBeyondBudget(false);
        }

        // The warning is reset only on the first pass, so a warning raised in any period stays
        // set.
        if (isFirstPeriod) {
            setBeyondWarning(false);
        }

        // Unlike the beyond-budget test, this compares with the stored balance, which after
        // several passes is the smallest one seen so far.
        if (getSetting() != null && getSetting().isBeyond() && _amend.compareTo(getBalance()) > 0) {
            setBeyondWarning(true);
        }
        // The rest of the method runs only in adjust-check mode and decides whether the adjusted
        // budget itself goes below zero.
        if (getAdjustCheckFlag()) {
            // With no default setting the adjust-check beyond flag is cleared and the method ends
            // here.
            if (getAdjustCheckNoDefaultSetting()) {
                setAdjustCheckBeyond(false);
                return;
            }
            // A zero or positive adjust-check amount cannot reduce the budget, so it is never
            // flagged as beyond.
            if (getAdjustCheckAmount().compareTo(BigDecimal.ZERO) >= 0) {
                setAdjustCheckBeyond(false);
            } else {
                // The total adjusted budget uses the period-less budget and is only stored on the
                // pass for this line's own period, or on the single period-less pass.
                BigDecimal allBudget = getBudget() == null ? BigDecimal.ZERO : getBudget() ;
                if (period != null) {
                    String controlParPeriodNumber;
                    if (getBizModel().isEBByModel()){
                        controlParPeriodNumber=getYear(true).getNumber()+"_"+getPeriod(true).getNumber();
                    }else{
                        controlParPeriodNumber=getPeriod(true).getNumber();
                    }
                    if (period.equals(controlParPeriodNumber)) {
                        setAdjustCheckBudget(allBudget.subtract(_amend));
                    }
                } else {
                    setAdjustCheckBudget(allBudget.subtract(_amend));
                }
                BgControlLogUtils.info(stats, true, " setAdjustCheckBudget _amend = " + _amend
                        + " getBudget() = "+allBudget+" getBudget(period) = " + getBudget(period)
                        + " getAdjustCheckBudget() = " + getAdjustCheckBudget()
                        + " period = " + period);
                // This occupation is only used in the period-level adjusted balance; the
                // period-less balance in the public calc applies it separately.
                BigDecimal adjustCheckBudgetOccupation = this.getAdjustCheckBudgetOccupation(period);
                if (adjustCheckBudgetOccupation == null) {
                    adjustCheckBudgetOccupation = BigDecimal.ZERO;
                }

                // The adjusted balance starts from this period's budget minus the amend, not from
                // the total budget set above.
                BigDecimal adjustCheckBudget = budget.subtract(_amend);
                // For example budget 100, amend 40, actual 30, occupation -20 and adjust-check
                // occupation 5 give 60 - 30 - 20 - 5 = 5.
                BigDecimal adjustCheckBalance = adjustCheckBudget.subtract(actual).subtract(budgetOccupation.negate()).add(adjustCheckBudgetOccupation.negate());
                BgControlLogUtils.info(stats,true," adjustCheckBalanceCalc _amend = "+ _amend + " budget = " + budget + " adjustCheckBudget = "+adjustCheckBudget  + " actual = " + actual + " budgetOccupation = "+budgetOccupation.negate()+" adjustCheckBudgetOccupation = "+adjustCheckBudgetOccupation.negate()+ " adjustCheckBalance = "+adjustCheckBalance+" period = "+period+" dataKey "+dataKey);
                if (getBalanceCheckPrecision() != null) {
                    BgControlLogUtils.info(stats,true," before balanceCheckPrecision adjustCheckBalance = " + adjustCheckBalance);
                    adjustCheckBalance = adjustCheckBalance.setScale(getBalanceCheckPrecision(), RoundingMode.HALF_UP);
                    BgControlLogUtils.info(stats,true," after balanceCheckPrecision adjustCheckBalance = " + adjustCheckBalance);
                }
                // As with the main balance, the smallest adjusted balance over the periods is
                // kept, and the first pass overwrites it.
                if (isFirstPeriod || getAdjustCheckBalance().compareTo(adjustCheckBalance) > 0) {
                    setAdjustCheckBalance(adjustCheckBalance);
                }
                // The first pass sets the flag to true and clears it again if its own balance is
                // not negative; a negative adjusted balance in any pass sets it to true and it
                // stays so.
                if(isFirstPeriod) {
                    setAdjustCheckBeyond(true);
                }
                if (adjustCheckBalance.compareTo(BigDecimal.ZERO) >= 0){
                    if(isFirstPeriod) {
                        setAdjustCheckBeyond(false);
                    }
                } else {
                    BgControlLogUtils.info(stats,true," setAdjustCheckBeyond _amend = " + _amend + " getAdjustCheckBalance() = " + getAdjustCheckBalance()+ " adjustCheckBalance = "+ adjustCheckBalance + " period = " + period);
                    setAdjustCheckBeyond(true);
                }
            }
        }
    }

    /**
     * 是否超预算
     *
     * @param isBeyondBudget
     */
    @Override
    public void setBeyondBudget(boolean isBeyondBudget) {
        // Stored in the property map, and calc rewrites it on every first pass.
        this.set("isBeyondBudget", isBeyondBudget);

    }

    /**
     * 是否超预算
     *
     * @return
     */
    @Override
    public boolean isBeyondBudget() {
        return this.getBoolean("isBeyondBudget");
    }

    /**
     * 重分类的表体数据的类型（原表头 预算类型?）和范围控制的事前添加数据 预算类型如果为 不占用加上 范围控制 设置为true
     * 范围控制事前分录添加并且关联了单据 设置为false
     * @param isFreeType
     */
    @Override
    public void setFreeType(boolean isFreeType) {
        this.set("isFreeType", isFreeType);
    }

    /**
     * 重分类外报销（重分类）
     * 返回true 不占用（无法进行单据回写 无缓存数据 有分配数据）类型的数据. 有占用类型未和单据关联的数据. 无占用的且无单据关联的分录
     * 返回false有占用并且关联了单据的数据
     * @return
     */
    @Override
    public boolean isFreeType() {
        // A missing value reads as false, so the null case is safe for callers.
        Boolean isFreeType = this.getBoolean("isFreeType");
        return isFreeType != null && isFreeType;
    }

    /**
     * 是否超预算提醒
     *
     * @param isBeyondWarning
     */
    @Override
    public void setBeyondWarning(boolean isBeyondWarning) {
        this.set("isBeyondWarning", isBeyondWarning);
    }

    /**
     * 是否超预算提醒
     *
     * @return
     */
    @Override
    public boolean isBeyondWarning() {
        return this.getBoolean("isBeyondWarning");
    }

    /**
     * Kept as a plain field rather than in the property map, and isOccupation reads it as well.
     */
    private boolean isWriteOffs=false;

    /**
     * 是否核销
     * @param isWriteOffs
     */
    @Override
    public void setWriteOffs(boolean isWriteOffs) {
        this.isWriteOffs=isWriteOffs;
    }

    /**
     * 是否核销
     * 当事前核销时，重分类之后的分录不再占用任何预算，
     * @return
     */
    @Override
    public boolean isWriteOffs() {
        return this.isWriteOffs;
    }

    /**
     * Cached keys for ignChangeType true and false; setMember resets both to null.
     */
    private String budgetKeyTrue=null;
    private String budgetKeyFalse=null;

    /**
     * 根据预算参数得到 数据方案字段 中取出的成员key
     * @param ignChangeType 是否忽略变动类型
     * @return 拼装的key值  维度标识_成员编码@维度标识_成员编码...
     */
    @Override
    public String getMemberKeyByBudget(boolean ignChangeType) {
        // Each flag value has its own cache, so the key is only built once per flag until the
        // members change.
        if (ignChangeType) {
            if (budgetKeyTrue == null) {
                budgetKeyTrue = BgControlUtils.getMemberKey(this, true, ignChangeType, false, this.getBizModel().getDimensions());
            }
            return budgetKeyTrue;
        } else {
            if (budgetKeyFalse == null) {
                budgetKeyFalse = BgControlUtils.getMemberKey(this, true, ignChangeType, false, this.getBizModel().getDimensions());
            }
            return budgetKeyFalse;
        }
    }

    /**
     * 根据预算参数得到 数据方案字段 中取出的成员key
     *
     * @return 拼装的key值  维度标识_成员编码@维度标识_成员编码...
     */
    @Override
    public String getMemberKeyByBudget() {
        // Shares its cache with getMemberKeyByBudget(false), so both calls return the same string.
        if (budgetKeyFalse == null) {
            budgetKeyFalse = BgControlUtils.getMemberKey(this, true, false, false, this.getBizModel().getDimensions());
        }
        return budgetKeyFalse;
    }

    /**
     * Built once on the first call; setMember does not reset it, so the members passed on later
     * calls are not used.
     */
    private Set<String> parentMemberkeyByBudget=null;

    /**
     * 得到 数据方案字段 中取出的成员key的父key
     *
     * @param members 用于判断该member是否支持对应的父
     * @return 拼装的key值  维度标识_成员编码@维度标识_成员编码...
     */
    @Override
    public Set<String> getParentMemberkeyByBudget(Map<Long,Set<String>> members) {
        if (parentMemberkeyByBudget == null) {
            parentMemberkeyByBudget = BgControlUtils.getParentMemberKey(this, true, false, false, this.getBizModel().getDimensions(),members);
            // The line's own budget key is taken out, so the set holds only parent keys.
            parentMemberkeyByBudget.remove(getMemberKeyByBudget());
        }

        return parentMemberkeyByBudget;
    }

    /**
     * Cached actual key; setMember resets it to null.
     */
    private String actualKey = null;

    @Override
    public String getMemberKeyByActual() {
        if (actualKey == null) {
            // The key is built with the actual-side flags, and then every ChangeType_Execute part
            // is replaced by ChangeType_Occupation, so actual data is looked up under the
            // occupation change type.
            String exeKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber()).append("_").append("Execute").toString();
            String occKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber()).append("_").append("Occupation").toString();
            actualKey = BgControlUtils.getMemberKey(this, false, false, true, this.getBizModel().getDimensions());
            actualKey = actualKey.replaceAll(exeKey, occKey);
        }
        return actualKey;
    }

    //受控的组织信息 单据 及反向参数值的主组织、实体的预算组织
    @Override
    public String getGroupKey(IControlParam controlParam, Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims, String period) {
        // Uses this object's own setting; the overload below lets the caller pass a different
        // setting.
        return getGroupKey(this.getSetting(),controlParam,oboMemberNumberMap,oboDims,period);
    }
    /**
     * Set to true by getGroupKey when a user-defined dimension goes into the key, and never set
     * back to false there.
     */
    private boolean groupKeyHasUserDimFlag=false;

    @Override
    public void setGroupKeyHasUserDimFlag(boolean groupKeyHasUserDimFlag) {
        this.groupKeyHasUserDimFlag=groupKeyHasUserDimFlag;
    }

    @Override
    public boolean getGroupKeyHasUserDimFlag() {
        return this.groupKeyHasUserDimFlag;
    }

    @Override
    public String getGroupKey(BgControlSetting setting, IControlParam controlParam, Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims, String period) {
        // The key is entity@year@period (or entity@budget-period), then @dimension_member for each
        // user-defined dimension that is in oboDims and has a member number, and it ends with @
        // the setting's group number.
        BizModel model = getBizModel();
        StringBuilder ctrlGroupKey = new StringBuilder();
        ctrlGroupKey.append(SysDimensionEnum.Entity.getShortNumber()).append('_').append(getMember(true, SysDimensionEnum.Entity.getNumber()).getNumber()).append('@');
        if (model.isEBByModel()){
            // A non-empty period must be six year characters, an underscore, then the period
            // number, because substring(0,6) gives the year and substring(7) gives the period;
            // shorter strings throw.
            ctrlGroupKey.append(SysDimensionEnum.Year.getShortNumber()).append('_').append(StringUtils.isNotEmpty(period)?period.substring(0,6):getMember(true, SysDimensionEnum.Year.getNumber()).getNumber()).append('@');
            ctrlGroupKey.append(SysDimensionEnum.Period.getShortNumber()).append('_').append(StringUtils.isNotEmpty(period)?period.substring(7):getMember(true, SysDimensionEnum.Period.getNumber()).getNumber());
        }else{
            // In other models the loop period is used whole as the budget period member, and with
            // no period the line's own budget period member is used.
            ctrlGroupKey.append(SysDimensionEnum.BudgetPeriod.getShortNumber()).append('_').append(StringUtils.isNotEmpty(period)?period:getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber());
        }
        String memberNum;
        for (Dimension dimension : model.getDimensions()) {
            if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
                // Only user-defined dimensions reach this point; the member number comes from the
                // setting and may come out empty, in which case the dimension is left out of the
                // key.
                memberNum=setting.getMemberNumber(model, getControlScheme(), dimension, controlParam,oboMemberNumberMap);
                if (StringUtils.isNotEmpty(memberNum)&&CollectionUtils.isNotEmpty(oboDims)&&oboDims.contains(dimension.getId())) {
                    groupKeyHasUserDimFlag=true;
                    ctrlGroupKey.append('@').append(dimension.getShortNumber()).append('_').append(memberNum);
                }
            }
        }
        // The group number always comes last, so lines with the same members under different
        // settings get different keys.
        ctrlGroupKey.append('@').append(setting.getGroupNo());
        return ctrlGroupKey.toString();
    }

    @Override
    public void setAdjustCheckAmend(BigDecimal adjustCheckAmend) {
        this.set("adjustCheckAmend", adjustCheckAmend);
    }

    @Override
    public BigDecimal getAdjustCheckAmend() {
        // A missing value reads as zero, so callers never get null.
        return this.getBigDecimal("adjustCheckAmend") == null ? BigDecimal.ZERO : this.getBigDecimal("adjustCheckAmend");
    }

    @Override
    public void setBeyondBalanceValue(BigDecimal beyondBalanceValue) {
        this.set("beyondBalanceValue",beyondBalanceValue);
    }

    @Override
    public BigDecimal getBeyondBalanceValue() {
        // A missing value reads as zero; calc compares new overruns against this and only stores
        // larger ones.
        return this.getBigDecimal("beyondBalanceValue") == null ? BigDecimal.ZERO : this.getBigDecimal("beyondBalanceValue");
    }

    @Override
    public void setBalanceCheckPrecision(Integer balanceCheckPrecision) {
        this.set("balanceCheckPrecision", balanceCheckPrecision);
    }

    @Override
    public Integer getBalanceCheckPrecision() {
        // May return null, and calc then skips the rounding step.
        return (Integer)this.get("balanceCheckPrecision");
    }

    @Override
    public void setBalanceCheckOccupation(boolean isBalanceCheckOccupation) {
        this.set("isBalanceCheckOccupation", isBalanceCheckOccupation);
    }

    @Override
    public boolean isBalanceCheckOccupation() {
        // Only a stored Boolean.TRUE counts; a missing value reads as false.
        return Boolean.TRUE.equals(this.get("isBalanceCheckOccupation"));
    }

    @Override
    public void setOccupation(boolean isOccupation) {
        this.set("isOccupation", isOccupation);
    }

    @Override
    public boolean isOccupation() {
        // Write-offs count as occupation even when the stored occupation flag is false or missing.
        return isWriteOffs() || Boolean.TRUE.equals(this.getBoolean("isOccupation"));
    }

    @Override
    public boolean isCheckNegative(boolean hasOcc) {
        // Negative amounts are checked only when balance-check occupation is on and the key that
        // gave the amount is in the occupied set.
        return isBalanceCheckOccupation() && hasOcc;
    }

    @Override
    public String getReqKey() {
        // A missing request member adds 0 to the key, so a line with no request account gives a
        // key such as "123!0".
        Long reqOrgId=0L;
        Long reqAccId=0L;
        Member member=getReqMember(SysDimensionEnum.Entity.getNumber());
        if (member!=null){
            reqOrgId=member.getId();
        }
        member=getReqMember(SysDimensionEnum.Account.getNumber());
        if (member!=null){
            reqAccId=member.getId();
        }
        return reqOrgId+"!"+reqAccId;
    }

    @Override
    public Member getReqAccountOcc() {
        return getReqMember(SysDimensionEnum.Account.getNumber());
    }

    @Override
    public Member getReqOrgUnitOcc() {
        return getReqMember(SysDimensionEnum.Entity.getNumber());
    }

    /**
     * Transient, so it is lost when the object is serialized, unlike the values kept in the
     * property map.
     */
    private transient String settingOrg = null;
    private String entityNumbr;

    @Override
    public void setSettingOrg(String orgNumber) {
        settingOrg = orgNumber;
    }

    @Override
    public String getSettingOrg() {
        return settingOrg;
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        // Stored in the property map under entityNumber, and getEntityNumber reads it from there.
        this.set("entityNumber",entityNumber);
    }

    @Override
    public String getEntityNumber() {
        return (String)this.get("entityNumber");
    }
}
