/*
 * Operation plugin whose only hook, run before the operation transaction, calls the parent
 * implementation and adds nothing else.
 */
package kd.epm.eb.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class Testplugin extends AbstractOperationServicePlugIn {
    /**
     * 操作执行前处理插件
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }
}
