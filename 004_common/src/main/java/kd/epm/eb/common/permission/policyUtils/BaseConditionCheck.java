/*
 * Validates the basic inputs of a member permission save in a fixed order: model, dimension list,
 * each dimension's existence in the model cache, then the target user or group. The first failure
 * appends one localized message to the args' error list and returns false, so the later checks are
 * skipped.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

public class BaseConditionCheck implements IMembPermSaveCheck {

    @Override
    public boolean check(PermSaveArgs args, IFormView view, IDataModel model) {

        List<String> currentDimNums = args.getDimNums();
        Long modelId = args.getModelId();
        Long targetPersonId = args.getTargetUserId();
        // 校验体系
        if (modelId.longValue() == 0L) {
            args.getCheckErrorMsg().add(ResManager.loadKDString("请先选择体系", "BaseConditionCheck_1","epm-eb-common"));
            return false;
        }

        // The cache helper is fetched once and reused for every dimension lookup below.
        IModelCacheHelper iModelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 校验维度
        if (currentDimNums == null || currentDimNums.isEmpty()) {
            args.getCheckErrorMsg().add(ResManager.loadKDString("请先选择维度","BaseConditionCheck_2","epm-eb-common"));
            return false;
        }
        // 校验维度是否存在
        for(String dimNum : currentDimNums){
            if(iModelCacheHelper.getDimension(dimNum) == null ){
                args.getCheckErrorMsg().add(ResManager.loadKDString("维度%s不存在","BaseConditionCheck_5","epm-eb-common", dimNum));
                return false;
            }
        }
        // 校验用户/用户组
        if (targetPersonId.longValue() == 0L) {
            args.getCheckErrorMsg().add(ResManager.loadKDString("请先选择用户/用户组","BaseConditionCheck_3","epm-eb-common"));
            return false;
        }
        // The id passes if it exists as either a user record or a user group record.
        if (!QueryServiceHelper.exists("bos_user",targetPersonId) && !QueryServiceHelper.exists("bos_usergroup",targetPersonId)){
            args.getCheckErrorMsg().add(ResManager.loadKDString("当前选择的用户/用户组信息已过时，请检查是否已被删除。","BaseConditionCheck_4","epm-eb-common"));
            return false;
        }
        return true;
    }
}
