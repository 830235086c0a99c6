/*
 * Mutable parameter bean for a permission copy. It has only a no-argument constructor, so each
 * field stays null or false until its setter is called.
 */
package kd.epm.eb.common.permission.pojo;

import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * 多维权限复制参数
 */
public class PermCopyFormParam {
    private Long modelId;
    private Long sourceUserId;
    private PermGroupEnum permGroup;
    // 区分立方模型和数据库模型
    private boolean isEbModel;

    public Long getModelId() {
        return modelId;
    }

    public boolean isEbModel() {
        return isEbModel;
    }

    /**
     * The setter name follows the ebModel property, but it sets the isEbModel field.
     */
    public void setEbModel(boolean ebModel) {
        isEbModel = ebModel;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getSourceUserId() {
        return sourceUserId;
    }

    public void setSourceUserId(Long sourceUserId) {
        this.sourceUserId = sourceUserId;
    }

    public PermGroupEnum getPermGroup() {
        return permGroup;
    }

    public void setPermGroup(PermGroupEnum permGroup) {
        this.permGroup = permGroup;
    }
}
