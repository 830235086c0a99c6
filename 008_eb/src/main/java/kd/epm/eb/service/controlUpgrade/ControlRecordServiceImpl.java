/*
 * Makes the control record upgrade callable as a service by running UpgradeControlRecordImpl's
 * after-SQL step directly, with every upgrade argument null.
 */
package kd.epm.eb.service.controlUpgrade;

import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.service.control.UpgradeControlRecordImpl;

/**
 * 控制记录升级：为各业务模型的控制记录表补齐新增的列
 */
public class ControlRecordServiceImpl {

    public UpgradeResult updateRecord() {
        return new UpgradeControlRecordImpl().afterExecuteSqlWithResult(null, null, null, null);
    }
}
