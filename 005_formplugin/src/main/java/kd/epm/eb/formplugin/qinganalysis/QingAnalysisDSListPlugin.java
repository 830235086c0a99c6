/*
 * Runs a list page of data-source records that only shows rows whose "model" equals the current
 * model id. That id is kept in the page cache under "model" and mirrored into the "model" field.
 * getModelId reads the id, and both refreshListData and setFilter turn it into the list filter.
 * Toolbar clicks go through itemClick to private handlers that create, copy, publish, unpublish,
 * delete or open related forms. Most handlers that change data call QingAnalysisDSService and then
 * refreshListData. Edit forms are opened with the close callback "addCloseCallback", so closing
 * one reloads the list.
 */
package kd.epm.eb.formplugin.qinganalysis;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSConstants;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSService;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 轻分析
 * 列表插件
 */
public class QingAnalysisDSListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    /**
     * Picks the starting model for the page. If none is found, the list gets a filter no row can
     * match, a tip is shown and nothing is cached, so later actions see an empty cache and ask for
     * a model first.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (IDUtils.isNull(modelId)) {
            BillList billList = this.getView().getControl("billlistap");// 报表
            // The condition 1 != 1 is false for every row, so the list comes up empty instead of
            // showing rows from all models.
            billList.setFilter(new QFilter("1", "!=", 1));
            this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。",
                    "QingAnalysisDsListPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        cacheModelId(modelId);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes F7 opening of the "model" field to beforeF7Select and list hyperlinks to
        // hyperLinkClick below.
        this.addF7SelectListener(this, "model"); // 添加体系F7选择下拉监听器
        this.addItemClickListeners("toolbarap");
        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);
    }

    /**
     * Writes the page cache before setting the field. If setValue raises propertyChanged, that
     * handler finds the same id already cached and returns without refreshing a second time.
     */
    private void cacheModelId(Long modelId) {
        this.getPageCache().put("model", String.valueOf(modelId));
        this.getModel().setValue("model", modelId);
    }

    /**
     * Clears the selection before refiltering, so rows picked under a previous model are not
     * carried into the new list.
     */
    private void refreshListData() {
        BillList billList = this.getView().getControl("billlistap");// 报表
        billList.clearSelection();
        billList.setFilter(getListQFilter());
        billList.refresh();
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if ("model".equals(propName)) {
            PluginUtils.setModelFilter(beforeF7SelectEvent, this.getView());
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            NewF7Utils.dealSelectRows(showParameter, beforeF7SelectEvent);
        }
    }

    /**
     * When no model is known, getModelId yields 0, so the filter is model = 0.
     */
    private QFilter getListQFilter() {
        return new QFilter("model", "=", this.getModelId());
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty().getName();
        // 体系变化
        if ("model".equals(key)) {
            Long modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
            if (IDUtils.isNull(modelId)) {
                this.getModel().setValue("model", getPageCache().get("model"));
            } else if (modelId.equals(IDUtils.toLong(this.getPageCache().get("model")))){
                return;
            } else {
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                cacheModelId(modelId);
                refreshListData();
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch(key) {
            case "btn_new":// 新增
                openEditPage(null);
                break;
            case "btn_copy":// 复制
                copyData();
                break;
            case "btn_publish":// 发布
                publish();
                break;
            case "btn_pub_cancel":// 取消发布
                cancelPublish();
                break;
            case "btn_del":// 删除
                ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
                // With no rows selected, nothing is queried and no dialog is shown.
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据。",
                            "QingAnalysisDsListPlugin_4", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                // 发布状态的数据源不可删除
                List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                // Reads the stored status of every selected id. If any one of them is released,
                // the whole delete is refused, not just that row.
                DynamicObjectCollection dynamicObjects = QingAnalysisDSService.getInstance().queryStatus(ids);
                if (dynamicObjects.stream().anyMatch(dynamicObject -> QingAnalysisDSConstants.Status.RELEASE.getValue().equals(dynamicObject.getString("status")))) {
                    this.getView().showTipNotification(ResManager.loadKDString("发布状态的数据源不可删除。",
                            "QingAnalysisDsListPlugin_16", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                // The callback id "confirmDel" ties this dialog to confirmCallBack, which runs
                // delData only on a Yes result.
                this.getView().showConfirm(ResManager.loadKDString("请确认是否删除数据？",
                        "QingAnalysisDsListPlugin_12", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmDel", this));
                break;
            case "btn_refresh":// 刷新
                refreshListData();
                break;
            case "btn_qing":// 轻分析
                openQingAnalysis();
                break;
            case "btn_var":// 变量配置
                openVariableConfigPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        super.hyperLinkClick(e);
        Object pkId = ((BillListHyperLinkClickEvent) e).getCurrentRow().getPrimaryKeyValue();
        openEditPage(pkId.toString());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        args.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if ("confirmDel".equals(key) && MessageBoxResult.Yes.equals(evt.getResult())) {
            delData();
        }
    }

    /**
     * A null or empty id opens a new record in ADDNEW status. A non-empty id opens that record in
     * EDIT status and also passes it as the "id" custom parameter. Either way a model must be
     * cached, and the form opens in a new main tab with the "addCloseCallback" close callback.
     */
    private void openEditPage(String id) {
        String model = this.getPageCache().get("model");
        if (StringUtils.isEmpty(model)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。",
                    "QingAnalysisDsListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_qinganalysisds");
        showParameter.setCustomParam("model", model);
        CloseCallBack closeCallBack = new CloseCallBack(this, "addCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);

        if (StringUtils.isNotEmpty(id)) {
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("id", id);
            showParameter.setCaption(ResManager.loadKDString("轻分析数据源修改",
                    "QingAnalysisDsListPlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("轻分析数据源新增",
                    "QingAnalysisDsListPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 打开轻分析
     */
    private void openQingAnalysis() {
        String model = this.getPageCache().get("model");
        if (StringUtils.isEmpty(model)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。",
                    "QingAnalysisDsListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        if (selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                    "QingAnalysisDsListPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long id = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());

        // Status is re-queried by id rather than read from the row, so a record deleted or
        // unpublished since the list loaded is caught.
        DynamicObjectCollection dyObjects = QingAnalysisDSService.getInstance().queryStatus(Collections.singletonList(id));
        if (CollectionUtils.isEmpty(dyObjects)) {
            getView().showTipNotification(ResManager.loadKDString("数据不存在。",
                    "QingAnalysisDsListPlugin_13", "epm-eb-formplugin", new Object[0]));
            return;
        }
        DynamicObject dyObject = dyObjects.get(0);
        String status = dyObject.getString("status");
        if (!QingAnalysisDSConstants.Status.RELEASE.getValue().equals(status)) {
            getView().showTipNotification(ResManager.loadKDString("请先发布数据源。",
                    "QingAnalysisDsListPlugin_14", "epm-eb-formplugin", new Object[0]));
            return;
        }

        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("eb_qinganalysisds_ap");
        showParameter.setCustomParam("model", model);
        // The id is passed here as a Long, while openEditPage passes ids as strings.
        showParameter.setCustomParam("id", id);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("轻分析",
                "QingAnalysisDsListPlugin_1", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * 变量配置
     */
    private void openVariableConfigPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_qingds_varconf");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", String.valueOf(getModelId()));
        this.getView().showForm(showParameter);
    }

    /**
     * Re-reads the selection when the confirm dialog closes. An empty id list returns silently,
     * without notification or log.
     */
    private void delData() {
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        // Only after the delete call returns are the success tip and the log written and the list
        // reloaded.
        QingAnalysisDSService.getInstance().delete(ids);
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                "QingAnalysisDsListPlugin_6", "epm-eb-formplugin", new Object[0]));
        // 添加日志
        writeLog(ResManager.loadKDString("删除", "QingAnalysisDsListPlugin_20", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("删除成功。", "QingAnalysisDsListPlugin_6", "epm-eb-formplugin", new Object[0]));
        refreshListData();
    }

    /**
     * Copies exactly one selected record; any other count shows a tip. The service returns the
     * copy's new id.
     */
    private void copyData() {
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        if (selectedRows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行要复制的数据。",
                    "QingAnalysisDsListPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long id = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());
        long newId = QingAnalysisDSService.getInstance().copy(id);
        getView().showSuccessNotification(ResManager.loadKDString("复制成功。",
                "QingAnalysisDsListPlugin_7", "epm-eb-formplugin", new Object[0]));
        // 添加日志
        writeLog(ResManager.loadKDString("复制", "QingAnalysisDsListPlugin_21", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("复制成功。", "QingAnalysisDsListPlugin_7", "epm-eb-formplugin", new Object[0]));
        // The list is refreshed first so the copy appears, then the copy opens for editing. Its
        // close callback refreshes the list again.
        refreshListData();
        openEditPage(String.valueOf(newId));
    }

    /**
     * Publishes the selected rows that pass QingAnalysisDSService.publishCheck for this view. A
     * row whose check returns null is dropped.
     */
    private void publish() {
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据。",
                    "QingAnalysisDsListPlugin_4", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Example: three rows are selected and the check returns null for one of them. The list
        // keeps the other two ids, and only those become RELEASE.
        List<Long> ids = selectedRows.stream().map(row -> {
            Long id = IDUtils.toLong(row.getPrimaryKeyValue().toString());
            DsDataModel dataModel = QingAnalysisDSService.getInstance().publishCheck(id, getView());
            return dataModel == null ? null : id;
        }).filter(Objects::nonNull).collect(Collectors.toList());
        // If no row passes the check, this method returns with no success tip, log or refresh.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        QingAnalysisDSService.getInstance().updateStatus(QingAnalysisDSConstants.Status.RELEASE, ids);
        getView().showSuccessNotification(ResManager.loadKDString("发布成功。",
                "QingAnalysisDsListPlugin_10", "epm-eb-formplugin", new Object[0]));
        // 添加日志
        writeLog(ResManager.loadKDString("发布", "QingAnalysisDsListPlugin_17", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("发布成功。", "QingAnalysisDsListPlugin_10", "epm-eb-formplugin", new Object[0]));
        refreshListData();
    }

    /**
     * Sets every selected row back to SAVE status. Unlike publish, it runs no per-row check.
     */
    private void cancelPublish() {
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据。",
                    "QingAnalysisDsListPlugin_4", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        // The status is written for all selected ids at once, whatever their current status is.
        QingAnalysisDSService.getInstance().updateStatus(QingAnalysisDSConstants.Status.SAVE, ids);
        getView().showSuccessNotification(ResManager.loadKDString("取消发布成功。",
                "QingAnalysisDsListPlugin_9", "epm-eb-formplugin", new Object[0]));
        // 添加日志
        writeLog(ResManager.loadKDString("取消发布", "QingAnalysisDsListPlugin_18", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("取消发布成功", "QingAnalysisDsListPlugin_19", "epm-eb-formplugin", new Object[0]));
        refreshListData();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("addCloseCallback".equals(actionId)) {
            refreshListData();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(getListQFilter());
    }

    @Override
    public Long getModelId() {
        String modelId = this.getPageCache().get("model");
        if (StringUtils.isEmpty(modelId)) {
            DynamicObject value = (DynamicObject) this.getModel().getValue("model");
            if (value == null) {
                return 0L;
            }
            modelId = value.getString("id");
            getPageCache().put("model", modelId);
        }
        return IDUtils.toLong(modelId);
    }

    @Override
    protected void addColumnKeysToHide4NewEb(Set<String> colsToHide) {
        super.addColumnKeysToHide4NewEb(colsToHide);
        colsToHide.add("bizmodel.name");// 业务模板
        colsToHide.add("dataset.name");// 数据集
    }
}
