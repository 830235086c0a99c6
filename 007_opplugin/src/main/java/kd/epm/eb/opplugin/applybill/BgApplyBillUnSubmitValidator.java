/*
 * Adds three revoke checks to the base validator: the bill must be in submitted status, the
 * creator check must pass for the current model and user, and the revoke check must pass.
 */
package kd.epm.eb.opplugin.applybill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.applybill.ApplyBillStatusEnum;

/**
 * 预算申报单撤销校验
 * 1. 验证是否已经提交
 * 2. 验证当前用户是否为创建用户
 * 3. 验证是否可撤销
 */
public class BgApplyBillUnSubmitValidator extends BgApplyBillBaseValidator {

    @Override
    protected String getOpName() {
        return ResManager.loadKDString("撤销", "BgApplyBillBaseOp_4", "epm-eb-opplugin");
    }

    @Override
    protected List<IBillOpValidator> getCustomValidator() {
        List<IBillOpValidator> result = new ArrayList<>(16);
        StatusValidator statusValidator = new StatusValidator(ApplyBillStatusEnum.SUBMITTED);
        // The model id and user id are taken from the base validator at the moment this list is
        // built.
        CreatorValidator creatorValidator = new CreatorValidator(getModelId(), getUserId());
        RevokeValidator revokeValidator = new RevokeValidator();
        result.add(statusValidator);
        result.add(creatorValidator);
        result.add(revokeValidator);
        return result;
    }
}
