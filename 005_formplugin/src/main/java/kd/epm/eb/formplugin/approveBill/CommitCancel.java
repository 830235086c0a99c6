package kd.epm.eb.formplugin.approveBill;

import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.common.approveBill.Entity;

public class CommitCancel {

    public CommitCancel() {
        // GAP: body to write
    }

    public CommitCancel(IBgTaskExecutePlugin formPlugin) {
        // GAP: body to write
    }

    public void cancelCommit(Entity.ApproveBillSubMitInfo bgmBill) {
        // GAP: body to write
    }
}
