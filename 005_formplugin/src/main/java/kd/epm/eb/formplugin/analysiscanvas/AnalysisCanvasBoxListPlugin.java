/*
 * Runs a list of sandboxes that belong to one canvas. The canvas id and the sandbox now in use
 * arrive as custom parameters. They are cached in the page cache when data is created, and later
 * feed the list filter and the first row selection. Toolbar items open the eb_analysiscanvas_box
 * form to add or edit a sandbox, or delete the selected rows after a base-type check and a
 * confirmation. Closing that form or finishing a delete reloads the list. The OK button hands the
 * first selected id back to the parent view, and Cancel only closes.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 可视化分析智能画布-沙盘设置界面
 */
public class AnalysisCanvasBoxListPlugin extends AbstractListPlugin {

    /**
     * 新增单据数据包创建后
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Both ids go into the page cache because getListQFilter and afterBindData read them on
        // later requests, when the show parameter is no longer consulted.
        this.getPageCache().put("canvasId", (String)formShowParameter.getCustomParam("canvasId"));
        this.getPageCache().put("usedBoxId", (String)formShowParameter.getCustomParam("usedBoxId"));
    }

    /**
     * 在listView的afterBindingData事件处理
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection allRow = billList.getCurrentListAllRowCollection();

        // The loop stops at the first row whose primary key equals the cached used sandbox id and
        // selects only that row. If no row matches, nothing is selected.
        for (int i = 0; i < allRow.size(); i++) {
            ListSelectedRow row = allRow.get(i);
            Long usedBoxId = IDUtils.toLong(this.getPageCache().get("usedBoxId"));
            if (row.getPrimaryKeyValue().equals(usedBoxId)){
                billList.selectRows(i,true);
                break;
            }
        }
    }

    /**
     * 客户化事件监听注册
     *
     * @param e 系统事件参数
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two buttons are handled in click, and the toolbar items are handled in itemClick.
        this.addClickListeners("btn_ok", "btn_cancel");
        this.addItemClickListeners("toolbarap");
        BillList billList = (BillList) getControl("billlistap");

        billList.addHyperClickListener(this);
    }

    /**
     * This filter keeps the list to the rows of the current canvas. setFilter applies it on the
     * first load and refreshListData applies it on reloads, so both show the same set of rows.
     */
    private QFilter getListQFilter(){
        long canvasId = IDUtils.toLong(this.getPageCache().get("canvasId"));
        QFilter qFilter = new QFilter("canvasid", "=", canvasId);
        return qFilter;
    }

    /**
     * 工具栏按钮事件监听
     *
     * @param evt 系统事件参数
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_new":
                // A null id makes openEditPage take the ADDNEW branch, so no primary key is set.
                this.openEditPage(null);
                break;
            case "btn_del":
                ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
                // With an empty selection a tip is shown and no check or dialog follows.
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "AnalysisCanvasBoxListPlugin_1",
                            "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Every selected row is checked against the base-box rule, since delData later
                // deletes every selected row.
                for (ListSelectedRow selectedRow : selectedRows) {
                    Long id = IDUtils.toLong(selectedRow.getPrimaryKeyValue());
                    AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(id);
                    if (AnalysisCanvasConstants.BoxType.BASE.getValue().equals(canvasBox.getType())) {
                        // The exception is thrown before showConfirm. So if one base sandbox is
                        // among several selected rows, no dialog appears and nothing is deleted.
                        throw new KDBizException(ResManager.loadKDString("基准沙盘不能删除。", "AnalysisCanvasBoxListPlugin_7", "epm-eb-formplugin", new Object[0]));
                    }
                }
                // The user's answer comes back through confirmCallBack under the id confirmDel.
                this.getView().showConfirm(ResManager.loadKDString("请确认是否删除数据？", "AnalysisCanvasBoxListPlugin_2",
                        "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmDel", this));
                break;
            case "btn_modify":
                ListSelectedRowCollection selectedRows_mod = ((BillList) this.getControl("billlistap")).getSelectedRows();
                // Editing needs exactly one row. Both zero and two or more selected rows show the
                // same tip.
                if (selectedRows_mod.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行要修改的数据。", "AnalysisCanvasBoxListPlugin_3",
                            "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // The key goes through toString and IDUtils.toLong, then back to a string, so the
                // edit form gets a numeric id string.
                Long pkId = IDUtils.toLong(selectedRows_mod.get(0).getPrimaryKeyValue().toString());
                this.openEditPage(pkId.toString());
                break;
            default:
                break;
        }
    }

    /**
     * 字段点击事件监听
     *
     * @param evt 系统事件参数
     */
    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        if ("btn_ok".equals(ctrlKey)) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "AnalysisCanvasBoxListPlugin_1",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            // When several rows are selected, only the first one is returned to the parent.
            Long pkId = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());
            this.returnDesignPage(pkId.toString());
        } else if ("btn_cancel".equals(ctrlKey)) {
            // Closing without returning data leaves the parent with no chosen sandbox.
            this.getView().close();
        }
    }

    /**
     * 刷新列表
     */
    private void refreshListData() {
        // Sets the canvas filter and the bseq ascending order again, clears the old selection,
        // reloads the rows and then marks row 0 as selected.
        QFilter qFilter = getListQFilter();
        BillList billList = (BillList)this.getView().getControl("billlistap");
        billList.setFilter(qFilter);
        billList.setOrderBy("bseq asc");
        billList.setClearSelection(true);
        billList.refresh();
        billList.selectRows(0,true);
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
    }

    /**
     * 确认事件，确认后删除选中的记录
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // Only the callback with the confirmDel id is handled here. Other confirm ids fall through
        // to the superclass call above.
        if ("confirmDel".equals(key)) {
            MessageBoxResult result = evt.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                // Any other result leaves the rows as they are.
                this.delData();
            }
        }
    }

    /**
     * 打开新增编辑页面
     */
    private void openEditPage(String id) {
        // Both branches pass canvasId so the opened form knows which canvas owns the sandbox. Edit
        // mode also passes the id as the primary key and as the id custom parameter.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_analysiscanvas_box");
        CloseCallBack closeCallBack = new CloseCallBack(this, "sandboxAddCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        // The form opens as a modal, and sandboxAddCloseCallback fires when it closes, whether it
        // was opened to add or to edit.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        if (StringUtils.isNotEmpty(id)) {
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("canvasId", this.getPageCache().get("canvasId"));
            showParameter.setCustomParam("id",id);
            showParameter.setCaption(ResManager.loadKDString("沙盘修改", "AnalysisCanvasBoxListPlugin_4",
                    "epm-eb-formplugin", new Object[0]));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("canvasId", this.getPageCache().get("canvasId"));
            showParameter.setCaption(ResManager.loadKDString("沙盘新增", "AnalysisCanvasBoxListPlugin_5",
                    "epm-eb-formplugin", new Object[0]));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 返回设置页面
     */
    private void returnDesignPage(String id) {

        // The parent receives the sandbox id as a string through its own close callback. Data is
        // returned before the close.
        this.getView().returnDataToParent(id);
        this.getView().close();
    }


    /**
     * 删除数据
     */
    private void delData() {
        // The selection is read again when the user confirms, not carried over from itemClick.
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        // Re-reads the selection at confirm time, so every row selected then is deleted.
        List<Long> ids  = selectedRows.stream().map(v -> {
            return IDUtils.toLong(v.getPrimaryKeyValue().toString());
        }).collect(Collectors.toList());

        // An empty selection returns before the service delete, the log entry and the
        // notification, so nothing is written.
        if (CollectionUtils.isEmpty(ids)){
            return;
        }
        AnalysisCanvasBoxService.getInstance().delete(ids);
        String opName = ResManager.loadKDString("删除", "AnalysisCanvasBoxListPlugin_8", "epm-eb-formplugin", new Object[0]);
        // The ids are written as the list's toString. For example, ids 101 and 102 put "[101,
        // 102]" in place of %1.
        String opDesc = ResManager.loadResFormat("沙盘id:%1删除成功。", "AnalysisCanvasBoxListPlugin_6",
                "epm-eb-formplugin", new Object[]{ids.toString()});
        // The log entry is written only after the service delete call returns. If that call
        // throws, no log is written and the list is not refreshed.
        AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AnalysisCanvasBoxListPlugin_9",
                "epm-eb-formplugin", new Object[0]));
        // The refresh removes the deleted rows and then selects the top row instead of the used
        // sandbox.
        this.refreshListData();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The list reloads every time the edit form closes, whether or not it saved anything.
        if (("sandboxAddCloseCallback".equals(actionId))) {
            this.refreshListData();
        }
    }

    /**
     * 列表过滤设置事件，添加另一个过滤条件。
     *
     * @param e 系统事件参数
     */
    @Override
    public void setFilter(SetFilterEvent e) {

        // The canvas filter is added to the filters already in the event rather than replacing
        // them. The bseq ascending order here is the same one refreshListData sets.
        e.getQFilters().add(this.getListQFilter());
        e.setOrderBy("bseq asc");
    }
}
