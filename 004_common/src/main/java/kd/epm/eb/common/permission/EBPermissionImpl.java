/*
 * Keeps all default behaviour but reports model id 0 and a null app id while enabling model-scoped
 * checking, so getter-based checks reject every entity except the datasource one.
 */
package kd.epm.eb.common.permission;

/**
 * 权限接口 校验权限
 *
 *
 */
public class EBPermissionImpl implements EBPermission{

    @Override
    public Long getModelId() {
        return 0L;
    }

    /**
     * 应用编码
     */
    @Override
    public String getBizAppId() {
        return null;
    }

    @Override
    public boolean isCheckModel() {
        return true;
    }
}
