/*
 * Holds one distribution record of a fill-in task for a single budget organization. It is a plain
 * mutable bean: it records the model, subtask, status and responsible people, the parent
 * distribution, and the root organization chosen when the task was distributed. Callers fill it
 * through the setters and read it back through the getters.
 */
package kd.epm.eb.common.task;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import kd.epm.eb.common.enums.task.TaskDecomposeStatus;

public class TaskDecomposeRecord implements Serializable {

	private Long id; // 预算组织填报分发记录id
	private Long modelId; // 预算模型
	private Long subTaskId; // 填报任务
	private Long orgId; // 预算组织id
	private Long orgViewId;
	private TaskDecomposeStatus status; // 填报状态
	private Long managerId; // 责任人
	/**
	 * The constructor starts this as an empty set, but executors starts as null, so callers must
	 * null-check executors and not supervisors.
	 */
	private Set<Long> supervisors; // 填报负责人
	private Set<Long> executors; // 填报执行人
	private Long parentDecomposeId; // 上级分发
	private String decomposeOrgLongNumber; // 当前填报单位组织路径长码
	private Long decomposeRootOrgId; // 分发根组织 取分发当时选择的最顶级的组织
	private String decomposeRootOrgNumber; // 分发根组织 取分发当时选择的最顶级的组织
	private Long modifier;
	private Date modifyDate;


	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getModelId() {
		return modelId;
	}
	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}
	public Long getSubTaskId() {
		return subTaskId;
	}
	public void setSubTaskId(Long subTaskId) {
		this.subTaskId = subTaskId;
	}
	public Long getOrgId() {
		return orgId;
	}
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	public Long getOrgViewId() {
		return orgViewId;
	}
	public void setOrgViewId(Long orgViewId) {
		this.orgViewId = orgViewId;
	}
	public TaskDecomposeStatus getStatus() {
		return status;
	}
	public void setStatus(TaskDecomposeStatus status) {
		this.status = status;
	}
	public Long getManagerId() {
		return managerId;
	}
	public void setManagerId(Long managerId) {
		this.managerId = managerId;
	}
	/**
	 * Returns the stored set itself, so adding ids to the result changes this record.
	 */
	public Set<Long> getSupervisors() {
		return supervisors;
	}
	/**
	 * Replaces the reference outright, so passing null undoes the empty default set by the
	 * constructor.
	 */
	public void setSupervisors(Set<Long> supervisors) {
		this.supervisors = supervisors;
	}
	public Set<Long> getExecutors() {
		return executors;
	}
	public void setExecutors(Set<Long> executors) {
		this.executors = executors;
	}
	public Long getParentDecomposeId() {
		return parentDecomposeId;
	}
	public void setParentDecomposeId(Long parentDecomposeId) {
		this.parentDecomposeId = parentDecomposeId;
	}
	public String getDecomposeOrgLongNumber() {
		return decomposeOrgLongNumber;
	}
	public void setDecomposeOrgLongNumber(String decomposeOrgLongNumber) {
		this.decomposeOrgLongNumber = decomposeOrgLongNumber;
	}
	public Long getDecomposeRootOrgId() {
		return decomposeRootOrgId;
	}
	public void setDecomposeRootOrgId(Long decomposeRootOrgId) {
		this.decomposeRootOrgId = decomposeRootOrgId;
	}
	public String getDecomposeRootOrgNumber() {
		return decomposeRootOrgNumber;
	}
	public void setDecomposeRootOrgNumber(String decomposeRootOrgNumber) {
		this.decomposeRootOrgNumber = decomposeRootOrgNumber;
	}
	public Long getModifier() {
		return modifier;
	}
	public void setModifier(Long modifier) {
		this.modifier = modifier;
	}
	public Date getModifyDate() {
		return modifyDate;
	}
	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}
	
	/**
	 * Only supervisors is pre-created, as a HashSet sized for about 16 ids; every other field,
	 * executors included, stays null until set.
	 */
	public TaskDecomposeRecord() {
		super();
		this.supervisors = Sets.newHashSetWithExpectedSize(16);
	}

}
