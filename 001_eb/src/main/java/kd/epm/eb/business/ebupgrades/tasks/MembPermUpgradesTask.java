/*
 * Sets the business model on the main member-permission records of every model being upgraded, and
 * on rollBack resets it. execute pairs each model id with the id of that model's default business
 * model. rollBack pairs each model id with 0. Both pass the pairs to
 * MembPermRecordUtil.updateMainRecordBizModel. Nothing is loaded or backed up first.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import java.util.LinkedList;
import java.util.List;

import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.common.permission.MembPermRecordUtil;

public class MembPermUpgradesTask extends AbstractUpgradesTask {

    @Override
    public void loadData(){
        //do nothing
    }

    @Override
    public void backData(){
        //do nothing
    }

    @Override
    public void execute() {
        UpgradesContext globalContext = getGlobalContext();
        List<Object[]> bizModelInfo = new LinkedList<>();
        for (Long modelId : globalContext.getToUpModelIds()) {
            ModelContext modelInfo = globalContext.getModelInfo(modelId);
            // Each pair is ordered as business model id, then model id.
            bizModelInfo.add(new Object[]{modelInfo.getDefaultBusModel().getId(), modelId});
        }
        MembPermRecordUtil.updateMainRecordBizModel(bizModelInfo);
    }

    @Override
    public void rollBack() {
        UpgradesContext globalContext = getGlobalContext();
        List<Object[]> bizModelInfo = new LinkedList<>();
        for (Long modelId : globalContext.getToUpModelIds()) {
            // Writes 0 as the business model, not a backed-up value.
            bizModelInfo.add(new Object[]{0L, modelId});
        }
        MembPermRecordUtil.updateMainRecordBizModel(bizModelInfo);
    }

    @Override
    public void release() {
        //do nothing
    }
}
