/*
 * Carries the arguments of an Excel client request to open a report or act on its cells. These are
 * the report, the page dimension filter, the data unit, the selected range, the page cache id and
 * the value acted on. It is a plain serializable bean with no checks.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.io.Serializable;
import java.util.Map;

/**
 * Excel 插件打开报表和操作单元格的参数：报表基本信息、页面维过滤（维度 -> 成员 id）、数据单位、
 * 选中区域（起止行列，从 0 开始）、页面缓存 id 和操作值（单元格新值或按钮标识）。
 */
public class ExcelOpenReportParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private ExcelReportBaseInfo baseInfo;

    /**
     * Maps a dimension key to a member id, and stays null until set.
     */
    private Map<String, Long> dimFilterParams;

    private Integer dataUnit;

    /**
     * The start row and column are primitives that default to 0 when unset, while the end row and
     * column are Integer and stay null when unset.
     */
    private int startrow;

    private int startcol;

    private Integer endrow;

    private Integer endcol;

    private String pageCacheId;

    /**
     * Typed as Object, so callers must check whether it holds a cell value or a button identifier
     * before using it.
     */
    private Object value;

    public ExcelReportBaseInfo getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(ExcelReportBaseInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    public Map<String, Long> getDimFilterParams() {
        return dimFilterParams;
    }

    public void setDimFilterParams(Map<String, Long> dimFilterParams) {
        this.dimFilterParams = dimFilterParams;
    }

    public Integer getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(Integer dataUnit) {
        this.dataUnit = dataUnit;
    }

    public int getStartrow() {
        return startrow;
    }

    public void setStartrow(int startrow) {
        this.startrow = startrow;
    }

    public int getStartcol() {
        return startcol;
    }

    public void setStartcol(int startcol) {
        this.startcol = startcol;
    }

    public Integer getEndrow() {
        return endrow;
    }

    public void setEndrow(Integer endrow) {
        this.endrow = endrow;
    }

    public Integer getEndcol() {
        return endcol;
    }

    public void setEndcol(Integer endcol) {
        this.endcol = endcol;
    }

    public String getPageCacheId() {
        return pageCacheId;
    }

    public void setPageCacheId(String pageCacheId) {
        this.pageCacheId = pageCacheId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
