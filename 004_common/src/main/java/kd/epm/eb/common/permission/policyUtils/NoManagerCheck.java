/*
 * Rejects a save whose target user already has root permission on the model. It adds an error
 * message naming the user, or the raw user id when no user info is found, and returns false.
 */
package kd.epm.eb.common.permission.policyUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 不能是管理员(不需要对该管理员授权)
 */
public class NoManagerCheck implements IMembPermSaveCheck {

    @Override
    public boolean check(PermSaveArgs args, IFormView formView, IDataModel dataModel) {

        Long targetUserId = args.getTargetUserId();
        Long modelId = args.getModelId();

        boolean isManager = ModelServiceHelper.isUserHasRootPermByModel(targetUserId, modelId);
        if (isManager) {
            UserInfo userInfo = UserUtils.getUserInfo(targetUserId);
            args.getCheckErrorMsg().add(ResManager.loadResFormat("用户[%1]是当前体系的管理员，默认拥有体系下所有维度的维度成员管理权限，不需要授权", "NoManagerCheck_1", "epm-eb-common", userInfo == null ? targetUserId : userInfo.getName()));
            return false;
        }
        return true;
    }

}
