/*
 * Runs a list page of dimension mapping records of entity bgm_targetschemedimmapper, limited to
 * one model whose id is kept in the page cache under KEY_MODEL_ID, with the model field as
 * fallback. The setFilter hook limits the rows to that model, and each row refresh also saves the
 * total row count in the page cache. The toolbar add button opens a new record form, and edit or a
 * hyperlink opens an existing one marked with whether target scheme records refer to it. Delete
 * asks for confirmation, then removes only records whose usestatus is false and clears the mapping
 * cache. Closing an add or edit form refreshes the list.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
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
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Keeps no instance fields of its own: the model id, source business model id and list count all
 * live in the page cache, so they persist between requests of the same page.
 */
public class TargetSchemeDimMapperListPlugin extends AbstractFormPlugin implements ClickListener, ListRowClickListener,
        BeforeF7SelectListener, BasedataFuzzySearchListener {


    /**
     * Toolbar item keys; ADD_NEW and MODIFY are reused as close callback action ids, which
     * closedCallBack checks to decide on a refresh.
     */
    private static final String ADD_NEW = "tblnew";
    private static final String MODIFY = "tblmod";
    private static final String DEL = "tbldel";
    private static final String REFRESH = "tblrefresh";
    /**
     * 源业务模型ID缓存键
     */
    private static final String KEY_SCR_BUSMODEL_ID = "KEY_SCR_BUSMODEL_ID";

    /**
     * Confirm box callback id shared by both delete prompts; YES is compared with the box's result
     * value, so any other answer leaves the data untouched.
     */
    private static final String DEL_CALLBACK = "del";
    private static final String YES = "Yes";

    /**
     * 初始化事件
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = getControl("billlistap");
        // Every list hook is attached to the billlistap control; the hyperlink and row click
        // handlers are this plugin's own overrides.
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        billList.addListRowClickListener(this);
        // 超链接事件
        billList.addHyperClickListener(this);
        billList.addListRowSortListeners(this::listRowSort);
        billList.addSetFilterListener(this::setFilter);
    }

    private void setFilter(SetFilterEvent e) {
        // getModelId yields 0 when no model is known, so the list is then filtered on model = 0
        // rather than left unfiltered.
        QFilter filter = new QFilter("model", "=", this.getModelId());
        e.getQFilters().add(filter);
    }

    /**
     * 列表排序后刷新数据
     */
    private void listRowSort(ListRowSortEvent listRowSortEvent) {
        // Only the billlistap list triggers a refresh, which also clears the current selection.
        BillList billList = (BillList) listRowSortEvent.getSource();
        String key = billList.getKey();
        if ("billlistap".equals(key)) {
            this.refreshData();
        }
    }

    private void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider wraps the standard one so the total count is computed per page fetch and
        // cached under listCount, letting getRealCount answer from the cache instead of querying
        // again.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                int billDataCount = getBillDataCount();
                DynamicObjectCollection pageData = super.getData(start, limit);
                // Runs after super.getData so the count from getBillDataCount replaces whatever
                // count the standard query left in the result.
                getQueryResult().setDataCount(billDataCount);
                setCountCache("listCount", billDataCount);

                return pageData;
            }

            @Override
            public int getRealCount() {
                // Returns -1 until getData has run at least once on this page.
                return getCountCache("listCount");
            }
        });
    }

    private int getCountCache(String key) {
        String count = getPageCache().get(key);
        // An absent or empty entry maps to -1, the same sentinel setCountCache turns into null.
        if (StringUtils.isEmpty(count)) {
            return -1;
        } else {
            return Integer.parseInt(count);
        }
    }

    private void setCountCache(String key, int count) {
        String countCache = null;
        // -1 is stored as null so it reads back as -1; e.g. a count of 25 is saved as "25" and
        // parsed back to 25.
        if (count != -1) {
            countCache = String.valueOf(count);
        }
        getPageCache().put(key, countCache);
    }

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The model field gets the F7 filter hook; toolbar clicks on toolbarap are routed to
        // itemClick.
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);
        addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormDataModel formDataModel = (FormDataModel) e.getSource();
        // Model handling only runs when the form's data model defines a model property.
        Object modelProp = formDataModel.getProperty("model");

        if (modelProp != null){
            Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            // Without a model id from the caller the method stops here, so the source business
            // model id is not cached and the list is not refreshed.
            if(!IDUtils.isNotNull(modelId)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimMemberMappingListPlugin_32", "epm-eb-formplugin", new Object[0]));
                return;
            }
            this.getModel().setValue("model", modelId);
            getPageCache().put("KEY_MODEL_ID", modelId.toString());
        }

        // Expects the caller to pass KEY_SCR_BUSMODEL_ID; its string form is cached so the add
        // action can forward it.
        getPageCache().put(KEY_SCR_BUSMODEL_ID,
                this.getView().getFormShowParameter().getCustomParam(KEY_SCR_BUSMODEL_ID).toString());

        this.refreshData();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case ADD_NEW:
                // 0 means neither the page cache nor the model field holds a model.
                long modelId = this.getModelId();
                if (modelId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系",
                            "TargetSchemeDimMapperListPlugin_0",
                            "epm-eb-formplugin", new Object[]{}));
                    return;
                }
                Map<String, Object> params = new HashMap<>(16);
                params.put("KEY_MODEL_ID", modelId);
                // Forwards the cached source business model id as a string; it is null once
                // propertyChanged has removed it after a model switch.
                params.put("KEY_SCR_BUSMODEL_ID", getPageCache().get(KEY_SCR_BUSMODEL_ID));
                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId("bgm_targetschemedimmapper");
                parameter.setCustomParams(params);
                parameter.setCaption(ResManager.loadKDString("维度承接映射新增", "TargetSchemeDimMapperListPlugin_1", "epm-eb-formplugin", new Object[0]));
                parameter.setBillStatus(BillOperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The ADD_NEW action id makes closedCallBack refresh the list when the new form
                // closes.
                CloseCallBack closeCallBack = new CloseCallBack(this, ADD_NEW);
                parameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameter);
                // 记录操作日志
                this.writeLog(ResManager.loadKDString("新增", "TargetSchemeDimMapperListPlugin_9", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadKDString("新增成功", "TargetSchemeDimMapperListPlugin_10", "epm-eb-formplugin", new Object[0]));
                break;

            case MODIFY:
                // 验证是否选择一条记录
                BillList bl = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection sRows = bl.getSelectedRows();
                // Edit needs exactly one selected row; zero or several rows only show a tip.
                if (sRows.size() != 1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择一条记录进行修改",
                                    "TargetSchemeDimMapperListPlugin_2", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // 使用开放参数方式启动修改维度承接映射表单
                Object pkId = ((BillList) this.getView().getControl("billlistap")).getSelectedRows().get(0).getPrimaryKeyValue();
                modify(pkId);
                this.writeLog(ResManager.loadKDString("修改", "TargetSchemeDimMapperListPlugin_11", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadKDString("修改成功", "TargetSchemeDimMapperListPlugin_12", "epm-eb-formplugin", new Object[0]));
                break;
            case DEL:
                //先校验
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Delete needs at least one row; the scheme usage check below looks only at the
                // first selected row, while delMapping processes every selected row.
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择删除的数据", "TargetSchemeDimMapperListPlugin_4", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                long primaryKeyValue = (Long) selectedRows.get(0).getPrimaryKeyValue();

                List<String> schemeNameList = this.checkTargetSchemeRecord(primaryKeyValue);
                // Both prompts use DEL_CALLBACK, so the deletion path is the same whether or not
                // schemes were found; only the wording differs.
                if (CollectionUtils.isNotEmpty(schemeNameList)) {
                    String schemeNameStr = String.join(",", schemeNameList);
                    this.getView().showConfirm(ResManager
                                    .loadResFormat("系统检测到有目标下达方案：%1，使用了该维度承接映射的目标测算和承接业务模型组合，删除可能会影响相关目标分解功能，请核查后，选择“是”则删除",
                                            "TargetSchemeDimMapperListPlugin_7", "epm-eb-formplugin",new Object[]{schemeNameStr}),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(DEL_CALLBACK));
                }else {
                    this.getView().showConfirm(
                            ResManager.loadKDString("是否删除选择的数据？", "TargetSchemeDimMapperListPlugin_5", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(DEL_CALLBACK));
                }
                break;
            case REFRESH:
                refreshData();
                break;
            default:
                break;
        }
    }

    /**
     * 校验目标下达方案是否使用了该映射
     */
    private List<String> checkTargetSchemeRecord(long primaryKeyValue) {
        // Loads the mapping to read its source (scrbussmodel) and target (tarbussmodel) business
        // model ids.
        DynamicObject dimMapper = BusinessDataServiceHelper.loadSingle(Long.valueOf(primaryKeyValue),
                "bgm_targetschemedimmapper");
        DynamicObject scrBussModel = dimMapper.getDynamicObject("scrbussmodel");
        long scrBussModelId = scrBussModel.getLong("id");
        DynamicObject tarBussModel = dimMapper.getDynamicObject("tarbussmodel");
        long tarBussModelId = tarBussModel.getLong("id");
        // A record matches when it belongs to the current model, its scheme's bizctrl is the
        // mapping's source model and its own bizctrl is the target model.
        QFilter model = new QFilter("model", "=", getModelId());
        QFilter businessModel = new QFilter("targetscheme.bizctrl", "=", scrBussModelId);
        QFilter bizCtrl = new QFilter("bizctrl", "=", tarBussModelId);
        String selectFields = "targetscheme.name" + "," + "desc";
        DynamicObjectCollection records = QueryServiceHelper.query("bgm_targetschemerecord", selectFields,
                new QFilter[]{model, businessModel, bizCtrl});
        // One name per matching record, so a scheme with several matching records appears more
        // than once.
        return records.stream().map(e -> e.getString("targetscheme.name"))
                .collect(Collectors.toList());
    }


    /**
     * F7选择前事件，过滤体系
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Only the model field is filtered; other F7 fields keep their default lists.
        if ("model".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
            // Starts a new list when the control has no filters, then appends the model filters
            // from ModelUtil for this view.
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * 属性变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Compared case-insensitively, so any casing of the property name triggers the model
        // handling.
        if ("MODEL".equalsIgnoreCase(propName)) {
            Object obj = this.getModel().getValue("model");
            // Clearing the cache makes getModelId fall back to the model field, which is now
            // empty, giving 0.
            if (obj == null) {
                getPageCache().put("KEY_MODEL_ID", null);
            }
            // A newly chosen model replaces the cached id and drops the source business model id,
            // which belonged to the previous model.
            if (obj instanceof DynamicObject) {
                long modelId = ((DynamicObject) obj).getLong("id");
                getPageCache().put("KEY_MODEL_ID", Long.toString(modelId));
                getPageCache().remove(KEY_SCR_BUSMODEL_ID);      //切换体系时清除源业务模型缓存
            }
            this.refreshData();
        }
    }

    // 刷新方法
    protected void refreshData() {
        // Selection is cleared before reloading so edit and delete never act on rows that are no
        // longer shown.
        BillList billList = this.getControl("billlistap");
        billList.getSelectedRows().clear();
        billList.clearSelection();
        billList.refreshData();
    }

    /**
     * 取模型id
     */
    @Override
    public Long getModelId() {
        // Resolution order: cached KEY_MODEL_ID first, then the model field's id, otherwise 0.
        long modelId = 0L;
        String modelIdStr = this.getPageCache().get("KEY_MODEL_ID");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(modelIdStr)) {
            modelId = Long.parseLong(modelIdStr);
        } else if (this.getModel().getProperty("model") != null) {
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if (model != null) {
                modelId = model.getLong("id");
            }
        }
        return modelId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        // 新增修改关闭刷新
        if (ADD_NEW.equals(key) || MODIFY.equals(key)) {
            this.refreshData();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Deletion runs only for the delete prompt answered with Yes.
        if (DEL_CALLBACK.equals(callBackId) && YES.equals(evt.getResultValue())) {
            this.delMapping();
        }
    }

    /**
     * 删除映射
     */
    private void delMapping() {
        // mappingIds and delete hold the same ids: delete as plain objects for
        // DeleteServiceHelper, mappingIds as longs for the cache clear.
        Set<Long> mappingIds = new HashSet<>(16);

        Set<Object> delete = new HashSet<>(16);
        Set<Long> queryId = new HashSet<>(16);
        List<String> noDelNumber = new ArrayList<>(16);
        List<String> delNumber = new ArrayList<>(16);
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // This blank object is used only for its entity type when calling DeleteServiceHelper.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bgm_targetschemedimmapper");
        for (Object primaryKeyValue : primaryKeyValues) {
            queryId.add((Long) primaryKeyValue);
        }

        // Re-reads the selected records so the enabled check uses stored usestatus values;
        // try-with-resources closes the DataSet.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bgm_targetschemedimmapper",
                "id,model,number,usestatus", new QFilter[]{new QFilter("id", "in", queryId)}, null)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    // Enabled records are kept; e.g. selecting A (enabled) and B (disabled)
                    // deletes only B and reports A's number as not deleted.
                    if (row.getBoolean("usestatus")) {
                        noDelNumber.add(row.getString("number"));
                    } else {
                        delete.add(row.get("id"));
                        mappingIds.add(row.getLong("id"));
                        delNumber.add(row.getString("number"));
                    }
                }
            }
        }

        // The failure and success branches are independent, so a mixed selection shows and logs
        // both.
        if (noDelNumber.size() != 0) {
            String message = ResManager.loadKDString("启用状态的维度承接映射不能删除", "TargetSchemeDimMapperListPlugin_6", "epm-eb-formplugin", new Object[]{});
            this.getView().showTipNotification(message, 5000);
            this.writeLog(ResManager.loadKDString("删除", "TargetSchemeDimMapperListPlugin_13", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadResFormat("编号%1，删除失败，%2", "TargetSchemeDimMapperListPlugin_15", "epm-eb-formplugin"
                            , new Object[]{org.apache.commons.lang3.StringUtils.join(noDelNumber, ","), message}));
        }
        if (delete.size() != 0) {
            // The mapping cache is cleared only for ids that were actually deleted.
            DeleteServiceHelper.delete(dynamicObject.getDataEntityType(), delete.toArray());
            BgMemMappingServiceHelper.clearCacheByMapping(mappingIds);
            String message = ResManager.loadKDString("删除成功", "TargetSchemeDimMapperListPlugin_8", "epm-eb-formplugin"
            ,new Object[]{});
            this.getView().showSuccessNotification(message);
            this.writeLog(ResManager.loadKDString("删除", "TargetSchemeDimMapperListPlugin_13", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadResFormat("编号%1，删除成功", "TargetSchemeDimMapperListPlugin_14", "epm-eb-formplugin"
                            , new Object[]{org.apache.commons.lang3.StringUtils.join(delNumber, ",")}));
        }
        // Refreshes even when nothing was deleted, which also drops the selection.
        refreshData();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        // The clicked record is taken as the last entry of the selection.
        BillList bl = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection sRows = bl.getSelectedRows();

        // 使用开放参数方式启动修改维度承接映射表单
        Object pkId = ((BillList) this.getView().getControl("billlistap")).getSelectedRows().get(sRows.size() - 1).getPrimaryKeyValue();
        modify(pkId);
    }

    /**
     * 修改
     */
    private void modify(Object pkId) {
        // The key must be a Long. quoteFlag tells the edit form whether target scheme records
        // refer to this mapping: "1" if any exist, otherwise "0".
        long primaryKeyValue = (Long) pkId;
        List<String> schemeNameList = this.checkTargetSchemeRecord(primaryKeyValue);
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "bgm_targetschemedimmapper");
        openParameter.put("pkId", String.valueOf(pkId));
        openParameter.put("KEY_MODEL_ID", this.getModelId());

        if (CollectionUtils.isNotEmpty(schemeNameList)) {
            openParameter.put("quoteFlag", "1");
        }else {
            openParameter.put("quoteFlag", "0");
        }
        // Builds the show parameter from the map, with formId and pkId naming the record to open
        // in edit state.
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, MODIFY));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 基础资料模糊查询事件
     */
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        // 改写模糊查询结果
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }
}
