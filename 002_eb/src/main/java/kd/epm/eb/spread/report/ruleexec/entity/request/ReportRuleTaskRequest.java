/*
 * Bundles a model id, a task-log id that cannot be changed after construction and a list of
 * `ReportRuleExecRequest` into one serializable task. It also carries an export timeout that
 * defaults to 3600.
 */
package kd.epm.eb.spread.report.ruleexec.entity.request;

import java.io.Serializable;
import java.util.List;

public class ReportRuleTaskRequest implements Serializable {

	private Long modelId;
	
	private final Long taskLogId;

	private List<ReportRuleExecRequest> reportRuleExecRequests;

	/**
	 * The field is public and non-final, so callers can overwrite it directly; `getExportTimeout`
	 * reads the same field.
	 */
	public int exportTimeout = 3600;
	
	public ReportRuleTaskRequest(Long modelId, Long taskLogId, List<ReportRuleExecRequest> reportRuleExecRequests) {
		super();
		this.modelId = modelId;
		this.taskLogId = taskLogId;
		this.reportRuleExecRequests = reportRuleExecRequests;
	}

	public Long getModelId() {
		return modelId;
	}

	public Long getTaskLogId() {
		return taskLogId;
	}

	public List<ReportRuleExecRequest> getReportRuleExecRequests() {
		return reportRuleExecRequests;
	}

	public int getExportTimeout() {
		return exportTimeout;
	}

	@Override
    public int hashCode() {
        // Takes its hash from the first request only, so the list must be non-null and non-empty.
        return reportRuleExecRequests.get(0).hashCode();
    }
}
