package kd.epm.eb.formplugin.approveBill;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;

public interface ICommitCommandBGMOrg {
    IFormView formView = null;
    Object formPlugin = null;
    Object pageCache = null;

    default void addErrInoResult(OperationResult result, String msg) {
        // GAP: body to write
    }

    default void showOperationResult(String title, OperationResult result, Object pageCache, IFormView formView) {
        // GAP: body to write
    }

    default void execute(BgTaskExecutePlugin bgTaskExecutePlugin) {
        // GAP: body to write
    }
}
