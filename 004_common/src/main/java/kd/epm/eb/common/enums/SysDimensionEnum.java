/*
 * Fixed catalogue of the system dimensions. Each constant carries its number, short number, member
 * tree model and table, sequence, localized name and flags, plus the BCM model and table it
 * corresponds to. The static lookups are linear scans over values() in declaration order and
 * return the first match, so when two constants share a key the earlier one wins. The enum lookups
 * return null on no match, while several string lookups fall back to Project's tree model or
 * table. BASE_DIMS is a fixed subset that only getEnumByNumberNew searches.
 */
package kd.epm.eb.common.enums;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 维度枚举
 * 
 * @dseq 维度的顺序
 */
public enum SysDimensionEnum {
    /**
     * Arguments follow the constructor order, where hasView comes before the BCM tree table: here
     * the BCM model is bcm_entitymembertree, hasView is true and the BCM table is
     * t_bcm_StructOfEnt.
     */
    Entity("Entity", "E", "epm_entitymembertree", "t_eb_StructOfEnt", 1, getEntity(), true, false,
            "bcm_entitymembertree", true, "t_bcm_StructOfEnt"),
    Account("Account", "A", "epm_accountmembertree", "t_eb_StructOfAccount", 2, getAccount(), true, false,
            "bcm_accountmembertree", false, "t_bcm_StructOfAccount"),
    /**
     * Year, Period, Scenario and Process are the constants built with isDeprecated true.
     */
    Year("Year", "FY", "epm_yearmembertree", "t_eb_StructOfFY", 4, getYear(), true, true, "bcm_fymembertree",
            false, "t_bcm_StructOfFY"),
    Period("Period", "P", "epm_periodmembertree", "t_eb_StructOfPeriod", 5, getPeriod(), true, true,
            "bcm_periodmembertree", false, "t_bcm_StructOfPeriod"),
    /**
     * BudgetPeriod is the only constant with isEbDimension false, so getBcmEbEntityMap skips it.
     * It shares dseq 5 with Period and short number BP with Process, and
     * getEnumByShortNumber("BP") returns BudgetPeriod because it is declared first.
     */
    BudgetPeriod("BudgetPeriod", "BP", "epm_bperiodmembertree", "t_eb_structofbperiod", 5, getBudgetPeriod(),
            false, false, "", false, ""),
    Version("Version", "V", "epm_versionmembertree", "t_eb_StructOfVersion", 6, getVersion(), true, false,
            "bcm_eb_versionmembertree", false, "t_bcm_StructOfVersion"),
    Currency("Currency", "C", "epm_currencymembertree", "t_eb_StructOfCurrency", 8, getCurrency(), true,
            false, "bcm_currencymembertree", false, "t_bcm_StructOfCurrency"),
    DataType("DataType", "DT", "epm_datatypemembertree", "t_eb_structofdatetype", 18, getDataType(), true,
            false, "eb_datetypemembertree", false, "t_bcm_structofdatetype"),
    ChangeType("ChangeType", "CT", "epm_changetypemembertree", "t_eb_structofchangetype", 10, getChangeType(),
            true, false, "bcm_changetypemembertree", true, "t_bcm_structofchangetype"),
    AuditTrail("AuditTrail", "AT", "epm_audittrialmembertree", "t_eb_StructOfAuditTrial", 9, getAuditTrail(),
            true, false, "bcm_audittrialmembertree", false, "t_bcm_StructOfAuditTrial"),
    Metric("Metric", "M", "epm_metricmembertree", "t_eb_structofmetric", 19, getMetric(), true, false,
            "eb_metricmembertree", false, "t_bcm_structofmetric"),
    InternalCompany("InternalCompany", "IC", "epm_icmembertree", "t_eb_structoficentity", 12,
            getInternalCompany(), true, false, "bcm_icmembertree", true, "t_bcm_structoficentity"),
    /**
     * Project is left out of BASE_DIMS, and its tree model and table are what
     * getMemberTreemodelByNumber, getMemberTableByNumber and getMemberTreemodelByNumberIgnoreCase
     * return for numbers they don't find.
     */
    Project("Project", "PRO", "epm_userdefinedmembertree", "t_eb_structofdefined", 16, getProject(), true, false,
            "bcm_userdefinedmembertree", true, "t_bcm_structofdefined"),
    Scenario("Scenario", "S", "epm_scenemembertree", "t_eb_StructOfScene", 3, getScenario(), true, true,
            "bcm_scenemembertree", false, "t_bcm_StructOfScene"),
    Process("Process", "BP", "epm_processmembertree", "t_eb_StructOfProcess", 7, getProcess(), true, true,
            "bcm_processmembertree", false, "t_bcm_StructOfProcess"),
    /**
     * Sandbox has the highest dseq, 20, and like Project is not in BASE_DIMS.
     */
    Sandbox("Sandbox", "SB", "", "", 20, getSandbox(), true, false, "", false, ""),
	;
    private String number;
    private String shortNumber;
    private String memberTreemodel;
    private String memberTreetable;
    /**
     * Sequence of the dimension per the class Javadoc; values are neither unique (Period and
     * BudgetPeriod both use 5) nor contiguous, so they can't serve as a key.
     */
    private int dseq;
    /**
     * Holds the default text and resource key; the text is loaded on each getChineseName call, not
     * when the constant is built.
     */
    private MultiLangEnumBridge chineseName;
    private boolean isEbDimension;
    private boolean isDeprecated;
    private String bcmMembermodel;// 东八对应维度
    private String bcmMemberTreetable;// 东八对应维度
    /**
     * Set true only for Entity, ChangeType, InternalCompany and Project.
     */
    private boolean hasView;

    /**
     * Holds fourteen constants, every one but Project and Sandbox. The static block runs after all
     * constants are constructed, since enum constants initialize first. HashSet iteration order is
     * not declaration order, which doesn't matter to getEnumByNumberNew because every number is
     * distinct.
     */
    public static final Set<SysDimensionEnum> BASE_DIMS = new HashSet<>();
    static {
        BASE_DIMS.add(Entity);
        BASE_DIMS.add(Account);
        BASE_DIMS.add(Year);
        BASE_DIMS.add(Period);
        BASE_DIMS.add(BudgetPeriod);
        BASE_DIMS.add(Version);
        BASE_DIMS.add(Currency);
        BASE_DIMS.add(DataType);
        BASE_DIMS.add(ChangeType);
        BASE_DIMS.add(AuditTrail);
        BASE_DIMS.add(Metric);
        BASE_DIMS.add(InternalCompany);
        BASE_DIMS.add(Scenario);
        BASE_DIMS.add(Process);
    }

    /**
     * The name factories are static methods rather than fields, so the constant initializers above
     * can call them before static fields are set. Each call builds a new bridge from default
     * Chinese text, a resource key and the epm-eb-common project.
     */
    private static MultiLangEnumBridge getSandbox() {
        return new MultiLangEnumBridge("沙盘", "SysDimensionEnum_15", "epm-eb-common");
    }

    private static MultiLangEnumBridge getProcess() {
        return new MultiLangEnumBridge("过程", "SysDimensionEnum_14", "epm-eb-common");
    }

    private static MultiLangEnumBridge getScenario() {
        return new MultiLangEnumBridge("情景", "SysDimensionEnum_13", "epm-eb-common");
    }

    private static MultiLangEnumBridge getProject() {
        return new MultiLangEnumBridge("项目", "SysDimensionEnum_12", "epm-eb-common");
    }

    private static MultiLangEnumBridge getInternalCompany() {
        return new MultiLangEnumBridge("往来组织", "SysDimensionEnum_11", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMetric() {
        return new MultiLangEnumBridge("度量", "SysDimensionEnum_10", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAuditTrail() {
        return new MultiLangEnumBridge("线索", "SysDimensionEnum_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getChangeType() {
        return new MultiLangEnumBridge("变动类型", "SysDimensionEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDataType() {
        return new MultiLangEnumBridge("数据类型", "SysDimensionEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCurrency() {
        return new MultiLangEnumBridge("币别", "SysDimensionEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getVersion() {
        return new MultiLangEnumBridge("版本", "SysDimensionEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBudgetPeriod() {
        return new MultiLangEnumBridge("预算期间", "SysDimensionEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPeriod() {
        return new MultiLangEnumBridge("期间", "SysDimensionEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYear() {
        return new MultiLangEnumBridge("财年", "SysDimensionEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAccount() {
        return new MultiLangEnumBridge("科目", "SysDimensionEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEntity() {
        return new MultiLangEnumBridge("组织", "SysDimensionEnum_0", "epm-eb-common");
    }

    /**
     * Stores each argument in its field; in the parameter list hasView precedes
     * bcmMemberTreetable, the reverse of the field order, which matters when adding a constant.
     */
    SysDimensionEnum(String number, String shortNumber, String memberTreemodel, String memberTreetable,
                     int dseq, MultiLangEnumBridge chineseName, boolean isEbDimension, boolean isDeprecated,
                     String bcmMembermodel, boolean hasView, String bcmMemberTreetable) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.memberTreemodel = memberTreemodel;
        this.memberTreetable = memberTreetable;
        this.dseq = dseq;
        this.chineseName = chineseName;
        this.isEbDimension = isEbDimension;
        this.isDeprecated = isDeprecated;
        this.bcmMembermodel = bcmMembermodel;
        this.hasView = hasView;
        this.bcmMemberTreetable = bcmMemberTreetable;
    }

    public boolean isDeprecated() {
        return isDeprecated;
    }

    @Deprecated
    public String getBcmMembermodel() {
        return bcmMembermodel;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public int getDseq() {
        return dseq;
    }

    public String getMemberTreetable() {
        return memberTreetable;
    }

    public boolean isEbDimension() {
        return isEbDimension;
    }

    /**
     * Calls loadKDString on every call instead of caching the text.
     */
    public String getChineseName() {
        return chineseName.loadKDString();
    }

    public boolean isHasView() {
        return hasView;
    }

    /**
     * Case-sensitive exact match on number: "Entity" gives Entity, "entity" gives null. A null
     * argument throws NullPointerException because equals is called on it.
     */
    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            if (number.equals(se.getNumber())) {
                return se;
            }
        }
        return null;
    }

    /**
     * Searches only BASE_DIMS, so "Project" and "Sandbox" give null here though getEnumByNumber
     * finds them.
     */
    public static SysDimensionEnum getEnumByNumberNew(String number) {
        for (SysDimensionEnum se : SysDimensionEnum.BASE_DIMS) {
            if (number.equals(se.getNumber())) {
                return se;
            }
        }
        return null;
    }

    /**
     * Matches on member tree model, just as getEnumByMemberTreemodel and getEnumByTreeNumber do;
     * "epm_yearmembertree" gives Year.
     */
    public static SysDimensionEnum getEnumNumber(String number) {
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            if (number.equals(se.getMemberTreemodel())) {
                return se;
            }
        }
        return null;
    }

    /**
     * Case-sensitive match on short number: "FY" gives Year, "fy" gives null.
     */
    public static SysDimensionEnum getEnumByShortNumber(String number) {
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            if (number.equals(se.getShortNumber())) {
                return se;
            }
        }
        return null;
    }

    public static SysDimensionEnum getEnumByMemberTreemodel(String memberTreemodel) {
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            if (memberTreemodel.equals(se.getMemberTreemodel())) {
                return se;
            }
        }
        return null;
    }

    /**
     * Same as getEnumByNumber but ignores case: "ACCOUNT" gives Account.
     */
    public static SysDimensionEnum getEnumByNumberIgnoreCase(String number) {
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            if (number.equalsIgnoreCase(se.getNumber())) {
                return se;
            }
        }
        return null;
    }

    /**
     * Normalizes spelling: "entity" returns "Entity". Input need not be lower case, since the
     * match ignores case, and an unknown value such as "myDim" is returned unchanged.
     */
    public static String getNumberByLowerCaseNumber(String lowerNumber) {
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            if (lowerNumber.equalsIgnoreCase(se.getNumber())) {
                return se.getNumber();
            }
        }
        return lowerNumber;
    }

    /**
     * Case-sensitive, so any unmatched number, "project" in lower case included, yields Project's
     * tree model.
     */
    public static String getMemberTreemodelByNumber(String number) {
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            if (number.equals(se.getNumber())) {
                return se.getMemberTreemodel();
            }
        }
        return "epm_userdefinedmembertree";
    }

    /**
     * Unmatched numbers yield t_eb_structofdefined, which is Project's table.
     */
    public static String getMemberTableByNumber(String number) {
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            if (number.equals(se.getNumber())) {
                return se.getMemberTreetable();
            }
        }
        return "t_eb_structofdefined";
    }

    /**
     * Case-insensitive form of getMemberTreemodelByNumber with the same Project fallback.
     */
    public static String getMemberTreemodelByNumberIgnoreCase(String number) {
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            if (number.equalsIgnoreCase(se.getNumber())) {
                return se.getMemberTreemodel();
            }
        }
        return "epm_userdefinedmembertree";
    }

    /**
     * Case-insensitive membership test over all constants, Project and Sandbox included; a null
     * dimension throws NullPointerException.
     */
    public static boolean include(String dimension) {
        SysDimensionEnum[] ft = SysDimensionEnum.values();
        for (SysDimensionEnum t : ft) {
            if (dimension.equalsIgnoreCase(t.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param dimension:维度编码（BCM或者EPM模型）
     * @param ProjectAsUndefined：是否把项目归为自定义维度
     * @return true：存在于固定维度表中（EPM中以表为准，BCM中以本枚举为准）
     */
    public static boolean include(String dimension, Boolean ProjectAsUndefined) {
        // When ProjectAsUndefined is false this defers to the case-insensitive check; a null
        // Boolean throws on unboxing.
        if (!ProjectAsUndefined) {
            return include(dimension);
        }
        // Otherwise the match is case-sensitive and Project never counts: include("Project", true)
        // is false, include("project", false) is true and include("entity", true) is false.
        SysDimensionEnum[] ft = SysDimensionEnum.values();
        for (SysDimensionEnum t : ft) {
            if (dimension.equals(t.getNumber()) && t != Project) {
                return true;
            }
        }
        return false;
    }

    public static SysDimensionEnum getEnumByTreeNumber(String number) {
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            if (number.equals(se.getMemberTreemodel())) {
                return se;
            }
        }
        return null;
    }

    /**
     * Matches on the BCM member model, so "bcm_fymembertree" gives Year.
     */
    public static SysDimensionEnum getEnumByBcmTreeNumber(String number) {
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            if (number.equals(se.getBcmMembermodel())) {
                return se;
            }
        }
        return null;
    }

    // 获取所有东八对应的维度和EB的map
    public static Map<String, String> getBcmEbEntityMap() {
        // Builds a new HashMap on each call, from BCM member model to EPM tree model, for each
        // constant whose isEbDimension is true. For example, bcm_fymembertree maps to
        // epm_yearmembertree. The BCM models differ across constants, so no entry overwrites
        // another.
        Map<String, String> map = new HashMap<>();
        SysDimensionEnum[] ebDims = SysDimensionEnum.values();
        for (SysDimensionEnum ebDim : ebDims) {
            if (ebDim.isEbDimension()) {
                map.put(ebDim.getBcmMembermodel(), ebDim.getMemberTreemodel());
            }
        }
        return map;
    }

    /**
     * Ignores case, and any unmatched or null number returns true. dimHasView("Account") is false,
     * while dimHasView("MyDim") is true.
     */
    public static boolean dimHasView(String dimensionNumber) {
        SysDimensionEnum[] enums = SysDimensionEnum.values();
        for (SysDimensionEnum ebDim : enums) {
            if (ebDim.getNumber().equalsIgnoreCase(dimensionNumber)) {
                return ebDim.isHasView();
            }
        }
        return true;
    }

    @Deprecated
    public String getBcmMemberTreetable() {
        return bcmMemberTreetable;
    }

    /**
     * Ignores case on the EPM table name and returns the dimension number, so "T_EB_STRUCTOFENT"
     * gives "Entity". Any unmatched table gives the constant epm_userdefinedmembertree.
     */
    public static String getEnumByMemberTreeTable(String tableName) {
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            if (tableName.equalsIgnoreCase(se.getMemberTreetable())) {
                return se.getNumber();
            }
        }
        return "epm_userdefinedmembertree";
    }
}
