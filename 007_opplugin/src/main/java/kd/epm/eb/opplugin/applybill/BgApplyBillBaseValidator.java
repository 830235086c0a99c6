/*
 * Validator base for apply bill operations that runs a chain of rule objects over each bill and
 * reports the first rule that fails. getCustomValidator builds the chain once per validate call.
 * By default it holds a status rule requiring creation status and a creator rule that passes the
 * creator, a holder of model root permission, or any reject-type bill. A rule returns null or
 * empty to pass and a message to fail, and messages name the operation through getOpName, which
 * subclasses override. preparePropertys makes sure the fields these rules read are loaded.
 */
package kd.epm.eb.opplugin.applybill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.ApplyBillStatusEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.RevokeReportBillTipEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class BgApplyBillBaseValidator extends AbstractValidator {

    /**
     * Only APPLYREJECT, COLLECTREJECT and REJECT relax the creator rule; a null value matches none
     * of them.
     */
    private ApplyBillType applyBillType;

    public ApplyBillType getApplyBillType() {
        return applyBillType;
    }

    public void setApplyBillType(ApplyBillType applyBillType) {
        this.applyBillType = applyBillType;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitiess = this.getDataEntities();
        List<IBillOpValidator> customValidator = this.getCustomValidator();
        if (customValidator.isEmpty()) {
            return;
        }
        for (int i = 0; i < dataEntitiess.length; i++) {
            ExtendedDataEntity dataEntity = dataEntitiess[i];
            // Rules run in list order, and the loop breaks after the first message, so each bill
            // gets at most one error.
            for (IBillOpValidator validator : customValidator) {
                String result = validator.validate(dataEntity);
                if (StringUtils.isNotEmpty(result)) {
                    this.addErrorMessage(dataEntity, result);
                    break;
                }
            }
        }
    }

    public Long getModelId() {
        Long modelId = 0L;
        ExtendedDataEntity[] dataEntitiess = this.getDataEntities();
        // Uses the first bill's model for the whole batch and returns 0 when there are no bills.
        if (dataEntitiess.length > 0) {
            DynamicObject billObj = dataEntitiess[0].getDataEntity();
            modelId = billObj.getLong("model.id");
        }

        return modelId;
    }

    public Long getUserId() {
        return UserUtils.getUserId();
    }

    interface IBillOpValidator {
        String validate(ExtendedDataEntity dataEntity);
    }

    class StatusValidator implements IBillOpValidator {
        private ApplyBillStatusEnum statusEnum;

        public StatusValidator(ApplyBillStatusEnum statusEnum) {
            this.statusEnum = statusEnum;
        }

        @Override
        public String validate(ExtendedDataEntity dataEntity) {
            DynamicObject billObj = dataEntity.getDataEntity();
            String billStatus = billObj.getString("billstatus");
            // Passes only when billstatus equals the configured status number exactly; otherwise
            // the message names the required status and the operation.
            return this.statusEnum.getNumber().equals(billStatus) ? null : ResManager.loadResFormat("只有%1状态的单据可以%2。", "BgApplyBillDelValidator_1", "epm-eb-opplugin", new Object[]{this.statusEnum.getName(), BgApplyBillBaseValidator.this.getOpName()});
        }
    }

    class CreatorValidator implements IBillOpValidator {
        private boolean isModelManager;
        private Long currentUser;
        private boolean isRejectBill;

        public boolean isRejectBill() {
            return isRejectBill;
        }

        public void setRejectBill(boolean rejectBill) {
            isRejectBill = rejectBill;
        }

        @Override
        public String validate(ExtendedDataEntity dataEntity) {
            DynamicObject billObj = dataEntity.getDataEntity();
            Long creator = billObj.getLong("creater.id");
            // Fails only if all three hold: the user is not the creator, has no root permission on
            // the model, and the bill is not a reject type.
            return !this.currentUser.equals(creator) && !this.isModelManager && !isRejectBill() ? ResManager.loadResFormat("只有体系管理员或单据创建者可以%1单据。", "BgApplyBillDelValidator_2", "epm-eb-opplugin", new Object[]{BgApplyBillBaseValidator.this.getOpName()}) : null;
        }

        public CreatorValidator(Long modelId, Long currentUser) {
            // The permission lookup happens once here, so one instance serves every bill of the
            // batch for a single model.
            this.isModelManager = ModelServiceHelper.isUserHasRootPermByModel(currentUser, modelId);
            this.currentUser = currentUser;
        }
    }

    static class RevokeValidator implements IBillOpValidator {
        public RevokeValidator() {
        }

        @Override
        public String validate(ExtendedDataEntity dataEntity) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            String billNo = applyBill.getString("billnumber");
            String applyBillType = applyBill.getString("billtype");
            String revokeCheckKey = CentralAppBillService.getInstance().getRevokeCheckInfo(billNo, applyBillType);
            RevokeReportBillTipEnum enumByKey = RevokeReportBillTipEnum.getEnumByKey(revokeCheckKey);
            // Passes when the key maps to no enum value, or to one that is not an error tip; only
            // error tips return their message.
            return enumByKey == null ? null : (enumByKey.isErrorTip() ? enumByKey.getShowTipMessage() : null);
        }
    }

    protected List<IBillOpValidator> getCustomValidator() {
        List<IBillOpValidator> result = new ArrayList(16);
        BgApplyBillBaseValidator.StatusValidator statusValidator = new BgApplyBillBaseValidator.StatusValidator(ApplyBillStatusEnum.CREATION);
        // Both the model and the current user are fixed per batch, taken from the first bill and
        // the session.
        BgApplyBillBaseValidator.CreatorValidator creatorValidator = new BgApplyBillBaseValidator.CreatorValidator(this.getModelId(), this.getUserId());
        creatorValidator.setRejectBill(applyBillType == ApplyBillType.APPLYREJECT
                || applyBillType == ApplyBillType.COLLECTREJECT
                || applyBillType == ApplyBillType.REJECT);
        result.add(statusValidator);
        result.add(creatorValidator);
        return result;
    }

    protected String getOpName() {
        return "";
    }

    @Override
    public Set<String> preparePropertys() {
        // The rules and subclasses read these fields, e.g. billstatus, creater and billtype, so
        // they must be loaded on the entities under validation.
        Set<String> props = super.preparePropertys();
        props.add("model");
        props.add("billstatus");
        props.add("org");
        props.add("year");
        props.add("creater");
        props.add("applyscheme");
        props.add("billtype");
        props.add("auditpath");
        props.add("version");
        props.add("datatype");
        props.add("collectorg");
        props.add("selappbills");
        return props;
    }
}
