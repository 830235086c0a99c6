/*
 * A mutable argument bag passed through a dimension member permission save. It carries the model,
 * target user, dimension and business control range ids, the referenced records and ids, the
 * record to save, the dimension numbers and value string, and the results of the flow. The check
 * error and confirm message lists start empty, so steps can append to them without null checks.
 * The reference maps and sets stay null until their setters run. cancel and rollbackCondition
 * start false.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 维度成员数据权限保存参数
 */
public class PermSaveArgs {

    private  Long modelId;
    private boolean cancel=false;

    private boolean isManagerForm;

    public String getCallBackActionKey() {
        return callBackActionKey;
    }

    public void setCallBackActionKey(String callBackActionKey) {
        this.callBackActionKey = callBackActionKey;
    }

    /**
     * This key is separate from callBackKey below; each one is stored and returned independently,
     * and neither is derived from the other.
     */
    private String callBackActionKey;

    public boolean isManagerForm() {
        return isManagerForm;
    }

    public void setManagerForm(boolean managerForm) {
        isManagerForm = managerForm;
    }

    private boolean rollbackCondition=false;


    private Long targetUserId;

    private Long dimensionId;

    private Long bizCtrlRangeId;

    private Long currentUserId;

    /**
     * Maps a Long key to a set of Long ids. It stays null until setRefPidOfDimMemb is called, so
     * readers must check for null.
     */
    private Map<Long,Set<Long>> refPidOfDimMemb;

    public Map<Long, Set<Long>> getRefPidOfDimMemb() {
        return refPidOfDimMemb;
    }

    public void setRefPidOfDimMemb(Map<Long, Set<Long>> refPidOfDimMemb) {
        this.refPidOfDimMemb = refPidOfDimMemb;
    }

    public Map<Long, DimMembPermRecord> getRefPermMainRecords() {
        return refPermMainRecords;
    }

    public void setRefPermMainRecords(Map<Long, DimMembPermRecord> refPermMainRecords) {
        this.refPermMainRecords = refPermMainRecords;
    }

    private Map<Long,DimMembPermRecord> refPermMainRecords;

    public Long getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(Long currentUserId) {
        this.currentUserId = currentUserId;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public void setBizCtrlRangeId(Long bizCtrlRangeId) {
        this.bizCtrlRangeId = bizCtrlRangeId;
    }

    public Long getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(Long targetUserId) {
        this.targetUserId = targetUserId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public boolean isRollbackCondition() {
        return rollbackCondition;
    }

    public void setRollbackCondition(boolean rollbackCondition) {
        this.rollbackCondition = rollbackCondition;
    }

    /**
     * 回调所对应的key
     */
    private String callBackKey;

    public String getCallBackKey() {
        return callBackKey;
    }

    public void setCallBackKey(String callBackKey) {
        this.callBackKey = callBackKey;
    }

    /**
     * 本次操作用户是否取消了保存
     */
    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * This replaces the default empty list rather than adding to it. Passing null makes
     * getCheckErrorMsg return null.
     */
    public void setCheckErrorMsg(List<String> checkErrorMsg) {
        this.checkErrorMsg = checkErrorMsg;
    }

    /**
     * Returns the live list, not a copy, so steps can add check errors to it directly.
     */
    public List<String> getCheckErrorMsg() {
        return checkErrorMsg;
    }

    /**
     * There is no setter for this list, so callers add ShowConfirmInfo entries straight into the
     * list returned here, which is the same instance every time.
     */
    public List<ShowConfirmInfo> getConfirmMsg() {
        return confirmMsg;
    }

    /**
     * 校验错误信息
     */
    private List<String> checkErrorMsg = new ArrayList<>(16);

    /**
     * 确认窗体提示消息
     */
    private List<ShowConfirmInfo> confirmMsg= new ArrayList<>(16);

    /**
     * 所有被引用的业务控制范围id
     */
    private Set<Long> refBizCtrlRangeIds;

    public Set<Long> getRefBizCtrlRangeIds() {
        return refBizCtrlRangeIds;
    }

    public void setRefBizCtrlRangeIds(Set<Long> refBizCtrlRangeIds) {
        this.refBizCtrlRangeIds = refBizCtrlRangeIds;
    }

    public Set<Long> getRefMainRecordIds() {
        return refMainRecordIds;
    }

    public void setRefMainRecordIds(Set<Long> refMainRecordIds) {
        this.refMainRecordIds = refMainRecordIds;
    }

    /**
     * 所有被引用的主表记录id
     */
    private Set<Long> refMainRecordIds;

    /**
     * 用于保存数据权限单据主表数据
     */
    private DimMembPermRecord toSavePermRecrod;

    /**
     * Null until set. The getter returns the very instance that was set, so callers that change it
     * change the record that will be saved.
     */
    public DimMembPermRecord getToSavePermRecrod() {
        return toSavePermRecrod;
    }

    public void setToSavePermRecrod(DimMembPermRecord toSavePermRecrod) {
        this.toSavePermRecrod = toSavePermRecrod;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * 维度组合
     */
    private List<String> dimNums;

    /**
     * 维度值字符串
     */
    private String dimValStr;

    /**
     * dimNums and dimValStr are set independently. Nothing in this class checks that the value
     * string matches the dimension list.
     */
    public void setDimNums(List<String> dimNums) {
        this.dimNums = dimNums;
    }

    public List<String> getDimNums() {
        return dimNums;
    }

    public String getDimValStr() {
        return dimValStr;
    }

    public void setDimValStr(String dimValStr) {
        this.dimValStr = dimValStr;
    }
}
