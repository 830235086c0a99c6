/*
 * Calculation parameter built either from a single DynamicObject plus an operation or from a list
 * of maps describing data objects. Each constructor derives the bill id and entity number from its
 * input, and getBizNumber reads the bill number from the object when present, else from the first
 * map. check requires one of the two inputs and a non-empty bill id.
 */
package kd.epm.eb.control.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;

/**
 * 数据对象控制参数
 */
public class CalcObjectParameter implements ICalcParameter {
    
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

    //数据对象
    private DynamicObject bizObj=null;

    /**
     * 设置数据对象
     * @param bizObj 数据对象
     */
    public void setBizObj(DynamicObject bizObj){
        this.bizObj = bizObj;
    }
    /**
     * 返回数据对象
     * @return 数据对象
     */
    public DynamicObject getBizObj(){
        return bizObj;
    }

    /**
     * 由数据对象：billno,number 获取业务编号
     * @return 业务编号
     */
    @Override
    public String getBizNumber() {
        String billNumber = null;

        if(bizObj != null){
            String billNumProp = null;
            // On a DynamicObject, a billno property wins over number; if neither exists the result
            // is null.
            if(bizObj.getDataEntityType().getProperties().containsKey("billno")){
                billNumProp = "billno";
            }else if(bizObj.getDataEntityType().getProperties().containsKey("number")){
                billNumProp = "number";
            }

            billNumber = billNumProp ==null? null : bizObj.getString(billNumProp);

        }else if(bizObjMaps !=null && !bizObjMaps.isEmpty()){
            // Only the first map is read, and here number is tried before billno, the reverse of
            // the object branch; both values are cast to String.
            Map<String, Object> bizObjMap = bizObjMaps.get(0);
            billNumber = (String) bizObjMap.get("number");
            if(StringUtils.isEmpty(billNumber)){
                billNumber = (String) bizObjMap.get("billno");
            }
        }

        return billNumber;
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
    //数据对象集合（以Map表示）
    private List<Map<String,Object>> bizObjMaps=null;
    public List<Map<String, Object>> getBizObjMaps() {
        return bizObjMaps;
    }

    public void setBizObjMaps(List<Map<String, Object>> bizObjMaps) {
        this.bizObjMaps = bizObjMaps;
    }

    public CalcObjectParameter(DynamicObject bizObj, String operation){
        this.bizObj = bizObj;
        // The entity number is only derived when the object has a data entity type; the bill id
        // comes from its id property.
        if(bizObj!=null && bizObj.getDataEntityType() != null){
            this.entityNumber = EntityUtils.getEntityNumber(bizObj);
        }
        if(bizObj!=null){
            this.bizId = bizObj.getString("id");
        }
        this.operation = operation;
    }

    public CalcObjectParameter(List<Map<String,Object>> bizObjMaps){
        this.bizObjMaps = bizObjMaps;
        // As in getBizNumber, only the first map is used: id gives the bill id and bostype the
        // entity number, both cast to String; operation stays null.
        if(bizObjMaps!=null && !bizObjMaps.isEmpty()){
            Map<String, Object> bizObjMaa = bizObjMaps.get(0);
            this.bizId = (String) bizObjMaa.get("id");
            this.entityNumber = (String) bizObjMaa.get("bostype");
        }
    }

    @Override
    public boolean check() {
        // Either input satisfies the first rule; the bill id rule still applies, so a map without
        // id or an object with an empty id calls errorBizId.
        if(bizObj == null && bizObjMaps == null) ControlException.errorDynamicObject();
        if(StringUtils.isEmpty(getBizId())) ControlException.errorBizId();
        return true;
    }

}
