/*
 * Holds one record to be examined: its data set, its unique member key, the dimension values it
 * carries, and flags marking it as a check item and as referring to other data.
 */
package kd.epm.eb.common.examine.bo;

import java.util.Map;

public class ExamineItem {

	private Long datasetId;// 数据集ID

	private String memberKey;// 数据集内，用于审核数据的唯一标识

	private boolean checkItem;// 是否为检查项

	private boolean relate;// 是否有与其他数据集参照的审核项，即值是否参照其他的数据

	private Map<String, String> members;// 当前记录以及审核模板配置的维度值

	/**
	 * relate is not a constructor argument, so it stays false until setRelate is called. The
	 * members map is stored as passed.
	 */
	public ExamineItem(String memberKey, Long datasetId, Map<String, String> members, boolean checkItem) {
		this.memberKey = memberKey;
		this.datasetId = datasetId;
		this.members = members;
		this.checkItem = checkItem;
	}

	public Long getDatasetId() {
		return datasetId;
	}

	public boolean isCheckItem() {
		return checkItem;
	}

	public void setCheckItem(boolean checkItem) {
		this.checkItem = checkItem;
	}

	public boolean isRelate() {
		return relate;
	}

	public void setRelate(boolean relate) {
		this.relate = relate;
	}

	public String getMemberKey() {
		return memberKey;
	}

	public Map<String, String> getMembers() {
		return members;
	}

}
