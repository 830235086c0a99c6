package kd.epm.eb.formplugin.applybill;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.utils.AttachmentHelper;

/**
 * What the apply bill pages share: the bill's number and id, its attachments, the audit
 * parameters it was opened with, and the record of changed columns.
 */
public interface IApplyBill {

    /** The attachment panel of the bill pages. */
    String ATTACHMENT_PANEL_KEY = "attachmentpanelap";

    /** Page cache key of the attachments removed from the panel and not yet deleted. */
    String REMOVE_ATTACHMENTS_KEY = "removeAttachments";

    /** Page cache key of the bill id. */
    String BILL_ID_KEY = "billId";

    IFormView getView();

    IDataModel getModel();

    IPageCache getPageCache();

    Long getModelId();

    String getBillNumber();

    void saveBillData(boolean isSubmit, String opKey, BillVerifyResult verifyResult);

    Set<String> getLogSignsFromForm();

    Map<String, Map<Long, Map<String, Object>>> getOrCacheColumnInitData(Map<String, Map<Long, Map<String, Object>>> auditData);

    default AttachmentPanel getAttachmentPanel() {
        return this.getView().getControl(ATTACHMENT_PANEL_KEY);
    }

    /**
     * Fixes the id of the bill: the id it was opened with ("billId"), else the id it has, else a
     * new one. The id is written to the bill and kept in the page cache.
     */
    default void setBillId() {
        Long billId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(BILL_ID_KEY));
        if (IDUtils.isNull(billId)) {
            billId = IDUtils.toLong(this.getModel().getValue("id"));
        }
        if (IDUtils.isNull(billId)) {
            billId = DBServiceHelper.genGlobalLongId();
        }
        this.getModel().setValue("id", billId);
        this.getPageCache().put(BILL_ID_KEY, String.valueOf(billId));
    }

    default Long getBillId() {
        Long billId = IDUtils.toLong(this.getPageCache().get(BILL_ID_KEY));
        if (IDUtils.isNull(billId)) {
            billId = IDUtils.toLong(this.getModel().getValue("id"));
        }
        return billId;
    }

    /**
     * Runs after the first value of a changed column of a row has been recorded. Nothing to do
     * here; a bill page that reacts to such a change overrides it.
     */
    default void afterModifColumnCellChange(String entityKey, Object newValue, Object oldValue, Long currentRowId,
                                            String columnKey, int rowIndex) {
    }

    default IModelCacheHelper getModelCacheHelper() {
        return ModelCacheContext.getOrCreate(this.getModelId());
    }

    /**
     * Deletes the attachments removed from the panel since the last save.
     */
    @SuppressWarnings("unchecked")
    default void deleteAttachment() {
        String removeAttachmentsStr = this.getPageCache().get(REMOVE_ATTACHMENTS_KEY);
        if (StringUtils.isEmpty(removeAttachmentsStr)) {
            return;
        }
        List<Map<String, Object>> removeAttachments = SerializationUtils.fromJsonString(removeAttachmentsStr, List.class);
        if (removeAttachments != null) {
            for (Map<String, Object> attachment : removeAttachments) {
                Object uid = attachment.get("uid");
                if (uid != null) {
                    AttachmentHelper.deleteAttachmentData(new QFilter("fnumber", "=", uid.toString()));
                }
            }
        }
        this.getPageCache().remove(REMOVE_ATTACHMENTS_KEY);
    }

    /**
     * Moves the attachments uploaded since the last save from the temporary store to the bill.
     */
    default void saveAttachment() {
        String formId = this.getView().getEntityId();
        String pageId = this.getView().getPageId();
        List<Map<String, Object>> tempAttachments = AttachmentServiceHelper.getTempAttachments(formId, pageId, ATTACHMENT_PANEL_KEY);
        if (tempAttachments == null || tempAttachments.isEmpty()) {
            return;
        }
        try {
            AttachmentHelper.saveAttachmentData(tempAttachments, this.getBillId(), formId);
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException(e.getMessage());
        }
        this.getPageCache().remove("TampAttCache" + pageId);
    }

    /**
     * The audit parameters the bill was opened with ("applyAuditParam"), or null.
     */
    default CentralAppShowInfo getCentralAppShowInfo() {
        String paramStr = (String) this.getView().getFormShowParameter().getCustomParam("applyAuditParam");
        if (StringUtils.isEmpty(paramStr)) {
            return null;
        }
        return SerializationUtils.fromJsonString(paramStr, CentralAppShowInfo.class);
    }
}
