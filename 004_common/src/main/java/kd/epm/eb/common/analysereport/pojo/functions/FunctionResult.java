package kd.epm.eb.common.analysereport.pojo.functions;

/**
 * 功能模块的结果分发成碎片化的格式
 * 比如返回列表、折线图等等格式
 * */

public class FunctionResult {
}
