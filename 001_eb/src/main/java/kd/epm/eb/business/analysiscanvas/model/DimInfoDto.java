/*
 * Gathers dimension inputs in one object: model, dataset and template ids, member information as
 * one map and as a list of maps, a set of row dimension keys, Long values keyed by string, a data
 * unit string and per-key unit settings. The class only stores and returns these references.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class DimInfoDto {

	private Long modelId;
	private Long datasetId;
	private Map<String, String> memberInfo;
	private List<Map<String, String>> memberInfoList;
	/**
	 * Set semantics drop duplicate row dimension keys, and the order depends on the Set
	 * implementation the caller passes in.
	 */
	private Set<String> rowDimSet;
	private Map<String, Long> viewMap;
	private Long templateId;
	private String dataUnit;
	/**
	 * Each entry pairs a Boolean with a String through commons-lang3 Pair, and nothing here checks
	 * the entry or either side for null.
	 */
	private Map<String, Pair<Boolean, String>> unitSetting;

	public Long getModelId() {
		return modelId;
	}
	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}
	public Long getDatasetId() {
		return datasetId;
	}
	public void setDatasetId(Long datasetId) {
		this.datasetId = datasetId;
	}
	public Map<String, String> getMemberInfo() {
		return memberInfo;
	}
	public void setMemberInfo(Map<String, String> memberInfo) {
		this.memberInfo = memberInfo;
	}
	public List<Map<String, String>> getMemberInfoList() {
		return memberInfoList;
	}
	public void setMemberInfoList(List<Map<String, String>> memberInfoList) {
		this.memberInfoList = memberInfoList;
	}
	public Set<String> getRowDimSet() {
		return rowDimSet;
	}
	public void setRowDimSet(Set<String> rowDimSet) {
		this.rowDimSet = rowDimSet;
	}
	public Map<String, Long> getViewMap() {
		return viewMap;
	}
	public void setViewMap(Map<String, Long> viewMap) {
		this.viewMap = viewMap;
	}
	public Long getTemplateId() {
		return templateId;
	}
	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}
	public String getDataUnit() {
		return dataUnit;
	}
	public void setDataUnit(String dataUnit) {
		this.dataUnit = dataUnit;
	}
	public Map<String, Pair<Boolean, String>> getUnitSetting() {
		return unitSetting;
	}
	public void setUnitSetting(Map<String, Pair<Boolean, String>> unitSetting) {
		this.unitSetting = unitSetting;
	}
}
