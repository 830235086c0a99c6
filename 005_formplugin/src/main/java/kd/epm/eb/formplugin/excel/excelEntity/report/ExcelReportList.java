/*
 * Wraps the base info of one report chosen for a batch submit from Excel; the list in
 * ExcelReportSubMitParams holds these.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.io.Serializable;

/**
 * Excel 插件批量提交时选中的一张报表。
 */
public class ExcelReportList implements Serializable {

    private static final long serialVersionUID = 1L;

    private ExcelReportBaseInfo baseInfo;

    public ExcelReportBaseInfo getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(ExcelReportBaseInfo baseInfo) {
        this.baseInfo = baseInfo;
    }
}
