/*
 * Response the rule-management layout back end returns to the front end. It bundles the menu
 * version and focus id, and the uuids of the next node and the last computed node. It also holds
 * the rule-manage object with its row list, the selection and fuzzy-match panel state, and the
 * front-end end-callback name. OpenRulePojo carries one of these as its preview model.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

/**
 * 机制管理Layout后端返回前端的Pojo
 */
public class ModelPojo implements Serializable {
	private static final long serialVersionUID = -1L;
	//根据版本初始化菜单内容
	private String versionString;
	//focus的Idstring
	private String focusIdString;
	//下一个节点的id
	private String nextNodeUuidString;
	//机制管理的pojo
	private RuleManagePojo ruleManagePojo;
	//机制管理的pojo列表
	private List<RuleManageRowPojo> ruleManageRowPojoList;
	//记录最后计算结果的节点
	private String lastComputeNodeUuidString;
	//select面板的展开收起和position
	private SelectionPojo selectionPojo;
	//模糊匹配
	private FuzzyMatchingPojo fuzzyMatchingPojo;
	//结束回调方法(前端)
	private String callbackEndMethodNameString;

	public String getVersionString() {
		return versionString;
	}

	public void setVersionString(String versionString) {
		this.versionString = versionString;
	}

	public String getFocusIdString() {
		return focusIdString;
	}

	public void setFocusIdString(String focusIdString) {
		this.focusIdString = focusIdString;
	}

	public String getNextNodeUuidString() {
		return nextNodeUuidString;
	}

	public void setNextNodeUuidString(String nextNodeUuidString) {
		this.nextNodeUuidString = nextNodeUuidString;
	}

	public RuleManagePojo getRuleManagePojo() {
		return ruleManagePojo;
	}

	public void setRuleManagePojo(RuleManagePojo ruleManagePojo) {
		this.ruleManagePojo = ruleManagePojo;
	}

	/**
	 * Returns the held row list itself; callers that edit it change the rows sent back to the
	 * front end.
	 */
	public List<RuleManageRowPojo> getRuleManageRowPojoList() {
		return ruleManageRowPojoList;
	}

	public void setRuleManageRowPojoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
		this.ruleManageRowPojoList = ruleManageRowPojoList;
	}

	/**
	 * Holds only a uuid string; the node it names is found elsewhere by matching that uuid.
	 */
	public String getLastComputeNodeUuidString() {
		return lastComputeNodeUuidString;
	}

	public void setLastComputeNodeUuidString(String lastComputeNodeUuidString) {
		this.lastComputeNodeUuidString = lastComputeNodeUuidString;
	}

	public SelectionPojo getSelectionPojo() {
		return selectionPojo;
	}

	public void setSelectionPojo(SelectionPojo selectionPojo) {
		this.selectionPojo = selectionPojo;
	}

	public FuzzyMatchingPojo getFuzzyMatchingPojo() {
		return fuzzyMatchingPojo;
	}

	public void setFuzzyMatchingPojo(FuzzyMatchingPojo fuzzyMatchingPojo) {
		this.fuzzyMatchingPojo = fuzzyMatchingPojo;
	}

	/**
	 * Name of the front-end method to call when processing ends; null when no callback is wanted.
	 */
	public String getCallbackEndMethodNameString() {
		return callbackEndMethodNameString;
	}


	public void setCallbackEndMethodNameString(String callbackEndMethodNameString) {
		this.callbackEndMethodNameString = callbackEndMethodNameString;
	}


}
