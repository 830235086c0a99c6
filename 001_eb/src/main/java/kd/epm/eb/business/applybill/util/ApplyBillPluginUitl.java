/*
 * Builds the entry configurations that budget apply and approval bills use, and rolls back the
 * adjustments that approval bills made. createMainEntryConfig and createBizEntryConfig turn a
 * template's columns and column settings into an EntryTemplateConfig, and the setColumn* methods
 * mark columns as editable, hidden or frozen. rollbackBillData loads the adjust records of a bill
 * and of the bills it references, and mergeAdjustRecord folds them into one net reversal per
 * template, row and column. Stored entry rows are then deleted or updated with batched SQL, and
 * saveAuditBillOlapData writes the matching OLAP values: detail rows directly, and non-detail rows
 * spread over their detail rows by weight. The getReportScheme* helpers find a bill's report
 * scheme, or its scheme with year, version and data type, according to the bill type.
 */
package kd.epm.eb.business.applybill.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.centralapproval.ApproveRecordUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtAllCfgEntity;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applybill.RowDimMembInfo;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.ColumnStyle;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.FormatColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.OlapDataEntry;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.AppAdjustRecord;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * Stateless static helper; the only field is the logger, so methods can be called in any order
 * from any plugin.
 */
public class ApplyBillPluginUitl {

    private static Log log = LogFactory.getLog(ApplyBillPluginUitl.class);


    /**
     * Convenience overload: reads the template's statistics dimension settings by its id and
     * passes them to the full builder below.
     */
    public static EntryTemplateConfig createMainEntryConfig(DynamicObject template, List<BaseColumn> main_collect,
                                                            String table, IModelCacheHelper modelCacheHelper, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colConfigMap,
                                                            Long datasetId, Map<String, Map<String, String>> allDimValSetting) {

        Long templateId = template.getLong("id");
        Set<String> statisticsDimCfg = ApplyTemplateDimCfgService.getInstance().getStatisticsDimCfg(templateId);

        return createMainEntryConfig(template, main_collect, table, modelCacheHelper, colConfigMap, datasetId, allDimValSetting, statisticsDimCfg);
    }

    public static EntryTemplateConfig createMainEntryConfig(DynamicObject template, List<BaseColumn> main_collect,
                                                            String table, IModelCacheHelper modelCacheHelper,
                                                            Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colConfigMap,
                                                            Long datasetId, Map<String, Map<String, String>> allDimValSetting,
                                                            Collection<String> statisticsDimCfg) {
        // The model id comes from the cache helper, not the template; the currency and rate
        // lookups below are scoped by it.
        Long modelId = modelCacheHelper.getModelobj().getId();
        Set<String> currencyColumnKeys = ApplyTemplateUtils.getCurrencyColumnKeys(main_collect, modelId);
        Set<String> rateColumnKeys = ApplyTemplateUtils.getRateColumnAndUpFormula(main_collect, modelId);

        List<String> dimKeyList = ApplyTemplateUtils.getDimKeyList(main_collect);
        List<String> rowDimNumList = ApplyTemplateUtils.getRowDimNumList(main_collect, modelCacheHelper);


        // The first column whose key has the business-plan-detail prefix becomes the checkbox
        // column; the loop stops there, and the key stays null when no column matches.
        String checkBoxColKey = null;
        for (BaseColumn column : main_collect) {
            if (column.getKey().startsWith(ApplyTemplateUtils.FIELD_BUSPLANDETAIL)) {
                checkBoxColKey = column.getKey();
                break;
            }
        }

        // colConfigMap itself must not be null, but either inner map may be absent; the two key
        // helpers then return empty sets, so no column is editable or aggregated.
        Map<String, ColCfgPropEnum> colAggConfig = colConfigMap.get(ColCfgPropTypeEnum.AGGREGATE);
        Map<String, ColCfgPropEnum> colConfig = colConfigMap.get(ColCfgPropTypeEnum.EDIT_TYPE);

        //获取可修改的列与可汇总的列
        Set<String> modifKeys = getModifKeysFromTempBaseConfig(main_collect, colConfig);
        // Aggregated keys and editable keys are worked out separately; a column may be in both,
        // one or neither set.
        Set<String> aggKeys = getAggKeysFromTempBaseConfig(main_collect, colAggConfig);
        Set<String> detailAtColumn = ApplyTemplateUtils.getDetailAtColumnKeys(main_collect, modelId);

        // The config holds derived views of the same main_collect list, so later changes to that
        // list also show through getEntryColumns.
        EntryTemplateConfig mainEntrytemplateConfig = new EntryTemplateConfig();
        mainEntrytemplateConfig.setModelId(modelId);
        mainEntrytemplateConfig.setName(template.getString("name"));
        mainEntrytemplateConfig.setCurrencyColumnKeys(currencyColumnKeys);
        mainEntrytemplateConfig.setRateColumnKeys(rateColumnKeys);
        mainEntrytemplateConfig.setNumber(template.getString("number"));
        // The template primary key is cast to Long, so the template object must carry a Long key.
        mainEntrytemplateConfig.setTemplateID((Long) template.getPkValue());
        mainEntrytemplateConfig.setEntryColumns(main_collect);
        mainEntrytemplateConfig.setEntryTable(table);
        mainEntrytemplateConfig.setBusPlanDetailKey(checkBoxColKey);
        mainEntrytemplateConfig.setDimKeysList(dimKeyList);
        mainEntrytemplateConfig.setRowDimNums(rowDimNumList);
        // Column dimension numbers are parsed from the template's cachedata_tag string, not from
        // the columns.
        mainEntrytemplateConfig.setColDimNums(ApplyTemplateUtils.getColDimNums(template.getString("cachedata_tag")));

        // One helper serves both lookups: with false it returns the organisation column key, with
        // true the account column key.
        mainEntrytemplateConfig.setOrgColumnKey(ApplyTemplateUtils.getOrgOrAccountColumnKey(main_collect, dimKeyList, false));
        mainEntrytemplateConfig.setAccountColumnKey(ApplyTemplateUtils.getOrgOrAccountColumnKey(main_collect, dimKeyList, true));
        mainEntrytemplateConfig.setRefDimKeyMap(ApplyTemplateUtils.getRefDimKeyMap(main_collect));
        // The column index map links each column key to its position in a stored row array;
        // rollback and row-dimension reads depend on it.
        mainEntrytemplateConfig.setColumnIndex(ApplyTemplateUtils.getColumnIndexMap(main_collect));

        // Statistics dimensions that are not tree dimensions are picked from the settings passed
        // in, so the two-argument overload and this one differ only in where those settings come
        // from.
        List<String> notTreeDimColumn = ApplyTemplateUtils.getNotTreeDimColumn(statisticsDimCfg, main_collect, modelCacheHelper);
        mainEntrytemplateConfig.setNotTreeDimKeys(notTreeDimColumn);
        mainEntrytemplateConfig.setAggKeys(aggKeys);
        mainEntrytemplateConfig.setModifKeys(modifKeys);
        mainEntrytemplateConfig.setDetailAtColumn(detailAtColumn);

        String unit = template.getString("amountunit");
        // A null or empty amount unit defaults to "1", so later unit scaling always has a value to
        // parse.
        mainEntrytemplateConfig.setUnit(StringUtils.isEmpty(unit) ? "1" : unit);

        // 从模板配置获取隐藏维度信息
        Map<String, Long> HiddentDimMemMap = BgApplyBillUtils.getInstance().getHiddenDimMemMap(template.getString("cachedata_tag"), modelCacheHelper, allDimValSetting);
        // Hidden dimensions and their members also come from cachedata_tag, resolved against
        // allDimValSetting; they are later added to every OLAP key of this template.
        mainEntrytemplateConfig.setHiddenDimMemMap(HiddentDimMemMap);
        mainEntrytemplateConfig.setDatasetId(datasetId);
        return mainEntrytemplateConfig;
    }

    /**
     * 构造业务数据配置
     *
     * @return
     */
    public static EntryTemplateConfig createBizEntryConfig(DynamicObject template, List<BaseColumn> biz_collect, String table,
                                                           Long modelId, Long datasetId) {

        // Unlike the main builder, this loop has no break, so when several columns share a prefix
        // the last one wins; with none, each key stays null.
        String detailKey = null;
        String combineDimensionKey = null;
        for (BaseColumn column : biz_collect) {
            if (column.getKey().startsWith(ApplyTemplateUtils.FIELD_COMBINEDIMENSION)) {
                combineDimensionKey = column.getKey();
            } else if (column.getKey().startsWith(ApplyTemplateUtils.FIELD_DETAILID)) {
                detailKey = column.getKey();
            }
        }

        //需要合计的列
        Map<String, String> biz_sumcollect = selectBizEntryAggKeys(biz_collect);

        // Currency and rate columns use the modelId passed in, because the business entry has no
        // cache helper here.
        Set<String> currencyColumnKeys = ApplyTemplateUtils.getCurrencyColumnKeys(biz_collect, modelId);
        Set<String> rateColumnKeys = ApplyTemplateUtils.getRateColumnAndUpFormula(biz_collect, modelId);

        EntryTemplateConfig bizEntrytemplateConfig = new EntryTemplateConfig();
        bizEntrytemplateConfig.setModelId(modelId);
        bizEntrytemplateConfig.setCurrencyColumnKeys(currencyColumnKeys);
        bizEntrytemplateConfig.setRateColumnKeys(rateColumnKeys);
        bizEntrytemplateConfig.setName(template.getString("name"));
        bizEntrytemplateConfig.setNumber(template.getString("number"));
        bizEntrytemplateConfig.setTemplateID((Long) template.getPkValue());
        bizEntrytemplateConfig.setEntryColumns(biz_collect);
        bizEntrytemplateConfig.setBizSumColumns(biz_sumcollect);
        bizEntrytemplateConfig.setEntryTable(table);
        bizEntrytemplateConfig.setCombineDimensionKey(combineDimensionKey);
        bizEntrytemplateConfig.setBizDetailKey(detailKey);
        bizEntrytemplateConfig.setDatasetId(datasetId);
        bizEntrytemplateConfig.setColumnIndex(ApplyTemplateUtils.getColumnIndexMap(biz_collect));
        String unit = template.getString("amountunit");
        // Same unit default as the main entry: an empty amount unit becomes "1".
        bizEntrytemplateConfig.setUnit(StringUtils.isEmpty(unit) ? "1" : unit);

        return bizEntrytemplateConfig;
    }

    /**
     * 业务数据汇总
     *
     * @param biz_collect
     * @return
     */
    public static Map<String, String> selectBizEntryAggKeys(Collection<BaseColumn> biz_collect) {
        // Maps each summary-flagged column key to its hcolumnkey; only measure, number, calculate
        // and relation-value columns are checked, each cast separately, and every other type is
        // left out.
        Map<String, String> biz_sumcollect = new HashMap<>(16);

        for (BaseColumn column : biz_collect) {
            if (column instanceof MeasureColumn) {
                MeasureColumn measureColumn = (MeasureColumn) column;
                if (measureColumn.isIssummary()) {
                    biz_sumcollect.put(measureColumn.getKey(), measureColumn.getHcolumnkey());
                }
            } else if (column instanceof NumberColumn) {
                NumberColumn numberColumn = (NumberColumn) column;
                if (numberColumn.isIssummary()) {
                    biz_sumcollect.put(numberColumn.getKey(), numberColumn.getHcolumnkey());
                }
            } else if (column instanceof CalculateColumn) {
                CalculateColumn calculateColumn = (CalculateColumn) column;
                if (calculateColumn.isIssummary()) {
                    biz_sumcollect.put(calculateColumn.getKey(), calculateColumn.getHcolumnkey());
                }
            } else if (column instanceof RelationValueColumn) {
                RelationValueColumn relationValueColumn = (RelationValueColumn) column;
                if (relationValueColumn.isIssummary()) {
                    biz_sumcollect.put(relationValueColumn.getKey(), relationValueColumn.getHcolumnkey());
                }
            }
        }
        return biz_sumcollect;
    }


    /**
     * A column is editable only when its edit-type setting is WRITE and it is not a base-data
     * field, so a base-data column set to WRITE is still left out; a null config yields an empty
     * set.
     */
    public static Set<String> getModifKeysFromTempBaseConfig(List<BaseColumn> main_collect, Map<String, ColCfgPropEnum> colConfig) {
        Set<String> modifKeys = new HashSet<>(16);
        if (colConfig != null) {
            main_collect.forEach(column -> {
                ColCfgPropEnum colConfigType = colConfig.get(column.getKey());
                if (ColCfgPropEnum.WRITE == colConfigType && column.getFieldtype() != FieldTypeEnum.BaseDataField) {
                    modifKeys.add(column.getKey());
                }
            });
        }
        return modifKeys;
    }

    /**
     * Only NumberField columns set to AGGREGATE are kept; an IntField column with the same setting
     * is not aggregated; a null config yields an empty set.
     */
    public static Set<String> getAggKeysFromTempBaseConfig(List<BaseColumn> main_collect, Map<String, ColCfgPropEnum> colAggConfig) {
        Set<String> aggKeys = new HashSet<>(16);
        if (colAggConfig != null) {
            main_collect.forEach(column -> {
                ColCfgPropEnum colConfigType = colAggConfig.get(column.getKey());
                if (ColCfgPropEnum.AGGREGATE == colConfigType && column.getFieldtype() == FieldTypeEnum.NumberField) {
                    aggKeys.add(column.getKey());
                }
            });
        }
        return aggKeys;
    }

    /**
     * Changes the columns in place in two steps: first the template setting (READONLY disables,
     * HIDE hides and disables), then rules by column type that can only disable further, so no
     * step re-enables what an earlier one locked.
     */
    public static void setColumnBaseStatus(List<BaseColumn> columnList, Map<String, ColCfgPropEnum> colConfig) {
        columnList.forEach(column -> {
            if (colConfig != null) {
                ColCfgPropEnum colConfigType = colConfig.get(column.getKey());
                if (ColCfgPropEnum.READONLY == colConfigType) {
                    column.setEnable(false);
                } else if (ColCfgPropEnum.HIDE == colConfigType) {
                    column.setBaseVisible(false);
                    column.setEnable(false);
                }
            }
            // Calculated columns are always read-only and get a background colour style to mark
            // them as computed.
            if (StringUtils.equals(column.getType().getName(), ColumnEnum.Cal.getName())) {
                column.setEnable(false);
                ColumnStyle columnStyle = new ColumnStyle();
                columnStyle.setBackColor("#fff8e1");
                column.setStyle(columnStyle);
            } else if (StringUtils.equals(column.getType().getName(), ColumnEnum.NumberC.getName())) {
                // Columns typed NumberC are cast to NumberColumn; one with a formula has its value
                // computed, so it is locked like a calculated column.
                NumberColumn col = (NumberColumn) column;
                if (StringUtils.isNotEmpty(col.getFormula())) {
                    column.setEnable(false);
                }
            } else if (StringUtils.equals(column.getType().getName(), ColumnEnum.FixedValue.getName())) {
                column.setEnable(false);
            } else if (StringUtils.equals(column.getType().getName(), ColumnEnum.Measure.getName())) {
                // Measure columns filled from the model are read-only; other measure columns keep
                // the state set by the template setting.
                if (column.getIspullfrommodel()) {
                    column.setEnable(false);
                }
            }
        });
    }

    /**
     * Applies the user's saved format for this template: it can only hide or freeze a column,
     * never show or unfreeze it, and a null format map or a template without formats leaves every
     * column unchanged.
     */
    public static void setColumnCustomStatus(List<BaseColumn> columnList, Map<Long, Map<String, FormatColumn>> templateColumnsFormat, Long templateId){
        columnList.forEach(column -> {
            if(templateColumnsFormat != null){
                Map<String, FormatColumn> formatColumnMap = templateColumnsFormat.get(templateId);
                if(formatColumnMap != null){
                    FormatColumn formatColumn = formatColumnMap.get(column.getKey());
                    if(formatColumn !=null){
                        if(!formatColumn.isVisible()){
                            column.setCustomVisible(false);
                        }
                        if(formatColumn.isFreeze()){
                            column.setFreeze(true);
                        }
                    }
                    // Companion text columns also follow the format of their base column: the last
                    // five characters are cut, so "org_text" looks up "org"; the check is
                    // contains, so the last five characters are cut wherever "_text" occurs.
                    if(column.getKey().contains("_text")){
                        String textKey = column.getKey().substring(0,column.getKey().length() -5);
                        FormatColumn textFormatColumn = formatColumnMap.get(textKey);
                        if(textFormatColumn != null){
                            if(!textFormatColumn.isVisible()){
                                column.setCustomVisible(false);
                            }
                            if(textFormatColumn.isFreeze()){
                                column.setFreeze(true);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 回滚调整数据
     *
     * @param billNumber 调整单号
     * @param schemeAssignDimGroup 年、版本、数据类型
     * @param refBillNumbs 引用的调整单号
     * @param modelId 模型ID
     * @param billType 报表类型
     * @param showInfo 详细信息
     */
    public static void rollbackBillData(String billNumber, SchemeAssignDimGroup schemeAssignDimGroup,
                                        Set<String> refBillNumbs, Long modelId, String billType, CentralAppShowInfo showInfo) {
        // Reverses the data of billNumber together with its referenced bills. Adjust records are
        // merged into net reversals, then each affected row is either deleted (if the current bill
        // created it) or set back to its earlier values, and the same reversals are recorded and
        // written to OLAP per template.
        Set<Long> templateIds = showInfo.getTemplates();

        // 获取所有的单据编码。引用的调整单与当前调整单
        Set<String> billNums = new HashSet<>(16);
        // refBillNumbs must not be null; the set drops a duplicate when the current bill is also
        // in the referenced list.
        billNums.addAll(refBillNumbs);
        billNums.add(billNumber);

        // 查询出所有的的调整记录
        QFilter qFilter = new QFilter("approvebillno", "in", billNums);
        List<AppAdjustRecord> appAdjustRecords = ApproveRecordUtil.getInstance().getAppAdjustRecords(qFilter);
        // With no adjust records there is nothing to reverse, and neither entry tables nor OLAP
        // are touched.
        if (appAdjustRecords.isEmpty()) {
            return;
        }
        // Variable info built from year, version and data type is used by buildTempConfig to
        // resolve variable members in the template columns.
        Map<String, Map<String, String>> varInfo = ReportVarUtil.getVarInfo(schemeAssignDimGroup);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        FormTypeEnum billFormType = FormTypeEnum.APPROVE;
        // 获取数据轨迹相关配置
        Map<Long, Map<String, ApplyTemplateAtAllCfgEntity>> auditTrailAllCfg = ApplyTemplateColCfgService.getInstance()
                .queryColAuditTrailAllCfgByTemplateId(templateIds, billFormType);
        DBRoute route = new DBRoute("epm");
        BgApplyBillUtils applyBillUtils = BgApplyBillUtils.getInstance();
        Map<Long, EntryTemplateConfig> allTempConfig = buildTempConfig(templateIds, billFormType, modelCacheHelper, varInfo);
        // The same configs keyed by the id as text, because getAuditBillData and buildSourceData
        // look templates up by string key.
        Map<String, EntryTemplateConfig> allTemplateConfig = new HashMap<>(allTempConfig.size());
        allTempConfig.forEach((tempId, config) -> allTemplateConfig.put(tempId.toString(), config));

        // Net reversal per template, then per row key (comma-joined member ids), then per column
        // key.
        Map<Long, Map<String, Map<String, Object>>> finalAdjustVals = mergeAdjustRecord(appAdjustRecords, allTempConfig);
        // 清空过滤条件，查询出所有的行数据
        showInfo.setAccountSet(null);
        showInfo.setEntitySet(null);
        Map<String, List<Object[]>> allData = applyBillUtils.getAuditBillData(showInfo, billNumber, allTemplateConfig, false);
        Long userId = UserUtils.getUserId();
        // One timestamp is used for all updates in this rollback, so every touched row gets the
        // same modify date.
        final Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());
        // 组织调整单原始数据
        Map<Long, DetailMembBillData> allSourceData = buildSourceData(allData, allTemplateConfig, modelCacheHelper);
        // 遍历每一个模板的调整值
        for (Map.Entry<Long, Map<String, Map<String, Object>>> adjustValEntry : finalAdjustVals.entrySet()) {
            Long templateId = adjustValEntry.getKey();
            Map<String, Map<String, Object>> allRowAdjustData = adjustValEntry.getValue();
            EntryTemplateConfig templateConfig = allTempConfig.get(templateId);
            DetailMembBillData sourceData = allSourceData.get(templateId);
            Set<Long> toDelRowIds = new HashSet<>(16);
            Map<String, List<Object[]>> toUpVals = new HashMap<>(16);
            List<AuditRecordObj> recordObjs = new ArrayList<>(16);
            // 遍历所有调整值
            for (Map.Entry<String, Map<String, Object>> rowAdjustEntry : allRowAdjustData.entrySet()) {
                String rowDimMembStr = rowAdjustEntry.getKey();
                // The row key from the adjust record is looked up in the loaded rows; a record
                // whose row is not in the bill any more is skipped with no update and no OLAP
                // write.
                RowDataStatus rowDataStatus = sourceData.getDetailRowStatus().get(rowDimMembStr);
                if (rowDataStatus == null) {
                    continue;
                }
                Object[] rowData = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
                Long rowId = ApplyBillAggHelper.getInstance().getRowId(rowData);
                String refBillNum = ApplyBillAggHelper.getInstance().getBillNumberOnRow(rowData);
                Map<String, Object> rowAdjVals = rowAdjustEntry.getValue();

                AuditRecordObj recordObj = new AuditRecordObj();
                // 组织行维度
                Map<String, Long> rowDimMembIds = applyBillUtils.getDimMembList(
                        templateConfig.getDimKeysList(), templateConfig.selectColumnMapDimNum(), rowData, templateConfig.getColumnIndex());
                recordObj.setRowDimGroup(rowDimMembIds);
                recordObj.setTemplateId(templateId);
                recordObj.setDataSetId(templateConfig.getDatasetId());
                // 组织列调整值信息
                for (Map.Entry<String, Object> rowAdjValEntry : rowAdjVals.entrySet()) {
                    AdjustRecordColInfo recordColInfo = new AdjustRecordColInfo();
                    recordColInfo.setKey(rowAdjValEntry.getKey());
                    recordColInfo.setAdjust(rowAdjValEntry.getValue());
                    recordObj.setDetail(rowDataStatus.isDetail());
                    recordObj.getChangeDataInfos().add(recordColInfo);
                }
                // 汇总调整记录
                recordObjs.add(recordObj);
                // 位于当前调整单中的行，直接删除
                if (refBillNum.equals(billNumber)) {
                    toDelRowIds.add(rowId);
                    continue;
                }
                // 回退当前值
                rollBackVal(rowData, templateConfig.getColumnIndex(), rowAdjVals);
                selectToUpdateVal(rowAdjVals, templateConfig.getEntryTable(), userId, now, rowId, toUpVals);
            }
            // 删除当前调整单生成的行
            if (!toDelRowIds.isEmpty()) {
                // One placeholder is built per row id, and the ids are passed as parameters in the
                // set's iteration order.
                StringBuilder sql = new StringBuilder();
                sql.append("delete from ").append(templateConfig.getEntryTable()).append(" where fentryid in (")
                        .append(SqlBatchUtils.getBatchParamsSql(toDelRowIds.size())).append(')');
                DB.execute(route, sql.toString(), toDelRowIds.toArray());
            }

            // Each distinct update statement (same column set and order) runs as one batch over
            // all rows that share it.
            if (!toUpVals.isEmpty()) {
                for (Map.Entry<String, List<Object[]>> toUpVal : toUpVals.entrySet()) {
                    DB.executeBatch(route, toUpVal.getKey(), toUpVal.getValue());
                }
            }
            // OLAP reversal is done per template after its entry rows are changed, using that
            // template's audit trail settings.
            saveAuditBillOlapData(recordObjs, templateConfig, sourceData, modelCacheHelper, auditTrailAllCfg.get(templateId));
        }


    }

    /**
     * 构造模板配置信息
     *
     * @param templateIds
     * @param formTypeEnumByBillType
     * @param modelCacheHelper
     * @param allDimValSetting
     * @return
     */
    public static Map<Long, EntryTemplateConfig> buildTempConfig(Set<Long> templateIds, FormTypeEnum formTypeEnumByBillType,
                                                                 IModelCacheHelper modelCacheHelper, Map<String, Map<String, String>> allDimValSetting) {
        // For each template loaded from cache: resolve variables on its columns, keep only
        // category "h" columns as the main entry, load column settings for the given form type,
        // and build the config with the table mapped to "mainentryentity".
        Map<Long, EntryTemplateConfig> result = new HashMap<>(templateIds.size());
        Map<Object, DynamicObject> templateObjs = BusinessDataServiceHelper.loadFromCache(templateIds.toArray(),
                "eb_applytemplate");
        templateObjs.forEach((tempId, tempObj) -> {
            Long templateId = (Long) tempId;
            // The dataset id is read from the template itself and stored in the config; OLAP
            // queries later use it to pick the dimension list.
            Long datasetId = tempObj.getLong("dataset_id");
            ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(tempObj);
            // 变量转换
            ApplyTemplateUtils.changeVarOnColumn(columnList, modelCacheHelper, allDimValSetting);
            List<BaseColumn> main_collect = columnList.getColumns().stream().filter(ee -> "h".equals(ee.getCategory())).collect(Collectors.toList());
            Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colConfigMap = ApplyTemplateColCfgService.getInstance()
                    .queryColCfgMapByTemplateId(templateId, formTypeEnumByBillType);
            EntryTemplateConfig mainEntryConfig = createMainEntryConfig(tempObj, main_collect,
                    columnList.getEntityinfomap().get("mainentryentity"), modelCacheHelper, colConfigMap, datasetId, allDimValSetting);
            result.put(templateId, mainEntryConfig);
        });
        return result;
    }


    public static Map<Long, DetailMembBillData> buildSourceData(Map<String, List<Object[]>> allData,
                                                                Map<String, EntryTemplateConfig> allTempalteConfig, IModelCacheHelper modelCacheHelper) {
        // Turns each template's raw rows into grouped detail data: dataset id, then business
        // model, then views, then ApplyBillAggHelper groups the rows. Each key of allData must
        // have a config, and the result is keyed by the config's Long template id.
        Map<Long, DetailMembBillData> result = new HashMap<>(allData.size());
        // A unit factor of one is passed for every template when grouping.
        BigDecimal unitData = BigDecimal.ONE;

        for (Map.Entry<String, List<Object[]>> allRowData : allData.entrySet()) {
            DetailMembBillData sourceData = new DetailMembBillData();

            EntryTemplateConfig templateConfig = allTempalteConfig.get(allRowData.getKey());
            long busModelid = templateConfig.getDatasetId();
            Long bizCtrlRangeId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(busModelid);
            Map<String, Long> viewIds = modelCacheHelper.getViewsByBusModel(bizCtrlRangeId);

            ApplyBillAggHelper.getInstance().initDetailDataGroup(sourceData,
                    allRowData.getValue(), modelCacheHelper, viewIds, unitData, templateConfig);
            result.put(templateConfig.getTemplateID(), sourceData);
        }
        return result;
    }

    /**
     * 回滚调整值
     *
     * @param rowData
     * @param columnIndex
     * @param rowAdjVals  key：列key，val：调整值。调整值要么是整数类型要么是BigDecimal类型
     */
    public static void rollBackVal(Object[] rowData, Map<String, Integer> columnIndex, Map<String, Object> rowAdjVals) {
        // Replaces each delta with the stored value plus that delta, treating a null stored value
        // as zero, e.g. stored 80 and delta -30 become 50. Values that are neither Integer nor
        // BigDecimal, such as pre-adjust text, are left as they are and so are written back
        // unchanged; every key must be in columnIndex.
        rowAdjVals.forEach((columnKey, adjVal) -> {
            int index = columnIndex.get(columnKey);
            if (adjVal instanceof Integer) {
                Integer nowVal = (Integer) rowData[index];
                if (nowVal == null) {
                    nowVal = 0;
                }
                nowVal = nowVal + (Integer) adjVal;
                rowAdjVals.put(columnKey, nowVal);
            } else if (adjVal instanceof BigDecimal) {
                BigDecimal nowVal = (BigDecimal) rowData[index];
                if (nowVal == null) {
                    nowVal = BigDecimal.ZERO;
                }
                nowVal = nowVal.add((BigDecimal) adjVal);
                rowAdjVals.put(columnKey, nowVal);
            }
        });
    }

    /**
     * 合并所选调整单生成的调整记录
     *
     * @param adjustRecords      所有的调整记录，升序排序
     * @param allTemplateConfig
     * @return key：模板ID，val：key为行维度，val中key为列key，value为调整值
     */
    public static Map<Long, Map<String, Map<String, Object>>> mergeAdjustRecord(List<AppAdjustRecord> adjustRecords,
                                                                                Map<Long, EntryTemplateConfig> allTemplateConfig) {
        // Sorts the caller's list in place by approve time, oldest first, then merges records per
        // template and row; records whose template has no config are skipped.
        BgApplyBillUtils applyBillUtils = BgApplyBillUtils.getInstance();
        Map<Long, Map<String, Map<String, Object>>> result = new HashMap<>(16);
        StringBuilder sb = new StringBuilder();
        // 升序排序
        adjustRecords.sort(Comparator.comparing(AppAdjustRecord::getApproveTime));
        adjustRecords.forEach(record -> {
            Long templateId = record.getTemplate();
            EntryTemplateConfig templateConfig = allTemplateConfig.get(templateId);
            if (templateConfig != null) {
                // 该模板的所有行调整值
                Map<String, Map<String, Object>> allRowAdjRecord = result.computeIfAbsent(templateId, k -> new HashMap<>(16));
                Map<String, Long> dimMembs = record.getDimMemberMap();
                List<String> rowDimNums = templateConfig.getRowDimNums();
                // The shared builder is reset for each record; the row key joins member ids in
                // rowDimNums order, e.g. ids 101 and 202 give "101,202", and a dimension missing
                // from the record adds "null".
                sb.setLength(0);
                // 组织获取行维度成员的主键
                for (String dimNum : rowDimNums) {
                    sb.append(dimMembs.get(dimNum)).append(',');
                }
                // The trailing comma is removed, which needs at least one row dimension in the
                // config; with none the builder is empty and deleteCharAt(-1) throws.
                sb.deleteCharAt(sb.length() - 1);
                Map<String, Object> changeVals = allRowAdjRecord.computeIfAbsent(sb.toString(), key -> new HashMap<>(16));
                // 合并调整值
                Map<String, BaseColumn> baseColumnMap = templateConfig.selectColumnMap();
                record.getColDataInfos().forEach(adjVals -> {
                    // Pre and post values are held as strings and parsed by formatInt or
                    // formatBigDecimal; each adjusted key must be a column of the template,
                    // because its field type is read without a null check.
                    String afterAdjust = (String) adjVals.getAfterAdjust();
                    String preAdjust = (String) adjVals.getPreAdjust();
                    BaseColumn column = baseColumnMap.get(adjVals.getKey());
                    FieldTypeEnum fieldtype = column.getFieldtype();
                    if (fieldtype == FieldTypeEnum.IntField) {
                        Integer val = (Integer) changeVals.computeIfAbsent(adjVals.getKey(), key -> 0);
                        // Net reversal adds pre minus post for each record: 100 to 120 gives -20,
                        // then 120 to 90 gives -20-90+120=10, taking the value now at 90 back to
                        // 100.
                        val = val - applyBillUtils.formatInt(afterAdjust) + applyBillUtils.formatInt(preAdjust);
                        changeVals.put(adjVals.getKey(), val);
                    } else if (fieldtype == FieldTypeEnum.NumberField) {
                        BigDecimal val = (BigDecimal) changeVals.computeIfAbsent(adjVals.getKey(), key -> BigDecimal.ZERO);
                        val = val.subtract(applyBillUtils.formatBigDecimal(afterAdjust)).add(applyBillUtils.formatBigDecimal(preAdjust));
                        changeVals.put(adjVals.getKey(), val);
                    } else if (!changeVals.containsKey(adjVals.getKey())) {
                        changeVals.put(adjVals.getKey(), preAdjust);
                    }
                });
            }
        });
        return result;
    }

    /**
     * 筛选出所有调整后数据中被调整过的列，按照模板实体ID区分
     *
     * @param adjustRecords
     * @param allTemplateConfig
     * @param tempIdMapEntityKey
     * @return
     */
    public static Map<String, Map<String, Set<String>>> selectAdjustColumn(List<AppAdjustRecord> adjustRecords,
                                                                           Map<Long, EntryTemplateConfig> allTemplateConfig,
                                                                           Map<Long, String> tempIdMapEntityKey) {
        // Builds the same comma-joined row keys as mergeAdjustRecord but only collects which
        // columns were adjusted; results are grouped by entity key, so two templates mapped to one
        // entity key share one map.
        Map<String, Map<String, Set<String>>> result = new HashMap<>(16);
        StringBuilder sb = new StringBuilder();
        adjustRecords.forEach(record -> {
            Long templateId = record.getTemplate();
            EntryTemplateConfig templateConfig = allTemplateConfig.get(templateId);
            if (templateConfig != null) {
                String entryKey = tempIdMapEntityKey.get(templateId);
                Map<String, Set<String>> allRowAdjRecord = result.computeIfAbsent(entryKey, k -> new HashMap<>(16));
                Map<String, Long> dimMembs = record.getDimMemberMap();
                List<String> rowDimNums = templateConfig.getRowDimNums();
                sb.setLength(0);
                // 组织获取行维度成员的主键
                for (String dimNum : rowDimNums) {
                    sb.append(dimMembs.get(dimNum)).append(',');
                }
                // As in mergeAdjustRecord, at least one row dimension is needed for the trailing
                // comma removal.
                sb.deleteCharAt(sb.length() - 1);
                Set<String> adjustedColumn = allRowAdjRecord.computeIfAbsent(sb.toString(), key -> new HashSet<>(16));
                record.getColDataInfos().forEach(adjVals -> adjustedColumn.add(adjVals.getKey()));
            }
        });
        return result;
    }

    public static String selectDimMembIdStr(StringBuilder sb, DynamicObject row, List<String> dimColumnKeys) {
        // The caller's builder is reused and cleared first; only non-null members are added, so
        // with keys org, account, project and a null project the result is "11,22", and all-null
        // gives an empty string.
        sb.setLength(0);
        for (String dimColumnKey : dimColumnKeys) {
            DynamicObject memb = row.getDynamicObject(dimColumnKey);
            if (memb != null) {
                sb.append(memb.getString("id")).append(',');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 保存调整单数据
     *
     * @param auditRecordObjs
     * @param tempConfig
     * @param detailMembBillData
     * @param modelCacheHelper
     * @param refAuditTrail
     */
    public static void saveAuditBillOlapData(List<AuditRecordObj> auditRecordObjs, EntryTemplateConfig tempConfig,
                                             DetailMembBillData detailMembBillData, IModelCacheHelper modelCacheHelper,
                                             Map<String, ApplyTemplateAtAllCfgEntity> refAuditTrail) {
        // The plain overload saves detail and shared amounts as separate entries (not blended).
        saveAuditBillOlapData(false, auditRecordObjs, tempConfig, detailMembBillData, modelCacheHelper, refAuditTrail);
    }
    /**
     * 更新新增行的调整记录
     * @param auditRecordObjs
     * @param tempConfig
     */
    public static void updateNewRowChangeRecord(List<AuditRecordObj> auditRecordObjs, EntryTemplateConfig tempConfig, IModelCacheHelper modelCacheHelper){
        // Does not save anything: for each detail row it looks up the current OLAP value and
        // rewrites the change info so that preAdjust holds that value and adjust becomes new minus
        // current, e.g. new 500 and OLAP 420 give adjust 80. With no OLAP value the change info is
        // left as it is.
        if (auditRecordObjs == null || auditRecordObjs.isEmpty()) {
            return;
        }
        BgApplyBillUtils applyBillUtils = BgApplyBillUtils.getInstance();
        // 明细的变更记录
        List<RowDimMembInfo> detailRecord = new ArrayList<>(16);
        Map<String, Set<String>> dimMembGroup = new HashMap<>(16);

        // Only editable measure columns of numeric or integer type are kept, since only those can
        // be subtracted below.
        List<BaseColumn> measureCols = tempConfig.getEntryColumns().stream().filter(column -> column instanceof MeasureColumn
                && (column.getFieldtype() == FieldTypeEnum.NumberField
                || column.getFieldtype() == FieldTypeEnum.IntField)
                && tempConfig.getModifKeys().contains(column.getKey())).collect(Collectors.toList());

        // Column keys must be unique; Collectors.toMap throws on a duplicate key.
        Map<String, BaseColumn> recordColumnMap = measureCols.stream().collect(Collectors.toMap(BaseColumn::getKey, c -> c));
        // 1.统计出所有的行维度
        selectRowDimMembInfo(auditRecordObjs, tempConfig, modelCacheHelper, null, detailRecord,
                new HashMap<>(16), dimMembGroup, recordColumnMap.keySet(), new HashMap<>(16));

        Map<String, Map<String, String>> allColDimMembers = applyBillUtils.getAllColDimMembers(measureCols, modelCacheHelper, true);
        // Column dimension members are merged into the query filter as they are, including any
        // audit trail member they carry, and no trail member is added from settings.
        allColDimMembers.values().forEach(colMembs -> applyBillUtils.mergeMap(colMembs, dimMembGroup));
        // 2.统计出所有的隐藏维度
        Map<String, String> hideDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, tempConfig);
        applyBillUtils.mergeMap(hideDimMembers, dimMembGroup);

        // 3.查询OLAP数据
        Map<MembersKey, Object> olapData = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper,
                modelCacheHelper.getModelobj().getId(), tempConfig.getDatasetId(), dimMembGroup);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(tempConfig.getDatasetId());
        // 4.处理明细模板的数据
        matchOlapData4AuditRecord(hideDimMembers, tempConfig.getRowDimNums(), detailRecord, auditRecordObjs,
                recordColumnMap, olapData, dimensionList, allColDimMembers,
                null,
                (membersKey, dimMemberNums, column, olapVal, adjustInfo) -> {
                    if(olapVal != null){
                        Object addSubVal = adjustInfo.getAdjust();
                        if (column.getFieldtype() == FieldTypeEnum.NumberField) {
                            adjustInfo.setPreAdjust(olapVal);
                            addSubVal = ((BigDecimal) addSubVal).subtract((BigDecimal)olapVal);
                            adjustInfo.setAdjust(addSubVal);
                        } else if (column.getFieldtype() == FieldTypeEnum.IntField) {
                            adjustInfo.setPreAdjust(olapVal);
                            addSubVal = (Integer) addSubVal - ((Integer)olapVal);
                            adjustInfo.setAdjust(addSubVal);
                        }
                    }
                });

    }
    public static void saveAuditBillOlapData(boolean isBlended, List<AuditRecordObj> auditRecordObjs, EntryTemplateConfig tempConfig,
                                             DetailMembBillData detailMembBillData, IModelCacheHelper modelCacheHelper,
                                             Map<String, ApplyTemplateAtAllCfgEntity> refAuditTrail) {
        if (auditRecordObjs == null || auditRecordObjs.isEmpty()) {
            return;
        }
        // Steps: collect row members of detail and non-detail rows, add column, hidden and audit
        // trail members to one filter, query OLAP once, compute new detail values, spread
        // non-detail changes over detail rows, then save all entries together.
        Long modelId = modelCacheHelper.getModelobj().getId();
        BgApplyBillUtils applyBillUtils = BgApplyBillUtils.getInstance();
        // 明细的变更记录
        List<RowDimMembInfo> detailRecord = new ArrayList<>(16);
        // 非明细行的变更记录
        Map<Integer, List<Integer>> notDetailRecord = new HashMap<>(16);

        Map<String, Set<String>> dimMembGroup = new HashMap<>(16);

        // 生效的可修改的列，因为只有可修改的列才会生成变更记录
        List<BaseColumn> measureCols = tempConfig.getEntryColumns().stream().filter(column -> column instanceof MeasureColumn
                && tempConfig.getModifKeys().contains(column.getKey())
        ).collect(Collectors.toList());

        Map<String, BaseColumn> recordColumnMap = measureCols.stream().collect(Collectors.toMap(c -> c.getKey(), c -> c));
        Map<Integer, String[]> detailRowDimMembNums = new HashMap<>(16);
        // 1.统计出所有的行维度
        selectRowDimMembInfo(auditRecordObjs, tempConfig, modelCacheHelper, detailMembBillData, detailRecord,
                notDetailRecord, dimMembGroup, recordColumnMap.keySet(), detailRowDimMembNums);
        // 2.由于不存在变更记录，此处不进行调整操作
        if (notDetailRecord.isEmpty() && detailRecord.isEmpty()) {
            return;
        }

        Map<String, Map<String, String>> allColDimMembers = applyBillUtils.getAllColDimMembers(measureCols, modelCacheHelper, true);
        //去除数据轨迹成员
        allColDimMembers.values().forEach(membMap -> {
            String s = membMap.remove(SysDimensionEnum.AuditTrail.getNumber());
        });
        allColDimMembers.values().forEach(colMembs -> applyBillUtils.mergeMap(colMembs, dimMembGroup));
        // 2.统计出所有的隐藏维度
        Map<String, String> hideDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, tempConfig);
        applyBillUtils.mergeMap(hideDimMembers, dimMembGroup);
        // The filter gets the adjust, ratio and share trail members of every configured column;
        // empty and null entries are removed so they do not become filter members.
        Set<String> trailMembs = dimMembGroup.computeIfAbsent(SysDimensionEnum.AuditTrail.getNumber(), key -> new HashSet<>(16));
        refAuditTrail.values().forEach(membs -> {
            trailMembs.add(membs.getAdjustMembNum());
            trailMembs.add(membs.getRatioMembNum());
            trailMembs.add(membs.getShareMembNum());
        });
        trailMembs.remove("");
        trailMembs.remove(null);
        // 3.查询OLAP数据
        Map<MembersKey, Object> olapData = BgApplyBillUtils.getInstance()
                .queryOlapData(modelCacheHelper, modelId, tempConfig.getDatasetId(), dimMembGroup);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(tempConfig.getDatasetId());
        // 4.处理明细模板的数据
        List<String> rowDimNums = tempConfig.getRowDimNums();
        // In blended mode detail entries are held by cell key so that the share step can take over
        // an entry for the same cell and add to it, giving one entry per cell instead of two.
        Map<MembersKey, OlapDataEntry> detailOlapDataMap = null;
        if(isBlended){
            detailOlapDataMap = new HashMap<>(16);
        }
        List<OlapDataEntry> toSaveOlapData = addDetailChangeData(hideDimMembers, rowDimNums, detailRecord, auditRecordObjs,
                recordColumnMap, olapData, dimensionList, allColDimMembers, refAuditTrail, detailOlapDataMap);
        // 5.处理非明细模板的数据
        Map<Integer, Map<String, Pair<OlapDataEntry, BigDecimal>>> notDetailOlapData = shareNotDetailSubData(
                recordColumnMap, notDetailRecord, auditRecordObjs, rowDimNums, allColDimMembers, olapData, dimensionList,
                hideDimMembers, detailRowDimMembNums, refAuditTrail, detailMembBillData, detailOlapDataMap);
        if(detailOlapDataMap != null){
            toSaveOlapData.addAll(detailOlapDataMap.values());
        }
        // Only the OLAP entries are saved; the weight in each pair served only to spread the
        // amounts.
        notDetailOlapData.values().forEach(v -> v.values().forEach(obj -> toSaveOlapData.add(obj.p1)));
        BgApplyBillUtils.getInstance().saveOlapData(toSaveOlapData, tempConfig.getDatasetId(), UserUtils.getUserId(), modelCacheHelper);
    }

    /**
     * 构建维度编码映射列key的map
     *
     * @param dimColunmkeys
     * @param dimNums
     * @return
     */
    private static Map<String, String> getDimNumMapColumn(List<String> dimColunmkeys, List<String> dimNums) {
        // Pairs the lists by position, dimension number to column key, e.g. [col_org, col_acc]
        // with [Entity, Account] gives Entity to col_org; dimNums must be at least as long as the
        // key list.
        Map<String, String> result = new HashMap<>(dimColunmkeys.size());
        for (int i = 0; i < dimColunmkeys.size(); i++) {
            result.put(dimNums.get(i), dimColunmkeys.get(i));
        }
        return result;
    }

    /**
     * 获取所有的明细行与非明细行的维度成员。明细项目的成员按照行维度来获取
     *
     * @param auditRecordObjs    调整记录列表，长度与调整单行数一致
     * @param modelCacheHelper
     * @param detailMembBillData
     * @param detailRecord       需要赋值的明细调整记录
     * @param notNotdetailRecord 需要赋值的非明细调整记录
     * @param dimMembGroup       需要赋值的维度成员集合，方便过滤OLAP数据
     * @param recordColumnKeys   可修改的列key
     */
    private static void selectRowDimMembInfo(List<AuditRecordObj> auditRecordObjs, EntryTemplateConfig tempConfig,
                                             IModelCacheHelper modelCacheHelper,
                                             DetailMembBillData detailMembBillData, List<RowDimMembInfo> detailRecord,
                                             Map<Integer, List<Integer>> notNotdetailRecord, Map<String, Set<String>> dimMembGroup,
                                             Set<String> recordColumnKeys, Map<Integer, String[]> detailRowDimMembNums) {
        // Records are numbered by their position in auditRecordObjs, and that index is the key
        // used later to find the record again; rows without an editable changed column still use
        // up an index.
        Map<String, Dimension> dimensionCache = new HashMap<>(16);
        Map<String, String> columnMapDimNum = tempConfig.selectColumnMapDimNum();
        Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
        List<String> dimKeysList = tempConfig.getDimKeysList();
        List<String> rowDimNums = tempConfig.getRowDimNums();
        Map<String, String> dimNumMapColumn = getDimNumMapColumn(dimKeysList, rowDimNums);

        int index = -1;
        // 第一步：统计出所有的行维度
        Map<String, String> dimMembMap = new HashMap<>(16);
        for (AuditRecordObj recordObj : auditRecordObjs) {
            index++;
            // 该行是否包含可以调整的列
            boolean hasRecordColumn = false;
            for (AdjustRecordColInfo record : recordObj.getChangeDataInfos()) {
                if (recordColumnKeys.contains(record.getKey())) {
                    hasRecordColumn = true;
                    break;
                }
            }
            if (hasRecordColumn) {
                // 明细行取出行维度 与 列key 形成明细-调整Map
                // 非明细行需要取出其下明细行的维度成员
                if (recordObj.isDetail()) {
                    // Detail rows take member numbers straight from the record's own row dimension
                    // ids, in rowDimNums order, and add each to the OLAP filter.
                    String[] rowDimMembNums = seletDimMemb(recordObj, modelCacheHelper, dimensionCache, rowDimNums);
                    for (int i = 0; i < rowDimNums.size(); i++) {
                        Set<String> membNums = dimMembGroup.computeIfAbsent(rowDimNums.get(i), key -> new HashSet<>(16));
                        membNums.add(rowDimMembNums[i]);
                    }
                    RowDimMembInfo info = new RowDimMembInfo(index, rowDimMembNums);
                    detailRecord.add(info);
                    continue;
                }
                // 非明细行，获取该行下明细的的维度成员
                if (detailMembBillData != null) {
                    seletDimMemb(recordObj, dimMembMap, dimNumMapColumn, modelCacheHelper, dimensionCache);
                    // The detail rows under a non-detail row are found by matching its member
                    // numbers, keyed by column, against the grouped data.
                    List<Integer> detailRowIndex = ApplyBillAggHelper.getInstance().getDetailRowDataIndex(dimMembMap,
                            tempConfig.getDimKeysList(), tempConfig.getColumnIndex(), detailMembBillData);
                    for (Integer rowIndex : detailRowIndex) {
                        // A detail row shared by several non-detail records is resolved only once,
                        // but its index stays in every record's list so each share reaches it.
                        if (detailRowDimMembNums.containsKey(rowIndex)) {
                            continue;
                        }
                        Object[] row = detailMembBillData.getAllRowData().get(rowIndex);
                        String[] rowDimMembNums = seletDimMemb(row, dimKeysList, modelCacheHelper, dimensionCache, columnMapDimNum, columnIndex);
                        for (int i = 0; i < rowDimNums.size(); i++) {
                            Set<String> membNums = dimMembGroup.computeIfAbsent(rowDimNums.get(i), key -> new HashSet<>(16));
                            membNums.add(rowDimMembNums[i]);
                        }
                        detailRowDimMembNums.put(rowIndex, rowDimMembNums);
                    }
                    notNotdetailRecord.put(index, detailRowIndex);
                }
            }
        }
    }

    /**
     * 匹配调整记录与OLAP 的明细数据
     *
     * @param hideDimMembers        当前模板配置中的隐藏维度成员
     * @param rowDimNums
     * @param detailRecord
     * @param auditRecordObjs
     * @param recordColumnMap
     * @param olapData
     * @param dimensionList
     * @param allColDimMembers
     * @param refAuditTrail
     * @param olapDataConsumer
     */
    private static void matchOlapData4AuditRecord(Map<String, String> hideDimMembers, List<String> rowDimNums, List<RowDimMembInfo> detailRecord,
                                                  List<AuditRecordObj> auditRecordObjs, Map<String, BaseColumn> recordColumnMap,
                                                  Map<MembersKey, Object> olapData, List<Dimension> dimensionList,
                                                  Map<String, Map<String, String>> allColDimMembers, Map<String, ApplyTemplateAtAllCfgEntity> refAuditTrail,
                                                  OlapDataConsumer olapDataConsumer) {
        // For each detail change on an editable column, builds the full cell coordinates and hands
        // the current OLAP value, which may be null, to the consumer.
        for (RowDimMembInfo membInfo : detailRecord) {
            int index = membInfo.getRowIndex();
            AuditRecordObj recordObj = auditRecordObjs.get(index);
            Map<String, String> rowDimMembNums = new HashMap<>(16);
            String[] membNums = membInfo.getDimMembNums();
            for (int i = 0; i < rowDimNums.size(); i++) {
                rowDimMembNums.put(rowDimNums.get(i), membNums[i]);
            }
            // 第二步：从OLAP中获取数据，生成明细变更数据
            for (AdjustRecordColInfo adjustInfo : recordObj.getChangeDataInfos()) {
                String columnKey = adjustInfo.getKey();
                BaseColumn column = recordColumnMap.get(columnKey);
                // 如果列存在，那么就需要进行调整设置
                if (column != null) {
                    // Precedence comes from putAll order: column members first, then row members,
                    // then hidden members, so a later source overrides an earlier one for the same
                    // dimension.
                    Map<String, String> colDimMembs = allColDimMembers.get(columnKey);
                    Map<String, String> dimMembNums = new HashMap<>(16);
                    dimMembNums.putAll(colDimMembs);
                    dimMembNums.putAll(rowDimMembNums);
                    dimMembNums.putAll(hideDimMembers);
                    // The adjust trail member is set only when a setting exists and is non-empty;
                    // otherwise the cell has no audit trail member from here.
                    if(refAuditTrail != null){
                        ApplyTemplateAtAllCfgEntity auditTrailNums = refAuditTrail.get(columnKey);
                        if(auditTrailNums != null && StringUtils.isNotEmpty(auditTrailNums.getAdjustMembNum())){
                            dimMembNums.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrailNums.getAdjustMembNum());
                        }
                    }
                    // The key is built over the dataset's dimension list, so it matches the keys
                    // returned by queryOlapData for the same members.
                    MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimMembNums, dimensionList);
                    Object olapVal = olapData.get(membersKey);
                    olapDataConsumer.apply(membersKey, dimMembNums, column, olapVal, adjustInfo);
                }
            }
        }
    }

    /**
     * 新增明细数据的变更数据
     *
     * @param hideDimMembers        当前模板配置中的隐藏维度成员
     * @return 需要更新的OLAP数据
     */
    private static List<OlapDataEntry> addDetailChangeData(Map<String, String> hideDimMembers, List<String> rowDimNums, List<RowDimMembInfo> detailRecord,
                                                           List<AuditRecordObj> auditRecordObjs, Map<String, BaseColumn> recordColumnMap,
                                                           Map<MembersKey, Object> olapData, List<Dimension> dimensionList,
                                                           Map<String, Map<String, String>> allColDimMembers,
                                                           Map<String, ApplyTemplateAtAllCfgEntity> refAuditTrail,
                                                           Map<MembersKey, OlapDataEntry> detailOlapDataMap) {

        List<OlapDataEntry> toSaveOlapData = new ArrayList<>(16);
        matchOlapData4AuditRecord(hideDimMembers, rowDimNums, detailRecord, auditRecordObjs, recordColumnMap, olapData, dimensionList,
                allColDimMembers,
                refAuditTrail,
                (membersKey, dimMemberNums, column, olapVal, adjustInfo) -> {
                    // The adjust value is a delta: numeric cells get OLAP value plus delta, e.g.
                    // 1000 and -50 give 950, and a missing OLAP value means the delta itself;
                    // other field types store the adjust value as it is.
                    Object addSubVal = adjustInfo.getAdjust();
                    OlapDataEntry olapDataEntry = new OlapDataEntry();
                    olapDataEntry.setDimMemMap(dimMemberNums);
                    if (column.getFieldtype() == FieldTypeEnum.NumberField) {
                        olapDataEntry.setValue(olapVal == null ? addSubVal : ((BigDecimal) addSubVal).add((BigDecimal) olapVal));
                    } else if (column.getFieldtype() == FieldTypeEnum.IntField) {
                        olapDataEntry.setValue(olapVal == null ? addSubVal : (Integer) addSubVal + (Integer) olapVal);
                    } else {
                        olapDataEntry.setValue(addSubVal);
                    }
                    // In blended mode the entry goes into the shared map by key, and a later entry
                    // for the same key replaces it; otherwise it is added to the returned list.
                    if(detailOlapDataMap != null){
                        detailOlapDataMap.put(membersKey, olapDataEntry);
                    }else{
                        toSaveOlapData.add(olapDataEntry);
                    }

                });

        return toSaveOlapData;
    }

    /**
     * 按比例分摊值到明细数据
     *
     * @param recordColumnMap    可调整的列数据
     * @param notDetailRecord    非明细行的调整记录，key：调整记录的行号，val：明细行号集合。值存在顺序。
     * @param auditRecordObjs    所有的调整记录
     * @param rowDimNums         当前模板的行维度编码信息
     * @param allColDimMembers   列维度编码及成员
     * @param olapData           olap数据,key:维度成员key，val：某个值
     * @param dimensionList      维度列表
     * @param hideDimMembers     隐藏维度
     * @param detailRowDimMembNums  明细行与维度成员编码
     * @return 需要新增的OLAP数据， key: 明细行号
     */
    private static Map<Integer, Map<String, Pair<OlapDataEntry, BigDecimal>>> shareNotDetailSubData(
            Map<String, BaseColumn> recordColumnMap, Map<Integer, List<Integer>> notDetailRecord, List<AuditRecordObj> auditRecordObjs,
            List<String> rowDimNums, Map<String, Map<String, String>> allColDimMembers, Map<MembersKey, Object> olapData,
            List<Dimension> dimensionList, Map<String, String> hideDimMembers,
            Map<Integer, String[]> detailRowDimMembNums,
            Map<String, ApplyTemplateAtAllCfgEntity> refAuditTrail,
            DetailMembBillData detailMembBillData,
            Map<MembersKey, OlapDataEntry> detailOlapDataMap) {

        // 按比例分摊到明细的数据，将记录可调整的所有列
        int recordColumnSize = recordColumnMap.size();
        // 该迭代返回的数据，方便后续分摊到明细。key：明细行号，key：列名称，OlapDataEntry: 需要更新的调整数据，BigDecimal：分摊权重值
        Map<Integer, Map<String, Pair<OlapDataEntry, BigDecimal>>> toSaveData = new HashMap<>(16);
        // Two passes per non-detail record: first build one entry and weight per detail row and
        // column and sum the weights, then spread the record's adjust amount over those rows.
        for (Map.Entry<Integer, List<Integer>> entry : notDetailRecord.entrySet()) {
            int recordIndex = entry.getKey();
            List<Integer> detailRowIndex = entry.getValue();
            AuditRecordObj recordObj = auditRecordObjs.get(recordIndex);
            List<AdjustRecordColInfo> changeDataInfos = recordObj.getChangeDataInfos();
            Map<String, BigDecimal> totalVals = new HashMap<>(recordColumnSize);

            for (Integer index : detailRowIndex) {
                Map<String, String> rowDimMembNums = new HashMap<>(16);
                // Every index in the list has member numbers, because selectRowDimMembInfo stores
                // them for each detail row it lists.
                String[] membNums = detailRowDimMembNums.get(index);
                for (int i = 0; i < rowDimNums.size(); i++) {
                    rowDimMembNums.put(rowDimNums.get(i), membNums[i]);
                }

                // 存储该行的的调整数据。key: 列
                Map<String, Pair<OlapDataEntry, BigDecimal>> changeVals = toSaveData.computeIfAbsent(index, key -> new HashMap<>(recordColumnSize));
                for (AdjustRecordColInfo adjustRecord : changeDataInfos) {
                    String columnKey = adjustRecord.getKey();
                    if (!recordColumnMap.containsKey(columnKey)) {
                        continue;
                    }
                    BigDecimal total = totalVals.computeIfAbsent(columnKey, key -> BigDecimal.ZERO);
                    Pair<OlapDataEntry, BigDecimal> changeValPair = changeVals.get(columnKey);
                    // An entry is created once per detail row and column; later records reuse it
                    // and its weight.
                    if (changeValPair == null) {
                        Map<String, String> dimMembNums = new HashMap<>(16);
                        Map<String, String> colDimMembs = allColDimMembers.get(columnKey);
                        dimMembNums.putAll(colDimMembs);
                        dimMembNums.putAll(rowDimMembNums);
                        dimMembNums.putAll(hideDimMembers);
                        ApplyTemplateAtAllCfgEntity auditTrailNums = refAuditTrail.get(columnKey);
                        if(auditTrailNums != null){
                            // The share trail member marks the cell that receives the spread
                            // amount.
                            dimMembNums.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrailNums.getShareMembNum());
                        }
                        MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimMembNums, dimensionList);

                        OlapDataEntry olapDataEntry;
                        // In blended mode, an entry the detail step already made for the same cell
                        // is removed from the map and reused, so both amounts add up and the cell
                        // is saved once.
                        if (detailOlapDataMap == null || (olapDataEntry = detailOlapDataMap.remove(membersKey)) == null){
                            olapDataEntry = new OlapDataEntry();
                            // The share step reads OLAP values as BigDecimal; the new entry starts
                            // from the current value, or zero when the cell is empty.
                            BigDecimal shareVal = (BigDecimal) olapData.get(membersKey);
                            olapDataEntry.setDimMemMap(dimMembNums);
                            olapDataEntry.setValue(shareVal == null ? BigDecimal.ZERO : shareVal);
                        }
                        Map<String, String> dimMembNumsNew = new HashMap<>(dimMembNums);
                        if(auditTrailNums != null){
                            dimMembNumsNew.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrailNums.getRatioMembNum());
                        }
                        // The weight is read from the same cell under the ratio trail member and
                        // taken as an absolute value, e.g. -30 and 10 give weights 30 and 10; a
                        // missing value weighs zero.
                        membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimMembNumsNew, dimensionList);
                        BigDecimal applyVal = (BigDecimal) olapData.get(membersKey);
                        changeValPair = new Pair(olapDataEntry, applyVal ==null ? BigDecimal.ZERO : applyVal.abs());
                        changeVals.put(columnKey, changeValPair);
                    }
                    // 将权重值累加起来
                    total = total.add(changeValPair.p2);
                    totalVals.put(columnKey, total);
                }
            }

            for (AdjustRecordColInfo adjustRecord : changeDataInfos) {
                String columnKey = adjustRecord.getKey();
                if (!recordColumnMap.containsKey(columnKey)) {
                    continue;
                }
                // The adjustment is taken as BigDecimal; integer adjustments are converted first.
                Object adjustVal = adjustRecord.getAdjust();
                BigDecimal changeSubVal = adjustVal instanceof Integer
                        ? BigDecimal.valueOf((Integer) adjustVal) : (BigDecimal) adjustVal;
                // 权重合计
                BigDecimal sumData = totalVals.get(columnKey);
                // If every weight is zero, the whole amount goes to the earliest-created detail
                // row; with no detail rows getEarliestRow returns -1 and nothing is spread.
                if (sumData.compareTo(BigDecimal.ZERO) == 0) {
                    // 权重合计为0时，调整值全部计入最早生成的明细行
                    int earliestRow = getEarliestRow(detailMembBillData.getAllRowData(), detailRowIndex);
                    if (earliestRow != -1) {
                        Pair<OlapDataEntry, BigDecimal> changeVals = toSaveData.get(earliestRow).get(columnKey);
                        BigDecimal newData = (BigDecimal) changeVals.p1.getValue();
                        if (newData == null) {
                            newData = BigDecimal.ZERO;
                        }
                        changeVals.p1.setValue(newData.add(changeSubVal));
                    }
                } else {
                    // All rows but the last get weight/total times the amount, rounded to two
                    // places, and the last row gets what remains, so the shares add up exactly:
                    // 100 over weights 1,1,1 gives 33.33, 33.33 and 33.34.
                    BigDecimal lastVal = changeSubVal.add(BigDecimal.ZERO);
                    int lastIndex = detailRowIndex.size() - 1;
                    for (int i = 0; i <= lastIndex; i++) {
                        Integer rowIndex = detailRowIndex.get(i);
                        Pair<OlapDataEntry, BigDecimal> changeVals = toSaveData.get(rowIndex).get(columnKey);

                        BigDecimal shareData;
                        // 剩余的值即为最后一行的分摊值
                        if (i == lastIndex) {
                            shareData = lastVal;
                        } else {
                            BigDecimal calcData = changeVals.p2;
                            // The ratio is divided to ten places before multiplying, so rounding
                            // happens once, at the final two-place scale.
                            shareData = calcData.divide(sumData, 10, RoundingMode.HALF_UP).multiply(changeSubVal).setScale(2, RoundingMode.HALF_UP);
                            lastVal = lastVal.subtract(shareData);
                        }
                        BigDecimal newData = (BigDecimal) changeVals.p1.getValue();
                        if (newData == null) {
                            newData = BigDecimal.ZERO;
                        }
                        changeVals.p1.setValue(newData.add(shareData));
                    }
                }
            }
        }
        return toSaveData;
    }

    /**
     * 获取最早生成的行的行号
     *
     * @param allRowData
     * @param rowIndexs
     * @return
     */
    public static int getEarliestRow(List<Object[]> allRowData, List<Integer> rowIndexs) {
        // Picks the row with the strictly earliest create time; on ties the first in list order is
        // kept, and an empty list returns -1.
        int result = -1;
        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
        Timestamp earliestCreateTime = null;
        for (int index : rowIndexs) {
            Object[] rowData = allRowData.get(index);
            Timestamp createTime = billAggHelper.getCreateTime(rowData);
            if (earliestCreateTime == null || createTime.before(earliestCreateTime)) {
                result = index;
                earliestCreateTime = createTime;
            }
        }
        return result;
    }

    /**
     * 将调整记录转换为维度编码。
     *
     * @param recordObj
     * @param modelCacheHelper
     * @param dimensionCache
     * @param rowDimNums
     * @return
     */
    private static String[] seletDimMemb(AuditRecordObj recordObj, IModelCacheHelper modelCacheHelper,
                                         Map<String, Dimension> dimensionCache, List<String> rowDimNums) {
        // Resolves member numbers in rowDimNums order from the record's member ids; dimensions are
        // cached by number in the map passed in, so each is fetched once per call to
        // selectRowDimMembInfo.
        String[] result = new String[recordObj.getRowDimGroup().size()];
        int index = 0;
        for (String rowDimNum : rowDimNums) {
            Dimension dimension = dimensionCache.computeIfAbsent(rowDimNum, key -> modelCacheHelper.getDimension(rowDimNum));
            Member member = dimension.getMember(recordObj.getRowDimGroup().get(rowDimNum));
            result[index] = member.getNumber();
            index++;
        }
        return result;
    }

    /**
     * 获取行数据中对应的维度成员
     *
     * @param rowObjects
     * @param dimColumnKeys
     * @param modelCacheHelper
     * @param dimensionCache
     * @param columnMapDimNum
     * @param columnIndex
     * @return
     */
    private static String[] seletDimMemb(Object[] rowObjects, List<String> dimColumnKeys, IModelCacheHelper modelCacheHelper,
                                         Map<String, Dimension> dimensionCache, Map<String, String> columnMapDimNum,
                                         Map<String, Integer> columnIndex) {
        // Reads each dimension column's member id from the stored row by its column index (as a
        // Long) and turns it into the member number, in dimColumnKeys order.
        String[] result = new String[dimColumnKeys.size()];
        int index = 0;
        for (String dimColumnKey : dimColumnKeys) {
            String dimNum = columnMapDimNum.get(dimColumnKey);
            Long membId = (Long) rowObjects[columnIndex.get(dimColumnKey)];
            Dimension dimension = dimensionCache.computeIfAbsent(dimNum, key -> modelCacheHelper.getDimension(dimNum));
            Member member = dimension.getMember(membId);
            result[index] = member.getNumber();
            index++;
        }
        return result;
    }


    /**
     * 将调整记录转换为维度编码，按列key填入dimMembNums。
     *
     * @param recordObj
     * @param modelCacheHelper
     * @param dimensionCache
     */
    private static void seletDimMemb(AuditRecordObj recordObj, Map<String, String> dimMembNums,
                                     Map<String, String> dimNumMapColumn, IModelCacheHelper modelCacheHelper,
                                     Map<String, Dimension> dimensionCache) {
        // Clears the map, then fills it with column key to member number for each dimension in the
        // record, using dimNumMapColumn to turn dimension numbers into column keys.
        dimMembNums.clear();
        for (Map.Entry<String, Long> dimMemb : recordObj.getRowDimGroup().entrySet()) {
            String dimNum = dimMemb.getKey();
            Dimension dimension = dimensionCache.computeIfAbsent(dimNum, key -> modelCacheHelper.getDimension(dimNum));
            Member member = dimension.getMember(dimMemb.getValue());
            dimMembNums.put(dimNumMapColumn.get(dimNum), member.getNumber());
        }
    }

    /**
     * @param changedVal   所有更新的字段，key字段名称，val字段更新后的值
     * @param tableName    需要更新的表名称
     * @param userId       当前用户ID
     * @param nowTime      当前时间
     * @param rowId        行ID
     * @param toUpdateVals 带更新的值，通过Map的key与相同的update语句合并
     */
    public static void selectToUpdateVal(Map<String, Object> changedVal, String tableName, Long userId, Timestamp nowTime, Long rowId, Map<String, List<Object[]>> toUpdateVals) {
        // The SQL text depends on which columns changed and their iteration order, and equal texts
        // share one batch; each key gets an "f" prefix, e.g. {amount: 100} on table t gives
        // "update t set famount=?,fmodifier=?,fmodifydate=? where fentryid = ?".
        StringBuilder sb = new StringBuilder();
        sb.append("update ").append(tableName).append(" set ");
        // Three extra slots follow the values, in placeholder order: modifier, modify date and row
        // id.
        Object[] paramVals = new Object[changedVal.size() + 3];
        int count = 0;
        for (Map.Entry<String, Object> valEntry : changedVal.entrySet()) {
            sb.append('f').append(valEntry.getKey()).append("=?,");
            paramVals[count] = valEntry.getValue();
            count++;
        }
        sb.append("fmodifier").append("=?,");
        sb.append("fmodifydate").append("=?");
        sb.append(" where fentryid = ?");
        paramVals[count++] = userId;
        paramVals[count++] = nowTime;
        paramVals[count++] = rowId;
        String sql = sb.toString();
        List<Object[]> rowVals = toUpdateVals.computeIfAbsent(sql, k -> new ArrayList<>(16));
        rowVals.add(paramVals);
    }

    public static void changeValValue(Collection<BaseColumn> columns, Map<String, Map<String, String>> varInfo, IModelCacheHelper modelCacheHelper) {
    }

    /**
     * 获取引用调整单的报表
     *
     * @param billNumber 引用的调整单编码
     * @param billType   当前单据类型
     * @return 引用的调整单对应的报表ID
     */
    public static Long getReportSchemeByBill(String billNumber, String billType) {
        // Returns 0 when the bill number is empty or the bill type is not listed; otherwise reads
        // the scheme from the bill entity that matches the type.
        Long schemeId = 0L;
        if (StringUtils.isNotEmpty(billNumber)) {
            // Approval types read reportscheme by billno from the central approval bill; apply,
            // summary and view types read applyscheme from the apply bill; split reads
            // bgapplyscheme from the decompose bill; reject types read the reject bill's own
            // applyscheme.
            if (ApplyBillType.APPLYAUDIT.getNumber().equals(billType)
                    || ApplyBillType.COLLECYAUDIT.getNumber().equals(billType)
                    || ApplyBillType.COLLECTAUDITSTATISTICS.getNumber().equals(billType)
                    || ApplyBillType.AUDITSTATISTICS.getNumber().equals(billType)
            ) {
                // 审批单
                schemeId = getReportSchemeByBill(billNumber, "reportscheme", "billno", "eb_centralappbill");

            } else if (ApplyBillType.APPLY.getNumber().equals(billType)
                    || ApplyBillType.COLLECY.getNumber().equals(billType)
                    || ApplyBillType.APPLYSTATISTICS.getNumber().equals(billType)
                    || ApplyBillType.COLLECTSTATISTICS.getNumber().equals(billType)
                    || ApplyBillType.COLLECTVIEWSTATISTICS.getNumber().equals(billType)
                    || ApplyBillType.COLLECYVIEW.getNumber().equals(billType)
            ) {
                // 数据填报、汇总数据、汇总填报、汇总视图的对应填报单
                schemeId = getReportSchemeByBill(billNumber, "applyscheme", "billnumber", "eb_bgapplybill");

            } else if (ApplyBillType.SPLIT.getNumber().equals(billType)) {
                // 预算分解单
                schemeId = getReportSchemeByBill(billNumber, "bgapplyscheme", "billnumber", "eb_bgdecompose");
            } else if (ApplyBillType.REJECT.getNumber().equals(billType)
                    || ApplyBillType.APPLYREJECT.getNumber().equals(billType)
                    || ApplyBillType.COLLECTREJECT.getNumber().equals(billType)) {
                // 退回生成的新单据
                schemeId = getReportSchemeByBill(billNumber, "applyscheme", "billnumber", "eb_bgapplybill");
            }
        }
        return schemeId;
    }

    /**
     * 通过单号获取报表ID
     *
     * @return
     */
    private static Long getReportSchemeByBill(String billNumber, String propKey, String numbKey, String entryKey) {
        // Loads only the scheme field from cache; a missing bill or empty scheme yields 0.
        QFilter numberFilter = new QFilter(numbKey, "=", billNumber);
        DynamicObject billObj = BusinessDataServiceHelper.loadSingleFromCache(entryKey, propKey, new QFilter[]{numberFilter});
        if (billObj != null) {
            DynamicObject schemeObj = billObj.getDynamicObject(propKey);
            if (schemeObj != null) {
                return schemeObj.getLong("id");
            }
        }
        return 0L;
    }


    /**
     * 获取引用调整单的报表及年、版本、数据类型
     *
     * @param billNumber 引用的调整单编码
     * @param billType   当前单据类型
     * @return 引用的调整单对应的报表维度组合
     */
    public static SchemeAssignDimGroup getReportSchemeAssignDimGroupByBill(String billNumber, String billType) {
        // Same routing as getReportSchemeByBill, with AUDIT also counted as an approval type; an
        // empty number or unlisted type returns an empty group.
        SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup();
        if (StringUtils.isNotEmpty(billNumber)) {
            if (ApplyBillType.APPLYAUDIT.getNumber().equals(billType)
                    || ApplyBillType.COLLECYAUDIT.getNumber().equals(billType)
                    || ApplyBillType.COLLECTAUDITSTATISTICS.getNumber().equals(billType)
                    || ApplyBillType.AUDITSTATISTICS.getNumber().equals(billType)
                    || ApplyBillType.AUDIT.getNumber().equals(billType)
            ) {
                // 审批单
                schemeAssignDimGroup = getReportSchemeAssignDimGroupByBill(billNumber,
                        "reportscheme", "billno", "eb_centralappbill");

            } else if (ApplyBillType.APPLY.getNumber().equals(billType)
                    || ApplyBillType.COLLECY.getNumber().equals(billType)
                    || ApplyBillType.APPLYSTATISTICS.getNumber().equals(billType)
                    || ApplyBillType.COLLECTSTATISTICS.getNumber().equals(billType)
                    || ApplyBillType.COLLECTVIEWSTATISTICS.getNumber().equals(billType)
                    || ApplyBillType.COLLECYVIEW.getNumber().equals(billType)
            ) {
                // 数据填报、汇总数据、汇总填报、汇总视图的对应填报单
                schemeAssignDimGroup = getReportSchemeAssignDimGroupByBill(billNumber,
                        "applyscheme", "billnumber", "eb_bgapplybill");

            } else if (ApplyBillType.SPLIT.getNumber().equals(billType)) {
                // 预算分解单
                schemeAssignDimGroup = getReportSchemeAssignDimGroupByBill(billNumber,
                        "bgapplyscheme", "billnumber", "eb_bgdecompose");
            } else if (ApplyBillType.REJECT.getNumber().equals(billType)
                    || ApplyBillType.APPLYREJECT.getNumber().equals(billType)
                    || ApplyBillType.COLLECTREJECT.getNumber().equals(billType)) {
                // 退回生成的新单据，取其来源审批单
                DynamicObject billObj = QueryServiceHelper.queryOne("eb_bgapplybill", "srcbillnumber",
                        new QFilter[]{new QFilter("billnumber", "=", billNumber)});
                // A reject bill points to its source approval bill through srcbillnumber; the
                // lookup repeats with type AUDIT, so the group comes from the central approval
                // bill, and a missing reject bill leaves the empty group.
                if (billObj != null) {
                    schemeAssignDimGroup = getReportSchemeAssignDimGroupByBill(billObj.getString("srcbillnumber"),
                            ApplyBillType.AUDIT.getNumber());
                }
            }
        }
        return schemeAssignDimGroup;
    }


    /**
     * 通过单号获取报表及年、版本、数据类型
     *
     * @return
     */
    private static SchemeAssignDimGroup getReportSchemeAssignDimGroupByBill(String billNumber, String schemePropKey,
                                                                            String numbKey, String entryKey) {
        // One query reads scheme, year, version, data type and model; the constructor takes them
        // in the order model, scheme, year, version, data type, and a missing bill gives an empty
        // group.
        QFilter numberFilter = new QFilter(numbKey, "=", billNumber);
        DynamicObject billObj = QueryServiceHelper.queryOne(entryKey, schemePropKey + ",year,version,datatype,model",
                new QFilter[]{numberFilter});
        if (billObj != null) {
            return new SchemeAssignDimGroup(billObj.getLong("model"), billObj.getLong(schemePropKey),
                    billObj.getLong("year"), billObj.getLong("version"), billObj.getLong("datatype"));
        }
        return new SchemeAssignDimGroup();
    }

    /**
     * Callback for each matched cell: its key, full member numbers, column, current OLAP value
     * (null when absent) and change info, so one matching routine can serve both delta rewriting
     * and entry building.
     */
    private interface OlapDataConsumer {
        void apply(MembersKey membersKey, Map<String, String> dimMemberNums, BaseColumn column, Object olapVal, AdjustRecordColInfo adjustInfo);
    }


}
