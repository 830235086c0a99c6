/*
 * Collects the string, number and flag constants used by the budget OLAP cube code. These cover
 * separators, query and save thread-pool settings, and the names of the fact, dimension, closure
 * and related-party tables and their indexes. They also cover fact-table column names and the
 * element and attribute names of the cube schema XML. A static block maps twelve system dimension
 * numbers to their fact columns, and getFieldMap exposes that map read-only. The getConnectSerial
 * overloads build connection strings by putting the catalog into a MessageFormat template. Two of
 * them first look up the catalog's datasource address through DataConnectCacheUtil, and the third
 * takes the address from the caller.
 */
package kd.epm.eb.common.constant;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;

import kd.epm.eb.common.utils.DataConnectCacheUtil;
import kd.epm.eb.common.utils.DatasourceModel;

import static kd.epm.eb.common.enums.SysDimensionEnum.Account;
import static kd.epm.eb.common.enums.SysDimensionEnum.AuditTrail;
import static kd.epm.eb.common.enums.SysDimensionEnum.BudgetPeriod;
import static kd.epm.eb.common.enums.SysDimensionEnum.ChangeType;
import static kd.epm.eb.common.enums.SysDimensionEnum.Currency;
import static kd.epm.eb.common.enums.SysDimensionEnum.DataType;
import static kd.epm.eb.common.enums.SysDimensionEnum.Entity;
import static kd.epm.eb.common.enums.SysDimensionEnum.InternalCompany;
import static kd.epm.eb.common.enums.SysDimensionEnum.Metric;
import static kd.epm.eb.common.enums.SysDimensionEnum.Period;
import static kd.epm.eb.common.enums.SysDimensionEnum.Version;
import static kd.epm.eb.common.enums.SysDimensionEnum.Year;

/**
 * 立方相关数据
 */
public class OlapConstant {
    //分隔符
    public static final String SEP_EXCLAMATION_MARK = "!";
    public static final String SEP_DECIMAL_MARK = ".";
    public static final String SEP_UNDERLINE_MARK = "_";
    public static final String SEP_COMMA_MARK = ",";
    /**
     * Full-width comma, kept apart from the ASCII comma above so text using either form can be
     * split.
     */
    public static final String SEP_COMMA_MARK_CHS = "，";
    public static final String SEP_PERCENT_MARK = "%";
    public static final String SEP_AT_MARK = "@";
    public static final String SEP_POUND_MARK = "#";
    public static final String SEP_SINGLE_QUOTATION_MARK = "'";
    public static final String SEP_OLAP_MARK = "`";
    public static final String SEP_MDX = "->";
    /**
     * Full-width (ideographic) space, not the ASCII space character.
     */
    public static final String SEP_SPACE_MARK_SBC = "　";

    public static final String MEASURES = "measures";
    public static final String MEASURES_VALUE = "va";
    public static final String OLAP_SERVER_NAME = "OLAP_SERVER_NAME";
    public static final String OLAP_STORAGE_NAME = "OLAP_STORAGE_NAME";
    public static final String OLAP_STORAGE_DB = "OLAP_STORAGE_DB";
    public static final String OLAP_STORAGE_SHREK = "OLAP_STORAGE_SHREK";

    public static final String OLAP_SQL_GROUPBY = "BudgetOlap.hasGroupBy";
    /**
     * Read once when the class loads, from the BudgetOlap.hasGroupBy system property. An unset
     * property gives true, and any value other than "true" in any letter case gives false. Setting
     * the property after class load changes nothing.
     */
    public static final boolean hasGroupBy = Boolean.parseBoolean(System.getProperty(OLAP_SQL_GROUPBY, "true"));

    // 立方查询线程
    public static final String MAX_THREAD_SIZE = "MAX_THREAD_SIZE";
    public static final String MAX_THREAD_VALUE = "4";
    public static final String OLAP_QUERY_NAME = "BudgetOlapThreadPool";
    public static final int OLAP_QUERY_CORE_SIZE =  8;
    /**
     * Holds a property key name, not a thread count; only the core size beside it is a fixed
     * number.
     */
    public static final String OLAP_QUERY_MAX_SIZE = "BudgetOlapThreadPool.maxThreads";
    // 立方保存线程
    public static final String OLAP_SAVE_NAME = "BudgetSaveThreadPool";
    public static final int OLAP_SAVE_CORE_SIZE =  8;
    public static final String OLAP_SAVE_MAX_SIZE = "BudgetSaveThreadPool.maxThreads";

    public static final String MAX_DATAFACT_SIZE = "MAX_DATAFACT_SIZE";
    public static final int MAX_DATAFACT_VALUE = 32;

    public static final String MODEL_CUBE_SHOWNUMBER = "MODEL_CUBE_SHOWNUMBER";

    // 立方分类账目对应列
    public static final String CUBE_TABLE_MANAGER = "t_eb_cubemanager";
    public static final String CUBE_TABLE_DIMKEY = "t_eb_dim";
    public static final String CUBE_TABLE_DIMPK = "pk_eb_dim";
    public static final String CUBE_TABLE_DIMUIX = "ux_eb_dim";
    public static final String CUBE_TABLE_DIMIX = "ix_eb_dim";

    public static final String CUBE_TABLE_FACT = "t_eb_d";
    public static final String CUBE_TABLE_PK = "pk_eb_d";
    public static final String CUBE_TABLE_UIX = "ux_eb_d";
    public static final String CUBE_TABLE_IX = "ix_eb_d";
    /**
     * 立方事实
     */
    public static final String CUBE_DIMENSION_FACT = "t_eb_d";
    public static final String CUBE_DIMENSION_PK = "pk_eb_d";
    public static final String CUBE_DIMENSION_IX = "ix_eb_d";

    /**
     * 公司闭包表
     */
    public static final String CUBE_DIMENSION_CLOSURE = "t_eb_c";
    public static final String CUBE_DIMENSION_CLOSURE_UX = "ux_eb_c";
    /**
     * 关联方事实
     */
    public static final String CUBE_TABLE_OTHER_FACT = "t_eb_od";
    public static final String CUBE_TABLE_OTHER_PK = "pk_eb_od";
    public static final String CUBE_TABLE_OTHER_UIX = "ux_eb_od";
    public static final String CUBE_TABLE_OTHER_IX = "ix_eb_od";

    /******* 云分析命名 *******/
    public static final String FIELD_ORG = "forgunitid";
    public static final String FIELD_ACCOUNT = "faccountid";
    public static final String FIELD_YEAR = "fyearid";
    public static final String FIELD_PERIOD = "fperiodid";
    public static final String FIELD_CURRENCY = "fcurrencyid";
    public static final String FIELD_VERSION = "fversionid";
    /**
     * FIELD_SCENARIO and FIELD_PROCESS are not added to fieldMap below, so a lookup there never
     * returns them.
     */
    public static final String FIELD_SCENARIO = "fscenarioid";
    public static final String FIELD_PROCESS = "fprocessid";
    public static final String FIELD_AT = "fatid";
    public static final String FIELD_CT = "fctid";
    public static final String FIELD_IC = "ficid";
    public static final String FIELD_DT = "fdtid";
    public static final String FIELD_METRIC = "fmetricid";
    public static final String FIELD_BUDGETPERIOD = "fbgperiodid";
    public static final String FIELD_VALUE = "fvalue";
    /**
     * A char, not a String; it equals the leading letter shared by the column names above.
     */
    public static final char FIELD_USERDEFAULT = 'f';

    /**
     * Keyed by SysDimensionEnum number, valued by fact-table column name; built once in the static
     * block and never replaced.
     */
    private static final Map<String, String> fieldMap;
    static {
        // Sized for 32 entries although only twelve are added, so the map never has to grow during
        // setup.
        final Map<String, String> _fieldMap = Maps.newHashMapWithExpectedSize(32);
        _fieldMap.put(Entity.getNumber(), OlapConstant.FIELD_ORG);
        _fieldMap.put(Account.getNumber(), OlapConstant.FIELD_ACCOUNT);
        _fieldMap.put(Year.getNumber(), OlapConstant.FIELD_YEAR);
        _fieldMap.put(Period.getNumber(), OlapConstant.FIELD_PERIOD);
        _fieldMap.put(Currency.getNumber(), OlapConstant.FIELD_CURRENCY);
        _fieldMap.put(Version.getNumber(), OlapConstant.FIELD_VERSION);
        _fieldMap.put(AuditTrail.getNumber(), OlapConstant.FIELD_AT);
        _fieldMap.put(ChangeType.getNumber(), OlapConstant.FIELD_CT);
        _fieldMap.put(InternalCompany.getNumber(), OlapConstant.FIELD_IC);
        _fieldMap.put(DataType.getNumber(), OlapConstant.FIELD_DT);
        _fieldMap.put(Metric.getNumber(), OlapConstant.FIELD_METRIC);
        _fieldMap.put(BudgetPeriod.getNumber(), OlapConstant.FIELD_BUDGETPERIOD);
        // The wrapper makes put or remove through getFieldMap throw UnsupportedOperationException.
        // A number with no entry, such as an unmapped or custom dimension, yields null from get.
        fieldMap = Collections.unmodifiableMap(_fieldMap);
    }

    /**
     * Returns the same shared unmodifiable map on every call, so callers must copy it before
     * changing anything.
     */
    public static Map<String, String> getFieldMap() {
        return fieldMap;
    }

    /**
     * The array has 10 entries, each a distinct dimension.
     */
    public final static String[] DEFAULT_EPM_FIX_DIMENSION = {Entity.getNumber(),Account.getNumber(),
            BudgetPeriod.getNumber(), Currency.getNumber(), Version.getNumber(), AuditTrail.getNumber(), ChangeType.getNumber(),
            DataType.getNumber(), Metric.getNumber(), InternalCompany.getNumber()};

    /**** 立方创建相关属性 ****/
    public static final String REPORT_ID = "REPORT_ID";

    public static final String DEF_MEMBER_NUMBER = "DEF_MEMBER_NUM_";
    public static final String DEF_MEMBER_ID = "DEF_MEMBER_ID_";
    public static final String DEF_MEMBER_MDX_NUMBER = "DEF_MEMBER_MDX_NUM_";

    // 立方维度XML模板 -- 初始化应用、立方
    public static final String SCHEMA = "Schema";
    public static final String SCHEMA_VALUE = "KDOLAP";
    public static final String DATA_FACT_TABLES = "DATA_FACT_TABLES";
    public static final String DATA_FACT_TABLES_DIM = "DATA_FACT_TABLES_DIM";
    public static final String DATA_FACT_ACCOUNT = "DATA_FACT_ACCOUNT";
    public static final String CUBE = "Cube";
    public static final String VIEW = "View";
    public static final String SQL = "SQL";
    public static final String PARAMETER = "Parameter";
    public static final String DIMENSION = "Dimension";
    public static final String HIERARCHY = "Hierarchy";
    public static final String TABLE = "Table";
    public static final String TABLE_L = "table";
    public static final String LEVEL = "Level";
    public static final String MEASURE = "Measure";
    public static final String PROPERTY = "Property";
    public static final String CALCMEMBER = "CalculatedMember";
    public static final String RELATION = "Relation";
    public static final String PARTITION = "Partition";

    /**
     * Same text as FIELD_VALUE, so either constant names the fact value column.
     */
    public static final String VALUE = "fvalue";
    public static final String HAS_ORG_DIMENSION = "HAS_ORG_DIMENSION";

    // 属性定义

    public static final String NAME = "name";
    public static final String ALIAS = "alias";
    public static final String DIALECT = "dialect";
    public static final String FOREIGNKEY = "foreignKey";
    public static final String TYPE = "type";
    public static final String HASALL = "hasAll";
    public static final String ALLMEMBERNAME = "allMemberName";
    public static final String PRIMARYKEY = "primaryKey";
    public static final String PRIMARYKEYTABLE = "primaryKeyTable";
    public static final String UNIQUEMEMBERS = "uniqueMembers";

    // supervening
    public static final String COLUMN = "column";
    public static final String NAMECOLUMN = "nameColumn";
    public static final String ORDERCOLUMN = "ordinalColumn";
    public static final String PARENTCOLUMN = "parentColumn";
    public static final String NULLPARENTVALUE = "nullParentValue";
    public static final String CHILDCOLUMN = "childColumn";
    public static final String FORMULA = "formula";
    public static final String DIMUSAGE = "DimensionUsage";

    //sort
    public static final String ORDER_BY = "orderBy";

    //multiDimensionPartition
    public static final String DIMENSIONS = "dimensions";

    // virtualMembers 虚成员相关
    public static final String WEIGHT = "weight";
    public static final String AGGREGATE = "disableAgg";
    public static final String BPTYPE = "bpType";
    public static final String CurrentMember = "CurrentMember";




    // virtualMembers 虚成员实体对应的字段名称
    public static final String COLUMN_ID = "fid";
    public static final String COLUMN_NUMBER = "fnumber";
    public static final String COLUMN_PARENTID = "fparent";
    public static final String COLUMN_WEIGHT = "fweight";
    public static final String COLUMN_AGGREGATE = "faggregate";
    public static final String COLUMN_BPTYPE = "fbptype";


    public static final String AGGREGATOR = "aggregator";


    /**
     * Both take their text from BgConstant, so the optimize flags always match the true and false
     * strings used there.
     */
    public static final String OPTIMIZE_VALUE_TRUE = BgConstant.TRUE_STR;
    public static final String OPTIMIZE_VALUE_FALSE = BgConstant.FALSE_STR;
    public static final String OPTIMIZE_TAG = "OPTIMIZE_TAG_";
    public static final String PREFIX = "CUBE";

    /**
     * Looks up the catalog's cached address, appends it to the template, and lets MessageFormat
     * fill {0} with the catalog. For catalog "B01" the result is
     * "provider=kingdee.olap.Shrek;initialcatalog=B01;isForTest=false;language=zh;datasource="
     * followed by the address.
     */
    public static String getConnectSerial (String catalog) {
        String olapconnect = DataConnectCacheUtil.getCacheConnectAddress(catalog).getAddress();
        // The address is joined into the pattern before formatting, so MessageFormat parses it
        // too. It must contain no apostrophe or brace, or that text would be read as format
        // syntax.
        final String CUBE_CATALOG = "provider=kingdee.olap.Shrek;initialcatalog={0};isForTest=false;language=zh;datasource=" + olapconnect;
        return MessageFormat.format(CUBE_CATALOG, catalog);
    }

    /**
     * Unlike the single-argument form, this drops language=zh and adds ClientVersion at the end.
     * The version is joined as plain digits by String.valueOf before formatting, so 1000 stays
     * "1000" rather than becoming a grouped number.
     */
    public static String getConnectSerial (String catalog, int version) {
        String olapconnect = DataConnectCacheUtil.getCacheConnectAddress(catalog).getAddress();
        final String CUBE_CATALOG = "provider=kingdee.olap.Shrek;initialcatalog={0};isForTest=false;datasource=" + olapconnect+";ClientVersion="+String.valueOf(version);
        return MessageFormat.format(CUBE_CATALOG, catalog);
    }

    /**
     * Uses the address exactly as given, with no cache lookup and no language entry; the same
     * apostrophe and brace rule applies, because the address also joins the pattern.
     */
    public static String getConnectSerial (String olapconnect, String catalog) {
        final String CUBE_CATALOG = "provider=kingdee.olap.Shrek;initialcatalog={0};isForTest=false;datasource=" + olapconnect;
        return MessageFormat.format(CUBE_CATALOG, catalog);
    }

    /**
     * Returns the cached DatasourceModel itself, whose getAddress the two catalog-only overloads
     * read, for callers needing more than the address string.
     */
    public static DatasourceModel getConnectMsg (String catalog) {
        return DataConnectCacheUtil.getCacheConnectAddress(catalog);
    }
}
