package kd.epm.eb.service;

import java.util.List;

import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.permission.EBPermissionUtils;

/**
 * 体系功能权限服务：按体系校验表单操作权限（无权限时抛出业务异常），为用户授予体系权限
 */
public class EPMPermissionServiceImpl implements EBPermission {

    /**
     * 校验用户在体系下对表单操作的权限，无权限时抛出 KDBizException
     * @param modelId 体系ID
     * @param userId 用户ID
     * @param appId 应用ID
     * @param source 表单（实体）标识
     * @param permKey 操作（按钮）标识
     */
    @Override
    public void checkPermission(Long modelId, Long userId, String appId, String source, String permKey) {
        EBPermission.super.checkPermission(modelId, userId, appId, source, permKey);
    }

    /**
     * 按EPM权限配置为用户授予体系的功能权限（调用方已先清除用户原有权限）
     * @param modelId 体系ID
     * @param userIds 用户ID
     */
    public void addEPMPermByUsers(Long modelId, List<Long> userIds) {
        if (modelId == null || userIds == null) {
            return;
        }
        EBPermissionUtils.getInstance().addPermByUser(modelId, userIds, false);
    }

    /**
     * 服务调用不依附于页面，体系由参数传入
     */
    @Override
    public Long getModelId() {
        return null;
    }

    @Override
    public String getBizAppId() {
        return null;
    }

    @Override
    public boolean isCheckModel() {
        return true;
    }
}
