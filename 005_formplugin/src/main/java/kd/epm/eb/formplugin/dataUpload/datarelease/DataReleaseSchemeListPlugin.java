/*
 * A list page for data release schemes. The model filter column is restricted to models that pass
 * ModelUtil's view filter and whose shownumber is in DataReleaseUtils.getAllParentNumber(). The
 * chosen model id is kept in the page cache under "KEY_MODEL_ID". filterContainerInit and
 * filterContainerSearchClick write that key, and getModelId reads it back so the new operation and
 * the bill form can require a model. The enable and disable buttons reload the single selected
 * scheme, flip its status, save it, write a log and refresh the list. initialize registers this
 * plugin as the data provider listener, so each list page shows receiver names instead of stored
 * receiver id strings.
 */
package kd.epm.eb.formplugin.dataUpload.datarelease;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataupload.DataReleaseUtils;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.filterContainerModelListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据下达方案列表页面
 **/
public class DataReleaseSchemeListPlugin extends filterContainerModelListPlugin implements CreateListDataProviderListener {
    /**
     * Page cache key holding the model combo items serialized to Base64, so that a second
     * filterContainerInit on the same page reuses them instead of querying epm_model again.
     */
    private static final String MODEL_CACHE = "MODEL_CACHE";

    /**
     * 重写过滤容器初始化事件
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //设置公共过滤条件中的默认值
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();

        // Only the common filter column on srcmodel.name is handled; when the page has none, the
        // method returns early and neither the combo list nor KEY_MODEL_ID is set.
        List<FilterColumn> modelFilterColumns = commonFilterColumns.stream().filter(e -> "srcmodel.name".equals(e.getFieldName())).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(modelFilterColumns)) {
            return;
        }
        // The first matching column is used and is expected to be a CommonFilterColumn, so the
        // cast fails if another FilterColumn type is configured for that field.
        CommonFilterColumn modelFilterColumn = (CommonFilterColumn) modelFilterColumns.get(0);

        //获取页面控制过滤条件
        ControlFilters controlFilters = modelFilterColumn.getContext().getControlFilters();
        // A srcmodel.id control filter, for example one supplied when the list is opened from
        // another page, is cached first so that it wins over every default chosen below.
        if (controlFilters != null) {
            //获取页面控制过滤条件中的体系id
            List<Object> modelFilterList = controlFilters.getFilter("srcmodel.id");
            if (CollectionUtils.isNotEmpty(modelFilterList)) {
                String modelIdStr = modelFilterList.get(0).toString();
                if (StringUtils.isNotEmpty(modelIdStr)) {
                    this.getPageCache().put("KEY_MODEL_ID", modelIdStr);
                }
            }
        }

        List<ComboItem> modelList = null;
        // On the first call this is empty and the query branch runs; later calls deserialize the
        // same list, so models are not re-filtered while the page stays open.
        String modelCache = this.getPageCache().get(MODEL_CACHE);

        if (StringUtils.isNotEmpty(modelCache)) {
            modelList = SerializationUtils.deSerializeFromBase64(modelCache);
        } else {
            List<QFilter> modelQFilters = new ArrayList<>(16);
            modelQFilters.addAll(ModelUtil.getModelFilter(this.getView()));

            Set<String> allParentNumber = DataReleaseUtils.getAllParentNumber();
            // Only models whose shownumber is in the set from
            // DataReleaseUtils.getAllParentNumber() become selectable, on top of ModelUtil's
            // filter for this view.
            QFilter qFilter = new QFilter("shownumber", "in", allParentNumber);
            modelQFilters.add(qFilter);
            DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name",
                    modelQFilters.toArray(new QFilter[0]), null);

            // Existing combo items are cleared before the query result is turned into one item per
            // model, with the name as text and the id string as value.
            modelFilterColumn.getComboItems().clear();
            List<ComboItem> comboItems = new ArrayList<>(16);
            col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")),
                    e.getString("id"))));
            modelList = comboItems;
            this.getPageCache().put(MODEL_CACHE, SerializationUtils.serializeToBase64(modelList));
        }

        if (CollectionUtils.isNotEmpty(modelList)) {
            modelFilterColumn.setComboItems(modelList);
            // The default comes from the cached model id if there is one, otherwise from the first
            // combo item.
            if (StringUtils.isNotEmpty(this.getPageCache().get("KEY_MODEL_ID"))) {
                String modelId = this.getPageCache().get("KEY_MODEL_ID");
                modelFilterColumn.setDefaultValue(modelId);
            } else {
                modelFilterColumn.setDefaultValue(modelList.get(0).getValue());
            }
            // When nothing is cached, the model the user last picked (from UserSelectUtil) is used
            // only if it is non-null and BgmdMainSubControlHelper reports sub-models for it;
            // otherwise the first combo item is cached. Either way KEY_MODEL_ID is filled here.
            if (this.getPageCache().get("KEY_MODEL_ID") == null) {
                Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
                List<DynamicObject> allSubModel = BgmdMainSubControlHelper.getInstance().getAllSubModel(modelId);
                if(IDUtils.isNotNull(modelId) && CollectionUtils.isNotEmpty(allSubModel)){
                    modelFilterColumn.setDefaultValue(modelId.toString());
                    this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
                }else {
                    this.getPageCache().put("KEY_MODEL_ID", modelList.get(0).getValue());
                }
            }
        } else {
            // An empty model list after filtering stops the page from opening with a business
            // error.
            throw new KDBizException(ResManager.loadKDString("当前无任何体系。", "AdjustRuleListPlugin_1", "epm-eb-formplugin"));
        }
    }

    @Override
	public void initialize() {
        // Registering the listener is what makes createListDataProvider below replace the list's
        // data provider.
        BillList recordBillList = this.getControl("billlistap");
        recordBillList.addCreateListDataProviderListener(this);
    }

    /**
     * 重写F7选择前事件
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        //获取当前操作的字段
        String fieldName = args.getFieldName();
        //如果操作字段是体系，则添加体系过滤条件
        if ("srcmodel.id".equals(fieldName)) {
            // The F7 picker for srcmodel.id gets the same two restrictions as the combo list built
            // in filterContainerInit, so both ways of choosing a model offer the same models.
            List<QFilter> qfilters = args.getQfilters();
            qfilters.addAll(ModelUtil.getModelFilter(this.getView()));

            Set<String> allParentNumber = DataReleaseUtils.getAllParentNumber();
            QFilter qFilter = new QFilter("shownumber", "in", allParentNumber);
            qfilters.add(qFilter);
        }
    }

    /**
     * 重写公共过滤条件点击查询事件
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        //调用父类事件
        super.filterContainerSearchClick(args);

        //获取当前所有公共过滤条件
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        //非空判断
        if (currentCommonFilter == null) {
            return;
        }

        //如果过滤条件中包括体系，则记忆体系id
        if ("srcmodel.id".equals(currentCommonFilter.get("FieldName").get(0))) {
            Long modelId = IDUtils.toLong(currentCommonFilter.get("Value").get(0));
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),modelId);
            this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        }
    }

    /**
     * 获取体系id
     */
    @Override
    public Long getModelId() {
        //获取缓存中的体系
        String strModelId = this.getPageCache().get("KEY_MODEL_ID");
        // Converts the cached string back to a Long; callers test the result with IDUtils.isNull
        // before using it.
        return IDUtils.toLong(strModelId);
    }

    /**
     * 操作前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        //调用父类
        super.beforeDoOperation(args);
        //获取操作编码
        String opType = ((FormOperate) args.getSource()).getType();

        // "new" is refused when no model id is cached. "delete" is only logged here, before the
        // operation itself runs.
        if ("new".equals(opType)) {
            //获取体系id
            Long modelId = getModelId();
            //如果体系id为空，则不允许新增
            if (IDUtils.isNull(modelId)) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系。", "DataReleaseSchemeListPlugin_1", "epm-eb-formplugin"));
            }
        }else if ("delete".equals(opType)) {
            writeLog(ResManager.loadKDString("删除", "DataReleaseSchemeListPlugin_10", "epm-eb-formplugin"),
                    ResManager.loadKDString("数据下达方案删除", "DataReleaseSchemeListPlugin_11", "epm-eb-formplugin"));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        Long modelId = getModelId();
        //如果体系id为空，则不允许新增
        if (IDUtils.isNull(modelId)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "DataReleaseSchemeListPlugin_1", "epm-eb-formplugin"));
        }
        // The bill form receives the current model id as the custom parameter "srcmodel".
        parameter.setCustomParam("srcmodel", modelId);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_enable".equals(itemKey) || "btn_disable".equals(itemKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Primary keys are collected into a set, so several selected rows of the same scheme
            // count as one: three rows with the same key give size 1 and proceed, while two
            // different keys show the tip.
            Set<Object> collect = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(selectedRows) || collect.size() != 1) {
                getView().showTipNotification(ResManager.loadKDString("请先选择一条数据。", "DataReleaseSchemeListPlugin_2", "epm-eb-formplugin"));
                return;
            }
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            // The scheme is loaded by primary key and its status field is set and saved in full,
            // for both buttons.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "eb_datareleasescheme");
            if ("btn_disable".equals(itemKey)) {
                dynamicObject.set("status", false);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DataReleaseSchemeListPlugin_3", "epm-eb-formplugin"));
                writeLog(ResManager.loadKDString("禁用", "DataReleaseSchemeListPlugin_4", "epm-eb-formplugin"),
                        ResManager.loadKDString("数据下达方案禁用", "DataReleaseSchemeListPlugin_5", "epm-eb-formplugin"));
            } else {
                //如果之前不存在相同体系、相同来源业务模型，相同目标体系、目标业务模型的已启用方案则可以启用
                DynamicObject dataReleaseScheme = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "eb_datareleasescheme");
                // Before enabling, DataReleaseUtils.checkExistScheme is given this scheme's id,
                // source model, source business model and target entries. If it reports a
                // conflict, the exception leaves the status unchanged and nothing is saved.
                boolean exist = DataReleaseUtils.checkExistScheme(dataReleaseScheme.getLong("id"),
                        dataReleaseScheme.getLong("srcmodel.id"),
                        dataReleaseScheme.getLong("srcbizmodel.id"),
                        dataReleaseScheme.getDynamicObjectCollection("targetmodelentity"));
                if (exist){
                    throw new KDBizException(ResManager.loadKDString("相同体系相同业务模型已启用的方案中有相同目标体系目标业务模型的数据，请检查。", "DataReleaseSchemeListPlugin_6", "epm-eb-formplugin"));
                }
                dynamicObject.set("status", true);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "DataReleaseSchemeListPlugin_7", "epm-eb-formplugin"));
                writeLog(ResManager.loadKDString("启用", "DataReleaseSchemeListPlugin_8", "epm-eb-formplugin"),
                        ResManager.loadKDString("数据下达方案启用", "DataReleaseSchemeListPlugin_9", "epm-eb-formplugin"));
            }
            // The refresh makes the list show the new status, because the save above does not
            // update the rows already loaded.
            getView().invokeOperation("refresh");

        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Each row of the requested page has its targetmodelentity.msgreceivers id string
                // replaced by the names from DataReleaseUtils.getUserNameStrByIdStr. The change
                // affects only the returned rows; nothing here saves them.
                DynamicObjectCollection dynamicObjects = super.getData(start, limit);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String msgReceivers = dynamicObject.getString("targetmodelentity.msgreceivers");
                    String name = DataReleaseUtils.getUserNameStrByIdStr(msgReceivers);
                    dynamicObject.set("targetmodelentity.msgreceivers", name);
                }
                return dynamicObjects;
            }
        });
    }
}
