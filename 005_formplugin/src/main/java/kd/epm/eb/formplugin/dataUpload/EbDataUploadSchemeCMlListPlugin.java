/*
 * Manages the list of inter-model data upload schemes ("eb_modelupload"), scoped to one source
 * model chosen through the filter panel. The page cache links the stages: afterCreateNewData
 * leaves a model id for filterContainerInit, which builds the model combo and sets a default.
 * filterContainerInit or the search click then stores the active id under MODEL, and getModelId
 * reads it back for every later action. Toolbar buttons dispatch to add, guarded delete,
 * single-row copy with a unique copied number, upload launch and log viewing. Deletion is
 * two-step: the button narrows the selection and asks for confirmation, and confirmCallBack
 * deletes whatever is still selected.
 */
package kd.epm.eb.formplugin.dataUpload;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

public class EbDataUploadSchemeCMlListPlugin  extends AbstractListPlugin {
    //userSelect
    private static final String MODEL_SELECT_CACHE = "userSelectModel";
    /**
     * Page-cache key for the active source model id, and also the filter field prefix
     * ("srcmodel.name") used to locate the model combo column.
     */
    private static final String MODEL = "srcmodel";

    @Override
    public void afterCreateNewData(EventObject e) {
        // A null id means no model can be resolved, and the page cannot work without one, so
        // creation is aborted with a business exception.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "", Boolean.FALSE);
        if (modelId == null) {
            throw new KDBizException(ResManager.loadKDString("\u4e0d\u5b58\u5728\u4efb\u4f55\u4f53\u7cfb\uff0c\u8bf7\u5148\u65b0\u589e\u4f53\u7cfb\u3002",
                    "EbDataUploadSchemeListPlugin_0", "epm-eb-formplugin",new Object[0]));
        }
        // Hands the id to filterContainerInit through the page cache. When IDUtils.isNull treats
        // the id as empty, the entry is cleared instead, and the filter setup is then skipped.
        getPageCache().put(MODEL_SELECT_CACHE,modelId.toString());
        if(IDUtils.isNull(modelId)){
            getPageCache().put(MODEL_SELECT_CACHE,null);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The cached value is read once and then cleared, so a later re-initialisation of the
        // filter container leaves the combo and default as they are.
        String modelid = getPageCache().get(MODEL_SELECT_CACHE);
        if (modelid == null ) {
            return;
        }
        getPageCache().put(MODEL_SELECT_CACHE, null);
        // 初始化过滤控件的适用体系
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Requires a common filter column named "srcmodel.name"; if none exists, Optional.get
        // throws NoSuchElementException.
        CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumns.stream().filter(c -> c.getFieldName().equals(MODEL + ".name")).findFirst().get();
        List<QFilter> modelQFilters = new ArrayList<>(16);
        modelQFilters.addAll(ModelUtil.getModelFilter(getView()));
        // Loads only the models that ModelUtil.getModelFilter allows for this view, so the combo
        // offers the same set that the F7 lookup in filterContainerBeforeF7Select offers.
        DynamicObject[] load = BusinessDataServiceHelper.load("epm_model", "id,name", modelQFilters.toArray(new QFilter[0]), null);
        filterColumn.getComboItems().clear();
        List<ComboItem> comboItems = new ArrayList<>(16);
        for(DynamicObject dynamicObject : load) {
            Object id = dynamicObject.get("id");
            if (id != null) {
                String name = dynamicObject.getLocaleString("name").getLocaleValue();
                if(name == null){
                    // Rows without a localized name still get a visible label, e.g. id 123 becomes
                    // "id:123".
                    name = "id:" + id;
                }
                ComboItem comboItem = new ComboItem(new LocaleString(name), String.valueOf(id));
                comboItems.add(comboItem);
            }
        }
        // 设置可选值
        filterColumn.setComboItems(comboItems);
        // The cached id becomes the default only if the model cache has it and it is also one of
        // the permitted combo values; otherwise noModel picks a fallback.
        if (isExistModel(modelid)) {
            long count = comboItems.stream().filter(model -> model !=null && modelid.equals(model.getValue())).count();
            if (count == 0) {
                noModel(filterColumn, comboItems);
            } else {
                filterColumn.setDefaultValue(modelid);
                // Only this branch stores MODEL here; after a fallback, getModelId keeps throwing
                // until a search click stores an id.
                getPageCache().put(MODEL, modelid);
            }
        } else {
            noModel(filterColumn, comboItems);
        }

    }

    private void noModel(CommonFilterColumn filterColumn, List<ComboItem> comboItems){
        // Falls back to the first permitted model, or to "0" when the list is null or empty, e.g.
        // an empty list gives default "0" plus a localized tip.
        String value = comboItems!=null && comboItems.size()>0 ?comboItems.get(0).getValue() : "0";
        filterColumn.setDefaultValue(value);
        if( "0".equals(value) ){
            getView().showTipNotification(ResManager.loadKDString( "\u4e0d\u5b58\u5728\u4efb\u4f55\u4f53\u7cfb\uff0c\u8bf7\u5148\u65b0\u589e\u4f53\u7cfb\u3002",
                    "EbDataUploadSchemeListPlugin_0", "epm-eb-formplugin",new Object[0]));
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args){
        super.filterContainerBeforeF7Select(args);
        // 设置适用体系控件可用体系
        if("srcmodel.id".equals(args.getFieldName()) ) {
            args.setCustomQFilters(ModelUtil.getModelFilter(getView()));
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args){
        super.filterContainerAfterSearchClick(args);
        // 解析控件中的过滤条件
        QFilter qFilter = args.getQFilter("srcmodel.id");
        // Starts at 0 so that, with no model filter present, the IDUtils.isNull checks below
        // decide the outcome.
        Long modelId = 0L;
        if(qFilter!=null){
            modelId = IDUtils.toLong(qFilter.getValue());
        }
        // When the filter carries no model but exactly one main-org id is selected in the search
        // event, that id is taken as the model.
        if(IDUtils.isNull(modelId) && args.getSearchClickEvent().getSelectMainOrgIds().size() == 1){
            modelId = args.getSearchClickEvent().getSelectMainOrgIds().get(0);
        }
        if(IDUtils.isNull(modelId)){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb\u3002",
                    "EbDataUploadSchemeListPlugin_3", "epm-eb-formplugin",new Object[0]));
        } else {
            // Persists the choice as the user's model selection, then caches it so addNew,
            // opLogList and the admin-mode checks use this model.
            UserSelectUtil.saveUserSelectWhenModelChange(getView(),modelId);
            //设置pagecache供新增方案使用
             getPageCache().put(MODEL, modelId.toString());
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 如果包含过滤体系的过滤条件，则不处理，
        boolean hasModel = false;
        List<QFilter> filters = e.getMergeQFilters();
        // Null entries in the merged filters are skipped; the first filter whose property is
        // exactly "srcmodel" ends the scan.
        for(QFilter filter:filters){
            if(filter==null){
                continue;
            }
            if(filter.getProperty().equals("srcmodel")){
                hasModel = true;
                break;
            }
        }
        // Without a model condition, the list is restricted to srcmodel = 0 instead of showing
        // schemes from every model.
        if(!hasModel){
            // 如果没有存在过滤条件，过滤条件传递错误的体系id
            e.getQFilters ().add(new QFilter("srcmodel", "=", 0L));
        }

        // 按照修改日期倒序
        e.setOrderBy ("modifydate desc");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Keys not listed fall to the default branch and are left to the superclass handling
        // already run above.
        switch (key) {
            case "btn_add":
                this.addNew();
                break;
            case "btn_delete":
                this.befroeDelete(key);
                break;
            case "btn_copy":
                this.batchCopy();
                break;
            case "btn_dataupload":
                this.dataTransMission(key);
                break;
            case "btn_uploadlogs":
                this.opLogList();
                break;
            case "btn_refresh":
                this.refresh();
                break;
            default:break;

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId){
            // A close of the new-scheme tab opened by addNew reloads the list so the saved scheme
            // appears; every other callback id, including "btn_dataupload" and "log_close",
            // changes nothing here.
            case "addNewCloseCallBack":{
               this.refresh();
            }
            default:
                break;
        }
    }

    /**
     * 弹出确认提示之后调用的方法
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        // Only the "btn_delete" confirmation raised by befroeDelete with a Yes answer deletes; No
        // or any other callback leaves data untouched.
        if("btn_delete".equals(callBackId) && MessageBoxResult.Yes == result){
            BillList billlist = this.getControl("billlistap");
            // Reads the current selection rather than the original one, because befroeDelete may
            // have reselected only the schemes without upload logs.
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            List<Object> ids = new ArrayList<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                ids.add(selectedRow.getPrimaryKeyValue());
            }
            DeleteServiceHelper.delete("eb_modelupload", new QFilter[]{
                    new QFilter("id", QCP.in, ids)
            });
           this.writeLog(ResManager.loadKDString("\u5220\u9664\u4f53\u7cfb\u95f4\u4e0a\u4f20\u65b9\u6848","EbDataUploadSchemeCMlListPlugin_0", "epm-eb-formplugin",new Object[0]),
                   ResManager.loadResFormat("\u5220\u9664%1\u6761\u6570\u636e", "EbDataUploadSchemeCMlListPlugin_1", "epm-eb-formplugin",new Object[]{ids.size()}));

            //刷新列表
           this.refresh();
           this.writeLog(ResManager.loadKDString("\u5220\u9664","AbstractMultiReportPlugin_65","epm-eb-budget"),
                   ResManager.loadKDString("\u4f53\u7cfb\u95f4\u6570\u636e\u4e0a\u4f20\u65b9\u6848\u5220\u9664\u6210\u529f","AbstractMultiReportPlugin_65","epm-eb-budget"));
            this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f",
                    "EbDataUploadSchemeCMlListPlugin_3", "epm-eb-formplugin",new Object[0]));
        }
    }


    /**
     * 工具栏 新增操作
     */
    private void addNew() {
        // Throws when no model is cached, so the form is never opened without a source model.
        Long modelId = this.getModelId();
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("eb_modelupload");
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.setCaption(ResManager.loadKDString("\u4f53\u7cfb\u95f4\u6570\u636e\u4e0a\u4f20\u65b9\u6848",
                "EbDataUploadSchemeCMlListPlugin_4", "epm-eb-formplugin",new Object[0]));
        baseShowParameter.getOpenStyle ().setShowType (ShowType.MainNewTabPage);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this,"addNewCloseCallBack"));
        // The new scheme form receives the active model id as the "srcmodel" custom parameter, in
        // string form.
        baseShowParameter.setCustomParam("srcmodel",String.valueOf(modelId));
        this.getView().showForm(baseShowParameter);
    }

    /**
     *  工具栏 删除 操作
     */
    private void befroeDelete(String key) {
        BillList billlist = this. getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u8981\u5220\u9664\u7684\u6570\u636e",
                    "EbDataUploadSchemeCMlListPlugin_5", "epm-eb-formplugin",new Object[0]));
            return;
        }
        // 是否执行过上传，执行过，那么过滤掉
        List<Object> ids = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            ids.add(selectedRow.getPrimaryKeyValue());
        }
        QFilter qFilter = new QFilter("modelupload", QCP.in, ids);
        // Any log row that references a selected scheme marks that scheme as already uploaded.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_modelupload_log", "modelupload", new QFilter[]{qFilter});
        if (load != null && load.length != 0) {
            for (DynamicObject object : load) {
                // Drops each logged scheme id from the candidate list; an id referenced by several
                // logs is removed once per log row.
                ids.remove(object.get("modelupload.id"));
            }
            // Selection is cleared and rebuilt so that confirmCallBack, which reads the selection
            // again, deletes only the remaining schemes.
            billlist.clearSelection();
            if (ids.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u62e9\u7684\u65b9\u6848\u5df2\u7ecf\u5b58\u5728\u4e0a\u4f20\u8bb0\u5f55\uff0c\u4e0d\u80fd\u5220\u9664",
                        "EbDataUploadSchemeCMlListPlugin_7", "epm-eb-formplugin",new Object[0]));
                return;
            } else {
                // Maps the surviving ids back to their row keys, e.g. selecting rows 0,1,2 where
                // row 1 has logs reselects rows 0 and 2.
                int[] intRows = selectedRows.stream().filter(s -> ids.contains(s.getPrimaryKeyValue())).mapToInt(s -> s.getRowKey()).toArray();
                    billlist.selectRows(intRows);
                    // The callback id is the button key "btn_delete", which is what
                    // confirmCallBack matches on.
                    this.getView().showConfirm(ResManager.loadKDString("\u5df2\u7ecf\u8fc7\u6ee4\u5b58\u5728\u4e0a\u4f20\u6570\u636e\u7684\u65b9\u6848,\u662f\u5426\u5220\u9664\u5269\u4f59\u65b9\u6848\uff1f",
                    "EbDataUploadSchemeCMlListPlugin_8", "epm-eb-formplugin",new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
                return;
            }
        } else {
            this.getView().showConfirm(ResManager.loadKDString("\u662f\u5426\u5220\u9664\u6240\u9009\u62e9\u7684\u65b9\u6848\uff1f",
                    "EbDataUploadSchemeCMlListPlugin_6", "epm-eb-formplugin",new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(key));
            return;
        }
    }

    /**
     *  工具栏 复制操作
     */
    private void batchCopy() {
        BillList billlist =  this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // Copy works on exactly one selected row; zero or several selected rows only produce a
        // tip.
        if (selectedRows == null || selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u4e2d\u4e00\u6761\u8981\u590d\u5236\u7684\u6570\u636e",
                    "EbDataUploadSchemeCMlListPlugin_9", "epm-eb-formplugin",new Object[0]));
            return;
        }
        List<Object> ids = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            ids.add(selectedRow.getPrimaryKeyValue());
        }
        // Loads the full scheme by primary key using the dynamic type of getBizEntityNumber, so
        // every property of the entity is copied, not just the list columns.
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(),
                BusinessDataServiceHelper.newDynamicObject(getBizEntityNumber()).getDynamicObjectType() );
        // An empty result means the row was deleted elsewhere; the list is reloaded so the stale
        // row disappears.
        if (load == null || load.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u6570\u636e\u5df2\u7ecf\u4e0d\u5b58\u5728",
                    "EbDataUploadSchemeCMlListPlugin_10", "epm-eb-formplugin",new Object[0]));
            this.refresh();
            return;
        }
        List<DynamicObject> copyDynamicObjects = new ArrayList<>(load.length);
        // One timestamp and user id are shared by every clone made in this call.
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        for (DynamicObject object : load) {
            copyDynamicObjects.add(clonObject(object, now, userId));
        }

        // Copies are saved before the refresh so the list reload shows them.
        SaveServiceHelper.save(copyDynamicObjects.toArray(new DynamicObject[0]));
        this.refresh();
       this.writeLog(ResManager.loadKDString("\u590d\u5236\u65b9\u6848","EbDataUploadSchemeCMlListPlugin_11", "epm-eb-formplugin",new Object[0]),
               ResManager.loadResFormat("\u590d\u5236%1\u6761\u6570\u636e","EbDataUploadSchemeCMlListPlugin_12", "epm-eb-formplugin",new Object[]{copyDynamicObjects.size()}));
}

    /**
     * 获取 数据标识
     * @return
     */
    @Override
    public String getBizEntityNumber() {
        return "eb_modelupload";
    }

    /**
     * 工具栏 上传方案 执行操作
     */
    private void dataTransMission(String key) {
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // An upload runs for exactly one scheme at a time.
        if (selectedRows == null || selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u4e2d\u4e00\u6761\u6570\u636e",
                    "EbDataUploadSchemeCMlListPlugin_13", "epm-eb-formplugin",new Object[0]));
            return;
        }
        String schemeId = selectedRows.get(0).getPrimaryKeyValue().toString();
        // Reads the current status from the database rather than the list row, so a scheme
        // disabled after the list loaded is still caught.
        DynamicObject query = QueryServiceHelper.queryOne("eb_modelupload", "status",
                new QFilter[]{new QFilter("id","=",IDUtils.toLong(schemeId)) } );
        if(!query.getBoolean("status")){
            this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u65b9\u6848\u5df2\u7ecf\u88ab\u7981\u7528\uff0c\u4e0d\u80fd\u4e0a\u4f20",
                    "EbDataUploadSchemeCMlListPlugin_14", "epm-eb-formplugin",new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_datatransmission");
        formShowParameter.getOpenStyle ().setShowType (ShowType.Modal);
        // The close callback id is the button key; closedCallBack has no case for it, so closing
        // the upload dialog does not refresh the list.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCustomParam("schemeid", schemeId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 工具栏 上传日志 执行操作
     */
    private void opLogList(){
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle ().setShowType (ShowType.MainNewTabPage);
        lsp.setStatus(OperationStatus.VIEW);//视图模式展示
        // Shows only the logs whose scheme's source model equals the active model; getModelId
        // throws if none is cached.
        lsp.getListFilterParameter().getQFilters().add(new QFilter("modelupload.srcmodel", QCP.equals,  this.getModelId()));//根据模型过滤
        lsp.setBillFormId("eb_modelupload_log");//页面标识
        // Page id is form id + model id + "_" + this view's page id, e.g. "eb_modelupload_log" + 5
        // + "_" + page id, so reopening for the same model from this view targets the same tab
        // instead of creating another.
        lsp.setPageId(lsp.getBillFormId() + this.getModelId()+ "_" + this.getView().getPageId());//页面标识，防止多页签创建
        lsp.setCloseCallBack(new CloseCallBack(this,"log_close"));//绑定回调事件
        this.getView().showForm(lsp);
    }

    /**
     * Shared reload used after add, delete, copy and the toolbar refresh button.
     */
    private void refresh() {
        BillList billlist =  this.getControl("billlistap");
        // Selection is cleared first so row keys from before the reload are not left selected.
        billlist.clearSelection();
        billlist.setOrderBy ("modifydate desc");
        billlist.refresh();
    }

    private boolean isExistModel(String modelId){
        // The id comes from a Long's toString in the page cache, so parseLong is expected to
        // succeed; a model counts as existing only when the cache helper and its model object are
        // both non-null.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(Long.parseLong(modelId));
        if(orCreate == null){
            return Boolean.FALSE;
        }
        Model model = orCreate.getModelobj();
        if (model == null){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 复制单据，浅复制 多行可以有别名
     * @param formObject 旧单据
     * @param now 当前时间
     * @param userId 用户id
     * @return
     */
    private DynamicObject clonObject(DynamicObject formObject, Date now, Long userId) {
        // A fresh object of the scheme entity receives the copied values; the new id, the audit
        // fields and the number are then overwritten so the clone is saved as a separate record.
        DynamicObject toObject = BusinessDataServiceHelper.newDynamicObject(getBizEntityNumber());
        // 浅复制
        DynamicObjectUtils.copy(formObject, toObject);
        // 替换id
        toObject.set("id", DBServiceHelper.genGlobalLongId());
        toObject.set("modifier", userId);
        toObject.set("modifydate", now);
        toObject.set("creater", userId);
        toObject.set("createdate", now);
        // 生成新的标识
        toObject.set("number",  getOnlyNumber(formObject));
        return toObject;
    }

    /**
     * 拼接 复制后的方案编码
     * @param formObject 复制原来的
     * @return
     */
    private String getOnlyNumber(DynamicObject formObject) {
        // Base for the copy number, e.g. source "S01" gives "S01.copy".
        String number = formObject.getString("number") + ".copy";
        List<QFilter> qFilters = new ArrayList<>(6);
        // Numbering is counted only among schemes with the same source model, source business,
        // target model and target business as the original.
        qFilters.add(new QFilter("srcmodel", QCP.equals, formObject.getLong("srcmodel.id")));
        qFilters.add(new QFilter("srcbiz", QCP.equals, formObject.getLong("srcbiz.id")));
        qFilters.add(new QFilter("tarmodel", QCP.equals, formObject.getLong("tarmodel.id")));
        qFilters.add(new QFilter("tarbiz", QCP.equals, formObject.getLong("tarbiz.id")));
        // 避免类似xxxx.copy.copy，在后面连续复制的时候可以增加排序
        QFilter qFilter = new QFilter("number", QCP.like, number + "%");
         qFilter.and("number", QCP.not_like, number + "%.copy%");
        qFilters.add(qFilter);
        // Takes the single most recently created match, and its suffix drives the next number.
        DynamicObjectCollection objects = QueryServiceHelper.query("eb_modelupload", "number", qFilters.toArray(new QFilter[0]), "createdate desc", 1);
        if (objects.size() == 0) {
            // No earlier copy exists, so the first copy is "S01.copy".
            return number;
        }
        String oldNumber = objects.get(0).getString("number");
        // 全匹配 表示已复制过一次，后缀从1开始
        if (number.equals(oldNumber)) {
            // String concatenation, so "S01.copy" plus 1 gives "S01.copy1".
            return number + 1;
        }
        // Parses the text after the base, e.g. newest "S01.copy3" gives 3 + 1 and returns
        // "S01.copy4"; a non-integer suffix makes parseInt throw NumberFormatException.
        int num =Integer.parseInt(oldNumber.substring(number.length())) + 1;
        return number + num;
    }


    @Override
    public Long getModelId() {
        // Filled by filterContainerInit or filterContainerAfterSearchClick; null or empty means no
        // model has been chosen yet.
        String cache =  this.getPageCache().get(MODEL);
        if (StringUtils.isEmpty(cache)) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6e90\u4f53\u7cfb",
                    "EbDataUploadSchemeCMlListPlugin_15", "epm-eb-formplugin",new Object[0]));
        }
        return Long.valueOf(cache);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        //兼容管理模式，数据权限 需要根据modelId
        AdminModelUtil.checkAdminModeBeforeItemClick(evt,this.getModelId(),this.getView(), Sets.newHashSet("btn_close"));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        //兼容管理模式，数据权限 需要根据modelId
        if (AdminModelUtil.checkAdminModeNeedResult(this.getModelId(),this.getView())) {
            return;
        }
        super.hyperLinkClick(hyperLinkClickEvent);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        //兼容管理模式，数据权限 需要根据modelId
        if (AdminModelUtil.checkAdminModeNeedResult(this.getModelId(),this.getView())) {
            // Cancelling the event as well stops the list's own link navigation, which the bare
            // return in hyperLinkClick does not do.
            evt.setCancel(true);
            return;
        }
        super.billListHyperLinkClick(evt);
    }

}
