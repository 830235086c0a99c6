package kd.epm.eb.common.templateperm;

import kd.epm.eb.common.enums.RangeEnum;

public class TemplateUserVo {

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setTemplateId(Long templateId) {
        // GAP: body to write
    }

    public void setTemplateType(TemplateTypeEnum templateTypeEnum) {
        // GAP: body to write
    }

    public Object getTemplateId() {
        // GAP: body to write
        return null;
    }

    public void setTemplateName(String templateName) {
        // GAP: body to write
    }

    public void setTemplateNumber(String templateNumber) {
        // GAP: body to write
    }

    public void setUserType(UserTypeEnum userType) {
        // GAP: body to write
    }

    public void setUserId(long userId) {
        // GAP: body to write
    }

    public void setEntityRange(RangeEnum entityRange) {
        // GAP: body to write
    }

    public void setEntityType(EntityTypeEnum entityTypeEnum) {
        // GAP: body to write
    }

    public void setEntityId(long entityId) {
        // GAP: body to write
    }

    public Long getUserId() {
        // GAP: body to write
        return null;
    }

    public void setUserName(String userName) {
        // GAP: body to write
    }

    public void setUserNumber(String userNumber) {
        // GAP: body to write
    }

    public Long getEntityId() {
        // GAP: body to write
        return null;
    }

    public void setEntityName(String name) {
        // GAP: body to write
    }

    public void setEntityNumber(String number) {
        // GAP: body to write
    }

    public Object getTemplateType() {
        // GAP: body to write
        return null;
    }

    public String getTemplateNumber() {
        // GAP: body to write
        return null;
    }

    public Object getTemplateName() {
        // GAP: body to write
        return null;
    }

    public Object getUserName() {
        // GAP: body to write
        return null;
    }

    public Object getEntityName() {
        // GAP: body to write
        return null;
    }

    public RangeEnum getEntityRange() {
        // GAP: body to write
        return null;
    }

    public EntityTypeEnum getEntityType() {
        // GAP: body to write
        return null;
    }

    public Object getId() {
        // GAP: body to write
        return null;
    }

    public String getEntityNumber() {
        // GAP: body to write
        return null;
    }

    public String getUserNumber() {
        // GAP: body to write
        return null;
    }

    public UserTypeEnum getUserType() {
        // GAP: body to write
        return null;
    }
}
