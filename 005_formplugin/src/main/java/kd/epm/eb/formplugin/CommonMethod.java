package kd.epm.eb.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.OperationLogUtil;

/**
 * Common page helpers of the form and list plug-ins of this part: those of the common
 * CommonMethod (caches, values, background marks, default fields) plus the operation log entry
 * points, which the plug-in bases override with their own app and entity.
 */
public interface CommonMethod extends kd.epm.eb.common.utils.CommonMethod {

    /**
     * 插件名称：回调（CloseCallBack、ConfirmCallBackListener）和查询用它定位当前插件
     * @return
     */
    default String getPluginName() {
        return this.getClass().getName();
    }

    /**
     * 获取当前操作的单据标识
     * @return
     */
    default String getBizEntityNumber() {
        return this.getBaseFormKey();
    }

    /**
     * @param opName 操作名称
     * @param opDescription 操作描述
     */
    default void writeLog(String opName, String opDescription) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), opName, opDescription);
    }

    /**
     * @param opName 操作名称
     * @param num 编号
     */
    default void writeSuccessLog(String opName, String num) {
        this.writeLog(opName, ResManager.loadResFormat("编号%1，%2成功",
            "CommonMethod_0", "epm-eb-formplugin", num, opName));
    }

    /**
     * @param opName 操作名称
     * @param num 编号
     */
    default void writeFailLog(String opName, String num) {
        this.writeLog(opName, ResManager.loadResFormat("编号%1，%2失败",
            "CommonMethod_1", "epm-eb-formplugin", num, opName));
    }
}
