/*
 * Converts a dimension config of an apply template between this entity and an
 * "eb_applytemplate_dimcfg" record. convertToDynamic writes the ids and numbers directly and
 * stamps the user from BaseEntity and the current time. convertToEntity reads the template and
 * table config as references and takes their ids. The class is Serializable, so its fields must
 * stay serializable.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class ApplyTemplateDimCfgEntity extends BaseEntity implements Serializable {

    /**
     * Id of the table config this dimension belongs to; it is written as a raw id but read back
     * from a reference, and it may be null.
     */
    private Long tablecfgid;

    /**
     * 方案id
     */
    private Long applytemplateid;


    /**
     * 方案number
     */
    private String applytemplatenumber;


    /**
     * 使用类型
     */
    private String usetype;

    /**
     * 维度number
     */
    private String dimnum;

    /**
     * 维度id
     */
    private Long dimid;

    public Long getTablecfgid() {
        return tablecfgid;
    }

    public void setTablecfgid(Long tablecfgid) {
        this.tablecfgid = tablecfgid;
    }

    public Long getApplytemplateid() {
        return applytemplateid;
    }

    public void setApplytemplateid(Long applytemplateid) {
        this.applytemplateid = applytemplateid;
    }

    public String getApplytemplatenumber() {
        return applytemplatenumber;
    }

    public void setApplytemplatenumber(String applytemplatenumber) {
        this.applytemplatenumber = applytemplatenumber;
    }

    public String getUsetype() {
        return usetype;
    }

    public void setUsetype(String usetype) {
        this.usetype = usetype;
    }

    public String getDimnum() {
        return dimnum;
    }

    public void setDimnum(String dimnum) {
        this.dimnum = dimnum;
    }

    public Long getDimid() {
        return dimid;
    }

    public void setDimid(Long dimid) {
        this.dimid = dimid;
    }

    /**
     * Stamps creator, modifier and both dates on every call, so saving an existing dimension this
     * way records it as newly created by the current user.
     */
    public DynamicObject convertToDynamic() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_applytemplate_dimcfg");
        dynamicObject.set("tablecfgid", this.tablecfgid);
        dynamicObject.set("applytemplateid", this.applytemplateid);
        dynamicObject.set("applytemplatenumber", this.applytemplatenumber);
        dynamicObject.set("usetype", this.usetype);
        dynamicObject.set("dimnum", this.dimnum);
        dynamicObject.set("dimid", this.dimid);

        dynamicObject.set("creator", getUserId());
        dynamicObject.set("modifier", getUserId());
        dynamicObject.set("createdate", TimeServiceHelper.now());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        return dynamicObject;
    }

    /**
     * There is no null check, so the record and its template reference must both be present; the
     * dereference throws otherwise.
     */
    public static ApplyTemplateDimCfgEntity convertToEntity(DynamicObject dynamicObject) {
        ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity = new ApplyTemplateDimCfgEntity();
        applyTemplateDimCfgEntity.setApplytemplateid(dynamicObject.getDynamicObject("applytemplateid").getLong("id"));
        applyTemplateDimCfgEntity.setApplytemplatenumber(dynamicObject.getString("applytemplatenumber"));
        // The table config reference is optional; when it is missing, tablecfgid stays null.
        DynamicObject tablecfgid = dynamicObject.getDynamicObject("tablecfgid");
        if (tablecfgid != null)
            applyTemplateDimCfgEntity.setTablecfgid(tablecfgid.getLong("id"));
        applyTemplateDimCfgEntity.setUsetype(dynamicObject.getString("usetype"));
        applyTemplateDimCfgEntity.setDimnum(dynamicObject.getString("dimnum"));
        // dimid is read as a plain value, not a reference, matching how convertToDynamic writes
        // it.
        applyTemplateDimCfgEntity.setDimid(dynamicObject.getLong("dimid"));
        return applyTemplateDimCfgEntity;
    }
}
