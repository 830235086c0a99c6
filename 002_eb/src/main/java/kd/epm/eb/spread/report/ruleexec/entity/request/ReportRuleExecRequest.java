/*
 * Serializable request bean that carries the model, business model, report process and entity ids,
 * a template string, a map from string keys to member sets, and a map from string keys to Long
 * values; every field is read and written through plain accessors.
 */
package kd.epm.eb.spread.report.ruleexec.entity.request;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ReportRuleExecRequest implements Serializable {
	private Long modelId;

	private Long bizModelId;
	
	private String template;

	private Long reportProcessId;

	private Long entityId;

	/**
	 * Starts empty so callers can add entries through the getter without a null check, since the
	 * getter returns this same map; the setter replaces it wholesale, even with null.
	 */
	private Map<String, Set<String>> execMemberMap = new HashMap<>(16);

	/**
	 * Unlike execMemberMap, this stays null until setViewMap is called.
	 */
	private Map<String, Long> viewMap;

	public ReportRuleExecRequest() {
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public Long getBizModelId() {
		return bizModelId;
	}

	public void setBizModelId(Long bizModelId) {
		this.bizModelId = bizModelId;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}



	public Long getReportProcessId() {
		return reportProcessId;
	}

	public void setReportProcessId(Long reportProcessId) {
		this.reportProcessId = reportProcessId;
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}



	public Map<String, Set<String>> getExecMemberMap() {
		return execMemberMap;
	}

	public void setExecMemberMap(Map<String, Set<String>> execMemberMap) {
		this.execMemberMap = execMemberMap;
	}

	@Override
	public int hashCode() {
		// Hashes only the five scalar fields, so requests that differ only in their maps get the
		// same hash.
		return Objects.hash(modelId,bizModelId,template,reportProcessId,entityId);
	}

	public void setViewMap(Map<String, Long> viewMap) {
		this.viewMap = viewMap;
	}
	public Map<String, Long> getViewMap() {
		return viewMap;
	}
}
