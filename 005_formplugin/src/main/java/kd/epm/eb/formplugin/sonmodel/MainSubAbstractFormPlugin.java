package kd.epm.eb.formplugin.sonmodel;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * Base of the edit pages under main/sub model control. Toolbar items and operations listed in
 * getControlTypeMap are checked before they run; after a successful operation the sub-model
 * copies of the data get their sync sign updated.
 */
public abstract class MainSubAbstractFormPlugin extends AbstractBasePlugin implements IBgmdMainSubPlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (!isMainSubPlugin(this.getView())) {
            return;
        }
        this.canDoOperation(evt.getItemKey());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.isCancel() || !isMainSubPlugin(this.getView())) {
            return;
        }
        if (args.getSource() instanceof FormOperate) {
            this.canDoOperation(((FormOperate) args.getSource()).getType());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!isMainSubPlugin(this.getView()) || !getControlTypeMap().containsKey(args.getOperateKey())) {
            return;
        }
        if (args.getOperationResult() == null || args.getOperationResult().isSuccess()) {
            this.updateSubSign(args.getOperateKey(), (String) null, null);
        }
    }
}
