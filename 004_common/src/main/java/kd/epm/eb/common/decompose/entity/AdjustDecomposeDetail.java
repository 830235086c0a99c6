/*
 * Holds one adjustment-decompose detail as a mutable bean with no logic beyond get and set, so
 * every value stays exactly as a caller stores it. It is carried in AdjustDecomposeRecord's
 * details list and paired with a record in AdjustDecomposeQueryVO. Nothing here checks that a
 * detail agrees with the record it sits under.
 */
package kd.epm.eb.common.decompose.entity;

import java.util.Map;

public class AdjustDecomposeDetail {

    /**
     * id and the other Long id fields start null, apart from decomposeTaskId, so callers must
     * null-check them before unboxing.
     */
    private Long id;
    /**
     * The three trial values are typed Object, so callers must know the runtime type and cast on
     * read; no conversion is done here.
     */
    private Object pendingTrial;
    private Object adjustTrial;
    private Object fixTrial;
    /**
     * status and type are boxed and start null; unboxing either to int before its setter runs
     * throws NullPointerException.
     */
    private Integer status;
    private Integer type;
    /**
     * Starts as an empty string rather than null, so a fresh object reads back without null until
     * setAdjustExplain(null) is called.
     */
    private String adjustExplain ="";
    /**
     * Defaults to 0L while the other ids default to null; the setter still accepts null and
     * overwrites the default.
     */
    private Long decomposeTaskId = 0L;//分解任务id
    private Long reportProcessId;//工作流单据id
    private Long approveBillId;//审批报告单据id
    private String node;//报告节点
    private Long modifyOperator;//存储修改人id
    private Long sourceModelId;//来源模型
    private Long sourceAdjustId;//来源调整表
    private Long entityViewId; //实体维视图
    private String uploadStatus;
    /**
     * Stored by reference, so changes a caller makes to the map after setViewMap show through
     * getViewMap.
     */
    private Map<String, String> viewMap;//调整成员视图

    public Object getPendingTrial()
    {
        return pendingTrial;
    }

    public void setPendingTrial(Object pendingTrial)
    {
        this.pendingTrial = pendingTrial;
    }

    public Object getAdjustTrial()
    {
        return adjustTrial;
    }

    public void setAdjustTrial(Object adjustTrial)
    {
        this.adjustTrial = adjustTrial;
    }

    public Object getFixTrial()
    {
        return fixTrial;
    }

    public void setFixTrial(Object fixTrial)
    {
        this.fixTrial = fixTrial;
    }

    public Integer getStatus()
    {
        return status;
    }

    public void setStatus(Integer status)
    {
        this.status = status;
    }

    public Integer getType()
    {
        return type;
    }

    public void setType(Integer type)
    {
        this.type = type;
    }

    public String getAdjustExplain()
    {
        return adjustExplain;
    }

    public void setAdjustExplain(String adjustExplain)
    {
        this.adjustExplain = adjustExplain;
    }

    public Long getDecomposeTaskId()
    {
        return decomposeTaskId;
    }

    public void setDecomposeTaskId(Long decomposeTaskId)
    {
        this.decomposeTaskId = decomposeTaskId;
    }

    public String getUploadStatus()
    {
        return uploadStatus;
    }

    public void setUploadStatus(String uploadStatus)
    {
        this.uploadStatus = uploadStatus;
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public Long getApproveBillId()
    {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId)
    {
        this.approveBillId = approveBillId;
    }

    public String getNode()
    {
        return node;
    }

    public void setNode(String node)
    {
        this.node = node;
    }

    public Long getModifyOperator() {
        return modifyOperator;
    }

    public void setModifyOperator(Long modifyOperator) {
        this.modifyOperator = modifyOperator;
    }

    public Long getSourceAdjustId() {
        return sourceAdjustId;
    }

    public void setSourceAdjustId(Long sourceAdjustId) {
        this.sourceAdjustId = sourceAdjustId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public Map<String, String> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, String> viewMap) {
        this.viewMap = viewMap;
    }

    public Long getSourceModelId() {
        return sourceModelId;
    }

    public void setSourceModelId(Long sourceModelId) {
        this.sourceModelId = sourceModelId;
    }
}
