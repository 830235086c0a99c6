/*
 * Calculation parameter that identifies a bill entry by entity number, bill id and entry id,
 * validated by check.
 */
package kd.epm.eb.control.impl;

import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;

public class CalcEntryIdParameter implements ICalcParameter {

    //实体编码
    private String entityNumber=null;

    /**
     * 获取业务模型编码
     * @return 业务模型编码
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * 设置业务模型编码
     * @param entityNumber 业务模型编码
     */
    public void setEntityNumber(String entityNumber){
        this.entityNumber = entityNumber;
    }

    /**
     * Always null; no bill number is kept.
     */
    @Override
    public String getBizNumber() {
        return null;
    }

    //单据Id
    private String bizId=null;
    /**
     * 返回业务Id
     * @return 业务Id
     */
    @Override
    public String getBizId() {
        return bizId;
    }

    /**
     * 设置业务Id
     * @param bizId 业务id
     */
    public void setBizId(String bizId){
        this.bizId = bizId;
    }

    //分录Id
    private String entryId=null;
    /**
     * 返回分录Id
     * @return 分录Id
     */
    public String getEntryId(){
        return this.entryId;
    }
    /**
     * 设置分录Id
     * @param entryId 分录Id
     */
    public void setEntryId(String entryId){
        this.entryId = entryId;
    }

    /**
     * 构造函数
     * @param entityNumber 业务模型
     * @param ids 单据Id,分录Id
     */
    public CalcEntryIdParameter(String entityNumber, String ... ids){
        this.entityNumber = entityNumber;
        if(ids[0] != null){
            this.bizId = ids[0];
        }
        if(ids[1] != null){
            this.entryId = ids[1];
        }
    }

    /**
     * 校验
     * @return 是否通过
     */
    @Override
    public boolean check() {
        // The entry id is not checked; only an empty entity number or bill id calls the
        // ControlException helpers, and the method otherwise returns true.
        if(StringUtils.isEmpty(getEntityNumber()))ControlException.errorBizEntityNumber();
        if(StringUtils.isEmpty(getBizId())) ControlException.errorBizId();
        return true;
    }
}
