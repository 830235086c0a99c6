/*
 * Ties one dataset, template and report process ID to the list of CheckRange views checked against
 * them. It also carries a flag for whether points are matched as a Cartesian product of the
 * ranges. It is a plain holder with no checks; every field except the flag starts null.
 */
package kd.epm.eb.common.examine.request;

import java.io.Serializable;
import java.util.List;

public class ReportCheckRange implements Serializable {

    private Long datasetId; // 数据集ID
    private Long templateId;
    private Long reportProcessId; // 报表处理方案
    /**
     * Starts false, but the setter accepts null, so getCartesian can return null; callers that
     * unbox it must allow for that.
     */
    private Boolean isCartesian = false; // 是否采用笛卡尔乘积进行对点
    private List<CheckRange> checkRangeList;

    public Boolean getCartesian() {
        return isCartesian;
    }
    public void setCartesian(Boolean cartesian) {
        isCartesian = cartesian;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public List<CheckRange> getCheckRangeList() {
        return checkRangeList;
    }

    public void setCheckRangeList(List<CheckRange> checkRangeList) {
        this.checkRangeList = checkRangeList;
    }

    @Override
    public String toString() {
        // Omits the Cartesian flag, and the output starts without a class name.
        return "{" +
                "datasetId=" + datasetId +
                ", templateId=" + templateId +
                ", reportProcessId=" + reportProcessId +
                ", checkRangeList=" + checkRangeList +
                '}';
    }
}
