package kd.epm.eb.service.upgrade;

import kd.bos.service.upgrade.UpgradeResult;

public abstract class AbstractUpgradeImpl {

    public UpgradeResult beforeExecuteSqlWithResult(UpgradeResult result, Object[] params) {
        // GAP: body to write
        return null;
    }
}
