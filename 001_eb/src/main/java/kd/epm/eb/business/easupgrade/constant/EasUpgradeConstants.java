/*
 * Holds the string constants and lookup maps for moving data from EAS budget tables into the
 * dimensions of SysDimensionEnum. These cover category tags for check and upgrade steps, source
 * table names, dimension codes, data-table column names and default member numbers. The maps are
 * plain HashMaps filled by static blocks that run once, in textual order, when the class is first
 * loaded, so each map is complete before code outside the class can read it. Several maps form
 * chains: a SysDimensionEnum number leads to a data-table column, and that column leads to a
 * source table or back to the enum constant.
 */
package kd.epm.eb.business.easupgrade.constant;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 常量类
 */
public final class EasUpgradeConstants {

    /**
     * Category tags come in two families, "checker" and "upgrade"; each more specific tag is the
     * family name followed by a hyphen and a suffix, for example "checker-account" and
     * "upgrade-account".
     */
    public static final String CATEGORY_CHECKER = "checker";
    public static final String CATEGORY_CHECKER_TABLE = "checker-table";
    public static final String CATEGORY_CHECKER_SYS_VERSION = "checker-sys-ver";
    public static final String CATEGORY_CHECKER_SCHEMA = "checker-schema";
    public static final String CATEGORY_CHECKER_ENTITY = "checker-entity";
    public static final String CATEGORY_CHECKER_ACCOUNT = "checker-account";
    public static final String CATEGORY_CHECKER_PERIOD = "checker-period";
    public static final String CATEGORY_CHECKER_SCENARIO = "checker-scenario";
    public static final String CATEGORY_CHECKER_VERSION = "checker-version";
    public static final String CATEGORY_CHECKER_CURRENCY = "checker-currency";
    public static final String CATEGORY_CHECKER_ELEMENT = "checker-element";
    public static final String CATEGORY_CHECKER_CUS = "checker-cus";
    public static final String CATEGORY_CHECKER_CONSOLIDATION = "checker-consolidation";
    public static final String CATEGORY_CHECKER_PROPERTY = "checker-property";
    /**
     * The two families share the per-dimension suffixes; table and sys-ver occur only as checker
     * tags, while clear, dims, data, close and data-detail occur only as upgrade tags.
     */
    public static final String CATEGORY_UPGRADE = "upgrade";
    public static final String CATEGORY_UPGRADE_CLEAR = "upgrade-clear";
    public static final String CATEGORY_UPGRADE_SCHEMA = "upgrade-schema";
    public static final String CATEGORY_UPGRADE_DIMS = "upgrade-dims";
    public static final String CATEGORY_UPGRADE_ENTITY = "upgrade-entity";
    public static final String CATEGORY_UPGRADE_ACCOUNT = "upgrade-account";
    public static final String CATEGORY_UPGRADE_PERIOD = "upgrade-period";
    public static final String CATEGORY_UPGRADE_SCENARIO = "upgrade-scenario";
    public static final String CATEGORY_UPGRADE_CURRENCY = "upgrade-currency";
    public static final String CATEGORY_UPGRADE_VERSION = "upgrade-version";
    public static final String CATEGORY_UPGRADE_ELEMENT = "upgrade-element";
    public static final String CATEGORY_UPGRADE_CUS = "upgrade-cus";
    public static final String CATEGORY_UPGRADE_CONSOLIDATION = "upgrade-consolidation";
    public static final String CATEGORY_UPGRADE_DATA = "upgrade-data";
    public static final String CATEGORY_UPGRADE_CLOSE = "upgrade-close";
    public static final String CATEGORY_UPGRADE_DATA_DETAIL = "upgrade-data-detail";
    public static final String CATEGORY_UPGRADE_PROPERTY = "upgrade-property";

    public static final String PREFIX = "EAS";
    public static final String PREFIX_AFTER = "._inv";
    //数据库单表
    public static final String SYS_VERSION_TABLE = "T_SYS_DATACENTER";
    public static final String SYS_ORG_TREE = "T_ORG_TREE";
    public static final String SYS_ORG_STRUCTURE = "T_ORG_STRUCTURE";
    public static final String SYS_CURRENCY = "T_BD_CURRENCY";
    public static final String SYS_COSTCENTER = "T_ORG_COSTCENTER";
    public static final String SYS_BASEUNIT = "T_ORG_BASEUNIT";

    public static final String EAS_SCHEMA = "T_MBG_BGSCHEME";
    public static final String EAS_SCHEMA_TYPE = "T_MBG_BgSchemeType";
    public static final String EAS_DIM = "T_MBG_MBGDIM";
    public static final String EAS_DIM_VIEW = "T_MBG_MBGVIEW";
    public static final String EAS_DIM_SETTING = "T_MBG_BGDIMSETTINGS";
    public static final String EAS_DIM_SETTING_MEMBER = "T_MBG_BGDIMSETTINGSMEMBER";
    public static final String EAS_ORG = "T_MBG_BGORGUNIT";
    public static final String EAS_ORG_VIEW = "T_MBG_BGORGVIEW";

    public static final String EAS_ACCOUNT = "T_MBG_BGACCOUNT";
    public static final String EAS_ACCOUNT_VIEW = "T_MBG_BGACCOUNTVIEW";

    public static final String EAS_USERDEFINED = "T_MBG_MBGMEMBER";
    /**
     * EAS_USERDEFINED_VIEW holds the same string as EAS_DIM_VIEW, so both constants name one table
     * and that name appears twice in UPGRADE_TABLES.
     */
    public static final String EAS_USERDEFINED_VIEW = "T_MBG_MBGVIEW";
    public static final String EAS_PERIOD = "T_MBG_BgPeriod";
    public static final String EAS_PERIOD_TYPE = "T_MBG_BgPeriodType";
    public static final String EAS_PERIOD_DISP = "T_MBG_BgPeriodDisp";
    public static final String EAS_ELEMENT = "T_MBG_BGELEMENT";
    public static final String EAS_VERSION = "T_MBG_BGVERSION";
    public static final String EAS_SCENARIO = "T_MBG_BGSCENARIO";
    //属性
    public static final String EAS_PROPERTY_SORT = "T_MBG_BGPROPERTYSORT";
    public static final String EAS_PROPERTY = "T_MBG_BGPROPERTY";
    public static final String EAS_PROPERTY_REF = "T_MBG_PROPERTYREFSOURCE";
    /**
     * These three values are literal identifiers kept verbatim; nothing in this class relates them
     * to the property table constants above.
     */
    public static final String EAS_PROPERTY_ORGUNIT = "33F82845";
    public static final String EAS_PROPERTY_ACCOUNT = "E68E9293";
    public static final String EAS_PROPERTY_CUS = "D177852B";

    //维度编码
    public static final String BG_ORGANIZATION = "BG_Organization";
    public static final String BG_ACCOUNT = "BG_Account";
    public static final String BG_PERIOD = "BG_Period";
    public static final String BG_CURRENCY = "BG_Currency";
    public static final String BG_ELEMENT = "BG_Element";
    public static final String BG_SCENARIO = "BG_Scenario";
    public static final String BG_VERSION = "BG_Version";
    /**
     * BG_CONSOLIDATION has no entry in DIMNUMBERMAP, so looking it up there returns null, and no
     * enum number in EB_DIMNUMBERMAP leads to it.
     */
    public static final String BG_CONSOLIDATION = "BG_Consolidation";

    public static final String EAS_PERIOD_NUMBER = "EasPeriod";
    public static final String EAS_PERIOD_SHORT_NUMBER = "epd";
    public static final String EAS_SCENARIO_BUDGET = "BgData";
    public static final String EAS_SCENARIO_ACTUAL = "ActData";
    public static final String EAS_VERSION_VE = "Ve";
    /**
     * EAS_ELEMENT_01 is the only key of DEFAULT_ELEMENT_NUMBER_MAP, where it leads to "Money".
     */
    public static final String EAS_ELEMENT_01 = "01";
    public static final String EB_CHANGETYPE_INTERGRATION = "DataIntegration";
    public static final String EB_CHANGETYPE_CURRENTPERIOD = "CurrentPeriod";
    public static final String EB_VERSION_ACTUAL = "ACTUAL";
    public static final String EB_DATATYPE_ACTUAL = "Actual";
    public static final String EB_DATATYPE_BUDGET = "Budget";
    /**
     * Scenario type codes are the strings "0" and "1", not numbers, so the scenario maps below
     * must be queried with String keys; an Integer 0 would find nothing.
     */
    public static final String SCENARIO_TYPE_ACTUAL = "1";
    public static final String SCENARIO_TYPE_BUDGET = "0";
    /**
     * Maps the source version number "Ve" to "ACTUAL"; any other version number is absent and
     * yields null. Capacity 16 holds the single entry without resizing.
     */
    public static final Map<String, String> DEFAULT_VERSION_NUMBER_MAP = new HashMap<>(16);

    static {
        DEFAULT_VERSION_NUMBER_MAP.put(EAS_VERSION_VE, EB_VERSION_ACTUAL);
    }

    public static final Map<String, String> DEFAULT_ELEMENT_NUMBER_MAP = new HashMap<>(16);

    static {
        DEFAULT_ELEMENT_NUMBER_MAP.put(EAS_ELEMENT_01, "Money");
    }

    /**
     * Both scenario maps use the same two keys: "0" leads to Budget here and to BgData in
     * DEFAULT_SCENARIO_ID_NUMBER_MAP, "1" to Actual and ActData. Together they turn one type code
     * into both the EB data type and the source scenario number.
     */
    public static final Map<String, String> DEFAULT_SCENARIO_ID_EBNUMBER_MAP = new HashMap<>(16);

    static {
        DEFAULT_SCENARIO_ID_EBNUMBER_MAP.put(SCENARIO_TYPE_BUDGET, EB_DATATYPE_BUDGET);
        DEFAULT_SCENARIO_ID_EBNUMBER_MAP.put(SCENARIO_TYPE_ACTUAL, EB_DATATYPE_ACTUAL);
    }

    public static final Map<String, String> DEFAULT_SCENARIO_ID_NUMBER_MAP = new HashMap<>(16);

    static {
        DEFAULT_SCENARIO_ID_NUMBER_MAP.put(SCENARIO_TYPE_BUDGET, EAS_SCENARIO_BUDGET);
        DEFAULT_SCENARIO_ID_NUMBER_MAP.put(SCENARIO_TYPE_ACTUAL, EAS_SCENARIO_ACTUAL);
    }

    /**
     * Period type codes kept as four-letter literals; no map in this class translates them.
     */
    public static final String PERIOD_TYPE_QJFL = "QJFL";
    public static final String PERIOD_TYPE_YEAR = "YEAR";
    public static final String PERIOD_TYPE_HALF = "HALF";
    public static final String PERIOD_TYPE_QUAR = "QUAR";
    public static final String PERIOD_TYPE_MONT = "MONT";

    /**
     * The array order is the order written here, not the order of declaration; SYS_COSTCENTER and
     * SYS_BASEUNIT sit near the end although they are declared with the other system tables. It
     * has 27 entries but 26 distinct names, because of the shared view table.
     */
    public static final String[] UPGRADE_TABLES = new String[]{
            SYS_VERSION_TABLE, SYS_ORG_TREE, SYS_ORG_STRUCTURE, SYS_CURRENCY, EAS_SCHEMA,
            EAS_SCHEMA_TYPE, EAS_DIM, EAS_DIM_VIEW, EAS_DIM_SETTING,
            EAS_DIM_SETTING_MEMBER, EAS_ORG, EAS_ORG_VIEW,
            EAS_ACCOUNT, EAS_ACCOUNT_VIEW,
            EAS_PERIOD, EAS_PERIOD_TYPE, EAS_PERIOD_DISP,
            EAS_USERDEFINED, EAS_USERDEFINED_VIEW,
            EAS_ELEMENT, EAS_VERSION, EAS_SCENARIO,
            SYS_COSTCENTER, SYS_BASEUNIT,
            EAS_PROPERTY_SORT, EAS_PROPERTY, EAS_PROPERTY_REF
    };

    /**
     * Maps each BG_ dimension code to its SysDimensionEnum constant; seven entries, covering every
     * BG_ code except BG_CONSOLIDATION.
     */
    public static final Map<String, SysDimensionEnum> DIMNUMBERMAP = new HashMap<>(16);

    static {
        DIMNUMBERMAP.put(BG_ORGANIZATION, SysDimensionEnum.Entity);
        DIMNUMBERMAP.put(BG_ACCOUNT, SysDimensionEnum.Account);
        DIMNUMBERMAP.put(BG_PERIOD, SysDimensionEnum.BudgetPeriod);
        DIMNUMBERMAP.put(BG_CURRENCY, SysDimensionEnum.Currency);
        DIMNUMBERMAP.put(BG_ELEMENT, SysDimensionEnum.Metric);
        DIMNUMBERMAP.put(BG_SCENARIO, SysDimensionEnum.DataType);
        DIMNUMBERMAP.put(BG_VERSION, SysDimensionEnum.Version);
    }

    /**
     * Inverse of DIMNUMBERMAP, keyed by the enum's number string, so Entity's number leads back to
     * BG_Organization. A dimension added to only one of the two maps would break the round trip
     * between them.
     */
    public static final Map<String, String> EB_DIMNUMBERMAP = new HashMap<>(16);

    static {
        EB_DIMNUMBERMAP.put(SysDimensionEnum.Entity.getNumber(), BG_ORGANIZATION);
        EB_DIMNUMBERMAP.put(SysDimensionEnum.Account.getNumber(), BG_ACCOUNT);
        EB_DIMNUMBERMAP.put(SysDimensionEnum.BudgetPeriod.getNumber(), BG_PERIOD);
        EB_DIMNUMBERMAP.put(SysDimensionEnum.Currency.getNumber(), BG_CURRENCY);
        EB_DIMNUMBERMAP.put(SysDimensionEnum.Metric.getNumber(), BG_ELEMENT);
        EB_DIMNUMBERMAP.put(SysDimensionEnum.DataType.getNumber(), BG_SCENARIO);
        EB_DIMNUMBERMAP.put(SysDimensionEnum.Version.getNumber(), BG_VERSION);
    }

    /**
     * The data-table column names below are the keys shared by the three column maps; the account
     * column is the short name f2, paired with the literal Acc in F2_SRCNUMBER.
     */
    public static final String EAS_TABLE_SYNC_LOG = "eb_eas_table_sync_log";
    public static final String DATA_TABLE_FIELD_ORG = "forgunitid";
    public static final String DATA_TABLE_FIELD_PERIOD = "fbgperiodid";
    public static final String DATA_TABLE_FIELD_CURRENCY = "fcurrencyid";
    public static final String DATA_TABLE_FIELD_ELEMENT = "fbgelementid";
    public static final String DATA_TABLE_FIELD_SCENARIO = "fscenario";
    public static final String DATA_TABLE_FIELD_VERSION = "fversion";
    public static final String DATA_TABLE_FIELD_ACCOUNT = "f2";
    public static final String F2_SRCNUMBER = "Acc";

    /**
     * Keyed by data-table column, gives the source table holding that column's members. It has six
     * entries; the account column f2 has none, so looking it up returns null. For example,
     * forgunitid leads to T_ORG_COSTCENTER, not to EAS_ORG.
     */
    public static final Map<String, String> EAS_DIM_TABLE_MAP = new HashMap<>(16);

    static {
        EAS_DIM_TABLE_MAP.put(DATA_TABLE_FIELD_ORG, SYS_COSTCENTER);
        EAS_DIM_TABLE_MAP.put(DATA_TABLE_FIELD_PERIOD, EAS_PERIOD);
        EAS_DIM_TABLE_MAP.put(DATA_TABLE_FIELD_CURRENCY, SYS_CURRENCY);
        EAS_DIM_TABLE_MAP.put(DATA_TABLE_FIELD_ELEMENT, EAS_ELEMENT);
        EAS_DIM_TABLE_MAP.put(DATA_TABLE_FIELD_SCENARIO, EAS_SCENARIO);
        EAS_DIM_TABLE_MAP.put(DATA_TABLE_FIELD_VERSION, EAS_VERSION);
    }

    /**
     * Translates a SysDimensionEnum number to its data-table column. Worked chain: Entity's number
     * gives forgunitid here, and forgunitid gives T_ORG_COSTCENTER in EAS_DIM_TABLE_MAP; for
     * Account the first step gives f2 and the second gives null.
     */
    public static final Map<String, String> EB_EAS_DIM_MAP = new HashMap<>(16);

    static {
        EB_EAS_DIM_MAP.put(SysDimensionEnum.Entity.getNumber(), DATA_TABLE_FIELD_ORG);
        EB_EAS_DIM_MAP.put(SysDimensionEnum.Account.getNumber(), DATA_TABLE_FIELD_ACCOUNT);
        EB_EAS_DIM_MAP.put(SysDimensionEnum.BudgetPeriod.getNumber(), DATA_TABLE_FIELD_PERIOD);
        EB_EAS_DIM_MAP.put(SysDimensionEnum.Currency.getNumber(), DATA_TABLE_FIELD_CURRENCY);
        EB_EAS_DIM_MAP.put(SysDimensionEnum.Metric.getNumber(), DATA_TABLE_FIELD_ELEMENT);
        EB_EAS_DIM_MAP.put(SysDimensionEnum.DataType.getNumber(), DATA_TABLE_FIELD_SCENARIO);
        EB_EAS_DIM_MAP.put(SysDimensionEnum.Version.getNumber(), DATA_TABLE_FIELD_VERSION);
    }

    /**
     * Reverse of EB_EAS_DIM_MAP, returning the enum constant itself rather than its number. Both
     * maps cover the same seven columns, so a column found in one is found in the other.
     */
    public static final Map<String, SysDimensionEnum> EAS_EB_DIM_MAP = new HashMap<>(16);

    static {
        EAS_EB_DIM_MAP.put(DATA_TABLE_FIELD_ORG, SysDimensionEnum.Entity);
        EAS_EB_DIM_MAP.put(DATA_TABLE_FIELD_ACCOUNT, SysDimensionEnum.Account);
        EAS_EB_DIM_MAP.put(DATA_TABLE_FIELD_PERIOD, SysDimensionEnum.BudgetPeriod);
        EAS_EB_DIM_MAP.put(DATA_TABLE_FIELD_CURRENCY, SysDimensionEnum.Currency);
        EAS_EB_DIM_MAP.put(DATA_TABLE_FIELD_ELEMENT, SysDimensionEnum.Metric);
        EAS_EB_DIM_MAP.put(DATA_TABLE_FIELD_SCENARIO, SysDimensionEnum.DataType);
        EAS_EB_DIM_MAP.put(DATA_TABLE_FIELD_VERSION, SysDimensionEnum.Version);
    }

    /**
     * Kept as complete strings including the colon; nothing in this class splits them into parts.
     */
    public static final String OFFSETDEBIT = "Csl:CSL-05";
    public static final String OFFSETCREDIT = "Csl:CSL-06";
    /**
     * These are plain String fields holding "Account", "Entity", "BudgetPeriod", "ChangeType" and
     * "AuditTrail". EasUpgradeConstants.Account is this string, not SysDimensionEnum.Account,
     * which is why the maps above always qualify the enum constants.
     */
    public static final String Account = "Account";
    public static final String Entity = "Entity";
    public static final String BudgetPeriod = "BudgetPeriod";
    public static final String ChangeType = "ChangeType";
    public static final String AuditTrail = "AuditTrail";
}
