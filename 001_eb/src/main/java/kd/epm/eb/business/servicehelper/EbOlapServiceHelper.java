/*
 * Thin entry point for budget cube access that hands out new batch savers and passes queries
 * straight to OlapServiceHelper.
 */
package kd.epm.eb.business.servicehelper;

import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

/**
 * 预算多维数据库读写
 */
public class EbOlapServiceHelper {

    /**
     * 新建一个分批保存器
     */
    public static EbBatchSave getBatchSave() {
        // A new instance on each call, so callers never share buffered cells; each one still needs
        // open before use.
        return new EbBatchSave();
    }

    /**
     * 查询多维数据：键为各维度成员编码依次拼接，值为首个度量的值；空值不返回
     */
    public static Map<String, Object> queryData(SelectCommandInfo commandInfo, String cubeNumber) {
        return OlapServiceHelper.queryData(commandInfo, cubeNumber);
    }
}
