/*
 * Carries one approval change record: a row dimension grouping, the changed cells with their
 * before and after values, the template and data set ids, and new and detail flags. The record
 * only holds these values; it does not compute anything from them.
 */
package kd.epm.eb.common.applybill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;

/**
 *    预算申报 审批记录
 */
public class AuditRecordObj {

	/**
	 * Both collections start as empty instances, so a fresh record never returns null from their
	 * getters unless a setter was given null.
	 */
	private Map<String,Long> rowDimGroup = new HashMap<String, Long>(16);//行维度分组
	private List<AdjustRecordColInfo> changeColInfos  = new ArrayList<>(16);//当前审批人审批的单元格[column名，之前的值,当前改变后的值]


	private Long templateId; //申报模板ID
	private Long dataSetId;


	private boolean isNew;

	private boolean isDetail = false;

	public Map<String, Long> getRowDimGroup() {
		return rowDimGroup;
	}

	public void setRowDimGroup(Map<String, Long> rowDimGroup) {
		this.rowDimGroup = rowDimGroup;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean aNew) {
		isNew = aNew;
	}

	public boolean isDetail() {
		return isDetail;
	}

	public void setDetail(boolean detail) {
		isDetail = detail;
	}

	public Long getDataSetId() {
		return dataSetId;
	}

	public void setDataSetId(Long dataSetId) {
		this.dataSetId = dataSetId;
	}

	/**
	 * Returns the live list held in changeColInfos, not a copy, so additions through it change
	 * this record.
	 */
	public List<AdjustRecordColInfo> getChangeDataInfos() {
		return changeColInfos;
	}

	public void setChangeDataInfos(List<AdjustRecordColInfo> changeColInfo) {
		this.changeColInfos = changeColInfo;
	}
}
