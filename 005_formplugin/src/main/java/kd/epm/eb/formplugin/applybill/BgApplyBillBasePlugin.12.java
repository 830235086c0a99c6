package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.business.rejectbill.entity.RejectUserDto;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Base form plugin for budget apply bills. Several listener callbacks here are empty and rely on
 * subclasses; shared logic covers dimension F7 filtering, close callbacks and row rejection.
 */
public class BgApplyBillBasePlugin extends AbstractBasePlugin
        implements EntryGridBindDataListener, CellClickListener, TabSelectListener, BeforeF7SelectListener,
        RowClickEventListener, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener,
        SelectRowsEventListener, IApplyBill {

    protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);

    /**
     * 维度成员过滤
     *
     * @param datasetId
     */
    private void beforeFilterDimensionF7(Long datasetId, List<DimensionMemberRange> dimensionMemberRanges, BeforeF7SelectEvent arg) {
        Set<String> allMemberNumbers = new HashSet<>(16);

        // Stays 0 when the dataset cannot be loaded, and is passed to the F7 as it is.
        Long bussModelId = 0L;

        String dimensionNumber = getCurrentDimNumber(arg.getProperty().getName());
        if (dimensionNumber == null) {
            return;
        }



        // Stays null when the dataset is missing or the business model has no view for this
        // dimension. Cache lookups then get null, and setViewId below is skipped.
        Long viewId = null;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId,"eb_dataset");
        if (dataset != null) {

            DynamicObject bussRangeModel = dataset.getDynamicObject("businessmodel");

            bussModelId = bussRangeModel.getLong("id");
            //获取默认视图
            Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bussRangeModel.getLong("id"));

            viewId= viewIds.get(dimensionNumber);                   // 维度视图ID

            //获取已配置的维度成员范围
            if (dimensionMemberRanges != null && !dimensionMemberRanges.isEmpty()) {
                for (DimensionMemberRange dimensionMemberRange : dimensionMemberRanges) {

                    String memberNumber = dimensionMemberRange.getNumber();
                    // The scope must be an integer string; anything else throws
                    // NumberFormatException before the F7 opens.
                    int range = Integer.parseInt(dimensionMemberRange.getScope());

                    List<Member> members = modelCacheHelper.getMember(dimensionNumber,
                            viewId, memberNumber, range);
                    if (members == null || members.isEmpty()) {
                        continue;
                    }

                    for (Member member : members) {
                        allMemberNumbers.add(member.getNumber());
                    }


                }
            }


        }

        //获取控制范围
        Set<String> qfDimMembNumberByType = getQfDimMembNumberByType(modelCacheHelper, dimensionNumber, viewId);
        // A null result means no control range applies and the list stays as configured. A
        // non-null but empty set removes every member.
        if (qfDimMembNumberByType != null ) {
            allMemberNumbers.retainAll(qfDimMembNumberByType);
        }

        List<String> leafMembers = modelCacheHelper.getMembers(viewId, dimensionNumber).stream()
                .filter(Member::isLeaf).map(Member::getNumber)
                .collect(Collectors.toList());
        // Keeps only leaf members of the view, so a configured parent still puts its leaf
        // descendants in the list but never itself. For example, range members {A, A1, A2} where
        // only A1 and A2 are leaves give {A1, A2}.
        allMemberNumbers = allMemberNumbers.stream().filter(leafMembers::contains)
                .collect(Collectors.toSet());


        Long modelId = getModelId();
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                NewF7Utils.getDimension(modelId,dimensionNumber),ListSelectedRow.class.getName());
        f7Param.setBusModelId(bussModelId);
        // Only the Account dimension restricts the F7 by dataset.
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            f7Param.setDatasetId(datasetId);
        }
        if (IDUtils.isNotNull(viewId)) {
            f7Param.setViewId(viewId);
        }

        //设置成员可选范围
        f7Param.addCustomFilter(new QFilter("number", "in", allMemberNumbers));

        NewF7Utils.openF7(arg,f7Param);

    }



    public List<Object[]> getDataForSelectRows(String entityKey) {
        EntryGrid entryGrid = this.getControl(entityKey);
        EntryTemplateConfig entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey);
        List<BaseColumn> main_columns = entryTemplateConfig.getEntryColumns().stream()
                .filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
        BigDecimal unitData = getUnitData(entryTemplateConfig.getUnit());
        // Counts the non-"_text" columns plus the fixed entry keys. For example, 5 main columns
        // and 3 fixed keys give 8 values per row.
        int valLength = main_columns.size() + ApplyBillConstant.fixEntityTableKey.length;
        int[] selectRows = entryGrid.getSelectRows();
        Set<String> currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
        List<Object[]> result = new ArrayList<>(16);
        getDataForSelectRows(entityKey, selectRows, valLength, main_columns, entryTemplateConfig, currencyColumnKeys,
                unitData, result);
        return result;
    }


    /**
     * Does nothing here, so the public overload returns an empty list unless a subclass fills the
     * result.
     */
    protected void getDataForSelectRows(String entityKey, int[] selectRows, int valLength, List<BaseColumn> main_columns,
                                        EntryTemplateConfig entryTemplateConfig, Set<String> currencyColumnKeys,
                                        BigDecimal unitData, List<Object[]> result) {
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {

    }


    protected void entryentityRowClickToRefreshBizEntry(int row, String entryname) {
        // A row of -1 means no row is selected. The biz entry is emptied and its cached combine
        // dimension is reset.
        if (entryname.startsWith("entryentity") && row != -1) {
            String busPlanDetailKey = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entryname).getBusPlanDetailKey();
            DynamicObject dataentity = (DynamicObject) this.getModel().getEntryRowEntity(entryname, row);

            this.refreshBizEntryDataAndPutCombineInfo(dataentity, entryname, dataentity.getBoolean(busPlanDetailKey));
        } else if (entryname.startsWith("entryentity") && row == -1) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("biz" + entryname);
            entryEntity.clear();
            this.getView().getPageCache().put("combinedimension" + entryname, null);
            // The view is refreshed both before and after the entry cache update; both calls are
            // kept.
            this.getView().updateView("biz" + entryname);
            this.getModel().updateEntryCache(entryEntity);
            this.getView().updateView("biz" + entryname);
        }

    }


    public void cellClick(CellClickEvent cellClickEvent) {

    }






    protected Set<String> getCustomDimMembFilter(IModelCacheHelper modelCacheHelper,
                                                 String dimNum, String columnKey,
                                                 Long viewId, String entryKey, int rowIndex) {
        return null;
    }


    /**
     * Returns null when no restriction applies: bills that are neither collect bills nor collect
     * audit bills, a collect bill on a non-Entity dimension or without cached org ids, and audit
     * dimensions other than Account and Entity. Ids that have no member in the view are dropped
     * silently.
     */
    protected Set<String> getQfDimMembNumberByType(IModelCacheHelper modelCacheHelper, String currentDimNumber,
                                                   Long viewId) {
        Set<String> qfNumbers = null;
        getBillType();
        if (this.isCollectBill() && currentDimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
            String cache = getPageCache().get("orgIdsForCollectBill");
            if (cache != null) {
                qfNumbers = new HashSet<>(16);
                Set<Long> orgIds = SerializationUtils.deSerializeFromBase64(cache);
                for (Long membId : orgIds) {
                    Member member = modelCacheHelper.getMember(currentDimNumber, viewId, membId);
                    if(member != null){
                        qfNumbers.add(member.getNumber());
                    }

                }
            }
        } else if (this.isCollectAuditBill()) {
            String cacheStr = (String) getView().getFormShowParameter().getCustomParam("applyAuditParam");
            CentralAppShowInfo showInfo = (CentralAppShowInfo) SerializationUtils.fromJsonString(cacheStr,
                    CentralAppShowInfo.class);
            Set<Long> membIds = null;
            if (currentDimNumber.equals(SysDimensionEnum.Account.getNumber())) {
                membIds = showInfo.getAccountSet();
            } else if (currentDimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
                membIds = showInfo.getEntitySet();
            }
            if (membIds != null) {
                qfNumbers = new HashSet<>(16);
                for (Long membId : membIds) {
                    Member member = modelCacheHelper.getMember(currentDimNumber, viewId, membId);
                    if(member != null){
                        qfNumbers.add(member.getNumber());
                    }
                }
            }
        }
        return qfNumbers;
    }


    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String backKey = closedCallBackEvent.getActionId();
        if (StringUtils.isEmpty(backKey)) {
            return;
        }

        // 分配表维度选择回调事件
        if (backKey.startsWith("dimMembSelect")) {
            if (closedCallBackEvent.getReturnData() != null) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (rows.isEmpty()) {
                    return;
                }
                // The action id has the form dimMembSelect<columnKey>_<rowIndex>. Splitting at the
                // last underscore keeps underscores inside the column key, for example
                // "dimMembSelectdim_col_3" gives column "dim_col" and row 3.
                String dimColumnKeyInfo = backKey.replace("dimMembSelect", "");
                int i = dimColumnKeyInfo.lastIndexOf("_");

                String dimColumnKey = dimColumnKeyInfo.substring(0, i);
                String rowIndexStr = dimColumnKeyInfo.substring(i + 1);
                int rowIndex = Integer.parseInt(rowIndexStr);

                // Only the first selected row is written to the cell.
                getModel().setValue(dimColumnKey, rows.get(0).getPrimaryKeyValue(), rowIndex);
                if (!this.isApplyBill() && !this.isApplyAuditBill()) {
                    {
                        // The companion "_text" column is filled only on bills that are neither
                        // apply bills nor apply audit bills.
                        getModel().setValue(dimColumnKey + "_text", getCellData(rows.get(0)), rowIndex);
                    }
                }
            }
        } else if ("btn_bizimport".equals(backKey)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // An empty import result leaves the entries unchanged.
            if (returnData == null || ((List) returnData).size() == 0) {
                return;
            }
            this.bizImportBack((List) returnData);
        } else if (StringUtils.equalsIgnoreCase("btn_datainit", backKey)) {
            Object returnData = closedCallBackEvent.getReturnData();
            handleDataInitClosedCallBack(returnData);

        } else if (backKey.equals("clearData")) {
            // 清数方案 数据表返回回调事件处理
            Object retData = closedCallBackEvent.getReturnData();
            if (retData != null) {
                // The returned data maps template id to the row indexes to clear. It is translated
                // to entry keys through the template ids.
                Map<Long, List<Integer>> clearData = SerializationUtils.deSerializeFromBase64(retData.toString());
                if (clearData.size() != 0) {
                    Map<String, Long> templateIds = getTemplateIds();
                    Map<String, List<Integer>> toClearRow = getToClearRow(clearData, templateIds);
                    clearRowData(toClearRow);
                }
            }
        } else if (backKey.equals("btn_formatset")) {
            {
                refreshCurTab();
            }
        } else if (StringUtils.equals(backKey, "eb_billrejectuserlist")) {
            handleViewRejectAction(closedCallBackEvent);
        } else if (backKey.equals("openStatsForm")) {
            openStatsForm(closedCallBackEvent.getReturnData());
        }
    }

    protected Long getDatasetId(String entityName) {
        EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
        return entryTemplateConfig.getDatasetId();
    }

    /**
     * 执行驳回操作
     * @param event
     */
    private void handleViewRejectAction(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }

        RejectUserDto rejectUserDto = (RejectUserDto) returnData;
        Long userId = rejectUserDto.getUserId();

        String spNumber = getBillNumber();
        String bhNumber = RejectBillService.getInstance().getBhNumber(spNumber);

        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Maps the tab key to its entry key, for example "tabentryentity1" becomes "entryentity1".
        String entityName = currentTab.replaceAll("tabentry" + "entity", "entryentity");

        Map<String, Long> templateIds = getTemplateIds();
        Long curTemplateId = templateIds.get(entityName);

        EntryGrid entryGrid = (EntryGrid) getView().getControl(entityName);
        int[] selectRows = entryGrid.getSelectRows();

        List<Object[]> selectDataRows = getDataForSelectRows(entityName);
        EntryTemplateConfig templateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig()
                    .get(entityName);
        List<BaseColumn> mainColumn = templateConfig.getEntryColumns();
            //查询驳回单
        List<RejectLog> rejectLogs = RejectBillService.getInstance().listRejectLogBySpnumber(spNumber, templateConfig.getTemplateID())
                    .stream().filter(e -> RejectStatusEnum.reject.getCode().equals(e.getRejectStatus())).collect(Collectors.toList());

        // 构造userId->rows Map
        Map<Long, List<Object[]>> userBillMap = new HashMap<>(16);
        // Every selected row is keyed by the single user from the dialog, so this map holds at
        // most one entry.
        for (Object[] rowData : selectDataRows) {
            userBillMap.computeIfAbsent(userId, v -> new ArrayList<>(10)).add(rowData);
        }

        //驳回主表数组
        List<DynamicObject> saveList = new ArrayList<>(10);
        //驳回子表数组
        List<DynamicObject> logs = new ArrayList<>(10);
        for (Map.Entry<Long, List<Object[]>> entry: userBillMap.entrySet()) {
            Long rejectUserId = entry.getKey();
            List<Object[]> rows = entry.getValue();
            //查询已有驳回单
            Optional<RejectLog> rejectLog = rejectLogs.stream().filter(e -> e.getSpbillNumber().equals(spNumber)
                    && e.getTemplateId().equals(templateConfig.getTemplateID())
                    && rejectUserId.equals(e.getRejectuser())).findFirst();

            // The bill uses the current reject number. The number is advanced only afterwards, and
            // only when no reject log exists yet for this user and template.
            DynamicObject dyNew = getRejectBill(spNumber, bhNumber, curTemplateId, rejectUserDto);
            saveList.add(dyNew);
            for (int i = 0; i < rows.size(); i++) {
                Object[] rowData = rows.get(i);

                // Map keys are positions in the selected-row list, not grid row numbers. When the
                // cache holds a map, selected rows with no entry in it produce no log.
                String modifyRowDataMap = getPageCache().get("modifyRowDataMap");
                if (StringUtils.isNotEmpty(modifyRowDataMap)) {
                    Map<Integer, Object> map = SerializationUtils.deSerializeFromBase64(modifyRowDataMap);
                    Object modifyRowData = map.get(i);
                    if (modifyRowData != null) {
                        DynamicObject log = getRejectLog(spNumber, bhNumber, curTemplateId, rejectUserId,
                                rowData, entityName, modifyRowData, false);
                        logs.add(log);
                    }
                } else {
                    List<Object[]> data = new ArrayList<>(16);
                    data.add(rowData);
                    DynamicObject log = getRejectLog(spNumber, bhNumber, curTemplateId, rejectUserId,
                            rowData, entityName, data, true);
                    logs.add(log);
                }


            }

            //无已有驳回单时生成下一个驳回单号
            if (!rejectLog.isPresent()) {
                bhNumber = RejectBillService.getInstance().getNextBhNumber(bhNumber);
            }

        }

        // Reject bills are saved before their detail logs, as two separate saves.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));

        //获取变动行数据
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityName);

        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        List<BaseColumn> dimCols = mainColumn.stream().filter(t-> StringUtils.isNotEmpty(t.getBaseEntityId())).collect(Collectors.toList());
        List<Map<String, Long>> rejectDimMapList = new ArrayList<>(16);
        // Uses the grid selection captured before the save. The reject status is set on each of
        // these rows, and their dimension ids are stored as JSON under "rejectRowData".
        for (int rowNum : selectRows) {

            setRowRejectStatus(RejectStatusEnum.reject.getDesc(), entityName, rowNum, entryEntity, mainColumn, iModelCacheHelper);
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(rowNum);
            Map<String, Long> map = new HashMap<>(16);
            for (BaseColumn dimCol : dimCols) {
                String key = dimCol.getKey();
                map.put(key, dynamicObject.getDynamicObject(key).getLong("id"));
            }
            rejectDimMapList.add(map);
        }
        getPageCache().put("rejectRowData", SerializationUtils.toJsonString(rejectDimMapList));
        //激活查看驳回按钮
        this.getView().setEnable(true, "btn_viewreject");

        this.getView().showSuccessNotification(ResManager.loadKDString("驳回成功。", "BgApplyBillBasePlugin_15", "epm-eb-formplugin", new Object[0]));
        getView().updateView();
    }

    /**
     * 设置该行下级数据驳回状态
     */
    protected void setRowRejectStatus(String text, String entityName, int currentRow,
                                      DynamicObjectCollection entryEntity, List<BaseColumn> mainColumn,
                                      IModelCacheHelper iModelCacheHelper) {

        EntryTemplateConfig tempConfig = getTempConfig(entityName);
        List<RejectLog> logs = RejectBillService.getInstance().listRejectLogBySpnumber(getBillNumber(), tempConfig.getTemplateID());
        Optional<String> opt = mainColumn.stream().map(BaseColumn::getKey)
                .filter(e -> e.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)).findFirst();
        opt.ifPresent(col -> getModel().setValue(col, text, currentRow));

        //本行
        lockRejectRow(mainColumn, currentRow, text);
        //审核单仅设置本行状态
        if (this.isApplyAuditBill()) {
            return;
        }
        List<BaseColumn> dimCols = mainColumn.stream().filter(t-> StringUtils.isNotEmpty(t.getBaseEntityId())).collect(Collectors.toList());
        // Walks from the rejected row to the end of the entry. Rows above it never have their
        // status recomputed here.
        for (int i = currentRow; i < entryEntity.size(); i++) {
            int index = i;
            DynamicObject entryRowEntity = (DynamicObject) entryEntity.get(i);

            List<String> dimMemberIdList = new ArrayList<>(16);
            boolean isCompleteRow = true;
            for (BaseColumn dimCol : dimCols) {
                String key = dimCol.getKey();
                DynamicObject dynamicObject = entryRowEntity.getDynamicObject(key);
                // A row with any empty dimension column cannot form a key, so its status text and
                // lock are left as they were.
                if (dynamicObject == null) {
                    isCompleteRow = false;
                    break;
                }
                Long rowMemberId = ((DynamicObject) dynamicObject).getLong("id");
                dimMemberIdList.add(rowMemberId + "");
            }
            if (!isCompleteRow) {
                continue;
            }

            //判断该行的状况
            String txt = RejectBillService.getInstance().getRejectStatusTxtByRowDimKey(String.join(",", dimMemberIdList), tempConfig, logs);
            //已驳回
            if (StringUtils.equals(txt, RejectStatusEnum.reject.getDesc())) {
                opt.ifPresent(col -> getModel().setValue(col, txt, index));
                lockRejectRow(mainColumn, index, RejectStatusEnum.reject.getDesc());
            } else {
                //该行所有维度成员均在驳回子级集合中时为已驳回
                //均在已处理子级集合中时为已处理，否则为正常状态
                //构造子级该状态所有数据集
                Map<String, Set<String>> allDimChildCombination = RejectBillService.getInstance()
                        .getAllDimChildCombination(tempConfig, logs, getModelCacheHelper());
                if (allDimChildCombination == null) {
                    continue;
                }
                // A row counts as rejected only when every one of its member ids is in the reject
                // set, and as handled only when every id is in the handle set. Otherwise its
                // status text is cleared.
                Set<String> reject = allDimChildCombination.get("reject");
                Set<String> handle = allDimChildCombination.get("handle");
                boolean flag1 = true;
                for (String memberId : dimMemberIdList) {
                    if (!reject.contains(memberId)) {
                        {
                            flag1 = false;
                            break;
                        }
                    }
                }
                if (flag1) {
                    opt.ifPresent(col -> getModel().setValue(col, RejectStatusEnum.reject.getDesc(), index));
                    lockRejectRow(mainColumn, index, RejectStatusEnum.reject.getDesc());
                } else {
                    flag1 = true;
                    for (String memberId : dimMemberIdList) {
                        if (!handle.contains(memberId)) {
                            flag1 = false;
                            break;
                        }
                    }
                    if (flag1) {
                        opt.ifPresent(col -> getModel().setValue(col, RejectStatusEnum.handled.getDesc(), index));
                        lockRejectRow(mainColumn, index, RejectStatusEnum.handled.getDesc());
                    } else {
                        opt.ifPresent(col -> getModel().setValue(col, "", index));
                        lockRejectRow(mainColumn, index, "");
                    }
                }

            }
        }
    }

    /**
     * Depth-first, and each child id is added before its own descendants. For example, A with
     * children B and C, and B with child D, gives [B, D, C]. The member itself is never added, and
     * a null member or list adds nothing.
     */
    protected void getAllMemberChildren(Member member, List<Long> childIds) {
        if (member == null || childIds == null) {
            return;
        }

        List<Member> memberChildren = member.getChildren();
        if (CollectionUtils.isEmpty(memberChildren)) {
            return;
        }

        for (Member memberChild : memberChildren) {
            childIds.add(memberChild.getId());

            getAllMemberChildren(memberChild, childIds);
        }
    }

}
