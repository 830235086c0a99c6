/*
 * Lists system dimensions and their member numbers as string constants, grouped by dimension:
 * account, change type, audit trail, currency, scenario, internal and own company, process,
 * entity, period, year, data type and version. Two internal-company paths are joined from other
 * constants with "!", and an array of account and rate members is kept private and handed out by
 * getAccountMems. Apart from that array, every field is a compile-time constant inlined into
 * callers. Several values repeat under different names, such as "EndingBalance" in CT_CT01None and
 * CT_EndBalance and "BBOY" in CT_BeginY and CT_BBOY.
 */
package kd.epm.eb.common.constant;

/**
 * 系统维度成员
 * 
 */

public class SysDimMemConstant {

    // 科目
    public static final String A_Account = "Account";
    // 变动类型
    public static final String CT_CHANGETYPE = "ChangeType";
    // 变动类型 None
    public static final String CT_CT01None = "EndingBalance";
    // 期间年度累计
    public static final String CT_YTD = "YTD";
    // 本期发生
    public static final String CT_CURRPERIOD = "CurrentPeriod";
    // 期末余额
    public static final String CT_EndBalance = "EndingBalance";
    /**
     * 期初余额_合计
     */
    public static final String CT_BeginY = "BBOY";
    /** 1月期初 */
    public static final String CT_BBOY01 = "BBOY01";
    /** 2月期初 */
    public static final String CT_BBOY02 = "BBOY02";
    /** 3月度期初 */
    public static final String CT_BBOY03 = "BBOY03";
    /** 4月度期初 */
    public static final String CT_BBOY04 = "BBOY04";
    /**
     * 本年变动结转
     */
    public static final String CT_BFLY = "BFLY";
    // 本年增加
    public static final String CT_FYIncrease = "FYIncrease";

    // 本年减少
    public static final String CT_FyDecrease = "FYDecrease";
    // 本期增加
    public static final String CT_CPIncrease = "CPIncrease";
    // 本期减少
    public static final String CT_CPDecrease = "CPDecrease";
    // 期初结转
    public static final String CT_BBOY = "BBOY";
    // 本期未审
    public static final String CT_CPTraDif = "CPTraDif";
    // 本年未审
    public static final String CT_FYTraDif = "FYTraDif";
    // 本年结转
    public static final String CT_FYChange = "FYChanges";
    // 本期结转
    public static final String CT_CPChanges = "CPChanges";
    
    /**
     * 期初余额
     */
    public static final String CT_BOP = "BOP";
    // 审计线索维度
    public static final String AT_AuditTrail = "AuditTrail";
    // 录入
    public static final String AT_ENTITYINPUT = "EntityInput";
    public static final String AT_ADJE = "ADJE";
    // 合计
    public static final String AT_ATTotal = "ATTotal";
    // 手工
    public static final String AT_ManualJournal = "ManualJournal";
    // 自动
    public static final String AT_AutoJournal = "AutoJournal";
    // 关联方交易
    public static final String AT_LinkageJournal = "LinkageJournal";
    // 数据采集
    public static final String AT_DataCollection = "DataCollection";
    // 未审
    public static final String AT_CWP = "CWP";
    // 自动未审
    public static final String AT_AUTOCWP = "AutoCWP";
    // 未审平衡
    public static final String AT_TraDif = "TraDif";
    // 实体录入未审
    public static final String AT_EntityInputTraDif = "EntityInputTraDif";
    /**
     * C_PC holds "PC", the same value as BP_PC in the process group, so the bare string "PC" does
     * not show which dimension it belongs to.
     */
    public static final String C_EC = "EC";
    public static final String C_PC = "PC";
    // 货币维度
    public static final String C_Currency = "Currency";
    // 无货币
    public static final String C_CNONE = "CNone";
    // 货币维度编码 C
    public static final String C_DimensionCurrency = "Currency";
    /**
     * The one-letter form "C", kept beside the full number "Currency" that C_Currency and
     * C_DimensionCurrency both hold.
     */
    public static final String C_DimensionShortNum = "C";
    // 货币人民币
    public static final String C_CNY = "CNY";
    // 管报
    public static final String S_MRPT = "MRpt";
    /**
     * S_ACTUAL equals DT_ACTUAL, while V_VACTUAL is the upper-case "ACTUAL"; equals is
     * case-sensitive, so the scenario or data type value never matches the version one.
     */
    public static final String S_ACTUAL = "Actual";
    public static final String S_Scenario = "Scenario";
    public static final String S_Budget = "Budget";
    // 无场景
    public static final String S_NoScenario = "NoScenario";

    /**
     * Same value as S_Budget above and DT_BUDGET below; the three are separate constants, so
     * editing one leaves the others unchanged.
     */
    public static final String S_BUDGET = "Budget";

    /**
     * 内部单位
     */
    // 无内部单位
    public static final String IC_NONE = "ICNone";
    // 内部单位汇总
    public static final String IC_ICTotal = "ICTotal";
    /**
     * Used as the last segment of IC_LN_ICEntity below.
     */
    public static final String IC_ICEntity = "ICEntity";
    // 内部单位多层维度编码
    public static final String IC_ICOEntity = "ICOEntity";
    // 内部单位
    public static final String IC_InternalCompany = "InternalCompany";

    // 内部单位层级多层
    public static final String IC_LN_ICOEntity = IC_InternalCompany + "!" + IC_ICTotal + "!" + IC_ICOEntity;
    /**
     * Built at compile time from three constants joined by "!": "InternalCompany" + "!" +
     * "ICTotal" + "!" + "ICEntity" gives "InternalCompany!ICTotal!ICEntity", and IC_LN_ICOEntity
     * above follows the same pattern with "ICOEntity" last. Both depend on IC_InternalCompany and
     * IC_ICTotal, so changing those values changes these paths too.
     */
    public static final String IC_LN_ICEntity = IC_InternalCompany + "!" + IC_ICTotal + "!" + IC_ICEntity;
    // 投资单位
    public static final String IC_INVESTORG = "InvestOrg";
    // 对方单位
    public static final String IC_HOLDERORG = "HolderOrg";
    // 我方单位
    public static final String MC_MyCompany = "MyCompany";
    /**
     * "InvestOrg" and "HolderOrg" appear three times each, under IC_, MC_ and E_ names, all with
     * the same values.
     */
    public static final String MC_NONE = "MCNone";
    // 投资单位
    public static final String MC_INVESTORG = "InvestOrg";
    // 对方单位
    public static final String MC_HOLDERORG = "HolderOrg";
    // 过程维度
    public static final String BP_Process = "Process";
    // 个别报表的内部交易与投资
    public static final String BP_IRPT = "IRpt";
    // 构建核心
    public static final String BP_CSTE = "CSTE";
    // 合并科目
    public static final String BP_CS = "CS";
    // 追加变动类型
    public static final String BP_TCF = "TCF";
    // 自动调整规则
    public static final String BP_ADJ = "ADJ";
    // 调整分录类型
    public static final String BP_ADJT = "ADJT";
    // 个别报表与调整分录合计
    public static final String BP_EJET = "EJET";
    /**
     * 合并规则
     */
    // 消除投资
    public static final String BP_EJE = "EJE";
    // 预提抵消
    public static final String BP_PC = "PC";
    // 费用追加
    public static final String BP_CC = "CC";
    // 交易类型
    public static final String BP_CT = "CT";
    // 内部交易
    public static final String BP_SIRpt = "SIRpt";
    // 调整分录取数
    public static final String BP_SADJ = "SADJ";
    // 追加分录取数
    public static final String BP_ADJA = "ADJA";
    // 合并范围影响取数
    public static final String BP_DADJ = "DADJ";
    // 报表抵消分录
    public static final String BP_DEJE = "DEJE";
    // 个别与抵消合计
    public static final String BP_SEJE = "SEJE";
    // 个别投资计算表
    public static final String BP_SEIC = "SEIC";
    // 个别内部交易计算表
    public static final String BP_SEIT = "SEIT";
    // 个别其他权益计算表
    public static final String BP_SEOE = "SEOE";
    // 个别现金流规则计算表
    public static final String BP_SECF = "SECF";
    // 个别其他规则计算表
    public static final String BP_SEOther = "SEOther";
    // 投资抵消计算表
    public static final String BP_EICA = "EICA";
    // 内部交易抵消计算表
    public static final String BP_EIT = "EIT";
    // 其他权益抵消计算表
    public static final String BP_EOE = "EOE";
    // 现金流抵消计算表
    public static final String BP_ECF = "ECF";
    // 其他抵消计算表
    public static final String BP_EOther = "EOther";

    // 主体维度
    public static final String E_Entity = "Entity";
    public static final String E_RatePreset = "RatePreset";
    // 投资单位
    public static final String E_INVESTORG = "InvestOrg";
    // 对方单位
    public static final String E_HOLDERORG = "HolderOrg";
    // 时期维度
    public static final String P_M_01 = "M_M01";
    /**
     * Period members differ in the text before the underscore (M_, Q_, HF_), so "M_Q1" and "Q_Q1"
     * are distinct keys.
     */
    public static final String P_M_Q1 = "M_Q1";
    public static final String P_M_Q2 = "M_Q2";
    public static final String P_M_Q3 = "M_Q3";
    public static final String P_M_Q4 = "M_Q4";
    public static final String P_M_HF1 = "M_HF1";
    public static final String P_M_HF2 = "M_HF2";
    public static final String P_Q_HF1 = "Q_HF1";
    public static final String P_Q_Q1 = "Q_Q1";
    public static final String P_HF_HF1 = "HF_HF1";
    public static final String P_PeriodDimensionNum = "Period";
    /**
     * Same value as CT_CURRPERIOD in the change type group, so the text "CurrentPeriod" alone does
     * not show which of the two is meant.
     */
    public static final String P_CurrentPeriod = "CurrentPeriod";
    public static final String P_LastPeriod = "LastPeriod";
    public static final String P_M_YearTotal = "M_YearTotal";
    // 年
    public static final String Y_Year = "Year";
    public static final String Y_CurrentYear = "CurrentYear";
    public static final String Y_LastYear = "LastYear";

    /**
     * 全年
     */
    public static final String Y_AllYear = "AllYear";

    // 数据类型
    public static final String DT_DATATYPE = "DataType";
    // 实际
    public static final String DT_ACTUAL = "Actual";
    public static final String DT_BUDGET = "Budget";
    public static final String DT_ROLLBUDGET = "RollBudget";
    //无版本维度
    public static final String V_NONE ="VNone";
    // 版本维度
    public static final String V_VERSION = "Version";
    public static final String V_VACTUAL = "ACTUAL";
    // 科目及汇率成员数组
    private static final String[] ACCOUNT_MEMS = {A_Account, "ExchangeRate",
            "BOYRate",
            "ClosingRate",
            "AverageRate",
            "UserdefinedRate",
            "BOYAverageRate",
            "BOYUserdefinedRate"};

    /**
     * Returns the stored array itself rather than a copy, so writing an element through the result
     * changes what every later call sees; the final modifier only stops the field being
     * reassigned. The array has eight entries, with A_Account, "Account", first.
     */
    public static String[] getAccountMems() {
        return ACCOUNT_MEMS;
    }

}
