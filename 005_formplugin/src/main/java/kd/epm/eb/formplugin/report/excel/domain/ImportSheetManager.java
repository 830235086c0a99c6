/*
 * Imports one sheet of an uploaded workbook into a budget report. execute runs beforeImport,
 * doImport and afterImport in that order. beforeImport checks the sheet's marker and template
 * code, the single or batch context, report status and page members, then builds the report
 * plugin, its spread manager and the locked-cell map. doImport marks report processes as
 * temp-saved and writes the sheet's values into the in-memory spread: per data area with float
 * rows for fixed templates, in one pass for dynamic ones. It then clears cells that are locked,
 * lack permission or fail type checks, and saves. Problems go to the shared error manager keyed by
 * workbook index and sheet name, and later steps stop once the sheet has an error.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.task.util.DateCheckUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import kd.epm.eb.formplugin.report.excel.entity.ReportImportDataFloatArea;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.formplugin.reportscheme.helper.EntityDimPermHelper;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.NoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RealNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixDataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixMetricCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixRollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.RealFixNoLeafCellLockController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.AutoFloatHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * sheet页维度的导入入口
 */
public class ImportSheetManager {

    private static final Log log = LogFactory.getLog(ImportSheetManager.class);

    /**
     * Shared import context. It supplies the model, the current entity, version, data type and
     * period ids, the form view, the progress task and the error manager. The two-argument
     * constructor leaves it null, so on such an instance only the cell-reading getters can be
     * used.
     */
    private ImportBaseManager importBaseManager;

    /**
     * Built by initImportReportDataModel from the stored template. initReportPlugin then replaces
     * it with the copy that carries the sheet's default page members, so later steps see the
     * replaced model.
     */
    private ITemplateModel currentTemplateModel;
    /**
     * Report processing plugin created by initReportPlugin. It is a fixed-template or
     * dynamic-template variant depending on the template type, and it owns the spread container,
     * the spread manager and the final save.
     */
    private AbstractReportPlugin abstractReportPlugin;
    /**
     * Taken from the plugin after initSpreadManager. It stays null when plugin creation failed
     * with a business exception, and beforeImport treats that as a failed sheet.
     */
    private IEbSpreadManager currentEbSpreadManager;

    //页面维度的成员
    private Map<String, String> pageDimMemberMap;
    //当前报表的组织id
    private Long currentEntityId;

    /**
     * Passed only to the error manager in afterImport, where it names the workbook the sheet's
     * errors are written back to.
     */
    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Name of the sheet. Together with the workbook index it is the key for every sheet-level and
     * cell-level error recorded here.
     */
    private String sheetName;
    /**
     * Raw sheet cells by row and column. Row 0 is the header, with the marker in column 0, the
     * template code in column 1 and the data unit in column 3. Page members are in column 2 from
     * row 1 on. Column 0 of later rows can hold area position markers separated by semicolons.
     */
    private List<List<ImportCell>> tableData;
    /**
     * Placeholder texts that count as "no value". Float member parsing, updateFixValue and
     * updateDynamicSpreadManager skip cells that hold exactly one of them (trimmed when values are
     * written), so such cells neither change nor clear data.
     */
    private static final Set<String> specialCharacters = Sets.newHashSet("--", "-", "/", "\u2014\u2014");

    /**
     * Locked cells per lock controller, as spread row mapped to the set of locked spread columns.
     * initLockCells clears and rebuilds it, and controllers that lock nothing are left out.
     * checkCellIsLock reads every controller except the non-leaf ones, which only
     * checkCellIsNoLeafLock reads.
     */
    private Map<ISpreadLockControl, Map<Integer, Set<Integer>>> lockCellsMap = new HashMap<ISpreadLockControl, Map<Integer, Set<Integer>>>(16);
    /**
     * Once true it is never reset for this sheet. Every value cell then goes through the non-leaf
     * branch of the cell checks, where a non-leaf lock silently clears the value before the
     * ordinary lock check runs.
     */
    private boolean pageAndViewMemIsNoleaf = false;//页面成员或者视图成员是否有非叶子

    /**
     * Returns "" instead of null for an empty table, a row or column past the end, or an empty
     * value. Callers can therefore test with isBlank or equals safely. Example: with 2 rows,
     * getCellValue(5, 0) returns "" rather than throwing.
     */
    public String getCellValue (int rowIndex, int colIndex) {
        if(CollectionUtils.isEmpty(tableData))
            return "";

        if(rowIndex >= tableData.size())
            return "";

        List<ImportCell> colList = tableData.get(rowIndex);
        if(CollectionUtils.isEmpty(colList))
            return "";
        if(colIndex >= colList.size())
            return "";

        ImportCell importCell = colList.get(colIndex);
        String result = importCell.getValue();
        if(StringUtils.isEmpty(result))
            return "";

        return result;
    }

    /**
     * Starts the sheet's entity from the import context. setCurrentReportEntityId may later
     * replace it with the entity named in the template or the sheet's page members.
     */
    public ImportSheetManager(String sheetName, List<List<ImportCell>> tableData, ImportBaseManager importBaseManager) {
        this.sheetName = sheetName;
        this.tableData = tableData;
        this.importBaseManager = importBaseManager;
        this.currentEntityId = importBaseManager.getCurrentEntityId();
    }

    /**
     * Leaves importBaseManager and currentEntityId null, which is enough for reading header cells
     * such as the marker, template code and data unit.
     */
    public ImportSheetManager(String sheetName, List<List<ImportCell>> tableData) {
        this.sheetName = sheetName;
        this.tableData = tableData;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /**
     * 获取首个单元格的值
     * @return 首个单元格的值
     */
    public String getKingdeeStr() {
        // Cell at row 0, column 0. checkTemplateLegal compares it with the expected marker text.
        return getCellValue(0, 0);
    }

    /**
     * 获取模板编码单元格的值
     * @return 模板编码
     */
    public String getTemplateNumber() {
        if(CollectionUtils.isEmpty(tableData))
            return "";
        // Cell at row 0, column 1. queryTemplateObj uses it to find the template, and single
        // import compares it with the open report's template code.
        return getCellValue(0, 1);
    }

    /**
     * 获取数据单位单元格的值
     * @return 数据单位
     */
    public String getDataUnit() {
        if(CollectionUtils.isEmpty(tableData))
            return "";
        // Cell at row 0, column 3. Single and batch import compare it with the expected data unit
        // and reject the sheet when they differ.
        return getCellValue(0, 3);
    }

    /**
     * 根据Excel获取指定的模板
     * @return 指定的模板
     */
    private DynamicObject queryTemplateObj() {
        // Looks up the template by model id and the sheet's template code through the cached
        // loader, and returns null when none matches. It runs twice per sheet: once to validate
        // and once to build the template model.
        QFilter filter = new QFilter("model", "=", importBaseManager.getModelId());
        //通过模板编码找到对应的模板对象
        filter.and("number", "=", getTemplateNumber());
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,isrelation,dimrelationinfo,dimrelationinfo2,data,isreadonly, varbaseforeb";
        return BusinessDataServiceHelper.loadSingleFromCache("eb_templateentity", selectFields, filter.toArray());
    }

    /**
     * 1.A1是否Kingdee开头 <br>
     * 2.Kingdee标识是否与"导出模板不含页面维"参数一致 <br>
     * 3.是否根据导入模板找到对应的模板 <br>
     * 4.模板是否可编辑 <br>
     *
     * @return 模板是否合法
     */
    private boolean checkTemplateLegal() {
        //A1单元格为空或者非Kingdee字符串开头
        if (StringUtils.isEmpty(getKingdeeStr()) || (getKingdeeStr() != null && !getKingdeeStr().startsWith("Kingdee"))) {
            //非法的导入模板
            String errorInfo = ResManager.loadKDString("非法的导入模板", "BgmReportImportDataPlugin_08",
                    "epm-eb-formplugin", new Object[0]);
            // The error is keyed by workbook index and sheet name. beforeImport,
            // updateFloatAreaMember, updateFixValue and the per-area loop all test
            // hasSheetErrorInfo with the same key, so any error here stops further work on this
            // sheet.
            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return false;
        } else {
            //当前导入的数据是否含有页面维
            Boolean nopagemumber = CommonUtils.getParamSetting(importBaseManager.getModelId(), Arrays.asList(20L, 23L), "nopagemumber", () -> false);
            // The expected marker depends on the model's nopagemumber setting. When it is on, the
            // marker must carry the _1 suffix. A mismatch in either direction is rejected, because
            // the page-member rows are laid out differently in the two cases.
            String flagKey = nopagemumber ? "Kingdee_1" : "Kingdee";
            //首页kingdee标识与参数中的不匹配
            if (!StringUtils.equals(flagKey, getKingdeeStr())) {
                String errorInfo = ResManager.loadKDString("导入模板格式与当前\"导出模板不含页面维\"参数关系不一致。", "BgmReportImportDataPlugin_59", "epm-eb-formplugin", new Object[0]);
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return false;
            }
        }

        //通过模板编码获取到数据库中对应的模板对象
        DynamicObject templateDynamicObject = queryTemplateObj();

        //模板为空，error
        if (templateDynamicObject == null) {
            String errorInfo = ResManager.loadKDString("导入模板中B2单元格的模板编码对应的模板不存在", "BgmReportImportDataPlugin_09",
                    "epm-eb-formplugin", new Object[0]);
            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return false;
        }
        // A template flagged read-only is rejected outright, before any model or plugin is built.
        boolean isreadonly = templateDynamicObject.getBoolean("isreadonly");
        //isreadonly == true，模板不可编辑不可导入
        if (isreadonly) {
            String errorInfo = ResManager.loadKDString("当前模板是只读模板，不允许导入数据。",
                    "BgmReportImportDataPlugin_54",
                    "epm-eb-formplugin", new Object[0]);
            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return false;
        }
        // Reached only after all four checks pass. The log records the template code and the
        // import data type used.
        log.info("beforeImport templateNumber:" + templateDynamicObject.getString("number")
                + ";importType:" + importBaseManager.getImportDataTypeEnum().getDesc());
        return true;
    }

    /**
     * Builds the template model with the form's page cache and the current entity view. When the
     * current report has a data unit, it overrides the template's own unit, which checkBatchImport
     * then compares with the sheet. If the template cannot be loaded, it returns early and leaves
     * the model and page map unset.
     */
    private void initImportReportDataModel() {
        DynamicObject templateDynamicObject = queryTemplateObj();
        if (templateDynamicObject == null) {
            return;
        }
        POIExportCommand poiExportCommand = new POIExportCommand();
        IFormView iFormView = importBaseManager.getFormView();
        currentTemplateModel = poiExportCommand.buildTemplateModel(templateDynamicObject, iFormView.getPageCache(), importBaseManager.getCurrentEntityViewId());
        if (StringUtils.isNotEmpty(importBaseManager.getCurrentDataUnit())) {
            currentTemplateModel.getTemplateBaseInfo().setDataunit(importBaseManager.getCurrentDataUnit());
        }
        // Must run after the model is built, because the sheet rows are read in the order of the
        // model's sorted page dimensions.
        pageDimMemberMap = getPageDimMemberMap(currentTemplateModel);
    }

    /**
     * A KDBizException becomes a sheet error and returns with currentEbSpreadManager still null,
     * which beforeImport checks next. Any other exception is rethrown and aborts the whole import,
     * not just this sheet.
     */
    private void initSpreadManager() {
        try{
            abstractReportPlugin = initReportPlugin(pageDimMemberMap, importBaseManager.getModelCacheHelper());
        }catch(Exception e){
            log.error("import initSpreadManager exception.");
            log.error(e);
            if (e instanceof KDBizException) {
                String errorInfo = e.getMessage();
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return;
            }else{
                throw e;
            }
        }
        currentEbSpreadManager = abstractReportPlugin.getSpreadManager();
    }

    /**
     * 单表导入是否校验通过
     * @return 是否校验通过
     */
    private boolean checkSingleImport() {
        //单表导入我们需要进行下列的校验
        if (importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE) {

            //比较当前报表的模板编码和导入模板中的模板编码是否一致
            String currentTemplateNumber = importBaseManager.getCurrentTemplateNumber();
            // Single import works against one open report, so its template code, data unit, status
            // and page members must all match this sheet.
            String templateNumberFromSheet = getTemplateNumber();
            if (!StringUtils.equals(currentTemplateNumber, templateNumberFromSheet)) {
                String errorInfo = ResManager.loadKDString("导入模板的预算模板编码与当前报表不一致，请检查。", "BgmReportImportDataPlugin_10",
                        "epm-eb-formplugin", new Object[0]);
                // These first three checks use addErrorInfo rather than the sheet-scoped variant,
                // so they do not mark the sheet as failed in hasSheetErrorInfo. The false return
                // alone stops beforeImport.
                importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                return false;
            }

            //比较当前报表的数据单位和导入模板中的数据单位是否一致
            String currentDataUnit = importBaseManager.getCurrentDataUnit();
            String dataUnitFromSheet = getDataUnit();
            // Both units are compared as strings, and an empty sheet unit gets its own message
            // asking for a fresh export. Example: report unit "4" and sheet unit "" gives the
            // empty-unit message, while "3" gives the mismatch message.
            if (!StringUtils.equals(currentDataUnit, dataUnitFromSheet)) {
                String errorInfo = null;
                if (StringUtils.isEmpty(dataUnitFromSheet)) {
                    errorInfo = ResManager.loadResFormat("Excel模板中【%1】单元格设置的单位为空，请重新导出模板。", "BgmReportImportDataPlugin_011",
                            "epm-eb-formplugin", new Object[]{"D1"});
                } else {
                    errorInfo = ResManager.loadResFormat("Excel模板中【%1】单元格设置的单位与报表的单位不一致，请检查。", "BgmReportImportDataPlugin_010",
                            "epm-eb-formplugin", new Object[]{"D1"});
                }
                importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                return false;
            }

            //判断当前报表是否已经提交或完成
            if (checkCurrentRptStatus(importBaseManager.getCurrentReportProcessId())) {
                String errorInfo = ResManager.loadKDString("当前报表已经提交，不允许导入。", "BgmReportImportDataPlugin_11", "epm-eb-formplugin", new Object[0]);
                importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                return false;
            }

            // The open report passes its page members as a base64-serialized map in the form
            // parameter defaultPageDimMap. Without it, the page-member comparison below is
            // skipped.
            Map<String, String> pageDimMemberMapFromSingle = null;

            FormShowParameter formShowParameter =importBaseManager.getFormView().getFormShowParameter();
            Object defaultPageDimMap = formShowParameter.getCustomParam("defaultPageDimMap");
            if (defaultPageDimMap != null) {
                pageDimMemberMapFromSingle = SerializationUtils.deSerializeFromBase64(defaultPageDimMap.toString());
            }
            if (pageDimMemberMapFromSingle != null) {
                Boolean nopagenumber = CommonUtils.getParamSetting(importBaseManager.getModelId(), Arrays.asList(20L, 23L), "nopagemumber", () -> false);
                // The dimension sets must be identical. For the message, the template's keys are
                // removed from the form's key set, a view of the local map, leaving the dimensions
                // the report has and the template lacks.
                if (pageDimMemberMapFromSingle.size() != pageDimMemberMap.size() || !pageDimMemberMapFromSingle.keySet().equals(pageDimMemberMap.keySet())) {
                    Set<String> keySet = pageDimMemberMapFromSingle.keySet();
                    keySet.removeAll(pageDimMemberMap.keySet());
                    String errorInfo = ResManager.loadResFormat("导入模板中的页面维数量与当前报表不一致，差异维度【%1】，请检查", "BgmReportImportDataPlugin_60", "epm-eb-formplugin", new Object[]{String.join(",", keySet)});
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                    return false;
                }

                for (Map.Entry<String, String> entry : pageDimMemberMap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    //不导出页面维时，组织、版本、数据类型不去判断是否一致
                    String s = pageDimMemberMapFromSingle.get(key);
                    if (nopagenumber && StringUtils.equalsAny(key, SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber()))
                        continue;

                    // Values are compared as plain strings, so two nulls count as equal. The
                    // dimension's display name is used in the message when the dimension is known
                    // to the model cache.
                    if (!StringUtils.equals(s, value)) {
                        //预算模板中的页面维跟当前报表的页面维不一致需要报错提示给用户
                        Dimension dimension = importBaseManager.getModelCacheHelper().getDimension(key);
                        String errorInfo = ResManager.loadResFormat("导入模板中的页面维【%1】与当前报表不一致，请检查", "BgmReportImportDataPlugin_21",
                                "epm-eb-formplugin", new Object[]{dimension == null ? key : dimension.getName()});
                        importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 批量导入是否校验通过
     */
    private boolean checkBatchImport() {
        // These ids are read before the batch-only branch. The template id and data unit come from
        // currentTemplateModel, so this check must run after initImportReportDataModel.
        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();
        Long schemeId = importBaseManager.getSchemeId();
        Long schemeBizRange = importBaseManager.getSchemeBizRange();
        Long modelId = importBaseManager.getModelId();
        Long currentDataTypeId = importBaseManager.getCurrentDataTypeId();
        Long currentVersionId = importBaseManager.getCurrentVersionId();
        Long currentPeriodId = importBaseManager.getCurrentPeriodId();
        Long currentTemplateId = currentTemplateModel.getTemplateBaseInfo().getId();
        String currentDataUnit = currentTemplateModel.getTemplateBaseInfo().getDataunit();
        String processType = importBaseManager.getProcessType();
        if (importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_BATCH) {
            //比较模板的数据单位和导入模板中的数据单位是否一致
            String dataUnitFromSheet = getDataUnit();
            // The template's data unit may already have been overwritten by the current report's
            // unit in initImportReportDataModel. In that case the sheet is effectively compared
            // with the report unit.
            if (!StringUtils.equals(currentDataUnit, dataUnitFromSheet)) {
                String errorInfo = null;
                if (StringUtils.isEmpty(dataUnitFromSheet)) {
                    errorInfo = ResManager.loadResFormat("Excel模板中【%1】单元格设置的单位为空，请重新导出模板。", "BgmReportImportDataPlugin_011",
                            "epm-eb-formplugin", new Object[]{"D2"});
                } else {
                    errorInfo = ResManager.loadResFormat("Excel模板中【%1】单元格设置的单位与报表的单位不一致，请检查。", "BgmReportImportDataPlugin_010",
                            "epm-eb-formplugin", new Object[]{"D2"});
                }
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return false;
            }

            // Report-type processes are checked against the report scheme. Any other process type
            // is checked against the task, after first rejecting a task that has been closed for
            // this entity and template.
            if (StringUtils.equals(processType, ProcessTypeEnum.REPORT.getNumber())) {
                return checkReportProcessPermByScheme(modelId, schemeId, schemeBizRange, currentEntityViewId, currentPeriodId, currentDataTypeId, currentVersionId, currentTemplateId);
            } else {
                //任务状态是否已经被禁用
                if (BgTaskExecuteHelper.importDataTaskIsClosed(currentEntityId, currentTemplateId)) {
                    //任务已被禁用，不允许导入数据。
                    String errorInfo = ResManager.loadKDString("任务已被禁用，不允许导入数据。", "BgmReportImportDataTask_004",
                            "epm-eb-formplugin", new Object[0]);
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                    return false;
                }
                return checkReportProcessPermByTask();
            }
        }
        return true;
    }

    private boolean checkReportProcessPermByTask() {
        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();
        // Resolves the entity picked in the left tree within the current entity view. If it cannot
        // be resolved, the check fails without adding any message.
        Member currentMember = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, currentEntityId);
        if (currentMember == null) {
            return false;
        }
        List<Member> children = importBaseManager.getModelCacheHelper().getChildren(currentMember, true);

        //组织维权限
        EntityDimPermHelper instance = new EntityDimPermHelper();
        // A null permission set means no organization restriction, so the child set is kept whole.
        // Otherwise only children the user has permission on remain.
        Set<Long> hasPermOrgIdSet = instance.getHasPermOrgIdSet(importBaseManager.getModelId(), currentTemplateModel.getTemplateBaseInfo().getBizModel());
        Set<Long> collect = children.stream().map(BaseCache::getId).collect(Collectors.toSet());
        if (hasPermOrgIdSet != null) {
            collect.retainAll(hasPermOrgIdSet);
        }

        // The task list panel is rebuilt from the form parameters for user role, task pack, task
        // and filter cache. An empty task-process list for this template means the selected entity
        // has no task to import into.
        List<Map<String, Object>> maps = new ListPanelDraw(importBaseManager.getModelId()
                , getUserRole()
                , getTaskPack()
                , currentEntityId + ""
                , getTask()
                , getFilterCache()
                , importBaseManager.getFormView()
                , true).hasTaskProcessList(currentTemplateModel.getTemplateBaseInfo().getId());
        if(maps==null ||maps.isEmpty()){
            String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，无法导入数据。", "BgmReportImportDataPlugin_19", "epm-be-formplugin", new Object[0]);
            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return false;
        }else{
            // When the sheet names an entity page member, it must exist and be among the permitted
            // children of the left-tree entity. An imported sheet therefore cannot write to an
            // entity outside that subtree.
            String entityNumberStrInPageDim = pageDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
            if(StringUtils.isNotBlank(entityNumberStrInPageDim)){
                Member pageEntityDimMember = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, entityNumberStrInPageDim);
                if(pageEntityDimMember == null){
                    String errorInfo = ResManager.loadResFormat("页面维组织成员[%1]不存在。", "BgmReportImportDataPlugin_19", "epm-be-formplugin", new Object[]{entityNumberStrInPageDim});
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                    return false;
                }

                if (!collect.contains(pageEntityDimMember.getId())) {
                    String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，无法导入数据。", "BgmReportImportDataPlugin_19", "epm-be-formplugin", new Object[0]);
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkReportProcessPermByScheme(Long modelId, Long schemeId, Long schemeBizRange, Long currentEntityViewId, Long currentPeriodId, Long currentDataTypeId, Long currentVersionId, Long currentTemplateId) {

        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
        // Entity ids the scheme allows for the current user. A copy is handed to the template
        // lookup, which also fills templateQuoteEntityMap (a map this method does not read
        // afterwards).
        Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(importBaseManager.getModelId(), schemeId, schemeBizRange, currentEntityViewId);
        Set<Long> temp = new HashSet(16);
        temp.addAll(entityTreeIdSet);
        Long schemeAssignId = importBaseManager.getSchemeAssignId();
        Map<Long, Set<Long>> templateQuoteEntityMap = new HashMap<Long, Set<Long>>(16);
        Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(importBaseManager.getModelId(), schemeId, schemeAssignId, currentEntityViewId, temp, templateQuoteEntityMap);

        // Either set being empty means the user has no report to prepare under this scheme.
        if (CollectionUtils.isEmpty(entityTreeIdSet) || CollectionUtils.isEmpty(templateTreeIdSet)) {
            String errorInfo = ResManager.loadKDString("当前用户没有可编制的报表，无法导入数据。", "BgmReportImportDataTask_007",
                    "epm-be-formplugin", new Object[0]);
            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return false;
        }

        // A left-tree entity missing from the cache skips the remaining scheme checks and passes.
        Member leftTreeEntityMember = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, currentEntityId);
        if (leftTreeEntityMember == null) {
            return true;
        }

        //组织维权限
        EntityDimPermHelper instance = new EntityDimPermHelper();
        Set<Long> hasPermOrgIdSet = instance.getHasPermOrgIdSet(importBaseManager.getModelId(), currentTemplateModel.getTemplateBaseInfo().getBizModel());

        Set<Long> hasPermEntityIds = new HashSet<Long>(16);
        Set<Long> hasPermEntityIdsOnlyFilterDimPerm = new HashSet<Long>(16);
        // Walks the whole range under the left-tree entity and splits it into two sets. One holds
        // members in the scheme's entity tree, used to find report processes. The other holds
        // members allowed by organization permission only, used to test the sheet's page entity.
        List<Member> allRangeMembers = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, leftTreeEntityMember.getNumber(), RangeEnum.ALL.getIndex());
        for (Member allRangeMember : allRangeMembers) {
            if (entityTreeIdSet.contains(allRangeMember.getId())) {
                hasPermEntityIds.add(allRangeMember.getId());
            }
            // A null permission set means no organization restriction, so every member in the
            // range is accepted.
            if (hasPermOrgIdSet == null || (hasPermOrgIdSet != null && hasPermOrgIdSet.contains(allRangeMember.getId()))) {
                hasPermEntityIdsOnlyFilterDimPerm.add(allRangeMember.getId());
            }

        }
        if (CollectionUtils.isEmpty(hasPermEntityIds)) {
            //当前用户选中的左树组织没有可编制的报表，无法导入数据。
            String errorInfo = ResManager.loadKDString("当前用户选中的左树组织没有可编制的报表，无法导入数据。", "BgmReportImportDataTask_008",
                    "epm-be-formplugin", new Object[0]);
            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return false;
        }

        // Looks for report processes of this template, period, data type and version for the
        // permitted entities. None means this template is not being prepared under the chosen
        // entity.
        List<ReportProcess> currentTemplateAllReportProcess = reportPreparationListHelper.getCurrentTemplateAllReportProcess(modelId, currentPeriodId, currentDataTypeId, currentVersionId, importBaseManager.getModelCacheHelper(), currentEntityViewId, schemeId, importBaseManager.getSchemeAssignId(), currentTemplateId, hasPermEntityIds);
        if (CollectionUtils.isEmpty(currentTemplateAllReportProcess)) {
            //当前用户选中的左树组织没有编制当前模板的报表，无法导入数据。
            String errorInfo = ResManager.loadKDString("当前用户选中的左树组织没有编制当前模板的报表，无法导入数据。", "BgmReportImportDataTask_009",
                    "epm-be-formplugin", new Object[0]);
            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return false;
        }

        // The sheet's page entity must exist and lie within the organization-permitted range.
        // Otherwise the sheet targets an entity other than the one chosen in the left tree.
        String entityNumberStrInPageDim = pageDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        if(StringUtils.isNotBlank(entityNumberStrInPageDim)){
            Member pageEntityDimMember = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, entityNumberStrInPageDim);

            if(pageEntityDimMember == null){
                String errorInfo = ResManager.loadResFormat("页面维组织成员[%1]不存在。", "BgmReportImportDataPlugin_19", "epm-be-formplugin", new Object[]{entityNumberStrInPageDim});
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return false;
            }

            if (!hasPermEntityIdsOnlyFilterDimPerm.contains(pageEntityDimMember.getId())) {
                //当前导入模板的组织与左树选择的组织不一致，无法导入数据。
                String errorInfo = ResManager.loadKDString("当前导入模板的组织与左树选择的组织不一致，无法导入数据。", "BgmReportImportDataPlugin_19",
                        "epm-be-formplugin", new Object[0]);
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return false;
            }
        }
        return true;
    }

    /**
     * 判断视图维度的成员是否有非明细
     * @return 是否校验通过
     */
    private boolean checkViewDimension() {

        // Uses the spread manager, so this must run after initSpreadManager. Each viewpoint
        // dimension's member is read from the page view members built by the plugin.
        Map<String, Long> dimensionViews = currentEbSpreadManager.getDimemsionViews();
        Map<String, PageViewDimMember> pageViewDims = currentEbSpreadManager.getPageViewDims();
        List<IViewPointDimensionEntry> viewpointmembentry = currentTemplateModel.getViewpointmembentry();
        for (IViewPointDimensionEntry viewPointDimensionEntry : viewpointmembentry) {
            IDimension dimension = viewPointDimensionEntry.getDimension();
            PageViewDimMember pageViewDimMember = pageViewDims.get(dimension.getNumber());
            Long entityViewId = dimensionViews.get(dimension.getNumber());

            Member member = importBaseManager.getModelCacheHelper().getMember(dimension.getNumber(), entityViewId, pageViewDimMember.getNumber());
            // A member is treated as non-leaf when the cache says so, or when it is an analysis
            // member that the dimension view does not treat as a leaf. Either case sets the
            // sheet-wide non-leaf flag.
            if (!member.isLeaf()
                || (member.isAnalyzeMember() && member.isLeaf() && !DimensionViewServiceHelper.isLeaf(importBaseManager.getModelCacheHelper(), dimensionViews, member.isLeaf(), dimension.getNumber(), pageViewDimMember.getNumber(), null)) ) {
                pageAndViewMemIsNoleaf = true;//页面或视图维非叶子
            }
        }

        // Never rejects the sheet. Its only effect is the pageAndViewMemIsNoleaf flag.
        return true;
    }

    private boolean checkPageDimension() {
        //判断导入模板中页面维是否为空
        if (MapUtils.isEmpty(pageDimMemberMap) && CollectionUtils.isNotEmpty(currentTemplateModel.getPagemembentry())) {
            String errorInfo = ResManager.loadKDString("导入模板中没有填写页面维成员，不允许导入", "BgmReportImportDataPlugin_16",
                    "epm-eb-formplugin", new Object[0]);
            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return false;
        }
        // Members are looked up in the view configured for their dimension on the spread manager.
        // Entity is the exception and uses the import's current entity view.
        Map<String, Long> dimensionViews = currentEbSpreadManager.getDimemsionViews();
        //报表中的版本和数据类型
        Long currentVersionId = importBaseManager.getCurrentVersionId();
        Long currentDataTypeId = importBaseManager.getCurrentDataTypeId();
        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();

        Long entityViewId = importBaseManager.getCurrentEntityViewId();
        for (Map.Entry<String, String> entry : pageDimMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            String memberNum = entry.getValue();
            Dimension dimension = importBaseManager.getModelCacheHelper().getDimension(dimNum);
            //页面维成员不存在，不允许导入
            Member member = importBaseManager.getModelCacheHelper().getMember(dimNum, dimensionViews.get(dimNum), memberNum);

            if(StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimNum)){
                member = importBaseManager.getModelCacheHelper().getMember(dimNum, entityViewId, memberNum);
            }

            // A member that cannot be resolved fails the sheet immediately, and the message names
            // the dimension when the cache knows it.
            if (member == null) {
                String errorInfo = ResManager.loadResFormat("导入模板中的页面维【%1】的维度成员不存在，请检查", "BgmReportImportDataPlugin_24", "epm-eb-formplugin", new Object[]{dimension == null ? dimNum : dimension.getName()});
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return false;
            }

            //维度成员没有编辑权限不能导入
            if(!checkDimPermission(datasetID, dimNum, memberNum)){
                String errorInfo = ResManager.loadResFormat("导入模板中的页面维【%1】的维度成员没有编辑权限，请检查", "BgmReportImportDataPlugin_25", "epm-eb-formplugin", new Object[]{dimension == null ? dimNum : dimension.getName()});
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return false;
            }

            //判断页面维度的成员是否明细
            if(!member.isLeaf()
                || (member.isAnalyzeMember() && member.isLeaf() && !DimensionViewServiceHelper.isLeaf(importBaseManager.getModelCacheHelper(), dimensionViews, member.isLeaf(), dimNum, memberNum, null)) ){
                pageAndViewMemIsNoleaf = true;//页面或视图维非叶子
            }

            //判断数据类型是否一致
            if (SysDimensionEnum.DataType.getNumber().equals(dimNum)) {
                // Data type and version members must equal the ids of the report being imported.
                // Example: a sheet naming a different version than currentVersionId is rejected
                // even if that member exists.
                if (!currentDataTypeId.equals(member.getId())) {
                    String errorInfo = ResManager.loadKDString("导入模板中的数据类型与导入的报表不一致，不允许导入", "BgmReportImportDataPlugin_27", "epm-eb-formplugin", new Object[0]);
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                    return false;
                }
            }
            //判断版本是否一致
            if (SysDimensionEnum.Version.getNumber().equals(dimNum)) {
                if (!currentVersionId.equals(member.getId())) {
                    String errorInfo = ResManager.loadKDString("导入模板中的版本与导入的报表不一致，不允许导入", "BgmReportImportDataPlugin_28", "epm-eb-formplugin", new Object[0]);
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Permission caches keyed by business model id, each built once per sheet instance. Repeated
     * per-cell checks in the same business model reuse one cache.
     */
    private Map<Long, IMemberPermCache> memberPermCacheMap = new HashMap<Long, IMemberPermCache>(16);
    /**
     * Dataset id mapped to business model id, filled on first lookup for each dataset.
     */
    private Map<Long, Long> busModelIdMap = new HashMap<Long, Long>(16);

    /**
     * 校验维度成员的编辑权限
     * @param datasetId 数据集id
     * @param dimNum 维度编码
     * @param memNum 成员编码
     * @return 是否有编辑权限
     */
    protected boolean checkDimPermission(Long datasetId, String dimNum, String memNum){

        // Two-level memo: dataset to business model, then business model to permission cache. Only
        // the first check for a given dataset or business model calls the services.
        Long busModelId = busModelIdMap.computeIfAbsent(datasetId, t->DatasetServiceHelper.getBusModelIdByDataset(datasetId));

        IMemberPermCache memberPermCache = memberPermCacheMap.computeIfAbsent(busModelId, t->MemberPermCacheServiceHelper
            .build(null, importBaseManager.getModelId(), busModelId, null));
        // True only when the member is writable in the business model behind the dataset.
        return memberPermCache.hasWritePerm(dimNum, memNum);
    }

    /**
     * 判断当前sheet页对应的报表是否已经提交或者完成
     *
     * @return 当前sheet页对应的报表是否允许导入
     */
    private boolean checkCurrentSheetReportProcess() {
        Long currentPeriodId = importBaseManager.getCurrentPeriodId();
        Long currentDataTypeId = importBaseManager.getCurrentDataTypeId();
        Long currentVersionId = importBaseManager.getCurrentVersionId();
        Long modelId = importBaseManager.getModelId();
        Long templateId = currentTemplateModel.getTemplateBaseInfo().getId();
        // Looks up the process for this sheet's entity, which setCurrentReportEntityId has already
        // set, rather than the left-tree entity.
        ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(modelId, templateId, currentEntityId, currentPeriodId, currentDataTypeId, currentVersionId);

        // An existing process that is underway (submitted) or completed blocks import. Any other
        // status passes.
        if (reportProcess != null) {
            String status = reportProcess.getStatus();
            if (BgTaskStateEnum.UNDERWAY.getNumber().equals(status)) {
                //当前组织对应的报表已经提交，不允许导入
                String errorInfo = ResManager.loadKDString("当前组织对应的报表已经提交，不允许导入", "BgmReportImportDataPlugin_29",
                        "epm-eb-formplugin", new Object[0]);
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return false;
            } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                //当前组织对应的报表已完成，不允许导入
                String errorInfo = ResManager.loadKDString("当前组织对应的报表已完成，不允许导入", "BgmReportImportDataPlugin_30",
                        "epm-eb-formplugin", new Object[0]);
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return false;
            }
        }else{
            //判断当前组织的上级组织是否已经提交
            Member member = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), importBaseManager.getCurrentEntityViewId(), currentEntityId);
            List<Member> parents = importBaseManager.getModelCacheHelper().getParents(importBaseManager.getCurrentEntityViewId(), member, false);
            Set<Long> parentIds = parents.stream().map(BaseCache::getId).collect(Collectors.toSet());
            List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId, currentPeriodId, currentDataTypeId, currentVersionId, parentIds, Collections.singleton(templateId));
            if(CollectionUtils.isNotEmpty(reportProcessList)){
                for(ReportProcess process:reportProcessList){
                    String status = process.getStatus();
                    if (BgTaskStateEnum.UNDERWAY.getNumber().equals(status)) {
                        //当前组织的上级组织对应的报表已经提交，不允许导入
                        String errorInfo = ResManager.loadKDString("当前组织的上级组织对应的报表已经提交，不允许导入", "BgmReportImportDataPlugin_61",
                                "epm-eb-formplugin", new Object[0]);
                        importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                        return false;
                    } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                        //当前组织的上级组织对应的报表已完成，不允许导入
                        String errorInfo = ResManager.loadKDString("当前组织的上级组织对应的报表已完成，不允许导入", "BgmReportImportDataPlugin_62",
                                "epm-eb-formplugin", new Object[0]);
                        importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                        return false;
                    }
                }
                // Parent processes exist but none is submitted or completed, so import may go on.
                return true;
            }
        }
        return true;
    }

    /**
     * 导入前的校验和初始化
     * @return 是否可以导入
     */
    private boolean beforeImport() {

        // A sheet that already failed earlier, under the same workbook index and sheet name, is
        // not checked again.
        if (importBaseManager.getImportErrorManager().hasSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), this.sheetName)) {
            //当前sheet页已经出错了，不需要做后续的校验工作了
            return false;
        }
        // Header checks come first, because the template code they validate is needed to build the
        // model.
        boolean passLegal = checkTemplateLegal();

        if (!passLegal) return false;

        // Must precede the single and batch checks, which read pageDimMemberMap and
        // currentTemplateModel.
        initImportReportDataModel();
        boolean passSingleCheck = checkSingleImport();

        if (!passSingleCheck) return false;

        // Batch checks use currentEntityId before setCurrentReportEntityId runs, so they see the
        // entity the import started with.
        boolean passBatchCheck = checkBatchImport();

        if (!passBatchCheck) return false;

        //初始化实体id
        setCurrentReportEntityId();

        // The report status check comes after the entity is reset from the sheet, so it tests the
        // report the data will really go to.
        boolean passCheckReportProcess = checkCurrentSheetReportProcess();
        if (!passCheckReportProcess) return false;

        // The plugin is created only after every permission and status check has passed, since
        // building it loads template data.
        initSpreadManager();
        if (currentEbSpreadManager == null) return false;

        // Page checks need the spread manager's dimension views, so they follow plugin creation.
        boolean passPageDimensionCheck = checkPageDimension();
        if (!passPageDimensionCheck) return false;

        boolean passViewDimensionCheck = checkViewDimension();
        if (!passViewDimensionCheck) return false;

        // Lock cells are computed last, on the fully built spread, and updateFixSpreadManager
        // recomputes them after inserting float rows.
        boolean passLock = initLockCells();
        if (!passLock) return false;

        return true;
    }

    private boolean initLockCells() {
        // Clearing first lets updateFixSpreadManager call this again after float rows shift the
        // layout.
        lockCellsMap.clear();
        List<ISpreadLockControl> spreadLockControls = new ArrayList<>(16);
        // Dimension-relation and adjust-decompose locks apply to both template kinds. The rest are
        // added per kind below.
        spreadLockControls.add(new DimRelationLockController(importBaseManager.getFormView()));
        spreadLockControls.add(new AdjustDecomposeCellLockController(importBaseManager.getFormView()));
        String lockTableErrorInfo = ResManager.loadKDString("当前报表已被锁定，不允许导入数据。",
            "ImportSheetManager_01", "epm-eb-formplugin", new Object[0]);
        // Dynamic templates use the plain controllers and context. Fixed templates use the fix
        // variants and controlfix.
        if(currentTemplateModel instanceof DefaultTemplateModel) {
            spreadLockControls.add(new RealNoLeafCellLockController());
            spreadLockControls.add(new RollCellLockController());
            spreadLockControls.add(new DataLockCellLockController());
            spreadLockControls.add(new ActualChangesLeafCellLockController());
            spreadLockControls.add(new NoLeafCellLockController());

            for(ISpreadLockControl spreadLockControl : spreadLockControls){
                // Each controller gets a fresh context with the import flag set, so no controller
                // sees another's lock cells or stop flag.
                SpreadLockContext spreadLockContext = new SpreadLockContext(this.currentEbSpreadManager, this.currentTemplateModel);
                spreadLockContext.setImportData(true);
                spreadLockControl.control(spreadLockContext);
                // A stop flag means the whole report is locked. The sheet fails with a single
                // message instead of per-cell errors.
                if(spreadLockContext.isStopcommand()){
                    log.info("lock table control:" + spreadLockControl.getClass().getSimpleName());
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), lockTableErrorInfo, sheetName);
                    return false;
                }

                // Dynamic controllers report locked cells directly as a row-to-columns map, kept
                // only when not empty.
                Map<Integer, Set<Integer>> lockCells = spreadLockContext.getLockCells();
                if(lockCells != null && lockCells.size()>0){
                    lockCellsMap.put(spreadLockControl, lockCells);
                }
            }
        }else{
            spreadLockControls.add(new FixMetricCellLockController());
            spreadLockControls.add(new RealFixNoLeafCellLockController());
            spreadLockControls.add(new FixActualChangesLeafCellLockController());
            spreadLockControls.add(new FixDataLockCellLockController());
            spreadLockControls.add(new FixRollCellLockController());
            spreadLockControls.add(new FixNoLeafCellLockController());

            for(ISpreadLockControl spreadLockControl : spreadLockControls){
                // As in the dynamic branch, each fix controller runs on a fresh context with the
                // import flag set.
                FixSpreadLockContext fixSpreadLockContext = new FixSpreadLockContext(this.currentEbSpreadManager, this.currentTemplateModel);
                fixSpreadLockContext.setImportData(true);
                spreadLockControl.controlfix(fixSpreadLockContext);
                if(fixSpreadLockContext.isStopcommand()){
                    log.info("lock table control:" + spreadLockControl.getClass().getSimpleName());
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), lockTableErrorInfo, sheetName);
                    return false;
                }
                // Fix controllers report locked areas as style ranges, which are turned into the
                // same row-to-columns map.
                if(CollectionUtils.isNotEmpty(fixSpreadLockContext.getAreasStyles())){

                    Map<Integer, Set<Integer>> lockCellsTemp = new HashMap<>(16);

                    for(AreasStyle areasStyle : fixSpreadLockContext.getAreasStyles()){
                        List<CellArea> range = areasStyle.getRange();
                        if(CollectionUtils.isNotEmpty(range)) {
                            for (CellArea cellArea : range) {
                                int r = cellArea.getR();
                                int rc = cellArea.getRc();
                                int c = cellArea.getC();
                                int cc = cellArea.getCc();
                                // Each range covers rc rows from r and cc columns from c. Example:
                                // r=2, rc=2, c=5, cc=3 locks rows 2 and 3, each with columns {5,
                                // 6, 7}.
                                for(int i=r; i< r+rc; i++){
                                    Set<Integer> integers = lockCellsTemp.computeIfAbsent(i, t -> new HashSet<>(16));
                                    for (int i1 = c; i1 < c + cc; i1++) {
                                        integers.add(i1);
                                    }
                                }
                            }
                        }
                    }
                    if(lockCellsTemp.size() > 0){
                        lockCellsMap.put(spreadLockControl, lockCellsTemp);
                    }
                }
            }
        }
        return true;
    }

    private void setCurrentReportEntityId() {
        // Resolves the report entity for this sheet. An Entity viewpoint member that resolves is
        // used first, and an Entity page member that resolves then overrides it.
        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();
        List<IViewPointDimensionEntry> viewpointmembentry = currentTemplateModel.getViewpointmembentry();
        for (IViewPointDimensionEntry viewPointDimensionEntry : viewpointmembentry) {
            IDimensionMember iDimensionMember = viewPointDimensionEntry.getMember();
            IDimension dimension = viewPointDimensionEntry.getDimension();
            // Only the Entity viewpoint is of interest, and entries without a dimension are
            // skipped.
            if(dimension == null || !StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getNumber())){
                continue;
            }
            Member member = importBaseManager.getModelCacheHelper().getMember(dimension.getNumber(), currentEntityViewId, iDimensionMember.getNumber());
            if(member != null){
                currentEntityId = member.getId();
                break;
            }
        }

        // Page members come from the sheet, or from context when the Entity row is not exported,
        // so they decide the final entity.
        for (Map.Entry<String, String> entry : pageDimMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            String memberNum = entry.getValue();
            if(!StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimNum)){
                continue;
            }
            Member member = importBaseManager.getModelCacheHelper().getMember(dimNum, currentEntityViewId, memberNum);
            if(member != null){
                currentEntityId = member.getId();
            }
            // Only the first Entity entry is considered. If it does not resolve, the value from
            // the viewpoint or the constructor stays.
            break;
        }
    }

    /**
     * Reads the task pack from the form's custom parameters and returns "" when it is absent. The
     * next three getters do the same for task, filter cache and user role, all for the task list
     * panel.
     */
    private String getTaskPack(){
        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
        Object CURRENT_TASKP = formShowParameter.getCustomParam("current_taskp");
        return CURRENT_TASKP == null?"":CURRENT_TASKP+"";
    }

    private String getTask() {
        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
        Object CURRENT_TASKP = formShowParameter.getCustomParam("current_task");
        return CURRENT_TASKP == null?"":CURRENT_TASKP+"";
    }

    private String getFilterCache() {
        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
        Object CURRENT_TASKP = formShowParameter.getCustomParam("filterCache");
        return CURRENT_TASKP == null?"":CURRENT_TASKP+"";
    }

    private String getUserRole(){
        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
        Object CURRENT_TASKP = formShowParameter.getCustomParam("userRole");
        return CURRENT_TASKP == null?"":CURRENT_TASKP+"";
    }

    /**
     * 初始化报表报表插件
     *
     * @param pageDimMemberMap 页面维成员
     * @return 初始化后的报表插件
     */
    private AbstractReportPlugin initReportPlugin(Map<String, String> pageDimMemberMap, IModelCacheHelper modelCacheHelper) {
        // The template type decides which plugin subclass is built. Fixed templates later go
        // through updateFixSpreadManager, which casts the plugin to the fixed variant.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(currentTemplateModel.getTemplateBaseInfo().getTemplatetype()));//是否固定模板
        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();
        POISpreadContainer poiSpreadContainer = new POISpreadContainer();
        // The in-memory container is marked for rebuild so the template is laid out again, with no
        // browser spread behind it.
        poiSpreadContainer.setHasRebuild(true);//模板需要重新设置
        AbstractReportPlugin abstractReportPlugin = isFixReport ? new POIFixReportProcess(poiSpreadContainer, "",null,false): new POIDynamicReportProcess(poiSpreadContainer, "", false);
        abstractReportPlugin.setView(importBaseManager.getFormView());
        abstractReportPlugin.initialize();
        abstractReportPlugin.setTaskProcessId(importBaseManager.getTaskProcessId());
        // When the context carries no report process id, it is looked up by model, template,
        // entity, period, data type and version. It stays empty when none exists.
        Long reportProcessId = importBaseManager.getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(reportProcessId)) {
            Long currentPeriodId = importBaseManager.getCurrentPeriodId();
            Long currentDataTypeId = importBaseManager.getCurrentDataTypeId();
            Long currentVersionId = importBaseManager.getCurrentVersionId();
            Long templateId = currentTemplateModel.getTemplateBaseInfo().getId();
            // This local name shadows the field. The process lookup uses the context's entity, not
            // the entity setCurrentReportEntityId may have chosen from the sheet.
            Long currentEntityId = importBaseManager.getCurrentEntityId();

            ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(importBaseManager.getModelId(), templateId, currentEntityId, currentPeriodId, currentDataTypeId, currentVersionId);
            if (reportProcess != null) {
                reportProcessId = reportProcess.getId();
            }
        }
        // Entity number, view and long number are passed to the plugin only when the entity
        // resolves in the current view.
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, importBaseManager.getCurrentEntityId());
        if (orgMember != null) {
            abstractReportPlugin.setCurrentEntityNumber(orgMember.getNumber());
            abstractReportPlugin.setCurrentEntityViewId(IDUtils.toString(currentEntityViewId));
            abstractReportPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
        }
        abstractReportPlugin.setProcessId(reportProcessId);
        abstractReportPlugin.setProcessType(importBaseManager.getProcessType());
        //设置默认的页面维成员
        currentTemplateModel = new POIExportCommand(importBaseManager.getFormView()).setDefaultPageDimMapToTemplateModel(pageDimMemberMap, currentTemplateModel, modelCacheHelper);
        abstractReportPlugin.setTemplateModel(this.currentTemplateModel);
        abstractReportPlugin.setDefaultDimMember(ReportExportHelper.getInstance().getDefaultDimMemberIdMap(pageDimMemberMap, modelCacheHelper, this.currentTemplateModel));

        // The serialized template base info is put into the page cache under bgtemplate_info for
        // the plugin to read.
        importBaseManager.getFormView().getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(currentTemplateModel.getTemplateBaseInfo()));
        // Both plugin kinds get the import flag before afterCreateNewData builds their data.
        if(!isFixReport){
            ((POIDynamicReportProcess)abstractReportPlugin).setImportData(true);//导入数据时候，设置这个参数
        }else{
            ((POIFixReportProcess)abstractReportPlugin).setImportData(true);//导入数据时候，设置这个参数
        }
        // Builds the spread data with the template model and default members set above. The spread
        // manager read in initSpreadManager comes from this step.
        abstractReportPlugin.afterCreateNewData(null);
        return abstractReportPlugin;
    }

    /**
     * 获取页面维度在模板中的位置，得到页面维成员的取值
     *
     * @param templateModel 模板模型
     * @return 页面维维度和对应的成员取值
     */
    private Map<String, String> getPageDimMemberMap(ITemplateModel templateModel) {
        // Insertion order follows the sorted page dimensions, which is the order of their rows in
        // the sheet.
        Map<String, String> pageDimMemberMap = new LinkedHashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        List<IPageDimensionEntry> iPageDimensionEntries = ReportExportHelper.getInstance().sortPageDimList(pagemembentry);
        // 获取"导出模板不含页面维"参数
        Boolean nopagenumber = CommonUtils.getParamSetting(templateModel.getModelId(), Arrays.asList(20L, 23L), "nopagemumber", () -> false);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());

        // Counts skipped Entity, Version and DataType rows so later sheet reads move up. Example
        // with the setting on and dimensions [Entity, A, Version, B]: Entity is skipped (count 1),
        // A reads row 1, Version is skipped (count 2), B reads row 2.
        int notExportPageMumberCount = 0;//当前页面维度是不导出页面维的时候，需要处理同步维度的位置的平移

        if (CollectionUtils.isNotEmpty(iPageDimensionEntries)) {
            for (int i = 0; i < iPageDimensionEntries.size(); i++) {
                IPageDimensionEntry pageDimensionEntry = iPageDimensionEntries.get(i);
                IDimension dimension = pageDimensionEntry.getDimension();
                String dimensionNumber = dimension.getNumber();
                String memberNum = getPageDimMemberFromSheet(i - notExportPageMumberCount);
                // With the setting on, these three dimensions are never read from the sheet. The
                // value read for them is dropped and taken from context below.
                if (nopagenumber && StringUtils.equalsAny(dimensionNumber, SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber())) {
                    notExportPageMumberCount = notExportPageMumberCount + 1;
                    memberNum = null;
                }

                if (StringUtils.isBlank(memberNum)) {
                    if (nopagenumber && StringUtils.equalsAny(dimensionNumber, SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber())) {//不导出页面维
                        // For single import, members the open report passed in defaultPageDimMap
                        // take precedence over the context ids.
                        Map<String, String> pageDimMemberMapFromSingle = null;
                        if(importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE) {
                            FormShowParameter formShowParameter =importBaseManager.getFormView().getFormShowParameter();
                            Object defaultPageDimMap = formShowParameter.getCustomParam("defaultPageDimMap");
                            if (defaultPageDimMap != null) {
                                pageDimMemberMapFromSingle = SerializationUtils.deSerializeFromBase64(defaultPageDimMap.toString());
                            }
                        }
                        // The switch matches the literal dimension codes, so only these three are
                        // filled. Any member that fails to resolve is stored as a null value under
                        // its key.
                        switch (dimensionNumber) {
                            case "Entity":
                                // Entity is looked up by id in the current entity view. Version
                                // and DataType are looked up without a view.
                                Member member = modelCacheHelper.getMember(dimensionNumber, importBaseManager.getCurrentEntityViewId(), importBaseManager.getCurrentEntityId());
                                if (pageDimMemberMapFromSingle != null && pageDimMemberMapFromSingle.containsKey(dimensionNumber)) {
                                    member = modelCacheHelper.getMember(dimensionNumber, importBaseManager.getCurrentEntityViewId(), pageDimMemberMapFromSingle.get(dimensionNumber));
                                }
                                if (member != null) {
                                    pageDimMemberMap.put(dimensionNumber, member.getNumber());
                                } else {
                                    pageDimMemberMap.put(dimensionNumber, null);
                                }
                                break;
                            case "Version":
                                Member version = modelCacheHelper.getMember(dimensionNumber, importBaseManager.getCurrentVersionId());
                                if (pageDimMemberMapFromSingle != null && pageDimMemberMapFromSingle.containsKey(dimensionNumber)) {
                                    version = modelCacheHelper.getMember(dimensionNumber, pageDimMemberMapFromSingle.get(dimensionNumber));
                                }
                                if (version != null) {
                                    pageDimMemberMap.put(dimensionNumber, version.getNumber());
                                } else {
                                    pageDimMemberMap.put(dimensionNumber, null);
                                }
                                break;
                            case "DataType":
                                Member dataType = modelCacheHelper.getMember(dimensionNumber, importBaseManager.getCurrentDataTypeId());
                                if (pageDimMemberMapFromSingle != null && pageDimMemberMapFromSingle.containsKey(dimensionNumber)) {
                                    dataType = modelCacheHelper.getMember(dimensionNumber, pageDimMemberMapFromSingle.get(dimensionNumber));
                                }
                                if (dataType != null) {
                                    pageDimMemberMap.put(dimensionNumber, dataType.getNumber());
                                } else {
                                    pageDimMemberMap.put(dimensionNumber, null);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Blank cells for other dimensions still get a key with a null value, so
                        // checkPageDimension reports the member as missing.
                        pageDimMemberMap.put(dimensionNumber, null);
                    }

                } else {
                    // Sheet values are kept as written. Whether they exist is checked later, in
                    // checkPageDimension.
                    pageDimMemberMap.put(dimensionNumber, memberNum);
                }
            }
        }
        return pageDimMemberMap;
    }

    /**
     * 获取页面维的成员取值
     *
     * @param rowIndex 行索引
     * @return 页面维对应的成员取值
     */
    private String getPageDimMemberFromSheet(int rowIndex) {
        // Page rows start below the header. Member i sits at row i + 1, column 2.
        return getCellValue(rowIndex + 1, 2);
    }

    /**
     * @param currentRptId 报表id
     * @return 报表是否已经提交或者完成
     */
    private boolean checkCurrentRptStatus(Long currentRptId) {
        // No process row, or an empty id, counts as not submitted.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "status", new QFilter[]{new QFilter("id", "=", currentRptId)});
        if (dynamicObject == null) {
            return false;
        }
        String status = dynamicObject.getString("status");
        // Both submitted (underway) and completed reports block single import.
        return BgTaskStateEnum.COMPLETED.getNumber().equals(status) || BgTaskStateEnum.UNDERWAY.getNumber().equals(status);
    }

    /**
     * @return 电子表格的Key
     */
    private String getSpreadKey() {
        // The same key is used for both fixed and dynamic actions.
        return "report";
    }

    //收集各数据区域的浮动区域，明细浮动区域只有一行时返回true
    private boolean checkLeafFloatAreaRowIsOnlyOne(List<MultiAreaManager> multiAreaManager, ExportTemplateHelper exportTemplateHelper,
                                                    Map<Integer, String> areaPosMap, Map<Integer, List<ReportImportDataFloatArea>> floatAreaMap) {
        // The area index i is the shared key for areaPosMap and floatAreaMap.
        // updateFixSpreadManager reads both with its own counter over the same area list.
        for (int i = 0; i < multiAreaManager.size(); i++) {
            MultiAreaManager areaManager = multiAreaManager.get(i);
            RangeModel areaRange = areaManager.getAreaRange();
            areaPosMap.put(i, areaRange.toString());//数据区域范围
            // The float areas are grouped by the helper, and eCellList.get(0) assumes each group
            // has at least one cell.
            Map<String, List<ECell>> floatAreaMapCells = exportTemplateHelper.getFloatAreaCellsList(areaManager);
            String rangeTypeStr = "";
            for (Map.Entry<String, List<ECell>> entry : floatAreaMapCells.entrySet()) {
                List<ECell> eCellList = entry.getValue();
                String floatAreaFirstPos = exportTemplateHelper.getFloatAreaFirstPos(eCellList, areaManager.getValueAreaStart());
                String floatAreaLastPos =  exportTemplateHelper.getFloatAreaLastPos(eCellList, areaManager.getValueAreaStart());
                ECell eCell = eCellList.get(0);
                Object rangeType = eCell.getUserObject("rangeType");
                // A float area of range type "0" whose first and last positions are equal has a
                // single row. Example: first "B5", last "B5" fails, while "B5" to "B6" passes.
                if (rangeType != null && StringUtils.equals(rangeType.toString(), "0") && StringUtils.equals(floatAreaFirstPos, floatAreaLastPos)) {
                    String errorInfo = ResManager.loadResFormat("浮动模板【%1】的每个明细浮动区域范围至少有两行才允许导入，请修改模板后导入。", "BgmReportImportDataPlugin_38",
                            "epm-eb-formplugin", new Object[]{currentTemplateModel.getTemplateBaseInfo().getName()});
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                    // Returning true makes updateFixSpreadManager stop before writing anything.
                    // The sheet error is already recorded.
                    return true;
                }
                // When a group has no range type, the previous group's type is kept.
                if (rangeType != null) {
                    rangeTypeStr = rangeType.toString();
                }
                ReportImportDataFloatArea reportImportDataFloatArea = new ReportImportDataFloatArea();

                reportImportDataFloatArea.setFloatAreaFirstPos(floatAreaFirstPos);
                reportImportDataFloatArea.setFloatAreaLastPos(floatAreaLastPos);
                reportImportDataFloatArea.setRangeType(rangeTypeStr);
                // Float areas are collected per data area index in group order.
                List<ReportImportDataFloatArea> reportImportDataFloatAreas = floatAreaMap.computeIfAbsent(i, t -> new ArrayList<>(16));
                reportImportDataFloatAreas.add(reportImportDataFloatArea);
            }
        }
        return false;
    }

    private Member getAreaHiddenMetricMember(MultiAreaManager areaManager, Map<String, Long> dimemsionViews) {
        Map<String, PageViewDimMember> areaPageViewDims = areaManager.getAreaPageViewDims();//数据区域“隐藏维度”存放的数据
        if (areaPageViewDims != null) {
            PageViewDimMember pageViewDimMember = areaPageViewDims.get(SysDimensionEnum.Metric.getNumber());
            if (pageViewDimMember != null) {
                Long metricViewId = dimemsionViews.get(SysDimensionEnum.Metric.getNumber());
                // The hidden metric is looked up in the metric dimension's view and may be null.
                return importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, pageViewDimMember.getNumber());
            }
        }
        return null;
    }

    /**
     * Metric member from the page or viewpoint members, looked up in the metric view. It takes
     * precedence over any area's hidden metric.
     */
    private Member getPageViewMetricMember(Map<String, Long> dimemsionViews) {
        Map<String, PageViewDimMember> pageViewDims = currentEbSpreadManager.getPageViewDims();
        if (pageViewDims != null) {
            PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Metric.getNumber());
            if (pageViewDimMember != null) {
                String number = pageViewDimMember.getNumber();
                Long metricViewId = dimemsionViews.get(SysDimensionEnum.Metric.getNumber());
                return importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, number);
            }
        }
        return null;
    }

    /**
     * 校验数据区域隐藏域的维度是否存在权限
     *
     * @param setting         数据范围设置
     * @param datasetID       数据集id
     * @param dimemsionViews  维度视图
     * @param areaRangePos    数据区域的范围
     * @return 是否都有编辑权限
     */
    private boolean checkAreaHiddenDimPerm(IMultiAreaSetting setting, Long datasetID, Map<String, Long> dimemsionViews, String areaRangePos) {

        // Every hidden member without permission is reported, not just the first, before the area
        // is rejected.
        boolean flag1 = false;

        List<IViewPointDimensionEntry> areaViewpointmembentry = setting.getAreaViewpointmembentry();

        for(IViewPointDimensionEntry viewPointDimensionEntry : areaViewpointmembentry) {
            IDimension dimension = viewPointDimensionEntry.getDimension();
            IDimensionMember member = viewPointDimensionEntry.getMember();
            // Uses the same cached permission check as page members and cells, keyed by the
            // template's dataset.
            if(!checkDimPermission(datasetID, dimension.getNumber(), member.getNumber())){
                flag1 = true;
                Long entityViewId = dimemsionViews.get(dimension.getNumber());
                Member member1 = importBaseManager.getModelCacheHelper().getMember(dimension.getNumber(), entityViewId, member.getNumber());
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat("【%1】数据区域隐藏维存在没有编辑权限的成员【%2】不存在，无法导入", "BgmReportImportDataPlugin_40",
                        "epm-eb-formplugin", new Object[]{areaRangePos, member1 == null ? member.getNumber() : member1.getName()}), this.sheetName);
            }
        }
        // Any missing permission returns false, and updateFixSpreadManager then stops the whole
        // sheet.
        return !flag1;
    }

    /**
     * Running count of float rows inserted by earlier data areas. Later areas add it to their
     * begin rows because those rows moved down. It is not increased when areas overlap by row.
     */
    private int preAreaInsertFloatRow = 0;//已插入的浮动行数量

    /**
     *
     * @param areaManager 数据区域
     * @param reportImportDataFloatAreas 当前数据区域对应的多个浮动数据区域
     * @param rowOffset 首个浮动区域的默认偏移行
     * @param yOffset 数据区域浮动后的行偏移
     * @param colOffset 浮动后列偏移
     * @param areaOverlap 区域是否有重叠（按列重叠、按行重叠）
     * @param areaRangePos 区域范围
     * @return Excel中的行和数据区域中的行的对应关系
     */
    private Map<Integer, Integer> updateFloatAreaMember(MultiAreaManager areaManager, List<ReportImportDataFloatArea> reportImportDataFloatAreas, int rowOffset,
                                                         int yOffset, int colOffset, String areaOverlap, String areaRangePos, AutoFloatHelper autoFloatHelper,
                                                        Map<String, Long> dimensionViews, Set<Integer> notUpdateValueRowIndexSet) {

        // Excel row mapped to area row. An empty map tells updateFixValue to use the plain offset
        // mapping.
        Map<Integer, Integer> excelMaRowMap = new LinkedHashMap<>(16);//Excel中的行和MA中的行
        if (CollectionUtils.isEmpty(reportImportDataFloatAreas)) {
            return excelMaRowMap;
        }

        // Skips float insertion once the sheet has an error.
        if(importBaseManager.getImportErrorManager().hasSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), this.sheetName)){
            return excelMaRowMap;
        }
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        // A float position of -1 means the area does not float, so no members are inserted and the
        // empty map is returned.
        if (areaManager.getFloatonWhere() != -1) {
            MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
            int data_row_start = valueAreaStart.getData_row_start();
            int row_start = valueAreaStart.getRow_start();
            int col_start = valueAreaStart.getCol_start();
            Map<Integer, String> floatColDimMap = exportTemplateHelper.getFloatColDimMap(areaManager);//浮动区域列维度

            Map<Integer, Map<Integer, List<Member>>> floatMemberIndexMapMap = new LinkedHashMap<>(16);// beginRow ---colIndex --- 插入行的成员列表
            Map<String, List<Integer>> memberExcelRowMap = new LinkedHashMap<>(16);//成员和Excel中行的关系，成员：x;成员y 行[]
            Map<Integer, List<String>> memberNumberRowMap = new LinkedHashMap<>(16);//行和该行必须拥有的成员的关系
            for (ReportImportDataFloatArea reportImportDataFloatArea : reportImportDataFloatAreas) {
                String floatFirstPos = reportImportDataFloatArea.getFloatAreaFirstPos();
                String floatLastPos = reportImportDataFloatArea.getFloatAreaLastPos();
                Point firstPoint = ExcelUtils.pos2Point(floatFirstPos);//从0开始的点位
                Point lastPoint = ExcelUtils.pos2Point(floatLastPos);
                // The default Excel rows come from the template position plus the header offset
                // and the area's actual shift. The column-0 marker scan below overrides them.
                int lastRowNum = tableData.size();
                int excelFloatAreaFirstRow = firstPoint.y + rowOffset + yOffset;
                int excelFloatAreaLastRow = lastPoint.y + rowOffset + yOffset;
                int excelFloatAreaFirstCol = firstPoint.x + colOffset;
                int excelFloatAreaLastCol = lastPoint.x + colOffset;
                boolean firstFlag = false;
                boolean lastFlag = false;
                //根据首列的位置标记查找浮动区域在Excel中的首行和末行
                for (int i = rowOffset; i < lastRowNum; i++) {
                    String value = getCellValue(i, 0);
                    if (StringUtils.isBlank(value)) {
                        continue;
                    }
                    // A marker cell can hold several positions separated by semicolons. Each part
                    // is compared with the first and last positions of this float area.
                    String[] split = value.split(";");
                    for (String s : split) {
                        // The first match sets the first row and the next match the last row. One
                        // cell never supplies both.
                        if (!firstFlag && StringUtils.equals(floatFirstPos, s)) {
                            firstFlag = true;
                            excelFloatAreaFirstRow = i;
                            break;
                        } else if (!lastFlag && StringUtils.equals(floatLastPos, s)) {
                            lastFlag = true;
                            excelFloatAreaLastRow = i;
                            break;
                        }
                    }
                    if (firstFlag && lastFlag) break;
                }

                // A single-row float area has no separate last marker, so its last row equals the
                // first. Otherwise both markers must be found, or the sheet fails.
                if (!lastFlag && StringUtils.equals(floatFirstPos, floatLastPos)) {//浮动区域由一行组成
                    excelFloatAreaLastRow = excelFloatAreaFirstRow;
                } else if (!firstFlag || !lastFlag) {
                    String errorInfo = ResManager.loadResFormat("找不到浮动区域【%1】，模板有误，请重新导出模板进行填数后导入", "BgmReportImportDataTask_002",
                        "epm-eb-formplugin", new Object[]{(floatFirstPos + ":" + floatLastPos)});
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                    return excelMaRowMap;
                }

                // Every non-blank cell in the found block must be a float member written as
                // code@name. Only the code is used to find the member.
                for (int i = excelFloatAreaFirstRow; i <= excelFloatAreaLastRow; i++) {
                    for (int j = excelFloatAreaFirstCol; j <= excelFloatAreaLastCol; j++) {
                        int maCol = j - colOffset;
                        // The dimension comes from the float column map, indexed relative to the
                        // area's first column.
                        String floatDimNum = floatColDimMap.get(j - colOffset - col_start);//浮动成员
                        Object cellValue = getCellValue(i, j);
                        if (cellValue == null || StringUtils.isBlank(cellValue.toString()))
                            continue;
                        String valueStr = cellValue.toString();
                        // Placeholder cells are left alone and neither add a member nor fail the
                        // row.
                        if(!specialCharacters.contains(valueStr)){
                            String[] split = valueStr.split("@");
                            // A bad format or an unknown member records a cell error and flags the
                            // Excel row, so updateFixValue skips its values.
                            if (split.length != 2) {
                                //【%1】单元格浮动成员格式不正确，请以 编码@名称 格式进行填写
                                String errorInfo = ResManager.loadResFormat("【%1】单元格浮动成员格式不正确，请以 编码@名称 格式进行填写", "BgmReportImportDataPlugin_41",
                                    "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(j, i)});
                                importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName, i, j);
                                notUpdateValueRowIndexSet.add(i);
                                continue;
                            }
                            String memberNum = split[0];
                            Long dimViewId = dimensionViews.get(floatDimNum);
                            Member member = importBaseManager.getModelCacheHelper().getMember(floatDimNum, dimViewId, memberNum);
                            if (member == null) {
                                //【%1】单元格浮动成员不存在，请检查编码是否在浮动范围内
                                String errorInfo = ResManager.loadResFormat("【%1】单元格浮动成员不存在，请检查编码是否在浮动范围内", "BgmReportImportDataPlugin_58",
                                    "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(j, i)});

                                importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName, i, j);
                                notUpdateValueRowIndexSet.add(i);
                                continue;
                            }
                            // Members are grouped by the float area's template row and area
                            // column, in Excel row order, so each column's list matches the rows
                            // to insert.
                            Map<Integer, List<Member>> integerListMap = floatMemberIndexMapMap.computeIfAbsent(firstPoint.y, t -> new LinkedHashMap<>(16));
                            List<Member> members = integerListMap.computeIfAbsent(maCol, t -> new ArrayList<>(16));
                            List<String> strings = memberNumberRowMap.computeIfAbsent(i, t -> new ArrayList<>(16));
                            members.add(member);
                            strings.add(member.getNumber());
                        }
                    }
                }
            }

            // Rows are grouped by their joined member codes. Example: rows 12 and 15 with codes
            // "P1,A2" both map under "P1,A2", and buildFloatAreaManagerAndExcelRowMap picks row
            // 15.
            for (Map.Entry<Integer, List<String>> entry : memberNumberRowMap.entrySet()) {
                Integer key = entry.getKey();
                List<String> value = entry.getValue();
                List<Integer> integers = memberExcelRowMap.computeIfAbsent(String.join(",", value), t -> new ArrayList<>(16));
                integers.add(key);
            }

            int preInsertFloatRow = 0;
            // Table size before any insert. The growth after all inserts is added to
            // preAreaInsertFloatRow.
            int size = areaManager.getData().getDataSheet().getTable().size();

            for (Map.Entry<Integer, Map<Integer, List<Member>>> entry : floatMemberIndexMapMap.entrySet()) {
                int beginRow = entry.getKey();
                Map<Integer, List<Member>> value = entry.getValue();
                int beforeInsertTableSize = areaManager.getData().getDataSheet().getTable().size();
                for (Map.Entry<Integer, List<Member>> integerListEntry : value.entrySet()) {
                    int maCol = integerListEntry.getKey();
                    List<Member> insertMembers = integerListEntry.getValue();
                    // The begin row is shifted by rows inserted for earlier float areas of this
                    // data area and by rows from earlier data areas.
                    int realBeginRow = beginRow + preInsertFloatRow + preAreaInsertFloatRow;
                    ECell eCell = areaManager.getData().getDataSheet().getECellNotAdd(realBeginRow - row_start, maCol - col_start);
                    // Cells marked as a fixed member keep their template member and are not
                    // overwritten.
                    if(eCell != null && "true".equals(eCell.getUserObject("fixMember"))){//固定成员不覆盖
                        continue;
                    }
                    autoFloatHelper.setValueIntoSpreadManager(insertMembers, areaManager, realBeginRow, maCol, false, false);
                }
                // Growth from this float area, measured on the area's table, moves later float
                // areas down.
                int afterInsertTableSize = areaManager.getData().getDataSheet().getTable().size();
                preInsertFloatRow = preInsertFloatRow + (afterInsertTableSize - beforeInsertTableSize);
            }
            // With row overlap, areas share rows, so inserted rows do not shift the next area.
            if(!"row".equals(areaOverlap)){
                size = areaManager.getData().getDataSheet().getTable().size() - size;
                preAreaInsertFloatRow += size;
            }
            // Built after all inserts, so it matches the final area rows.
            excelMaRowMap = buildFloatAreaManagerAndExcelRowMap(areaManager, memberExcelRowMap, data_row_start, row_start, areaOverlap, areaRangePos);
        }
        return excelMaRowMap;
    }

    private Map<Integer, Integer> buildFloatAreaManagerAndExcelRowMap(MultiAreaManager areaManager, Map<String, List<Integer>> memberExcelRowMap, int data_row_start, int row_start, String areaOverlap, String areaRangePos) {
        // Matches each filled area row to an Excel row by the area row's member codes.
        Map<Integer, Integer> excelMaRowMap = new LinkedHashMap<>(16);
        // Reset for each float data area. checkMultiAreaManagerTableData reads it afterwards to
        // report errors at real Excel rows.
        maExcelRowMap = new HashMap<>(16);
        //按行成员组合匹配Excel中的行
        ECell eCell;
        // The counter starts one before the first row because it is increased at the top of each
        // loop pass. Areas with float position 0 count from the area row start.
        int maDataRow = data_row_start - 1;
        if(areaManager.getFloatonWhere() == 0){
            maDataRow = row_start - 1;
        }
        int currentMaRow = 0;
        // The counter is increased even for empty rows, so it stays aligned with the table index.
        for (List<ECell> eCells : areaManager.getData().getDataSheet().getTable()) {
            maDataRow++;
            if (CollectionUtils.isEmpty(eCells)) {
                continue;
            }
            List<String> rowMemberNumberList = new ArrayList<>(16);
            for (int i = 0, len = eCells.size(); i < len; i++) {
                eCell = eCells.get(i);
                if (eCell == null) {
                    continue;
                }
                // Records the last non-null cell's area row, which is the key for the reverse map.
                currentMaRow = eCell.getRow();
                Object number = eCell.getUserObject("number");
                if (number == null || StringUtils.isBlank(number.toString())) {
                    continue;
                }
                rowMemberNumberList.add(number.toString());
            }
            if (CollectionUtils.isEmpty(rowMemberNumberList)) {
                continue;
            }
            // Codes are joined in cell order, the same way updateFloatAreaMember joined them per
            // Excel row. Both orders must match for a row to map.
            List<Integer> integers = memberExcelRowMap.get(String.join(",", rowMemberNumberList));
            if (CollectionUtils.isEmpty(integers)) {
                continue;
            }
            // With duplicate code sets, the largest Excel row wins, and several area rows with the
            // same codes all map to it.
            if (integers.size() != 1) {
                Collections.sort(integers);//倒序排列，取最大的行
                Collections.reverse(integers);
            }
            Integer i = integers.get(0);
            if (i == null) {
                continue;
            }
            List<ImportCell> rowData = tableData.get(i);
            if (CollectionUtils.isEmpty(rowData)) {
                continue;
            }
            // Stops at the first mapped row that carries another area's marker.
            boolean nextArea = isNextArea(areaOverlap, areaManager, i, areaRangePos);
            if(nextArea) {//如果是下个数据区域，不要再加数据了
                break;
            }
            excelMaRowMap.put(i, maDataRow);
            maExcelRowMap.put(currentMaRow, i);
        }
        return excelMaRowMap;
    }

    /**
     * Area row mapped to Excel row for the last float area processed. It is null until a float
     * area is mapped.
     */
    private Map<Integer, Integer> maExcelRowMap = null;

    /**
     * 按次序获取成员的EPM系统中的值，并一次性插入到电子表格中
     * @param areaManager
     * @param excelMaRowMap
     * @param rowOffset
     * @param yOffset
     * @param colOffset
     * @param areaOverlap
     * @param areaRangePos
     */
    private void updateFixValue(MultiAreaManager areaManager, Map<Integer, Integer> excelMaRowMap, int rowOffset, int yOffset, int colOffset,
                                 String areaOverlap, String areaRangePos, Set<Integer> notUpdateValueRowIndexSet, SpreadJsAction spreadJsAction, Spread spread) {

        // Writes nothing once the sheet has an error.
        if (importBaseManager.getImportErrorManager().hasSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), this.sheetName)) {
            //当前sheet页已经出错了，不需要做后续的校验工作了
            return;
        }
        RangeModel areaRange = areaManager.getAreaRange();
        MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
        int data_col_start = valueAreaStart.getData_col_start();
        int data_row_start = valueAreaStart.getData_row_start();
        int row_start = valueAreaStart.getRow_start();
        int col_start = valueAreaStart.getCol_start();

        // Excel column = area column + 1, because column 0 holds the markers. Example:
        // data_col_start 2 starts at Excel column 3.
        int excelDataColStartIndex = data_col_start + colOffset;//数据开始列的excel列号
        int excelDataColEndIndex = areaRange.getX_end()+ colOffset;//最后一列
        // Excel row = area data row + header offset + the area's shift in the sheet.
        int excelDataRowStartIndex = data_row_start + yOffset + rowOffset;//value-数据开始行
        // Reads to the end of the sheet. isNextArea or a missing row member ends the area's data.
        int excelDataRowEndIndex = tableData.size();//最后一行
        int floatonWhere = areaManager.getFloatonWhere();
        List<String> colpartitionDims = areaManager.getColpartitionDims();
        List<String> rowpartitionDims = areaManager.getRowpartitionDims();
        int colDimSize = colpartitionDims.size();
        int rowDimSize = rowpartitionDims.size();
        List<Map<String, Object>> valueMapList = new ArrayList<>(16);
        // Rows are handled in Excel order, and each row's area row is recomputed from the offsets
        // unless a float mapping exists.
        for (int i = excelDataRowStartIndex; i < excelDataRowEndIndex; i++) {
            int maDataRow = i - yOffset - rowOffset;
            boolean nextArea = isNextArea(areaOverlap, areaManager, i, areaRangePos);
            if (nextArea) {//如果是下个数据区域，不要再加数据了
                break;
            }
            // Float rows use the mapped area row, since inserted rows no longer match the fixed
            // offset.
            if (excelMaRowMap.size() > 0) {
                Integer floatMaRow = excelMaRowMap.get(i);
                if(floatMaRow != null){
                    maDataRow = floatMaRow;//获取新的行坐标
                }
            }
            // Rows with bad float members are skipped, so their values are not written to wrong
            // members.
            if (CollectionUtils.isNotEmpty(notUpdateValueRowIndexSet) && notUpdateValueRowIndexSet.contains(i)) {
                continue;
            }
            for (int j = excelDataColStartIndex; j <= excelDataColEndIndex; j++) {//值坐标
                int maDataCol = j - colOffset;
                Object cellValue = getCellValue(i, j);
                // Blank cells are skipped, except in empty-cover import, where a null value clears
                // the stored data.
                if (cellValue == null || StringUtils.isBlank(cellValue.toString())) {
                    if (importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import)
                        continue;
                    cellValue = null;
                }
                // Placeholder texts are never written, in any import mode.
                if(cellValue != null && specialCharacters.contains(cellValue.toString().trim())){
                    continue;
                }
                //确保成员是按顺序取值
                Map<String, CellDimMember> rowpartitionDimMemsByRow = areaManager.getRowpartitionDimMemsByRow(maDataRow - data_row_start);
                // Row members are indexed from the data start, or from the area row start when the
                // area floats on rows (1). Columns likewise use the area column start when it
                // floats on columns (0).
                if(floatonWhere == 1){
                    rowpartitionDimMemsByRow = areaManager.getRowpartitionDimMemsByRow(maDataRow - row_start);
                }
                Map<String, CellDimMember> colpartitionDimMemsByCol = areaManager.getColpartitionDimMemsByCol(maDataCol - data_col_start);
                if(floatonWhere == 0){
                    colpartitionDimMemsByCol = areaManager.getColpartitionDimMemsByCol(maDataCol - col_start);
                }
                // Values are written only when every row and column partition dimension has a
                // member for this cell.
                if (rowpartitionDimMemsByRow != null && colpartitionDimMemsByCol != null && rowpartitionDimMemsByRow.size() != 0 && colpartitionDimMemsByCol.size() != 0
                    && colDimSize == colpartitionDimMemsByCol.size()
                    && rowDimSize == rowpartitionDimMemsByRow.size()
                    ) {
                    boolean b = false;
                    // A row member with no code makes the cell skipped, so empty float rows get no
                    // values.
                    for (Map.Entry<String, CellDimMember> entry : rowpartitionDimMemsByRow.entrySet()) {
                        CellDimMember value = entry.getValue();
                        if (value == null) {
                            b = true;
                            break;
                        }
                        if (StringUtils.isBlank(value.getDimMemberNumber())) {
                            b = true;
                            break;
                        }
                    }
                    if (b) continue;

                    HashMap<String, Object> valueMap = new LinkedHashMap<>(3);
                    valueMap.put("r",maDataRow);
                    valueMap.put("c",maDataCol);
                    if (cellValue == null) {
                        // In empty-cover import a null value also queues the cell for deletion,
                        // using the area-relative key row + separator + column.
                        areaManager.getToDeleteData().add(maDataRow - data_row_start + currentEbSpreadManager.getDeleteSepar() + (maDataCol - col_start));
                    }
                    valueMap.put("v", cellValue);
                    valueMapList.add(valueMap);
                }
            }
        }

        // All cells of the area are sent in one update event. Any failure becomes one business
        // error naming the template.
        if (valueMapList.size() > 0) {
            SpreadEvent spreadEvent = buildSpreadEvent(spread, valueMapList);
            try {
                spreadJsAction.updateCellValue(spreadEvent);
            } catch (Exception e) {
                log.error("BgmReportImportDataTask:valueMapList:");
                log.error(e);
                throw new KDBizException(
                        ResManager.loadResFormat("模板【%1】不符合浮动模板导入的规则，请查看注意事项后进行修改。", "BgmReportImportDataTask_01", "epm-eb-formplugin",
                                new Object[]{currentTemplateModel.getTemplateBaseInfo().getName()}));
            }
        }
    }

    /**
     * 根据Excel中的数据更新固定模板的电子表格
     */
    private void updateFixSpreadManager() {

        // Fixed-template import: float checks, then for each data area insert float members, write
        // values, refresh locks and validate cells.
        ISpreadContainer spreadContainer = abstractReportPlugin.getspreadContainer();
        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        Map<String, Long> dimensionViews = this.currentEbSpreadManager.getDimemsionViews();
        Member metricMember = null;
        // A metric from the page or viewpoint members is used for every area. Otherwise the first
        // area with a hidden metric sets it for the rest.
        Member pageViewMetricMember = getPageViewMetricMember(dimensionViews);//页面维度的指标
        if(pageViewMetricMember != null) {
            metricMember = pageViewMetricMember;
        }
        List<MultiAreaManager> multiAreaManager = this.currentEbSpreadManager.getMultiAreaManager();
        Map<Integer, String> areaPosMap = new HashMap<>(16);
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        Map<Integer, List<ReportImportDataFloatArea>> floatAreaMap = new LinkedHashMap<>(16);
        // Also fills areaPosMap and floatAreaMap, which the loop below reads by area index.
        boolean isOnlyOne = checkLeafFloatAreaRowIsOnlyOne(multiAreaManager, exportTemplateHelper, areaPosMap, floatAreaMap);
        if(isOnlyOne) {
            return;
        }
        // One action and one spread are shared by all areas.
        FixSpreadJsAction action = new FixSpreadJsAction(this.abstractReportPlugin, getSpreadKey());

        Spread spread = new Spread();

        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(importBaseManager.getFormView(), this.currentEbSpreadManager, spreadContainer, true);

        //数据区域之间的重叠方式
        String areaOverlap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(currentTemplateModel.getAreaRanges());

        // Header rows before the data depend on the template and on single versus batch import,
        // and the same offset is used when mapping cells back.
        int rowOffset = exportTemplateHelper.getTemplateRowOffset(this.currentTemplateModel, importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE);
        // Column 0 of the sheet holds the markers, so area columns are shifted by one.
        int colOffset = 1;//数据区域列偏移
        int importProgress = importBaseManager.getImportProgress();
        int index = 0;
        // The counter index follows the list order and must stay aligned with areaPosMap and the
        // template's area ranges.
        for (MultiAreaManager areaManager : multiAreaManager) {
            if(importBaseManager.getImportErrorManager().hasSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), this.sheetName)){
                break;
            }

            if (metricMember == null) {
                Member areaHiddenMetricMember = getAreaHiddenMetricMember(areaManager, dimensionViews);
                if (areaHiddenMetricMember != null) {
                    metricMember = areaHiddenMetricMember;
                }
            }
            String areaRangePos = areaPosMap.get(index);
            IMultiAreaSetting setting = currentTemplateModel.getAreaRanges().get(index);
            // A hidden member without permission ends the whole sheet, not just this area.
            boolean checkAreaHiddenDimPerm = checkAreaHiddenDimPerm(setting, datasetID, dimensionViews, areaRangePos);
            if(!checkAreaHiddenDimPerm) {
                return;
            }

            // The area's sheet row is found from its column-0 marker when the template floats. The
            // shift from the template position is applied to all of its rows.
            int defaultAreaRowStartIndex = areaManager.getAreaRange().getY_start() + rowOffset;
            int floatAreaRowStartInSheet = getFloatAreaRowStartInSheet(this.currentEbSpreadManager, areaRangePos);
            if (floatAreaRowStartInSheet == -1) {
                floatAreaRowStartInSheet = defaultAreaRowStartIndex;
            } else if (floatAreaRowStartInSheet == -2) {
                String errorInfo = ResManager.loadResFormat("没有匹配到数据区域【%1】", "BgmReportImportDataPlugin_39", "epm-eb-formplugin", new Object[]{areaRangePos});
                importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return;
            }
            // Example: template start plus offset is 10, marker found at row 14, so yOffset is 4
            // and every row of this area moves down by 4.
            int yOffset = floatAreaRowStartInSheet - defaultAreaRowStartIndex;
            Set<Integer> notUpdateValueRowIndexSet = new HashSet<>(16);
            //1.更新电子表格里的浮动区域的维成员
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress, ResManager.loadKDString("任务执行中，请耐心等待", "BgmReportImportDataTask_0",
                "epm-eb-formplugin", new Object[0]), null);
            // Rows with bad float members are collected here and skipped when values are written.
            Map<Integer, Integer> excelMaRowMap = updateFloatAreaMember(areaManager, floatAreaMap.get(index), rowOffset, yOffset, colOffset, areaOverlap, areaRangePos, autoFloatHelper, dimensionViews, notUpdateValueRowIndexSet);

            //2.批量更新数值
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress, ResManager.loadKDString("任务执行中，请耐心等待", "BgmReportImportDataTask_0",
                "epm-eb-formplugin", new Object[0]), null);
            updateFixValue(areaManager, excelMaRowMap, rowOffset, yOffset, colOffset, areaOverlap, areaRangePos, notUpdateValueRowIndexSet, action, spread);

            //3.锁定单元格
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress, ResManager.loadKDString("任务执行中，请耐心等待", "BgmReportImportDataTask_0",
                "epm-eb-formplugin", new Object[0]), null);
            // Inserted float rows move cells, so lock cells are computed again before validation.
            if(this.currentEbSpreadManager.isHasFloat()){
                initLockCells();
            }
            //4.针对单个区域电子表格进行校验
            checkMultiAreaManagerTableData(areaManager, areaRangePos, metricMember);
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress, ResManager.loadKDString("任务执行中，请耐心等待", "BgmReportImportDataTask_0",
                "epm-eb-formplugin", new Object[0]), null);
            // Moves to the next area's position and settings.
            index = index + 1;
        }
    }

    /**
     * 获取该浮动区域在Excel中的起始行
     * @param areaPosition 浮动区域（数据区域）的范围
     * @return 浮动区域（数据区域）的起始行坐标；不浮动返回-1，找不到返回-2
     */
    private int getFloatAreaRowStartInSheet(IEbSpreadManager ebSpreadManager, String areaPosition) {
        // Only floating non-dynamic spreads are searched. Any other spread returns -1, meaning the
        // template row is used.
        if(ebSpreadManager.isHasFloat() && !(ebSpreadManager instanceof EbSpreadManager)){

            for (int i = 0; i < tableData.size(); i++) {
                // Row 0 is the header and never holds a marker.
                if(i == 0){
                    continue;
                }
                String value = getCellValue(i, 0);
                if(StringUtils.isEmpty(value)) continue;
                // Marker cells can list several positions separated by semicolons. The first exact
                // match returns its row.
                String[] split = value.split(";");
                for(String newPos:split){
                    if(StringUtils.equals(newPos, areaPosition)){
                        return i;
                    }
                }
            }
            // -2 means the area's marker is missing, and callers fail the sheet.
            return -2;
        }
        return -1;
    }

    /**
     * 校验单个数据区域中的单元格，清除不允许导入的值
     * @param areaManager  数据区域
     */
    private void checkMultiAreaManagerTableData(MultiAreaManager areaManager, String areaRangePos, Member metricMember){
        // Validates each cell already written into the area and clears values that must not be
        // saved. Errors are reported at Excel coordinates.
        if (importBaseManager.getImportErrorManager().hasSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), this.sheetName)) {
            return;
        }
        // Any non-leaf hidden page member of the area sends every cell through the non-leaf lock
        // branch.
        boolean areaPageDimMemIsNoLeaf = false;//数据区域的页面维成员非明细
        Map<String, PageViewDimMember> areaPageViewDims = areaManager.getAreaPageViewDims();
        if(areaPageViewDims != null) {
            for(Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()){
                PageViewDimMember value = entry.getValue();
                if(value != null && !value.isIsleaf()) {
                    areaPageDimMemIsNoLeaf = true;
                }
            }
        }
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        // Offsets are recomputed the same way as in updateFixSpreadManager, so positions match.
        int rowOffset = exportTemplateHelper.getTemplateRowOffset(this.currentTemplateModel, importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE);
        int colOffset = 1;//数据区域列偏移
        MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
        int data_col_start = valueAreaStart.getData_col_start();
        int data_row_start = valueAreaStart.getData_row_start();
        int row_start = valueAreaStart.getRow_start();
        int col_start = valueAreaStart.getCol_start();

        int defaultAreaRowStartIndex = areaManager.getAreaRange().getY_start() + rowOffset;
        int floatAreaRowStartInSheet = getFloatAreaRowStartInSheet(currentEbSpreadManager, areaRangePos);
        if (floatAreaRowStartInSheet == -1) {
            floatAreaRowStartInSheet = defaultAreaRowStartIndex;
        } else if (floatAreaRowStartInSheet == -2) {
            String errorInfo = ResManager.loadResFormat("没有匹配到数据区域【%1】", "BgmReportImportDataPlugin_39", "epm-eb-formplugin", new Object[]{areaRangePos});
            importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return;
        }
        int yOffset = floatAreaRowStartInSheet - defaultAreaRowStartIndex;

        // Called only for fixed templates, whose plugin is the fixed variant.
        POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) this.abstractReportPlugin;
        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        Map<String, Long> dimemsionViews = currentEbSpreadManager.getDimemsionViews();
        Map<Integer, String> currentColDimMap = new HashMap<>(16);
        // Float range member codes per column, from the simulated member picker.
        Map<Integer, List<String>> backFloatF7ScopesMap = new HashMap<Integer, List<String>>(16);//列---浮动范围内的成员
        POISpreadContainer spreadContainer1;

        List<List<ECell>> table = areaManager.getData().getDataSheet().getTable();
        // View id per dimension, resolved once per area. An empty id is stored as 0.
        Map<String, Long> colAndRowDimemsionViewIdMap = new HashMap<>(16);
        for (int j = 0, len = table.size();  j < len; j++) {

            List<ECell> eCellList = table.get(j);
            if(CollectionUtils.isEmpty(eCellList)) {
                continue;
            }
            // Per-row state. A failed float member clears the whole row, and a non-leaf float
            // member feeds the non-leaf message.
            boolean isClearRow = false;
            boolean isFloatRow = false;
            String rangeTypeStr = null;
            boolean floatMemberIsNoLeaf = false;
            for (int i = 0, len1 = eCellList.size(); i < len1; i++) {
                ECell eCell = eCellList.get(i);
                if (eCell == null) {
                    continue;
                }
                // Marks the row as a float row once any float cell is seen.
                if(eCell.isFloatCell()){
                    isFloatRow = eCell.isFloatCell();
                }
                int row = eCell.getRow();
                int col = eCell.getCol();

                Object excelValue = eCell.getValue();
                // Blank cells are skipped unless empty-cover import is running.
                if (importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import && (excelValue == null || StringUtils.isBlank(excelValue.toString()))) {
                    continue;
                }

                Object rangeType = eCell.getUserObject("rangeType");
                if(rangeType != null) rangeTypeStr = rangeType.toString();

                // Spread coordinates for the simulated member picker: cell row plus data row
                // start, cell column plus column start.
                int rowIndex = eCell.getRow() + data_row_start;
                int colIndex = eCell.getCol() + col_start;
                //记录列对应的维度
                Object scope = eCell.getUserObject("scope");
                if (scope instanceof DefaultRowColDimensionEntry) {
                    IDimension dimension = ((DefaultRowColDimensionEntry) scope).getDimension();
                    currentColDimMap.put(eCell.getCol(), dimension.getNumber());
                }
                //模拟F7点击，获取浮动范围内的成员
                SpreadSelector spreadSelector = new SpreadSelector(rowIndex, colIndex, rowIndex, colIndex);
                // The picker leaves the allowed float member codes in the container's operateMaps
                // under backFloatF7Scopes.
                poiFixReportProcess.setSpreadSelector(spreadSelector);
                poiFixReportProcess.spreadF7Click( rowIndex , colIndex );
                spreadContainer1 = (POISpreadContainer) poiFixReportProcess.getspreadContainer();
                LinkedHashMap<String, Object> operateMaps = spreadContainer1.getOperateMaps();
                if (operateMaps != null && operateMaps.size() > 0) {
                    backFloatF7ScopesMap.put(eCell.getCol(), (List<String>) operateMaps.get("backFloatF7Scopes"));
                }
                // Excel coordinates for messages. Columns are counted from 0, as ExcelUtils.xy2Pos
                // reads them, and shifted by the marker column. Rows use the float mapping when one exists.
                int excelX = col_start + col +colOffset;
                int excelY = row_start + row + rowOffset + yOffset;
                // Float rows use the real Excel row recorded in maExcelRowMap, so messages point
                // where the user typed.
                if(maExcelRowMap != null && maExcelRowMap.size() > 0){
                    Integer realExcelRow = maExcelRowMap.get(row);
                    if (realExcelRow != null) {
                        excelY = realExcelRow;
                    }
                }

                // Float cells carry their member code as the number user object. A missing code
                // clears the row.
                if(eCell.isFloatCell()){//已经插入的浮动行内的
                    Object number = eCell.getUserObject("number");
                    if (number == null || StringUtils.isBlank(number.toString())) {
                        isClearRow = true;
                        continue;
                    }

                    // The column's dimension comes from the scope of an earlier cell in the same
                    // column, recorded in currentColDimMap.
                    String currentColDim = currentColDimMap.get(col);
                    Long entityViewId = dimemsionViews.get(currentColDim);
                    // Entity uses the current entity view. An empty view falls back to a lookup
                    // without a view.
                    if (SysDimensionEnum.Entity.getNumber().equals(currentColDim)) entityViewId = importBaseManager.getCurrentEntityViewId();//特殊处理实体维度
                    Member member = importBaseManager.getModelCacheHelper().getMember(currentColDim, entityViewId, number.toString());
                    if (IDUtils.isEmptyLong(entityViewId)) {
                        member = importBaseManager.getModelCacheHelper().getMember(currentColDim, number.toString());
                    }
                    // An unknown float member clears the cell and the row. The message uses the
                    // template position without yOffset.
                    if (member == null) {
                        isClearRow = true;
                        eCell.setValue(null);
                        log.info("floatMember not exist:number=" + number + ";viewId=" + entityViewId);
                        importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat("【%1】单元格浮动成员不存在，无法导入", "BgmReportImportDataPlugin_42",
                            "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(col_start + col +colOffset,row_start + row + rowOffset)}),
                            this.sheetName, row_start + row + rowOffset, col_start + col +colOffset);
                        continue;
                    } else {
                        // The member must lie in the picker's float range. An empty range list
                        // also clears the row.
                        if (CollectionUtils.isNotEmpty(backFloatF7ScopesMap.get(col))) {
                            if (!backFloatF7ScopesMap.get(col).contains(member.getNumber())) {
                                //浮动范围内无匹配成员
                                isClearRow = true;
                                eCell.setValue(null);
                                log.info("not in floatarea 1");
                                importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat("【%1】单元格浮动成员不在浮动范围内，无法导入", "BgmReportImportDataPlugin_43",
                                    "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(col_start + col +colOffset,row_start + row + rowOffset)}),
                                    this.sheetName, row_start + row + rowOffset, col_start + col +colOffset);
                                continue;
                            }else{
                                //校验浮动成员的编辑权限
                                Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(member.getDimension().getNumber(),
                                    importBaseManager.getModelCacheHelper().getModelobj().getId(),
                                    currentEbSpreadManager.getBusModelid(), DimMembPermType.WRITE,true);

                                // A null id set means no data permission applies. An empty set or
                                // a set without the member clears the cell and row, and checking
                                // still goes on.
                                if(permMembIds != null){//有数据权限进行数据权限校验
                                    if(CollectionUtils.isEmpty(permMembIds)){
                                        isClearRow = true;
                                        eCell.setValue(null);
                                        log.info("not in floatarea 3");
                                        importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat("【%1】单元格浮动成员不在浮动范围内，无法导入", "BgmReportImportDataPlugin_43",
                                            "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(col_start + col +colOffset,row_start + row + rowOffset)}),
                                            this.sheetName, row_start + row + rowOffset, col_start + col +colOffset);
                                    }else{
                                        if(!permMembIds.contains(member.getId())){
                                            isClearRow = true;
                                            eCell.setValue(null);
                                            log.info("not in floatarea 4");
                                            importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat("【%1】单元格浮动成员不在浮动范围内，无法导入", "BgmReportImportDataPlugin_43",
                                                "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(col_start + col +colOffset,row_start + row + rowOffset)}),
                                                this.sheetName, row_start + row + rowOffset, col_start + col +colOffset);
                                        }
                                    }
                                }

                                // A non-leaf float member marks the row, so locked non-leaf cells
                                // of detail float rows later get a message.
                                if (!member.isLeaf() || (member.isAnalyzeMember() && member.isLeaf() && !DimensionViewServiceHelper.isLeaf(importBaseManager.getModelCacheHelper(), dimemsionViews, member.isLeaf(), currentColDim, number.toString(), null))) {
                                    floatMemberIsNoLeaf = true;//浮动成员非明细
                                }
                                continue;
                            }
                        } else {
                            //无浮动范围
                            isClearRow = true;
                            eCell.setValue(null);
                            log.info("not in floatarea 2");
                            importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat("【%1】单元格浮动成员不在浮动范围内，无法导入", "BgmReportImportDataPlugin_43",
                                "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(col_start + col +colOffset,row_start + row + rowOffset)}),
                                this.sheetName, row_start + row + rowOffset, col_start + col +colOffset);
                            continue;
                        }
                    }
                }
                // Once a float member fails, the row stops at the next non-float cell.
                if(isClearRow) {
                    break;
                }

                // Row and column members are merged into one map for the permission and leaf
                // checks.
                Map<String, CellDimMember> rowpartitionDimMemsByRow = areaManager.getRowpartitionDimMemsByRow(row);
                Map<String, CellDimMember> colpartitionDimMemsByCol = areaManager.getColpartitionDimMemsByCol(col);
                //行成员或者列成员(注意数据区域部分维度在隐藏行或隐藏列中)未填写的，不在此处进行校验
                if (rowpartitionDimMemsByRow != null && colpartitionDimMemsByCol != null
                    && rowpartitionDimMemsByRow.size() != 0 && colpartitionDimMemsByCol.size() != 0) {
                    colpartitionDimMemsByCol.putAll(rowpartitionDimMemsByRow);

                    //数据权限检查
                    Set<String> noPermissionSet = new HashSet<String>(16);
                    Set<String> noLeafSet = new HashSet<String>(16);//非明细成员

                    String areaIndex = areaManager.getAreaIndex();
                    Set<String> keySet = colpartitionDimMemsByCol.keySet();
                    for (String dimNum : keySet) {
                        // View ids come from DimensionViewServiceHelper by dataset, dimension and
                        // area index, and are cached in colAndRowDimemsionViewIdMap.
                        if (!colAndRowDimemsionViewIdMap.containsKey(dimNum)) {
                            Long entityViewId = DimensionViewServiceHelper.getViewId(colAndRowDimemsionViewIdMap, datasetID, dimNum, areaIndex);
                            colAndRowDimemsionViewIdMap.put(dimNum, IDUtils.isEmptyLong(entityViewId) ? 0L :entityViewId);
                        }
                    }
                    for (Map.Entry<String, CellDimMember> entry : colpartitionDimMemsByCol.entrySet()) {//行成员和列成员(放在同一个map中)
                        String dimNum = entry.getKey();
                        CellDimMember value = entry.getValue();
                        // A null member entry clears the row. Blank codes and property members are
                        // skipped.
                        if (value == null) {
                            isClearRow = true;
                            break;
                        }
                        String dimMemberNumber = value.getDimMemberNumber();
                        if (StringUtils.isBlank(dimMemberNumber) || value.isProperty()) continue;

                        // Entity always uses the current entity view.
                        Long viewId = colAndRowDimemsionViewIdMap.get(dimNum);
                        if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNum)) {//特殊处理实体维度
                            viewId = importBaseManager.getCurrentEntityViewId();
                        }
                        Member member = importBaseManager.getModelCacheHelper().getMember(dimNum, viewId, dimMemberNumber);
                        if (member == null) {
                            continue;
                        }

                        // Members without permission are collected by name for one message per
                        // cell.
                        if(!checkDimPermission(datasetID, dimNum, dimMemberNumber)) {
                            noPermissionSet.add(member.getName());
                            continue;
                        }

                        // A leaf metric member replaces the metric used for type checks, for this
                        // and later cells of the area.
                        if(!member.isLeaf()
                            || (member.isAnalyzeMember() && member.isLeaf() && !DimensionViewServiceHelper.isLeaf(importBaseManager.getModelCacheHelper(), dimemsionViews, member.isLeaf(), dimNum, dimMemberNumber, null)) ){
                            noLeafSet.add(member.getName());
                        }else{
                            boolean metric = value.isMetric();
                            if(metric) metricMember=member;
                        }
                    }

                    // Lock maps use spread coordinates. Float direction 0 uses the area column
                    // start, and 1 uses the area row start.
                    int realCol = col + data_col_start;
                    int realRow = row + data_row_start;
                    if(areaManager.getFloatonWhere() == 0){
                        realCol = col + col_start;
                    }
                    if(areaManager.getFloatonWhere() == 1){
                        realRow = row + row_start;
                    }
                    // A non-leaf member, a non-leaf page or view member, or a non-leaf hidden area
                    // member first tries the non-leaf lock.
                    if (CollectionUtils.isNotEmpty(noLeafSet) || pageAndViewMemIsNoleaf || areaPageDimMemIsNoLeaf) {//有非明细成员非明细不允许导入
                        //非明细单元格被锁定，不会导入
                        if (checkCellIsNoLeafLock(realCol, realRow)) {
                            eCell.setValue(null);
                            // In empty-cover import, a cleared cell is also removed from the
                            // delete queue, so stored data is kept.
                            if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                                areaManager.getToDeleteData().removeIf(t -> t.equals(row + currentEbSpreadManager.getDeleteSepar() + col));
                            }
                            // A non-leaf lock clears the value silently, except in detail float
                            // rows (range type 0) with a non-leaf float member.
                            if(areaManager.getFloatonWhere() != -1 && isFloatRow && "0".equals(rangeTypeStr) && floatMemberIsNoLeaf){
                                importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat("【%1】单元格存在非明细成员【%2】，不会导入", "BgmReportImportDataPlugin_46"
                                    , "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelX, excelY), String.join(";", noLeafSet)}),
                                    this.sheetName, excelY, excelX);
                            }
                            continue;
                        }
                        // A cell that is not non-leaf locked still goes through the ordinary lock
                        // check.
                        if (checkCellIsLock(realCol, realRow)) {
                            eCell.setValue(null);
                            if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                                areaManager.getToDeleteData().removeIf(t -> t.equals(row + currentEbSpreadManager.getDeleteSepar() + col));
                            }
                            importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat("【%1】单元格被锁定，不会导入", "BgmReportImportDataPlugin_45",
                                "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelX, excelY)}),
                                this.sheetName, excelY, excelX);
                            continue;
                        }
                    } else {
                        //叶子成员单元格被锁定，不会导入
                        if (checkCellIsLock(realCol, realRow)) {
                            eCell.setValue(null);
                            if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                                areaManager.getToDeleteData().removeIf(t -> t.equals(row + currentEbSpreadManager.getDeleteSepar() + col));
                            }
                            importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat("【%1】单元格被锁定，不会导入", "BgmReportImportDataPlugin_45",
                                "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelX, excelY)}),
                                this.sheetName, excelY, excelX);
                            continue;
                        }
                    }

                    // Missing permission clears the value with a message naming the members.
                    // Otherwise the metric type is checked.
                    if(CollectionUtils.isNotEmpty(noPermissionSet)) {
                        eCell.setValue(null);
                        if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                            areaManager.getToDeleteData().removeIf(t -> t.equals(row + currentEbSpreadManager.getDeleteSepar() + col));
                        }
                        importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat("【%1】单元格存在没有编辑权限的成员【%2】，不会导入", "BgmReportImportDataPlugin_44"
                            , "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelX, excelY), String.join(";", noPermissionSet)}),
                            this.sheetName, excelY, excelX);
                    } else {
                        // Empty-cover import skips type checks. A value of the wrong type is
                        // cleared.
                        if (metricMember != null && importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import) {
                            Map<String, Integer> metricDatatypeMap = currentEbSpreadManager.getMetricDatatypeMap();
                            Integer metricDataType = metricDatatypeMap.get(metricMember.getNumber());
                            boolean b = checkMetricDataType(currentTemplateModel.getTemplateBaseInfo().getDataunit(), this.sheetName, metricDataType + "", metricMember.getNumber(), excelValue, excelX, excelY);
                            if (!b) eCell.setValue(null);
                        }
                    }
                } else {
                    log.info("row or col member is not complete.");
                }
            }
            // A cleared row drops all its cells: a null is added and every non-null cell removed,
            // leaving only nulls.
            if(isClearRow) {
                eCellList.add(null);

                for (Iterator<ECell> iterator = eCellList.iterator(); iterator.hasNext(); ) {
                    ECell next = iterator.next();
                    if(next == null) {
                        continue;
                    }
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 根据Excel中的数据更新动态模板的电子表格
     */
    private void updateDynamicSpreadManager() {

            // Dynamic-template import: one pass over the sheet, with one update event at the end.
            SpreadJsAction spreadJsAction = new SpreadJsAction(this.abstractReportPlugin, getSpreadKey());
            Spread spread = new Spread();
            ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
            int rowOffset = exportTemplateHelper.getTemplateRowOffset(this.currentTemplateModel, importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE);
            int colOffset = 1;//数据区域列偏移
            // Dynamic templates are backed by EbSpreadManager with one sheet.
            EbSpreadManager ebSpreadManager = (EbSpreadManager) this.currentEbSpreadManager;
            IEBook ebook = ebSpreadManager.getEbook();
            ISheet sheet = ebook.getSheet(0);
            List<List<ECell>> table = sheet.getTable();
            Map<String, Long> dimemsionViews = this.currentEbSpreadManager.getDimemsionViews();
            List<String> rowpartitionDims = ebSpreadManager.getRowpartitionDims();
            List<String> colpartitionDims = ebSpreadManager.getColpartitionDims();
            IPartitionSetting partitionSetting = currentTemplateModel.getPartitionSetting();
            PartitionInfo partitionInfo = partitionSetting.getPartitionInfo();
            // Value cells start after the partition start plus one row per column dimension and
            // one column per row dimension.
            String startposition = partitionInfo.getStartposition();
            Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();

            Member metricMember = null;
            Map<String, PageViewDimMember> pageViewDims = this.currentEbSpreadManager.getPageViewDims();
            // Only the page metric member is used as the starting metric.
            for(Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()){
                String key = entry.getKey();
                if(!StringUtils.equals(SysDimensionEnum.Metric.getNumber(), key)) continue;
                PageViewDimMember value = entry.getValue();
                String number = value.getNumber();
                Long entityViewId = dimemsionViews.get(key);
                metricMember = importBaseManager.getModelCacheHelper().getMember(key, entityViewId, number);
                break;
            }

            // Example: start "B3" gives x 1 and y 2. With 2 column dimensions and 1 row dimension,
            // values start at spread row 4, column 2.
            Point point = ExcelUtils.pos2Point(startposition);
            int rowDimSize = rowpartitionDims.size();
            int colDimSize = colpartitionDims.size();
            int valueRowStart = point.y + colDimSize;
            int valueColStart = point.x + rowDimSize;

            List<Map<String, Object>> valueMapList = new ArrayList<>(16);

            for (int row = 0, len = table.size(); row < len; row++) {
                List<ECell> eCellList = table.get(row);
                if(CollectionUtils.isEmpty(eCellList)) {
                    continue;
                }
                ECell eCell;
                // Header rows are skipped.
                if(row < valueRowStart) {
                    continue;
                }

                // Excel row = spread row + header offset, and Excel column = spread column + 1 for
                // the marker column.
                int excelRowIndex = row + rowOffset;
                for (int col = 0, len1 = eCellList.size(); col < len1; col++) {
                    eCell = eCellList.get(col);

                    if(col < valueColStart) {
                        continue;
                    }
                    int excelColIndex = col + colOffset;
                    Object cellValue = getCellValue(excelRowIndex, excelColIndex);

                    // Empty cells are skipped unless empty-cover import is running, where they
                    // become null.
                    if (cellValue == null || StringUtils.isEmpty(cellValue.toString())) {
                        if (importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import)
                            continue;
                        cellValue = null;
                    }
                    // Placeholders are skipped, except in empty-cover import.
                    if(importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import && cellValue != null && specialCharacters.contains(cellValue.toString().trim())){
                        continue;
                    }

                    int excelX = col + colOffset;
                    int excelY = row + rowOffset;

                    // Only cells with both row and column members are validated and written.
                    Map<String, CellDimMember> rowpartitionDimMemsByRow = ebSpreadManager.getRowpartitionDimMemsByRow(row);
                    Map<String, CellDimMember> colpartitionDimMemsByCol = ebSpreadManager.getColpartitionDimMemsByCol(col);
                    //行成员或者列成员未填写的，不在此处进行校验
                    if (rowpartitionDimMemsByRow != null && colpartitionDimMemsByCol != null
                        && rowpartitionDimMemsByRow.size() != 0 && colpartitionDimMemsByCol.size() != 0) {
                        colpartitionDimMemsByCol.putAll(rowpartitionDimMemsByRow);

                        Set<String> noPermissionSet = new HashSet<String>(16);
                        Set<String> noLeafSet = new HashSet<String>(16);//非明细成员

                        for (Map.Entry<String, CellDimMember> entry : colpartitionDimMemsByCol.entrySet()) {//行成员和列成员(放在同一个map中)
                            String dimNum = entry.getKey();
                            CellDimMember value = entry.getValue();
                            String dimMemberNumber = value.getDimMemberNumber();
                            if(StringUtils.isBlank(dimMemberNumber) || value.isProperty()) continue;
                            // View per dimension. Entity always uses the current entity view.
                            Long entityViewId = dimemsionViews.get(dimNum);
                            if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNum)) {//特殊处理实体维度
                                entityViewId = importBaseManager.getCurrentEntityViewId();
                            }
                            Member member = importBaseManager.getModelCacheHelper().getMember(dimNum, entityViewId, dimMemberNumber);
                            if (member == null) {
                                continue;
                            }
                            if (!checkDimPermission(datasetID, dimNum, dimMemberNumber)) {
                                noPermissionSet.add(member.getName());
                                continue;
                            }

                            if(!member.isLeaf()
                                || (member.isAnalyzeMember() && member.isLeaf() && !DimensionViewServiceHelper.isLeaf(importBaseManager.getModelCacheHelper(), dimemsionViews, member.isLeaf(), dimNum, dimMemberNumber, value.getPartition())) ){
                                noLeafSet.add(member.getName());
                            }else{
                                boolean metric = value.isMetric();
                                if(metric) metricMember=member;
                            }
                        }

                        // A locked non-leaf cell is cleared silently, while an ordinary lock adds
                        // a message. A null cell skips the lock checks.
                        if (CollectionUtils.isNotEmpty(noLeafSet) || pageAndViewMemIsNoleaf) {//有非明细成员非明细不允许导入
                            if (eCell != null) {
                                //非明细单元格被锁定，不会导入
                                if (checkCellIsNoLeafLock(col, row)) {
                                    eCell.setValue(null);
                                    continue;
                                }
                                if(checkCellIsLock(col, row)){
                                    eCell.setValue(null);
                                    String errorInfo = ResManager.loadResFormat("【%1】单元格被锁定，不会导入", "BgmReportImportDataPlugin_48",
                                            "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelX, excelY)});
                                    importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName, excelY, excelX);
                                    continue;
                                }
                            }
                        } else {
                            //叶子成员单元格被锁定，不会导入
                            if (checkCellIsLock(col, row)) {
                                if (eCell != null)
                                    eCell.setValue(null);
                                String errorInfo = ResManager.loadResFormat("【%1】单元格被锁定，不会导入", "BgmReportImportDataPlugin_48",
                                        "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelX, excelY)});
                                importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName, excelY, excelX);
                                continue;
                            }
                        }
                        // Missing permission keeps the value out of the update with a message.
                        if(CollectionUtils.isNotEmpty(noPermissionSet)) {
                            if(eCell != null) eCell.setValue(null);
                            String errorInfo = ResManager.loadResFormat("【%1】单元格存在没有编辑权限的成员【%2】，不会导入", "BgmReportImportDataPlugin_47"
                                , "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelX, excelY), String.join(";", noPermissionSet)});
                            importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName, excelY, excelX);
                        } else {
                            // A value of the wrong metric type is not written.
                            if(importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import && metricMember != null){
                                Map<String, Integer> metricDatatypeMap = currentEbSpreadManager.getMetricDatatypeMap();
                                Integer metricDataType = metricDatatypeMap.get(metricMember.getNumber());
    
                                boolean b = checkMetricDataType(currentTemplateModel.getTemplateBaseInfo().getDataunit(), this.sheetName, metricDataType + "", metricMember.getNumber(), cellValue, excelX, excelY);
                                if (!b) {
                                    if(eCell != null) eCell.setValue(null);
                                    continue;
                                }
                            }
    
                            HashMap<String, Object> valueMap = new LinkedHashMap<>(3);
                            valueMap.put("r",row);
                            valueMap.put("c",col);
                            // A null value queues the cell for deletion with the key row +
                            // separator + column.
                            if (cellValue == null) {
                                this.currentEbSpreadManager.getToDeleteData().add(row + currentEbSpreadManager.getDeleteSepar() + col);
                            }
                            valueMap.put("v", cellValue);
                            valueMapList.add(valueMap);
                        }
                    }
                }
            }

        // All cells go in one update event, and any exception propagates.
        if (valueMapList.size() > 0) {
            SpreadEvent spreadEvent = buildSpreadEvent(spread, valueMapList);
            spreadJsAction.updateCellValue(spreadEvent);
        }
    }

    /**
     *
     * @param areaOverlap 区域之间是否有重合行或者列
     * @param areaManager 数据区域
     * @param rowIndex Excel中的行
     * @param currentAreaPos 当前数据区域的范围
     * @return 该行是否属于其他数据区域
     */
    private boolean isNextArea(String areaOverlap, MultiAreaManager areaManager, int rowIndex, String currentAreaPos) {
        // Only floating areas without row overlap can run into another area's marker.
        if(!"row".equals(areaOverlap) && areaManager.getFloatonWhere() != -1){
            Object cellValue = getCellValue(rowIndex, 0);
            if(cellValue == null || StringUtils.isBlank(cellValue.toString())) {
                return false;
            }
            String value = cellValue.toString();
            String[] split = value.split(";");
            boolean flag = false;
            for(String s1 : split){
                String[] split1 = s1.split(":");
                // A marker part that differs from this area's position and looks like a range (one
                // colon) means another area starts.
                if(!currentAreaPos.equals(s1) && split1.length == 2) {
                    flag = true;
                    break;
                }
            }
            return flag;
        }
        return false;
    }

    /**
     * Checks every controller except the non-leaf ones. Example: row 3, column 5 is locked when
     * any such controller maps row 3 to a set holding 5.
     */
    private boolean checkCellIsLock(int col, int row) {
        if (lockCellsMap != null && lockCellsMap.size() > 0) {
            for (Map.Entry<ISpreadLockControl, Map<Integer, Set<Integer>>> entry : lockCellsMap.entrySet()) {
                ISpreadLockControl key = entry.getKey();
                // Non-leaf locks are tested separately, so non-leaf cells can be cleared without a
                // message.
                if (key instanceof RealFixNoLeafCellLockController || key instanceof RealNoLeafCellLockController){//非明细锁定单独判断
                    continue;
                }
                Map<Integer, Set<Integer>> lockCells = entry.getValue();
                if (lockCells != null && lockCells.size() > 0) {
                    Set<Integer> cols = lockCells.get(row);
                    if (cols != null && cols.contains(col)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the first non-leaf controller found in the map.
     */
    private boolean checkCellIsNoLeafLock(int col, int row) {
        if(lockCellsMap != null && lockCellsMap.size() > 0){
            for (Map.Entry<ISpreadLockControl, Map<Integer, Set<Integer>>> entry : lockCellsMap.entrySet()) {
                ISpreadLockControl key = entry.getKey();
                if (key instanceof RealFixNoLeafCellLockController || key instanceof RealNoLeafCellLockController){
                    Map<Integer, Set<Integer>> lockCells = entry.getValue();
                    if (lockCells != null && lockCells.size() > 0) {
                        Set<Integer> cols = lockCells.get(row);
                        // The answer comes from that controller alone.
                        return cols != null && cols.contains(col);
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 1.下拉列表中的取值是否有效<br>
     * 2.数据是不是数字型<br>
     * 3.数值型数据是否越界<br>
     * 4.日期型数据是否是日期型<br>
     *
     * @param dataUnit       数据单位
     * @param sheetName      当前的Sheet页
     * @param metricDataType 指标数据类型
     * @param metricMember   指标编码
     * @return 数据是否合法
     */
    protected boolean checkMetricDataType(String dataUnit, String sheetName, String metricDataType, String metricMember, Object value, int x, int y) {
        // Null (empty-cover) values pass.
        if (value == null) {
            return true;
        }
        // Rate, currency and non-monetary types must be numbers, date types dates, and enum types
        // a known enum name. Any other type passes.
        if (metricDataType != null) {

            if (MetricDataTypeEnum.RATE.getIndex().equals(metricDataType) || MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricDataType)) {//货币金额|非货币金额|比率
                return checkDataIsDouble(dataUnit, sheetName, value, x, y);
            } else if (MetricDataTypeEnum.DATE.getIndex().equals(metricDataType)) {//日期;如：2019/09/10
                return checkDataIsDate(sheetName, value, x, y);
            } else if (MetricDataTypeEnum.ENUM.getIndex().equals(metricDataType)) {//枚举值
                return checkEnumValueIsValid(sheetName, metricMember, String.valueOf(value), x, y);
            }
        } else {
            // A null type is rejected.
            return false;
        }
        return true;
    }

    /**
     * 校验数据是否是Double类型
     *
     * @param value     需要校验的值
     * @param sheetName 当前的Sheet页
     * @param x         工作表单列号（从0开始计数）
     * @param y         工作表单中行号
     * @return 数据是否是Double类型
     */
    protected boolean checkDataIsDouble(String dataUnit, String sheetName, Object value, int x, int y) {

        // Empty values are rejected here.
        if (value == null || "".equals(value.toString())) {
            return false;
        }
        BigDecimal tmpValue = null;
        try {
            // Accepts decimals with a point, or zero. Integers pass after ".0" is added. Example:
            // "12" fails, then "12.0" matches.
            Pattern compile = Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$");
            // Non-numeric text throws here and gets the "numbers only" message.
            value = new BigDecimal(value.toString());
            boolean isDouble = compile.matcher(value.toString()).find();
            if (!isDouble) {
                isDouble = compile.matcher(value + ".0").find();
                if (!isDouble) {
                    importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat("【%1】单元格只能填入数字，请重新填入。",
                        "BgmReportImportDataPlugin_33", "epm-eb-business", new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y, x);
                    return false;
                }
            }
            BigDecimal unit = null;
            // The data unit is a power of ten. Example: unit "4" turns 3.5 into 35000 before the
            // range check.
            if (kd.bos.util.StringUtils.isNotEmpty(dataUnit) && !"0".equals(dataUnit)) {
                unit = BigDecimal.TEN.pow(Integer.parseInt(dataUnit));
            }
            if (unit == null) {
                tmpValue = new BigDecimal(String.valueOf(value));
            } else {
                tmpValue = new BigDecimal(String.valueOf(value)).multiply(unit);
            }
            // The scaled value must lie within the constant bounds inclusive.
            if (tmpValue.compareTo(BgConstant.MAX_VALUE) <= 0 && tmpValue.compareTo(BgConstant.MIN_VALUE) >= 0) {
                return true;
            }
            importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat("【%1】单元格填入的数值超出范围，请重新填入<18的数值。",
                "BgmReportImportDataPlugin_34", "epm-eb-business", new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y, x);
            return false;
        } catch (Exception ex) {
            importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat("【%1】单元格只能填入数字，请重新填入",
                "BgmReportImportDataPlugin_35", "epm-eb-business", new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y, x);
            return false;
        }
    }

    /**
     * 校验数据是否是时间类型
     *
     * @param value     需要校验的值
     * @param sheetName 当前的Sheet页
     * @param x         工作表单列号（从0开始计数）
     * @param y         工作表单中行号
     * @return 数据是否是日期类型
     */
    protected boolean checkDataIsDate(String sheetName, Object value, int x, int y) {

        String values = String.valueOf(value);
        // Values starting with /OADate are accepted without parsing.
        if(values.startsWith("/OADate")){
            return true;
        }
        if (!DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "yyyy/MM/dd")
            && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "yyyy-MM-dd")
            && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY/M/d")
            && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY/M/dd")
            && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY/MM/d")
            && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY-M-d")
            && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY-MM-d")
            && !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY-M-dd")) {
            // Reached only when all eight formats fail.
            importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat("【%1】单元格只能日期类型，如2019/09/10，请重新填入",
                "BgmReportImportDataPlugin_36", "epm-eb-business", new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y, x);
            return false;
        }
        return true;
    }

    //校验枚举值在系统中是否存在
    protected boolean checkEnumValueIsValid(String sheetName, String metricMember, String enumValue, int x, int y) {
        // Valid enum names per metric code. An unknown metric rejects the value.
        Map<String, Set<String>> map = getValidEnumValuesMap();
        Set<String> valueSet = map.get(metricMember);
        if(valueSet != null && valueSet.contains(enumValue)){
            return true;
        }

        importBaseManager.getImportErrorManager().addCellErrorInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat("【%1】单元格只能输入枚举值，请重新填入。",
            "BgmReportImportDataPlugin_37", "epm-eb-business", new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y, x);
        return false;
    }

    /**
     * Enum names per metric code, loaded once per sheet.
     */
    private Map<String, Set<String>> validEnumValuesMap = null;

    protected Map<String, Set<String>> getValidEnumValuesMap() {
        // Loads the model's enum metrics with their enum names on first use.
        if (validEnumValuesMap == null) {
            validEnumValuesMap = new HashMap<>(16);
            QFilter q1 = new QFilter("model", "=", importBaseManager.getModelId());
            QFilter q2 = new QFilter("datatype", "=", MetricDataTypeEnum.ENUM.getIndex());
            DynamicObjectCollection docs = QueryServiceHelper.query("epm_metricmembertree", "number,enumentryentity.enumname", new QFilter[]{q1, q2});
            if (docs != null) {
                String memNumber = null;
                String enumName = null;
                for (DynamicObject dynamicObject : docs) {
                    memNumber = dynamicObject.getString("number");
                    enumName = dynamicObject.getString("enumentryentity.enumname");
                    // Query rows are flattened per enum entry, so names are collected per code.
                    Set<String> enumNames = validEnumValuesMap.computeIfAbsent(memNumber, k -> new HashSet<String>(16));
                    enumNames.add(enumName);
                }
            }
        }
        return validEnumValuesMap;
    }

    /**
     * 创建SpreadEvent
     *
     * @param spread       电子表格
     * @param valueMapList 电子表格值的集合
     * @return 电子表格事件
     */
    private SpreadEvent buildSpreadEvent(Spread spread, List<Map<String, Object>> valueMapList) {
        // Values are wrapped under "values", the form the spread action reads.
        SpreadPostDataInfo spreadPostDataInfo = new SpreadPostDataInfo();
        LinkedHashMap<String, Object> valueMapLinkedList = new LinkedHashMap<>();
        valueMapLinkedList.put("values", valueMapList);
        spreadPostDataInfo.setValues(valueMapLinkedList);
        return new SpreadEvent(spread, spreadPostDataInfo);
    }


    /**
     * Sheet页维度的导入
     */
    private void doImport() {
        // A page entity that differs from the context entity also has its report marked
        // temp-saved, with the current time.
        String entityNumberStrInPageDim = pageDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        Date modifyDate = null;
        if(StringUtils.isNotBlank(entityNumberStrInPageDim)){
            Member member = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), importBaseManager.getCurrentEntityViewId(), entityNumberStrInPageDim);
            if(member != null && !IDUtils.equals(member.getId(), importBaseManager.getCurrentEntityId())) {
                modifyDate = TimeServiceHelper.now();
                updateReportProcessStatus(importBaseManager.getModelId(), member.getId(),
                    currentTemplateModel.getTemplateBaseInfo().getId(), importBaseManager.getCurrentPeriodId(), importBaseManager.getCurrentDataTypeId(), importBaseManager.getCurrentVersionId(),
                    importBaseManager.getCurrentEntityViewId(), BgTaskStateEnum.TEMPSAVE, modifyDate);
            }
        }
        // The context entity's report is marked too, with the same date, or null when no other
        // entity was marked.
        updateReportProcessStatus(importBaseManager.getModelId(), importBaseManager.getCurrentEntityId(),
            currentTemplateModel.getTemplateBaseInfo().getId(), importBaseManager.getCurrentPeriodId(), importBaseManager.getCurrentDataTypeId(), importBaseManager.getCurrentVersionId(),
            importBaseManager.getCurrentEntityViewId(), BgTaskStateEnum.TEMPSAVE, modifyDate);

        // Fixed templates import per data area, and others import in one pass.
        if (currentTemplateModel instanceof FixTemplateModel) {
            //固定模板修改内存模板
            updateFixSpreadManager();
        } else {
            //动态模板修改内存
            updateDynamicSpreadManager();
        }
        // Saves even when cells were cleared.
        saveReportData(abstractReportPlugin);
    }

    /**
     * 保存报表插件中的数据
     *
     * @param abstractReportPlugin 报表插件
     */
    private void saveReportData(AbstractReportPlugin abstractReportPlugin) {
        // The page cache flag marks this save as not coming from a toolbar click.
        importBaseManager.getFormView().getPageCache().put("isFromItemClickSave", "false");
        long startTime = System.currentTimeMillis();
        // Saves all data held by the plugin, and the time taken is logged.
        abstractReportPlugin.beginSaveReportData();
        log.info("saveReportData 保存数据耗时：{}", System.currentTimeMillis() - startTime);
    }

    /**
     * 修改报表（状态）
     *
     */
    private void updateReportProcessStatus(Long modelId, Long entityId, Long templateId, Long periodId, Long dataTypeId,
                                           Long versionId, Long entityViewId, BgTaskStateEnum bgTaskStateEnum, Date modifyDate) {
        // Status changes only when a process row exists for this exact combination.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("entity", "=", entityId);
        qFilter.and("template", "=", templateId);
        qFilter.and("period", "=", periodId);
        qFilter.and("datatype", "=", dataTypeId);
        qFilter.and("version", "=", versionId);
        try {
            DynamicObject reportProcess = QueryServiceHelper.queryOne("eb_reportprocess", "id", qFilter.toArray());
            // Without a row nothing is updated.
            if (reportProcess != null) {
                Set<Long> templateIdSet = new HashSet<>();
                templateIdSet.add(templateId);
                // The request covers only this template.
                UpdateRptProcessStatusRequest updateRptProcessStatusRequest = new UpdateRptProcessStatusRequest(
                        modelId, entityViewId, templateIdSet, entityId, periodId, dataTypeId, versionId, 0L, bgTaskStateEnum
                );
                updateRptProcessStatusRequest.setModifyDate(modifyDate);
                ReportProcessAggService.getInstance().updateReportProcessStatus(updateRptProcessStatusRequest);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so import goes on.
            log.error("importData updateReportProcessStatus error");
            log.error(e);
        }
    }

    /**
     * 导入后错误信息
     */
    private void afterImport() {

        // Always runs, so sheet and cell errors are written back even when checks failed.
        importBaseManager.getImportErrorManager().writeTableData2ErrorWorkBook(importBaseManager.getCurrentWorkBookIndex(), fileName, this.sheetName, tableData);
    }

    /**
     * 执行Sheet页级别的导入动作
     */
    public void execute() {

        //检查导入的模板是否合法
        boolean passCheck = beforeImport();
        // Data is written only when every check passed.
        if (passCheck) {
            doImport();
        }
        // Error output runs whether or not import happened.
        afterImport();
    }

}
