/*
 * Calculation parameter that identifies one bill by entity number and bill id, together with an
 * operation name; it is filled by the constructor or setters and validated by check.
 */
package kd.epm.eb.control.impl;

import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;

public class CalcBizIdParameter implements ICalcParameter {

    //实体编码
    private String entityNumber=null;

    /**
     * 设置业务模型编码
     * @param entityNumber 业务模型编码
     */
    public void setEntityNumber(String entityNumber){
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber(){
        return this.entityNumber;
    }

    /**
     * No bill number is held here, so this always returns null.
     */
    @Override
    public String getBizNumber() {
        return null;
    }

    //单据Id
    private String bizId=null;

    /**
     * 设置业务Id
     * @param bizId 业务id
     */
    public void setBizId(String bizId){
        this.bizId = bizId;
    }
    /**
     * 返回业务Id
     * @return 业务Id
     */
    @Override
    public String getBizId() {
        return bizId;
    }

    //操作动作
    private String operation=null;

    /**
     * 设置操作动作
     * @param operation 操作动作
     */
    public void setOperation(String operation){
        this.operation = operation;
    }
    /**
     * 获取操作动作
     * @return 操作动作
     */
    public String getOperation(){
        return this.operation;
    }

    /**
     * Sets all three fields at once; no value is validated until check runs.
     */
    public CalcBizIdParameter(String entityNumber, String bizId,String operation){
        this.entityNumber = entityNumber;
        this.bizId = bizId;
        this.operation = operation;
    }

    /**
     * 校验
     * @return 是否通过
     */
    @Override
    public boolean check() {
        // Only the entity number and bill id are required; when either is empty the matching
        // ControlException helper is called, and reaching the end always yields true.
        if(StringUtils.isEmpty(getEntityNumber()))ControlException.errorBizEntityNumber();
        if(StringUtils.isEmpty(getBizId()))ControlException.errorBizId();
        return true;
    }
}
