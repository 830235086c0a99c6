/*
 * Runs the application-scenario list page for one selected model: the model picker, toolbar,
 * hyperlink and list filter all key off the model id kept as a string in the page cache under
 * "model". afterCreateNewData preselects the user's last model, and propertyChanged keeps the
 * cache and the saved choice in step with the picker; every change ends in refreshBillList, which
 * reapplies the model filter. Adding or opening a row shows a modal scenario form whose close
 * callback refreshes the list. Deleting goes through preset-number and selection checks, a confirm
 * box, a validation that every selected scenario is not already referenced, and then deletes only
 * the unreferenced ones.
 */
package kd.epm.eb.formplugin.dimension.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 应用场景列表插件
 */
public class AppScenarioListPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 工具栏
     */
    private static final String TOOLBARAP = "toolbarap";
    /**
     * 体系
     */
    private static final String MODEL = "model";
    /**
     * 新增页面关闭回调
     */
    private static final String ADD_CLOSECALLBACK = "add_closecallback";
    /**
     * 列表
     */
    private static final String BILLLIST = "billlistap";

    /**
     * Scenario numbers that delete refuses; selected rows are matched by their number, not their
     * id.
     */
    private static final Set<String> PRESET_NUMBER = new HashSet<>(Arrays.asList("001","002","Target_sys"));

    /**
     * 增加事件监听
     *
     * @param e the EventObject
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listener lets beforeF7Select limit which models the picker offers.
        BasedataEdit modelBaseDate = (BasedataEdit) this.getView().getControl(MODEL);
        modelBaseDate.addBeforeF7SelectListener(this);
        addItemClickListeners(TOOLBARAP);

        final BillList billList = (BillList) this.getControl(BILLLIST);
        // The hyperlink handler reads the focused row's primary key and casts it to long, so it
        // relies on scenario keys being Long values.
        billList.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent e) {
                AppScenarioListPlugin.super.hyperLinkClick(e);
                long id = (long) billList.getFocusRowPkId();
                hyperLink(String.valueOf(id));
            }
        });

        // The model filter is added on every list load, so the list only ever shows scenarios of
        // the cached model.
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                QFilter qFilter = getqFilter();
                setFilterEvent.getQFilters().add(qFilter);
            }
        });

    }

    /**
     * When the cache holds no model, the filter uses -1 instead of calling getModelId, so a
     * cleared picker does not fall back to the field value.
     */
    protected QFilter getqFilter() {
        Long modelIdLong = -1L;
        if (!StringUtils.isEmpty(getPageCache().get(MODEL))) {
            modelIdLong = getModelId();
        }
        QFilter qFilter = new QFilter(MODEL, "=", modelIdLong);
        return qFilter;
    }

    public void hyperLink(String id) {

        // The row may have been deleted since the list loaded, so existence is checked first; a
        // missing row gives a tip and a refresh instead of opening the form.
        boolean exists = QueryServiceHelper.exists("eb_applicationscenario", id);
        if (exists) {
            openAddPage(id);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("该条数据不存在，可能已被删除","AppScenarioListPlugin_0","epm-eb-formplugin",new Object[0]));
            refreshBillList();
        }


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认选中最近使用的体系
        Long modelId = UserSelectUtils.getUserSelectModelId(getView());
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue(MODEL, modelId);
            getPageCache().put(MODEL, modelId.toString());
            modelChanged(modelId);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AppScenarioListPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        refreshBillList();
    }

    /**
     * The id is cached as a string; getModelId parses it back with Long.valueOf.
     */
    public void modelChanged(Long modelId) {
        getPageCache().put(MODEL, modelId.toString());
        // 刷新列表
        refreshBillList();
    }

    private void refreshBillList() {
        QFilter qFilter = getqFilter();
        BillList billList = (BillList) this.getView().getControl(BILLLIST);
        billList.setFilter(qFilter);
        billList.setClearSelection(true);
        billList.refresh();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            // A cleared picker sets the cache to null so getqFilter falls back to -1 and the list
            // shows no current model's rows.
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            if (model != null) {
                Long modelId = model.getLong("id");
                // Saving the choice is what lets afterCreateNewData preselect this model next
                // time.
                UserSelectUtils.saveUserSelectModelId(getView(), modelId);
                modelChanged(modelId);
            } else {
                getPageCache().put(MODEL, null);
                refreshBillList();
            }

        }
    }

    /**
     * 按钮点击事件
     *
     * @param evt 依据按钮的key来处理按钮事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("add".equals(key)) {
            // getModelId returns 0 when neither the cache nor the field holds a model, which
            // blocks adding.
            long modelId = getModelId();
            if (modelId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "AppScenarioListPlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
            openAddPage(null);
        } else if ("delete".equals(key)) {
            final BillList billList = (BillList) getControl(BILLLIST);
            ListSelectedRowCollection lists = billList.getSelectedRows();
            if (lists == null || lists.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据", "AppScenarioListPlugin_4", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // 系统预置数据（001、002、Target_sys）不能删除
            Set<String> collect = lists.stream().map(m -> m.getNumber()).collect(Collectors.toSet());
            collect.retainAll(PRESET_NUMBER);
            if (collect.size() > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("所选数据包含系统预置数据，不能删除。", "AppScenarioListPlugin_11", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // The actual delete continues in confirmCallBack under the callback id
            // "delete_comfirm".
            this.getView().showConfirm(ResManager.loadKDString("将会删除所选应用场景，是否继续删除？", "AppScenarioListPlugin_5", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
        } else if ("refresh".equals(key)) {
            refreshBillList();
        }
    }

    /**
     * 删除确认回调
     *
     * @param messageBoxClosedEvent 回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        // Validation runs before the parent handler; if every selected scenario is referenced, the
        // method returns without calling super or deleting.
        if (("delete_comfirm").equals(key) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if (deleteValidate()) {
                return;
            }
        }
        super.confirmCallBack(messageBoxClosedEvent);

        // Deletion happens only on Yes and only after the parent handler has run.
        if (("delete_comfirm").equals(key) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            delete();
        }
    }

    /**
     * Returns true when the request must stop because no selected id survives removal of the
     * referenced ids; e.g. selected {5,6} against referenced {5,6,9} leaves nothing, so the tip is
     * shown and true is returned.
     */
    private boolean deleteValidate() {
        BillList billList = (BillList) getControl(BILLLIST);
        ListSelectedRowCollection lists = billList.getSelectedRows();
        Set<Long> ids = new HashSet<>(lists.size());
        for (ListSelectedRow list : lists) {
            Long id = (Long) list.getPrimaryKeyValue();
            ids.add(id);
        }
        ids.removeAll(getQutoIds());

        int afterSize = ids.size();
        // 如果应用场景已被引用
        if (afterSize == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("所选应用场景均已被引用","AppScenarioListPlugin_6","epm-eb-formplugin",new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the selection and the referenced set, deletes only the remaining ids, and picks the
     * message by comparing sizes; e.g. three selected with one referenced deletes two and shows
     * the "skipped referenced" tip.
     */
    private void delete() {

        BillList billList = (BillList) getControl(BILLLIST);
        ListSelectedRowCollection lists = billList.getSelectedRows();
        Set<Long> ids = new HashSet<>(lists.size());
        for (ListSelectedRow list : lists) {
            Long id = (Long) list.getPrimaryKeyValue();
            ids.add(id);
        }
        int beforeSize =  ids.size();
        ids.removeAll(getQutoIds());
        int afterSize = ids.size();
        // A failed delete writes a failure log and is rethrown as KDBizException with the same
        // message, so the list refresh below is skipped.
        try {
            // 删除
            DeleteServiceHelper.delete("eb_applicationscenario", new QFilter[]{new QFilter("id", "in", ids)});
            if(beforeSize != afterSize){
                this.getView().showTipNotification(ResManager.loadKDString("删除成功，已跳过被引用的应用场景","AppScenarioListPlugin_7","epm-eb-formplugin",new Object[0]));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功","AppScenarioListPlugin_8","epm-eb-formplugin", new Object[0]));
            }
            writeSuccessLog(ResManager.loadKDString("删除","AppScenarioListPlugin_9","epm-eb-formplugin",new Object[0]),"");
        } catch (Exception e) {
            writeFailLog(ResManager.loadKDString("删除","AppScenarioListPlugin_9","epm-eb-formplugin",new Object[0]),"");
            throw new KDBizException(e.getMessage());
        }

        // 刷新列表
        refreshBillList();
    }

    /**
     * Collects ids within the current model from two sources: the bizmodel field of
     * epm_datatypemembertree rows and the scenario entries of eb_businessmodel rows; when there
     * are no business-model rows only the first source is returned.
     */
    private Set<Long> getQutoIds(){
        Set<Long> quotIds = new HashSet<>();
        QFilter modelQf = new QFilter("model", "=", getModelId());
        DynamicObjectCollection bizModel = QueryServiceHelper.query("epm_datatypemembertree", "bizmodel", modelQf.toArray());
        for(DynamicObject dynamicObject : bizModel){
            quotIds.add(dynamicObject.getLong("bizmodel"));
        }

        // 业务数据模型中引用的应用场景
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_businessmodel", "scenarioentry.appscenario", new QFilter[]{modelQf});
        if(dynamicObjects.size() == 0){
            return quotIds;
        }
        for(DynamicObject dynamicObject : dynamicObjects){
            quotIds.add(dynamicObject.getLong("scenarioentry.appscenario"));
        }



        return quotIds;
    }

    /**
     * A null or empty id opens the form in ADDNEW status; a non-empty id opens it in EDIT status
     * with that primary key, also passed as the "id" custom param. The cached model is passed as a
     * custom param either way, and the close callback id triggers a list refresh.
     */
    private void openAddPage(String id) {
        // 构建应用场景页面参数
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_applicationscenario");
        showParameter.setCustomParam(MODEL, getPageCache().get(MODEL));
        final CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CLOSECALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("应用场景","AppScenarioListPlugin_10","epm-eb-formplugin",new Object[0]));
        if (StringUtils.isNotEmpty(id)) {
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("id", id);
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
        }
        this.getView().showForm(showParameter);
    }

    @Override
    public Long getModelId() {
        // Fills the cache lazily from the model field when it is empty, and returns 0 when the
        // field is empty too.
        String modelId = this.getPageCache().get(MODEL);
        if (StringUtils.isEmpty(modelId)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            if (model == null) {
                return 0L;
            }
            modelId = model.getString("id");
            getPageCache().put(MODEL, modelId);
        }
        return Long.valueOf(modelId);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Only the add/edit form's close refreshes the list; other callbacks go to the parent
        // alone.
        if (ADD_CLOSECALLBACK.equals(key)) {
            refreshBillList();
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The model picker keeps any filters already set on the field and adds ModelUtil's model
        // filters for this view, then NewF7Utils adjusts the picker's row selection.
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            if (getControl("model") != null) {
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) getControl(MODEL)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>();
                }
                qFilterList.addAll(ModelUtil.getModelFilter(getView()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));

                NewF7Utils.dealSelectRows(showParameter, e);
            }

        }
    }
}
