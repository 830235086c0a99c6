package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgApplyBillBasePlugin  extends AbstractBasePlugin  implements EntryGridBindDataListener ,
        CellClickListener,TabSelectListener,BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener , SelectRowsEventListener, IApplyBill{

    protected String billType = null;

    /**
     * 添加自定义字段(业务计划明细勾选框,维度组合列,分录自定义主键)
     */
    protected void addCustomColumn(ColumnsContext columnsContext){
        List<BaseColumn> mainColumns = columnsContext.getMainColumns();
        List<BaseColumn> bizColumns = columnsContext.getBizColumns();
        int entitySeq = columnsContext.getEntitySeq();

        BaseColumn checkBoxCol = new BaseColumn();
        // The entry sequence number is added to every key, so the columns of each entry have
        // distinct keys.
        checkBoxCol.setKey(ApplyTemplateUtils.FIELD_BUSPLANDETAIL + entitySeq);
        checkBoxCol.setCategory("h");
        checkBoxCol.setTitle(ResManager.loadKDString("业务计划明细","BgApplyBillPlugin_16","epm-eb-formplugin"));
        checkBoxCol.setType(ColumnEnum.CheckBox);
        checkBoxCol.setFieldtype(FieldTypeEnum.Boolean);

        // The checkbox goes to the main columns, and the two hidden text columns below go to the
        // business-detail columns.
        mainColumns.add(checkBoxCol);

        TextColumn combinedimension = new TextColumn();
        combinedimension.setKey(ApplyTemplateUtils.FIELD_COMBINEDIMENSION + entitySeq);
        combinedimension.setCategory("e");
        combinedimension.setTitle(ResManager.loadKDString("维度组合字段(隐藏)","BgApplyBillPlugin_17",
                "epm-eb-formplugin"));
        combinedimension.setType(ColumnEnum.Others);
        // The combined-dimension string is capped at 300 characters.
        combinedimension.setMaxLength(300);
        combinedimension.setBaseVisible(false);
        combinedimension.setFieldtype(FieldTypeEnum.TextField);

        bizColumns.add(combinedimension);

        TextColumn detailid = new TextColumn();
        detailid.setKey(ApplyTemplateUtils.FIELD_DETAILID + entitySeq);
        detailid.setCategory("e");
        detailid.setTitle(ResManager.loadKDString("分录自定义主键(隐藏)","BgApplyBillPlugin_18",
                "epm-eb-formplugin"));
        detailid.setBaseVisible(false);
        detailid.setType(ColumnEnum.Others);
        detailid.setFieldtype(FieldTypeEnum.TextField);
        bizColumns.add(detailid);

    }
    /**
     * 将列注册进加载数据EB模型那一步
     * @param entryKey
     * @param templateConfig
     * @param e
     */
    protected void createColApToFormParam(String entryKey, EntryTemplateConfig templateConfig, LoadCustomControlMetasArgs e) {
        EntryAp entryAp = createEntryAp(entryKey, templateConfig);
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", entryKey);
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
        // 设置动态标题
        Map<String, Object> props = new HashMap<>(1);
        // This second item targets the entry's tab, "tab" plus the entry key, and sets its title
        // to the template name.
        props.put("id", "tab" + entryKey);
        props.put("text", new LocaleString(templateConfig.getName()));
        e.getItems().add(props);
    }

    /**
     * 总席办
     * @param fieldstatus
     */
    protected void filterMetricCol4AuditBill(BillFieldStatus fieldstatus , CentralAppShowInfo centralAppShowInfo){
        /*判断度量列的值（01科目 02组织 ）是否满足单据的过滤条件（组织、科目），如果不满足 ，控制单据字段隐藏  */
        Map<String, EntryTemplateConfig> entityTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        Set<Long> entitySet = centralAppShowInfo.getEntitySet();	//单据组织
        Set<Long> accountSet = centralAppShowInfo.getAccountSet();	//单据科目
        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        Long accountDimId = iModelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber()).getId();
        Long entityDimId = iModelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber()).getId();
        Set<Long> permOrgIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), getModelId(),getBizCtrlRangeId(), DimMembPermType.READ,true);
        Set<Long> permAccountIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Account.getNumber(), getModelId(),getBizCtrlRangeId(), DimMembPermType.READ,true);
        boolean hasHideColumn = false;
        for (Map.Entry<String, EntryTemplateConfig> tempConfigEntry : entityTemplateConfig.entrySet()) {
            EntryTemplateConfig templateConfig = tempConfigEntry.getValue();
            Set<String> colDimNums = templateConfig.getColDimNums();
            // 科目和组织不一定包含在列维度中
            List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
            // Templates with no column dimensions or no columns are skipped, so their columns stay
            // visible.
            if(!CollectionUtils.isEmpty(colDimNums) && !CollectionUtils.isEmpty(entryColumns)){
                boolean hasAccount = colDimNums.contains(SysDimensionEnum.Account.getNumber());
                boolean hasEntity = colDimNums.contains(SysDimensionEnum.Entity.getNumber());
                for(BaseColumn column : entryColumns){
                    //同单据的列，科目，组织维度组合是唯一的
                    Map<Long, DataMapDimension> dimMembs = null;
                    if(column instanceof MeasureColumn){
                        // toMap throws IllegalStateException on a repeated dimension id, so each
                        // column may map a dimension only once.
                        dimMembs = ((MeasureColumn) column).getDataMapDimensions().stream().collect(Collectors.toMap(DataMapDimension::getDimensionId, p->p));
                    }else if(column instanceof CalculateColumn){
                        dimMembs = ((CalculateColumn) column).getDataMapDimensions().stream().collect(Collectors.toMap(DataMapDimension::getDimensionId, p->p));
                    }
                    /*判读单元格的取数维度,是否在单据的可见范围中*/
                    if(dimMembs != null){
                        DataMapDimension accountMemb = dimMembs.get(accountDimId);
                        // && binds tighter than ||. When Account is a column dimension, the member
                        // is checked against the bill's account set. Otherwise it is checked
                        // against read permission, and a null permission set hides nothing.
                        if(accountMemb != null && (hasAccount &&  !accountSet.contains(accountMemb.getDimensionRememberId())
                                || !hasAccount &&  permAccountIds != null && !permAccountIds.contains(accountMemb.getDimensionRememberId()))){
                            //科目维度不在可见范围的，隐藏
                            column.setBaseVisible(false);
                            fieldstatus.addHideKeys(column.getKey());
                            hasHideColumn = true;
                            // A column hidden for its account is not checked again for its entity,
                            // so each key is added to the hide list once.
                            continue;
                        }
                        DataMapDimension entityMemb = dimMembs.get(entityDimId);
                        if(entityMemb != null && (hasEntity &&  !entitySet.contains(entityMemb.getDimensionRememberId())
                                || !hasEntity &&  permOrgIds != null && !permOrgIds.contains(entityMemb.getDimensionRememberId()))){
                            //组织维度不在可见范围的，隐藏
                            column.setBaseVisible(false);
                            fieldstatus.addHideKeys(column.getKey());
                            hasHideColumn = true;
                        }
                    }
                }
            }
        }
        if(hasHideColumn){
            // Template info is re-cached only when a column was hidden, because setBaseVisible
            // changed the cached column objects.
            cacheTemplateInfo(getEntryInfoFromFormParam());
        }
    }

    protected boolean isMainEntry(String entryKey) {
        /**
         * 申请样表的分录名以entryentity开头
         */
        return entryKey.startsWith("entryentity");
    }

    protected boolean isBizEntry(String entryKey) {
        /**
         * 业务计划明细的分录名以bizentryentity开头
         */
        return entryKey.startsWith("bizentryentity");
    }

    public String getBillType() {
        return getBillTypeWithShowParam(null);
    }

    protected String getBillTypeWithShowParam(FormShowParameter formShowParameter) {
        // The bill type is worked out once per plugin instance. After the first call, a different
        // show parameter passed in is ignored.
        if (billType == null) {
            if (formShowParameter == null) {
                formShowParameter = getView().getFormShowParameter();
            }
            billType = (String) formShowParameter.getCustomParam("bill_type");//初始化：单据类型
            if (billType == null) {
                // A missing "bill_type" parameter means an apply bill.
                billType = ApplyBillType.APPLY.getNumber();
            }
        }

        return billType;
    }

    protected boolean isApplyBill() {
        return ApplyBillType.APPLY.getNumber().equals(getBillType());
    }
    protected boolean isApplyStatisticsBill() {
        return ApplyBillType.APPLYSTATISTICS.getNumber().equals(getBillType());
    }

    protected boolean isCollectBill() {
        // 单据类型是申请汇总时
        return ApplyBillType.COLLECY.getNumber().equals(getBillType());
    }

    protected boolean isSplitBill() {
        return ApplyBillType.SPLIT.getNumber().equals(getBillType());
    }

    protected boolean isSplitDetailBill() {
        return ApplyBillType.SPLITDETAIL.getNumber().equals(getBillType());
    }

    protected boolean isApplyAuditBill() {
        return ApplyBillType.APPLYAUDIT.getNumber().equals(getBillType());
    }
    protected boolean isAuditStatisticsBill() {
        return ApplyBillType.AUDITSTATISTICS.getNumber().equals(getBillType());
    }
    protected boolean isApplyRejectBill() {
        return ApplyBillType.APPLYREJECT.getNumber().equals(getBillType());
    }
    protected boolean isCllectRejectBill() {
        return ApplyBillType.COLLECTREJECT.getNumber().equals(getBillType());
    }
    protected boolean isCollectAuditBill() {
        return ApplyBillType.COLLECYAUDIT.getNumber().equals(getBillType());
    }

    /**
     * 从表单参数中获取模板id，当前返回空集合
     * @param formShowParameter
     * @return
     */
    protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {
        // Always empty, so callers get no template ids from this source.
        List<Long> tempIds = new ArrayList<>(16);
        return tempIds;
    }

    /**
     * 从方案中获取页面的样表模板id集合
     * @param formShowParameter
     * @return
     */
    protected List<Long> queryTempIdsByScheme(FormShowParameter formShowParameter) {
        Long schemeId = this.initReportSchemeId(formShowParameter);
        DynamicObject schemeList = BusinessDataServiceHelper. loadSingleFromCache(schemeId, "eb_rptscheme");
        // A scheme that cannot be loaded stops the page with a business error rather than showing
        // an empty bill.
        if (schemeList == null) {
            throw new KDBizException(ResManager.loadKDString("所选方案不存在或者已过期，请刷新页面重试。","BgApplyBillPlugin_37",
                    "epm-eb-formplugin"));
        }
        Long orgId = IDUtils.toLong(formShowParameter.getCustomParam("orgId"));
        Long modelId = IDUtils.toLong(formShowParameter.getCustomParam("modelId"));
        Set<Long> tempIds = BgApplyBillUtils.getInstance().getTemplateByOrg(orgId, schemeId, modelId);
        // The list order follows the returned set's iteration order.
        return new ArrayList<>(tempIds);
    }

    /**
     * 从总席办审批参数中获取单据上的模板id集合
     */
    protected List<Long> queryTempIdsByAuditConfig(FormShowParameter formShowParameter){
        List<Long> tempIds = new ArrayList<>(16);
        String paramStr = (String) formShowParameter.getCustomParam("applyAuditParam");
        CentralAppShowInfo config = SerializationUtils.fromJsonString(paramStr , CentralAppShowInfo.class);
        tempIds.addAll(config.getTemplates());
        return tempIds;
    }

    /**
     * 从form页面中获取页面的了样表id与申请汇总样表id的映射关系
     * @return
     */
    protected Map<String, Long> getTemplateIds() {
        Map<String, Long> templateIds = null;
        String paramStr = (String) this.getView().getFormShowParameter().getCustomParam("EntityMapTemplateIds");
        // With no mapping parameter an empty map is returned, never null, so callers can look up
        // keys directly.
        if (paramStr == null) {
            templateIds = new HashMap<>(16);
        } else {
            // The parameter holds a Base64-serialized map, not JSON like the other parameters.
            templateIds = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(paramStr);
        }
        return templateIds;
    }

    private void cacheColumnMapDimNum(BgApplyENtryInfo entryInfo) {
        if (entryInfo != null) {
            Map<String, String> indexMapDimNum = new HashMap<>(16);
            Map<String, EntryTemplateConfig> entryConfigInfo = entryInfo.getEntryTemplateConfig();
            entryConfigInfo.values().forEach(entryTemplateConfig -> {
                indexMapDimNum.putAll(entryTemplateConfig.selectColumnMapDimNum());
            });
            // Keys from all templates go into one map. If two templates share a key, the one
            // iterated later wins.
            this.getPageCache().put("indexMapDimNum", SerializationUtils.toJsonString(indexMapDimNum));
        }
    }
    public Map<String, String> getColumnMapDimNum() {
        String cacheStr = this.getPageCache().get("indexMapDimNum");
        if (cacheStr != null) {
            Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(cacheStr, Map.class);
            return map;
        }
        // Returns null when nothing is cached, so callers must check for null rather than for an
        // empty map.
        return null;
    }

    public String getCurrentDimNumber(String controlKey) {
        // controlKey must not be null. "collectorg" is answered before the cache is read, so it
        // works even when nothing is cached.
        if(controlKey.equals("collectorg")){
            //若字段为申请单位  直接返回申请单维度组织
            return SysDimensionEnum.Entity.getNumber();
        }
        Map<String, String> columnMapDimNum = this.getColumnMapDimNum();
        if (columnMapDimNum != null) {
            return columnMapDimNum.get(controlKey);
        }
        return null;
    }


    private void registDynamicProps(MainEntityType newMainType) {
        BgApplyENtryInfo bgApplyENtryInfo = this.getEntryInfoFromFormParam();
        for (Map.Entry<String, EntryTemplateConfig> entry : bgApplyENtryInfo.mergeAllEntryConfig().entrySet()) {
            registEntryField(newMainType, entry.getKey(), entry.getValue());
        }
    }
    /**
     * 动态注册分录字段
     */
    private void registEntryField(MainEntityType newMainType, String mainEntityNumber, EntryTemplateConfig templateConfig) {
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(mainEntityNumber);
        List<BaseColumn> main_collect = templateConfig.getEntryColumns();
        // 创建动态属性的index
        entryType.createPropIndexs();
        ApplyTemplateUtils.registEntryDynamicProps(entryType, main_collect);
        EntryAp entryAp = createEntryAp(mainEntityNumber, templateConfig);
        // 预加载动态控件
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        Map<String, Object> control = entryAp.createControl();
        // Freeze flags must be set on the control map before it is sent to the client by
        // preInvokeControlMethod below.
        this.putFreezeFiled(control, main_collect);
        clientViewProxy.preInvokeControlMethod(mainEntityNumber, "createGridColumns", new Object[]{control});
    }

    private void putFreezeFiled(Map<String, Object> control, List<BaseColumn> main_collect){
        Set<String> freezeColumns = new HashSet<>(16);
        for(BaseColumn column : main_collect){
            if(column.isFreeze()){
                freezeColumns.add(column.getKey());
            }
        }
        if(control!=null){
            // Expects "columns" in the control map to be a list of column maps keyed by
            // "dataIndex".
            List<Map<String,Object>> list = (List<Map<String, Object>>) control.get("columns");
            for(Map<String,Object> column : list){
                if(freezeColumns.contains(column.get("dataIndex"))){
                    column.put("isFixed",true);
                }
                // 固定分组列下的列
                if(column.get("children") != null){
                    List<Map<String,Object>> childrens = (List<Map<String, Object>>) column.get("children");
                    for(Map<String,Object> column1 : childrens){
                        if(freezeColumns.contains(column1.get("dataIndex"))){
                            // A frozen child marks its parent group column as fixed, not the child
                            // itself, so the whole group is frozen.
                            column.put("isFixed",true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册按钮点击事件
        this.addItemClickListeners(new String[]{"toolbarap", "advcontoolbarap"});
        String[] loglabel = {"viewrejectlog"};
        this.addClickListeners(loglabel);
        // 业务组织的时候，注册基础资料的绑定事件,用于区分重复行
        this.addBaseDataListener();
        // 业务组织及分录行维度成员的上下级关系，处理上末级的值同步
        this.addRelationDimListener();
        // 组织F7过滤
        this.addF7SelectListener(this, new String[]{"collectorg"});
        /*申请单分录维度的F7参照，获取构建数据”被选择过的维度成员“字段，用于处理维度成员重复的行*/
        this.addEntityCellClickListener();
        // 为tab添加选择监听器
        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(this);
        // 为附件上传注册监听事件
        AttachmentPanel attachmentPanel = getAttachmentPanel();
        attachmentPanel.addUploadListener(this);
        // 为下载附件注册监听事件
        attachmentPanel.addDownloadListener(this);
        // 为附件右键注册监听事件
        attachmentPanel.addOperaClickListener(this);

        String entryPrefix = "entryentity";
        // Registers row clicks on exactly the ten grids entryentity1 to entryentity10, so each
        // must exist on the form.
        for (int i = 1; i <= 10; i++) {
            // 增加行选择器监听器
            EntryGrid entryGrid = this.getView().getControl(entryPrefix + i);
            entryGrid.addRowClickListener(this);
        }
    }

    @Override
    public void remove(UploadEvent evt) {
        Object[] attachs = evt.getUrls();
        List<Map<String, Object>> removeAttachments = new ArrayList<>(16);
        String removeAttachmentsStr = (String) this.getPageCache().get("removeAttachments");
        if (StringUtils.isNotEmpty(removeAttachmentsStr)) {
            removeAttachments = (List<Map<String, Object>>) SerializationUtils.fromJsonString(removeAttachmentsStr, List.class);
        }
        // Only the first URL of the event is recorded. Earlier removals stay in the page cache
        // list, which only grows here.
        if (attachs != null && attachs.length > 0) {
            Map<String, Object> map = (Map<String, Object>) attachs[0];
            QFilter filter = new QFilter("fnumber", "=", map.get("uid"));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_attachment", filter.toArray());
            // Attachments with no "bos_attachment" record are not queued, though the list is still
            // written back.
            if (dynamicObject != null) {
                map.put("billPkId", dynamicObject.get("finterid"));
                map.put("entityNum", dynamicObject.get("fbilltype"));
                removeAttachments.add(map);
            }
        }
        this.getPageCache().put("removeAttachments", SerializationUtils.toJsonString(removeAttachments));
    }

    /**
     * 为申请单样表的单元格添加监听事件，用于处理行内“是否选择过维度成员”字段的赋值
     */
    private void addEntityCellClickListener() {
        // Covers the same ten grids, 1 to 10, as registerListener.
        for (int i = 1; i < 11; i++) {
            EntryGrid entryGrid = this.getControl("entryentity" + i);
            entryGrid.addCellClickListener(this);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    protected void doBizPlanUpAfterDelRow(AfterDeleteRowEventArgs e) {
        String entityName = e.getEntryProp().getName();
        if (entityName.startsWith("bizentryentity")) {
            //删除业务计划明细时刷新主表的汇总字段值。
            String mainEntityName = entityName.substring(3);
            Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();
            // The row info is read before removeBizEntryRowsToCache runs, so the check below uses
            // the value from before the removal.
            String busPlanDetailRowInfo = this.getView().getPageCache().get("combinedimension" + mainEntityName);
            EntryTemplateConfig bizEntryTempCfg = entryTemplateConfig.get(entityName);
            String bizDetailKey = bizEntryTempCfg.getBizDetailKey();
            this.removeBizEntryRowsToCache(entityName, busPlanDetailRowInfo, bizEntryTempCfg.getCombineDimensionKey());
            if (StringUtils.isNotEmpty(busPlanDetailRowInfo)) {
                // 当前维度组合key的业务计划全部删除了 需要将隐藏的数据再次写回去
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityName);
                this.addBizEntryCacheData(entityName, bizDetailKey, entryEntity);
            }
            this.reCalcSummaryField(entityName);
        } else if (entityName.startsWith("entryentity")) {
            //删除主样表时，需加载与之关联的业务计划
            EntryGrid entryGrid = this.getView().getControl(entityName);
            int indexRow = entryGrid.getEntryState().getFocusRow();
            this.entryentityRowClickToRefreshBizEntry(indexRow, entityName);
        }
    }

    /**
     * 删除行时刷新主表的汇总字段值
     * @param bizentityName
     */
    private void reCalcSummaryField(String bizentityName) {
        Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();
        EntryGrid entrygrid = this.getView().getControl(bizentityName.substring(3));
        int selectRow = entrygrid.getEntryState().getFocusRow();
        // -1 means no row is focused in the main grid, and then no summary field is recalculated.
        if (selectRow != -1) {
            EntryTemplateConfig bizTemplateConfig = entryTemplateConfig.get(bizentityName);
            Map<String,String> bizSumColumns = bizTemplateConfig.getBizSumColumns();
            // Gets the main entry's config by swapping the prefix. It must exist for every
            // business-detail entry, or getCurrencyColumnKeys is called on null.
            Set<String> mainCurrencyColumnKeys = entryTemplateConfig.get(bizentityName.replace("bizentryentity", "entryentity")).getCurrencyColumnKeys();
            Set<String> bizCurrencyColumnKeys = bizTemplateConfig.getCurrencyColumnKeys();
            BigDecimal unitData = this.getUnitData(bizTemplateConfig.getUnit());
            for (Map.Entry<String,String> column : bizSumColumns.entrySet()) {
                String sumfield = column.getKey();	//业务计划明细实体字段
                String hcolumnkey = column.getValue();	//申请样表字段标识
                DynamicObjectCollection bizentryEntity = getModel().getEntryEntity(bizentityName);
                BigDecimal sumresult = BigDecimal.ZERO;
                // Only BigDecimal and Integer values are added. Null and other number types count
                // as zero.
                for (DynamicObject dy : bizentryEntity) {
                    Object o = dy.get(sumfield);
                    if (o instanceof BigDecimal) {
                        sumresult = sumresult.add((BigDecimal) o);
                    }else if(o instanceof Integer){
                        sumresult = sumresult.add(new BigDecimal((Integer)o));
                    }
                }
                //单独处理投资回报明细行为汇总时 金额乘以投资回报明细的单位
                if(bizCurrencyColumnKeys.contains(sumfield)){
                    sumresult = sumresult.multiply(unitData);
                }
                //如果是主表金额，会在汇总时作调整
                if(mainCurrencyColumnKeys.contains(hcolumnkey)){
                    sumresult = sumresult.divide(unitData);
                }
                // The total replaces the main entry's value on the focused row; it is not added to
                // it.
                getModel().setValue(hcolumnkey, sumresult, selectRow);
            }
        }
    }
}
