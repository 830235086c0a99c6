/*
 * Runs the list page for adjustment rules (bgm_adjustrule). filterContainerInit fills the model
 * filter combo from the models the view may see, caches that list in the page cache, and records
 * the chosen model id under KEY_MODEL_ID. filterContainerAfterSearchClick also updates that id,
 * and getModelId reads it for new-bill parameters, admin-mode checks and hyperlink handling. The
 * enable and disable toolbar buttons rewrite rulestate on the selected rules, save them and write
 * an operation log. Opening a rule for edit and deleting rules both call isAdjustRuleUsed, which
 * counts the adjust bills that point at the given rule ids.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 *
 * 调整规则列表插件
 */
public class AdjustRuleListPlugin extends AbstractListPlugin {

    /**
     * Operation type that beforeDoOperation checks, so that rules still referenced by adjust bills
     * cannot be deleted.
     */
    private static final String OP_TYPE_DELETE = "delete";

    private static final String BTN_DISABLE = "btn_disable";
    private static final String BTN_ENABLE = "btn_enable";
    /**
     * Page cache key for the Base64-serialized list of model ComboItems, so the model query runs
     * once per page; nothing here removes it.
     */
    private static final String MODEL_CACHE = "MODEL_CACHE";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick would not receive the enable and disable toolbar
        // buttons.
        addItemClickListeners("_toolbar_");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Only the common filter column bound to model.name is set up; if the page has none, the
        // method returns before touching the cache.
        List<FilterColumn> filterColumnList = commonFilterColumns.stream().
                filter(e -> "model.name".equals(e.getFieldName())).
                collect(Collectors.toList());
        if (CollectionUtils.isEmpty(filterColumnList)) {
            return;
        }

        CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumnList.get(0);
        //获取过滤器中缓存的体系筛选条件
        ControlFilters controlFilters = commonFilterColumn.getContext().getControlFilters();
        if (controlFilters != null){
            // The first value of a model.id control filter becomes the current model id, so a
            // model passed in from outside wins over the defaults chosen further down.
            List<Object> modelFilterList = controlFilters.getFilter("model.id");
            if (CollectionUtils.isNotEmpty(modelFilterList)){
                Object modelFilter = modelFilterList.get(0);
                String modelIdStr = modelFilter.toString();
                if (StringUtils.isNotEmpty(modelIdStr)){
                    this.getPageCache().put("KEY_MODEL_ID", modelIdStr);
                }
            }
        }
        List<ComboItem> modelList;
        // On a later init the cached list is deserialized instead of querying epm_model again.
        if (getPageCache().get(MODEL_CACHE) != null) {
            // 值缓存，暂时不进行清空
            modelList = (List<ComboItem>) SerializationUtils.deSerializeFromBase64(getPageCache().get(MODEL_CACHE));

        } else {
            // adapt bgrp
            adaptBgrp();

            // 从当前视图获取权限过滤条件
            List<QFilter> modelQFilters = new ArrayList<>(16);
            modelQFilters.addAll(ModelUtil.getModelFilter(this.getView()));

            DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name",
                    modelQFilters.toArray(new QFilter[]{}), null);
            // Clears the column's designed items; the queried list replaces them below.
            commonFilterColumn.getComboItems().clear();

            List<ComboItem> comboItems = new ArrayList<>(16);
            // Each model becomes one item, with the model name as caption and the id as a string
            // value.
            col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));

            modelList = comboItems;
            getPageCache().put(MODEL_CACHE, SerializationUtils.serializeToBase64(modelList));
        }

        // An empty list is cached before this check, so every later init of the same page throws
        // again.
        if (modelList == null || modelList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("当前无任何体系。",
                    "AdjustRuleListPlugin_1", "epm-eb-formplugin"));
        }

        commonFilterColumn.setComboItems(modelList);
        // The first model is the default until the saved user choice below overrides it.
        commonFilterColumn.setDefaultValue(modelList.get(0).getValue());
        // Runs only when no model id was captured from the control filters; it tries the user's
        // last selected model and otherwise falls back to the first combo item.
        if (this.getPageCache().get("KEY_MODEL_ID") == null){
            Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
            if (IDUtils.isNotNull(modelId)){
                commonFilterColumn.setDefaultValue(modelId.toString());
                this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
            }else {
                this.getPageCache().put("KEY_MODEL_ID", modelList.get(0).getValue());
            }
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        // The first selected main-org id of the search is used as the model id.
        Long modelId = args.getSearchClickEvent().getSelectMainOrgIds().get(0);
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。",
                    "AdjustRuleListPlugin_2", "epm-eb-formplugin"));
            return;
        }
        UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        // Stored so that new-bill creation and the admin-mode checks use the newly searched model.
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
    }

    @Override
    public void setFilter(SetFilterEvent e){
        // Scans the merged filters for one on property "model", but adds the blocking filter to
        // the event's own filter list.
        boolean hasModel = false;
        List<QFilter> filters = e.getMergeQFilters();
        for (QFilter filter: filters) {
            if (filter != null && filter.getProperty().equals("model")){
                hasModel = true;
                break;
            }
        }
        // 未选体系时不返回任何数据
        if (!hasModel){
            e.getQFilters().add(new QFilter("model", "=", 0L));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter showParameter = e.getParameter();
        // A new bill needs a current model, which is passed to the bill form along with
        // isUsed=false; an edited bill gets isUsed from its reference count.
        if (showParameter.getStatus().equals(OperationStatus.ADDNEW)) {

            long modelId = this.getModelId();
            if (modelId == 0L) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择体系",
                                "AdjustRuleListPlugin_2", "epm-eb-formplugin"));
                e.setCancel(true);
            } else {
                showParameter.setCustomParam("model", this.getModelId());
                showParameter.setCustomParam("isUsed", false);
            }
        } else if (showParameter.getStatus().equals(OperationStatus.EDIT)) {
            // The cast expects the rule's primary key to be a Long.
            Long pkId = (Long) showParameter.getPkId();
            Set<Long> pkIds = new HashSet<>(1);
            pkIds.add(pkId);
            boolean isUsed = this.isAdjustRuleUsed(pkIds);
            showParameter.setCustomParam("isUsed", isUsed);
        }
    }
    @Override
    public Long getModelId() {
        // Returns 0 when no id is cached; for example, the cached "123" gives 123L.
        String strModelId = this.getPageCache().get("KEY_MODEL_ID");
        Long modelId = 0L;
        if (StringUtils.isNotEmpty(strModelId)) {
            modelId = Long.valueOf(strModelId);
        }
        return modelId;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getItemKey();
        switch (operationKey) {
            case BTN_DISABLE:
                // The value "0" marks a rule disabled and "1" marks it enabled; the same values
                // choose the log text below.
                this.updateRuleState("0");
                break;
            case BTN_ENABLE:
                this.updateRuleState("1");
                break;
            default:
                break;
        }
    }

    private void updateRuleState(String value) {
        BillList billList = (BillList) this.getControl("billlistap");
        // Reloads the selected rules as full bgm_adjustrule objects, so the change is made on
        // stored data rather than on list rows.
        Object[] pkArray = billList.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] bills = BusinessDataServiceHelper.load(pkArray,
                BusinessDataServiceHelper.newDynamicObject("bgm_adjustrule").getDynamicObjectType());
        StringBuilder billNos = new StringBuilder();
        for (DynamicObject billObj : bills) {
            billObj.set("rulestate", value);
            // Bill numbers are joined for the log; rules A and B give "A;B;", and the step below
            // trims this to "A;B".
            billNos.append(billObj.getString("billno")).append(";");
        }
        if (billNos.length() > 0) {
            billNos.deleteCharAt(billNos.length() - 1);
        }
        // Saves first, then clears the selection and refreshes the list so it shows the new state.
        SaveServiceHelper.save(bills);
        billList.clearSelection();
        billList.refresh();
        String opName = "0".equals(value) ? ResManager.loadKDString("禁用", "AdjustRuleListPlugin_4", "epm-eb-formplugin") : ResManager.loadKDString("启用", "AdjustRuleListPlugin_5", "epm-eb-formplugin");
        String opDescription = "0".equals(value)
                ? ResManager.loadResFormat("调整规则%1禁用成功", "AdjustRuleListPlugin_6", "epm-eb-formplugin", new Object[]{billNos.toString()})
                : ResManager.loadResFormat("调整规则%1启用成功", "AdjustRuleListPlugin_7", "epm-eb-formplugin", new Object[]{billNos.toString()});
        OperationLogUtil.log(this.getBizAppId(), "bgm_adjustrule", opName, opDescription);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        ListSelectedRowCollection rows = args.getListSelectedData();
        if (OP_TYPE_DELETE.equals(opType)) {
            // Null rows are skipped, and a rule selected twice appears once in the set.
            Set<Long> pkIds = new HashSet<>(rows.size());
            for (ListSelectedRow selectedRow : rows) {
                if (selectedRow != null) {
                    Long pkId = (Long) selectedRow.getPrimaryKeyValue();
                    pkIds.add(pkId);
                }
            }
            // If even one selected rule is referenced, the whole delete is cancelled.
            boolean isUsed = this.isAdjustRuleUsed(pkIds);
            if (isUsed) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选规则中含已被引用的调整规则，不可删除",
                        "AdjustRuleListPlugin_3", "epm-eb-formplugin"));
                args.setCancel(true);
            }
        }
    }

    private boolean isAdjustRuleUsed(Set<Long> pkIds) {
        // Builds one placeholder per id; two ids give "in(?,?," and the last comma is then
        // replaced, giving "in(?,?)".
        StringBuilder countSql = new StringBuilder("select count(1) count from t_eb_adjustbill where fadjustrule in(");
        for (int i = 0; i < pkIds.size(); i++) {
            countSql.append('?').append(',');
        }
        countSql.setCharAt(countSql.length() - 1, ')');
        int count = 0;
        // The query runs on the epm route with the ids as parameters in set order, which does not
        // matter for IN.
        try (DataSet ds = DB.queryDataSet(this.getClass().getName() + "isAdjustRuleUsed", DBRoute.of("epm"),
                countSql.toString(), pkIds.toArray())) {
            // The aggregate returns one row, and its count is read.
            while (ds != null && ds.hasNext()) {
                Row r = ds.next();
                count = r.getInteger("count");
            }
        }
        // True when any adjust bill refers to any of the given rule ids.
        return count > 0;
    }

    /**
     * 隐藏业务模型
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Only on the new EB form is the bizmodel.name column removed; the other columns keep
        // their order.
        if (isNewEbForm()) {
            List<IListColumn> listColumns = args.getListColumns();
            List<IListColumn> collect = listColumns.stream().filter(e -> !"bizmodel.name".equals(e.getListFieldKey())).collect(Collectors.toList());
            args.setListColumns(collect);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Applies the admin-mode check to toolbar clicks for the current model, with btn_exit
        // exempt.
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), getView(), Sets.newHashSet("btn_exit"));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {

        // When the admin-mode check for the current model returns true, opening the bill from its
        // link is cancelled.
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
            evt.setCancel(true);
        } else {
            super.billListHyperLinkClick(evt);
        }
    }

    private void adaptBgrp() {
        IFormView view = this.getView();
        String appId = view.getFormShowParameter().getAppId();
        Object specialApp = view.getFormShowParameter().getCustomParam("app_special");
        // bgrp特化
        if (ApplicationTypeEnum.BGRP.getAppnum().equals(appId)) {
            if (specialApp == null){
                // 需要特殊处理
                view.getFormShowParameter().setCustomParam("app_special", ApplicationTypeEnum.BGRP.getAppnum());
                view.cacheFormShowParameter();
            }
        }
    }
}
