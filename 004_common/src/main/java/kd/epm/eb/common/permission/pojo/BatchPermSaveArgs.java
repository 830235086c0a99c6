/*
 * Carries everything a batch save of dimension member permissions needs in one object: referenced
 * main record ids, main records to save, target users, dimension group numbers, business control
 * ids, operation type and model. The fields are fixed at construction except the model id and the
 * log text, which have setters. The getters return the stored collections themselves, so callers
 * that change them change the shared state.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Set;

import kd.epm.eb.common.membpermlog.MembPermOpType;

/**
 * @Description 批量保存前参数
 */
public class BatchPermSaveArgs {
    /**
     * 引用的主表记录
     */
    private Set<Long> refMainRecord;
    /**
     * 要保存的主表数据
     */
    private List<DimMembPermRecord> toSaveMainRecord;
    /**
     * 目标用户
     */
    private Set<Long> targetUserIds;
    /**
     * 目标维度
     */
    private Set<String> targetDimGroupNumbers;
    /**
     * 目标维度对应的业务控制主键
     */
    private Set<Long> targetBCRIds;
    /**
     * 权限操作类型
     */
    private MembPermOpType permOpType;
    /**
     * 模型
     */
    private Long modelId;

    /**
     * 日志信息
     */
    private String logInfo;

    /**
     * The log info is not a constructor argument, so it stays null until setLogInfo is called.
     * Note that the model id comes before the operation type here, while the fields are declared
     * the other way round.
     */
    public BatchPermSaveArgs(Set<Long> refMainRecord, List<DimMembPermRecord> toSaveMainRecord,
                              Set<Long> targetUserIds, Set<String> targetDimGroupNumbers, Set<Long> targetBCRIds,
                             Long modelId, MembPermOpType permOpType
    ) {
        this.refMainRecord = refMainRecord;
        this.toSaveMainRecord = toSaveMainRecord;
        this.targetUserIds = targetUserIds;
        this.targetDimGroupNumbers = targetDimGroupNumbers;
        this.targetBCRIds = targetBCRIds;
        this.modelId = modelId;
        this.permOpType = permOpType;
    }

    public Set<Long> getRefMainRecord() {
        return refMainRecord;
    }

    public List<DimMembPermRecord> getToSaveMainRecord() {
        return toSaveMainRecord;
    }

    public Set<Long> getTargetUserIds() {
        return targetUserIds;
    }

    public Set<String> getTargetDimGroupNumbers() {
        return targetDimGroupNumbers;
    }

    public Set<Long> getTargetBCRIds() {
        return targetBCRIds;
    }

    public MembPermOpType getPermOpType() {
        return permOpType;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getLogInfo() {
        return logInfo;
    }

    public void setLogInfo(String logInfo) {
        this.logInfo = logInfo;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

}
