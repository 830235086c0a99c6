/*
 * Lists the saved comparison schemes that belong to one canvas and handles the toolbar actions on
 * them. The canvas id arrives as a custom parameter, is cached as a string in the page cache, and
 * is read back by getCanvasId. Every list filter and every refresh limits the rows to records
 * whose canvas field equals that id. New, modify and hyperlink clicks open the comparison form in
 * a new tab and register a close callback that refreshes this list. Copy and delete go through
 * AnalysisCanvasCompareService, then write an operation log, show a notification and refresh the
 * list.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCompareService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * description: 汇总分析画布比较列表
 */
public class AnalysisCanvasCompareListPlugin extends AbstractListPlugin {
    /**
     * Action id of the close callback registered in openComparePage. closedCallBack refreshes only
     * for this id.
     */
    private static final String ENTITY_CLOSE_CALLBACK="entityCloseCallback";
    /**
     * Callback id for the delete confirmation. confirmCallBack deletes only when it sees this id.
     */
    private static final String DELETE_COMPARE_CONFIRM="deleteCompareConfirm";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // Adds the canvas filter on every filter event, so the list never shows schemes from other
        // canvases.
        billList.addSetFilterListener(setFilterEvent -> setFilterEvent.getQFilters().add(getQFilter()));
        billList.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        Object pkId = ((BillListHyperLinkClickEvent) e).getCurrentRow().getPrimaryKeyValue();
        this.openComparePage(IDUtils.toLong(pkId));
    }
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancels the list's own hyperlink handling, leaving hyperLinkClick to open the compare
        // page in edit mode.
        args.setCancel(true);
    }

    @Override
    public boolean isCheckModel() {
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The form must be opened with a Long canvasId parameter; if it is null, toString throws
        // here. The value is cached as a string for getCanvasId.
        Long canvasId=(Long)this.getView().getFormShowParameter().getCustomParam("canvasId");
        this.getPageCache().put("canvasId",canvasId.toString());
        this.refreshBillList();
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The selection is read for every toolbar item, including those that do not use it.
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        switch (key) {
            case "btn_new":
                this.openComparePage(null);
                break;
            case "btn_modify":
                // Throws unless exactly one row is selected, which also keeps get(0) below from
                // failing on an empty selection.
                this.checkIsSelectOneDataModify(selectedRows);
                this.openComparePage(IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue()));
                break;
            case "btn_copy":
                this.checkIsSelectOneData(selectedRows);
                this.copyData(IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue()));
                break;
            case "btn_del":
                // This only checks that the selection is not empty. The ids are read from the
                // selection again when the user confirms.
                checkIsSelectData(selectedRows);
                this.getView().showConfirm(ResManager.loadKDString("\u8bf7\u786e\u8ba4\u662f\u5426\u5220\u9664\u6570\u636e\uff1f", "AnalysisCanvasCompareListPlugin_1", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,  new ConfirmCallBackListener(DELETE_COMPARE_CONFIRM, this));
                break;
            case "btn_refresh":
                this.refreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Only this action id triggers a refresh; openComparePage registers
        // the same id when it opens the compare page.
        if (ENTITY_CLOSE_CALLBACK.equals(key)) {
            this.refreshBillList();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Nothing happens when any other button closes the dialog or the callback id differs.
        if (callBackId.equals(DELETE_COMPARE_CONFIRM) && e.getResult().equals(MessageBoxResult.Yes)) {
            ListSelectedRowCollection selectedRows=((BillList)this.getControl("billlistap")).getSelectedRows();
            // The ids are taken from the selection at confirmation time. The same list is deleted
            // and then written into the log text.
            List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            AnalysisCanvasCompareService.getInstance().delete(ids);
            this.refreshBillList();
            String opName = ResManager.loadKDString("\u5220\u9664", "AnalysisCanvasCompareListPlugin_2", "epm-eb-formplugin", new Object[0]);
            String opDesc = ResManager.loadResFormat("\u6c99\u76d8\u6bd4\u8f83\u65b9\u6848id:%1\u5220\u9664\u6210\u529f\u3002", "AnalysisCanvasCompareListPlugin_3", "epm-eb-formplugin", new Object[] {ids.toString()});
            this.writeLogWithEntityNumber("eb_analysiscanvas_cmp", opName, opDesc);
            this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002", "AnalysisCanvasCompareListPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void refreshBillList(){
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // Clears the old selection before refreshing, so later toolbar actions cannot act on rows
        // that were deleted or copied. Rows are sorted by id.
        billList.setClearSelection(true);
        billList.setFilter(this.getQFilter());
        billList.setOrderBy("id");
        billList.refresh();
    }
    private QFilter getQFilter(){
        // Compares the list's "canvas" field with the id from getCanvasId.
        return new QFilter("canvas","=",this.getCanvasId());
    }
    private void openComparePage(Long pkId){
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_analysiscanvas_cmp");
        showParameter.setCloseCallBack(new CloseCallBack(this, ENTITY_CLOSE_CALLBACK));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);
        // A null or empty pkId, as passed by btn_new, opens the form in ADDNEW mode. Otherwise the
        // form opens in EDIT mode on that record, and the id is also passed as a custom parameter.
        if(IDUtils.isNotEmptyLong(pkId)){
            showParameter.setPkId(pkId);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("id", pkId);
            showParameter.setCaption(ResManager.loadKDString("\u4fee\u6539\u6c99\u76d8\u6a21\u62df\u6bd4\u8f83\u65b9\u6848", "AnalysisCanvasCompareListPlugin_5", "epm-eb-formplugin", new Object[0]));
        }else{
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("\u65b0\u589e\u6c99\u76d8\u6a21\u62df\u6bd4\u8f83\u65b9\u6848", "AnalysisCanvasCompareListPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
        // canvasId is passed in both modes, so the opened scheme is tied to the same canvas as
        // this list.
        showParameter.setCustomParam("canvasId",this.getCanvasId());
        this.getView().showForm(showParameter);
    }

    private void copyData(Long id){
        // The copy is made first, and the log, notification and refresh follow. If the service
        // throws, none of them happen.
        AnalysisCanvasCompareService.getInstance().copy(id);
        String opName = ResManager.loadKDString("\u590d\u5236", "AnalysisCanvasCompareListPlugin_9", "epm-eb-formplugin", new Object[0]);
        String opDesc = ResManager.loadResFormat("\u6c99\u76d8\u6bd4\u8f83\u65b9\u6848id\uff1a%1\u590d\u5236\u6210\u529f\u3002", "AnalysisCanvasCompareListPlugin_10", "epm-eb-formplugin", new Object[] {id});
        this.writeLogWithEntityNumber("eb_analysiscanvas_cmp", opName, opDesc);
        this.getView().showSuccessNotification(ResManager.loadKDString("\u590d\u5236\u6210\u529f\u3002", "AnalysisCanvasCompareListPlugin_11", "epm-eb-formplugin", new Object[0]));
        this.refreshBillList();
    }

    private void checkIsSelectOneDataModify(ListSelectedRowCollection selectedRows){
        if(selectedRows.size()!=1){
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u9700\u8981\u4fee\u6539\u7684\u65b9\u6848\u3002", "AnalysisCanvasCompareListPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void checkIsSelectOneData(ListSelectedRowCollection selectedRows){
        if(selectedRows.size()!=1){
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u9700\u8981\u590d\u5236\u7684\u65b9\u6848\u3002", "AnalysisCanvasCompareListPlugin_7", "epm-eb-formplugin", new Object[0]));
        }
    }
    private void checkIsSelectData(ListSelectedRowCollection selectedRows){
        // Converts each key through its string form. The method throws only when nothing is
        // selected, and any number of rows may be deleted.
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        if(ids.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u5220\u9664\u7684\u65b9\u6848\u3002", "AnalysisCanvasCompareListPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
    }

    private Long getCanvasId(){
        // The cached string is used first. If IDUtils.isEmptyLong judges it empty, the Long custom
        // parameter from the form's opening is used instead.
        Long canvasId=IDUtils.toLong(this.getPageCache().get("canvasId"));
        if(IDUtils.isEmptyLong(canvasId)){
            canvasId=(Long)this.getView().getFormShowParameter().getCustomParam("canvasId");
        }
        return canvasId;
    }
}
