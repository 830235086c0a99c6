/*
 * Converts a column config of an apply template between this entity and an
 * "eb_applytemplate_colcfg" record. Each column carries a list of audit-trail rows, held as
 * ApplyTemplateAtCfgEntity objects and stored in the record's "entryentity" collection.
 * convertToDynamic builds a new record from the fields and the list, stamping the user and time
 * from BaseEntity and the time service. convertToEntity goes the other way and always leaves a
 * non-null list on the result when it is given a record.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ApplyTemplateColCfgEntity extends BaseEntity {
    /**
     * 方案主键
     */
    private Long applytemplateid;
    /**
     * 方案编码
     */
    private String applytemplatenumber;

    /**
     * 数据列key
     */
    private String colkey;

    /**
     * 录入类型
     */
    private String formtype;

    /**
     * 编辑方式
     */
    private String edittype;

    /**
     * 聚合计算
     */
    private String aggregate;

    /**
     * 审计追踪成员id
     */
    private Long audittrailmemid;
    /**
     * 审计追踪成员编码
     */
    private String audittrailmemnum;

    /**
     * Audit-trail rows of this column; null until set, and each row becomes one "entryentity" row
     * on save.
     */
    List<ApplyTemplateAtCfgEntity> atCfgEntities;


    /**
     * Clears the list in place when it has items, so every holder of the same list reference sees
     * it emptied; a null or empty list is left as it is.
     */
    public void clearAtCfgEntities() {
        if (CollectionUtils.isEmpty(this.atCfgEntities))
            return;
        atCfgEntities.clear();
    }

    public List<ApplyTemplateAtCfgEntity> getAtCfgEntities() {
        return atCfgEntities;
    }

    public void setAtCfgEntities(List<ApplyTemplateAtCfgEntity> atCfgEntities) {
        this.atCfgEntities = atCfgEntities;
    }

    public String getAggregate() {
        return aggregate;
    }

    public void setAggregate(String aggregate) {
        this.aggregate = aggregate;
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

    public String getColkey() {
        return colkey;
    }

    public void setColkey(String colkey) {
        this.colkey = colkey;
    }

    public String getFormtype() {
        return formtype;
    }

    public void setFormtype(String formtype) {
        this.formtype = formtype;
    }

    public String getEdittype() {
        return edittype;
    }

    public void setEdittype(String edittype) {
        this.edittype = edittype;
    }

    public Long getAudittrailmemid() {
        return audittrailmemid;
    }

    public void setAudittrailmemid(Long audittrailmemid) {
        this.audittrailmemid = audittrailmemid;
    }

    public String getAudittrailmemnum() {
        return audittrailmemnum;
    }

    public void setAudittrailmemnum(String audittrailmemnum) {
        this.audittrailmemnum = audittrailmemnum;
    }


    /**
     * Builds a fresh record on every call, so creator and modifier are both the current user and
     * both dates are the current time, even for an existing column.
     */
    public DynamicObject convertToDynamic() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_applytemplate_colcfg");
        dynamicObject.set("applytemplateid", this.applytemplateid);
        dynamicObject.set("applytemplatenumber", this.applytemplatenumber);
        dynamicObject.set("colkey", this.colkey);
        dynamicObject.set("formtype", this.formtype);
        dynamicObject.set("edittype", this.edittype);
        dynamicObject.set("aggregate", this.aggregate);
        dynamicObject.set("audittrailmemid", this.audittrailmemid);
        dynamicObject.set("audittrailmemnum", this.audittrailmemnum);

        // Audit rows are appended to the new record's entry collection in list order; a null or
        // empty list leaves the collection empty.
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isNotEmpty(this.atCfgEntities)) {
            for (ApplyTemplateAtCfgEntity atCfgEntity : this.atCfgEntities) {
                DynamicObject entry = entryentity.addNew();
                entry.set("audittrail",atCfgEntity.getAuditTrailMemId());
                entry.set("audittrailnum",atCfgEntity.getAuditTrailMemNum());
                entry.set("audittrailuse",atCfgEntity.getAuditTrailUse());
            }

        }
        // now() is called separately for each date, so the create and modify times can differ
        // slightly.
        dynamicObject.set("creator", getUserId());
        dynamicObject.set("modifier", getUserId());
        dynamicObject.set("createdate", TimeServiceHelper.now());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        return dynamicObject;
    }

    /**
     * A null record gives an empty entity whose audit list stays null, unlike the non-null record
     * path.
     */
    public static ApplyTemplateColCfgEntity convertToEntity(DynamicObject dynamicObject) {
        ApplyTemplateColCfgEntity applyTemplateColCfgEntity = new ApplyTemplateColCfgEntity();
        if (dynamicObject == null)
            return applyTemplateColCfgEntity;

        // The template is stored as a reference, so its id comes from the referenced object; the
        // record must carry that reference, because the result is dereferenced with no check.
        applyTemplateColCfgEntity.setApplytemplateid(dynamicObject.getDynamicObject("applytemplateid").getLong("id"));
        applyTemplateColCfgEntity.setApplytemplatenumber(dynamicObject.getString("applytemplatenumber"));
        applyTemplateColCfgEntity.setColkey(dynamicObject.getString("colkey"));
        applyTemplateColCfgEntity.setFormtype(dynamicObject.getString("formtype"));
        applyTemplateColCfgEntity.setEdittype(dynamicObject.getString("edittype"));
        // The column's own audit-trail member id and number are not read back here, so after a
        // round trip they are null on the entity.
        applyTemplateColCfgEntity.setAggregate(dynamicObject.getString("aggregate"));

        // Each entry row becomes one ApplyTemplateAtCfgEntity; for example, two rows give a list
        // of two, in row order.
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        List<ApplyTemplateAtCfgEntity> atCfgEntityList = new ArrayList<>(16);
        if (entryentity != null) {
            for (DynamicObject object : entryentity) {
                ApplyTemplateAtCfgEntity applyTemplateAtCfgEntity = new ApplyTemplateAtCfgEntity();
                applyTemplateAtCfgEntity.setAuditTrailUse(object.getString("audittrailuse"));
                applyTemplateAtCfgEntity.setAuditTrailMemNum(object.getString("audittrailnum"));
                // A row without an audit-trail reference keeps its number and use, but its member
                // id stays null.
                DynamicObject audittrail = object.getDynamicObject("audittrail");
                if (audittrail != null) {
                    applyTemplateAtCfgEntity.setAuditTrailMemId(audittrail.getLong("id"));
                }
                atCfgEntityList.add(applyTemplateAtCfgEntity);
            }
        }
        // The list is set even when there are no rows, so callers get an empty list rather than
        // null.
        applyTemplateColCfgEntity.setAtCfgEntities(atCfgEntityList);

        return applyTemplateColCfgEntity;
    }
}
