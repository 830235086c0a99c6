/*
 * Holds one entry of an approval record as a plain mutable bean. It records the node and user
 * involved, the operation type and the template name. It also keeps the submit and approval log
 * texts, the approve and reject opinions, and when the entry was handled and its node entered,
 * plus settings for adjusting and collapsing the display. Every field has a plain getter and
 * setter with no checks.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.Date;

import kd.epm.eb.common.enums.ApproveOpTypeEnum;

public class ApproveOpinion {
	private String nodeId;
	private String nodeName;
	private Long userId;
	private String userName;

	/**
	 * Typed as ApproveOpTypeEnum, so only that enum's constants or null can be stored here.
	 */
	private ApproveOpTypeEnum opType;
	
	private String tempName;
	
	// 提交日志
	private String submitDesc;
	// 审批过程日志
	private String approveDesc;
	// 审批意见、退回意见
	private String approveOpinion;
	private String rejectOpinion;
	// 是否显示调节
	private boolean showAdjust = false;
	// 处理时间
	private Date recordTime;
	//进入当前环节的时间
	private Date enterTime;
	
	/**
	 * Starts false, like showAdjust; both stay false until their setters are called.
	 */
	private boolean canExpand = false;
	private String expandType;
//	折叠组名
	private String group;
	
	// 集团组织Id
	private Long centralOrgId;
	
	/**
	 * Kept apart from nodeId; nothing in this class links the two, so callers must set each one
	 * themselves.
	 */
	private String mainNodeId;
	
	public String getNodeId() {
    	return nodeId;
    }
	public void setNodeId(String nodeId) {
    	this.nodeId = nodeId;
    }
	public String getNodeName() {
    	return nodeName;
    }
	public void setNodeName(String nodeName) {
    	this.nodeName = nodeName;
    }
	public Long getUserId() {
    	return userId;
    }
	public void setUserId(Long userId) {
    	this.userId = userId;
    }
	public String getUserName() {
    	return userName;
    }
	public void setUserName(String userName) {
    	this.userName = userName;
    }
	public ApproveOpTypeEnum getOpType() {
    	return opType;
    }
	public void setOpType(ApproveOpTypeEnum opType) {
    	this.opType = opType;
    }
	public String getSubmitDesc() {
    	return submitDesc;
    }
	public void setSubmitDesc(String submitDesc) {
    	this.submitDesc = submitDesc;
    }
	public String getApproveDesc() {
    	return approveDesc;
    }
	public void setApproveDesc(String approveDesc) {
    	this.approveDesc = approveDesc;
    }
	public String getApproveOpinion() {
    	return approveOpinion;
    }
	public void setApproveOpinion(String approveOpinion) {
    	this.approveOpinion = approveOpinion;
    }
	public String getRejectOpinion() {
    	return rejectOpinion;
    }
	public void setRejectOpinion(String rejectOpinion) {
    	this.rejectOpinion = rejectOpinion;
    }
	public boolean isShowAdjust() {
    	return showAdjust;
    }
	public void setShowAdjust(boolean showAdjust) {
    	this.showAdjust = showAdjust;
    }
	/**
	 * Returns the stored Date itself, not a copy, so a caller that changes it also changes this
	 * record; the same holds for getEnterTime and both setters.
	 */
	public Date getRecordTime() {
    	return recordTime;
    }
	public void setRecordTime(Date recordTime) {
    	this.recordTime = recordTime;
    }
	public Date getEnterTime() {
		return enterTime;
	}
	public void setEnterTime(Date enterTime) {
		this.enterTime = enterTime;
	}
	public String getTempName() {
    	return tempName;
    }
	public void setTempName(String tempName) {
    	this.tempName = tempName;
    }
	public boolean isCanExpand() {
		return canExpand;
	}
	public void setCanExpand(boolean canExpand) {
		this.canExpand = canExpand;
	}
	public String getExpandType() {
		return expandType;
	}
	public void setExpandType(String expandType) {
		this.expandType = expandType;
	}
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	/**
	 * Null until set, as with every object field here, so callers reading it must allow for a null
	 * id.
	 */
	public Long getCentralOrgId() {
		return centralOrgId;
	}
	public void setCentralOrgId(Long centralOrgId) {
		this.centralOrgId = centralOrgId;
	}
	public String getMainNodeId() {
		return mainNodeId;
	}
	public void setMainNodeId(String mainNodeId) {
		this.mainNodeId = mainNodeId;
	}
}
