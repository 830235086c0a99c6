package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.utils.CodeRuleUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.OlapDataEntry;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.olap.transaction.OlapTX;
import kd.epm.eb.olap.transaction.OlapTXHandle;

import org.apache.commons.collections4.CollectionUtils;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener,
BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill {

    protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);
    protected String billType = null;

    /**
     * 保存动态表单数据
     */
    @Override
    public void saveBillData(boolean isSubmit, String opKey, BillVerifyResult verifyResult) {

        BillSaveEventArgs eventArgs = new BillSaveEventArgs();
        eventArgs.setOpKey(opKey);
        eventArgs.setSubmit(isSubmit);

        // The helper takes the bill number as it stands before beforeSaveBillData may assign one.
        LogHelper logHelper = new LogHelper(getBillNumber(), log);
        // The bill number is assigned before the checks run, so doCheckBeforeSave already sees it.
        beforeSaveBillData(eventArgs);
        verifyResult.setEventArgs(eventArgs);

        //保存前检查
        doCheckBeforeSave(verifyResult);
        logHelper.addInfoLog("doCheckBeforeSave");

        // A failed check skips saving silently. The caller learns the outcome only from
        // verifyResult.
        if (verifyResult.isSuccess()) {
            // Any failure in the three save steps marks the OLAP transaction for rollback and is
            // rethrown, so afterSaveData runs only after the transaction has closed without an
            // error.
            try (OlapTXHandle tx = OlapTX.required("saveBillData")) {
                try {
                    //保存单据数据
                    saveBillData(eventArgs);
                    logHelper.addInfoLog("saveBillData");
                    beforeFinishSaveData(eventArgs);
                    logHelper.addInfoLog("beforeFinishSaveData");
                    //保存所有模板的数据到olap
                    saveAllTemplateDataToOlap(eventArgs);
                    logHelper.addInfoLog("saveAllTemplateDataToOlap");
                } catch (Throwable e) {
                    //保存失败，回滚事务
                    tx.markRollback();
                    log.info(this.getClass().getName() + "saveBillData:" + ThrowableHelper.toString(e));
                    throw e;
                }
            }
            afterSaveData(eventArgs);
            logHelper.addInfoLog("afterSaveData");
        }

    }

    //region 查询关联id

    protected Map<Object, DynamicObject> queryApplyBill(Set<String> billNumbers) {
        QFilter filter = new QFilter("billnumber","in", billNumbers);
        return BusinessDataServiceHelper.loadFromCache(
                "eb_bgapplybill",
                filter.toArray());

    }

    protected Map<Object, DynamicObject> queryCenApplyBill(Set<String> billNumbers) {
        QFilter filter = new QFilter("billno","in", billNumbers);
        return BusinessDataServiceHelper.loadFromCache(
                "eb_centralappbill",
                filter.toArray());

    }

    protected List<Long> getRelationIds() {
        List<Long> result = new ArrayList<>(16);
        Long ownerBillId = getOwnerBillId();
        // An unsaved bill has an empty id and adds no owner id.
        if (!IDUtils.isEmptyLong(ownerBillId)) {
            result.add(ownerBillId);
        }
        //来源于两个单据
        result.addAll(getRelationIdsFromChain());
        //子类拓展
        result.addAll(getOtherBillIds());

        return result;
    }

    protected Long getOwnerBillId() {
        return IDUtils.toLong(getModel().getValue("id"));
    }

    protected List<Long> getOtherBillIds() {
        return new ArrayList<>(16);
    }



    private List<Long> getRelationIdsFromChain() {

        List<Long> relationIds = new ArrayList<>(16);
        Set<String> numbers = new HashSet<>(16);
        CentralAppShowInfo config = getCentralAppShowInfo();
        if (config == null) {
            return relationIds;
        }
        CentralAppChain centralAppChain = config.getCentralAppChain();
        if (centralAppChain == null) {
            return relationIds;
        }
        // All approval chains are flattened with the report bill numbers into one set, so each
        // number is queried once.
        List<List<String>> centralAppChains = CentralAppBillService.getInstance().getCentralAppChains(centralAppChain);
        for (List<String> appChain : centralAppChains) {
            numbers.addAll(appChain);
        }
        numbers.addAll(config.getReportBillNos());
        // The same numbers are looked up in both entities, matched on billnumber in one and billno
        // in the other.
        Map<Object, DynamicObject> dynamicObjectMap = queryApplyBill(numbers);
        Map<Object, DynamicObject> dynamicObjectMap1 = queryCenApplyBill(numbers);
        //汇总列表单据id
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            // Only the primary keys of the loaded bills are kept.
            relationIds.add(IDUtils.toLong(entry.getKey().toString()));
        }
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap1.entrySet()) {
            relationIds.add(IDUtils.toLong(entry.getKey().toString()));
        }
        return relationIds;
    }

    //endregion

    //region 附件信息

    /**
     * 加载所有附件面板数据
     */
    protected List<Map<String, Object>> setAttachments() {

        List<Map<String, Object>> attaches = new ArrayList(16);
        AttachmentPanel attachmentPanel = getAttachmentPanel();
        //id去重
        Set<Long> relationIds = new HashSet<>(getRelationIds());
        if (CollectionUtils.isEmpty(relationIds)) {
            return attaches;
        }

        // Related ids can belong to either bill entity, so both forms are queried with the full id
        // set. Ids with no attachments there just add nothing.
        List<Map<String, Object>> attachmentpanelap = getAttachments("eb_bgapplybill", relationIds, "attachmentpanelap");
        List<Map<String, Object>> attachmentpanelap1 = getAttachments("eb_centralappbill", relationIds, "attachmentpanelap");

        attaches.addAll(attachmentpanelap);
        attaches.addAll(attachmentpanelap1);

        //将查询到的附件绑定到界面
        bindAttachments("attachmentpanelap", attachmentPanel, attaches);
        //临时附件
        List<Map<String, Object>> attachesTemp = AttachmentServiceHelper.getTempAttachments("eb_bgapplybill", getView().getPageId(), "attachmentpanelap");
        attachesTemp.addAll(AttachmentServiceHelper.getTempAttachments("eb_centralappbill", getView().getPageId(), "attachmentpanelap"));

        //存到缓存中
        setAttPageCache(attachesTemp);

        // Button visibility depends only on the saved attachments, not on the temporary ones.
        setAttachPanelBtnVisible(attaches);
        return attaches;
    }

    protected void bindAttachments(String bindAttachId, AttachmentPanel panel, List<Map<String, Object>> attaches) {
        // An empty list leaves the panel as it is rather than clearing it.
        if (CollectionUtils.isEmpty(attaches)) {
            return;
        }
        //将查询到的附件绑定到界面
        panel.bindData(attaches);
    }

    private List<Map<String, Object>> getAttachments(String formId, Set<Long> relationIdList, String attachId) {

        List<Map<String, Object>> attaches = new ArrayList<>(16);
        for (Long relationId : relationIdList) {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(formId, relationId, attachId);
            attaches.addAll(attachments);
        }
        //返回附件
        return attaches;
    }

    protected void setAttPageCache(List<Map<String, Object>> attachesTemp) {

        IPageCache cache = this.getView().getService(IPageCache.class);
        Map<String, Object> attachmentInfo = new HashMap<String, Object>(16);
        attachmentInfo.put("attachmentpanelap", attachesTemp);
        String cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
        // The key includes the page id, so each open page keeps its own temporary attachments.
        cache.put("TampAttCache" + this.getView().getPageId(), cacheJsonString);
    }

    //endregion

    //region 模板数据处理
    /**
     * 保存所有模板数据到Olap
     */
    protected void saveAllTemplateDataToOlap(BillSaveEventArgs eventArgs) {

    }

    protected void saveTemplateDataToOlap(String entityKey, EntryTemplateConfig templateConfig, Map<String, List<Object[]>> initEntityData, Set<String> measureColKeys) {
        //biz开头的分录不保存
        if (StringUtils.isNotEmpty(entityKey) && entityKey.startsWith("biz")) {
            return;
        }
        List<OlapDataEntry> templateData = getOlapByTemplateData(entityKey, templateConfig, initEntityData, measureColKeys);
        // When no cell changed, no OLAP write is made at all.
        if (templateData.size() == 0) {
            return;
        }
        //保存数据
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

        BgApplyBillUtils.getInstance().saveOlapData(templateData, templateConfig.getDatasetId(), getUserId(), modelCacheHelper);
    }


    protected List<OlapDataEntry> getOlapByTemplateData(String entityKey, EntryTemplateConfig templateConfig, Map<String, List<Object[]>> initEntityData, Set<String> measureColKeys) {
        List<OlapDataEntry> result = new ArrayList<>(16);
        List<Object[]> billData = initEntityData.get(entityKey);


        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        BigDecimal unitData = getUnitData(templateConfig.getUnit());
        BgApplyBillUtils instance = BgApplyBillUtils.getInstance();
        //key:分录列 编码，value:维度编码
        Map<String, String> refDimKeyMap = instance.getDimColumnNumbers(templateConfig, modelCacheHelper);
        List<BaseColumn> measureColumns = new ArrayList<>(16);
        List<String> pullFromModelCols = new ArrayList<>(16);
        for (BaseColumn entryColumn : templateConfig.getEntryColumns()) {

            // Columns listed in measureColKeys are left out completely, so no OLAP value is built
            // for them.
            if (measureColKeys != null && measureColKeys.size() != 0 && measureColKeys.contains(entryColumn.getKey())) {
                continue;
            }
            // Calculated columns are written like measure columns but are never checked for
            // pull-from-model, so they are always saved when editable.
            if (ColumnEnum.Cal == entryColumn.getType()) {
                measureColumns.add(entryColumn);
                continue;
            }
            //添加指标列
            if (ColumnEnum.Measure == entryColumn.getType()) {
                measureColumns.add(entryColumn);
                if (entryColumn.getIspullfrommodel()) {
                    //从模型取值的列不保存
                    pullFromModelCols.add(entryColumn.getKey());
                }
            }
        }

        //指标列对应的维度关系
        Map<String, Map<String, String>> colDimMembers = instance.getAllColDimMembers(measureColumns, modelCacheHelper, true);

        //取得模板中隐藏的维度
        Map<String, String> hideDimMembers = instance.getHideDimMembersFromTempConfig(modelCacheHelper, (EntryTemplateConfig) getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey.replace("biz", "")));



        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();

        //删除的行和修改的行
        List<Map<String, String>> deleteDimGroups = new ArrayList<>(16);
        Map<Integer, Map<String, String>> modifyDimGroups = new HashMap<>(16);
        //遍历初始散数据
        DynamicObjectCollection entity = getModel().getEntryEntity(entityKey);
        if (billData != null) {
            for (Object[] billDatum : billData) {

                //找到该行在分录中的位置，-1表示已删除
                int i = instance.filterMemMapRow(entity, billDatum, columnIndex, new ArrayList<>(refDimKeyMap.keySet()));
                Map<String, String> dimMember = new HashMap<>(16);
                if (i == -1) {
                     // 分录数据已被删除
                   refDimKeyMap.forEach((key, value) -> {
                        // A deleted row no longer exists in the entry, so its member ids come from
                        // the loaded snapshot by column index and are resolved to numbers through
                        // the model cache.
                        Object memberId = billDatum[columnIndex.get(key)];
                        Member member = modelCacheHelper.getMember(value, IDUtils.toLong(memberId));
                        dimMember.put(value, member.getNumber());
                    });
                    deleteDimGroups.add(dimMember);
                    continue;
                }

                //分录数据未删除
                DynamicObject rowEntry = (DynamicObject) entity.get(i);
                refDimKeyMap.forEach((key, value) -> {
                    DynamicObject dimDyn = rowEntry.getDynamicObject(key);
                    dimMember.put(value, dimDyn.getString("number"));
                });

                // Matched rows are keyed by their current entry index, so the new-row scan below
                // skips them and each entry row is written once.
                modifyDimGroups.put(i, dimMember);

            }
        }

        // A row count above the rows still matched (snapshot size minus deleted rows) means rows
        // were added since the bill was loaded. For example, 5 snapshot rows with 1 deleted leaves
        // 4 matched, so an entry of 6 rows has 2 new ones. With no snapshot, every entry row
        // counts as new.
        if (billData == null || entity.size() > (billData.size() - deleteDimGroups.size())) {
            //有新增行 取得新增行
            for (int i = 0; i < entity.size(); i++) {
                if (!modifyDimGroups.containsKey(i)) {
                    Map<String, String> dimMember = new HashMap<>(16);

                    DynamicObject rowEntry = (DynamicObject) entity.get(i);
                    refDimKeyMap.forEach((key, value) -> {
                        DynamicObject dimDyn = rowEntry.getDynamicObject(key);
                        dimMember.put(value, dimDyn.getString("number"));
                    });
                    modifyDimGroups.put(i, dimMember);
                }
            }
        }

        // Returning here when both groups are empty keeps the default-member lookup below from
        // taking a sample row out of an empty group.
        if (modifyDimGroups.size() == 0 && deleteDimGroups.size() == 0) {

            return result;
        }
        //数据集维度
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(Long.valueOf(templateConfig.getDatasetId()));

        //取得其余维度的默认值
        Map<String, String> afterAddDimMembers = instance.getDefaultAddDimMembers(dimensionList, hideDimMembers, colDimMembers.values().iterator().next(),
                deleteDimGroups.size() == 0 ? modifyDimGroups.values().iterator().next() : deleteDimGroups.get(0));

        //可编辑列
        List<String> enableEditCols = getEnableEditCols(entityKey);

        //构造数据
        for (Map.Entry<Integer, Map<String, String>> modifyDimGroup : modifyDimGroups.entrySet()) {
            Integer row = modifyDimGroup.getKey();
            DynamicObject rowEntry = (DynamicObject) entity.get(row);
            colDimMembers.forEach((key, value) -> {
                //不可编辑列 跳过
                if (!enableEditCols.contains(key)) {
                    return;
                }
                // Pull-from-model measure columns are skipped even when editable, so their model
                // values are never overwritten from the form.
                if (pullFromModelCols.contains(key)) {
                    return;
                }
                OlapDataEntry olapDataEntry = new OlapDataEntry();
                //取得所有维度值
                //隐藏的维度
                Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
                //行上选择的维度数据 会改变
                dimGroup.putAll(modifyDimGroup.getValue());
                //列维度
                dimGroup.putAll(value);
                // The default members go in last, so for any dimension they share with the hidden,
                // row or column members, the default value wins.
                dimGroup.putAll(afterAddDimMembers);
                olapDataEntry.setDimMemMap(dimGroup);
                //取分录中这一列的数据
                Object colValue = rowEntry.get(key);
                String metricDimNumber = SysDimensionEnum.Metric.getNumber();
                String metricMember =dimGroup.get(metricDimNumber);
                //金额类指标按单位折算
                if (BgApplyBillUtils.getInstance().isCurrency(modelCacheHelper, metricMember)) {
                    colValue = changeValByUnit(colValue, unitData);
                } else if (colValue instanceof Date) {
                    //日期转换成OA日期
                    colValue = ConvertUtils.convertToOADate(ConvertUtils.toDate(colValue));
                }
                olapDataEntry.setValue(colValue);

                result.add(olapDataEntry);
            });

        }


        for (Map<String, String> deleteDimGroup : deleteDimGroups) {
            colDimMembers.forEach((key, value) -> {
                //不可编辑列 跳过
                if (!enableEditCols.contains(key)) {
                    return;
                }
                if (pullFromModelCols.contains(key)) {
                    return;
                }
                OlapDataEntry olapDataEntry = new OlapDataEntry();

                //隐藏的维度
                Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
                //行上选择的维度数据 会改变
                dimGroup.putAll(deleteDimGroup);
                //列维度
                dimGroup.putAll(value);
                // The defaults are merged last here too, so a deleted cell is addressed by the
                // same dimension rules as a modified one and its null lands on the cell that was
                // written before.
                dimGroup.putAll(afterAddDimMembers);

                olapDataEntry.setDimMemMap(dimGroup);

                //删除行 值为null
                olapDataEntry.setValue(null);

                result.add(olapDataEntry);
            });
        }


        return result;
    }
    //endregion

    //region 保存数据

    /**
     * 提审前检查
     */
    protected void doCheckBeforeSave(BillVerifyResult verifyResult) {
    }


    /**
     * 删除无数据的行
     */
    protected void deleteNoDataRows(String entityKey, DynamicObjectCollection entity, EntryTemplateConfig templateConfig) {

    }

    //endregion
    /**
     * 子类重写保存数据
     */
    protected void saveBillData(BillSaveEventArgs eventArgs) {
    }




    /**
     * 储存之前需要处理的事情
     */
    protected void beforeSaveBillData(BillSaveEventArgs eventArgs) {
        //设置单据号
        setBillNumber(billType);

    }


    /**
     * 生成单据号
     *
     * @param billType 单据类型
     */
    private void setBillNumber(String billType) {
        String billNumber = getBillNumber();
        // An existing number is kept. Only a bill without one draws from the code rule of
        // eb_bgapplybill, and a missing rule aborts the save with a business exception.
        if (StringUtils.isEmpty(billNumber)) {
            String codeRuleNumber = CodeRuleUtil.getCodeRuleNumber("eb_bgapplybill", getModel().getDataEntity());
            if (StringUtils.isEmpty(codeRuleNumber)) {
                throw new KDBizException("CodeRule not find");
            }
            // Collect bills use the same rule, with the "-SB-" segment swapped for "-HZ-".
            if (isCollectBill()) {
                codeRuleNumber = codeRuleNumber.replaceAll("-SB-", "-HZ-");
            }
            getModel().setValue("billnumber", codeRuleNumber);
        }
    }




    /**
     * 某些类型下设置默认值
     *
     * @param val
     * @param column
     * @return
     */
    protected Object setDefaultData(Object val, BaseColumn column) {
        // Only null values are replaced. Types not listed, such as Date, stay null.
        if (val == null) {
            FieldTypeEnum fieldtype = column.getFieldtype();
            //默认数据处理
            if (fieldtype != null) {
                switch (fieldtype) {
                    case IntField: {
                        val = 0;
                        break;
                    }
                    case NumberField: {
                        val = getZero();
                        break;
                    }
                    case TextField:
                    case LongText: {
                        val = "";
                        break;
                    }
                    case BaseDataField: {
                        val = 0L;
                        break;
                    }
                    case Boolean: {
                        val = Boolean.FALSE;
                        break;
                    }
                }
            }
        }
        return val;
    }

    /**
     * 获取缓存中记录变化了的行号
     */
    protected Map<String, Set<Long>> getChangedRowIds() {
        // When nothing is cached, a new empty map is returned, so callers can add to it and cache
        // it back.
        String cacheStr = getPageCache().get("ChangedRowIds");
        if (cacheStr == null) {
            return new HashMap<>(16);
        } else {
            return (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(cacheStr);
        }
    }

    /**
     * 根据页面缓存记录变化了的行编号
     */
    protected void cacheChangedRowIds(Map<String, Set<Long>> changedRowIds) {

        getPageCache().put("ChangedRowIds", SerializationUtils.serializeToBase64(changedRowIds));
    }
    /**
     * 保存时候取值重载
     *
     * @param main_columns       需要修改的分录
     * @param rowObj             行数据
     * @param rowVal             行数据存放的值
     * @param currencyColumnKeys 外币金额型column
     * @param unitData           计算单位
     */
    protected void selectRowVal(List<BaseColumn> main_columns, DynamicObject rowObj, Object[] rowVal, Set<String> currencyColumnKeys, BigDecimal unitData) {
        //fixEntityTableKey.length -- 通用字段
        int valIndex = ApplyBillConstant.fixEntityTableKey.length;
        // Column values are placed after the fixed common fields in column order. rowVal must hold
        // at least fixEntityTableKey.length plus main_columns.size() slots.
        for (BaseColumn column : main_columns) {
            //取值并转换
            Object columnVal = selectColumnVal(column, rowObj, currencyColumnKeys, unitData);
            rowVal[valIndex] = columnVal;
            valIndex++;
        }
    }

    /**
     * 取得该行的所有维度的值的id，拼接成索引
     */
    protected String seletRowDimMembIds(Object[] rowVal, List<String> dimColumnKeys, Map<String, Integer> columnIndex) {
        return BgApplyBillUtils.getInstance().seletRowDimMembIds(rowVal, dimColumnKeys, columnIndex);
    }

    /**
     * 检查行上维度值是否有空的和可修改的列是否都为空值
     *
     * @param rowVal         行上的数据
     * @param modifKeys      可修改列
     * @param rowDimColumnKeys 行维度列
     * @return
     */
    protected Pair<Boolean, Boolean> checkRowValDimAndModifColVal(Object[] rowVal, Set<String> modifKeys, List<String> rowDimColumnKeys, Map<String, Integer> columnIndex) {

        //行上维度是否有空值
        boolean rowDimHasEmpty = false;
        //可编辑列本行的数是否都为空
        boolean modifColumnAllEmpty = true;
        for (String columnKey : rowDimColumnKeys) {
            int index = columnIndex.get(columnKey);
            // 0L counts as an empty dimension, matching the 0L that an empty base-data value
            // becomes when it is read.
            if (rowVal[index] == null || rowVal[index].equals(0L)) {
                rowDimHasEmpty = true;
                break;
            }
        }
        for (String columnKey : modifKeys) {
            // Every key in modifKeys and rowDimColumnKeys must be present in columnIndex. A
            // missing key fails when it is unboxed.
            int index = columnIndex.get(columnKey);

            Object val = rowVal[index];
            if (!checkValIsEmpty(val)) {
                modifColumnAllEmpty = false;
                break;
            }
        }

        return new Pair<>(rowDimHasEmpty, modifColumnAllEmpty);
    }

    private boolean checkValIsEmpty(Object val) {
        if (val == null) {
            return true;
        }
        // compareTo treats 0 and 0.00 as empty alike, which equals would not because it compares
        // scale.
        if (val instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) val) == 0) {
            return true;
        }
        if (val instanceof String && StringUtils.isEmpty((String) val) ) {
            return true;
        }
        if (val instanceof Long && val.equals(0L) ) {
            return true;
        }
        return false;
    }


    /**
     * 对取到的值做后处理
     *
     * @param column             需要修改的分录
     * @param rowObj             行数据
     * @param currencyColumnKeys 外币金额型column
     * @param unitData           计算单位
     * @return 获取值处理后的值
     */
    protected Object selectColumnVal(BaseColumn column, DynamicObject rowObj, Set<String> currencyColumnKeys, BigDecimal unitData) {
        Object val = rowObj.get(column.getKey());
        val = selectColumnVal(column, val, currencyColumnKeys, unitData);
        return val;
    }




    /**
     * 对取到的值做后处理
     *
     * @param column             需要修改的分录
     * @param currencyColumnKeys 外币金额型column
     * @param unitData           计算单位
     * @return 获取值处理后的值
     */
    protected Object selectColumnVal(BaseColumn column, Object val, Set<String> currencyColumnKeys, BigDecimal unitData) {

        // The field type must not be null here, unlike in setDefaultData, because a switch on null
        // throws.
        switch (column.getFieldtype()) {
            case NumberField: {
                // A null number becomes zero without unit conversion. Only non-null currency
                // columns are scaled.
                if (val == null) {
                    val = BigDecimal.ZERO;
                } else {
                    //外币列按单位折算
                    if (currencyColumnKeys.contains(column.getKey())) {
                        val = changeValByUnit(val, unitData);
                    }
                }
                break;
            }

            case TextField: {
                if (val == null) {
                    val = "";
                }
                break;
            }
            case BaseDataField: {
                // A base-data value is stored by its primary key, and a null value by 0L.
                val = val == null ? 0L : ((DynamicObject) val).getPkValue();
                break;
            }
            case Date: {
                val = val == null ? null : formatDateToTimestamp((Date) val);
                break;
            }
            case EnumField: {
                val = val == null ? "" : val.toString();
            }
            default: {
                break;
            }

        }
        return val;
    }

    protected Timestamp formatDateToTimestamp(Date date) {
        Timestamp timestamp = new Timestamp(date.getTime());
        return timestamp;
    }








    /**
     * 清理变化行的缓存
     */
    protected void cleanChangeCache() {
        // Both change-tracking entries are cleared together.
        getPageCache().remove("ChangedRowIds");
        getPageCache().remove("ChangeAuditData");
    }

    /**
     * 折算单位计算 乘，还是除需要设置 isUp
     */
    protected Object changeValByUnit(Object oldVal, BigDecimal unit, boolean isUp) {
        // isUp true multiplies by the unit. false divides through changeValByDivideUnit.
        if (isUp) {
            return changeValByUnit(oldVal, unit);
        } else {
            return changeValByDivideUnit(oldVal, unit);
        }
    }

    /**
     * 折算单位计算 乘
     */
    protected Object changeValByUnit(Object oldVal, BigDecimal unit) {
        BigDecimal bigDecimal = ConvertUtils.toDecimal(oldVal);
        if (bigDecimal != null) {
            // The product is formatted with two decimals, and Formatter rounds a BigDecimal
            // half-up. For example, 12.345 × 10000 gives 123450.00, and 1.005 × 1 gives 1.01. A
            // value that cannot be converted becomes zero, not null.
            return new BigDecimal(String.format("%.2f", bigDecimal.multiply(unit)));
        } else {
            return BigDecimal.ZERO;
        }
    }

}
