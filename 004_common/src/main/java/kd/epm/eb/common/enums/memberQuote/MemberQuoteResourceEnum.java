/*
 * Catalogues the kinds of object that can quote members, giving each a localized display name, a
 * string code, an integer type and the entity number it is stored under. The integer type is the
 * key. A static check rejects any two constants that share a type when the class is initialized,
 * and both lookup methods scan values() comparing it. A stored type is turned back into a constant
 * with getEnumByIndex, which throws on an unknown value, or with getEnum, which returns null.
 */
package kd.epm.eb.common.enums.memberQuote;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 引用对象类型
 */
public enum MemberQuoteResourceEnum {
    // 模板
    Template(new MultiLangEnumBridge("模板", "MemberQuoteResourceEnum_0", "epm-eb-common"), "Template", 1, "eb_templateentity"),
    // 业务规则
    BizRule(new MultiLangEnumBridge("业务规则", "MemberQuoteResourceEnum_1", "epm-eb-common"), "BizRule", 2, "eb_bizruleset"),
    // 规则方案
    RuleCase(new MultiLangEnumBridge("规则方案", "MemberQuoteResourceEnum_1", "epm-eb-common"), "RuleCase", 71, "eb_ruleexeccase"),
    // 业务规则
    BizRuleList(new MultiLangEnumBridge("业务规则", "MemberQuoteResourceEnum_1", "epm-eb-common"), "BizRuleList", 46, "eb_bizruleset"),

    // 勾稽关系
    Examine(new MultiLangEnumBridge("勾稽关系", "MemberQuoteResourceEnum_3", "epm-eb-common"), "Examine", 3, "eb_examine"),

    // 勾稽关系分组
    ExamineGroup(new MultiLangEnumBridge("勾稽关系分组", "MemberQuoteResourceEnum_59", "epm-eb-common"), "ExamineGroup", 47, "eb_examinecategory"),
    // 数据锁定
    DataLock(new MultiLangEnumBridge("数据锁定", "MemberQuoteResourceEnum_60", "epm-eb-common"), "DataLock", 48, "bgmd_datalockcase"),

    // 抵销规则
    OffsetRule(new MultiLangEnumBridge("抵销规则", "MemberQuoteResourceEnum_4", "epm-eb-common"), "OffsetRule", 4, "eb_offsetrule"),
    // 任务下达
    TaskRelease(new MultiLangEnumBridge("任务下达", "MemberQuoteResourceEnum_5", "epm-eb-common"), "TaskRelease", 5, "eb_taskdispatchsave"),

    // 任务列表
    TaskList(new MultiLangEnumBridge("任务列表", "MemberQuoteResourceEnum_16", "epm-eb-common"), "TaskList", 16, "eb_tasklist"),
    // 任务
    Task(new MultiLangEnumBridge("任务", "MemberQuoteResourceEnum_6", "epm-eb-common"), "Task", 6, "eb_task"),

    // 滚动预算
    RollBudget(new MultiLangEnumBridge("滚动预算", "MemberQuoteResourceEnum_7", "epm-eb-common"), "RollBudget", 7, "eb_rollinitrecord"),
    /**
     * RollInit takes type 8, right after RollBudget's 7, but the two point at different entities.
     */
    RollInit(new MultiLangEnumBridge("滚动预算初始化", "MemberQuoteResourceEnum_8", "epm-eb-common"), "RollInit", 8, "eb_rollconfig"),
    // 变量
    Var(new MultiLangEnumBridge("变量", "MemberQuoteResourceEnum_9", "epm-eb-common"), "Var", 9, "eb_periodvariable"),
    // 变量维度
    VarDimension(new MultiLangEnumBridge("变量维度", "MemberQuoteResourceEnum_50", "epm-eb-common"), "VarDimension", 50, "eb_dimensionvariable"),

    // 币别折算
    Convert(new MultiLangEnumBridge("币别折算", "MemberQuoteResourceEnum_10", "epm-eb-common"), "Convert", 10, "eb_currencyconvertschem"),
    // 编制方案
    Scheme(new MultiLangEnumBridge("编制方案", "MemberQuoteResourceEnum_11", "epm-eb-common"), "Scheme", 11, "eb_rptscheme"),

    // 预算控制版本
    ControlVersion(new MultiLangEnumBridge("预算控制版本", "MemberQuoteResourceEnum_12", "epm-eb-common"), "ControlVersion", 12, "eb_controlversion"),
    // 预算控制维度匹配规则
    ControlRule(new MultiLangEnumBridge("预算控制维度匹配规则", "MemberQuoteResourceEnum_13", "epm-eb-common"), "ControlRule", 13, "eb_dimmaterule"),
    // 预算控制方式
    ControlSet(new MultiLangEnumBridge("预算控制方式", "MemberQuoteResourceEnum_14", "epm-eb-common"), "ControlSet", 14, "eb_bgcontrolrulemain"),
    // 预算控制维度成员映射
    ControlMapping(new MultiLangEnumBridge("预算控制维度成员映射", "MemberQuoteResourceEnum_15", "epm-eb-common"), "ControlMapping", 15, "eb_dimmembermapping"),


    // 报表
    Report(new MultiLangEnumBridge("报表", "MemberQuoteResourceEnum_17", "epm-eb-common"), "Report", 17, "eb_reportprocess"),

    // 业务模型
    BusinessModel(new MultiLangEnumBridge("业务模型", "MemberQuoteResourceEnum_18", "epm-eb-common"), "BusinessModel", 18, "eb_businessmodel"),
    // 视图
    DimView(new MultiLangEnumBridge("维度视图", "MemberQuoteResourceEnum_19", "epm-eb-common"), "DimView", 19, "eb_dimensionview"),

    // 申报方案列表
    ApplySchemeList(new MultiLangEnumBridge("申报方案列表", "MemberQuoteResourceEnum_20", "epm-eb-common"), "ApplySchemeList", 20, "eb_bgapplyscheme"),
    // 单据
    ApplyBill(new MultiLangEnumBridge("单据", "MemberQuoteResourceEnum_21", "epm-eb-common"), "ApplyBill", 21, "eb_bgapplybill"),
    // 科目
    Account(new MultiLangEnumBridge("科目", "MemberQuoteResourceEnum_22", "epm-eb-common"), "Account", 22, SysDimensionEnum.Account.getMemberTreemodel()),

    /**
     * Shares entity eb_rptscheme with Scheme; only the type, 30 versus 11, tells the two apart,
     * since entity numbers are never checked for uniqueness.
     */
    RptScheme(new MultiLangEnumBridge("编制方案", "MemberQuoteResourceEnum_30", "epm-eb-common"), "RptScheme", 30, "eb_rptscheme"),

    SchemeAssign(new MultiLangEnumBridge("方案下达", "MemberQuoteResourceEnum_31", "epm-eb-common"), "SchemeAssign", 31, "eb_schemeassign"),

    TemplateAssignOrg(new MultiLangEnumBridge("编制方案分配组织", "MemberQuoteResourceEnum_32", "epm-eb-common"), "TemplateAssignOrg", 32, "eb_templateorg"),

    Integration_Mapping(new MultiLangEnumBridge("数据集成成员映射", "MemberQuoteResourceEnum_33", "epm-eb-common"), "Integration_Mapping", 33, "eb_integration_map"),

    //目标下达方案
    TargetScheme(new MultiLangEnumBridge("目标下达方案", "MemberQuoteResourceEnum_34", "epm-eb-common"), "TargetScheme", 34, "bgm_targetscheme"),
    //调整，调剂单
    AdjustBill(new MultiLangEnumBridge("调整，调剂单", "MemberQuoteResourceEnum_35", "epm-eb-common"), "AdjustBill", 35, "bgm_adjustbill"),
    //执行分析方案
    ExecAnalyseScheme(new MultiLangEnumBridge("执行分析方案", "MemberQuoteResourceEnum_36", "epm-eb-common"), "ExecAnalyseScheme", 36, "eb_execschemeentity"),

    //多维分析方案
    DiffAnalyseScheme(new MultiLangEnumBridge("多维分析方案", "MemberQuoteResourceEnum_37", "epm-eb-common"), "DiffAnalyseScheme", 37, "eb_diffanalyzescheme"),
    //版本复制
    VersionCopy(new MultiLangEnumBridge("版本复制方案", "MemberQuoteResourceEnum_38", "epm-eb-common"), "VersionCopy", 38, "eb_versioncopyscheme"),
    //申报模板
    ApplyTemplate(new MultiLangEnumBridge("申报模板", "MemberQuoteResourceEnum_39", "epm-eb-common"), "ApplyTemplate", 39, "eb_applytemplate"),

    //接收参数
    ReceiveParam(new MultiLangEnumBridge("接收参数", "MemberQuoteResourceEnum_40", "epm-eb-common"), "ReceiveParam", 40, "eb_receiveparameter"),
    //分解方案
    DecomposeScheme(new MultiLangEnumBridge("分解方案", "MemberQuoteResourceEnum_41", "epm-eb-common"), "DecomposeScheme", 41, "eb_decompose_scheme"),
    //数据集成采集
    IntegrationScheme(new MultiLangEnumBridge("数据集成采集", "MemberQuoteResourceEnum_42", "epm-eb-common"), "IntegrationScheme", 42, "eb_integration"),
    //数据集成输出
    IntegrationOut(new MultiLangEnumBridge("数据集成输出", "MemberQuoteResourceEnum_42", "epm-eb-common"), "IntegrationOut", 43, "eb_integration_out"),
    //沙盘模拟
    AnalysisCanvas(new MultiLangEnumBridge("沙盘模拟", "MemberQuoteResourceEnum_44", "epm-eb-common"), "AnalysisCanvas", 44, "eb_analysiscanvas"),

    //视图成员
    ViewMember(new MultiLangEnumBridge("视图成员", "MemberQuoteResourceEnum_99", "epm-eb-common"), "ViewMember", 99, "eb_viewmember"),

    //归口方案
    CentralScheme(new MultiLangEnumBridge("归口方案", "MemberQuoteResourceEnum_23", "epm-eb-common"), "CentralScheme", 23, "eb_centralscheme"),
    /**
     * Type 24 is declared after the 40s block, so declaration order, and with it ordinal(), does
     * not match getType().
     */
    ExecuteRuleCase(new MultiLangEnumBridge("规则执行方案", "MemberQuoteResourceEnum_24", "epm-eb-common"), "ExecuteRuleCase", 24, "eb_bizruledimfilter"),
    //权限控制维度
    PermControlDim(new MultiLangEnumBridge("权限控制维度", "MemberQuoteResourceEnum_22", "epm-eb-common"), "PermControlDim", 25, "eb_permcontroldim"),

    CustomProperty(new MultiLangEnumBridge("自定义属性", "MemberQuoteResourceEnum_45", "epm-eb-common"), "CustomProperty", 45, "eb_customproperty"),
    //移动报表设置
    MobReportConfig(new MultiLangEnumBridge("移动报表设置", "MemberQuoteResourceEnum_25", "epm-eb-common"), "MobReportConfig", 26, "eb_mobreportconfig"),
    /**
     * The entity number is read from VariableTypeEnum metadata when this enum is initialized;
     * MemberTypeEnum.RPTFUNCTION makes the same call, so both enums give the same entity for a
     * report function.
     */
    RptFunction(new MultiLangEnumBridge("分析报告函数", "MemberQuoteResourceEnum_51", "epm-eb-common"), "RptFunction", 51, VariableTypeEnum.Function.getMetadata()),
    DimGroup(new MultiLangEnumBridge("指标", "MemberQuoteResourceEnum_52", "epm-eb-common"), "DimGroup", 52, VariableTypeEnum.Combination.getMetadata()),
    JudgeCondition(new MultiLangEnumBridge("条件判断", "MemberQuoteResourceEnum_53", "epm-eb-common"), "JudgeCondition", 53, VariableTypeEnum.Condition.getMetadata()),
    DIMENSIONPARAM(new MultiLangEnumBridge("维度参数", "MemberQuoteResourceEnum_54", "epm-eb-common"), "DIMENSIONPARAM", 54, VariableTypeEnum.Parameter.getMetadata()),
    RPTTEMPLATE(new MultiLangEnumBridge("分析报告模板", "MemberQuoteResourceEnum_55", "epm-eb-common"), "RPTTEMPLATE", 55, "eb_analysereporttemplate"),
    ANALYREPORT(new MultiLangEnumBridge("分析报告", "MemberQuoteResourceEnum_56", "epm-eb-common"), "ANALYREPORT", 56, "eb_analysereport"),
    /**
     * The number is BgControlRecord rather than the constant name, so name() and getNumber()
     * differ here, as they also do for WARNNINGTARGT and WARNNINGSCHEMA below.
     */
    BGCONTROLRECORD(new MultiLangEnumBridge("预算控制记录", "MemberQuoteResourceEnum_57", "epm-eb-common"), "BgControlRecord", 57, "eb_bgcontrolrecord"),
    RULE_BATCH(new MultiLangEnumBridge("批量规则方案", "MemberQuoteResourceEnum_58", "epm-eb-common"), "RULE_BATCH", 58, "eb_rulebatch"),
    APPROVE_TYPE(new MultiLangEnumBridge("审批类型", "MemberQuoteResourceEnum_61", "epm-eb-common"), "APPROVE_TYPE", 59, "eb_approvaltypeentity"),

    /**
     * Declared before types 60 and 61; the static check requires distinct types, not ascending
     * ones.
     */
    RECIPIENT_MAPPING(new MultiLangEnumBridge("接收人映射方案", "MemberQuoteResourceEnum_64", "epm-eb-common"), "RECIPIENT_MAPPING", 62, "bgc_recipientmapping"),

    WARNNINGTARGT(new MultiLangEnumBridge("预警指标", "MemberQuoteResourceEnum_62", "epm-eb-common"), "WarnningTarget", 60, "bgc_controlwarnningscheme"),
    /**
     * Shares entity bgc_controlwarnningscheme with WARNNINGTARGT; type 61 versus 60 is what
     * separates them.
     */
    WARNNINGSCHEMA(new MultiLangEnumBridge("预警方案", "MemberQuoteResourceEnum_63", "epm-eb-common"), "WarnningScheme", 61, "bgc_controlwarnningscheme"),

    CentralRelScheme(new MultiLangEnumBridge("归口关系方案", "MemberQuoteResourceEnum_65", "epm-eb-common"), "CentralRelScheme", 63, "eb_centralrelscheme"),
    CentralRelRange(new MultiLangEnumBridge("归口管控范围", "MemberQuoteResourceEnum_66", "epm-eb-common"), "CentralRelRange", 64, "eb_centralrelrange"),
    /**
     * Type 67 skips 66. Numbers that no constant declares, such as 27, make getEnumByIndex(27)
     * throw and getEnum(27) return null.
     */
    QING_ANALYSIS_DS(new MultiLangEnumBridge("轻分析数据源", "MemberQuoteResourceEnum_67", "epm-eb-common"), "QingAnalysisDS", 67, "eb_qinganalysisds"),

    MAINSUBMODEL_BASE(new MultiLangEnumBridge("主子体系同步方案", "MemberQuoteResourceEnum_64", "epm-eb-common"), "MAINSUBMODEL_BASE", 65, "eb_mainsubmodel_base");

    static {
		// 确保每个类型值只被一个枚举使用
		Set<Integer> numbers = new HashSet<Integer>(100);
		// In an enum the static block runs after every constant has been constructed, so values()
		// here already holds all of them.
		for (MemberQuoteResourceEnum resource : MemberQuoteResourceEnum.values()) {
			// Set.add returns false when the type is already present, so a second constant
			// declaring type 71 would stop here.
			if (!numbers.add(resource.getType())) {
				// The message names the later-declared duplicate. Throwing during static
				// initialization fails class initialization, so the first use of this enum raises
				// ExceptionInInitializerError and the enum cannot be used afterwards.
				throw new IllegalArgumentException(resource.getNumber() + " is already used!");
			}
		}
    }

    /**
     * The text is fetched from the bridge on every call; no resolved string is kept on the
     * constant.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }

    /**
     * Entity key of the quoting object; several constants share one, so it cannot be mapped back
     * to a single constant.
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    private MultiLangEnumBridge bridge;
    private final String number;
    private final int type;
    private final String entityNumber;

    /**
     * Arguments are evaluated as each constant is created, so SysDimensionEnum and
     * VariableTypeEnum are initialized before this enum finishes loading.
     */
    MemberQuoteResourceEnum(MultiLangEnumBridge bridge, String number, int type, String entityNumber) {
        this.bridge = bridge;
        this.number = number;
        this.type = type;
        this.entityNumber = entityNumber;
    }

    /**
     * 根据枚举值code得到枚举实例
     *
     * @param index 枚举值code
     * @return 枚举实例
     */
    public static MemberQuoteResourceEnum getEnumByIndex(int index) {
        // Linear scan in declaration order; because types are unique, at most one constant can
        // match, e.g. 71 yields RuleCase.
        for (MemberQuoteResourceEnum e : MemberQuoteResourceEnum.values()) {
            if (e.getType() == index) {
                return e;
            }
        }
        // Unlike getEnum, an unknown type raises an exception instead of returning null.
        throw new RuntimeException("MemberQuoteResourceEnum error index:" + index);
    }

    /**
     * Same scan as getEnumByIndex, but a miss returns null, so the caller must check the result
     * for null.
     */
    public static MemberQuoteResourceEnum getEnum(int index){
	    for (MemberQuoteResourceEnum e : MemberQuoteResourceEnum.values()) {
            if (e.getType() == index) {
                return e;
            }
        }
        return null;
    }
}
