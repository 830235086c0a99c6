/*
 * Stops the save when the edited dimensions are no longer permission dimensions of the model. It
 * adds an error naming them, sets the callback action key "PermDimCheck" and returns false. A null
 * or empty dimension list passes.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.utils.CollectionUtils;

/**
 * 空权限维度检查
 */
public class PermDimCheck implements IMembPermSaveCheck {

    @Override
    public boolean check(PermSaveArgs args, IFormView formView, IDataModel dataModel) {
        List<String> dimNums = args.getDimNums();
        Long modelId = args.getModelId();
        if (CollectionUtils.isNotEmpty(dimNums) && !DimMembPermUtil.needCheckDataPerm(dimNums, modelId)) {
            args.getCheckErrorMsg().add(ResManager.loadResFormat("维度【%1】已不属于权限维度。", "PermDimCheck_1", "epm-eb-common", String.join(",", dimNums)));
            args.setCallBackActionKey("PermDimCheck");
            return false;
        }
        return true;
    }
}
