package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.epm.eb.business.applybill.service.MultiDimRelationService;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.dimension.multidimrelation.domain.BillAllMultiRelationDomain;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogHelper;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 申请单基础插件
 */
public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener,AttachmentDownloadListener,
                AttachmentOperaClickListener, SelectRowsEventListener,IApplyBill {

    protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);
    private MultiDimRelationService multiDimRelationService=MultiDimRelationService.getInstance();

    private void setAttachPanelBtnVisible(List<Map<String, Object>> attaches) {
        // Users whose limited model list includes this model keep all attachment buttons. Everyone
        // else gets restricted buttons on attachments from other bills.
        boolean modelManage=MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
        if(!modelManage) {
            //非当前单据的附件，限制其操作按钮
            for(Map<String, Object> attachment:attaches) {
                Long billId = this.getBillId();
                Object billPkId = attachment.get("billPkId");
                // Attachments whose billPkId matches this bill keep their own visibility setting.
                if(billId.equals(IDUtils.toLong(billPkId))) {
                    continue;
                }
                // The mask is written as given, and the attachment map is modified in place.
                attachment.put("visible", "11000");
            }
            ClientViewProxy cvp = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
            // The whole list, including the untouched entries, is pushed to the panel's "v"
            // property.
            cvp.setFieldProperty("dmp_attachmentpanelap", "v", attaches);
        }
    }

    //非创建者当前单据不能编辑
    private void checkNotCreator(BillFieldStatus fieldStatus) {
        FormShowParameter showParam=this.getView().getFormShowParameter();
        Object notCreatorTip=showParam.getCustomParam("NOT_CREATOR");
        if(notCreatorTip!=null){
            // The unsubmit button is hidden for any non-creator. The tip appears only when the
            // bill status is "A" or "C".
            fieldStatus.addHideKeys("unsubmit");
            String billstatus = (String) this.getValue("billstatus", null);
            if(billstatus!=null && (billstatus.equals("A")|| billstatus.equals("C"))){
                this.getView().showTipNotification(ResManager.loadKDString("非单据创建者，当前单据以查看方式打开。","BgApplyBillBasePlugin_1","epm-eb-formplugin",new Object[0]));
            }
        }
    }

    private void initMultiDimRelationData(BgApplyENtryInfo bgApplyENtryInfo) {
        BillAllMultiRelationDomain multiDimRelationList =
                multiDimRelationService.getMultiDimRelationList(bgApplyENtryInfo,getModelId());
        setMultiDimRelationList(multiDimRelationList);
    }

    /***
     * 业务数据列锁定
     */
    protected void lockBizSumColumn() {
        BgApplyENtryInfo bgApplyENtryInfo=this.getEntryInfoFromFormParam();
        IDataModel dataModel=this.getModel();
        IFormView formView=this.getView();
        Iterator<Map.Entry<String,EntryTemplateConfig>> iterator = bgApplyENtryInfo.getEntryTemplateConfig().entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, EntryTemplateConfig> tempConfig = iterator.next();
            Map<String, String> bizSumColumns = tempConfig.getValue().getBizSumColumns();

            // Keys starting with "entryentity" are main entries and are skipped. Only
            // bizentryentityN configs with non-empty bizSumColumns go on to lock columns.
            if(tempConfig.getKey().startsWith("entryentity") || bizSumColumns == null || bizSumColumns.isEmpty()) {
                continue;
            }
            //bizentryentity1 取出对应的业务数据列
            String entityKey = tempConfig.getKey().replace("bizentryentity", "entryentity");
            String[] lockKeys = bizSumColumns.values().toArray(new String[0]);//key、加锁的列信息
            //获取单据行数
            int entityCount=dataModel.getEntryRowCount(entityKey);//对应bizentryentity1 单据行数
            String busPlanKey= bgApplyENtryInfo.getEntryTemplateConfig().get(entityKey).getBusPlanDetailKey();

            for(int i=0; i<entityCount; i++) {

                Object value = dataModel.getValue(busPlanKey, i);
                //行是否为业务数据行
                if((boolean) value && lockKeys.length>0) {
                    // Only rows flagged as business data get the bizSumColumns values locked.
                    // Other rows stay editable.
                    formView.setEnable(Boolean.FALSE, i, lockKeys);
                }
            }
        }
    }

    /***
     * 初始化币种单位信息
     */
    private void initEntityUnit(){
        Map<String,String> entityUnitSet=new HashMap(16);
        Map<String,EntryTemplateConfig> entryTemplateConfig=this.getEntryInfoFromFormParam().getEntryTemplateConfig();
        for(Map.Entry<String,EntryTemplateConfig> templateConfigEntry:entryTemplateConfig.entrySet()){
            if(this.isMainEntry(templateConfigEntry.getKey())) {
                String unit = templateConfigEntry.getValue().getUnit();
                entityUnitSet.put(templateConfigEntry.getKey(),unit);
            }
        }
        // Only entryentity1's unit is written to moneyunit. If that key is absent, null is
        // written, while all main-entry units are still passed to the cache.
        String firstEntityKey="entryentity1";
        this.getModel().setValue("moneyunit",entityUnitSet.get(firstEntityKey));
        this.getOrCacheEntityUnitSet(entityUnitSet);
    }

    /***
     * 将对象转BigDecimal
     * @param value
     * @return
     */
    private BigDecimal convertBigDecimal(Object value){
        // Null becomes zero. A value whose text is not numeric throws NumberFormatException.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /***
     * 当前分录 默认字段显隐
     * @param fieldStatus
     */
    private void setFieldDefaultVisible(BillFieldStatus fieldStatus){
        fieldStatus.addHideKeys(ApplyBillConstant.entry_bizentryentity);
        fieldStatus.addShowKeys("bizentryentity1");//默认显示第一个业务数据分录
        Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();
        boolean hasBizEntity = false;
        for(Map.Entry<String, EntryTemplateConfig> entryCfg:entryTemplateConfig.entrySet()){
            // This call also hides bizentryentityN on the view directly when it returns false. The
            // show key for bizentryentity1 added above is applied later in handleFieldUpdate, so
            // that entry is shown again regardless.
            boolean showBizPlanColumn=this.needShowBizPlanColumn(entryTemplateConfig,entryCfg.getKey());
            List<BaseColumn> collect = entryCfg.getValue().getEntryColumns();
            for(BaseColumn basecolumn:collect){
                if(!showBizPlanColumn && basecolumn.getKey().equals(entryCfg.getValue().getBusPlanDetailKey())){
                    fieldStatus.addHideKeys(basecolumn.getKey());//隐藏业务数据列
                }
            }
            if(showBizPlanColumn){
                hasBizEntity = true;
            }
        }
        // advconap is hidden only when no entry at all qualifies for the business column.
        if(!hasBizEntity){//整个业务模板，都没有业务数据列，则隐藏单据内存在业务数据按钮
            fieldStatus.addHideKeys("advconap");
        }
        fieldStatus.addHideKeys("viewrejectlogpanel", "sourcebill");//隐藏 审批批注信息、来源单据
    }

    /***
     * 判断该分录是否显示，业务数据列
     * @param entryTemplateConfig
     * @param currentEntityKey
     * @return
     */
    private boolean needShowBizPlanColumn(Map<String, EntryTemplateConfig> entryTemplateConfig, String currentEntityKey){
        boolean result = false;
        if(currentEntityKey.startsWith("bizentryentity")){
            return result;
        }
        // For example, "entryentity2" maps to "bizentryentity2". Keys that are already business
        // entries return false above without hiding anything.
        String bizEntityKey = "bizentryentity" + currentEntityKey.replace("entryentity", "");
        String billType = this.getBillType();
        // Only these five bill types can show the business column. For them the matching business
        // config must exist, or the lookup below fails.
        if(ApplyBillType.APPLY.getNumber().equals(billType) || ApplyBillType.APPLYAUDIT.getNumber().equals(billType) ||
                ApplyBillType.APPLYREJECT.getNumber().equals(billType) || ApplyBillType.OLDAPPLY.getNumber().equals(billType)
                || ApplyBillType.OLDAPPLYAUDIT.getNumber().equals(billType)){
            EntryTemplateConfig bizEntityConfig = entryTemplateConfig.get(bizEntityKey);
            result = bizEntityConfig.getBizSumColumns() != null && !bizEntityConfig.getBizSumColumns().isEmpty();
        }
        if(!result){//不显示业务数据分录，则隐藏该业务数据分录
            this.getView().setVisible(false, bizEntityKey);
        }
        return result;
    }

    private void setAdvconapVisible(boolean visible) {
        this.getView().setVisible(visible, "advconap");
    }

    private void setVisibleForBizEntry(int showBizTab) {
        // Business tabs are numbered 1 to 10. A showBizTab outside that range hides all ten.
        for (int i = 1; i < 11; i++) {
            if(i==showBizTab) {
                this.getView().setVisible(true, "bizentryentity" + i);
                continue;
            }
            this.getView().setVisible(false, "bizentryentity" + i);
        }

    }


    protected void initBillNumber() {
        String billNumber = (String) this.getView().getFormShowParameter().getCustomParam("billnumber");
        if (billNumber!=null) {
            this.getModel().setValue("billnumber", billNumber);
        }
    }

    /**
     * Each step only collects keys into fieldStatus, and handleFieldUpdate applies them all at the
     * end. Steps that call the view directly (lockEntryCells, needShowBizPlanColumn,
     * initSetRowRejectTxt) take effect at once, so a later collected hide or disable can override
     * them.
     */
    private void updateFormStatus() {
        BillFieldStatus fieldStatus = new BillFieldStatus();

        LogHelper logHelper = new LogHelper(this.getBillNumber(), log);
        setEntryEntityStatus(fieldStatus);
        //当前分录显/隐字段默认配置
        setFieldDefaultVisible(fieldStatus);
        logHelper.addInfoLog("setFieldDefaultVisible");
        setFieldStatus(fieldStatus);
        logHelper.addInfoLog("setFieldStatus");
        setColumnStatus(fieldStatus);
        logHelper.addInfoLog("setColumnStatus");
        setButtonStatus(fieldStatus);
        logHelper.addInfoLog("setButtonStatus");
        setCellsStatus(fieldStatus);
        logHelper.addInfoLog("setCellsStatus");
        setRowStatus(fieldStatus);
        logHelper.addInfoLog("setRowStatus");
        setOtherControlStatus(fieldStatus);
        logHelper.addInfoLog("setOtherControlStatus");
        checkNotCreator(fieldStatus);
        logHelper.addInfoLog("checkNotCreator");
        // This hook runs after every other collector and just before the keys are applied, so keys
        // a subclass adds here are still honoured.
        setMutexLock(fieldStatus);
        this.handleFieldUpdate(fieldStatus);
        logHelper.addInfoLog("handleFieldUpdate");
    }

    //预留个口子...
    protected void setMutexLock(BillFieldStatus fieldStatus) {
    }

    /***
     * updateFormStatus 回调接口
     * @param fieldStatus
     */
    protected void handleFieldUpdate(BillFieldStatus fieldStatus) {
        IFormView formView=this.getView();
        //处理页面隐藏的字段
        if(!fieldStatus.getHideKeys().isEmpty()){
            // Hides are applied before shows and disables before enables, so a key added to both
            // lists ends up visible or enabled. setFieldDefaultVisible and setEntryEntityStatus
            // rely on this when they hide a group and then show one member.
            formView.setVisible(false, fieldStatus.getHideKeys().toArray(new String[fieldStatus.getHideKeys().size()]));
        }
        //显示字段
        if(!fieldStatus.getShowKeys().isEmpty()){
            formView.setVisible(true,fieldStatus.getShowKeys().toArray(new String[fieldStatus.getShowKeys().size()]));
        }
        //不可编辑的字段
        if(!fieldStatus.getDisableKeys().isEmpty()){
            formView.setEnable(Boolean.FALSE, fieldStatus.getDisableKeys().toArray(new String[fieldStatus.getDisableKeys().size()]));
        }
        //可编辑的字段
        if(!fieldStatus.getEnableKeys().isEmpty()){
            formView.setEnable(Boolean.TRUE, fieldStatus.getEnableKeys().toArray(new String[fieldStatus.getEnableKeys().size()]));
        }
        //不可编辑的列头字段
        if(!fieldStatus.getColumnDisableKeys().isEmpty()){
            formView.setEnable(Boolean.FALSE, -1, fieldStatus.getColumnDisableKeys().toArray(new String[fieldStatus.getColumnDisableKeys().size()]));
        }
        //分录行锁定
        if(!fieldStatus.getDisableRowIndex().isEmpty()){
            fieldStatus.getDisableRowIndex().forEach((entryKey, rowIndexs) ->{
                if(!rowIndexs.isEmpty()){
                    int[] indexs = CommonServiceHelper.changeIntArrays(rowIndexs);
                    // Entries without a grid control are skipped without error.
                    EntryGrid grid = (EntryGrid) this.getControl(entryKey);
                    if(grid != null){//锁定
                        grid.setRowLock(true, indexs);
                    }
                }
            });
        }
    }

    // 详见 handleFieldUpdate
    protected void setFieldStatus(BillFieldStatus fieldStatus) {
        // These fields are hidden in every state. A subclass that overrides this method without
        // calling super will show them.
        fieldStatus.addHideKeys(new String[] {"splitdata1", "splitdata2",
                "splitdata3", "splitdata14", "budgetorg",
                "remark","splitorg","srcbillnumber","approvelevel",
                "rejectadjtime","rejectadjuser"
        });

    }

    // 详见 handleFieldUpdate
    protected void setOtherControlStatus(BillFieldStatus fieldStatus) {
        setCtrlStatusByBillStatus(fieldStatus);
        initSetRowRejectTxt();
        setPageEnableEditStatus(fieldStatus);
        setCtrlStatusByFormStatus(fieldStatus);
    }

    // 详见 handleFieldUpdate
    protected void setCtrlStatusByFormStatus(BillFieldStatus fieldStatus) {

        if (isView()) {
            fieldStatus.addDisableKeys(new String[] {
                    "flexpanelap", "attachmentpanelap"
            });
            fieldStatus.addDisableKeys(ApplyBillConstant.entry_entryentity);
            fieldStatus.addDisableKeys(ApplyBillConstant.entry_bizentryentity);
            fieldStatus.addHideKeys(new String[] {
                    "save", "submit", "unsubmit", "export","btn_viewappbill"
            });
            fieldStatus.addHideKeys(ApplyBillConstant.btns_saveentity);
            fieldStatus.addHideKeys(ApplyBillConstant.btns_newentry);
            fieldStatus.addHideKeys(ApplyBillConstant.btns_import);
            fieldStatus.addHideKeys(ApplyBillConstant.btns_deleteentry);
            fieldStatus.addHideKeys("newbizentry","deletebizentry","btn_bizimport");
        }

    }

    // 详见 handleFieldUpdate
    protected void setCtrlStatusByBillStatus(BillFieldStatus fieldStatus) {

    }
    /***
     * 所有分录tab隐藏，再显示主分录tab
     * @param fieldStatus
     */
    protected void setEntryEntityStatus(BillFieldStatus fieldStatus) {
        // All entry tabs are hidden first, then "tab" plus each main entry key is shown. This
        // relies on shows being applied after hides.
        fieldStatus.addHideKeys(ApplyBillConstant.tab_tabentryentity);
        //默认显示 "单据内数据" 分录tab
        this.getEntryInfoFromFormParam().getEntryTemplateConfig().keySet()
                .forEach(entryKey ->{
                    if(this.isMainEntry(entryKey)){
                        fieldStatus.addShowKeys("tab"+entryKey);
                    }
                });
    }

    // 详见 handleFieldUpdate
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        //隐藏填报状态：数据初始化按钮
        fieldStatus.addHideKeys(new String[] {"btn_datainit","savesplit","btn_c_view","statistics","newbizentry",
                "deletebizentry","btn_bizimport"});
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewdata);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewattachment); //查看附件 默认隐藏
        //隐藏审批和汇总状态：驳回调整按钮

        setRejectItemHide(fieldStatus);
        //仅申请状态下保留导入按钮
        setImportButtonHide(fieldStatus);
        //无驳回日志时驳回信息不可用
        setRejectDisable(fieldStatus);
        //切换显示
        setMemberShowInfoBtnStatus(fieldStatus);
    }

    /***
     * 默认隐藏“切换”显示按钮
     */
    protected void setMemberShowInfoBtnStatus(BillFieldStatus fieldStatus) {
        fieldStatus.addHideKeys(new String[] {"changemembershow0","changemembershow1","changemembershow2"});
    }

    /*
     * @Description: 驳回日记无数据时 button不可用
     */
    private void setRejectDisable(BillFieldStatus fieldStatus){
        // The reject log is queried on every form status update. A null or empty result disables
        // the button.
        List<RejectLog> rejectLogs = RejectBillService.getInstance().listRejectLogBySpnumber(getBillNumber());
        if (CollectionUtils.isEmpty(rejectLogs)){
            fieldStatus.addDisableKeys("viewrejectlog");
        }else {
            fieldStatus.addEnableKeys("viewrejectlog");
        }
    }

    private boolean isView() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only VIEW counts as read-only here. Other operation statuses keep the editing controls.
        return status == OperationStatus.VIEW;
    }

    protected boolean isSubmited() {
        String billstatus = (String) this.getValue("billstatus", null);
        // "C" is the only bill status treated as submitted.
        return "C".equals(billstatus);
    }

    private void setImportButtonHide(BillFieldStatus fieldStatus) {
        if(!this.isApplyBill()) {
            fieldStatus.addHideKeys(ApplyBillConstant.btns_import);
        }

    }
    private void setRejectItemHide(BillFieldStatus fieldStatus) {
        // btn_viewreject is always hidden. The reject-row buttons stay only for apply-audit and
        // collect-audit bills.
        fieldStatus.addHideKeys("btn_viewreject");
        if (!isApplyAuditBill() && !isCollectAuditBill()) {
            fieldStatus.addHideKeys(ApplyBillConstant.btns_rejectrow);
        }
    }

    protected void setCellsStatus(BillFieldStatus fieldStatus) {
        this.lockEntryCells();
    }

    protected void setRowStatus(BillFieldStatus fieldStatus) {

    }

    /***
     * 监听模板的列字段 校验取数
     * 将字段数据存入pageCache
     * @param bgApplyENtryInfo
     */
    private void addColumnRefListener(BgApplyENtryInfo bgApplyENtryInfo) {
        Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();
        //entryKey => columnList
        Map<String, List<BaseColumn>> entryconfiginfo = new HashMap<>(16);
        for(Map.Entry<String, EntryTemplateConfig> entry: entryTemplateConfig.entrySet()) {
            entryconfiginfo.put(entry.getKey(), entry.getValue().getEntryColumns());
        }
        // The update-map keys become the monitored columns. Both are cached as JSON for later
        // field-change handling.
        Map<String, List<String>> updateColumnKeyMap = getNeedUpdatedColumnKeys(entryconfiginfo);
        Iterator<String> iterator = updateColumnKeyMap.keySet().iterator();
        List<String> monitorColumnKeyList = new ArrayList(16);
        while(iterator.hasNext()) {
            String key = iterator.next();
            monitorColumnKeyList.add(key);
        }
        //取值列集合
        this.getPageCache().put("monitorColumnKeyList", SerializationUtils.toJsonString(monitorColumnKeyList));
        this.getPageCache().put("updateColumnKeyMap", SerializationUtils.toJsonString(updateColumnKeyMap));
    }

    /**
     * 驳回状态的行所有列不能编辑，否则驳回状态列可编辑
     * @param mainColumn
     * @param rowNum
     * @param rejectStatusTxt
     */
    protected void lockRejectRow(List<BaseColumn> mainColumn, int rowNum, String rejectStatusTxt) {
        List<String> keys = mainColumn.stream().map(BaseColumn::getKey).collect(Collectors.toList());
        // A rejected row gets every template column disabled. For any other status, only the first
        // column whose key starts with the reject-status prefix is enabled, and nothing changes if
        // there is none.
        if (RejectStatusEnum.reject.getDesc().equals(rejectStatusTxt)) {
            this.getView().setEnable(Boolean.FALSE, rowNum, keys.toArray(new String[keys.size()]));
        } else {
            Optional<String> opt = keys.stream().filter(e -> e.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)).findFirst();
            opt.ifPresent(colKey -> {
                this.getView().setEnable(Boolean.TRUE, rowNum, colKey);
            });
        }
    }

    /**
     * Rows use a fixed positional layout: 0 row id, 1 bill type, 2 bill number, 3 data type.
     * updateModifInfo adds 4 creator, 5 create time, 6 modifier and 7 modify time, so row arrays
     * must hold at least 8 slots.
     */
    protected void setDefaultColumnVal(Object[] rowVal,Long rowId, String billType,
                                       String billNumber,String dataType) {
        rowVal[0] = rowId;
        rowVal[1] = billType;
        rowVal[2] = billNumber;
        rowVal[3] = dataType;
    }

    protected void updateModifInfo(List<Object[]> rows,Long userId,Timestamp now) {
        rows.forEach(row -> {
            // The modifier and modify time are overwritten on every call. Creator and create time
            // are filled only when null, so saving a row again keeps its first creator.
            row[6] = userId;
            row[7] = now;
            if(row[4] == null) {//创建人为空
                row[4] = userId;
            }
            if(row[5] == null) {//创建时间为空
                row[5] = now;
            }
        });
    }

    protected void setDefaultColumnVal(Object[] rowVal, Long rowId, String billType,
                                       String billNumber, String dataType,
                                       List<BaseColumn> mainColumn,Map<String, Integer> columnIndex) {
        // Defaults apply only to columns listed in columnIndex whose slot is still null. The fixed
        // slots 0-3 are written afterwards, so they replace any default that landed there.
        for(BaseColumn column : mainColumn) {
            if(columnIndex.containsKey(column.getKey())) {
                int index = columnIndex.get(column.getKey());
                Object val = rowVal[index];
                //增加默认值的设置
                if(val == null) {
                    val = setDefaultData(val, column);
                    rowVal[index] = val;
                }
            }
        }
        setDefaultColumnVal(rowVal, rowId, billType, billNumber, dataType);
    }

    /*
     * @Description: 设置行驳回状态
     */
    protected void initSetRowRejectTxt(){
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public Long getModelId() {
        // The model field is tried first, then the "modelId" show parameter. If neither is
        // present, loading the form is aborted with a business exception.
        Long modelId = (Long) this.getValue("model", "id");
        if(modelId == null) {
            modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
            if(modelId == null) {
                throw new KDBizException(ResManager.loadKDString("获取体系信息失败", "BgApplyBillPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
        }
        return modelId;
    }
    @Override
    public void initialize() {
        super.initialize();
        BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryconfiginfo = bgApplyENtryInfo.mergeAllEntryConfig();
        //强制创建特殊的CustomControl
        for (String entrynumber : entryconfiginfo.keySet()) {
            this.getView().addCustomControls(new String[] { entrynumber });
            EntryGrid grid = (EntryGrid) this.getView().getControl(entrynumber);
            grid.addDataBindListener(this);
        }

    }

    protected void dealMemberShowTypeChange() {
        // Only a query string split by "&ac=" into exactly two parts, with the second part
        // containing the button prefix, counts as a switch. For example, "...&ac=btn_changeshow1"
        // gives "1" once the prefix is removed, and that value is looked up in MemberShowType.
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if(StringUtils.isEmpty(queryString)){
            return;
        }
        String showType = null;
        String[] split = queryString.split("&ac=");
        if (isChangeShowType(split)){//切换显示模式
            showType = getInitMemberShowType(split);
        }
        if (showType == null) {//因为随便触发其他事件也会到这里面来，所以没有传的话就不处理
            return;
        }
        // replace removes every occurrence of the prefix, not just the leading one.
        showType = showType.replace(this.getMemberShowTypeNumber(),"");
        MemberShowType showTypeEnum = MemberShowType.getEnumByValue(showType);
        // An unknown value or one equal to the current show type is ignored. Otherwise the only
        // effect here is storing the value in the page cache.
        if (showTypeEnum == null || showTypeEnum == getMemberShowType()){//与开关配置值相同，则不处理
            return;
        }
        if(isCacheMemberShowType()) {
            this.getView().getPageCache().put("memberShowType", showType);
        }
        return;
    }

    /**
     * 获取切换后的显示方式
     * @param split
     * @return
     */
    protected String getInitMemberShowType(String[] split) {
        return split[1];
    }

    protected boolean isChangeShowType(String[] split) {
        // If "&ac=" appears more than once, the split has more than two parts and the request is
        // ignored.
        return (split.length == 2 && split[1].contains(this.getMemberShowTypeNumber()));
    }

    protected String getMemberShowTypeNumber() {
        return "btn_changeshow";
    }

    /*
    * 切换模式是否缓存
    * */
    protected boolean isCacheMemberShowType() {
        return true;
    }
}
