/*
 * Save check that fails with a "no change, nothing to save" message when the flag given at
 * construction is false, and passes otherwise.
 */
package kd.epm.eb.common.permission.policyUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

public class DataChangedCheck implements IMembPermSaveCheck
{
    /**
     * Fixed for the life of the instance; check reads it but never changes it.
     */
    private boolean dataChanged;

    public DataChangedCheck(boolean dataChanged){
        this.dataChanged = dataChanged;
    }

    @Override
    public boolean check(PermSaveArgs args, IFormView view, IDataModel model) {

        if(!dataChanged){
            args.getCheckErrorMsg().add(ResManager.loadKDString("数据无变化，无需保存","DataChangedCheck_1","epm-eb-common"));
            return false;
        }
        return true;
    }
}
