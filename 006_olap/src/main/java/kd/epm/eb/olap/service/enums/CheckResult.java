package kd.epm.eb.olap.service.enums;

/**
 * Result of checking how a calculation or write request can be processed.
 */
public enum CheckResult {
    //走通通计算
    OlapCalc,
    //走特殊算法计算
    AlgoCalc,
    //整体不可写
    AllDataLock,
    //部分不可写
    PartDataLock


}
