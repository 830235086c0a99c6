/*
 * Provides the prompt messages of the basic pages as methods rather than constant fields. Each
 * method calls ResManager.loadKDString on every call instead of once at class load.
 */
package kd.epm.eb.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 基本功能信息栏的提示消息记录
 */
public class MessageConstant {

    /**
     * 不存在任何体系，请先新增体系。
     */
    public static String getMODEL_NOTEXISTS() {
        // Passes the default Chinese text, a key that is unique for each method (MessageConstant_0
        // to MessageConstant_5), the group "epm-eb-common" and an empty argument array.
        return ResManager.loadKDString("不存在任何体系，请先新增体系。", "MessageConstant_0", "epm-eb-common", new Object[0]);
    }

    /**
     * 您没有当前操作对应的成员权限，请重新选择。
     */
    public static String getMEMBER_NOPERM() {
        return ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "MessageConstant_1", "epm-eb-common", new Object[0]);
    }

    /**
     * 请输入编码或名称后按回车键。
     */
    public static String getMEMBER_NOINPUT() {
        return ResManager.loadKDString("请输入编码或名称后按回车键。", "MessageConstant_2", "epm-eb-common", new Object[0]);
    }

    /**
     * 暂无相关数据。
     */
    public static String getNO_DATA() {
        return ResManager.loadKDString("暂无相关数据。", "MessageConstant_3", "epm-eb-common", new Object[0]);
    }

    /**
     * 当前选中的是第一条内容。
     */
    public static String getSELECT_FIRST() {
        return ResManager.loadKDString("当前选中的是第一条内容。", "MessageConstant_4", "epm-eb-common", new Object[0]);
    }

    /**
     * 当前选中的是最后一条内容。
     */
    public static String getSELECT_LAST() {
        return ResManager.loadKDString("当前选中的是最后一条内容。", "MessageConstant_5", "epm-eb-common", new Object[0]);
    }
}
