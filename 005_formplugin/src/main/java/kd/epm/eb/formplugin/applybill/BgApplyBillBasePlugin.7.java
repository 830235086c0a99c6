package kd.epm.eb.formplugin.applybill;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectUserDto;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener,
        TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener,
        AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill {

    protected String billType = null;

    /**
     * 结果校验
     *
     * @param args
     * @param verifyResult
     */
    protected void handleVerifyResult(BeforeDoOperationEventArgs args, BillVerifyResult verifyResult, String sussCaption, String errorCaption) {

        // The operation is cancelled when the result is either flagged cancel or unsuccessful. A
        // cancelled but successful result shows sussCaption. A failed result with no info lines is
        // cancelled with no message.
        if (verifyResult.isCancel() || !verifyResult.isSuccess()) {
            args.setCancel(true);
            // 取消给出提示
            if (verifyResult.isSuccess()) {
                getView().showSuccessNotification(sussCaption);
            } else {
                List<String> resultInfo = verifyResult.getResultInfo();
                // A single message becomes a tip plus the cancel message; two or more open a list
                // form instead, and no cancel message is set.
                if (resultInfo.size() == 1) {
                    // 只有一个直接提示信息
                    getView().showTipNotification(errorCaption + ":" + resultInfo.get(0));
                    args.setCancelMessage(resultInfo.get(0));
                } else if (resultInfo.size() > 0) {
                    //多个打开表单
                    CommonServiceHelper.showErrorInfoForm(getView(), resultInfo, errorCaption);
                }
            }
        }

    }

    protected void checkBillExist(BillVerifyResult result) {
        if ((isApplyBill() || isCollectBill()) && result.isSuccess()) {
            // 如果是编辑态不需要检查
            Long id = (Long) this.getValue("id", null);

            // Only an unsaved bill, with id null or 0, is checked. An existing bill being edited
            // is skipped.
            if (id == null || id.equals(0L)) {
                // 枚举转换
                String billType = getBillType();
                ApplyBillType billTypeByNumber = ApplyBillType.getBillTypeByNumber(billType);

                Long yearId = (Long) getView().getFormShowParameter().getCustomParam("yearId");
                Long versionId = (Long) getView().getFormShowParameter().getCustomParam("versionId");
                Long dataTypeId = (Long) getView().getFormShowParameter().getCustomParam("dataTypeId");
                // A bill is considered a duplicate when scheme, year, version, data type,
                // organization and bill type all match. Year, version and data type come from the
                // form's custom params.
                QFBuilder qfBuilder = new QFBuilder("applyscheme", "=", getSchemeId());
                qfBuilder.add("year", "=", yearId);
                qfBuilder.add("version", "=", versionId);
                qfBuilder.add("datatype", "=", dataTypeId);
                qfBuilder.add("org.id", "=", getBgOrgId());
                qfBuilder.add("billtype", "=", billType);
                boolean exists = QueryServiceHelper.exists("eb_bgapplybill", qfBuilder.toArrays());
                if (exists) {
                    result.setSuccess(false);
                    result.setCancel(true);
                    result.addResutInfo(ResManager.loadResFormat("该组织在该维度组合下的方案已经存在[%1]", "BgApplybillListPlugin_2", "epm-eb-formplugin", billTypeByNumber.getName()));
                }
            }

        }
    }

    /**
     * bgapplybill表中，billnumber/model 的唯一性
     */
    protected void checkBillNumberRepeat(BillVerifyResult result) {

        if ((isApplyBill() || isCollectBill()) && result.isSuccess()) {
            Long id = (Long) this.getValue("id", null);
            String billNo = (String) this.getValue("billnumber", null);
            long modelId = this.getModelId();
            QFilter qFilter = new QFilter("billnumber", "=", billNo);
            qFilter.and("model", "=", modelId);
            // The number must be unique within the model only; the current id is passed along with
            // the filter.
            if (NumberCheckUtils.checkNumberExist("eb_bgapplybill", new QFilter[]{qFilter}, id)) {
                result.setSuccess(false);
                result.setCancel(true);
                result.addResutInfo(ResManager.loadKDString("编码已存在，请重新输入。", "SaveCheck_1", "epm-eb-common", new Object[0]));
            }
        }
    }

    protected Boolean checkSchemeAssgin() {
        // 检查是否是合法方案的单据（未被取消下达）
        Boolean exist = true;
        // Only new apply or collect bills are checked; every other case returns true. The match
        // uses scheme, year, version and data type, with no organization.
        if ((isApplyBill() || isCollectBill()) && this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            Long yearId = (Long) this.getView().getFormShowParameter().getCustomParam("yearId");
            Long versionId = (Long) this.getView().getFormShowParameter().getCustomParam("versionId");
            Long dataTypeId = (Long) this.getView().getFormShowParameter().getCustomParam("dataTypeId");
            QFBuilder qfBuilder = new QFBuilder("scheme", "=", getSchemeId());
            qfBuilder.add("year", "=", yearId);
            qfBuilder.add("version", "=", versionId);
            qfBuilder.add("datatype", "=", dataTypeId);
            exist = QueryServiceHelper.exists("eb_schemeassign", qfBuilder.toArrays());
            if (!exist) {
                this.getView().showTipNotification(ResManager.loadKDString("该组织所在的方案已经被取消下达。", "BgApplyBillBasePlugin_11", "epm-eb-formplugin"));
            }
        }
        return exist;
    }

    /**
     * 设置驳回日志信息
     *
     * @param spNumber
     * @param bhNumber
     * @param curTemplateId
     * @param rejectUserId
     * @param rowData
     * @param entityName
     * @param modifyRowData
     * @return
     */
    private DynamicObject getRejectLog(String spNumber, String bhNumber, Long curTemplateId, Long rejectUserId,
                                       Object[] rowData, String entityName, Object modifyRowData, boolean isLeafData) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_billrejectlog");
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entityName);
        List<BaseColumn> entryColumns = entryTemplateConfig.getEntryColumns();
        // The "_text" auxiliary columns are excluded, so only main columns are mapped from the row
        // data.
        List<BaseColumn> baseColumns = entryColumns.stream().filter(t -> !t.getKey().endsWith("_text")).collect(Collectors.toList());
        String unit = entryTemplateConfig.getUnit();
        Set<String> currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
        // modifyRowData must be a List of Object[]; each element adds one detail row holding the
        // unit-converted data in both JSON fields.
        if (modifyRowData != null && StringUtils.isNotEmpty(modifyRowData.toString())) {
            List<Object[]> modifyRowDataList = (List<Object[]>) modifyRowData;
            for (Object[] objects : modifyRowDataList) {
                Object[] newData = RejectBillService.getInstance().setRowDataToMap(objects, baseColumns);
                //单位转换
                newData = RejectBillService.getInstance().changeRowMapValueByUnit(newData, unit, baseColumns, currencyColumnKeys, false);
                DynamicObjectCollection detailEntity = log.getDynamicObjectCollection("entryentity");
                DynamicObject detailRow = detailEntity.addNew();
                detailRow.set("fmodifyrowdatajson", SerializationUtils.toJsonString(newData));
                detailRow.set("fmodifyrowdatajsonnew", SerializationUtils.toJsonString(newData));
            }
        }
        log.set("model", this.getModelId());
        log.set("spbillnumber", spNumber);
        log.set("bhbillnumber", bhNumber);
        log.set("templateid", curTemplateId);
        //日志对原数据进行单位转换
        Object[] newRowData = RejectBillService.getInstance().setRowDataToMap(rowData, baseColumns);
        newRowData = RejectBillService.getInstance().changeRowMapValueByUnit(newRowData, unit, baseColumns, currencyColumnKeys, false);
        String dataJson = JSON.toJSONString(newRowData);
        log.set("datajson", dataJson);
        log.set("rejectstatus", RejectStatusEnum.reject.getCode());
        log.set("rejectuser", rejectUserId);
        log.set("creater", this.getUserId());
        log.set("createdate", new Date());
        return log;
    }

    /**
     * 重新设置日志的列，默认不处理，子类可覆盖
     *
     * @param rowData
     * @param entityName
     * @param aLog
     */
    protected void getRejectLog(Object[] rowData, String entityName, DynamicObject aLog) {
    }


    private DynamicObject getRejectBill(String spNumber, String bhNumber, Long curTemplateId, RejectUserDto rejectUserDto) {
        Long rejectUserId = rejectUserDto.getUserId();
        DynamicObject dyNew = BusinessDataServiceHelper.newDynamicObject("eb_bgapplybill");
        dyNew.set("org", this.getModel().getValue("org"));
        dyNew.set("year", this.getModel().getValue("year"));
        // The scheme comes from getReportSchemeId, not getSchemeId.
        dyNew.set("applyscheme", getReportSchemeId());
        dyNew.set("model", this.getModelId());
        dyNew.set("billnumber", bhNumber);
        dyNew.set("srcbillnumber", spNumber);
        dyNew.set("budgetorg", this.getModel().getValue("budgetorg"));
        dyNew.set("creater", this.getUserId());
        dyNew.set("createdate", new Date());
        boolean applyAuditBill = isApplyAuditBill();
        // An apply-audit bill produces an APPLYREJECT bill; any other case produces COLLECTREJECT.
        String billType = applyAuditBill ? ApplyBillType.APPLYREJECT.getNumber() : ApplyBillType.COLLECTREJECT.getNumber();// 判断是汇总还是申报审核，改变单据的单据类型
        dyNew.set("billtype", billType);
        dyNew.set("billstatus", "A");
        dyNew.set("templateid", curTemplateId);
        // The user the bill is rejected to becomes the proposer; the current user is recorded as
        // creator, modifier and auditor.
        dyNew.set("proposer", rejectUserId);
        dyNew.set("modifier", this.getUserId());
        dyNew.set("modifydate", new Date());
        dyNew.set("auditor", this.getUserId());
        dyNew.set("auditdate", new Date());
        CentralAppShowInfo centralAppShowInfo = new CentralAppShowInfo();
        centralAppShowInfo.setBillNo(rejectUserDto.getBillNo());
        centralAppShowInfo.setCurPlans(rejectUserDto.getPlanCodeSet());
        // auditpath stores the reject target's bill number and plan codes as JSON.
        dyNew.set("auditpath", SerializationUtils.toJsonString(centralAppShowInfo));
        return dyNew;

    }

    /**
     * 获取表头+选中行的维度成员的编码成员范围条件
     *
     * @return
     */
    protected List<Map<String, String>> getSelectedMemberScope(String entityName) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Long bizCtrlRangeId = this.getBizCtrlRangeId();
        Map<String, Long> viewMap = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);

        EntryTemplateConfig entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
        EntryGrid entryGrid = (EntryGrid) this.getControl(entityName);
        int[] selectRows = entryGrid.getSelectRows();
        List<BaseColumn> mainColumns = entryTemplateConfig.getEntryColumns().stream()
                // 排除辅助列
                .filter(ee -> !ee.getKey().endsWith("_text"))
                .collect(Collectors.toList());

        // 单据级的维度数据；每行数据在这个基础上覆盖
        Map<String, Long> hiddenDimMemMap = entryTemplateConfig.getHiddenDimMemMap();
        // One scope map per selected row, in the order returned by getSelectRows; an empty
        // selection gives an empty list.
        List<Map<String, String>> memberScopeList = new ArrayList<>(selectRows.length);
        for (int rowIndex : selectRows) {
            Map<String, String> memberScope = new HashMap<>(16);
            // Bill-level hidden dimensions are written first, so a row dimension with the same
            // number overwrites them; data-map members from measure or calculate columns are
            // merged in afterwards.
            hiddenDimMemMap.forEach((dimNumber, memberId) -> {
                Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberId);
                memberScope.put(dimNumber, member.getNumber());
            });
            DynamicObject rowObj = this.getModel().getEntryRowEntity(entityName, rowIndex);
            // 普通维度
            List<String> dimKeysList = entryTemplateConfig.getDimKeysList();
            for (String dimKey : dimKeysList) {
                BaseColumn column = mainColumns.stream()
                        .filter(e -> e.getKey().equals(dimKey)).findFirst().get();
                String dimNumber;
                if (column instanceof DimensionColumn) {
                    dimNumber = ((DimensionColumn) column).getDimNumber();
                } else {
                    long dimId = ((RelationDimensionColumn) column).getDimensionId();
                    dimNumber = modelCache.getDimension(Long.valueOf(dimId)).getNumber();
                }
                Object o = rowObj.get(column.getKey());
                // The cell must hold a member DynamicObject; its primary key is taken as a Long.
                long memberId = (Long) ((DynamicObject) o).getPkValue();
                Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), Long.valueOf(memberId));

                memberScope.put(dimNumber, member.getNumber());
            }
            for (BaseColumn mainColumn : mainColumns) {
                List<DataMapDimension> dataMapDimensions = new ArrayList<>(16);
                if (mainColumn instanceof MeasureColumn) {
                    MeasureColumn measureColumn = (MeasureColumn) mainColumn;
                    dataMapDimensions = measureColumn.getDataMapDimensions();
                } else if (mainColumn instanceof CalculateColumn) {
                    CalculateColumn calculateColumn = (CalculateColumn) mainColumn;
                    dataMapDimensions = calculateColumn.getDataMapDimensions();
                }
                if (CollectionUtils.isNotEmpty(dataMapDimensions)) {
                    for (DataMapDimension dataMapDimension : dataMapDimensions) {
                        long dimensionId = dataMapDimension.getDimensionId();
                        long dimensionRememberId = dataMapDimension.getDimensionRememberId();
                        // The dimension is looked up by id in epm_dimension; a dimension that is
                        // not found is skipped for this column.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(dimensionId), "epm_dimension");
                        if (dynamicObject != null) {
                            String number = dynamicObject.getString("number");
                            // Data-map members are resolved without a view id, unlike the row and
                            // hidden members above.
                            Member member = modelCache.getMember(number, Long.valueOf(dimensionRememberId));
                            String memberNumber = member.getNumber();
                            // When a row or bill-level dimension already has a member, the
                            // data-map member is joined to it with a comma through a HashSet. For
                            // example "A1" plus "A2" gives "A1,A2" or "A2,A1", since the order is
                            // not fixed. The same member twice collapses to "A1".
                            String s = memberScope.get(number);
                            if (StringUtils.isNotEmpty(s)) {
                                Set<String> set = new HashSet<>(16);
                                set.add(s);
                                set.add(memberNumber);
                                memberScope.put(number, String.join(",", set));
                            } else {
                                memberScope.put(number, memberNumber);
                            }
                        }
                    }
                }
            }
            memberScopeList.add(memberScope);
        }


        return memberScopeList;
    }

    /**
     * 打开行上的调整记录
     *
     * @param rowIndex
     * @param entityName
     */
    private void selectRowDimInfo(int rowIndex, String entityName) {
        DynamicObject row = this.getModel().getEntryRowEntity(entityName, rowIndex);
        // Rows not yet saved (id 0), or an index with no row, open nothing.
        if (row == null || row.getLong("id") == 0) {
            return;
        }
        EntryTemplateConfig entryTemplateConfig = (EntryTemplateConfig) this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
        FormShowParameter adjustShowPage = getAdjustRecordForm(entryTemplateConfig, row, entityName);
        // The base getAdjustRecordForm returns null, so a form is shown only when a subclass
        // supplies one.
        if (adjustShowPage != null) {
            this.getView().showForm(adjustShowPage);
        }

    }

    protected FormShowParameter getAdjustRecordForm(EntryTemplateConfig entryTemplateConfig, DynamicObject currentRowObj, String entityNumber) {
        return null;
    }

    /**
     * Post-save steps: lock the number, save quote info, record changed rows and re-cache.
     * Attachments are then deleted before new ones are saved, and the log is written last.
     */
    protected void afterSaveData(BillSaveEventArgs eventArgs) {
        lockFieldAfterSave();
        //保存引用信息
        saveQuoteInfo(eventArgs);
        // 保存后记录被修改行
        this.setEntryRowChanged();
        reCacheInitEntityData();
        deleteAttachment();
        saveAttachment();
        writeLog(ResManager.loadKDString("保存", "BgApplyBillBasePlugin_22", "epm-eb-formplugin"), ResManager.loadResFormat("保存单据【%1】成功", "BgApplyBillBasePlugin_23", "epm-eb-formplugin", this.getBillNumber()));
    }

    protected void reCacheInitEntityData() {
    }


    protected void saveQuoteInfo(BillSaveEventArgs eventArgs) {

    }

    protected void saveQuteInfo4AuditBill(BillSaveEventArgs eventArgs) {
        Map<String, Map<Integer, Long>> newRowIndexMapId = eventArgs.getNewRowIndexMapId();
        // Only rows created by this save, as given by their row indexes, get quote records;
        // nothing is sent when there are none.
        if (newRowIndexMapId == null || newRowIndexMapId.isEmpty()) {
            return;
        }
        Map<String, Set<Integer>> selectRowIndex = new HashMap<>(newRowIndexMapId.size());
        newRowIndexMapId.forEach((k, v) -> {
            selectRowIndex.put(k, v.keySet());
        });
        List<MemberQuoteDao> quoteList = selectMemberQList(selectRowIndex);
        // The quote service is called only when at least one dimension produced members.
        if (quoteList.size() > 0) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quoteList});
        }
    }

    protected List<MemberQuoteDao> selectMemberQList(Map<String, Set<Integer>> selectRowIndex) {
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Long modelId = modelCacheHelper.getModelobj().getId();
        Long billId = this.getBillId();
        List<MemberQuoteDao> quotes = Lists.newLinkedList();
        if (selectRowIndex == null) {
            selectRowIndex = new HashMap<>(16);
        }
        Map<Long, Set<Long>> dimMembers = Maps.newLinkedHashMap();
        for (Map.Entry<String, EntryTemplateConfig> templateConfig : this.getEntryInfoFromFormParam().getEntryTemplateConfig().entrySet()) {
            String entryKey = templateConfig.getKey();
            Map<String, String> dimColumnNumbers = BgApplyBillUtils.getInstance().getDimColumnNumbers(templateConfig.getValue(), modelCacheHelper);
            DynamicObjectCollection entity = this.getModel().getEntryEntity(entryKey);
            Set<Integer> rowIndexs = selectRowIndex.get(entryKey);
            // The position counts every row of the entry, selected or not, so it lines up with the
            // indexes from the save event.
            int rowIndex = 0;
            for (DynamicObject entryRow : entity) {
                // A null map, or an entry key missing from it, means every row of that entry is
                // collected; otherwise only rows whose position in the entry collection is in the
                // set are used.
                if (rowIndexs == null || rowIndexs.contains(rowIndex)) {
                    dimColumnNumbers.forEach((key, value) -> {
                        DynamicObject dimMember = entryRow.getDynamicObject(key);
                        String number = dimMember.getString("number");
                        Dimension _dimension = modelCacheHelper.getDimension(value);
                        // Columns whose dimension number is not in the model cache are ignored.
                        if (_dimension != null) {
                            // Members are grouped per dimension id in insertion-ordered maps and
                            // sets, so a member used on several rows is recorded once and one
                            // MemberQuoteDao is built per dimension.
                            Set<Long> members = dimMembers.computeIfAbsent(_dimension.getId(), k -> new LinkedHashSet<>());
                            members.add(_dimension.getMember(number).getId());
                        }
                    });
                }
                rowIndex++;
            }
        }
        dimMembers.forEach((dimensionId, memberIds) -> {
            quotes.add(new MemberQuoteDao(modelId, this.getBizCtrlRangeId(),
                    dimensionId, memberIds, MemberQuoteResourceEnum.ApplyBill, billId));
        });
        return quotes;
    }

    private void lockFieldAfterSave() {
        // The bill number cannot be edited once the bill has been saved.
        this.getView().setEnable(false, new String[]{"billnumber"});
    }

    protected void batchSetItemVisable(boolean visable, BillFieldStatus status) {
    }

    @Override
    public String getBillNumber() {
        String billNumber = (String) this.getModel().getValue("billnumber");
        return billNumber;
    }
}
