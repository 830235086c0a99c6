/*
 * Guards a member-permission save against overwriting edits made while the form was open. It
 * collects the business control range, plus the ranges referenced by the view's rules when only
 * one dimension is involved, then loads their permission main records for the target user and
 * group. Any record modified after the form's load time adds an overwrite prompt, flags rollback
 * and stops the save. Otherwise it prepares the record to save and stores it on the args, with the
 * referenced range ids and record ids, for later save steps.
 */
package kd.epm.eb.common.permission.policyUtils;

import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.permission.pojo.ShowConfirmInfo;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

public class ModifiedCheck implements IMembPermSaveCheck {

    /**
     * Baseline instant: records whose modify time is strictly after this count as changed by
     * someone else.
     */
    private Date permInitTime;

    public ModifiedCheck(Date permInitTime) {
        this.permInitTime = permInitTime;
    }

    @Override
    public boolean check(PermSaveArgs args, IFormView formView, IDataModel dataModel) {

        // Manager forms compare only MANAGER-group records, all others only DATA-group records.
        PermGroupEnum permGroupEnum = args.isManagerForm() ? PermGroupEnum.MANAGER : PermGroupEnum.DATA;
        Long modelId = args.getModelId();
        Long bizCtrlRangeId = args.getBizCtrlRangeId();
        Long targetPersonId = args.getTargetUserId();

        IModelCacheHelper iModelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> dimViewInfo = iModelCacheHelper.getViewsByBusModel(bizCtrlRangeId);

        //设置界面引用的业务规则中的其他BRC记录集合
        Set<Long> refBCRIds;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<String> dimShortNums = DimMembPermUtil.toShortNums(modelCacheHelper, args.getDimNums());
        // Reference lookup needs exactly one dimension and a non-empty range id, and passes the
        // original dimension number, not the short one.
        if (dimShortNums.size() == 1 && IDUtils.isNotEmptyLong(bizCtrlRangeId)) {
            refBCRIds = BusinessModelServiceHelper.getInstance().getBViewRefBizCtrlRange(args.getDimNums().get(0), bizCtrlRangeId, modelId, dimViewInfo);
        } else {
            //多维度或者不是BRC的，只包含自身Id
            refBCRIds = Sets.newHashSet(bizCtrlRangeId);
        }
        Map<Long, DimMembPermRecord> refPermMainRecords = MembPermRecordUtil.getBRCsPermRecordNoDetail(modelId, refBCRIds, dimShortNums, targetPersonId, permGroupEnum);

        //如果主档最后修改时间包含比 初始化时间晚的 则进行提示是否覆盖
        if (refPermMainRecords.size() > 0) {
            for (DimMembPermRecord permRecord : refPermMainRecords.values()) {
                // A strict comparison, so equal times pass: init 10:00:00 with modify 10:00:05
                // prompts, modify 10:00:00 does not.
                if (permRecord.getModifytime().after(permInitTime)) {
                    UserInfo userInfo = UserUtils.getUserInfo(permRecord.getModifierId());
                    ShowConfirmInfo showConfirmInfo = new ShowConfirmInfo();
                    // Falls back to the modifier id as text when no user info is found.
                    showConfirmInfo.setMessage(ResManager.loadResFormat("%1在%2更改了该用户的权限记录，是否进行覆盖并保存？", "ModifiedCheck_1", "epm-eb-common", userInfo == null ? String.valueOf(permRecord.getModifierId()) : userInfo.getName(), permRecord.getModifytime()));
                    showConfirmInfo.setCallBackKey("overwriteToSave_" + args.getCallBackKey());
                    args.getConfirmMsg().add(showConfirmInfo);
                    args.setRollbackCondition(true);
                    // Returns on the first newer record, so at most one prompt is added per check.
                    return false;
                }
            }
        }

        //后续处理：前面检查通过之后，保续和中间流程数据 该要保存的待保存权限 和 引用的权限记录，以及最后的引用业务规则
        Long currentUserId = args.getCurrentUserId();
        //正常情况BRC对应的唯一权限记录id
        DimMembPermRecord currentBRCRecord = refPermMainRecords.get(bizCtrlRangeId);
        if (currentBRCRecord == null) {
            // No existing record for this range, so a new one is built with id 0, the joined short
            // numbers and the current user as modifier.
            currentBRCRecord = new DimMembPermRecord(0L, modelId, DimMembPermUtil.getDimShortNumsStr(dimShortNums, false), targetPersonId, bizCtrlRangeId,
                    permGroupEnum, currentUserId, new Timestamp(System.currentTimeMillis()));
        } else {
            currentBRCRecord.setModifierId(currentUserId);
            currentBRCRecord.setModifytime(new Timestamp(System.currentTimeMillis()));
        }

        //引用BRC的COLLECT集合
        Set<Long> refMainRecordIds = refPermMainRecords.values().stream().map(DimMembPermRecord::getId).collect(Collectors.toSet());
        //缓存到参数
        args.setToSavePermRecrod(currentBRCRecord);
        args.setRefBizCtrlRangeIds(refBCRIds);
        args.setRefMainRecordIds(refMainRecordIds);

        return true;
    }

}
