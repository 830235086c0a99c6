/*
 * Shows and manages the comments attached to one canvas item within one sandbox. The item, the
 * canvas id and the sandbox id all come from the form's custom parameters. The bill list is
 * limited to that item and sandbox by getQFilter, both when the list applies its own filter and on
 * each refreshBillList call. Adding saves the text field as a comment and clears it. Revoking
 * takes two steps: click checks the first selected row's creator and age and shows a confirm, then
 * confirmCallBack runs doDelComment on a Yes answer; both actions stop first when the canvas is in
 * the saved status.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCommentService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasComment;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasPluginConstants;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 批注插件
 *
 */
public class AnalysisCanvasNotePlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Refreshing as soon as the data exists means the list shows only this item's comments
        // from the start.
        this.refreshBillList();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_add_comment", "btn_del_comment", "btn_refresh_comment");

        BillList billList = (BillList) this.getControl("billlistap");
        //是否通过点击查看
        billList.addHyperClickListener(this);

        // The listener adds the item and sandbox filter each time the list builds its query, so
        // reloads the list makes on its own keep the same scope as refreshBillList.
        billList.addSetFilterListener(evt -> evt.getQFilters().add(this.getQFilter()));
        billList.setOrderBy("id desc");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key == null) {
            return;
        }
        switch (key) {
            case "btn_add_comment":
                // checkAnalysisCanvasStatus is true when the canvas status equals the SAVE value;
                // in that case nothing is saved and only a confirm dialog is shown.
                if (this.checkAnalysisCanvasStatus()) {
                    this.getView().showConfirm(ResManager.loadKDString("\u8be5\u753b\u5e03\u5df2\u88ab\u8c03\u6574\u4e3a\u6682\u5b58\u72b6\u6001\uff0c\u8bf7\u786e\u8ba4\u9000\u51fa\uff01", "AnalysisCanvasDesignPlugin_19", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmQuit", this));
                    return;
                }

                Object comment = this.getModel().getValue("field_comment");
                // Null and empty text are both rejected, and toString is only called after the
                // null check.
                if (comment == null || StringUtils.isEmpty(comment.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u6279\u6ce8\uff01", "AnalysisCanvasDesignPlugin_8", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                // The comment is stored against the canvas, sandbox and item ids; the item id
                // comes from the customItem JSON, which getItem parses again on every call.
                AnalysisCanvasCommentService.getInstance().save(this.getCanvasId(), this.getUsedBoxId(), comment.toString(), IDUtils.toLong(this.getItem().getId()));
                String opName = ResManager.loadKDString("\u6dfb\u52a0\u6279\u6ce8", "AnalysisCanvasDesignPlugin_27", "epm-eb-formplugin", new Object[0]);
                String opDesc = ResManager.loadKDString("\u6dfb\u52a0\u6210\u529f\u3002", "AnalysisCanvasDesignPlugin_10", "epm-eb-formplugin", new Object[0]);
                AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());
                this.getView().showSuccessNotification(opDesc);
                // The field is cleared and the list reloaded, so the new comment appears at the
                // top because the list is ordered by id descending.
                this.getModel().setValue("field_comment", "");
                this.refreshBillList();
                break;
            case "btn_del_comment":
                if (this.checkAnalysisCanvasStatus()) {
                    this.getView().showConfirm(ResManager.loadKDString("\u8be5\u753b\u5e03\u5df2\u88ab\u8c03\u6574\u4e3a\u6682\u5b58\u72b6\u6001\uff0c\u8bf7\u786e\u8ba4\u9000\u51fa\uff01", "AnalysisCanvasDesignPlugin_19", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmQuit", this));
                    return;
                }

                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Each selected row's primary key becomes a Long, but only the first is checked
                // afterwards, so with several rows selected the owner and age are judged on one
                // row.
                List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(ids)) {
                    return;
                }

                AnalysisCanvasComment comment1 = AnalysisCanvasCommentService.getInstance().load(ids.get(0));
                // Only the user who created the comment may revoke it.
                if (RequestContext.get().getCurrUserId() != IDUtils.toLong(comment1.getCreatorId())) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u64a4\u9500\u81ea\u5df1\u7684\u6279\u6ce8\u3002", "AnalysisCanvasDesignPlugin_11", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                // checkIfRevoke turns true once five minutes after creation have passed, and that
                // blocks the revoke.
                if (this.checkIfRevoke(comment1.getCreateDate())) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8d85\u8fc75\u5206\u949f\uff0c\u4e0d\u80fd\u518d\u64a4\u9500\u8be5\u6279\u6ce8\u3002", "AnalysisCanvasDesignPlugin_13", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                // The deletion itself waits for confirmCallBack under the id confirmDelComment,
                // which reads the selection again.
                this.getView().showConfirm(ResManager.loadKDString("\u786e\u5b9a\u64a4\u9500\u8be5\u6761\u6279\u6ce8\uff1f", "AnalysisCanvasDesignPlugin_9", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmDelComment", this));
                break;
            case "btn_refresh_comment":
                this.refreshBillList();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // Only a Yes on the delete confirm leads to deletion; other callback ids, such as
        // confirmQuit, reach only the base class here.
        if ("confirmDelComment".equals(key) && MessageBoxResult.Yes.equals(evt.getResult())) {
            this.doDelComment();
        }
    }

    private void doDelComment() {
        try {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // The selection is read again after the dialog instead of being carried over from
            // click, and only ids.get(0) is deleted.
            List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }

            AnalysisCanvasCommentService.getInstance().delete(ids.get(0));

            this.refreshBillList();
            String opName = ResManager.loadKDString("\u6279\u6ce8\u64a4\u9500", "AnalysisCanvasDesignPlugin_26", "epm-eb-formplugin", new Object[0]);
            String opDesc = ResManager.loadKDString("\u64a4\u9500\u6210\u529f\u3002", "AnalysisCanvasDesignPlugin_12", "epm-eb-formplugin", new Object[0]);
            AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());
            this.getView().showSuccessNotification(opDesc);
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CLEAR);
            return;
        } finally {
            this.getView().hideLoading();
        }
    }

    private void refreshBillList() {
        BillList billList = this.getView().getControl("billlistap");
        billList.setFilter(this.getQFilter());
        billList.setOrderBy("id desc");
        // Clearing the selection means a revoked row's id does not stay selected after the reload.
        billList.setClearSelection(true);
        billList.refresh();
    }

    private QFilter getQFilter() {
        // Comments are scoped by both the item id and the sandbox id, so the same item in another
        // sandbox shows different comments.
        QFilter qFilter = new QFilter("itemid", "=", IDUtils.toLong(this.getItem().getId()));
        qFilter.and("sandboxid", "=", this.getUsedBoxId());
        return qFilter;
    }

    private CustomItem getItem() {
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("customItem");
        // customItem arrives as a JSON string and is deserialized into a CustomItem on every call.
        return JSONObject.parseObject(customParam, CustomItem.class);
    }

    private Long getCanvasId() {
        // canvasId and usedBoxId are cast straight to Long, so the opener must pass them as Long
        // values.
        return (Long) this.getView().getFormShowParameter().getCustomParam("canvasId");
    }

    private Long getUsedBoxId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("usedBoxId");
    }

    private boolean checkAnalysisCanvasStatus() {
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(this.getCanvasId());
        return AnalysisCanvasConstants.Status.SAVE.getValue().equals(canvas.getStatus());
    }

    /**
     * Example: a comment created at minute 0 has its deadline at minute 5; at minute 4 this
     * returns false and the revoke is allowed, just after minute 5 it returns true. A createDate
     * that cannot be parsed is rethrown as a RuntimeException.
     */
    private boolean checkIfRevoke(String createDate) {
        Date dateStart = null;
        try {
            dateStart = DateTimeUtils.parseDate(createDate);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        Date dateEnd = DateTimeUtils.addMinute(dateStart, 5L);
        return dateEnd.getTime() < new Date().getTime();
    }
}
