package kd.epm.eb.formplugin.applybill;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationItem;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationMember;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationScheme;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 申报单相关操作基类
 */
public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener,
        CellClickListener,
        TabSelectListener,
        BeforeF7SelectListener,
        RowClickEventListener,
        UploadListener,
        AttachmentDownloadListener,
        AttachmentOperaClickListener,
        SelectRowsEventListener,
        IApplyBill {

    protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);// 日志对象
    /**
     * Suppression depth for property-change handling: setNeedDealPropchange(false) raises it and
     * setNeedDealPropchange(true) lowers it, so every false call must be paired with a true call.
     * Nested pairs work; after two false calls and one true call the count is 1, and handling is
     * still suppressed.
     */
    protected int noDeedDealPropChangeCount = 0;
    // 非空时表示正在进行汇总数据更新
    protected String isAggDataUpdate = null;
    // 非空时表示正在进行拆分数据更新
    protected String isSplitDataUpdate = null;

    /**
     * 设置多维关系主维度结果，并缓存满足关系的明细主维度成员id
     *
     * @param multiDimRelationScheme
     * @param rowIndex
     * @param extendName
     */
    private void setMultiDimRelationUpdateKey(MultiDimRelationScheme multiDimRelationScheme, int rowIndex, String extendName) {
        List<MultiDimRelationItem> multiDimRelationItems = getMultiDimRelationItems(multiDimRelationScheme, rowIndex, extendName);
        log.info("======================================");
        log.info("handleMultiMainColumnChange:multiDimRelationItems.size():" + multiDimRelationItems.size());
        //底层的数据
        MultiDimRelationItem multiDimRelationItem = getDetailRefMembInfo(multiDimRelationItems);
        if (multiDimRelationItem != null) {
            //拿主维度维度信息
            MultiDimRelationMember mainDimMember = multiDimRelationItem.getMainDimMember();
            log.info("handleMultiMainColumnChange:mainDimMember.getDimMemberId():" + mainDimMember.getDimMemberId());
            String dimColumnKey = mainDimMember.getDimColumnKey();
            // The main member must map to a column on this bill and have a non-empty id. Otherwise
            // saving the value is refused with a business error.
            if (StringUtils.isEmpty(dimColumnKey) || IDUtils.isEmptyLong(mainDimMember.getDimMemberId())) {
                throw new KDBizException(ResManager.loadResFormat("%1维度在此申报单找不到对应的列。", "BgApplyBillBasePlugin_3", "epm-eb-formplugin",
                        new Object[]{dimColumnKey}));
            }
            //赋值主维度成员ID
            getModel().setValue(dimColumnKey, mainDimMember.getDimMemberId(), rowIndex);

            Object value = getModel().getValue(dimColumnKey, rowIndex);
            if (!isApplyBill() && !isApplyAuditBill()) {
                // The text column is written with handling suppressed, so this secondary write
                // does not start a second round of property-change logic. The true call restores
                // the depth afterwards.
                setNeedDealPropchange(false);
                getModel().setValue(dimColumnKey + "_text", getCellData(value), rowIndex);
                setNeedDealPropchange(true);
            }

        } else {
            //当不满足多维度关系，则将主维度列数据清空
            getModel().setValue(multiDimRelationScheme.getMainDimColumnKey(), null, rowIndex);
        }

        // Leaf main-dimension ids from every relation item are cached, not only from the one
        // applied. If no item matches, an empty JSON list is cached under this key.
        List<Long> mainIds = new ArrayList<>(16);
        for (MultiDimRelationItem cacheRelationItem : multiDimRelationItems) {
            if (cacheRelationItem.getMainDimMember().isLeaf()) {
                mainIds.add(cacheRelationItem.getMainDimMember().getDimMemberId());
            }
        }
        // The key is suffixed with extendName, so each extended column keeps its own id list.
        this.getPageCache().put("cacheRelationMainDimIds#" + extendName, SerializationUtils.toJsonString(mainIds));
        log.info("======================================");
    }

    /**
     * 满足此维度联动关系中的明细对象
     *
     * @param multiDimRelationItems
     * @return
     */
    private MultiDimRelationItem getDetailRefMembInfo(List<MultiDimRelationItem> multiDimRelationItems) {
        //遍历 维度关系对象
        for (MultiDimRelationItem relationItem : multiDimRelationItems) {
            //获取维度对象，如果是底层明细，则直接返回
            if (relationItem.getMainDimMember().isLeaf()) {
                // The first leaf in list order is returned, so the item order decides which main
                // member is written to the row.
                return relationItem;
            }
        }

        return null;
    }

    /**
     * Clears an updated column, and the FixedValue columns of the same entry, wherever that column
     * appears in an entry template config.
     */
    private void updateFixValue(Map<String, EntryTemplateConfig> entryTemplateConfig, String updateKey, int rowIndex, Object newValue, boolean setFixValueEmpty) {
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String mapkey = entry.getKey();
            List<BaseColumn> list = entry.getValue().getEntryColumns();

            for (BaseColumn column : list) {
                String key = column.getKey();
                if (key.equals(updateKey)) {
                    ColumnEnum type = column.getType();
                    int value = type.getValue();
                    if (value == 4) {
                        // For a non-empty new value, columns are cleared only when
                        // setFixValueEmpty is set. For null or an empty string they are always
                        // cleared.
                        if (newValue != null && !"".equals(newValue)) {

                            int entryRowCount = this.getModel().getEntryRowCount(mapkey);
                            // With no rows in this entry, the column scan for this entry stops.
                            // Later entries are still processed.
                            if (entryRowCount < 1) {
                                break;
                            }
                            // 固定列清空
                            if (setFixValueEmpty) {
                                // 当前处理行清空
                                if (mapkey.startsWith("biz")) {
                                    //根据不同的实体处理全部行
                                    for (int i = 0; i < entryRowCount; i++) {
                                        this.getModel().setValue(updateKey, null, i);
                                    }
                                } else {
                                    this.getModel().setValue(updateKey, null, rowIndex);
                                }
                                // 与影响列相关的固定列清空
                                for (BaseColumn baseColumn : list) {
                                    // Every FixedValue column of the same entry is cleared
                                    // together with the updated column.
                                    if (ColumnEnum.FixedValue.getValue() == baseColumn.getType().getValue()) {
                                        if (mapkey.startsWith("biz")) {
                                            //根据不同的实体处理全部行
                                            for (int i = 0; i < entryRowCount; i++) {
                                                this.getModel().setValue(baseColumn.getKey(), null, i);
                                            }
                                        } else {
                                            this.getModel().setValue(baseColumn.getKey(), null);
                                        }

                                    }
                                }
                            }
                        } else {
                            int entryRowCount = this.getModel().getEntryRowCount(mapkey);
                            if (entryRowCount < 1) {
                                break;
                            }
                            // 修改的受影响的列-设置为空
                            if (mapkey.startsWith("biz")) {
                                //根据不同的实体处理全部行
                                for (int i = 0; i < entryRowCount; i++) {
                                    this.getModel().setValue(updateKey, null, i);
                                }
                            } else {
                                this.getModel().setValue(updateKey, null);
                            }

                            for (BaseColumn baseColumn : list) {
                                if (ColumnEnum.FixedValue.getValue() == baseColumn.getType().getValue()) {
                                    if (mapkey.startsWith("biz")) {
                                        //根据不同的实体处理全部行
                                        for (int i = 0; i < entryRowCount; i++) {
                                            this.getModel().setValue(baseColumn.getKey(), null, i);
                                        }
                                    } else {
                                        this.getModel().setValue(baseColumn.getKey(), null);
                                    }

                                }
                            }
                        }

                    }
                }
            }
        }
    }


    /**
     * 判断是否是新增行
     *
     * @param rowObj
     * @return
     */
    protected boolean isNewRow(DynamicObject rowObj) {
        // A row id of 0 marks a row that has not been saved yet.
        long id = rowObj.getLong("id");
        return id == 0;
    }

    /**
     * 子单据头列（h_ 开头）变更时，记录该列的初始值
     *
     * @param e
     */
    private void dealModifColumnCellChange(PropertyChangedArgs e) {
        //申报单不处理
        if (this.isApplyBill() || isAggDataUpdate()) {
            // Apply bills and changes made during an aggregation update are not recorded.
            return;
        }

        String itemKey = e.getProperty().getName();
        if (itemKey.startsWith("h_")) {
            String entityKey = e.getProperty().getParent().getName();
            // Only the first change in the change set is used.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            DynamicObject rowObj = this.getModel().getEntryRowEntity(entityKey, rowIndex);

            EntryTemplateConfig tempConfig = this.getTempConfig(entityKey);
            Set<String> modifKeys = tempConfig.getModifKeys();
            if (modifKeys.contains(itemKey)) {
                //不处理新增行时跳过
                if (!this.dealNewRowColChanged() && isNewRow(rowObj)) {
                    return;
                }
                Long currentRowId = rowObj.getLong("id");
                // The initial value is recorded before the after-change hook runs, so the hook
                // already sees it in the cache.
                dealModifColumnCellChange(entityKey, newValue, oldValue, currentRowId, itemKey, rowIndex);
                afterModifColumnCellChange(entityKey, newValue, oldValue, currentRowId, itemKey, rowIndex);
            }
        }
    }


    /**
     * 是否处理新增行的列变更，默认不处理
     *
     * @return
     */
    protected boolean dealNewRowColChanged() {
        return false;
    }

    /**
     * 处理子单据头列变更
     */
    protected void dealModifColumnCellChange(String entityKey, Object newValue, Object oldValue,
                                             Long currentRowId, String columnKey, int rowIndex) {

        // 同一个字段、同一行数据，保留最初始值
        this.recordColumnInitData(entityKey, currentRowId, oldValue, columnKey);

    }

    /**
     * 记录初始值
     */
    protected void recordColumnInitData(String entryKey, Long currentRowId, Object oldValue, String columnKey) {
        Map<String, Map<Long, Map<String, Object>>> changeAuditData = getOrCacheColumnInitData(null);
        Map<Long, Map<String, Object>> data = changeAuditData.computeIfAbsent(entryKey, key -> new HashMap<>(16));
        Map<String, Object> initData = data.computeIfAbsent(currentRowId, key -> new HashMap<>(16));
        // Only the first old value per entry, row id and column is kept. If a cell goes A to B and
        // then B to C, A stays recorded. The cache is written back only when a new key is added.
        if (!initData.containsKey(columnKey)) {
            initData.put(columnKey, oldValue);
            getOrCacheColumnInitData(changeAuditData);
        }
    }

    /**
     * 获取对应的配置信息
     *
     * @param entryKey
     * @return
     */
    protected EntryTemplateConfig getTempConfig(String entryKey) {
        EntryTemplateConfig templateConfig =
                this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entryKey);
        return templateConfig;
    }


    /**
     * The nesting is entry key, then row id, then column key, then initial value.
     */
    @Override
    public Map<String, Map<Long, Map<String, Object>>> getOrCacheColumnInitData(Map<String, Map<Long, Map<String, Object>>> auditData) {
        // This method both reads and writes. With null it loads the map from the page cache, or
        // gives a new empty map if nothing is cached. With a map it stores that map in the page
        // cache and returns it. Changes to a loaded map persist only after it is passed back in.
        if (auditData == null) {
            String cacheStr = getPageCache().get("ChangeAuditData");
            if (cacheStr == null) {
                auditData = new HashMap<>(16);
            } else {
                auditData = (Map<String, Map<Long, Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(cacheStr);
            }
        } else {
            getPageCache().put("ChangeAuditData", SerializationUtils.serializeToBase64(auditData));
        }
        return auditData;
    }

    /**
     * 保存数据完成前调用
     *
     * @param saveEventArgs
     */
    protected void beforeFinishSaveData(BillSaveEventArgs saveEventArgs) {
        updateNewRowChangeRecord(saveEventArgs);
    }

    /**
     * 如果单据缓存中存在：新增+新行的记录，且此时真正保存了，则需要更新这个记录
     */
    protected void updateNewRowChangeRecord(BillSaveEventArgs saveEventArgs) {
        Map<String, List<AuditRecordObj>> allChangeRecord = saveEventArgs.getAllChangeRecord();
        if (notEmpty(allChangeRecord)) {
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            allChangeRecord.forEach((entryKey, records) -> {
                // Only records that are both new and detail are passed on for updating.
                List<AuditRecordObj> newRowRecords = records.stream()
                        .filter(record -> record.isNew() && record.isDetail())
                        .collect(Collectors.toList());
                ApplyBillPluginUitl.updateNewRowChangeRecord(newRowRecords, this.getTempConfig(entryKey), modelCacheHelper);
            });
        }
    }

    /**
     * 处理其他关联列时，不需要实时触发propertyChanged事件
     *
     * @return
     */
    protected boolean needDealPropchange() {
        // Handling resumes only when every suppressing call has been undone and the depth is back
        // to zero.
        if (noDeedDealPropChangeCount == 0) {
            return true;
        }
        return false;
    }

    protected boolean isSplitDataUpdate() {
        // Any non-null string counts as true.
        if (isSplitDataUpdate != null) {
            return true;
        }
        return false;
    }

    protected void setSplitDataUpdate(boolean yes) {
        if (yes) {
            isSplitDataUpdate = "true";
        } else {
            isSplitDataUpdate = null;
        }
    }

    protected boolean isAggDataUpdate() {
        if (isAggDataUpdate != null) {
            return true;
        }
        return false;
    }

    protected void setIsAggDataUpdate(boolean yes) {
        if (yes) {
            isAggDataUpdate = "true";
        } else {
            isAggDataUpdate = null;
        }
    }

    protected void setNeedDealPropchange(boolean needDeal) {
        if (needDeal) {
            noDeedDealPropChangeCount--;
        } else {
            noDeedDealPropChangeCount++;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // The item permission check runs before any operation branch.
        checkItemPerm(opKey);
        if (StringUtils.equals("save", formOperate.getOperateKey())) {
            doSave(args, opKey);
        } else if (StringUtils.equals("submit", formOperate.getOperateKey())) {
            doSubmit(args);
        } else if (StringUtils.equals("newbizentry", formOperate.getOperateKey())) {
            doBizEntryAddNew(args);
        } else if (StringUtils.equals("deletebizentry", formOperate.getOperateKey())) {
            args.setCancel(true);
            Tab tabap = (Tab) getView().getControl("tabap");
            String currentTab = tabap.getCurrentTab();
            // Tab keys carry the entry suffix from index 14 onward. For example, "tabentryentity1"
            // becomes "bizdeleteentry1", so the platform operation is cancelled and reissued for
            // the entry of the current tab.
            String trueOperation = "bizdeleteentry" + currentTab.substring(14);
            getView().invokeOperation(trueOperation);
        } else if (opKey.startsWith("viewadj")) {
            doViewAjust();
        } else if (StringUtils.equals("btn_datainit", opKey)) {
            doDataInit(args);
        } else if (StringUtils.equals("btn_formatset", opKey)) {
            openFormatSetForm();
        } else if (StringUtils.equals("export", opKey)) {
            Boolean flag = beforeEntryEntityExport();
            // The default export runs only when beforeEntryEntityExport returns false, which is
            // the default here.
            if (!flag) {
                mainEntryEntityExport();
            }
        } else if ("statistics".equals(opKey)) {
            handleOpenStatsForm();
        } else if ("unsubmit".equals(opKey)) {
            checkBeforeUnSubmit(args);
        } else if (StringUtils.equals("btn_viewattachment", opKey)) {
            List<Long> relationIds = getRelationIds();
            openViewAttachment(relationIds);
        }
    }

    protected Boolean beforeEntryEntityExport() {
        return false;
    }

    /**
     * 反提交前检查是否可以反提交，需要确认时弹出确认框并取消本次操作
     */
    private void checkBeforeUnSubmit(BeforeDoOperationEventArgs args) {
        String billNumber = this.getBillNumber();
        String billType = this.getBillType();
        // Without a bill number or bill type no check is made, and unsubmit goes ahead.
        if (StringUtils.isEmpty(billNumber) || StringUtils.isEmpty(billType)) {
            return;
        }
        Map<String, String> billInfo = new HashMap<>(16);
        billInfo.put(billNumber, billType);
        String confirmMessage = CentralAppBillService.getInstance().checkBeforeRevoke(billInfo);
        if (StringUtils.isNotEmpty(confirmMessage)) {
            // The current unsubmit is cancelled. Any further action waits for the confirm callback
            // with key "unSubmit".
            this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("unSubmit", this));
            args.setCancel(true);
        }
    }

    protected void mainEntryEntityExport() {

    }

    /**
     * 附件查看
     */
    protected void openViewAttachment(List<Long> relationIds) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approvebill_attachment");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("附件查看", "BgApplyBillBasePlugin_4", "epm-eb-formplugin", new Object[0]));
        Map<String, Object> params = new HashMap<>(16);
        params.put("relationIds", SerializationUtils.serializeToBase64(relationIds));
        params.put("modelId", getModelId());
        formShowParameter.setCustomParams(params);
        getView().showForm(formShowParameter);
    }

    /**
     * 保存动作
     *
     * @param args
     * @param opKey
     */
    private void doSave(BeforeDoOperationEventArgs args, String opKey) {
        BillVerifyResult verifyResult = new BillVerifyResult();
        saveBillData(false, opKey, verifyResult);
        // For bills that are neither collect bills nor apply bills, the result is marked cancelled
        // after saving, so the platform save does not run.
        if (!isCollectBill() && !isApplyBill()) {
            // 非汇总单、非申报单时取消后续动作
            verifyResult.setCancel(true);
        }
        handleVerifyResult(args, verifyResult,
                ResManager.loadKDString("保存成功。", "BgApplyBillBasePlugin_5", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("保存失败", "BgApplyBillBasePlugin_6", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * 查看调整明细
     */
    protected void doViewAjust() {
        //查看调整
        Tab tab = (Tab) getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // For example, tab "tabentryentity1" maps to grid "entryentity1".
        String entityName = currentTab.replaceAll("tabentryentity", "entryentity");
        EntryGrid entrygrid = getView().getControl(entityName);// 表格的实体标识
        int currentRowIndex = entrygrid.getEntryState().getFocusRow();
        // 没有选择行，给提示
        if (currentRowIndex > -1) {
            selectRowDimInfo(currentRowIndex, entityName);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "BgApplyBillBasePlugin_7", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 数据初始化
     *
     * @param args
     */
    private void doDataInit(BeforeDoOperationEventArgs args) {
        // The platform operation is cancelled. The init form opens instead and reports back
        // through the "btn_datainit" close callback.
        args.setCancel(true);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_bgapplybill_datainit");
        formShowParameter.setCustomParam("bizCtrlRangeId",this.getBizCtrlRangeId());
        Tab tabap = (Tab) getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();
        String entryentityname = currentTab.substring(3);
        BgApplyENtryInfo entryInfoFromFormParam = this.getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entityEntryTemplateConfig = entryTemplateConfig.get(entryentityname);
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("entityEntryTemplateConfig",
                SerializationUtils.toJsonString(entityEntryTemplateConfig));

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_datainit"));
        formShowParameter.setCaption(ResManager.loadKDString("数据初始化维度选择", "BgApplyBillBasePlugin_8", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 业务明细增行
     *
     * @param args
     */
    private void doBizEntryAddNew(BeforeDoOperationEventArgs args) {
        // The platform operation is always cancelled here. The tab-specific operation is invoked
        // only when the checks below pass.
        args.setCancel(true);
        Tab tabap = (Tab) getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();
        // As with delete, for example "tabentryentity1" gives "biznewentry1", and substring(3)
        // gives the entry name "entryentity1".
        String trueOperation = "biznewentry" + currentTab.substring(14);
        String entryentityname = currentTab.substring(3);
        String busPlanDetailRowInfo = (String) this.getView().getPageCache().get("combinedimension" + entryentityname);
        EntryGrid entrygrid = getView().getControl(entryentityname);// 表格的实体标识
        int currentRow = entrygrid.getEntryState().getFocusRow();// 获取当前行
        //判断行是否可以增行
        if (currentRow == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先勾选预算申报信息当前行的[业务计划明细]", "BgApplyBillBasePlugin_9", "epm-eb-formplugin", new Object[0]));
            return;
        }
        BgApplyENtryInfo entryInfoFromFormParam = this.getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entityEntryTemplateConfig = entryTemplateConfig.get(entryentityname);
        String bizentityName = "biz" + entryentityname;
        EntryTemplateConfig bizentityEntryTemplateConfig = entryTemplateConfig.get(bizentityName);
        // If either the entry config or its "biz" config is missing, nothing happens and no tip is
        // shown.
        if (entityEntryTemplateConfig == null || bizentityEntryTemplateConfig == null) {
            return;
        }
        String busPlanDetailKey = entityEntryTemplateConfig.getBusPlanDetailKey();
        //判断否钩选了业务计划明细
        Object value = this.getModel().getValue(busPlanDetailKey, currentRow);
        // The plan-detail cell must parse as "true", ignoring case. The cached combine-dimension
        // info for this entry must also be non-empty.
        if (value != null && Boolean.parseBoolean(value.toString())
                && !StringUtils.isEmpty(busPlanDetailRowInfo)) {
            getView().invokeOperation(trueOperation);

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先勾选预算申报信息当前行的[业务计划明细]", "BgApplyBillBasePlugin_9", "epm-eb-formplugin", new Object[0]));
        }

    }

    private void doSubmit(BeforeDoOperationEventArgs args) {
        try {
            BillVerifyResult verifyResult = new BillVerifyResult();
            saveBillData(true, "", verifyResult);
            // A failed verification cancels the submit.
            if (!verifyResult.isSuccess()) {
                args.setCancel(true);
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(
                    ResManager.loadResFormat("提交失败：%1", "BgApplyBillBasePlugin_10", "epm-eb-formplugin", new Object[]{e.getMessage()}));
            args.setCancel(true);
        }
    }
}
