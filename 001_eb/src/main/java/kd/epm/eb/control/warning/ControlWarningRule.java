/*
 * Turns a stored warning-rule condition into a query filter and checks budget balances against it,
 * adding one warning line per matching balance to a report object. setCondition must run first: it
 * parses the condition, turns its values into numbers and notes whether it uses the time-plan
 * placeholder. checkWarning then sends each non-year balance through check, which fills in each
 * calculated value and evaluates the filter. A year-level balance gets a report line only when a
 * non-year balance with the same member key has already matched. The filter, the time-plan flag
 * and the calculator type set are shared by every checked balance.
 */
package kd.epm.eb.control.warning;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.calc.face.Calculator;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;

public class ControlWarningRule {
    private static final Log log = LogFactory.getLog(ControlWarningRule.class);

    public static final String SEND_DEFAULT = "default";
    public static final String SEND_YEAR = "year";

    public boolean isQueryBalance() {
        return true;
    }

    public boolean isQueryControlSet() {
        return true;
    }

    //含计划时间
    private boolean hasTimePlan = false;

    /**
     * The filter is stored only after parsing and conversion both succeed, so a bad condition
     * throws a KDBizException and leaves any earlier filter in place.
     */
    public void setCondition(String condition) {
        log.info("budget-control-warning-log : condition = " + condition);
        try {
            FilterCondition filterConditiond = SerializationUtils.fromJsonString(condition, FilterCondition.class);
            // 设置时间计划id
            if (filterConditiond != null && filterConditiond.getFilterRow() != null) {
                for (SimpleFilterRow filterRow : filterConditiond.getFilterRow()) {
                    // A time-plan comparison can pick the time-plan item by id; that pick is
                    // rewritten into the time-plan type number so convertToNumber can find it
                    // later.
                    if ("rate.time_plan".equals(filterRow.getFieldName())) {
                        if (filterRow.getBaseDataIds() != null) {
                            for (int i = 0; i < filterRow.getBaseDataIds().size(); i++) {
                                // Values are matched to base data ids by position; ids with no
                                // value at the same index are skipped rather than read past the
                                // end of the list.
                                if (i <= filterRow.getValue().size() - 1) {
                                    if (String.valueOf(ControlWarningConstant.TIME_PLAN_ID).equals(
                                        String.valueOf(filterRow.getBaseDataIds().get(i).getValue()))) {
                                        filterRow.getValue().get(i).setValue(CalculatorTypeEnum.TIME_PLAN.getNumber());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            FilterBuilder filterBuilder = ConditionUtils.get().getFilterBuilder("bgc_warningrulecondition", filterConditiond);
            QFilter qFilter = filterBuilder.getFilterObject().getFilterResult().getQFilter();
            try {
                // The first pass uses no time plan, so the placeholder stays as a string and is
                // only replaced per balance in check.
                hasTimePlan = convertToNumber(qFilter, null);
            } catch (Throwable ex) {
                log.warn("condition parse error:" + condition);
                log.warn("condition parse error:" + ex);
                throw new KDBizException(ResManager.loadKDString("解析预警规则条件错误", "ControlWarningRule_1", "epm-eb-business", new Object[0]));
            }
            filter = qFilter;
        } catch (Throwable ex) {
            log.warn("condition parse error:" + condition);
            log.warn("condition parse error:" + ex);
            throw new KDBizException(ResManager.loadKDString("解析预警规则条件错误", "ControlWarningRule_1", "epm-eb-business", new Object[0]));
        }
    }

    /**
     * 转成number类型
     * @param filter
     * @param timeplan
     */
    public static boolean convertToNumber(QFilter filter, BigDecimal timeplan) {
        if (filter == null) {
            return false;
        }
        boolean hasTimePlan = false;
        if (filter.getValue() != null
            && !(filter.getValue() instanceof BigDecimal)) {
            if ("rate.time_plan".equals(filter.getProperty())
                && CalculatorTypeEnum.TIME_PLAN.getNumber().equals(filter.getValue())) {
                if (timeplan != null) {
                    filter.__setValue(timeplan);
                }
                hasTimePlan = true;
            } else {
                if (filter.getValue() != null
                    && !(filter.getValue() instanceof QEmptyValue)) {
                    if (!"".equals(filter.getValue())
                        && !" ".equals(filter.getValue())) {
                        // A value of "" or a single space cannot become a number, so the
                        // comparison is turned into an is-not-null check on the field.
                        filter.__setValue(Convert.toBigDecimal(filter.getValue()));
                    } else {
                        // 元素转换后value是空字符串，需要改为 is not null 的条件
                        filter.__setValue(null);
                        filter.__setCP("is not null");
                    }
                }
            }
        }

        if (filter.getNests(true) != null) {
            for (QFilter.QFilterNest nest : filter.getNests(true)) {
                // The recursive call comes before the OR so every nested filter is still converted
                // once a time plan has been found.
                hasTimePlan = convertToNumber(nest.getFilter(), timeplan) || hasTimePlan;
            }
        }
        return hasTimePlan;
    }

    /**
     * Parsed rule filter. It stays null until setCondition succeeds, and while it is null check
     * lets every balance match.
     */
    private QFilter filter = null;

    public QFilter getFilter() {
        return filter;
    }

    private String sendType = ControlWarningRule.SEND_DEFAULT;

    /**
     * Only "0" switches to yearly sending; any other value keeps whatever send type is already
     * set.
     */
    public void setSendType(String sendType) {
        if ("0".equals(sendType)) {
            this.sendType = ControlWarningRule.SEND_YEAR;
        }
    }

    /**
     * Returns the current year's period number for yearly sending, otherwise null.
     */
    public String getSendTime() {
        if (SEND_YEAR.equals(this.sendType)) {
            return BgPeriodUtils.getPeriodYear(new CalendarHelper().getCurrentlyYear());
        } else {
            return null;
        }
    }

    /**
     * Filled lazily with the warning calculator type numbers. The same set decides which values
     * check puts into the evaluator and which value rows buildWaringReport writes.
     */
    private Set<String> calcTypes = new HashSet<>();

    public Set<String> getCalcTypes() {
        if (calcTypes.isEmpty()) {
            for (CalculatorTypeEnum type : CalculatorTypeEnum.getWaringTypes()) {
                calcTypes.add(type.getNumber());
            }
        }
        return calcTypes;
    }

    public void checkWarning(DynamicObjectCollection result, DynamicObject report, Collection<IBudgetBalance> balances) {
        boolean isLog = BgControlLogUtils.isNeedLog();//是否打印日志
        // Nothing is written when there are no balances; the result argument is only tested for
        // null here.
        if (result == null || balances == null || balances.isEmpty()) {
            return;
        }
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate((Long) report.getLong("model"));

        Set<String> hasReports = Sets.newHashSetWithExpectedSize(balances.size());
        List<IBudgetBalance> totalBalances = Lists.newArrayListWithCapacity(balances.size());

        which:
        for (IBudgetBalance balance : balances) {
            if (balance == null || balance.getPeriod(true) == null) {
                continue;
            }
            String periodNumber = balance.getPeriod(true).getNumber();

            // Year-level balances are set aside so they are reported only alongside a matching
            // non-year balance.
            if (checkIsYear(periodNumber)) {//年度期间数据不在此校验，最后再处理
                totalBalances.add(balance);
                continue;
            }
            if (!check(balance, isLog)) {
                continue which;
            }

            buildWaringReport(report, balance, cacheHelper);

            // The member key records which dimension combination produced a warning, for the year
            // pass below.
            hasReports.add(balance.getMemberKey(true, true, balance.getBizModel().getDimensions()));
        }
        for (IBudgetBalance balance : totalBalances) {
            if (balance == null || balance.getPeriod(true) == null) {
                continue;
            }
            //如果规则已经判断进行了预警数据记录，则年报数据进行生成
            if (hasReports.contains(balance.getMemberKey(true, true, balance.getBizModel().getDimensions()))) {
                buildWaringReport(report, balance, cacheHelper);
            }
        }
    }
    /**
     * A null period counts as a year period. "FY" followed by four digits, such as "FY2023", also
     * matches, while "FY23" does not, and so does the literal "M_YearTotal".
     */
    public static boolean checkIsYear(String periodNumber) {
        return (periodNumber == null) || periodNumber.matches("FY[\\d]{4}") || periodNumber.equals("M_YearTotal");
    }

    /**
     * Adds one line to the report's entryentity with the balance's system dimension member ids.
     * Each user-defined dimension that has a member gets a row in userdefineds. There is also one
     * subentryentity row for each calculator type, holding the type and its calculated value.
     */
    private void buildWaringReport(DynamicObject  report , IBudgetBalance balance, IModelCacheHelper cacheHelper) {
        DynamicObject newLine = report.getDynamicObjectCollection("entryentity").addNew();

        newLine.set("orgunit", getId(balance.getOrgUnit(true), SysDimensionEnum.Entity.getNumber(), cacheHelper));
        newLine.set(SysDimensionEnum.Account.getNumber().toLowerCase(), getId(balance.getAccount(true), SysDimensionEnum.Account.getNumber(), cacheHelper));
        // The year column is always the current calendar year, whatever the balance's period is.
        newLine.set("year", new CalendarHelper().getCurrentlyYear());
        // The period member is looked up in the Period dimension when the business model reports
        // isEBByModel, otherwise in BudgetPeriod.
        newLine.set("period", getId(balance.getPeriod(true), balance.getBizModel().isEBByModel() ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber(), cacheHelper));
        newLine.set(SysDimensionEnum.Version.getNumber().toLowerCase(), getId(balance.getVersion(true), SysDimensionEnum.Version.getNumber(), cacheHelper));
        newLine.set(SysDimensionEnum.Currency.getNumber().toLowerCase(), getId(balance.getCurrency(true), SysDimensionEnum.Currency.getNumber(), cacheHelper));

        newLine.set(SysDimensionEnum.InternalCompany.getNumber().toLowerCase(), getId(balance.getMember(true, SysDimensionEnum.InternalCompany.getNumber()), SysDimensionEnum.InternalCompany.getNumber(), cacheHelper));
        newLine.set(SysDimensionEnum.ChangeType.getNumber().toLowerCase(), getId(balance.getChangeType(true), SysDimensionEnum.ChangeType.getNumber(), cacheHelper));
        newLine.set(SysDimensionEnum.DataType.getNumber().toLowerCase(), getId(balance.getMember(true, SysDimensionEnum.DataType.getNumber()), SysDimensionEnum.DataType.getNumber(), cacheHelper));
        newLine.set(SysDimensionEnum.Metric.getNumber().toLowerCase(), getId(balance.getMetric(true), SysDimensionEnum.Metric.getNumber(), cacheHelper));
        newLine.set(SysDimensionEnum.AuditTrail.getNumber().toLowerCase(), getId(balance.getAuditTrail(true), SysDimensionEnum.AuditTrail.getNumber(), cacheHelper));

        Member m = null;
        if (balance.getQueryUserDefDims() != null) {
            for (String dim : balance.getQueryUserDefDims()) {
                m = balance.getMember(true, dim);
                if (m == null) {
                    continue;
                }
                DynamicObject uo = newLine.getDynamicObjectCollection("userdefineds").addNew();
                uo.set("dimension", cacheHelper.getDimension(dim).getId());
                uo.set("member", getId(m, dim, cacheHelper));
            }
        }

        DynamicObject value = null;
        for (String type : getCalcTypes()) {
            value = newLine.getDynamicObjectCollection("subentryentity").addNew();
            value.set("type", type);
            value.set("value", Calculator.calc(balance, type));
        }
    }

    /**
     * Uses the member's own id when it has one. Otherwise it looks the number up in the model
     * cache for the given dimension. A null member or a number not found in the cache gives 0L.
     */
    private Long getId(Member member, String dimNumber, IModelCacheHelper cacheHelper) {
        if (member == null) {
            return 0L;
        } else if (IDUtils.isNotNull(member.getId())) {
            return member.getId();
        }
        kd.epm.eb.common.cache.impl.Member m = cacheHelper.getMember(dimNumber, member.getNumber());
        if (m == null) {
            log.info("budget-control-warning-log : not-found-member dimension number = " + dimNumber + " number = " + member.getNumber());
            return 0L;
        }
        return m.getId();
    }


    /**
     * Returns false for a missing balance or business model and true when no rule filter is set.
     * Otherwise it evaluates the filter against this balance's calculated values.
     */
    private boolean check(IBudgetBalance balance, boolean isLog) {
        if (balance == null || balance.getBizModel() == null) {
            return false;
        }
        if (getFilter() == null) {
            return true;
        }
        QFilter thisFilter = getFilter();
        Map<String, Object> values = new HashMap<>(10);
        Object value = null;
        for (String type : getCalcTypes()) {
             value = Calculator.calc(balance, type);
            // Rule conditions name the rate field rate.time_plan, so the rate value is stored
            // under that key, lowercased like every other key.
            if (CalculatorTypeEnum.RATE.getNumber().equalsIgnoreCase(type)) {
                //规则中使用time_plan来表示
                type = "rate.time_plan";
            }
            values.put(type.toLowerCase(), value);
        }

        if (hasTimePlan) {
            // The shared filter is copied before the time plan is put in. The original keeps its
            // placeholder for the next balance; writing into it would tie every later balance to
            // the first balance's time plan.
            thisFilter = thisFilter.copy();
            BigDecimal timeplan = (BigDecimal) Calculator.calc(balance, CalculatorTypeEnum.TIME_PLAN.getNumber());
            if (timeplan == null) {
                BgControlLogUtils.info(log, isLog, "budget-control-warning-log :  timeplan-is-empty");
                // A missing time plan is treated as zero, so comparisons with it still run instead
                // of failing on null.
                timeplan = BigDecimal.ZERO;
            }
            convertToNumber(thisFilter, timeplan);
        }

        BgControlLogUtils.info(log, isLog, "budget-control-warning-log :  ControlWarningRule-balance = " + JSONUtils.toString(balance.toMap()));
        BgControlLogUtils.info(log, isLog, "budget-control-warning-log :  ControlWarningRule-values = " + JSONUtils.toString(values));
        ConditionUtils utils = ConditionUtils.get();
        ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
        evaluator.setValues(values);

        return utils.run(thisFilter, evaluator);

    }


}
