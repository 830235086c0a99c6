/*
 * Reads an uploaded XLSX workbook of apply-bill data, checks each sheet against the apply template
 * it names, and turns the sheet's data rows into lists of column-key-to-value maps for each
 * template. Each sheet is read from the top through the shared rowIndex cursor, in this order: the
 * marker row, the template row, the hidden-dimension and member rows, the measure/calculated
 * header block, the column-key row, and then the data rows. Dimension cells become member ids
 * after range, leaf and existence checks. Relation-dimension columns are filled from member
 * mapping schemes, and other cells are converted by field type. Problems are written to the error
 * workbook; if it holds any sheet at the end the user gets an error file, otherwise data, columns
 * and read-only keys go back to the parent view.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 通用申报单据数据导入插件
 */
public class BgApplyBillDataImportPlugin extends BgApplyBillImportBasePlugin {

    private static final Log log = LogFactory.getLog(BgApplyBillDataImportPlugin.class);

    /**
     * Index of the last row consumed by getCurrentRow. It is reset to -1 before each sheet, so the
     * first call reads row 0. The header checks must run in their fixed order, because each read
     * moves this cursor past the rows the previous step used.
     */
    private int rowIndex = -1;

    /**
     * 模板下载
     */
    @Override
    public void downLoadTemplate() {
        // Delegates to the export plugin with the templates, column config and bill number taken
        // from this form's custom parameters. getEntryTemplateInfo and getEnableCols throw a
        // business exception when their parameter is missing, so the download is aborted rather
        // than producing a partial template.
        BgApplyBillDataExportPlugin.getInstance().export(null, getEntryTemplateInfo(), getModelId(),
                this.getView(),getBillNumber(),getEnableCols(),null,null,true, getReportSchemeAssignGroup());
    }

    /**
     * Current server time, used in this class only for log timestamps and elapsed-time
     * measurements.
     */
    private Date getCurTime() {
        return TimeServiceHelper.now();
    }

    /**
     * 模板数据导入
     *
     * @param inputStream
     */
    @Override
    public void importFileData(InputStream inputStream) {

        //1、使用流创建WorkBook
        XSSFWorkbook workbook = getWorkBook(inputStream);
        //新建一个文件用以存储错误数据
        errorBook = new XSSFWorkbook();
        log.info("BgApplyBillDataImportPlugin_importData: initStyle ---- start time :" + getCurTime());
        //初始化错误文件样式
        initErrorBookStyle();
        //初始化单元格样式
        initCellStyle();

        log.info("BgApplyBillDataImportPlugin_importData: initTemplateAndModel ---- start time :" + getCurTime());
        //获取所有选中的模板集合（编码，对应模板）
        Map<String, DynamicObject> templateInfos = getTemplateInfos();
        // Model cache shared by every sheet of this import; it resolves dimensions, members,
        // hidden dimensions and relation dimension numbers for all selected templates.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        //导入的数据集合，key为模板id，value为该模板下导入的数据
        Map<Long, List<Map<String, Object>>> importInfos = new HashMap<>(16);
        //导入的维度集合
        Map<Long, List<BaseColumn>> colInfos = new HashMap<>(16);
        //key为模板id，value为该模板下的只读字段
        Map<Long, List<String>> limitInputInfos = new HashMap<>(16);
        //返回数据集合
        Map<String, Object> retData = new HashMap<>(16);

        Long modelId = getModelId();
        // 变量信息
        Map<String, Map<String, String>> varInfo = ReportVarUtil.getVarInfo(getReportSchemeAssignGroup());

        log.info("BgApplyBillDataImportPlugin_importData: importDataInLoop ---- start time :" + getCurTime());
        int sheetSum = workbook.getNumberOfSheets();
        // Sheets are processed independently. A failed check usually skips the rest of that sheet
        // with continue, so later sheets are still validated and their errors collected in the
        // same error workbook.
        for (int i = 0, length = sheetSum; i < length; i++) {
            log.info("BgApplyBillDataImportPlugin_importData: import "+(i+1)+"st sheet ---- start time :" + getCurTime());
            // Each sheet starts its row cursor from the top; without this reset the next sheet
            // would be read from where the previous one stopped.
            rowIndex = -1;
            // The dimension-range sheet (matched by its localized name) and sheets with no
            // non-empty row produce neither data nor an error.
            XSSFSheet sheet = workbook.getSheetAt(i);
            //不处理维度范围页以及空白的sheet页
            if (ResManager.loadKDString("维度范围", "BgApplyBillDataImportPlugin_3", "epm-eb-formplugin")
                    .equals(sheet.getSheetName()) || isSheetEmpty(sheet)) {
                continue;
            }
            //检查获取的sheet表数据的第一行是否为kingdee标识
            log.info("BgApplyBillDataImportPlugin_importData: checkTopLogo ---- start time :" + getCurTime());
            // Consumes the first non-empty row; a sheet lacking the #kingdee# marker in its first
            // cell gets an error and is skipped.
            if (!checkTopLogo(sheet)) {
                continue;
            }
            log.info("BgApplyBillDataImportPlugin_importData: checkTemplate ---- start time :" + getCurTime());
            // Consumes the next non-empty row and looks up its second cell, such as #T01#, among
            // the selected templates keyed as #number#; an unknown number records an error and
            // skips the sheet.
            DynamicObject template = getCurrentTemplate(getCurrentRow(sheet), templateInfos);
            if (template == null) {
                continue;
            }
            log.info("BgApplyBillDataImportPlugin_importData: checkHideDim ---- start time :" + getCurTime());
            // Expected pairs of hidden dimension number and member number for this template,
            // resolved from its cached layout with the report variables.
            Map<String, String> hiddenDimMemMap = BgApplyBillUtils.getInstance().getHiddenDimMemNumMap(template.getString("cachedata_tag"), modelCacheHelper, varInfo);
            // Consumes two more rows, the dimension row and the member row. A mismatch is recorded
            // but does not skip the sheet, so the later checks still run and report their own
            // errors; the error workbook alone then blocks the import.
            checkHiddenDimInfos(sheet, hiddenDimMemMap);

            //获取sheet表中维度成员以及对应的度量列和计算列起始行与结束行的索引值
            log.info("BgApplyBillDataImportPlugin_importData: getMeasureOrCalCols ---- start time :" + getCurTime());
            Map<String, Map<String, String>> colDimMemInSheet = new HashMap<>(16);
            // Consumes the measure/calculated header row and scans downward. rowPair.p1 is that
            // row's index and rowPair.p2 is the row holding the plain column keys, which later
            // steps treat as the title row.
            Pair<Integer, Integer> rowPair = getMeasureOrCalCols(sheet, colDimMemInSheet);

            log.info("BgApplyBillDataImportPlugin_importData: getHideCols ---- start time :" + getCurTime());
            Long tempId = template.getLong("id");
            // Column configuration of the template for the apply form, grouped by property type;
            // it is queried once per sheet and feeds both the hidden and the read-only column
            // sets.
            Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colTypes = ApplyTemplateColCfgService.getInstance().queryColCfgMapByTemplateId(tempId, FormTypeEnum.APPLY);
            List<String> hideCols = getConfigCols(colTypes, ColCfgPropEnum.HIDE);

            log.info("BgApplyBillDataImportPlugin_importData: getMainEntityInfoByTemplate ---- start time :" + getCurTime());
            ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplateID(tempId);
            Collection<BaseColumn> columns = columnList.getColumns();

            //汇总列，导入时不可编辑
            Map<String, String> bizRelMap = ApplyBillPluginUitl.selectBizEntryAggKeys(columns);
            // The values of the business aggregation key map are the summary columns; they are
            // added to the read-only set below, so their cells are never imported.
            Set<String> summaryCols = new HashSet<>(bizRelMap.values());

            // The main entity columns come back under the key col. This list is changed in place
            // further down (rate formulas, hidden columns removed) and is then stored as the
            // column info returned for this template.
            Map<String, Object> entityInfo = BgApplyBillUtils.getInstance().getMainEntityInfoByTemplate(tempId, modelCacheHelper, varInfo);
            List<BaseColumn> colList = (List<BaseColumn>) entityInfo.get("col");
            //根据汇率类型配置给汇率列配置公式中提前赋值
            ApplyTemplateUtils.getRateColumnAndUpFormula(colList, modelId);
            //筛选度量和计算列
            List<BaseColumn> measureColumns = colList.stream().filter(e -> e.getType() == ColumnEnum.Measure || ColumnEnum.Cal == e.getType()).collect(Collectors.toList());

            log.info("BgApplyBillDataImportPlugin_importData: getAllColDimMembers ---- start time :" + getCurTime());
            // Expected dimension members for each measure/calculated column key. Hidden columns
            // are removed here so they are neither required nor counted when checkColMembers
            // compares against the sheet.
            Map<String, Map<String, String>> cols = BgApplyBillUtils.getInstance().getAllColDimMembers(measureColumns, modelCacheHelper, true);
            hideCols.forEach(cols::remove);
            log.info("BgApplyBillDataImportPlugin_importData: checkColMembers ---- start time :" + getCurTime());
            //检查于表模板中的列名是否一致
            checkColMembers(sheet, cols, colDimMemInSheet, rowPair);

            Map<Integer, String> rowInfos = new HashMap<>(16);
            log.info("BgApplyBillDataImportPlugin_importData: removeHideColumns ---- start time :" + getCurTime());
            List<BaseColumn> hideColumns = colList.stream().filter(e -> hideCols.contains(e.getKey())).collect(Collectors.toList());
            // Hidden columns are dropped from colList before header matching, so rowInfos only has
            // to cover visible columns for the size check below.
            colList.removeAll(hideColumns);
            log.info("BgApplyBillDataImportPlugin_importData: dealRowInfos ---- start time :" + getCurTime());
            Boolean hasGroupTitle = dealRowInfos(sheet, colList, modelCacheHelper, rowInfos, rowPair.p2);
            // Data rows start after endTitleIndex. With the key row at p2 = 5, a layout without
            // group titles gives endTitleIndex 6 and data from row 7; if any matched column has a
            // group title, endTitleIndex is 7 and data starts at row 8.
            int endTitleIndex = hasGroupTitle ? rowPair.p2 + 2 : rowPair.p2 + 1;
            //如果行分析为生成时，模板选择或者添加了列，但是不在table里。将信息异常信息反馈
            if (rowInfos.size() == 0 || rowInfos.size() != colList.size()) {
                // rowInfos holds one sheet column per matched key, so a count different from
                // colList means some visible column was not found in the key row. The title rows
                // are marked with the error and the sheet is skipped.
                recordErrorInfo(sheet, rowPair.p2, endTitleIndex, ResManager.loadKDString("列与单据列匹配失败", "BgApplyBillDataImportPlugin_4", "epm-eb-formplugin"), false);
                continue;
            }
            log.info("BgApplyBillDataImportPlugin_importData: getReadOnlyCols ---- start time :" + getCurTime());
            // The read-only set is the configured read-only columns plus the summary columns.
            // getImportData skips these keys so they never appear in a row map, and the same list
            // is returned as limitCol.
            List<String> limitInputCols = getConfigCols(colTypes, ColCfgPropEnum.READONLY);
            limitInputCols.addAll(summaryCols);

            // The dataset id limits the member ranges that checkMemberRange resolves for dimension
            // columns.
            Long dataSetId = template.getLong("dataset_id");
            log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- start time :" + getCurTime());
            List<Map<String, Object>> importData = getImportData(sheet, rowInfos, colList, limitInputCols
                    , modelCacheHelper, dataSetId, rowPair.p2, endTitleIndex);

            // Results are keyed by template id, so a second sheet naming the same template
            // replaces the first sheet's entries.
            importInfos.put(tempId, importData);
            colInfos.put(tempId, colList);
            limitInputInfos.put(tempId, limitInputCols);
            log.info("BgApplyBillDataImportPlugin_importData: import "+(i+1)+"st sheet ---- end time :" + getCurTime());
        }

        // A non-empty error workbook means at least one check failed on some sheet. In that case
        // none of the parsed data is returned, only the error file.
        if (errorBook.getNumberOfSheets() != 0) {
            String errFileName = ResManager.loadKDString("申报单据-导入数据错误详情", "BgApplyBillDataImportPlugin_5", "epm-eb-formplugin");
            downLoadFailFile(errFileName, true);
        } else {
            // On success the parent receives three maps keyed by template id: the row maps, the
            // visible column definitions and the read-only keys. The import form then closes.
            retData.put("importData", importInfos);
            retData.put("colInfo", colInfos);
            retData.put("limitCol", limitInputInfos);
            this.getView().returnDataToParent(retData);
            this.getView().close();
        }
    }

    private List<String> getConfigCols(Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colTypes, ColCfgPropEnum type) {
        // Returns the keys of the columns whose configuration has the given property, for example
        // HIDE or READONLY.
        return CentralAppBillService.getInstance().getConfigCols(colTypes, type);
    }

    /**
     * 解析获取单据行数据
     *
     * @param sheet          表
     * @param rowInfos       列索引：列number
     * @param colList        分析维度信息
     * @param limitInputCols 不可编辑列
     * @return
     */
    private List<Map<String, Object>> getImportData(XSSFSheet sheet, Map<Integer, String> rowInfos,
                                                    List<BaseColumn> colList, List<String> limitInputCols
                                                    , IModelCacheHelper modelCacheHelper, Long dataSetId, int startTitleIndex,
                                                    int endTitleIndex) {
        List<Map<String, Object>> importData = new ArrayList<>(16);
        // Cache of allowed member numbers per dimension number. checkMemberRange shares it across
        // all rows of this sheet so each range is resolved once.
        Map<String, Set<String>> dimMemberRange = new HashMap<>(16);

        // Lookup from column key to column, since the values in rowInfos are column keys.
        Map<String, BaseColumn> colInfos = dealColList(colList);

        log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- getRelationDimInfo ---- start time :" + getCurTime());
        // Relation-dimension metadata, including the mapping rows read from the database, is
        // loaded once per sheet and copied for each row below.
        Map<String, Map<String, Object>> relationDimInfo = getRelationDimInfo(colList);

        modelCacheHelper.getDimensionNums(dataSetId);
        log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- getRelationDimInfo ---- end time :" + getCurTime());
        log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- relationDimNum : " + relationDimInfo.size());

        int lastRowNum = sheet.getLastRowNum();
        log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- sheetRowNum : " + lastRowNum);
        // Rows after the title block are data rows; blank rows are skipped without an error.
        for (int i = endTitleIndex + 1; i <= lastRowNum; i++) {
            XSSFRow row = sheet.getRow(i);
            if (isRowEmpty(row)) {
                continue;
            }

            log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- loop : " + (i - endTitleIndex) + " ---- start time :" + getCurTime());
            // Maps each column key to its imported value: a member id for dimension and
            // relation-dimension columns, converted text for the others.
            Map<String, Object> data = new HashMap<>(16);
            // Each row gets its own copies of the inner maps, so member numbers that
            // checkRelationDimension puts into them are not visible when later rows are read.
            Map<String, Map<String, Object>> relateDimInfo = new HashMap<>(16);
            relationDimInfo.forEach((k, v) -> relateDimInfo.put(k, new HashMap<>(v)));
            for (Map.Entry<Integer, String> rowInfo : rowInfos.entrySet()) {
                Integer colIndex = rowInfo.getKey();
                String key = rowInfo.getValue();
                BaseColumn column = colInfos.get(key);

                XSSFCell cell = row.getCell(colIndex);
                String cellValue = getCellValue(cell, colIndex);
                // Read-only and summary columns are left out of the row map entirely, whatever the
                // cell holds.
                if (limitInputCols.contains(key)) {
                    continue;
                }
                // An empty cell is an error only for required columns that are not relation
                // dimensions, because relation-dimension values are derived rather than typed.
                if (StringUtils.isEmpty(cellValue)) {
                    if (column.getIsmustinput() && !(column instanceof RelationDimensionColumn)) {
                        recordDataErrorInfo(sheet, row, startTitleIndex, endTitleIndex, ResManager.loadResFormat(
                                "第%1列为必填列，不能为空", "BgApplyBillDataImportPlugin_6", "epm-eb-formplugin", (colIndex + 1)));
                    }
                    // An empty dimension cell is still passed to checkRelationDimension. The
                    // relation then counts this dimension as supplied, and the mapping lookup runs
                    // with the empty value.
                    if (column instanceof DimensionColumn) {
                        boolean hasRelationDim = checkRelationDimension(relateDimInfo, (DimensionColumn)column, cellValue);
                        if(hasRelationDim){
                            Date curTime = getCurTime();
                            saveRelationDimMember(relateDimInfo, data, row, modelCacheHelper, startTitleIndex, endTitleIndex);
                            log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- saveRelationDimMember ---- cost time : " + (getCurTime().getTime() - curTime.getTime()) + "ms");
                        }
                    }
                    continue;
                }
                // A value typed into a relation-dimension column is ignored; that column is filled
                // only through saveRelationDimMember.
                if (column instanceof RelationDimensionColumn) {
                    continue;
                }
                if (column instanceof DimensionColumn) {
                    // 导入数据时只能选择模板范围内的成员且是明细
                    boolean inDimensionRange = checkMemberRange((DimensionColumn) column, row, dimMemberRange,
                            modelCacheHelper, dataSetId, cellValue, startTitleIndex, endTitleIndex);
                    // An out-of-range member has already produced an error row in
                    // checkMemberRange.
                    if (!inDimensionRange) {
                        continue;
                    }

                    String dimNumber = ((DimensionColumn) column).getDimNumber();
                    // Only leaf members are accepted; isDetailMember looks the member up by
                    // dimension number and cell text.
                    if (!isDetailMember(cellValue, modelCacheHelper, dimNumber)) {
                        recordDataErrorInfo(sheet, row, startTitleIndex, endTitleIndex, ResManager.loadResFormat(
                                "维度%1存在非明细成员%2","BgApplyBillDataImportPlugin_7", "epm-eb-formplugin", dimNumber, cellValue));
                        continue;
                    }

                    // Once this dimension completes the inputs of some relation, the related
                    // member ids are resolved and written into data for every relation whose
                    // inputs are present.
                    boolean hasRelationDim = checkRelationDimension(relateDimInfo, (DimensionColumn) column, cellValue);
                    if (hasRelationDim) {
                        Date curTime = getCurTime();
                        saveRelationDimMember(relateDimInfo, data, row, modelCacheHelper, startTitleIndex, endTitleIndex);
                        log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- saveRelationDimMember ---- cost time : " + (getCurTime().getTime() - curTime.getTime()) + "ms");
                    }
                    Member member = modelCacheHelper.getMember(dimNumber, cellValue);
                    if (member == null) {
                        recordErrorInfo(sheet, row, ResManager.loadResFormat(
                                "未找到%1维度成员%2","BgApplyBillDataImportPlugin_2",
                                "epm-eb-formplugin", dimNumber, cellValue));
                        continue;
                    }
                    // The stored value is the member id, not the number typed in the sheet.
                    data.put(key, member.getId());
                    continue;
                }

                // Measure, calculated and other non-dimension columns go through type conversion.
                // A failed conversion records an error and stores an empty string.
                Object valueByColumnType = getValueByColumnType(sheet, row, column, cellValue);
                data.put(key, valueByColumnType);
            }
            log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- loop : " + (i - endTitleIndex) + " ---- end time :" + getCurTime());

            //导入的数据不能重复
            boolean isContain = contains(importData, data);
            // A row equal in every key and value to an earlier accepted row is reported instead of
            // added. Rows that produced errors are still added, but the error workbook then stops
            // the whole import.
            if (!isContain) {
                importData.add(data);
            } else {
                recordErrorInfo(sheet, row, ResManager.loadKDString("导入的数据中存在重复数据", "BgApplyBillDataImportPlugin_8", "epm-eb-formplugin"));
            }
        }

        log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- end time :" + getCurTime());
        return importData;
    }

    /**
     * 根据列，判断属性获取其值
     *
     * @param sheet     当前sheet页
     * @param row       当前行
     * @param column    相应的表头列
     * @param cellValue 当前行的值
     * @return
     */
    private Object getValueByColumnType(XSSFSheet sheet, XSSFRow row, BaseColumn column, String cellValue) {
        // The empty-string literal is the fallback for unmatched enum values and for dates that
        // cannot be parsed.
        Object retValue = "";
        FieldTypeEnum fieldType = column.getFieldtype();
        //把导入的对应列转换成原始的类型
        switch (fieldType) {
            case EnumField:
                // An enum cell must match an item's value or its simplified Chinese caption, and a
                // caption match stores the item's value. For an item with value 1 and caption A,
                // both cell 1 and cell A yield 1.
                MeasureColumn measureColumn = (MeasureColumn) column;
                List<ComboItem> enumData = measureColumn.getEnumdata();
                if(enumData == null){
                    recordErrorInfo(sheet,
                            row, ResManager.loadResFormat( "度量列%1中不存在枚举。",
                                    "BgApplyBillDataImportPlugin_30", "epm-eb-formplugin", measureColumn.getTitle()));
                    break;
                }
                for (ComboItem enumDatum : enumData) {
                    String enumValue = enumDatum.getValue();
                    if(enumValue.equals(cellValue)){
                        retValue = cellValue;
                        break;
                    }
                    String enumName = enumDatum.getCaption().get(LanguageUtils.getLang(Lang.zh_CN).toString());
                    if(cellValue.equals(enumName)){
                        retValue = enumValue;
                        break;
                    }
                }
                // retValue still holding the initial literal means no item matched this cell.
                if(retValue == ""){
                    recordErrorInfo(sheet,
                            row, ResManager.loadResFormat( "度量列%1中不存在%2的枚举。",
                                    "BgApplyBillDataImportPlugin_31", "epm-eb-formplugin", measureColumn.getTitle(), cellValue));
                }
                break;
            case Date:
                // A parsed date is stored as Timestamp.toString text in the form yyyy-mm-dd
                // hh:mm:ss.fffffffff. A failure leaves the empty string and an error row.
                Date dateValue = getDateValue(sheet, row, cellValue);
                if (dateValue != null) {
                    retValue = new Timestamp(dateValue.getTime()).toString();
                }
                break;
            default:
                // Text and numeric fields keep the cell text exactly as getCellValue read it.
                retValue = cellValue;
        }
        return retValue;
    }

    private Date getDateValue(XSSFSheet sheet, XSSFRow row, String cellValue) {
        // A null result from parseToDate is the only failure signal, and it is reported against
        // this row.
        Date date = DateTimeUtils.parseToDate(cellValue, true);
        if (date == null) {
            recordErrorInfo(sheet,
                    row, ResManager.loadResFormat( "时间解析失败：%1",
                    "BgApplyBillDataImportPlugin_32", "epm-eb-formplugin", cellValue));
        }
        return date;
    }

    /**
     * 判断导入的数据中是否已经存在相同的数据
     * @param importData
     * @param data
     * @return
     */
    private boolean contains(List<Map<String, Object>> importData, Map<String, Object> data) {
        // Maps of different sizes cannot be equal. For equal sizes, containsAll checks every entry
        // of data against importDatum, which amounts to equality, except that entries with null
        // values never match.
        boolean contains = false;
        for (Map<String, Object> importDatum : importData) {
            if(importDatum.size() != data.size()){
                continue;
            }
            if (containsAll(importDatum, data)){
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * 判断维度是不是明细成员
     * @param cellValue
     * @param modelCacheHelper
     * @param dimNumber
     * @return
     */
    private boolean isDetailMember(String cellValue, IModelCacheHelper modelCacheHelper, String dimNumber) {
        // Expects the member to exist; it is reached only after checkMemberRange has accepted the
        // number from the template's member range.
        Member member = modelCacheHelper.getMember(dimNumber, cellValue);
        return member.isLeaf();
    }

    /**
     * 判断每行中的关联维度匹配到对应的维度后，存入到data的map集合中
     * @param relateDimInfos 关联维度列
     * @param data 行数据
     * @param row 当前行
     * @param modelCacheHelper 模型缓存辅助工具类
     * @param endTitleIndex excel标题结束的索引
     */
    private void saveRelationDimMember(Map<String, Map<String, Object>> relateDimInfos,
                                       Map<String, Object> data, XSSFRow row, IModelCacheHelper modelCacheHelper, int startTitleIndex, int endTitleIndex) {
        // Visits every relation column of this row; each one can be filled once its own inputs are
        // present in its copied info map.
        for (Map.Entry<String, Map<String, Object>> relateDimInfo : relateDimInfos.entrySet()) {
            String key = relateDimInfo.getKey();
            Map<String, Object> value = relateDimInfo.getValue();
            // For multi-dimension schemes relateDims lists the input dimensions. For two-dimension
            // schemes it holds the other dimension of the pair, for example [B_2] when number is
            // A_1.
            List<String> relateDims = (List<String>)value.get("relateDims");

            List<String> tmp = null;
            String memberTreeModel = value.get("memberTreeModel").toString();
            Map<String, Object> relateDimMember = new HashMap<>(16);
            // For a two-dimension scheme the input is the dimension held in number, for example
            // A_1, whose value checkRelationDimension stored under that key. The target is the
            // single entry of relateDims, kept in tmp.
            if(!"epm_multidimmemrelation".equals(memberTreeModel)){
                Object number = value.get("number");
                tmp = new ArrayList<>(relateDims);
                relateDims = Collections.singletonList(number.toString());
            }
            // Collects the input values into relateDimMember. A relation still missing an input is
            // skipped without an error and may be completed by a later column of the same row.
            boolean hasAllRelateDims = checkHasAllRelateDims(value, relateDims, relateDimMember);
            if (!hasAllRelateDims) {
                continue;
            }
            // The dimension whose member id is read from the mapping: the main dimension for
            // multi-dimension schemes, the target (for example B_2) for two-dimension ones.
            String dimNumber = value.get("number").toString();
            if(!"epm_multidimmemrelation".equals(memberTreeModel) && tmp != null){
                dimNumber = tmp.get(0);
            }
            List<DynamicObject> relationMembers = (List<DynamicObject>)value.get("relateMembers");
            Date curTime = getCurTime();
            Long relateDimensionValue = getRelateDimensionValue(relationMembers, memberTreeModel, relateDimMember, dimNumber);
            log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- getRelateDimensionValue ---- cost time : " + (getCurTime().getTime() - curTime.getTime()) + "ms");

            // A null or 0 value means no mapping row matched the inputs.
            if (relateDimensionValue == null || relateDimensionValue == 0) {
                recordDataErrorInfo(row.getSheet(), row, startTitleIndex, endTitleIndex, ResManager.loadResFormat(
                        "未找到成员 %1 映射的成员","BgApplyBillDataImportPlugin_9", "epm-eb-formplugin",  String.join(",", relateDims)));
                continue;
            }

            // The mapped id must be a member of the column's own dimension in the model cache;
            // otherwise the row gets an error and the column stays unset.
            Long curDimensionId = ConvertUtils.toLong(value.get("curDimensionId"));
            Dimension dimension = modelCacheHelper.getDimension(curDimensionId);
            if (dimension == null) {
                recordDataErrorInfo(row.getSheet(), row, startTitleIndex, endTitleIndex, ResManager.loadResFormat(
                        "未找到维度，id[%1]","BgApplyBillDataImportPlugin_28", "epm-eb-formplugin", curDimensionId));
                continue;
            }
            Member member = dimension.getMember(relateDimensionValue);
            if (member == null) {
                recordDataErrorInfo(row.getSheet(), row, startTitleIndex, endTitleIndex, ResManager.loadResFormat(
                        "未找到维度[%1]的成员：id[%2]","BgApplyBillDataImportPlugin_29", "epm-eb-formplugin", dimension.getName(), relateDimensionValue));
                continue;
            }
            // Written under the relation column's key. A later call for the same row repeats the
            // same lookup and writes the same value again.
            data.put(key, relateDimensionValue);
        }
    }

    /**
     * Chooses the lookup by storage model: multi-dimension mapping records, or two-dimension
     * relation rows.
     */
    private Long getRelateDimensionValue(List<DynamicObject> relationMembers, String memberTreeModel, Map<String, Object> relateDimMember, String dimNumber) {
        Long relateDimensionValue = null;
        if("epm_multidimmemrelation".equals(memberTreeModel)){
            relateDimensionValue = getMultiRelateDimValue(relationMembers, relateDimMember, dimNumber);
        }else {
            relateDimensionValue = getRelateDimensionValue(relationMembers, relateDimMember, dimNumber);
        }
        return relateDimensionValue;
    }

    /**
     * Scans every mapping record of the scheme. Entries of the main dimension give the candidate
     * member id, and the other entries form pairs of dimension and member number. A record is a
     * full match when every input equals its entry, and a partial match when no non-empty entry
     * contradicts an input. Full matches win; within each kind the last record wins. Example:
     * inputs {E: e1, A: a1}; record {E: e1, A: a1, main 10} is full and record {E: e1, main 20} is
     * partial, so 10 is returned.
     */
    private Long getMultiRelateDimValue(List<DynamicObject> relationMembers, Map<String, Object> relateDimMember, String dimNumber) {
        Long relateDimValue = null;
        Long singleRelateDimValue = null;
        if(relationMembers != null){
            for (DynamicObject relateMember : relationMembers) {
                DynamicObjectCollection entryEntity = relateMember.getDynamicObjectCollection("entryentity");
                Map<String, Object> dimMembers = new HashMap<>(16);
                List<Long> mainDimMemId = new ArrayList<>(16);
                entryEntity.forEach(e -> {
                    String dimension = e.getString("dimension");
                    if(dimNumber.equals(dimension)){
                        mainDimMemId.add(e.getLong("memberid"));
                    }else{
                        dimMembers.put(dimension, e.getString("membernum"));
                    }
                });
                // A record with more non-main dimensions than there are inputs, or with zero or
                // several main-dimension entries, cannot be used.
                if(dimMembers.size() > relateDimMember.size() || mainDimMemId.size() != 1){
                    continue;
                }
                if(containsAll(dimMembers, relateDimMember)){
                    relateDimValue = mainDimMemId.get(0);
                }else if(containSingle(dimMembers, relateDimMember)){
                    singleRelateDimValue = mainDimMemId.get(0);
                }
            }
        }
        log.info("BgApplyBillDataImportPlugin_importData: getMultiRelateDimValue ---- relateDimValue " + relateDimValue + " singleRelateDimValue " + singleRelateDimValue);
        return relateDimValue == null ? singleRelateDimValue : relateDimValue;
    }

    /**
     * True unless some input dimension has a non-empty, different member in the record. Dimensions
     * missing from the record act as wildcards, so an empty input map also gives true.
     */
    private boolean containSingle(Map<String, Object> dimMembers, Map<String, Object> relateDimMembers) {
        boolean containsOne = true;
        for (Map.Entry<String, Object> relateDimMember : relateDimMembers.entrySet()) {
            String dimMemberKey = relateDimMember.getKey();
            Object dimMemberValue = relateDimMember.getValue();
            Object value = dimMembers.get(dimMemberKey);
            if(value != null && StringUtils.isNotEmpty(value.toString()) && !dimMemberValue.equals(value)){
                containsOne = false;
                break;
            }
        }
        return containsOne;
    }

    /**
     * True only if every entry of the second map has a non-null value equal to the first map's
     * value for that key. Extra keys in the first map are ignored, and an empty second map gives
     * true.
     */
    private boolean containsAll(Map<String, Object> dimMembers, Map<String, Object> relateDimMembers) {
        boolean containsAll = true;
        for (Map.Entry<String, Object> relateDimMember : relateDimMembers.entrySet()) {
            String dimMemberKey = relateDimMember.getKey();
            Object dimMemberValue = relateDimMember.getValue();
            Object value = dimMembers.get(dimMemberKey);
            if(dimMemberValue == null || !dimMemberValue.equals(value)){
                containsAll = false;
                break;
            }
        }
        return containsAll;
    }

    /**
     * Two-dimension lookup; it needs exactly one input and at least one mapping row. Each row
     * carries the source member number under number and member ids under the aliases built by
     * getSelectKey. The target id is read from the row whose number equals the input, and the last
     * such row wins.
     */
    private Long getRelateDimensionValue(List<DynamicObject> relationMembers, Map<String, Object> relateDimMembers, String dimNumber) {
        Long relateDimValue = null;
        if (relateDimMembers.size() != 1 || relationMembers == null || relationMembers.size() == 0) {
            return relateDimValue;
        }
        Map.Entry<String, Object> relateDimMember = relateDimMembers.entrySet().iterator().next();
        String dimMemberKey = relateDimMember.getKey();
        String selectFieldKey1 = getSelectKey(dimMemberKey);
        String selectFieldKey2 = getSelectKey(dimNumber);
        // A key without the DIM_suffix form cannot be turned into a result column alias, so no
        // value is found.
        if(StringUtils.isEmpty(selectFieldKey1) || StringUtils.isEmpty(selectFieldKey2)){
            return null;
        }
        for (DynamicObject relationMember : relationMembers) {
            String relate = relationMember.getString("number");
            if(relate != null && relate.equals(relateDimMember.getValue())){
                relateDimValue = relationMember.getLong(selectFieldKey2);
            }
        }
        return relateDimValue;
    }

    /**
     * Maps a suffixed dimension key to the column alias used by getRelateMembers. A dimension
     * found by SysDimensionEnum gives its enum number in lower case; any other dimension gives
     * customdim plus the suffix, so D_2 with a non-system D becomes customdim2. A key that does
     * not split into exactly two parts on the underscore returns null.
     */
    private String getSelectKey(String dimMemberKey) {
        String[] keys = dimMemberKey.split("_");
        if(keys.length != 2){
            return null;
        }
        String selectKey = null;
        SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(keys[0]);
        if(enumByNumber == null){
            selectKey = "customdim" + keys[1];
        }else{
            selectKey = enumByNumber.getNumber().toLowerCase();
        }
        return selectKey;
    }

    /**
     * Stores this dimension cell's value into every relation info that uses the dimension, and
     * reports whether some relation can now be resolved.
     */
    private boolean checkRelationDimension(Map<String, Map<String, Object>> relateDimInfos, DimensionColumn column, String cellValue) {
        boolean hasRelateDimension = false;
        String dimNumber = column.getDimNumber();
        for (Map.Entry<String, Map<String, Object>> relateDimInfo : relateDimInfos.entrySet()) {
            Map<String, Object> relateDimDetails = relateDimInfo.getValue();
            Object memberTreeModel = relateDimDetails.get("memberTreeModel");
            if (memberTreeModel == null) {
                continue;
            }
            // Two-dimension schemes take as input only a dimension whose number plus _1 equals
            // number, and the value is stored under that suffixed key. The flag is reassigned for
            // each such scheme, so it reflects the last one visited.
            if(!"epm_multidimmemrelation".equals(memberTreeModel.toString())){
                Object number = relateDimDetails.get("number");
                String relateNumber = dimNumber + "_1";
                hasRelateDimension = relateNumber.equals(number.toString());
                if(hasRelateDimension){
                    relateDimDetails.put(relateNumber, cellValue);
                }
                continue;
            }
            // Multi-dimension schemes store the value under the plain dimension number and end the
            // loop as soon as all their inputs are present. A throwaway map is passed because only
            // the yes/no answer is needed here.
            List<String> relateDims = (List<String>)relateDimDetails.get("relateDims");
            if(!relateDims.contains(dimNumber)){
                continue;
            }
            relateDimDetails.put(dimNumber, cellValue);
            boolean hasAllRelateDims = checkHasAllRelateDims(relateDimDetails, relateDims, new HashMap<>(16));
            if (hasAllRelateDims) {
                hasRelateDimension = true;
                break;
            }
        }
        return hasRelateDimension;
    }

    /**
     * Copies the values of the listed dimensions into relateDimMember as strings and returns false
     * at the first missing one, leaving a partly filled map; an empty list gives true.
     */
    private boolean checkHasAllRelateDims(Map<String, Object> relateDimDetails, List<String> relateDims, Map<String, Object> relateDimMember) {
        boolean hasAllRelateDims = true;
        for (String relateDim : relateDims) {
            Object dim = relateDimDetails.get(relateDim);
            if (dim == null) {
                hasAllRelateDims = false;
                break;
            }
            relateDimMember.put(relateDim, dim.toString());
        }
        return hasAllRelateDims;
    }

    /**
     * 解析出关联维度的信息存起来
     * @param colList
     * @return
     */
    private Map<String, Map<String, Object>> getRelationDimInfo(List<BaseColumn> colList) {
        Map<String, Map<String, Object>> relationDimInfo = new HashMap<>(16);
        for (BaseColumn column : colList) {
            // Builds one entry per relation column, keyed by the column key. Each entry holds
            // relateMembers (mapping rows), relateDims, number, memberTreeModel and curDimensionId
            // (the column's own dimension). These inner maps later also receive sheet values under
            // dimension keys, which is why getImportData copies them for each row.
            if (column instanceof RelationDimensionColumn) {
                Map<String, Object> info = new HashMap<>(16);
                RelationDimensionColumn relateDimColumn = (RelationDimensionColumn)column;
                String relationTreeModel = relateDimColumn.getDimensionrelationidtype();
                long relateDimension = relateDimColumn.getRelationDimensionId();
                long relation = relateDimColumn.getDimensionBussSchemeId();

                Pair<String, List<String>> relateDims = getRelateDims(relationTreeModel, relation, relateDimension);
                if (relateDims != null) {
                    info.put("relateMembers", getRelateMember(relationTreeModel, relateDims, relation));
                    info.put("relateDims", relateDims.p2);
                    info.put("number", relateDims.p1);
                }

                info.put("memberTreeModel", getMemberTreeModel(relationTreeModel));
                info.put("curDimensionId", relateDimColumn.getDimensionId());
                relationDimInfo.put(relateDimColumn.getKey(), info);
            }
        }
        return relationDimInfo;
    }

    private List<DynamicObject> getRelateMember(String relationTreeModel, Pair<String, List<String>> relateDims, long relation) {
        DynamicObject[] relateMembers = null;
        if("epm_multidimrelation".equals(relationTreeModel)){
            relateMembers = getMultiRelateMembers(relation);
        }else{
            relateMembers = getRelateMembers(relateDims, relation);
        }
        // A null result from the two-dimension query (unmappable keys) becomes an empty list, so
        // callers never need a null check.
        return relateMembers == null ? new ArrayList<>(16) : Arrays.asList(relateMembers);
    }

    private DynamicObject[] getMultiRelateMembers(long relation) {
        String sql = "entryentity.dimension, entryentity.membernum, entryentity.memberid";
        QFilter qFilter = new QFilter("relationid", "=", relation);
        // Loads every member mapping record of the scheme with only its entry columns.
        DynamicObject[] relateMembers = BusinessDataServiceHelper.load("epm_multidimmemrelation", sql, new QFilter[]{qFilter});
        if(relateMembers == null){
            return new DynamicObject[0];
        }
        return relateMembers;
    }

    private DynamicObject[] getRelateMembers(Pair<String, List<String>> relateDims, long relation) {
        // dimNumber is the target of the pair and dimMemberKey is the source; both are turned into
        // column aliases.
        String dimNumber = relateDims.p2.get(0);
        String dimMemberKey = relateDims.p1;

        String selectFieldKey1 = getSelectKey(dimMemberKey);
        String selectFieldKey2 = getSelectKey(dimNumber);
        if(StringUtils.isEmpty(selectFieldKey1) || StringUtils.isEmpty(selectFieldKey2)){
            return null;
        }

        // Source member numbers are joined from the member tree table of the source dimension: a
        // system dimension's own table, otherwise the custom-dimension table.
        String tableModel = "t_eb_structofdefined";
        SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(selectFieldKey1);
        if(sysDimensionEnum != null){
            tableModel = sysDimensionEnum.getMemberTreetable();
        }
        // The two relation columns are aliased by getSelectKey, with fdimension1 under the source
        // alias and fdimension2 under the target alias. Each row therefore exposes both member ids
        // next to the number of the member joined through fdimension1.
        String sql = "select relate.fdimension1 as %s, relate.fdimension2 as %s, member.fnumber as number from " +
                "t_eb_dimmemberrelation as relate left join %s as member on relate.fdimension1 = member.fid " +
                "where relate.frelationid = %s";
        DataSet ds = DB.queryDataSet("queryRelate", DBRoute.of("epm"), String.format(sql, selectFieldKey1, selectFieldKey2, tableModel, relation));
        try {
            // The data set is converted through the epm_dimmemberrelation entity and closed in
            // finally, even if the conversion throws.
            DynamicObjectCollection relationInfo = ORMUtil.toDynamicObjectCollection(ds, "epm_dimmemberrelation");
            return relationInfo.toArray(new DynamicObject[0]);
        }finally {
            if(ds != null){
                ds.close();
            }
        }
    }

    /**
     * Returns a pair of the source or main dimension and the other dimensions of the relation
     * scheme, choosing the reader by the relation model.
     */
    private Pair<String, List<String>> getRelateDims(String relationTreeModel, long relation, long relateDimension) {
        Pair<String, List<String>> dimNums = null;
        if("epm_multidimrelation".equals(relationTreeModel)){
            dimNums = getMultiRelateDims(relation);
        }else{
            dimNums = getRelateDim(relation, relateDimension);
        }
        return dimNums;
    }

    private Pair<String, List<String>> getMultiRelateDims(Long relation) {
        List<String> dims = new ArrayList<>(16);
        String sql = "entryentity.dimension, entryentity.ismaindim";
        QFilter qFilter = new QFilter("id", "=", relation);
        // A missing scheme, or one without entries, throws a business exception that aborts the
        // whole import, not just the current sheet.
        DynamicObject relationInfo = BusinessDataServiceHelper.loadSingle("epm_multidimrelation", sql, new QFilter[]{qFilter});
        if(relationInfo == null){
            throw new KDBizException(ResManager.loadKDString("获取成员映射方案失败。", "BgApplyBillDataImportPlugin_21", "epm-eb-formplugin"));
        }
        String mainDimNumber = null;
        DynamicObjectCollection entryEntity = relationInfo.getDynamicObjectCollection("entryentity");
        if(entryEntity == null || entryEntity.size() == 0){
            throw new KDBizException(ResManager.loadKDString("获取成员映射方案失败。", "BgApplyBillDataImportPlugin_21", "epm-eb-formplugin"));
        }
        for (DynamicObject entry : entryEntity) {
            String isMainDim = entry.getString("ismaindim");
            String dimNumber = entry.getString("dimension.number");
            // The entry flagged 1 is the main dimension whose member is looked up, and all others
            // are inputs. If no entry is flagged, the first element of the pair is null.
            if("1".equals(isMainDim)){
                mainDimNumber = dimNumber;
            }else {
                dims.add(dimNumber);
            }
        }
        return new Pair<>(mainDimNumber, dims);
    }

    /**
     * Reads the entries of a two-dimension scheme: the one with seq 1 supplies num1 and its
     * dimension id, the other supplies num2. The column's relation dimension becomes the source.
     * With entries X (seq 1) and Y, and relateDimension equal to X's id, the result is (X_1,
     * [Y_2]); otherwise it is (Y_2, [X_1]).
     */
    private Pair<String, List<String>> getRelateDim(long relation, long relateDimension) {
        String select = "entryentity.dimension.number as dimnumber, entryentity.dimension.id as dimid, entryentity.seq";
        QFilter qFilter = new QFilter("id", "=", relation);
        DynamicObjectCollection relationInfo = QueryServiceHelper.query("epm_dimensionrelation", select, new QFilter[]{qFilter});
        // Only a null result throws; an empty result is not treated as an error here.
        if(relationInfo == null){
            throw new KDBizException(ResManager.loadKDString("获取成员关系方案失败。", "BgApplyBillDataImportPlugin_22", "epm-eb-formplugin"));
        }
        String num1 = null;
        String num2 = null;
        long dimensionId = 0;
        for (DynamicObject dynamicObject : relationInfo) {
            int seq = dynamicObject.getInt("entryentity.seq");
            if (seq == 1){
                num1 = dynamicObject.getString("dimnumber");
                dimensionId = dynamicObject.getLong("dimid");
            }else {
                num2 = dynamicObject.getString("dimnumber");
            }
        }
        if (dimensionId == relateDimension){
            return new Pair<>(num1 + "_1", Collections.singletonList(num2 + "_2"));
        }else {
            return new Pair<>(num2 + "_2", Collections.singletonList(num1 + "_1"));
        }
    }

    /**
     * Maps a scheme entity to the entity that holds its member mappings: multi-dimension schemes
     * go to epm_multidimmemrelation, anything else to epm_dimmemberrelation.
     */
    private String getMemberTreeModel(String relationTreeModel) {
        if("epm_multidimrelation".equals(relationTreeModel)){
            return "epm_multidimmemrelation";
        }
        return "epm_dimmemberrelation";
    }

    /**
     * 导入数据时只能选择所选模板维度范围内的成员
     * @param column 列信息
     * @param row 当前行
     * @param dimMemberRange 维度范围，减少频繁获取数据
     * @param modelCacheHelper 模型缓存辅助工具类
     * @param dataSetId 数据集id
     * @param cellValue 单元格值
     * @return
     */
    private Boolean checkMemberRange(DimensionColumn column, XSSFRow row, Map<String, Set<String>> dimMemberRange,
                                     IModelCacheHelper modelCacheHelper, Long dataSetId, String cellValue, int startTitleIndex, int titleNum) {
        Date curTime = getCurTime();
        String number = column.getDimNumber();
        // Ranges are computed once per dimension number and sheet. An empty cached set is treated
        // like a missing one and recomputed on every call.
        Set<String> memNumbers = dimMemberRange.get(number);
        if ((memNumbers == null || memNumbers.size() == 0)) {
            memNumbers = new HashSet<>(BgApplyBillUtils.getInstance().getMemberRanges(column.getDimensionMemberRanges(),
                    modelCacheHelper, dataSetId, number));
            dimMemberRange.put(number, memNumbers);
        }
        // Membership is checked on the exact cell text, so any difference in case or spacing from
        // the member number fails.
        if (!memNumbers.contains(cellValue)) {
            recordDataErrorInfo(row.getSheet(), row, startTitleIndex, titleNum, ResManager.loadResFormat(
                    "%1维的成员%2不在模板设置的维度范围内或不在业务模型内","BgApplyBillDataImportPlugin_10", "epm-eb-formplugin",  number, cellValue));
            return false;
        }
        log.info("BgApplyBillDataImportPlugin_importData: getImportData ---- checkMemberRange ---- cost time : " + (getCurTime().getTime() - curTime.getTime()) + "ms");
        return true;
    }

    private Map<String, BaseColumn> dealColList(List<BaseColumn> colList) {
        Map<String, BaseColumn> colInfos = new HashMap<>(16);
        // A later column with the same key replaces an earlier one in the lookup.
        colList.forEach(e -> {BaseColumn column = colInfos.put(e.getKey(), e);});
        return colInfos;
    }

    /**
     * 获取每行实际的表头，并于分析维度列进行匹配
     *
     * @param sheet       当前sheet页
     * @param colList     列的维度信息 无序，需要匹配excel行信息
     * @param rowInfos    excel在存取出来的列顺序
     * @param rowIndex    excel所在行索引
     * @return 是否存在分组
     */
    private Boolean dealRowInfos(XSSFSheet sheet, List<BaseColumn> colList, IModelCacheHelper modelCacheHelper,
                                 Map<Integer, String> rowInfos, Integer rowIndex) {
        boolean hasGroupTitle = false;
        XSSFRow row = sheet.getRow(rowIndex);
        short lastCellNum = row.getLastCellNum();
        log.info("BgApplyBillDataImportPlugin_importData: dealRowInfos ---- cellNum : " + lastCellNum + " ---- start time :" + getCurTime());
        // Walks the key row from cell 0 through getLastCellNum - 1, skipping blank cells.
        for (int i = 0; i < lastCellNum; i++) {
            log.info("BgApplyBillDataImportPlugin_importData: dealRowInfos ---- loop : " + (i + 1) + " ---- start time :" + getCurTime());
            XSSFCell cell = row.getCell(i);
            log.info("BgApplyBillDataImportPlugin_importData: dealRowInfos ---- getCellValue ---- start time :" + getCurTime());
            String cellValue = getCellValue(cell, i);
            if (StringUtils.isEmpty(cellValue)) {
                continue;
            }
            // Only the text before the first dot is compared, so a header such as acct.name
            // matches a key or dimension number acct.
            String[] split = cellValue.split("\\.");
            cellValue = split[0];
            log.info("BgApplyBillDataImportPlugin_importData: dealRowInfos ---- getColumnByNumber ---- start time :" + getCurTime());
            BaseColumn column = getColumnByNumber(colList, modelCacheHelper, cellValue);
            if (column == null){
                continue;
            }
            if (StringUtils.isNotEmpty(column.getGrouptitle())) {
                hasGroupTitle = true;
            }
            String key = column.getKey();
            // A key keeps its first sheet column and later duplicates are ignored, so rowInfos
            // never holds more entries than there are distinct matched keys.
            if (!rowInfos.containsValue(key)) {
                rowInfos.put(i, key);
            }
            log.info("BgApplyBillDataImportPlugin_importData: dealRowInfos ---- loop : " + (i + 1) + " ---- end time :" + getCurTime());
        }
        return hasGroupTitle;
    }

    /**
     * Returns the first column whose key equals the header text, or whose dimension number does.
     * Relation-dimension columns are matched by the number the utility derives for them from the
     * model cache.
     */
    private BaseColumn getColumnByNumber(List<BaseColumn> colList, IModelCacheHelper modelCacheHelper, String cellValue) {
        for (BaseColumn column : colList) {
            if (column.getKey().equals(cellValue)) {
                return column;
            }
            String number = null;
            if (column instanceof DimensionColumn) {
                number = ((DimensionColumn) column).getDimNumber();
            } else if (column instanceof RelationDimensionColumn) {
                number = BgApplyBillUtils.getInstance().getRelationDimensionNumber((RelationDimensionColumn) column, modelCacheHelper);
            }
            if (StringUtils.isNotEmpty(number) && cellValue.equals(number)) {
                return column;
            }
        }
        return null;
    }

    private void checkColMembers(XSSFSheet sheet, Map<String, Map<String, String>> cols,
                                 Map<String, Map<String, String>> colDimMemInSheet, Pair<Integer, Integer> rowPair) {
        // Errors mark the rows from the measure header row to the row just above the key row.
        int startRow = rowPair.p1;
        int endRow = rowPair.p2 - 1;
        // A count mismatch is reported, but the comparison still continues for the keys present on
        // both sides.
        if (cols.size() != colDimMemInSheet.size()) {
            recordErrorInfo(sheet, startRow, endRow, ResManager.loadKDString("度量列及计算列数量不一致",
                    "BgApplyBillDataImportPlugin_11", "epm-eb-formplugin"), true);
        }
        for (Map.Entry<String, Map<String, String>> col : cols.entrySet()) {
            String rowKey = col.getKey();
            Map<String, String> colDimMembers = colDimMemInSheet.get(rowKey);
            // Template columns absent from the sheet are caught only by the count check above.
            if (colDimMembers == null) {
                continue;
            }
            for (Map.Entry<String, String> entry : col.getValue().entrySet()) {
                String key = entry.getKey();
                // Each expected dimension must carry the same member number in the sheet; only the
                // first mismatch per column is reported.
                if (!Objects.equals(colDimMembers.get(key), entry.getValue())) {
                    recordErrorInfo(sheet, startRow, endRow, ResManager.loadResFormat(
                            "%1列中%2维成员未匹配","BgApplyBillDataImportPlugin_12", "epm-eb-formplugin", rowKey, key), true);
                    break;
                }
            }
        }
    }

    private Pair<Integer, Integer> getMeasureOrCalCols(XSSFSheet sheet, Map<String, Map<String, String>> colDimMemInSheet) {
        // Initial limit of the downward scan; it is lowered to the key row as soon as one is
        // found.
        int endRow = 999;
        // Consumes the next non-empty row, the measure header row, and remembers its index as the
        // start of the block.
        XSSFRow row = getCurrentRow(sheet);
        int startRow = getCurrentRowIndex();

        int startCol = row.getFirstCellNum();
        int endCol = row.getLastCellNum();
        Map<Integer, String> dimMap = new HashMap<>(16);
        // Each column of the header row is scanned downward. A cell of the form label#number
        // contributes its number. The first cell without a two-part # split is the column key: it
        // ends the scan and also lowers endRow for later columns.
        for (int i = startCol; i < endCol; i++) {
            String key = null;
            Map<String, String> dimMembers = new HashMap<>(16);
            for (int j = startRow + 1; j <= endRow; j++) {
                XSSFRow colRow = sheet.getRow(j);
                if (isRowEmpty(colRow)) {
                    continue;
                }
                XSSFCell cell = colRow.getCell(i);
                String value = getCellValue(cell, i);
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                String splitNumber = getSplitNumber(value);
                if (StringUtils.isEmpty(splitNumber)) {
                    key = value;
                    endRow = j;
                    break;
                }
                value = splitNumber;
                // The first column to reach row j supplies that row's dimension number, and later
                // columns supply members of it. Example: a label column with a#A on row 3 and v#V
                // on row 4, plus a column with x#S1, y#P and plain colSales on row 5, gives
                // {colSales: {A: S1, V: P}} and endRow 5.
                String dim = dimMap.get(j);
                if (StringUtils.isEmpty(dim)) {
                    dimMap.put(j, value);
                } else {
                    dimMembers.put(dim, value);
                }
            }
            // Only columns that found both dimension members and a key are recorded.
            if (dimMembers.size() != 0 && StringUtils.isNotEmpty(key)) {
                colDimMemInSheet.put(key, dimMembers);
            }
        }
        // p2 is the key row only if some column found a plain key; otherwise it stays 999.
        return new Pair<>(startRow, endRow);
    }

    private void checkHiddenDimInfos(XSSFSheet sheet, Map<String, String> hiddenDimMemMap) {
        // Consumes two rows: the hidden dimension numbers and, below them, their member numbers.
        // Cell 0 of each row is a marker.
        XSSFRow dimRow = getCurrentRow(sheet);
        int startRow = getCurrentRowIndex();
        XSSFRow memRow = getCurrentRow(sheet);
        int endRow = getCurrentRowIndex();
        //第一个单元格是标识
        //默认没有隐藏维，如果有多余一个单元格则失败
        //有隐藏维，则不能与选择的模板的隐藏维存在不同（多种情况，数量不同、编号不同、……）
        boolean isSame = true;
        short lastCellNum = dimRow.getLastCellNum();
        // The dimension row must have exactly one cell more than there are hidden dimensions. With
        // hidden {V: v1}, the row has cells 0 and 1, cell 1 reads label#V, and the same cell below
        // reads label#v1.
        if (lastCellNum == hiddenDimMemMap.size() + 1) {
            for (int i = 1; i < lastCellNum; i++) {
                XSSFCell dimCell = dimRow.getCell(i);
                XSSFCell memCell = memRow.getCell(i);
                String dimNum = getSplitNumber(getCellValue(dimCell, i));
                String memNum = getSplitNumber(getCellValue(memCell, i));
                String hiddenMem = hiddenDimMemMap.get(dimNum);
                if (StringUtils.isEmpty(hiddenMem) || !hiddenMem.equals(memNum)) {
                    isSame = false;
                    break;
                }
            }
        } else {
            isSame = false;
        }
        if (!isSame) {
            // The error text lists the expected pairs, for example V: v1 | W: w2.
            String dimInfoString = hiddenDimMemMap.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue()).collect(Collectors.joining(" | "));
            recordErrorInfo(sheet, startRow, endRow, ResManager.loadResFormat(
                    "隐藏维及成员信息匹配不成功（正确的隐藏维成员信息：%1）","BgApplyBillDataImportPlugin_13", "epm-eb-formplugin", dimInfoString), false);
        }
    }

    /**
     * Returns the part after # only when splitting yields exactly two parts. a#B and #B# both give
     * B, because trailing empty parts are dropped; text without # or with two inner # gives an
     * empty string.
     */
    private String getSplitNumber(String number) {
        String[] split = number.split("#");
        if (split.length != 2) {
            return "";
        }
        return split[1];
    }

    private DynamicObject getCurrentTemplate(XSSFRow row, Map<String, DynamicObject> templateInfos) {
        DynamicObject template = null;
        // The template number must be in cell 1 of the row with its surrounding # marks, because
        // templates are keyed as #number#.
        if (existValueInRow(row, 1)) {
            XSSFCell cell = row.getCell(1);
            String tempNum = getCellValue(cell, 1);
            if (StringUtils.isNotEmpty(tempNum)) {
                template = templateInfos.get(tempNum);
            }
        }
        if (template == null) {
            recordErrorInfo(row.getSheet(), row, ResManager.loadKDString("未匹配到模板",
                    "BgApplyBillDataImportPlugin_14", "epm-eb-formplugin"));
        }
        return template;
    }

    /**
     * 获取所有选中的模板集合（编码，对应模板）
     *
     * @return
     */
    private Map<String, DynamicObject> getTemplateInfos() {
        Map<String, DynamicObject> templateInfos = new HashMap<>(16);
        List<Long> templateIds = getTemplates();
        // Loads the selected templates in full by id. Their numbers are wrapped in # to match the
        // cell text read by getCurrentTemplate.
        DynamicObject[] templates = BusinessDataServiceHelper.load(templateIds.toArray(new Long[0]),
                BusinessDataServiceHelper.newDynamicObject("eb_applytemplate").getDynamicObjectType());
        if (templates != null) {
            for (DynamicObject template : templates) {
                String number = template.getString("number");
                templateInfos.put("#" + number + "#", template);
            }
        }
        return templateInfos;
    }


    private boolean isSheetEmpty(XSSFSheet sheet) {
        boolean isEmpty = false;
        // A sheet without rows counts as empty. Otherwise it is empty only if every row from first
        // to last is empty, and the scan stops at the first non-empty row.
        if (sheet == null || sheet.getLastRowNum() == 0 && sheet.getPhysicalNumberOfRows() == 0) {
            isEmpty = true;
            return isEmpty;
        }
        int firstRowNum = sheet.getFirstRowNum();
        int lastRowNum = sheet.getLastRowNum();
        for (int i = firstRowNum; i <= lastRowNum; i++) {
            if (isRowEmpty(sheet.getRow(i))) {
                isEmpty = true;
            } else {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    private boolean checkTopLogo(XSSFSheet sheet) {
        XSSFRow row = getCurrentRow(sheet);
        String cellValue = null;
        if (existValueInRow(row, 0)) {
            XSSFCell cell = row.getCell(0);
            cellValue = getCellValue(cell, 0);
        }
        // Only the exact text #kingdee# passes; when cell 0 holds no value, cellValue stays null
        // and the check fails.
        if (!"#kingdee#".equals(cellValue)) {
            recordErrorInfo(sheet, row, ResManager.loadKDString("“kingdee”导入标识错误或缺失",
                    "BgApplyBillDataImportPlugin_15", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 获取下一个非空行
     * @param sheet sheet
     * @return
     */
    private XSSFRow getCurrentRow(XSSFSheet sheet) {
        // Pre-increments, so the row after the last consumed one is tried first. Empty rows are
        // skipped up to the last row, where the row is returned even if it is empty or null.
        XSSFRow row = sheet.getRow(++rowIndex);
        while (isRowEmpty(row) && rowIndex < sheet.getLastRowNum()) {
            row = sheet.getRow(++rowIndex);
        }
        return row;
    }

    private int getCurrentRowIndex() {
        return rowIndex;
    }

    /**
     * 数据错误校验
     * @param sheet sheet
     * @param row 行
     * @param startTitleNum 开始标题的索引
     * @param endTitleNum 结束标题的索引
     * @param errMsg 错误信息
     */
    private void recordDataErrorInfo(XSSFSheet sheet, XSSFRow row, int startTitleNum, int endTitleNum, String errMsg) {
        XSSFSheet errBookSheet = getErrBookSheet(sheet);
        // Cell 1 of the last row already written to this sheet's error copy decides whether the
        // title rows from startTitleNum + 1 to endTitleNum are written again before the new error
        // row.
        int lastRowNum = errBookSheet.getLastRowNum();
        XSSFRow lastRow = errBookSheet.getRow(lastRowNum);
        XSSFCell cell = lastRow.getCell(1);
        String cellValue = getCellValue(cell, 1);
        //如果为空表示errbook中的sheet没有被创建，给它加一行标题。
        //如果已经被创建并加了标题，再加一行标题的行索引+1小于数据的行，就在那一行到数据行的上一行加一行标题
        //例子：标题加在了第2行，错误在第4行，如果再加一个错误，此时标题+1是第3行，数据行可以再加标题
        if (StringUtils.isEmpty(cellValue)
            || ResManager.loadKDString("错误行", "BgApplyBillDataImportPlugin_18", "epm-eb-formplugin").equals(cellValue)
            ||Integer.parseInt(cellValue.substring(1, cellValue.length() - 1)) < endTitleNum) {
                addTitleRows(row.getSheet(), startTitleNum + 1, endTitleNum);
        }
        recordErrorInfo(sheet, row, errMsg);
    }

    /**
     * 获取模板所属的单据编号
     * @return 单据编号
     */
    private String getBillNumber() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String billNo = (String) formShowParameter.getCustomParam("billNo");
        // An empty billNo parameter is turned into null before it is passed to the export.
        if(StringUtils.isEmpty(billNo)){
            billNo = null;
        }
        return billNo;
    }

    /**
     * 获取所有选择的模板
     *
     * @return
     */
    private List<Long> getTemplates() {
        Map<String, Long> entryTemplateInfo = getEntryTemplateInfo();
        // Only the template ids are needed here; the map keys are not used.
        return new ArrayList<>(entryTemplateInfo.values());
    }

    private Map<String, Long> getEntryTemplateInfo() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The templates parameter is a serialized map from string to template id; an absent or
        // empty value aborts with a business exception.
        String template = (String) formShowParameter.getCustomParam("templates");
        if(StringUtils.isEmpty(template)){
            throw new KDBizException(ResManager.loadKDString("获取模板信息失败。",
                    "BgApplyBillDataImportPlugin_26", "epm-eb-formplugin"));
        }
        return (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(template);
    }

    private Map<Long, List<String>> getEnableCols(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // colConfig is a serialized map from template id to enabled column keys and is used only
        // for the template download; a missing value throws.
        String colConfig = (String) formShowParameter.getCustomParam("colConfig");
        if(StringUtils.isEmpty(colConfig)){
            throw new KDBizException(ResManager.loadKDString("获取模板列配置失败。",
                    "BgApplyBillDataImportPlugin_25", "epm-eb-formplugin"));
        }
        return (Map<Long, List<String>>) ObjectSerialUtil.deSerializedBytes(colConfig);
    }
}
