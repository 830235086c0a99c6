/*
 * Drives the list page of budget control dimension settings (entity eb_bgmcontroldimension):
 * toolbar items and hyperlinks open the edit form modally for a new or focused record, and a
 * confirm dialog gates deletion. Opening and deleting span separate requests, so state travels
 * through the page cache: the clicked item key is held there only while the base class handles the
 * click, and the delete-check flag is held there from the delete button until the confirm
 * callback. Before deletion, checkDelBillList strips blocked rows from the selected collection and
 * collects messages, and confirmCallBack deletes what remains in one transaction and reports
 * counts. The list is filtered to the models the view allows, and a wrapped data provider fills a
 * controldim column for rows whose model is an EB model.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 预算控制设置
 */
public class BgmControldinemsionListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, BasedataFuzzySearchListener {
    private static final String ADDNEW = "tblnew";
    private static final String BILLLIST = "billlistap";
    /**
     * Dimension numbers left out of the controldim column built in beforeCreateListDataProvider;
     * the list is built once when the class loads.
     */
    private static List<String> NONEDDDIM = Lists.newArrayList(SysDimensionEnum.Scenario.getNumber(), SysDimensionEnum.InternalCompany.getNumber(),SysDimensionEnum.Process.getNumber(),SysDimensionEnum.DataType.getNumber());


    /**
     * Page-cache key name; beforeItemClick and getModelId write and read the same "cache_itemKey"
     * string as a literal.
     */
    private static final String CACHE_ITEM_KEY = "cache_itemKey";

    @Override
    public void initialize() {
        super.initialize();
        // Registers the "model" key with the view as a custom control when the plugin initializes.
        this.getView().addCustomControls("model");
    }


    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BillList billList = (BillList)this.getControl("billlistap");
        // Hooks list data provider creation to beforeCreateListDataProvider, so list data passes
        // through the wrapper that adds the controldim value.
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
    }


    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The item key is cached only while the base class handles the click, so any getModelId
        // call made inside it sees "tblnew" and takes the user-selected model instead of the
        // focused row's model. It is removed right after, so later calls go back to the focused
        // row.
        this.getPageCache().put("cache_itemKey", evt.getItemKey());
        super.beforeItemClick(evt);
        this.getPageCache().remove("cache_itemKey");
    }


    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Both delete items share delControlDim; "tbldel" runs the control-record and rule checks
        // before deleting, while "dete_hide" deletes the selection without them.
        switch (key) {
            case "tblnew":
                this.openPage(null);
                // The add log is written as soon as openPage returns, after the modal form has
                // been requested.
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                        ResManager.loadKDString("新增", "BgmControldinemsionListPlugin_19", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadKDString("新增成功", "BgmControldinemsionListPlugin_20", "epm-eb-formplugin", new Object[0]));
                break;
            case "tblrefresh":
                this.refreshBillList();
                break;
            case "tbldel":
                this.delControlDim(true);
                break;
            case "modifer":
                this.modifer();

                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                        ResManager.loadKDString("修改", "BgmControldinemsionListPlugin_21", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadKDString("修改成功", "BgmControldinemsionListPlugin_22", "epm-eb-formplugin", new Object[0]));
                break;
            case "dete_hide":
                this.delControlDim(false);
                break;
            default:
                break;
        }
    }

    private void modifer() {
        BillList list = (BillList)this.getControl("billlistap");
        // The focused row decides which record is edited; the selection count is checked
        // separately, so several selected rows are refused even when one has focus.
        Long id = (Long)list.getFocusRowPkId();
        if (id == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一条记录。", "BgmControldinemsionListPlugin_0", "epm-eb-formplugin", new Object[0]));
        } else {
            ListSelectedRowCollection rows = list.getSelectedRows();
            if (rows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请只选择一条记录进行修改。", "BgmControldinemsionListPlugin_14", "epm-eb-formplugin", new Object[0]));
            } else {
                this.openPage(String.valueOf(id));
            }

        }
    }

    private void delControlDim(boolean ischenck) {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection rows01 = billList.getSelectedRows();
        if (rows01.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。", "BgmControldinemsionListPlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            // Stored as the text "true" or "false" because the answer arrives in confirmCallBack
            // on a later request; the callback compares against "true" and then removes the key.
            this.getPageCache().put("isCheck", String.valueOf(ischenck));
            // The callback id "delete" is what confirmCallBack matches on.
            this.getView().showConfirm(ResManager.loadKDString("是否删除选择的数据", "BgmControldinemsionListPlugin_3", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete", this));
        }
    }

    private void openPage(String id) {
        Long modelId = 0L;
        // An empty id means a new record, so the model comes from the user's selection filtered by
        // add permission on eb_controldimlist; otherwise it is the model of the focused record via
        // getModelId.
        if (StringUtils.isEmpty(id)) {
            modelId = BgControlUtils.getAddNewPermissionIncludeUserSelectModelId("eb_controldimlist",this.getView());
        } else {
            modelId = this.getModelId();
        }

        // A zero model id means no usable model was found, so no form is opened.
        if (modelId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "BgmControldinemsionListPlugin_4", "epm-eb-formplugin", new Object[0]));
        } else {
            FormShowParameter parameter = null;
            HashMap<String, Object> params = new HashMap(16);
            params.put("KEY_MODEL_ID", modelId);
            // Editing builds the parameter from a map carrying formId and pkId so the form loads
            // that record; a new record only needs the form id and ADDNEW status.
            if (StringUtils.isNotEmpty(id)) {
                HashMap<String, Object> openParameter = new HashMap(16);
                openParameter.put("formId", "eb_bgmcontroldimension");
                openParameter.put("pkId", id);
                parameter = FormShowParameter.createFormShowParameter(openParameter);
                parameter.setStatus(OperationStatus.EDIT);
            } else {
                parameter = new FormShowParameter();
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.setFormId("eb_bgmcontroldimension");
            }
            // Non-bgmd models get the expense budget caption; bgmd models keep the form's own
            // caption.
            if (!CommonUtils.isBgmdModel(modelId)) {
                parameter.setCaption(ResManager.loadKDString("费用预算控制维度", "BgmControldinemsionListPlugin_5", "epm-eb-formplugin", new Object[0]));
            }
            parameter.setCustomParams(params);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // New and edit both use the "addnew" callback id, so closedCallBack refreshes the list
            // after either kind of form closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "addnew");
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling stops the list's default opening of the row; the record is opened through
        // openPage instead, so it gets the model parameter and the modal close callback.
        args.setCancel(true);
        BillList billList = (BillList) getControl("billlistap");
        Long focusRowPkId = (Long) billList.getFocusRowPkId();
        //处理扩展逻辑
        upgradeIntercept(getView(), "");

        // 用户无查看权限
        String entityId = getView().getEntityId();
        // A result of 0 means the user lacks the permission item given by the fixed id for this
        // app and entity.
        int is = checkItemPermission(getUserId(), getModelId(), (AppMetadataCache.getAppInfo(getBizAppId())).getId(), entityId,
                "4715a0df000000ac");
        if (is == 0) {
            // 模型管理员不受此权限控制
            boolean ifMgr = MemberPermHelper.ifUserHasRootPermByModel(getUserId(), getModelId());
            // A model administrator opens the page here without an error.
            if (ifMgr) {
                // Model administrators bypass the item permission and get the edit form directly.
                openPage(IDUtils.toString(focusRowPkId));
                return;
            }
            // Throwing ends the click with an error message for users who are neither permitted
            // nor administrators.
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。","AbstractListPlugin_3",
                    "epm-eb-formplugin",new Object[0]));
        }
        openPage(IDUtils.toString(focusRowPkId));
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Reloads the list, with the selection cleared, once the page's new data is created.
        this.refreshBillList();
    }


    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if ("addnew".equals(key)) {
            this.refreshBillList();
            // The edit form may hand back a list of strings describing duplicate organization
            // assignments; each entry is shown on its own line in the message detail, and an empty
            // or non-list return shows nothing.
            if (evt.getReturnData() instanceof List && CollectionUtils.isNotEmpty((List<String>) evt.getReturnData())) {
                List<String> returnData = (List<String>) evt.getReturnData();
                this.getView().showMessage(ResManager.loadKDString("以下组织预算控制维度分配重复，对应组织或其上、下级组织已分配预算控制维度，请检查！",
                        "BgmControldinemsionPlugin_24", "epm-eb-formplugin", new Object[0]), StringUtils.join(returnData, "\r\n"),
                        MessageTypes.Default);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmId = messageBoxClosedEvent.getCallBackId();
        if ("delete".equals(confirmId)) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection rows01 = billList.getSelectedRows();
                // Captured before checkDelBillList runs, because that method removes blocked rows
                // from this same collection, so the size afterwards is the number actually
                // deleted.
                int allNum = rows01.size();
                List<String> errorInfos = new ArrayList<>(16);
                // With the check flag off, errorInfos stays empty, so no result dialog appears and
                // every selected row is deleted.
                if (StringUtils.equals(this.getPageCache().get("isCheck"), "true")) {
                    errorInfos = checkDelBillList(rows01);
                }
                // Skipped when every selected row was blocked, so no empty delete is sent.
                if (rows01.size() > 0) {
                    // The delete runs inside a required transaction; any exception marks it for
                    // rollback, writes a fail log and is rethrown as a business exception carrying
                    // the original message.
                    try (TXHandle th = TX.required()){
                        try {
                            QFilter idqfilter = new QFilter("id", "in", rows01.getPrimaryKeyValues());
                            DeleteServiceHelper.delete("eb_bgmcontroldimension", new QFilter[]{idqfilter});
                            this.writeSuccessLog(ResManager.loadKDString("删除", "BgmControldinemsionListPlugin_7", "epm-eb-formplugin", new Object[0]),
                                    StringUtils.join(rows01.getPrimaryKeyValues(), ","));
                            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BgmControldinemsionListPlugin_8", "epm-eb-formplugin", new Object[0]));
                        } catch (Exception e) {
                            th.markRollback();
                            this.writeFailLog(ResManager.loadKDString("删除", "BgmControldinemsionListPlugin_7", "epm-eb-formplugin", new Object[0]),"");
                            throw new KDBizException(ResManager.loadResFormat("删除失败1%", "BgmControldinemsionListPlugin_9", "epm-eb-formplugin", new Object[]{e.getMessage()}));
                        }
                    }
                }
                // Messages are deduplicated here because rows from different business models of
                // one non-EB model can produce the same model-only text.
                errorInfos = errorInfos.stream().distinct().collect(Collectors.toList());
                if (errorInfos.size() > 0) {
                    // For example, 5 rows selected with 2 blocked gives allNum 5, sussNum 3 and
                    // failNum 2 in the title.
                    int sussNum = rows01.size();
                    int failNum = allNum - sussNum;
                    String title = ResManager.loadResFormat("共%1张单据，成功%2条，失败%3条", "BgmControldinemsionListPlugin_17", "epm-eb-formplugin", new Object[]{allNum, sussNum, failNum});
                    CommonServiceHelper.showErrorInfoFormWithTitle(getView(), errorInfos, ResManager.loadKDString("删除结果", "BgmControldinemsionListPlugin_18", "epm-eb-formplugin", new Object[0]), title);
                }
                this.refreshBillList();
            }
            // Cleared whatever the answer was, so a cancelled delete leaves no stale flag for the
            // next one.
            this.getPageCache().remove("isCheck");
        }

    }

    @NotNull
    private List<String> checkDelBillList(ListSelectedRowCollection rows01) {
        // Returns an empty list rather than null when nothing is blocked or no records match.
        List<String> errorInfos = new ArrayList<>(16);
        QFilter qfilter = new QFilter("id", "in", rows01.getPrimaryKeyValues());
        DynamicObjectCollection docs = QueryServiceHelper.query("eb_bgmcontroldimension",
                "id,model.id,model.shownumber,model.name,businessmodel.id,businessmodel.number,businessmodel.name", new QFilter[]{qfilter});
        if (null != docs && !docs.isEmpty()) {
            Map<String, Boolean> hasErrorMap = new HashMap<>(docs.size());
            for(DynamicObject doc : docs){
                // Rows are grouped by model show number and business model number; once a group is
                // flagged, its remaining rows are dropped from the selection without further
                // queries or messages.
                String key = doc.getString("model.shownumber") + "!" + doc.getString("businessmodel.number");
                // A new group starts unflagged, and an unflagged group is checked again for each
                // of its rows.
                boolean isError = hasErrorMap.computeIfAbsent(key, f -> false);
                if (isError) {
                    // Removal matches the record id as text against each selected row's primary
                    // key converted with IDUtils.toString.
                    rows01.removeIf(e -> doc.getString("id").equals(IDUtils.toString(e.getPrimaryKeyValue())));
                    continue;
                }
                long modelId = doc.getLong("model.id");
                long bussModelId = doc.getLong("businessmodel.id"); //业务模型-维度的id
                String modelName = doc.getString("model.name");
                String businessModelName = doc.getString("businessmodel.name");
                DynamicObject model = ModelUtils.getModel(modelId);
                boolean ebByModel = BizModel.isEBByModel(model);
                // For EB-by-model models, any row in t_eb_bgcontrolrecord for the model blocks
                // deletion; otherwise the lookup is narrowed to the model and business model pair.
                if(ebByModel) {
                    isError = SqlBatchUtils.hasEbData("t_eb_bgcontrolrecord", modelId);
                } else {
                    isError = BgControlUtils.hasBgControlRecord(modelId, bussModelId);
                }
                if (isError) {
                    hasErrorMap.put(key, true);
                    rows01.removeIf(e -> doc.getString("id").equals(IDUtils.toString(e.getPrimaryKeyValue())));
                    if(ebByModel) {
                        errorInfos.add(ResManager.loadResFormat("体系“%1”业务模型“%2”已存在控制记录，无法删除", "BgmControldinemsionListPlugin_15",
                                "epm-eb-formplugin", new Object[]{modelName, businessModelName}));
                    } else {
                        errorInfos.add(ResManager.loadResFormat("体系“%1”已存在控制记录，无法删除", "BgmControldinemsionListPlugin_16",
                                "epm-eb-formplugin", new Object[]{modelName}));
                    }
                }
                // 业务模型存在维度匹配规则或归口管控方案时不允许删除
                if (!isError && !BizModel.isEBByModel(model) && !BizModel.isNewEBByModel(model)) {
                    boolean hasMateRule = isHasMateRule(bussModelId);
                    boolean hasCentral = isHasCentral(bussModelId);
                    if (hasMateRule || hasCentral) {
                        hasErrorMap.put(key, true);
                        rows01.removeIf(e -> doc.getString("id").equals(IDUtils.toString(e.getPrimaryKeyValue())));
                        // The message names whichever of matching rules and centralized schemes
                        // exist, or both.
                        if (hasMateRule && hasCentral) {
                            errorInfos.add(ResManager.loadResFormat("体系“%1”业务模型“%2”下已经设置了维度匹配规则和归口管控方案，不允许删除控制维度设置，请检查！", "BgmControldinemsionListPlugin_11",
                                    "epm-eb-formplugin", new Object[]{modelName, businessModelName}));
                        } else if (hasMateRule) {
                            errorInfos.add(ResManager.loadResFormat("体系“%1”业务模型“%2”下已经设置了维度匹配规则，不允许删除控制维度设置，请检查！", "BgmControldinemsionListPlugin_12",
                                    "epm-eb-formplugin", new Object[]{modelName, businessModelName}));
                        } else if (hasCentral) {
                            errorInfos.add(ResManager.loadResFormat("体系“%1”业务模型“%2”下已经设置了归口管控方案，不允许删除控制维度设置，请检查！", "BgmControldinemsionListPlugin_13",
                                    "epm-eb-formplugin", new Object[]{modelName, businessModelName}));
                        }
                    }
                }
            }
        }
        return errorInfos;
    }

    /**
     * 判断维度归口是否存在
     */
    private boolean isHasCentral(long bussModelId) {
        // True when at least one eb_centralized_entity record references this business model.
        QFilter qf = new QFilter("bussmodel","=", bussModelId);
        boolean hasCentral =  QueryServiceHelper.exists("eb_centralized_entity", qf.toArray());
        return hasCentral;
    }

    private boolean isHasMateRule(long bussModelId) {
        // Matching rules hold the business model two entry levels down, so the filter walks
        // entryentity and then subentryentity.
        QFilter qf = new QFilter("entryentity.subentryentity.bussmodel","=", bussModelId);
        boolean hasMateRule = QueryServiceHelper.exists("eb_dimmaterule",qf.toArray());
        return hasMateRule;
    }

    public void setFilter(SetFilterEvent e) {
        // Only the main list is narrowed, to the models ModelUtil.getModelIds returns for this
        // view.
        if (e.getSource() instanceof BillList) {
            BillList billList = (BillList)e.getSource();
            if ("billlistap".equals(billList.getKey())) {
                Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
                e.getQFilters().add(new QFilter("model", "in", modelIds));
            }

        }
    }

    private void refreshBillList() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        // Clearing the selection keeps rows that were deleted or changed from staying selected
        // after the reload.
        billList.setClearSelection(true);
        billList.refresh();
    }


    public void propertyChanged(PropertyChangedArgs e) {

    }


    /**
     * Returns the focused record's model, read with a query, unless the current click is "tblnew",
     * no row is focused, or the record no longer exists. In those cases it falls back to the
     * user-selected model allowed for adding on eb_controldimlist.
     */
    public Long getModelId() {
        Long modelId = 0L;
        BillList billList = (BillList) this.getControl("billlistap");
        Long id = (Long) billList.getFocusRowPkId();
        QFilter[] qfs = new QFilter[]{new QFilter("id", "=", id)};
        // The query runs before the checks below, so it is issued even when no row is focused.
        DynamicObject doc = QueryServiceHelper.queryOne("eb_bgmcontroldimension", "model.id", qfs);
        if (!"tblnew".equals(getPageCache().get("cache_itemKey")) && !IDUtils.isEmptyLong(id) && doc != null) {
            modelId = doc.getLong("model.id");
        } else {
            modelId = BgControlUtils.getAddNewPermissionIncludeUserSelectModelId("eb_controldimlist", getView());
        }
        return modelId;
    }

    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        e.getKey();
    }

    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        // Fuzzy search on the model field is delegated to the shared ControlModelFuzzySearchCommon
        // instance, which rewrites the search results.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }

    /**
     * Names the field that holds each record's model.
     */
    public String getModelFieldKey() {
        return "model";
    }

    protected void addColumnKeysToHide(Set<String> colsToHide) {
        super.addColumnKeysToHide(colsToHide);
    }



    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 为EB体系的行补充控制维度名称列
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The total count is read before fetching the page and written back after the rows
                // are changed, so the list keeps reporting the count taken before the fetch.
                int billDataCount = this.getBillDataCount();
                DynamicObjectCollection allRows = super.getData(start, limit);
                if (CollectionUtils.isNotEmpty(allRows)){
                    for (DynamicObject row : allRows){
                        // Rows whose entity type lacks a model property, or whose model is empty,
                        // are passed through unchanged.
                        if (row.getDataEntityType().getProperties().containsKey("model")){
                            DynamicObject model = row.getDynamicObject("model");
                            if (model != null) {
                                long modelId = model.getLong("id");
                                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                                // Whether the model is an EB model is read from the per-model
                                // cache, which is created on first use.
                                boolean modelByEB = modelCacheHelper.getModelobj().isModelByEB();
                                if (modelByEB) {
                                    List<Dimension> dimensionList = DimensionServiceHelper.getDimensionByModel(modelId);
                                    // For example, a model with dimensions numbered Entity,
                                    // Account and Scenario yields the names of Entity and Account
                                    // joined by a comma, because Scenario is in NONEDDDIM.
                                    List<String> dimNames = dimensionList.stream().filter(e -> !NONEDDDIM.contains(e.getNumber())).map(Dimension::getName).collect(Collectors.toList());
                                    // The text property is added to the row's entity type only
                                    // when missing, so rows sharing the type add it once and later
                                    // rows reuse it.
                                    if (!row.getDataEntityType().getProperties().containsKey("controldim")){
                                        TextProp controlDim = new TextProp();
                                        controlDim.setName("controldim");
                                        row.getDataEntityType().getProperties().add(controlDim);
                                    }
                                    row.set("controldim",StringUtils.join(dimNames, ","));
                                }
                            }
                        }
                    }
                }
                this.getQueryResult().setDataCount(billDataCount);
                return allRows;
            }

            @Override
            public int getRealCount() {
                // Delegates to the default count.
                return super.getRealCount();
            }
        });
    }
}
