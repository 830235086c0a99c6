/*
 * Adapts the platform's four-argument upgrade hook to a two-argument method that subclasses
 * implement. The hook creates a result, runs the subclass with null params and marks success or
 * failure. Exceptions are logged and turned into a failed result carrying the exception message.
 */
package kd.epm.eb.service.upgrade;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 升级服务基类：平台升级入口（四个参数）建立结果对象后转到带参数的升级方法；
 * 页面按体系触发时直接调用带参数的方法（params[0] 为体系ID）。
 */
public abstract class AbstractUpgradeImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(AbstractUpgradeImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The hook's ver, iteration, dbKey and file name are not passed on.
        UpgradeResult result = new UpgradeResult();
        try {
            // Null params means no model filter. The subclass's return value is ignored because
            // result is filled in place.
            beforeExecuteSqlWithResult(result, null);
            // Success is set only after the subclass returns without throwing.
            result.setSuccess(true);
        } catch (Exception ex) {
            log.error(getClass().getSimpleName() + " upgrade error:", ex);
            result.setSuccess(false);
            result.setErrorInfo(ex.getMessage());
        }
        return result;
    }

    /**
     * @param result 升级结果，可为空
     * @param params 升级参数，可为空；params[0] 为体系ID时只升级该体系
     */
    public abstract UpgradeResult beforeExecuteSqlWithResult(UpgradeResult result, Object[] params);
}
