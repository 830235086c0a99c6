package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachBtnOption;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickEvent;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.BizEntryCacheData;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill {

    protected final static Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);

    /**
     * 单据类型
     */
    protected String billType = null;

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {


    }

    /**
     * 新增行后的处理，适用于业务计划上调单
     *
     * @param e
     */
    protected void doBizPlanUpAfterAddRow(AfterAddRowEventArgs e) {
        String entityName = e.getEntryProp().getName();
        if (entityName.startsWith("bizentryentity")) {
            // Drops the leading "biz" (3 characters) to get the matching main entry key, e.g.
            // "bizentryentity1" becomes "entryentity1".
            String mainEntityName = entityName.substring(3);
            Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
            // This holds the dimension group of the main row the business rows belong to. When it
            // is empty, new rows get no group or detail id and are not cached.
            String busPlanDetailRowInfo = getView().getPageCache().get("combinedimension" + mainEntityName);
            EntryTemplateConfig bizEntryTempCfg = entryTemplateConfig.get(entityName);
            //拆分维度字段名称
            String combineDimensionKey = bizEntryTempCfg.getCombineDimensionKey();
            //拆分维度行ID key
            String bizDetailKey = bizEntryTempCfg.getBizDetailKey();

            if (StringUtils.isNotEmpty(busPlanDetailRowInfo)) {
                //表示审批单据新增了业务明细行
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                for (RowDataEntity row : rowDataEntities) {
                    getModel().setValue(combineDimensionKey, busPlanDetailRowInfo, row.getRowIndex());
                    // Each new business row gets a fresh global id, stored as a string. The
                    // business cache is keyed by this id, so it must be unique per row.
                    getModel().setValue(bizDetailKey, String.valueOf(DBServiceHelper.genGlobalLongId()), row.getRowIndex());
                }
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityName);
                //将业务行入缓存
                addBizEntryCacheData(entityName, bizDetailKey, entryEntity);
            }
        } else if (entityName.startsWith("entryentity")) {
            //上调业务计划单新增明细行保存业务明细
            int indexRow = e.getInsertRow();
            // A new main row refreshes the business entry from the main row at the insert
            // position.
            entryentityRowClickToRefreshBizEntry(indexRow, entityName);

        }
    }

    /**
     * 从页面缓存读取业务明细缓存数据
     *
     * @return 缓存数据集
     */
    protected BizEntryCacheData getBizEntryCacheData() {
        String bizEntryCacheStr = this.getView().getPageCache().get("bizEntryCache");
        BizEntryCacheData bizEntryCacheData;
        // With no cache yet, an empty object is returned but not stored in the page cache.
        if (StringUtils.isEmpty(bizEntryCacheStr)) {
            bizEntryCacheData = new BizEntryCacheData();
        } else {
            bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
        }
        return bizEntryCacheData;
    }


    /**
     * Removes every cached business row whose combine dimension value equals dimGroupStr, then
     * writes the cache back. With an empty dimGroupStr nothing is removed, but the cache is still
     * rewritten.
     */
    protected BizEntryCacheData removeBizEntryRowsToCache(String bizentryname, String dimGroupStr, String combineDimensionKey) {
        String bizEntryCacheStr = this.getView().getPageCache().get("bizEntryCache");
        BizEntryCacheData bizEntryCacheData;
        if (StringUtils.isEmpty(bizEntryCacheStr)) {
            bizEntryCacheData = new BizEntryCacheData();
        } else {
            bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
        }
        Map<String, SimpleDynamicObject> bizEntryDynamicObjCol = bizEntryCacheData.getBizEntryDynamicObjCol(bizentryname);
        if (bizEntryDynamicObjCol != null && !bizEntryDynamicObjCol.isEmpty() && StringUtils.isNotEmpty(dimGroupStr)) {
            bizEntryDynamicObjCol.entrySet().removeIf(entry -> {
                SimpleDynamicObject value = entry.getValue();
                Object dimGroup = value.getValue(combineDimensionKey);
                // Only a value equal to the string matches, so a null group never matches.
                if (dimGroupStr.equals(dimGroup)) {
                    return true;
                } else {
                    return false;
                }
            });
        }
        this.getView().getPageCache().put("bizEntryCache", SerializationUtils.toJsonString(bizEntryCacheData));
        return bizEntryCacheData;
    }

    /**
     * 将业务明细维护的行加入缓存
     *
     * @param bizEntityName
     * @param bizdetailkey
     * @param entrys
     */
    protected void addBizEntryCacheData(String bizEntityName, String bizdetailkey, DynamicObjectCollection entrys) {
        String bizEntryCacheStr = this.getView().getPageCache().get("bizEntryCache");
        BizEntryCacheData bizEntryCacheData;
        if (StringUtils.isEmpty(bizEntryCacheStr)) {
            bizEntryCacheData = new BizEntryCacheData();
        } else {
            bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
        }
        for (DynamicObject bizentry : entrys) {
            String detailId = bizentry.getString(bizdetailkey);
            bizEntryCacheData.addBizEntryRowToCache(bizEntityName, detailId, bizentry);
        }
        this.getView().getPageCache().put("bizEntryCache", SerializationUtils.toJsonString(bizEntryCacheData));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        Object operateSource = afterDoOperationEventArgs.getSource();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Submit and unsubmit hooks run only when the operation succeeded. New entry handling
        // below runs whether or not it succeeded.
        if ((operateSource instanceof Submit) && operationResult.isSuccess()) {
            afterSubmit();
        } else if ((operateSource instanceof UnSubmit) && operationResult.isSuccess()) {
            afterUnSumbit();
        } else if (operateSource instanceof NewEntry) {
            // 锁定新增行的单元格
            String operateKey = ((NewEntry) operateSource).getOperateKey();
            // The operation key maps to its entry key, e.g. "newentry1" to "entryentity1".
            String entryKey = operateKey.replace("newentry", "entryentity");
            int rowCount = this.getModel().getEntryRowCount(entryKey);
            // Only the last row is locked, because the new row is taken to be the one appended at
            // the end.
            lockCellsByRows(entryKey, new int[]{rowCount - 1}, false, true);
        }
        // Attachments are refreshed after every operation, whatever its outcome.
        setAttachments();
    }

    private void addRelationDimListener() {
        BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
        if (entryInfo != null) {
            Map<String, EntryTemplateConfig> entryConfigInfo = entryInfo.getEntryTemplateConfig();
            entryConfigInfo.values().forEach(entryTemplateConfig -> {
                entryTemplateConfig.getEntryColumns().forEach(column -> {
                    if (column.getType() == ColumnEnum.RelationDimension) {
                        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(column.getKey());
                        if (basedataEdit != null) {
                            basedataEdit.addBeforeF7SelectListener(this);
                        }
                    }
                });
            });
        }
    }

    private void addBaseDataListener() {
        BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
        if (entryInfo != null) {
            Map<String, EntryTemplateConfig> entryConfigInfo = entryInfo.getEntryTemplateConfig();
            entryConfigInfo.values().forEach(entryTemplateConfig -> {
                entryTemplateConfig.getEntryColumns().forEach(column -> {
                    if (column.getType() == ColumnEnum.Dimension) {
                        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(column.getKey());
                        if (basedataEdit != null) {
                            basedataEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                                @Override
                                public void beforeF7Select(BeforeF7SelectEvent beforeF7Select) {
                                    DimensionColumn dimensionColumn = (DimensionColumn) column;
                                    beforeFilterDimensionF7(dimensionColumn.getBussinessModelId(), dimensionColumn.getDimensionMemberRanges(), beforeF7Select);
                                }
                            });
                        }
                    }
                });
            });
        }
    }

    /**
     * 单据新增和加载数据处理
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        loadBillData();
    }

    protected Long getBizCtrlRangeId() {
        // A custom parameter takes precedence over the scheme's business range. With neither, 0 is
        // returned.
        Long id = (Long) this.getView().getFormShowParameter().getCustomParam("bizCtrlRangeId");
        if (id != null) {
            return id;
        }
        DynamicObject schemeObj = (DynamicObject) this.getModel().getValue("applyscheme");
        if (schemeObj != null) {
            return schemeObj.getLong("bizrange.id");
        }
        return 0L;
    }

    @Override
    public void afterLoadData(EventObject e) {
        loadBillData();
    }

    /**
     * 是否是 新增页面
     *
     * @return
     */
    protected boolean isAddNewForm() {
        return getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
    }

    private void loadBillData() {
        initBillBaseInfo();
        beforeInitEntityData();
        initEntityData();
        afterInitEntityData();
        // All values above were set by code, so the model is marked clean and the user is not
        // asked to save an unchanged bill.
        this.getModel().setDataChanged(false);
        // This runs on both new and loaded bills, so the button is added on every load.
        addCustomBtnToAttachPanel();
    }

    /**
     * 在附件面板上添加来源单据按钮
     */
    private void addCustomBtnToAttachPanel() {
        AttachmentPanel attachmentPanel = this.getAttachmentPanel();
        List<AttachBtnOption > btns = new ArrayList<>(16);
        btns.add(new AttachBtnOption("viewSourceBillBtn",new LocaleString(ResManager.loadKDString("来源单据", "BgApplyBillBasePlugin_attachment_01", "epm-eb-formplugin"))));
        attachmentPanel.addAttachOperaBtn(btns);
    }

    /**
     * 附件操作按钮点击事件
     * @param e 事件参数
     */
    public void attachmentOperaClick(AttachmentOperaClickEvent e) {
        String operaKey=e.getOperaKey();
        if("viewSourceBillBtn".contentEquals(operaKey)){
            Map<String, Object> attachmentInfo=(Map)e.getAttachmentInfo();
            Object uid = attachmentInfo.get("uid");
            //查询附件记录
            QFilter filter = new QFilter("fnumber", "=", uid);
            // The attachment number equals the uid shown in the panel. Its record gives the bill
            // type and the id of the bill it was uploaded on.
            DynamicObject attachmenObj = BusinessDataServiceHelper.loadSingleFromCache("bos_attachment", "fbilltype, finterid", filter.toArray());
            if(attachmenObj ==null){
                //附件上传后未直接保单的情况，不存在finterid
                this.getView().showTipNotification(ResManager.loadKDString("此附件上传后单据未保存。", "BgApplyBillBasePlugin_attachment_02", "epm-eb-formplugin"));
                return;
            }
            long finterid = attachmenObj.getLong("finterid");
            // The current bill's own attachments have nothing else to open.
            if(finterid == IDUtils.toLong(this.getModel().getValue("id"))){
                //本身就是来源单据上传的附件不需要再查看
                this.getView().showTipNotification(ResManager.loadKDString("此附件来源本单据。", "BgApplyBillBasePlugin_attachment_03", "epm-eb-formplugin"));
                return;
            }
            String fbilltype = attachmenObj.getString("fbilltype");
            // Bill types other than the two handled here do nothing.
            if(StringUtils.equals(fbilltype,"eb_bgapplybill")){
                DynamicObject applyBill = BusinessDataServiceHelper.loadSingleFromCache(finterid, "eb_bgapplybill");
                IFormView parentView = this.getView().getParentView();
                ApplyBillType billType = ApplyBillType.getBillTypeByNumber(applyBill.getString("billtype"));
                String billNumber = applyBill.getString("billnumber");
                BaseShowParameter baseShowParameter = BgApplyBillHelper.getInstance().getBgApplyTypeBillFormShow(applyBill.getLong("applyscheme.id"), this.getModelId(),billNumber, billType);
                Long orgId = applyBill.getLong("org.id");
                baseShowParameter.setCustomParam("orgId", orgId);
                baseShowParameter.setPkId(finterid);
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.setStatus(OperationStatus.VIEW);
                // Adding the source id to this page id gives each source bill its own page id.
                baseShowParameter.setPageId(this.getView().getPageId() + finterid);
                baseShowParameter.setParentPageId(parentView.getPageId());
                baseShowParameter.setParentFormId(parentView.getEntityId());
                parentView.showForm(baseShowParameter);
                // The form was shown through the parent view, so the parent's pending actions must
                // be sent for the tab to open.
                this.getView().sendFormAction(parentView);
            } else if(StringUtils.equals(fbilltype,"eb_centralappbill")){
                DynamicObject approveBill = BusinessDataServiceHelper.loadSingleFromCache(finterid, "eb_centralappbill");
                String billId = approveBill.getString("id");
                Map<String, Object> openParameter = new HashMap<>(16);
                openParameter.put("formId", "eb_centralappbill");
                openParameter.put("pkId", billId);
                FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setShowTitle(true);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * Unlike a full load, this skips bill base info and the before init step, and reuses the
     * units, listeners and column maps set up on first load. Value change handling is off so
     * refilled values do not trigger change logic.
     */
    protected void reloadEntityData() {
        // 禁止值改变处理
        setNeedDealPropchange(false);

        // 初始化单据体数据大集合
        initEntityData();
        // 自定义初始化逻辑
        afterInitEntityData();
        // 统一设置单据行属性
        afterReloadEntityData();

        // 恢复值改变处理
        setNeedDealPropchange(true);
    }

    private void afterReloadEntityData() {
        getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entityKey, tempConfig) -> {
            int rowCount = getModel().getEntryRowCount(entityKey);
            // One index per existing row, from 0 to rowCount - 1, so subclasses can reset
            // properties on every row.
            List<Integer> rowsIndex = CommonServiceHelper.buildIntArrays(rowCount);
            afterReloadEntityData(entityKey, tempConfig, rowsIndex);
        });
    }

    protected void afterReloadEntityData(String entityKey, EntryTemplateConfig templateConfig, List<Integer> rowsIndex) {

    }

    private void setPageEnableEditStatus(BillFieldStatus fieldStatus) {
        Long schemeId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("schemeId"));
        if (ReportSchemeService.getInstance().isSchemeClose(schemeId)) {
            fieldStatus.addDisableKeys(new String[]{"save", "submit", "btn_datainit", "flexpanelap1"});
        }
    }

    protected void initBillBaseInfo() {
        initBillNumber();
        setBillId();
    }

    protected void initEntityData() {
        // 1.获取申请表单中的配置
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        // Each addInfoLog call below marks the end of the step before it.
        LogHelper logHelper = new LogHelper(this.getBillNumber(), log);
        // 2.1从数据库加载预算申请单基本数据-未包含度量列
        Map<String, List<Object[]>> billDataFromDB = getBillDataFromDB(entryInfoFromFormParam);
        logHelper.addInfoLog("getBillDataFromDB");
        handleLogRowDatas(billDataFromDB, false);

        // 2.2 从OLAP替换度量值
        replaceMeasureFromOlap(billDataFromDB, entryInfoFromFormParam);
        logHelper.addInfoLog("replaceMeasureFromOlap");
        handleLogRowDatas(billDataFromDB, true);

        // 5.如果模板中有合计等要计算的列，则计算更新计算列的数据
        updateCalculateData(entryInfoFromFormParam, billDataFromDB);
        logHelper.addInfoLog("updateCalculateData");

        // 6.数据初始化完成，把数据放到单据模型里面
        fillEntryData(billDataFromDB);
        logHelper.addInfoLog("fillEntryData");

        // 更新缓存数据
        cacheInitEntityData(billDataFromDB);
        logHelper.addInfoLog("cacheInitEntityData");
    }

    /**
     * 按表单配置的日志标识记录行数据
     *
     * @param billDataFromDB
     * @param hasOlap
     */
    private void handleLogRowDatas(Map<String, List<Object[]>> billDataFromDB, boolean hasOlap) {
        Set<String> logSigns = this.getLogSignsFromForm();
        String billNumber = this.getBillNumber();
        // A row is logged only when the form's log signs hold the exact sign, e.g. bill number B
        // and entry "entryentity" give "B:RowDataHasOlap:entryentity".
        String sign = hasOlap ? "RowDataHasOlap:" : "RowDataNoOlap:";

        billDataFromDB.forEach((entryKey, rowsData) -> {
            String eachSign = billNumber + ":" + sign + entryKey;

            if (logSigns.contains(eachSign)) {
                CommonServiceHelper.handleLog(log, eachSign, SerializationUtils.toJsonString(rowsData));
            }
        });
    }

    /**
     * 将数据填充到单据体，默认不处理
     *
     * @param billDataFromDB
     */
    protected void fillEntryData(Map<String, List<Object[]>> billDataFromDB) {

    }

    /**
     * 将数据填充到各单据体
     *
     * @param billDataFromDB
     */
    protected void dealEntryData(Map<String, List<Object[]>> billDataFromDB) {
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String entityName = entry.getKey();
            EntryTemplateConfig entryConfig = entry.getValue();
            // 先清除单据体数据
            this.getModel().deleteEntryData(entityName);
            List<Object[]> billRowData = billDataFromDB.get(entityName);
            if (billRowData == null) {
                continue;
            }
            // Columns ending in "_text" are not filled from the row data.
            List<BaseColumn> main_collect = entryConfig.getEntryColumns().stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
            Map<String, Integer> columnIndexes = entryConfig.getColumnIndex();
            // The factor is 1/unit, e.g. unit 1000 gives 0.001. BigDecimal.divide with no scale
            // throws ArithmeticException when the quotient does not terminate, e.g. unit 3.
            BigDecimal unitData = BigDecimal.ONE.divide(getUnitData(entryConfig.getUnit()));
            for (Object[] billRowDatum : billRowData) {
                int newEntryRowIndex = this.getModel().createNewEntryRow(entityName);
                //处理主列
                main_collect.forEach(column -> {
                    Object val = billRowDatum[columnIndexes.get(column.getKey())];
                    if (entryConfig.getCurrencyColumnKeys().contains(column.getKey())) {
                        val = changeValByUnit(val, unitData);
                        // Currency values are scaled first and then size-checked. The column title
                        // is passed for the message.
                        val = checkNumSize((BigDecimal) val, column.getTitle());
                    }
                    this.getModel().setValue(column.getKey(), val, newEntryRowIndex);
                });
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entityName, newEntryRowIndex);
                // The row keeps its database entry id, taken from the "fentryid" position, rather
                // than a newly made one.
                entryRowEntity.set("id", billRowDatum[columnIndexes.get("fentryid")]);
            }
            DynamicObjectCollection entity = this.getModel().getEntryEntity(entityName);
            // Business entry rows are built in the model only to be serialized into the page
            // cache, and are then removed. Main entries are pushed to the entry cache and redrawn.
            if (entityName.startsWith("bizentryentity")) {
                String bizDetailKey = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName).getBizDetailKey();
                addBizEntryCacheData(entityName, bizDetailKey, entity);
                this.getModel().deleteEntryData(entityName);
            } else {
                this.getModel().updateEntryCache(entity);
                this.getView().updateView(entityName);
            }
        }
    }

    protected void cacheInitEntityData(Map<String, List<Object[]>> billDataFromDB) {
    }

    protected void beforeInitEntityData() {
        // step 0.需要先为所有单据体设置单位数据
        initEntityUnit();
        // step 1.获取单据上配置的模板信息
        BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
        // step 1.1 初始化多维度关系数据
        initMultiDimRelationData(bgApplyENtryInfo);
        // step 1.2 缓存列与维度编码的映射
        cacheColumnMapDimNum(bgApplyENtryInfo);

        // step 2 给列添加关联监听
        addColumnRefListener(bgApplyENtryInfo);

        // step 4.初始化列Map
        initColumnMapEntry(bgApplyENtryInfo);
    }

    /**
     * 初始化新单据的基本信息
     */
    protected void setNewBillBaseInfo() {
        Long schemeId = getSchemeId();
        getModel().setValue("applyscheme", schemeId);
        Long adminOrgId = getBgOrgId();
        getModel().setValue("org", adminOrgId);
        Long modelId = getModelId();
        getModel().setValue("model", modelId);
        //从界面参数带出年度、版本、数据类型和汇总组织
        Long yearId = (Long) this.getView().getFormShowParameter().getCustomParam("yearId");
        Long versionId = (Long) this.getView().getFormShowParameter().getCustomParam("versionId");
        Long dataTypeId = (Long) this.getView().getFormShowParameter().getCustomParam("dataTypeId");
        Long collectOrg = (Long) this.getView().getFormShowParameter().getCustomParam("collectOrgId");
        getModel().setValue("year", yearId);
        getModel().setValue("version", versionId);
        getModel().setValue("collectorg", collectOrg);
        getModel().setValue("datatype", dataTypeId);
        getModel().setValue("billtype", this.getBillType());

        // The proposer is always the current user and the apply date is server time, even when the
        // other values come from parameters.
        getModel().setValue("proposer", RequestContext.get().getUserId());
        getModel().setValue("applydate", TimeServiceHelper.now());
    }


    protected void afterInitEntityData() {
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The form status is applied before attachments are refreshed.
        updateFormStatus();
        setAttachments();
    }
}
