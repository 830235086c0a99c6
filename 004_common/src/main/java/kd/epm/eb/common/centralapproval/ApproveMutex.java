/*
 * Mutable holder for a mutually exclusive approval bill. It carries the bill number, the node
 * number and name, the central scheme ids, the model and approver ids, the creation date, a unique
 * key and an IP address. Accessors read and replace fields directly, so getCentralSchemes returns
 * the live set and setCentralSchemes stores the caller's set instead of copying it.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * @description 互斥审批单
 */
public class ApproveMutex {

	/**
	 * 单据编号
	 */
	private String billNo;

	/**
	 * 节点
	 */
	private String nodeNumber;

	private String nodeName;

	/**
	 * 中央审批方案们
	 */
	private Set<Long> centralSchemes = new HashSet<>(16);

	/**
	 * 模型
	 */
	private Long modelId = 0L;

	/**
	 * 审批人
	 */
	private Long approverId = 0L;
	
	/**
	 * 创建时间
	 */
	private Date createDate;

	private String uniqueKey;
	
	private String ipAddress;

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getNodeNumber() {
		return nodeNumber;
	}

	public void setNodeNumber(String nodeNumber) {
		this.nodeNumber = nodeNumber;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public Set<Long> getCentralSchemes() {
		return centralSchemes;
	}

	public void setCentralSchemes(Set<Long> centralSchemes) {
		this.centralSchemes = centralSchemes;
	}

	/**
	 * modelId and approverId start at 0L rather than null, so an id that was never set reads as
	 * zero.
	 */
	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public Long getApproverId() {
		return approverId;
	}

	public void setApproverId(Long approverId) {
		this.approverId = approverId;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
}
