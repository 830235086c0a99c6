/*
 * Groups a list of ReportExportDataRequest objects under one model id and export log id for a
 * single export task, together with task-wide limits for timeout, total size and floating-row
 * count. The constructor reads those limits from the list and otherwise keeps the defaults of
 * 3600, 2,000,000 and 100,000. Setters can override the limits afterwards.
 */
package kd.epm.eb.spread.report.excel.entity.request;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class ReportExportTaskRequest implements Serializable {

    private Long modelId;

    /**
     * Final with no setter, so it is fixed at construction.
     */
    private final Long exportLogId;

    private List<ReportExportDataRequest> exportDataRequests;

    public int exportTimeout = 3600; // 3600
    private int maxExportSize = 2000000; // 200W
    private int maxExportFloatRowSize = 100000; // 10W

    public ReportExportTaskRequest(Long modelId, Long exportLogId,List<ReportExportDataRequest> exportDataRequests) {
        this.modelId = modelId;
        this.exportLogId = exportLogId;
        this.exportDataRequests = exportDataRequests;

        // 导出限制取自第一个导出请求
        if(CollectionUtils.isNotEmpty(exportDataRequests)){
            // Only element 0 is read: given requests with timeouts of 600 and 7200, the task keeps
            // 600. isNotEmpty is also false for a null list, which leaves the defaults in place.
            this.exportTimeout = exportDataRequests.get(0).getExportTimeout();
            this.maxExportSize = exportDataRequests.get(0).getMaxExportSize();
            this.maxExportFloatRowSize = exportDataRequests.get(0).getMaxExportFloatRowSize();
        }
    }

    public void setExportTimeout(int exportTimeout) {
        this.exportTimeout = exportTimeout;
    }

    public void setMaxExportSize(int maxExportSize) {
        this.maxExportSize = maxExportSize;
    }

    public void setMaxExportFloatRowSize(int maxExportFloatRowSize) {
        this.maxExportFloatRowSize = maxExportFloatRowSize;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * Returns this so calls can be chained, unlike the other setters.
     */
    public ReportExportTaskRequest setModelId(Long modelId) {
        this.modelId = modelId;
        return this;
    }

    public Long getExportLogId() {
        return exportLogId;
    }

    public List<ReportExportDataRequest> getExportDataRequests() {
        return exportDataRequests;
    }

    /**
     * Replacing the list does not recompute the limits that the constructor copied.
     */
    public void setExportDataRequests(List<ReportExportDataRequest> exportDataRequests) {
        this.exportDataRequests = exportDataRequests;
    }

    public int getExportTimeout() {
        return exportTimeout;
    }

    public int getMaxExportSize() {
        return maxExportSize;
    }

    public int getMaxExportFloatRowSize() {
        return maxExportFloatRowSize;
    }



}
