/*
 * Turns the flat map of a budget balance into per-period and per-group totals for the balance
 * detail page. The constructor parses everything once. Keys of the form "type : rest" with a
 * BigDecimal value are summed into one map per value type, group keys are split so the period
 * comes out, and every period seen is gathered in a sorted set. Getters then hand out these maps,
 * while member, setting and model details are read from the nested maps on each call. The model
 * cache is looked up on first use and then kept.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance.obj;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.common.utils.period.BgPeriodUtils;

/**
 * Reads the map a budget balance gives of itself (IBudgetBalance.toMap) for the balance detail
 * page. Values per period come as "budget : period", "occupation : period", "execute : period",
 * "budgetOccupation : period" and "actualChanges : period". Values of the other members of the
 * control group come as "extBg : key" and "extAc : key", the key being
 * "modelId!Dim_member!Dim_member!..." including the period members. Members of the balance are
 * maps under their dimension number, and the control setting is a map under "setting".
 */
public class CalcBalanceObj {

    /**
     * Separator between the value type and its period or group key.
     */
    private static final String KEY_SEP = " : ";

    /**
     * Separator between the parts of a group key, and between strings joined for display.
     */
    private static final String MEMBER_SEP = "!";

    /**
     * The raw map as given; member and setting lookups read it directly each time.
     */
    private final Map<String, Object> calObj;

    /**
     * Totals keyed by period, filled only in the constructor, as are the other four period maps.
     */
    private final Map<String, BigDecimal> budgetMap = new HashMap<>(16);

    private final Map<String, BigDecimal> occupationMap = new HashMap<>(16);

    private final Map<String, BigDecimal> executeMap = new HashMap<>(16);

    private final Map<String, BigDecimal> budgetOccupation = new HashMap<>(16);

    private final Map<String, BigDecimal> actualChanges = new HashMap<>(16);

    /**
     * Group totals keyed by group key, then by period. LinkedHashMap keeps groups in the order
     * their first value was met while iterating calObj.
     */
    private final Map<String, Map<String, BigDecimal>> extBgMap = new LinkedHashMap<>(16);

    private final Map<String, Map<String, BigDecimal>> extExecuteMap = new LinkedHashMap<>(16);

    /**
     * Every period seen in any value key, sorted as strings by TreeSet.
     */
    private final Set<String> allPeriod = new TreeSet<>();

    /**
     * Loaded lazily by getModelCacheHelper.
     */
    private IModelCacheHelper modelCacheHelper;

    @SuppressWarnings("unchecked")
    public CalcBalanceObj(Map balanceParams) {
        // A null map becomes an empty one, so parsing does nothing and the value getters return
        // empty maps.
        this.calObj = balanceParams == null ? new HashMap<>(0) : (Map<String, Object>) balanceParams;
        for (Map.Entry<String, Object> entry : this.calObj.entrySet()) {
            String key = entry.getKey();
            // Only keys that contain " : " and carry a BigDecimal value are parsed. Member maps,
            // settings and numbers of other types fall through.
            if (key == null || !key.contains(KEY_SEP) || !(entry.getValue() instanceof BigDecimal)) {
                continue;
            }
            // The key is split at the first " : ", so "budget : P1" gives type "budget" and period
            // "P1".
            String type = key.substring(0, key.indexOf(KEY_SEP));
            String sub = key.substring(key.indexOf(KEY_SEP) + KEY_SEP.length());
            BigDecimal value = (BigDecimal) entry.getValue();
            switch (type) {
                case "budget":
                    putPeriodValue(budgetMap, sub, value);
                    break;
                case "occupation":
                    putPeriodValue(occupationMap, sub, value);
                    break;
                case "execute":
                    putPeriodValue(executeMap, sub, value);
                    break;
                case "budgetOccupation":
                    putPeriodValue(budgetOccupation, sub, value);
                    break;
                case "actualChanges":
                    putPeriodValue(actualChanges, sub, value);
                    break;
                case "extBg":
                    putExtValue(extBgMap, sub, value);
                    break;
                case "extAc":
                    putExtValue(extExecuteMap, sub, value);
                    break;
                // Unknown types are ignored.
                default:
                    break;
            }
        }
    }

    private void putPeriodValue(Map<String, BigDecimal> map, String period, BigDecimal value) {
        // Values for the same period are summed: two budget entries of 100 and 50 give 150.
        map.merge(period, value, BigDecimal::add);
        allPeriod.add(period);
    }

    /**
     * The period members are taken out of the key; what is left is the key of the group row.
     */
    private void putExtValue(Map<String, Map<String, BigDecimal>> map, String dataKey, BigDecimal value) {
        String budgetPeriod = null;
        String year = null;
        String period = null;
        List<String> others = new ArrayList<>(16);
        // split takes a regex, but "!" has no special meaning in one, so the key is split on the
        // literal character.
        String[] parts = dataKey.split(MEMBER_SEP);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            int idx = part.indexOf('_');
            // The first part is the model id.
            if (i == 0 || idx <= 0) {
                others.add(part);
                continue;
            }
            String dim = part.substring(0, idx);
            String mem = part.substring(idx + 1);
            // Budget period, year and period parts leave the group key; they are kept to build the
            // period key.
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
                budgetPeriod = mem;
            } else if (SysDimensionEnum.Year.getNumber().equals(dim)) {
                year = mem;
            } else if (SysDimensionEnum.Period.getNumber().equals(dim)) {
                period = mem;
            } else {
                others.add(part);
            }
        }
        // For parts "1", year member Y1, period member P3 and "D_d1", the period key is "Y1_P3"
        // and the group key is "1!D_d1!". A budget period member, when present, is used as the
        // period key instead.
        String periodKey = budgetPeriod != null ? budgetPeriod : (year + "_" + period);
        String groupKey = String.join(MEMBER_SEP, others) + MEMBER_SEP;
        // Values of the same group and period are summed, and the period joins allPeriod alongside
        // the balance's own periods.
        map.computeIfAbsent(groupKey, k -> new HashMap<>(16)).merge(periodKey, value, BigDecimal::add);
        allPeriod.add(periodKey);
    }

    public Map<String, Object> getCalObj() {
        return calObj;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getMap(String key) {
        // Only nested maps count; any other value, or a missing key, reads as an empty map.
        Object value = calObj.get(key);
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }

    private Map<String, Object> getSetting() {
        return getMap("setting");
    }

    /**
     * The member number of the balance in a dimension: the budget member when the request used
     * another one.
     */
    private String getMemberNumber(String dimNumber) {
        Map<String, Object> member = getMap(dimNumber);
        Object number = member.get("bgnumber") != null ? member.get("bgnumber") : member.get("number");
        // With neither key present the result is null.
        return number == null ? null : number.toString();
    }

    private String getMemberName(String dimNumber) {
        Map<String, Object> member = getMap(dimNumber);
        // Same rule as getMemberNumber: "bgname" is used before "name", and the result is null
        // when neither is set.
        Object name = member.get("bgname") != null ? member.get("bgname") : member.get("name");
        return name == null ? null : name.toString();
    }

    /**
     * The column titles: account, auxiliary dimensions, period, budget, coefficient, occupation,
     * execute, then budget occupation and actual changes when the balance has them.
     */
    public List<String> getTitle() {
        List<String> title = new ArrayList<>(9);
        title.add(PanelUtils.getTitleAccount());
        title.add(PanelUtils.getTitleUserdef());
        title.add(PanelUtils.getTitlePeriod());
        title.add(PanelUtils.getTitleBudget());
        title.add(PanelUtils.getTitleCoef());
        title.add(PanelUtils.getTitleOcc());
        title.add(PanelUtils.getTitleExe());
        // The two optional columns appear only when a value of that type was parsed, so the title
        // has 7 to 9 entries.
        if (!budgetOccupation.isEmpty()) {
            title.add(PanelUtils.getTitleBo());
        }
        if (!actualChanges.isEmpty()) {
            title.add(PanelUtils.getTitleAc());
        }
        return title;
    }

    private static boolean isUserDefinedDim(String dimNumber) {
        // Any dimension number that SysDimensionEnum does not know counts as user defined.
        return dimNumber != null && SysDimensionEnum.getEnumByNumber(dimNumber) == null;
    }

    /**
     * The members of the balance in the user defined dimensions, joined with "!".
     */
    public String getUserDefinedDimStr() {
        List<String> names = new ArrayList<>(8);
        // Scans every nested map for a "dimension.number" entry, so the order follows calObj's
        // iteration order. A user-defined member without a name still adds an empty slot, which
        // keeps the positions.
        for (Object value : calObj.values()) {
            if (!(value instanceof Map)) {
                continue;
            }
            Object dimNumber = ((Map<?, ?>) value).get("dimension.number");
            if (dimNumber != null && isUserDefinedDim(dimNumber.toString())) {
                String name = getMemberName(dimNumber.toString());
                names.add(name == null ? "" : name);
            }
        }
        return String.join(MEMBER_SEP, names);
    }

    public String getAccount() {
        // Uses the budget member when one is set, shown through showAccount.
        String number = getMemberNumber(SysDimensionEnum.Account.getNumber());
        return showAccount(getMemberName(SysDimensionEnum.Account.getNumber()), number);
    }

    public List<String> getPeriod() {
        // A copy in sorted order, so callers may change it.
        return new ArrayList<>(allPeriod);
    }

    public Map<String, BigDecimal> getBudgetMap() {
        return budgetMap;
    }

    public Map<String, BigDecimal> getOccupationMap() {
        return occupationMap;
    }

    public Map<String, BigDecimal> getExecuteMap() {
        return executeMap;
    }

    public Map<String, BigDecimal> getBudgetOccupation() {
        return budgetOccupation;
    }

    public Map<String, BigDecimal> getActualChanges() {
        return actualChanges;
    }

    public String getControlType() {
        // Null when there is no setting map or it has no control type.
        Object controlType = getSetting().get("controltype");
        return controlType == null ? null : controlType.toString();
    }

    public boolean hasGrpData() {
        // True when any group budget or group actual value was parsed.
        return !extBgMap.isEmpty() || !extExecuteMap.isEmpty();
    }

    public Map<String, Map<String, BigDecimal>> getExtBgMap() {
        return extBgMap;
    }

    /** Group values come only as budget and actual, so there is no separate occupation. */
    public Map<String, Map<String, BigDecimal>> getExtOccupationMap() {
        return Collections.emptyMap();
    }

    public Map<String, Map<String, BigDecimal>> getExtExecuteMap() {
        return extExecuteMap;
    }

    public Map<String, Map<String, BigDecimal>> getExtBudgetOccupation() {
        return Collections.emptyMap();
    }

    public Map<String, Map<String, BigDecimal>> getExtActualChanges() {
        return Collections.emptyMap();
    }

    /**
     * The member of a dimension in a group key, or null.
     */
    public String getMemberByDimNumber(String groupKey, String dimNumber) {
        if (groupKey == null || dimNumber == null) {
            return null;
        }
        // The prefix includes "_", so dimension "D" in "1!D_d1!E_e2!" gives "d1" and does not
        // match a part such as "DX_x". The first matching part wins.
        String prefix = dimNumber + "_";
        for (String part : groupKey.split(MEMBER_SEP)) {
            if (part.startsWith(prefix)) {
                return part.substring(prefix.length());
            }
        }
        return null;
    }

    public IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            // The model id comes from the nested "model" map; the helper is kept in the field
            // after the first call.
            modelCacheHelper = ModelCacheContext.getOrCreate(IDUtils.toLong(getMap("model").get("id")));
        }
        return modelCacheHelper;
    }

    /**
     * The members of a group key in the user defined dimensions, by name, joined with "!".
     */
    public String userDefinedDim(String groupKey) {
        List<String> names = new ArrayList<>(8);
        if (groupKey != null) {
            String[] parts = groupKey.split(MEMBER_SEP);
            // Starts at 1 to skip the model id. Each user-defined member is named through the
            // model cache, or shown by its number when the member is unknown.
            for (int i = 1; i < parts.length; i++) {
                int idx = parts[i].indexOf('_');
                if (idx <= 0) {
                    continue;
                }
                String dim = parts[i].substring(0, idx);
                String mem = parts[i].substring(idx + 1);
                if (isUserDefinedDim(dim)) {
                    Member member = getModelCacheHelper().getMember(dim, mem);
                    names.add(member == null ? mem : member.getName());
                }
            }
        }
        return String.join(MEMBER_SEP, names);
    }

    public String showAccount(String name, String accountNumber) {
        // Without a name, the number alone is shown, or an empty string when it is null as well;
        // with both, the format is "name(number)".
        if (StringUtils.isEmpty(name)) {
            return accountNumber == null ? "" : accountNumber;
        }
        return StringUtils.isEmpty(accountNumber) ? name : name + "(" + accountNumber + ")";
    }

    @SuppressWarnings("unchecked")
    public List<String> getHasActualPeriods() {
        Object periods = calObj.get("hasActualPeriods");
        if (periods instanceof Collection) {
            return new ArrayList<>((Collection<String>) periods);
        }
        // Null when the balance carries no such collection; hasActual reads that as no actuals.
        return null;
    }

    /**
     * The period of the balance: the budget period, or year_period in EB models.
     */
    public String getCurrPeriod() {
        // The budget period member is used first. Otherwise year and period members are joined
        // with "_", and a missing year gives null.
        String budgetPeriod = getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        if (budgetPeriod != null) {
            return budgetPeriod;
        }
        String year = getMemberNumber(SysDimensionEnum.Year.getNumber());
        String period = getMemberNumber(SysDimensionEnum.Period.getNumber());
        return year == null ? null : year + "_" + period;
    }

    /**
     * The months of the quarter ("quarter"), half year ("halfyear") or year ("year") a month period
     * is in, in the format of the period given. Other periods give just themselves.
     */
    public List<String> getPeriodListByCurPeriod(String currPeriod, String type) {
        List<String> months = new ArrayList<>(12);
        if (currPeriod == null) {
            return months;
        }
        // A period without "." is taken as the year_period form and parsed with parseEb; otherwise
        // it is parsed as a budget period.
        boolean isEb = !currPeriod.contains(".");
        BgPeriodHelper.PeriodType periodType = isEb ? BgPeriodHelper.parseEb(currPeriod) : BgPeriodHelper.parse(currPeriod);
        // Only periods whose parsed type is 4 are expanded. An unparsed period, or one of another
        // type, is returned alone.
        if (periodType == null || periodType.getType() != 4) {
            months.add(currPeriod);
            return months;
        }
        int size;
        if ("quarter".equals(type)) {
            size = 3;
        } else if ("halfyear".equals(type)) {
            size = 6;
        } else {
            // Any other type, null included, means a full year.
            size = 12;
        }
        // First month of the block that holds the month. For month 8, quarters give (7/3)*3+1 = 7,
        // so months 7 to 9; half years also start at 7 and run to 12; years run from 1 to 12.
        int first = (periodType.getPeriod() - 1) / size * size + 1;
        for (int m = first; m < first + size; m++) {
            // Each month is written in the same format as the input period.
            if (isEb) {
                months.add(BgPeriodUtils.getPeriodYear(periodType.getYear()) + "_" + BgPeriodUtils.getPeriodMonth(m));
            } else {
                months.add(BgPeriodUtils.getBgPeriodMonth(periodType.getYear(), m));
            }
        }
        return months;
    }

    /**
     * Whether actuals happened in the period, or in any of a list of periods.
     */
    public boolean hasActual(Object period) {
        List<String> hasActualPeriods = getHasActualPeriods();
        if (hasActualPeriods == null || period == null) {
            return false;
        }
        // For a collection, one matching element is enough; elements are compared by their
        // toString.
        if (period instanceof Collection) {
            for (Object p : (Collection<?>) period) {
                if (p != null && hasActualPeriods.contains(p.toString())) {
                    return true;
                }
            }
            return false;
        }
        return hasActualPeriods.contains(period.toString());
    }

    public BigDecimal getCoefficient() {
        Object coefficient = getSetting().get("coefficient");
        if (coefficient instanceof BigDecimal) {
            return (BigDecimal) coefficient;
        }
        // A missing coefficient means 1. Values of other types are parsed from their string form,
        // which throws when that form is not a number.
        return coefficient == null ? BigDecimal.ONE : new BigDecimal(coefficient.toString());
    }

    /**
     * The name of a period: the budget period member, or year and period names in EB models.
     */
    public String getPeriodName(String period) {
        if (period == null) {
            return null;
        }
        IModelCacheHelper helper = getModelCacheHelper();
        // Strings that contain "." or lack "_" are looked up as budget period members; the rest
        // are split at the first "_" into year and period.
        if (period.contains(".") || !period.contains("_")) {
            Member member = helper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), period);
            return member == null ? period : member.getName();
        }
        int idx = period.indexOf('_');
        Member year = helper.getMember(SysDimensionEnum.Year.getNumber(), period.substring(0, idx));
        Member month = helper.getMember(SysDimensionEnum.Period.getNumber(), period.substring(idx + 1));
        // Each half falls back to its number when the member is unknown, and the two names are
        // joined with no separator.
        return (year == null ? period.substring(0, idx) : year.getName()) + (month == null ? period.substring(idx + 1) : month.getName());
    }

    public Set<String> getAllPeriod() {
        // A copy that keeps the sorted order of allPeriod.
        return new LinkedHashSet<>(allPeriod);
    }

    /**
     * The application type index of the model, as in ApplicationTypeEnum.
     */
    public String getModelType() {
        return getModelCacheHelper().getModelobj().getReportType();
    }
}
