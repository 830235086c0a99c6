/*
 * Names the preset system's dimensions and lists the member numbers of several of them. Each
 * dimension constant is read from DimTypesEnum.getNumber() when the class initializes, so it is
 * not a compile-time constant: it is not inlined into other classes and cannot be a switch case
 * label. The member lists are wrapped in Collections.unmodifiableList, so callers can test them
 * with contains, but add, remove or set throw UnsupportedOperationException.
 */
package kd.epm.eb.common.ebcommon.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;

/**
 * 预制体系 维度 字段 标识
 */
public class PresetConstant {

    //公共维度 实体
    public  final static String ENTITY_DIM = DimTypesEnum.ENTITY.getNumber();
    //公共维度 数据类型
    public  final static String DATATYPE_DIM = DimTypesEnum.DATATYPE.getNumber();
    //公共维度 科目
    public  final static String ACCOUNT_DIM = DimTypesEnum.ACCOUNT.getNumber();

    /**
     * Eight account members: "Account" followed by seven rate members.
     */
    public final static List<String> ACCOUNT_MEMS = Collections.unmodifiableList (Arrays.asList (
        "Account", "ExchangeRate", "BOYRate","ClosingRate", "AverageRate","UserdefinedRate", "BOYAverageRate","BOYUserdefinedRate"));
    /**
     * Eight audit trail members, starting with "AuditTrail" and "ATTotal". "ATTotal" is also the
     * member that ScriptConstant aggregates.
     */
    public final static List<String> AUDITTRIAL_MEMS = Collections.unmodifiableList (Arrays.asList (
        "AuditTrail", "ATTotal", "EntityInput","ADJE", "Journal","CWP", "ManualJournal","AutoJournal"));


    //公共维度 情景
    public  final static String SCENE_DIM = DimTypesEnum.SCENARIO.getNumber();
    //公共维度 过程
    public  final static String PROCESS_DIM = DimTypesEnum.PROCESS.getNumber();
    //公共维度 币种
    public  final static String CURRENCY_DIM = DimTypesEnum.CURRENCY.getNumber();
    //公共维度 审计线索
    public  final static String AUDITTRIAL_DIM = DimTypesEnum.AUDITTRIAL.getNumber();
    /**
     * Some numbers here, such as YTD, BBOY and BFLY, also appear in INTERNALCOMPANY_MEMS and
     * RULE_MEMS, so a member number alone does not tell which list it came from.
     */
    public final static List<String> CHANGETYPE_MEMS = Collections.unmodifiableList (Arrays.asList (
        "changeTypeMember", "EndingBalance","YTD",
         "CurrentPeriod",
         "EBChanges","EBChanges01","BBOY","BFLY","BBOY01", "BBOY02","BBOY03","BBOY04",
         "FYChanges","FYIncrease","FYDecrease","FYTraDif", "EBChanges02","BOP",
         "CPChanges","CPIncrease","CPDecrease","CPTraDif"));
    //公共维度 变动 类型
    public  final static String CHANGETYPE_DIM = DimTypesEnum.CHANGETYPE.getNumber();

    // 公共维度 内部单位
    public  final static String INTERNALCOMPANY_DIM = DimTypesEnum.INTERCOMPANY.getNumber();
    /**
     * The last eight entries, from "YTD" to "BBOY02", match the last eight of RULE_MEMS in the
     * same order.
     */
    public final static List<String> INTERNALCOMPANY_MEMS = Collections.unmodifiableList (Arrays.asList (
        "InternalCompany", "ICTotal","ICNone",
         "ICEntity",
         "YTD","BBOY","WOBFLY","UserDefinedChange","BFLY","BBOYAdj", "BBOY01","BBOY02"));
    // 公共维度 准则 多准则
    public final static List<String> RULE_MEMS = Collections.unmodifiableList (Arrays.asList (
        "MultiGAAP", "MGNone","IFRS",
         "IFRSAdjs","PRCGAAP",
         "YTD","BBOY","WOBFLY","UserDefinedChange","BFLY","BBOYAdj", "BBOY01","BBOY02"));
    //公共维度 准则 多准则
    public  final static String RULE_DIM = DimTypesEnum.MULTIGAAP.getNumber();
    //公共维度 年份
    public  final static String FY_DIM = DimTypesEnum.YEAR.getNumber();
    //公共维度 期间
    public  final static String PERIOD_DIM = DimTypesEnum.PERIOD.getNumber();

    //公共维度 类型 收支类型
    public  final static String DATASORT_DIM = DimTypesEnum.DATASORT.getNumber();
    //公共维度 本单位
    public  final static String MYCOMPANY_DIM = DimTypesEnum.MYCOMPANY.getNumber();

}
