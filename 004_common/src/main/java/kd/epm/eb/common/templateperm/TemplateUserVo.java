/*
 * Holds one template permission assignment: which template it covers, which user or user group
 * receives it, and which organization or custom property value range it applies to. Display names
 * and numbers are kept alongside each id. Three enum fields record the kind of template, of user
 * and of entity, and entityRange gives the range taken over the entity. All fields start null and
 * are only stored and returned here, so keeping the names and numbers consistent with the ids is
 * up to callers.
 */
package kd.epm.eb.common.templateperm;

import java.io.Serializable;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * 模板权限的一条分配记录：模板、用户与组织（或属性值）范围。
 */
public class TemplateUserVo implements Serializable {

    /**
     * Explicit serial version for serialized assignment records.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 分配记录id
     */
    private Long id;
    private Long templateId;
    private TemplateTypeEnum templateType;
    private String templateName;
    private String templateNumber;
    /**
     * 用户或用户组
     */
    private UserTypeEnum userType;
    /**
     * userId is read according to userType: it holds a user's id for a user and a group's id for a
     * user group.
     */
    private Long userId;
    private String userName;
    private String userNumber;
    /**
     * 组织或自定义属性值id，0 表示不限
     */
    private Long entityId;
    /**
     * entityType says whether entityId refers to an organization or to a custom property value.
     */
    private EntityTypeEnum entityType;
    /**
     * RangeEnum is imported from the common enums package. The other three enums are used without
     * an import, so they belong to this package.
     */
    private RangeEnum entityRange;
    private String entityName;
    private String entityNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public TemplateTypeEnum getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateTypeEnum templateType) {
        this.templateType = templateType;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public UserTypeEnum getUserType() {
        return userType;
    }

    public void setUserType(UserTypeEnum userType) {
        this.userType = userType;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public Long getEntityId() {
        return entityId;
    }

    /**
     * An id of 0 means no restriction, so checks must handle 0 before looking the id up. Null is a
     * separate case from 0.
     */
    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public EntityTypeEnum getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityTypeEnum entityType) {
        this.entityType = entityType;
    }

    public RangeEnum getEntityRange() {
        return entityRange;
    }

    public void setEntityRange(RangeEnum entityRange) {
        this.entityRange = entityRange;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
