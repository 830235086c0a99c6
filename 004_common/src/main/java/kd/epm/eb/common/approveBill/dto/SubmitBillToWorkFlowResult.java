package kd.epm.eb.common.approveBill.dto;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Description: 根据页面选中的单据及操作类型，获取单据启动工作流的VO
 */
public class SubmitBillToWorkFlowResult {

    /**
     * 提交是否成功
     */
    private boolean success=false;

    /**
     * 描述
     */
    private String desc;

    /**
     * 操作结果
     */
    private OperationResult operationResult = new OperationResult();

    /**
     * 未设置处理人员的单据id
     */
    private Set<Long> needSetPersonApproveBillIds = new HashSet<Long>(16);
    
    /**
     * 提交成功的单据id
     */
    private Set<Long> submitSuccessApproveBillIds = new HashSet<Long> ( 16 );

    /**
     * 提交失败的单据id
     */
    private Set<Long> submitExceptionApproveBillIds = new HashSet<Long> ( 16 );

    
    /**
     * @return the success
     */
    public boolean isSuccess() {
        // True only after the caller sets it, because the field starts as false.
        return success;
    }

    /**
     * @param success the success to set
     */
    public void setSuccess( boolean success ) {
        this.success = success;
    }

    /**
     * @return the desc
     */
    public String getDesc() {
        return desc;
    }

    /**
     * @param desc the desc to set
     */
    public void setDesc( String desc ) {
        this.desc = desc;
    }

    /**
     * @return the operationResult
     */
    public OperationResult getOperationResult() {
        return operationResult;
    }


    /**
     * @param operationResult the operationResult to set
     */
    public void setOperationResult( OperationResult operationResult ) {
        // This replaces the default empty OperationResult, so a caller may set null here.
        this.operationResult = operationResult;
    }

    /**
     * @return the needSetPersonApproveBillIds
     */
    public Set<Long> getNeedSetPersonApproveBillIds() {
        // Returns the live set, not a copy, so callers add ids to it directly.
        return needSetPersonApproveBillIds;
    }

    /**
     * @return the submitSuccessApproveBillIds
     */
    public Set<Long> getSubmitSuccessApproveBillIds() {
        return submitSuccessApproveBillIds;
    }


    /**
     * @param needSetPersonApproveBillIds the needSetPersonApproveBillIds to set
     */
    public void setNeedSetPersonApproveBillIds( Set<Long> needSetPersonApproveBillIds ) {
        // Replaces the pre-sized set, so any ids already collected in the old set stop being
        // reported.
        this.needSetPersonApproveBillIds = needSetPersonApproveBillIds;
    }


    /**
     * @param submitSuccessApproveBillIds the submitSuccessApproveBillIds to set
     */
    public void setSubmitSuccessApproveBillIds( Set<Long> submitSuccessApproveBillIds ) {
        this.submitSuccessApproveBillIds = submitSuccessApproveBillIds;
    }

    /**
     * @return the submitExceptionApproveBillIds
     */
    public Set<Long> getSubmitExceptionApproveBillIds() {
        return submitExceptionApproveBillIds;
    }

    /**
     * @param submitExceptionApproveBillIds the submitExceptionApproveBillIds to set
     */
    public void setSubmitExceptionApproveBillIds( Set<Long> submitExceptionApproveBillIds ) {
        this.submitExceptionApproveBillIds = submitExceptionApproveBillIds;
    }
}
