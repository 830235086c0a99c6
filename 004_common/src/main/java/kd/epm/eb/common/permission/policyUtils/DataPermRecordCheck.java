/*
 * Save check that always passes; it reads none of its arguments and adds no error message.
 */
package kd.epm.eb.common.permission.policyUtils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

public class DataPermRecordCheck implements IMembPermSaveCheck {

    @Override
    public boolean check(PermSaveArgs args, IFormView view, IDataModel model) {

        return true;
    }
}
