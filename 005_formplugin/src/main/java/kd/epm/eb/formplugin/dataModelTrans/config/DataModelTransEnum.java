/*
 * Describes, with one enum constant per record type, the forms and tables that a data model
 * transfer handles, and answers lookups over that fixed list. Each constant binds a form id and a
 * table name to several columns: one filters by model, one identifies rows, one links a child
 * table to its parent, and some detect duplicates. Each also carries a level and flags for main
 * table and main-sub model use. The static helpers scan values() in declaration order and return
 * the first match, or a default such as "FID" or null when nothing matches. Getters normalise
 * case: keys, form ids and table names come back lower case, and column names upper case. The
 * level lists feed getAllMainTableFormID, which orders main-table form ids by level 0, 2, 1 and
 * then -1.
 */
package kd.epm.eb.formplugin.dataModelTrans.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.formplugin.dataModelTrans.constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

/**
 * Constructor arguments run in this order: key, form id, table name, dseq, label, model filter
 * column, filter condition, relation column, id column, number column, level, main flag, main-sub
 * flag and unique columns. Business records come first and dimension member tables after them;
 * dseq restarts at 1 in the second group, so it is not unique across the enum.
 */
public enum DataModelTransEnum {

    // 预算体系 (0)
    model("model", "epm_model", "t_eb_model", 1, getModel(), "fid", "", "", "fid", "fshownumber", 0, 1, 1, ""),

    // 预算维度
    dimension("dimension", "epm_dimension", "t_eb_dimension", 2, getDimension(), "fmodelid", "", "", "fid", "fnumber", 0, 1, 1, ""),

    // 自定义属性
    customproperty("customproperty", "eb_customproperty", "t_eb_customproperty",
        3, getCustomproperty(), "fmodelid", "", "", "fid", "fnumber", 2, 1, 1, "FDIMENSIONID"),

    /**
     * On a child table (main flag 0) the id column is empty and the relation column points at the
     * parent row. The number slot holds the parent table name instead of a column, and
     * getSecendTableByMainTable relies on that, so "t_eb_customproperty" yields this constant's
     * table.
     */
    custompropertyvalue("custompropertyvalue", "eb_custompropertyvalue", "t_eb_custompropertyvalue",
        3, getCustompropertyvalue(), "", "", "fpropertyid", "", "t_eb_customproperty", 2, 0, 1, ""),

    //维度视图
    dimensionview("dimensionview", "eb_dimensionview", "t_eb_dimensionview", 3, getDimensionview(), "fmodelid",
        "", "", "fid", "fnumber", 1, 1, 1, "FDIMENSIONID"),
    /**
     * Level -1 is outside the three levels named at showLevel, yet getAllMainTableFormID still
     * collects level -1 main tables last; this child is left out there because its main flag is 0.
     */
    membersaveselect("membersaveselect", "eb_membersaveselect", "t_eb_membersaveselect",
        3, getMembersaveselect(), "", "", "fviewid", "", "t_eb_dimensionview", -1, 0, 1, ""),

    /**
     * Unique columns are a comma-separated list; getUniqueFields turns this one into
     * "FVIEWID,FDIMENSIONID", and an empty string means no unique columns are declared.
     */
    viewmember("viewmember", "eb_viewmember", "t_eb_viewmember",
        3, getViewmember(), "fmodelid", "", "", "fid", "fnumber", -1, 1, 1, "FVIEWID,FDIMENSIONID"),

    applicationscenario("applicationscenario", "eb_applicationscenario", "t_eb_applicationscenario",
        3, getApplicationScenario(), "fmodelid", "", "", "fid", "fnumber", 1, 1, 1, ""),

    bizmodel("bizmodel", "eb_businessmodel", "t_eb_businessmodel",
        3, getBizModel(), "fmodelid", "", "", "fid", "fnumber", 1, 1, 1, ""),

    dataset("dataset", "eb_dataset", "t_eb_dataset",
        4, getDataset(), "fmodel", "", "", "fid", "fnumber", 1, 1, 1, ""),

    datasetcatalog("datasetcatalog", "eb_datasetcatalog", "t_eb_datasetcatalog",
        4, getDatasetCatalog(), "fmodelid", "", "", "fid", "fnumber", -1, 1, 1, ""),


    examine("examine", "eb_examine", "t_eb_examine",
        5, getExamine(), "fmodelid", "", "", "fid", "fnumber", 1, 1, 1, ""),

    /**
     * Rows here are identified by fcode rather than fnumber, so
     * getFnumberName("t_eb_examinecategory") returns "FCODE".
     */
    examinecategory("examinecategory", "eb_examinecategory", "t_eb_examinecategory",
        5, getExamineCategory(), "fmodelid", "", "", "fid", "fcode", -1, 1, 1, "FBUSINESSMODEL"),

    /**
     * A main-sub flag of 0 keeps this table out of getMainTableFormIDByLevel whenever the transfer
     * type reports itself as main-sub model; otherwise it is listed like any other main table of
     * its level.
     */
    rulebatch("rulebatch", "eb_rulebatch", "t_eb_rulebatch",
        6, getRulebatch(), "fmodel", "", "", "fid", "fnumber", -1, 1, 0, ""), //批量规则

    rulebatchrelation("rulebatchrelation", "eb_rulebatchrelation", "t_eb_rulebatchrelation",
        6, getRulebatchrelation(), "", "", "frulebatch", "", "t_eb_rulebatch", -1, 0, 0, ""), //批量关系

    bizruleset("bizruleset", "eb_bizruleset", "t_eb_bizruleset",
        6, getBizruleset(), "fmodel", "", "", "fid", "fnumber", 1, 1, 1, ""),

    /**
     * Two constants name t_eb_bizruleset as parent, so
     * getSecendTableByMainTable("t_eb_bizruleset") returns both t_eb_bizruleformulaacc and
     * t_eb_rulefunction; this table name does not follow its form id.
     */
    bizrulesetacc("bizrulesetacc", "eb_bizrulesetacc", "t_eb_bizruleformulaacc",
        6, getBizrulesetacc(), "", "", "fruleid", "", "t_eb_bizruleset", -1, 0, 1, ""),

    rulefunctionsentity("rulefunctionsentity", "eb_rulefunctionsentity", "t_eb_rulefunction",
        6, getRulefunctionsentity(), "", "", "fruleid", "", "t_eb_bizruleset", -1, 0, 1, ""),

    dimensionvariable("dimensionvariable", "eb_dimensionvariable", "t_eb_dimensionvariable",
        6, getDimensionPeriodvariable(), "fmodelid", "", "", "fid", "fnumber", -1, 1, 1, "FDIMENSIONID"),

    periodvariable("periodvariable", "eb_periodvariable", "t_eb_periodvariable",
        6, getPeriodvariable(), "fmodelid", "", "", "fid", "fnumber", -1, 1, 1, ""),

    /**
     * The number column is empty here, so getFnumberName returns an empty string for this table,
     * not the "FNUMBER" default that is kept for unknown tables.
     */
    variableset("variableset", "eb_rule_varible", "t_eb_rulevariable",
            6, getVariableSet(), "fmodelid", "", "", "fid", "", -1, 1, 1, ""),


    templateentity("templateentity", "eb_templateentity", "t_eb_template",
        7, getTemplateentity(), "fmodelid", "", "", "fid", "fnumber", 1, 1, 1, ""),

    templatecatalog("templatecatalog", "eb_templatecatalog", "t_eb_templatecatalog",
        7, getTemplatecatalog(), "fmodelid", "", "", "fid", "fnumber", -1, 1, 1, ""),

    weavedescentity("weavedescentity", "eb_weavedescentity", "t_eb_weavedescentity",
        7, getTemplatecatalog(), "", "", "ftemplateid", "", "t_eb_template", -1, 0, 1, ""),

    /**
     * Unlike most child tables this one also names a model filter column, so
     * getModelFilterNameByTableName returns "FMODELID" for it while getFIDName returns the
     * relation column "FTEMPLATEID".
     */
    dimproperty("dimproperty", "eb_dimproperty", "t_eb_dimpropertysetting",
        7, getDimproperty(), "fmodelid", "", "ftemplateid", "", "t_eb_template", -1, 0, 1, ""),

    offsetrule("offsetrule", "eb_offsetrule", "t_eb_offsetrule",
        8, getOffsetrule(), "fmodelid", "", "", "fid", "fnumber", 1, 1, 0, ""),

    /**
     * The relation column is fid, so getFIDName("t_eb_offsetentry") returns "FID" even though the
     * table is a child of t_eb_offsetrule.
     */
    offsetentry("offsetentry", "eb_offsetentry", "t_eb_offsetentry",
        8, getOffsetentry(), "fmodelid", "", "fid", "", "t_eb_offsetrule", -1, 0, 0, ""),

    offsetrulecatalog("offsetrulecatalog", "eb_offsetrulecatalog", "t_eb_offsetrulecatalog",
        8, getOffsetrulecatalog(), "fmodelid", "", "", "fid", "fnumber", -1, 1, 0, ""),

    currencyconvert("currencyconvert", "eb_currencyconvertschem", "t_eb_currencyconvertschem", 10, getCurrencyconvert(), "fmodelid", "", "", "fid", "fnumber", 1, 1, 0, ""),

    // 多维分析方案
    diffanalyzescheme("diffanalyzescheme", "eb_diffanalyzescheme", "t_eb_diffanalyzescheme",
        10, getDiffanalyzescheme(), "fmodelid", "", "", "fid", "fnumber", -1, 1, 0, ""),

    // 执行分析方案
    execanalyzescheme("execanalyzescheme", "eb_execschemeentity", "t_eb_execschemeentity",
        10, getExecAnalyzeScheme(), "fmodelid", "", "", "fid", "fnumber", -1, 1, 0, ""),

    // 维度-成员关系
    epm_dimensionrelation("dimensionrelation", "epm_dimensionrelation", "t_eb_dimensionrelation", 14,
            getDimensionRelationName(), "fmodelid", "", "", "fid", "fnumber", -1, 1, 0, ""),
    /**
     * Linked to the dimension relation table through frelationid, and the only constant naming
     * that parent, so getSecendTableByMainTable("t_eb_dimensionrelation") returns just this table.
     */
    dimmemberrelation("dimmemberrelation", "epm_dimmemberrelation", "t_eb_dimmemberrelation", 20,
        getDimmemberRelation(), "", "", "frelationid", "", "t_eb_dimensionrelation", -1, 0, 0, ""),


    // 沙盘分析 (11)
    analysiscanvas("analysiscanvas", "eb_analysiscanvas", "t_eb_analysiscanvas",
        11, getAnalysisCanvas(), "", "", "", "fid", "fnumber", 1, 1, 1, ""),

    /**
     * With no model filter column, model filter lookups return an empty string for this table, as
     * they do for its parent analysiscanvas above.
     */
    analysiscanvasbox("analysiscanvasbox", "eb_analysiscanvas_box", "t_eb_analysiscanvas_box", 11, getAnalysisCanvasBox(), "", "", "fcanvasid", "", "t_eb_analysiscanvas", -1, 0, 0, ""),
    // 主子体系 (14  15)
    mainsubmodelbase("mainsubmodelbase", "eb_mainsubmodel_base", "t_eb_mainsubmodel", 14, getMainSubModelBase(), "", "", "", "fid", "fnumber", -1, 1, 0, ""),
    /**
     * Rows are scoped by fsubmodel instead of a model id column. Level -1 and main flag 1 put this
     * form id in the last group of getAllMainTableFormID, unless the transfer type is main-sub
     * model, where its main-sub flag of 0 drops it.
     */
    mainsubmodelsynclog("mainsubmodelsynclog", "bgmd_submodelsync_log", "t_eb_submodelsync_log", 15, getMainSubModelSyncLog(), "fsubmodel", "", "", "fid", "", -1, 1, 0, ""),

    //===================== 维度系统表 =====================
    Entity("Entity", "epm_entitymembertree", "t_eb_StructOfEnt", 1, getEntity(), "fmodelid", "", "", "fid", "fnumber", 2, 1, 1, ""),

    Account("Account", "epm_accountmembertree", "t_eb_StructOfAccount", 2, getAccount(), "fmodelid", "", "", "fid", "fnumber", 2, 1, 1, ""),

    Year("Year", "epm_yearmembertree", "t_eb_StructOfFY", 3, getYear(), "fmodelid", "", "", "fid", "fnumber", 2, 1, 1, ""),

    Period("Period", "epm_periodmembertree", "t_eb_StructOfPeriod", 4, getPeriod(), "fmodelid", "", "", "fid", "fnumber", 2, 1, 1, ""),

    BudgetPeriod("BudgetPeriod", "epm_bperiodmembertree", "t_eb_structofbperiod", 5, getBudgetPeriod(), "fmodelid", "", "",
            "fid", "fnumber", 2, 1, 1, ""),

    Version("Version", "epm_versionmembertree", "t_eb_StructOfVersion", 6, getVersion(), "fmodelid", "", "", "fid", "fnumber", 2, 1, 1, ""),

    Currency("Currency", "epm_currencymembertree", "t_eb_StructOfCurrency", 7, getCurrency(), "fmodelid", "", "", "fid", "fnumber", 2, 1, 1, ""),

    AuditTrail("AuditTrail", "epm_audittrialmembertree", "t_eb_StructOfAuditTrial", 8, getAuditTrail(), "fmodelid", "", "", "fid",
            "fnumber", 2, 1, 1, ""),

    ChangeType("ChangeType", "epm_changetypemembertree", "t_eb_structofchangetype", 9, getChangeType(), "fmodelid", "", "", "fid",
            "fnumber", 2, 1, 1, ""),

    InternalCompany("InternalCompany", "epm_icmembertree", "t_eb_structoficentity", 10, getInternalCompany(), "fmodelid", "", "", "fid",
            "fnumber", 2, 1, 1, ""),

    DataType("DataType", "epm_datatypemembertree", "t_eb_structofdatetype", 11, getDataType(), "fmodelid", "", "", "fid", "fnumber", 2, 1, 1, ""),

    Metric("Metric", "epm_metricmembertree", "t_eb_structofmetric", 12, getMetric(), "fmodelid", "", "", "fid", "fnumber", 2, 1, 1, ""),

    /**
     * The only dimension member entry with a unique column list (FDIMENSIONID); the other
     * dimension entries leave it empty.
     */
    userdefine("userdefine", "epm_userdefinedmembertree", "t_eb_structofdefined", 13, getuserdefine(), "fmodelid", "", "", "fid", "fnumber", 2, 1,
        1, "FDIMENSIONID");

    /**
     * Key matched by getEnumByNumber and includeNumber. For epm_dimensionrelation the key is
     * "dimensionrelation", so valueOf and getEnumByNumber need different strings for that
     * constant.
     */
    private String number;

    private String formId;

    private String tableName;

    /**
     * Integer given per constant and returned as is; values repeat, for example 3 for several
     * business entries and for Year.
     */
    private int dseq;

    /**
     * Label bridge; the display text is only produced when getChineseName is called.
     */
    private MultiLangEnumBridge chineseName;

    /**
     * Column that scopes rows to a model. Most child tables and both analysis canvas tables leave
     * it empty, and dataset, rulebatch and bizruleset use fmodel instead of fmodelid.
     */
    private String filterModelFieId;

    /**
     * Passed through unchanged by getFilterCondition; every constant here sets it to an empty
     * string.
     */
    private String filterCondition;

    /**
     * On child tables, the column that points at the parent row; empty on main tables.
     */
    private String relationField;

    /**
     * Id column of a main table; empty on child tables.
     */
    private String fid;

    /**
     * Number column of a main table, but on a child table the parent table name.
     */
    private String fnumber;

    /**
     * Besides 0, 1 and 2 the constants also use -1, a level that getAllMainTableFormID collects
     * last.
     */
    private int showLevel; // 0跟体系相关 1跟模型上的参数相关 2 跟维度参数相关

    /**
     * 1 marks a main table and 0 a child table; getSecendTables, getFIDName and the level lists
     * all switch on this value.
     */
    private int isMainTable;
    /**
     * 1 keeps a main table in the level lists when the transfer type is main-sub model; 0 drops it
     * only in that case.
     */
    private int isMainSubModel;

    private String uniqueFields;

    /**
     * Each label helper builds a new bridge from Chinese text, a resource key and the resource
     * module on every call. Because they are methods and not static fields, they can be called
     * from constant arguments, which run before any static field of the enum is initialised.
     */
    private static MultiLangEnumBridge getCentralAppType() {
        return new MultiLangEnumBridge("审批类型", "DataModelTransEnum_39", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCentralAppRel() {
        return new MultiLangEnumBridge("审批关系", "DataModelTransEnum_39", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCentralAppPlan() {
        return new MultiLangEnumBridge("审批方案", "DataModelTransEnum_39", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getApplyTemplateLog() {
        return new MultiLangEnumBridge("申报模板分类", "DataModelTransEnum_39", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getApplyTemplate() {
        return new MultiLangEnumBridge("申报模板", "DataModelTransEnum_39", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getApplyTemplate_Config() {
        return new MultiLangEnumBridge("申报模板配置", "DataModelTransEnum_39", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getMultiDimRelationName() {
        return new MultiLangEnumBridge("维度映射关系方案", "DataModelTransEnum_40", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDimensionRelationName() {
        return new MultiLangEnumBridge("维度关系方案", "DataModelTransEnum_42", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDimmemberRelation() {
        return new MultiLangEnumBridge("维度成员关系", "DataModelTransEnum_42", "epm-eb-formplugin");
    }


    private static MultiLangEnumBridge getMultiDimmemRelationName() {
        return new MultiLangEnumBridge("多维度成员关系", "DataModelTransEnum_41", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDiffanalyzescheme() {
        return new MultiLangEnumBridge("多维分析方案", "DataModelTransEnum_39", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getExecAnalyzeScheme() {
        return new MultiLangEnumBridge("执行分析方案", "DataModelTransEnum_39", "epm-eb-formplugin");
    }


    private static MultiLangEnumBridge getMember_Quote() {
        return new MultiLangEnumBridge("维度成员引用实体", "DataModelTransEnum_50", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getuserdefine() {
        return new MultiLangEnumBridge("自定义维度成员", "DataModelTransEnum_37", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getMetric() {
        return new MultiLangEnumBridge("度量", "DataModelTransEnum_36", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDataType() {
        return new MultiLangEnumBridge("数据类型", "DataModelTransEnum_35", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getInternalCompany() {
        return new MultiLangEnumBridge("往来组织", "DataModelTransEnum_34", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getChangeType() {
        return new MultiLangEnumBridge("变动类型", "DataModelTransEnum_33", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getAuditTrail() {
        return new MultiLangEnumBridge("审计线索", "DataModelTransEnum_32", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCurrency() {
        return new MultiLangEnumBridge("币别", "DataModelTransEnum_31", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getVersion() {
        return new MultiLangEnumBridge("版本", "DataModelTransEnum_30", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getBudgetPeriod() {
        return new MultiLangEnumBridge("预算期间", "DataModelTransEnum_29", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getPeriod() {
        return new MultiLangEnumBridge("期间", "DataModelTransEnum_28", "epm-eb-formplugin");

    }

    private static MultiLangEnumBridge getYear() {
        return new MultiLangEnumBridge("财年", "DataModelTransEnum_27", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getAccount() {
        return new MultiLangEnumBridge("科目", "DataModelTransEnum_26", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getEntity() {
        return new MultiLangEnumBridge("组织", "DataModelTransEnum_25", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCurrencyconvert() {
        return new MultiLangEnumBridge("货币折算", "DataModelTransEnum_24", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCustompropertyvalue() {
        return new MultiLangEnumBridge("自定义属性值", "DataModelTransEnum_23", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCustomproperty() {
        return new MultiLangEnumBridge("自定义属性", "DataModelTransEnum_22", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getBroadcase() {
        return new MultiLangEnumBridge("广播方案", "DataModelTransEnum_21", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getOffsetrulecatalog() {
        return new MultiLangEnumBridge("抵销规则分类 ", "DataModelTransEnum_20", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getOffsetentry() {
        return new MultiLangEnumBridge("抵销分录", "DataModelTransEnum_19", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getOffsetrule() {
        return new MultiLangEnumBridge("抵销规则", "DataModelTransEnum_18", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDimproperty() {
        return new MultiLangEnumBridge("模板自定义属性设置", "DataModelTransEnum_17", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getTemplatecatalog() {
        return new MultiLangEnumBridge("预算模板分类", "DataModelTransEnum_16", "epm-eb-formplugin");

    }

    private static MultiLangEnumBridge getTemplateentity() {
        return new MultiLangEnumBridge("预算模板", "DataModelTransEnum_15", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDimensionPeriodvariable() {
        return new MultiLangEnumBridge("变量-维度", "DataModelTransEnum_38", "epm-eb-formplugin");
    }


    private static MultiLangEnumBridge getPeriodvariable() {
        return new MultiLangEnumBridge("变量", "DataModelTransEnum_14", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getVariableSet() {
        return new MultiLangEnumBridge("变量赋值", "DataModelTransEnum_43", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRulefunctionsentity() {
        return new MultiLangEnumBridge("业务规则函数", "DataModelTransEnum_13", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRulebatch() {
        return new MultiLangEnumBridge("批量规则", "DataModelTransEnum_46", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRulebatchrelation() {
        return new MultiLangEnumBridge("业务规则", "DataModelTransEnum_47", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getBizrulesetacc() {
        return new MultiLangEnumBridge("业务规则公式", "DataModelTransEnum_12", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getBizruleset() {
        return new MultiLangEnumBridge("业务规则", "DataModelTransEnum_11", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getExamineCategory() {
        return new MultiLangEnumBridge("勾稽关系分类", "DataModelTransEnum_10", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getExamine() {
        return new MultiLangEnumBridge("勾稽关系", "DataModelTransEnum_9", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDatasetCatalog() {
        return new MultiLangEnumBridge("业务模型分类", "DataModelTransEnum_8", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDataset() {
        return new MultiLangEnumBridge("数据集", "DataModelTransEnum_7", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getBizModel() {
        return new MultiLangEnumBridge("业务模型", "DataModelTransEnum_6", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getApplicationScenario() {
        return new MultiLangEnumBridge("应用场景", "DataModelTransEnum_5", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getViewmember() {
        return new MultiLangEnumBridge("视图成员", "DataModelTransEnum_4", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getMembersaveselect() {
        return new MultiLangEnumBridge("编制视图选择保存", "DataModelTransEnum_3", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDimensionview() {
        return new MultiLangEnumBridge("维度视图", "DataModelTransEnum_2", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDimension() {
        return new MultiLangEnumBridge("预算维度", "DataModelTransEnum_1", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getModel() {
        return new MultiLangEnumBridge("预算体系", "DataModelTransEnum_0", "epm-eb-formplugin");
    }


    private static MultiLangEnumBridge getAnalysisCanvas() {
        return new MultiLangEnumBridge("沙盘模拟", "DataModelTransEnum_44", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getAnalysisCanvasBox() {
        return new MultiLangEnumBridge("沙盘模拟沙盘", "DataModelTransEnum_45", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getMainSubModelBase() {
        return new MultiLangEnumBridge("主子体系暂存", "DataModelTransEnum_48", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getMainSubModelSyncLog() {
        return new MultiLangEnumBridge("主子体系同步日志", "DataModelTransEnum_49", "epm-eb-formplugin");
    }

    /**
     * Stores the arguments unchanged; the getters apply case rules on each read, so constants may
     * be declared in mixed case such as t_eb_StructOfEnt.
     */
    private DataModelTransEnum(String number, String formId, String tableName, int dseq, MultiLangEnumBridge chineseName, String filterModelFieId, String filterCondition, String relationField, String fid, String fnumber, int showLevel, int isMainTable, int isMainSubModel, String uniqueFields) {
        this.number = number;
        this.formId = formId;
        this.tableName = tableName;
        this.dseq = dseq;
        this.chineseName = chineseName;
        this.filterModelFieId = filterModelFieId;
        this.relationField = relationField;
        this.filterCondition = filterCondition;
        this.fid = fid;
        this.fnumber = fnumber;
        this.showLevel = showLevel;
        this.isMainTable = isMainTable;
        this.isMainSubModel = isMainSubModel;
        this.uniqueFields = uniqueFields;
    }

    /**
     * Uppercases with the default locale and keeps the commas of a list, so an empty list stays an
     * empty string.
     */
    public String getUniqueFields() {
        return uniqueFields.toUpperCase(Locale.getDefault());
    }

    /**
     * Lowercases without a locale argument, so "AuditTrail" becomes "audittrail"; lookups compare
     * ignoring case, so callers may pass either form.
     */
    public String getNumber() {
        return number.toLowerCase();
    }

    /**
     * Declared form ids are already lower case here, so this mostly matters for strings compared
     * with equals rather than equalsIgnoreCase.
     */
    public String getFormID() {
        return formId.toLowerCase();
    }

    public int getDseq() {
        return dseq;
    }

    /**
     * "t_eb_StructOfEnt" comes back as "t_eb_structofent"; getEnumByTableName ignores case, so
     * both spellings find the constant.
     */
    public String getTableName() {
        return tableName.toLowerCase();
    }

    /**
     * Loads the text from the bridge on each call instead of caching it.
     */
    public String getChineseName() {
        return chineseName.loadKDString();
    }

    /**
     * Uppercased on each call; an empty column stays an empty string, and callers must treat that
     * as no model filter.
     */
    public String getFilterModelField() {
        return filterModelFieId.toUpperCase(Locale.getDefault());
    }

    public String getRelationField() {
        return relationField.toUpperCase(Locale.getDefault());
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    /**
     * Empty on child tables, so the result there is an empty string.
     */
    public String getFID() {
        return fid.toUpperCase(Locale.getDefault());
    }

    /**
     * On child tables this is the parent table name in upper case, not a column.
     */
    public String getFnumber() {
        return fnumber.toUpperCase(Locale.getDefault());
    }

    public int getShowLevel() {
        return showLevel;
    }

    public int getIsMainTable() {
        return isMainTable;
    }

    public int getIsMainSubModel() {
        return isMainSubModel;
    }

    /**
     * Linear scan over every constant. The argument must be non-null, because equalsIgnoreCase is
     * called on it, and a key that matches nothing gives null.
     */
    public static DataModelTransEnum getEnumByNumber(String number) {
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (number.equalsIgnoreCase(se.getNumber()))
                return se;
        }
        return null;
    }

    /**
     * Same scan as getEnumByNumber but on form id; a null argument throws and an unknown id gives
     * null.
     */
    public static DataModelTransEnum getEnumByFormID(String formid) {
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (formid.equalsIgnoreCase(se.getFormID()))
                return se;
        }
        return null;
    }

    /**
     * Same scan on table name, so table names act as unique keys; a null argument throws.
     */
    public static DataModelTransEnum getEnumByTableName(String tablename) {
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (tablename.equalsIgnoreCase(se.getTableName()))
                return se;
        }
        return null;
    }

    /**
     * 返回以指定表为主表的子表
     */
    public static Set<String> getSecendTableByMainTable(String mainTableName) {
        // Matches the argument against the number slot, which holds the parent table name only on
        // child tables. Main tables hold column names there, so a column name such as "fnumber"
        // would match main tables instead; pass a table name.
        Set<String> returnSet = new HashSet<>(16);
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (mainTableName.equalsIgnoreCase(se.getFnumber())) {
                returnSet.add(se.getTableName());
            }
        }
        return returnSet;
    }

    /**
     * 返回所有非主表
     */
    public static List<String> getSecendTables() {
        // Lists, in declaration order, the lower-case table names of the ten constants with main
        // flag 0, starting with t_eb_custompropertyvalue; nothing is removed if names repeat.
        List<String> returnSet = new ArrayList<>(16);
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (se.getIsMainTable() == 0)
                returnSet.add(se.getTableName().toLowerCase());
        }
        return returnSet;
    }

    /**
     * Gives the same answer as getEnumByFormID(formid) != null and throws on null in the same way.
     */
    public static boolean includeFormid(String formid) {
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for (DataModelTransEnum t : ft) {
            if (formid.equalsIgnoreCase(t.getFormID()))
                return true;
        }
        return false;
    }

    public static boolean includeTableName(String tableName) {
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for (DataModelTransEnum t : ft) {
            if (tableName.equalsIgnoreCase(t.getTableName()))
                return true;
        }
        return false;
    }

    /**
     * 检查是否属于模块枚举内
     */
    public static boolean includeNumber(String number) {
        // Compares with the lower-case key, so "Entity" and "ENTITY" both count as included.
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for (DataModelTransEnum t : ft) {
            if (number.equalsIgnoreCase(t.getNumber()))
                return true;
        }
        return false;
    }


    /**
     * Returns the lower-case key, or null when the form id is not listed.
     */
    public static String getNumberByFormID(String formId) {
        DataModelTransEnum dataM = getEnumByFormID(formId);
        if (dataM == null) {
            return null;
        } else {
            return dataM.getNumber();
        }
    }

    /**
     * Returns "FID" only for an unknown form. A known form with no filter column gives an empty
     * string, for example eb_analysiscanvas, so callers must handle both results.
     */
    public static String getModelFilterNameByFormId(String formId) {
        DataModelTransEnum dataM = getEnumByFormID(formId);
        if (dataM == null) {
            return "FID";
        } else {
            return dataM.getFilterModelField().toUpperCase();
        }
    }

    /**
     * Same rule by table name: "t_eb_dimension" gives "FMODELID", "t_eb_dataset" gives "FMODEL"
     * and "t_eb_membersaveselect" gives an empty string.
     */
    public static String getModelFilterNameByTableName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM == null) {
            return "FID";
        } else {
            return dataM.getFilterModelField().toUpperCase();
        }
    }

    /**
     * Unknown tables give "FNUMBER". A known main table gives its number column, and a child table
     * gives its parent table name, for example "t_eb_custompropertyvalue" yields
     * "T_EB_CUSTOMPROPERTY".
     */
    public static String getFnumberName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM == null) {
            return "FNUMBER";
        } else {
            if (dataM.getIsMainTable() == 1) {
                return dataM.getFnumber().toUpperCase();
            } else {
                return dataM.getFnumber().toUpperCase(); //返回主表
            }
        }
    }

    /**
     * A main table gives its id column and a child table gives its relation column. For example
     * "t_eb_viewmember" yields "FID" and "t_eb_membersaveselect" yields "FVIEWID"; unknown tables
     * fall back to "FID".
     */
    public static String getFIDName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM == null) {
            return "FID";
        } else {
            if (dataM.getIsMainTable() == 1) {
                return dataM.getFID().toUpperCase();
            } else {
                return dataM.getRelationField().toUpperCase(); //返回关联字段
            }
        }
    }

    /**
     * Lower-case table name, or null when the form id is not listed.
     */
    public static String getTableNameByFormID(String formID) {
        DataModelTransEnum dataM = getEnumByFormID(formID);
        if (dataM != null) {
            return dataM.getTableName();
        } else {
            return null;
        }
    }

    /**
     * Every listed table gives an empty string here and an unknown table gives null, so callers
     * can tell the two apart.
     */
    public static String getFilterConditionByTableName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM != null) {
            return dataM.getFilterCondition();
        } else {
            return null;
        }
    }

    /**
     * Main tables have an empty relation column, so this returns an empty string for them; "FID"
     * appears only for unknown tables. The value is uppercased, for example "FPROPERTYID" for
     * t_eb_custompropertyvalue.
     */
    public static String getRelationFieldByTableName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM != null) {
            return dataM.getRelationField();
        } else {
            return "FID"; //默认返回fid
        }
    }

    /**
     * Lower-case form id, or null when the table is not listed.
     */
    public static String getFormIDByTableName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM != null) {
            return dataM.getFormID();
        } else {
            return null;
        }
    }

    /**
     * 获取分类表
     * 1、业务模型分类
     * 2、勾稽关系分类
     * 3、预算模板分类
     * 4、抵销规则分类
     */
    public static List<String> getCatalogTableEnum() {
        // Reads the field directly rather than through the lowercasing getter, so names come back
        // as declared; all four are declared in lower case.
        List<String> list = new ArrayList<>(10);
        list.add(DataModelTransEnum.datasetcatalog.tableName);
        list.add(DataModelTransEnum.examinecategory.tableName);
        list.add(DataModelTransEnum.templatecatalog.tableName);
        list.add(DataModelTransEnum.offsetrulecatalog.tableName);
        return list;
    }

    /**
     * Returns lower-case keys in declaration order, without checking the main flag. Level 0 gives
     * ["model", "dimension"], and level 2 gives customproperty, custompropertyvalue and the
     * dimension member keys such as "entity".
     */
    public static List<String> getNumberByLevel(int showlevel) {
        List<String> returnArray = new ArrayList<>(DataModelConstant.ARRAYDEFAULTSIZE);
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for (DataModelTransEnum t : ft) {
            if (t.getShowLevel() == showlevel)
                returnArray.add(t.getNumber());
        }
        return returnArray;
    }

    /**
     * transType is resolved through OutputTypeEnum. When it is a main-sub model type, a constant
     * also needs main-sub flag 1, otherwise only the main flag and the level count. For level 0
     * both cases give ["epm_model", "epm_dimension"].
     */
    public static List<String> getMainTableFormIDByLevel(int showlevel, int transType) {
        List<String> returnArray = new ArrayList<>(DataModelConstant.ARRAYDEFAULTSIZE);
        boolean isMainSubModelType = OutputTypeEnum.values(transType).isMainSubModel();
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for (DataModelTransEnum t : ft) {
            if (isMainSubModelType) {
                if (t.getIsMainTable() == 1 &&
                        t.getShowLevel() == showlevel && t.getIsMainSubModel() == 1)
                    returnArray.add(t.getFormID());
            } else if (t.getIsMainTable() == 1 &&
                    t.getShowLevel() == showlevel)
                returnArray.add(t.getFormID());
        }
        return returnArray;
    }

    /**
     * Joins the level lists in the order 0, 2, 1, -1, so model and dimension forms come first and
     * the level -1 forms come last. Every constant uses one of these four levels, so each main
     * table whose flags qualify appears exactly once.
     */
    public static List<String> getAllMainTableFormID(int transType) {
        List<String> returnArray = new ArrayList<>(DataModelConstant.ARRAYDEFAULTSIZE);
        returnArray.addAll(getMainTableFormIDByLevel(0, transType));
        returnArray.addAll(getMainTableFormIDByLevel(2, transType));
        returnArray.addAll(getMainTableFormIDByLevel(1, transType));
        returnArray.addAll(getMainTableFormIDByLevel(-1, transType));
        return returnArray;
    }

    /**
     * Collects keys straight from the fields; the set ends up with five distinct keys: bizmodel,
     * dataset, applicationscenario, offsetrule and analysiscanvas.
     */
    public static Set<String> getNewEbIgnoreForm() {
        Set<String> result = new HashSet<>();
        result.add(DataModelTransEnum.bizmodel.number);
        result.add(DataModelTransEnum.dataset.number);
        result.add(DataModelTransEnum.applicationscenario.number);
        result.add(DataModelTransEnum.bizmodel.number);
        result.add(DataModelTransEnum.offsetrule.number);
        result.add(DataModelTransEnum.analysiscanvas.number);
        return result;
    }

    /**
     * Same five records as getNewEbIgnoreForm, but as table names taken as declared, for example
     * "t_eb_businessmodel".
     */
    public static Set<String> getNewEbIgnoreTable() {
        Set<String> result = new HashSet<>();
        result.add(DataModelTransEnum.bizmodel.tableName);
        result.add(DataModelTransEnum.dataset.tableName);
        result.add(DataModelTransEnum.applicationscenario.tableName);
        result.add(DataModelTransEnum.bizmodel.tableName);
        result.add(DataModelTransEnum.offsetrule.tableName);
        result.add(DataModelTransEnum.analysiscanvas.tableName);
        return result;
    }
}
