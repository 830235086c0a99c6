/*
 * Holds the arguments of an Excel submit request: the submit type code, the button pressed, the
 * chosen reports, the page cache id and the page dimension filter. It is a serializable bean
 * without logic.
 */
package kd.epm.eb.formplugin.excel.excelEntity.submit;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;

/**
 * Excel 插件提交报表的参数：提交方式（见 ExcelReportSubmitEnum）、按钮标识、选中的报表、页面缓存 id 和页面维过滤。
 */
public class ExcelReportSubMitParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A boxed Integer, so a request without a type gives null rather than a default value.
     */
    private Integer submitType;

    private String btnName;

    private List<ExcelReportList> excelReportLists;

    private String pageCacheId;

    /**
     * The values here are strings, while ExcelOpenReportParams maps dimensions to Long member ids,
     * so callers must convert between the two.
     */
    private Map<String, String> dimFilterParams;

    public Integer getSubmitType() {
        return submitType;
    }

    public void setSubmitType(Integer submitType) {
        this.submitType = submitType;
    }

    public String getBtnName() {
        return btnName;
    }

    public void setBtnName(String btnName) {
        this.btnName = btnName;
    }

    public List<ExcelReportList> getExcelReportLists() {
        return excelReportLists;
    }

    public void setExcelReportLists(List<ExcelReportList> excelReportLists) {
        this.excelReportLists = excelReportLists;
    }

    public String getPageCacheId() {
        return pageCacheId;
    }

    public void setPageCacheId(String pageCacheId) {
        this.pageCacheId = pageCacheId;
    }

    public Map<String, String> getDimFilterParams() {
        return dimFilterParams;
    }

    public void setDimFilterParams(Map<String, String> dimFilterParams) {
        this.dimFilterParams = dimFilterParams;
    }
}
