/*
 * Builds the XLSX download of an apply bill, or of its empty template. It uses one sheet per
 * distinct template referenced by the entries. export loads each template and gives it a unique
 * sheet name. writeSheet then gets the template's visible columns, hidden dimensions and the
 * column dimension members of the measure and calculated columns. It writes the rows in a fixed
 * top-to-bottom order. The row counter r is the only state shared between the blocks, so rows must
 * be created in this sequence. The workbook is then handed to WriteExcelUtil.downFile under the
 * given or a default file name.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * Writes the apply bill workbook the data import reads back, one sheet per template: the
 * "#kingdee#" mark; the template number as "#number#"; the hidden dimensions and their members;
 * a block giving each measure or calculated column its dimension members, one row per dimension
 * ("#dimension" in the first column, "#member" under each column); the row of column keys; the
 * group titles when the template has any; the column titles; then the data rows.
 */
public class BgApplyBillDataExportPlugin {

    /**
     * A single shared instance. The class holds no per-call state, so one object serves every
     * export.
     */
    private static final BgApplyBillDataExportPlugin INSTANCE = new BgApplyBillDataExportPlugin();

    private BgApplyBillDataExportPlugin() {
    }

    public static BgApplyBillDataExportPlugin getInstance() {
        return INSTANCE;
    }

    /**
     * @param templateData  rows to write per template id, each a map of column key to value;
     *                      ignored for a template download
     * @param entryTemplateInfo the templates of the bill, by entry
     * @param enableCols    the columns that can be filled, per template id; they are marked in the
     *                      title row
     * @param fileName      the file name, or null for the default
     * @param isTemplate    only the headers are written
     */
    public void export(Map<Long, List<Map<String, Object>>> templateData, Map<String, Long> entryTemplateInfo, Long modelId,
                       IFormView view, String billNumber, Map<Long, List<String>> enableCols, String fileName,
                       String sheetSuffix, boolean isTemplate, SchemeAssignDimGroup schemeAssignDimGroup) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Map<String, String>> varInfo = ReportVarUtil.getVarInfo(schemeAssignDimGroup);
        XSSFWorkbook workbook = new XSSFWorkbook();
        // The LinkedHashSet drops template ids shared by several entries and keeps the entries'
        // order. A null map yields no templates.
        Set<Long> templateIds = entryTemplateInfo == null ? new LinkedHashSet<>(0) : new LinkedHashSet<>(entryTemplateInfo.values());
        Set<String> sheetNames = new HashSet<>(templateIds.size());
        for (Long templateId : templateIds) {
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_applytemplate", "id,number,name,cachedata_tag");
            // Templates that can no longer be loaded are skipped and get no sheet.
            if (template == null) {
                continue;
            }
            String sheetName = sheetName(template.getString("name"), sheetSuffix, sheetNames);
            XSSFSheet sheet = workbook.createSheet(sheetName);
            // A null enableCols list means no title is marked. Rows are null for a template
            // download or when no data map is given, so only the headers are written.
            writeSheet(sheet, template, modelCacheHelper, varInfo,
                    enableCols == null ? null : enableCols.get(templateId),
                    isTemplate || templateData == null ? null : templateData.get(templateId));
        }
        // When no template produced a sheet, a blank one is added so the downloaded file still
        // holds a sheet.
        if (workbook.getNumberOfSheets() == 0) {
            workbook.createSheet();
        }
        // The default name formats the bill number into the resource string, using an empty text
        // when the number is null.
        String name = StringUtils.isNotEmpty(fileName) ? fileName
                : ResManager.loadResFormat("申报单据_%1.xlsx", "BgApplyBillDataExportPlugin_0", "epm-eb-formplugin",
                billNumber == null ? "" : billNumber);
        WriteExcelUtil.downFile(view, workbook, name);
    }

    @SuppressWarnings("unchecked")
    private void writeSheet(XSSFSheet sheet, DynamicObject template, IModelCacheHelper modelCacheHelper,
                            Map<String, Map<String, String>> varInfo, List<String> enableCols, List<Map<String, Object>> rows) {
        Long templateId = template.getLong("id");
        Map<String, String> hiddenDims = BgApplyBillUtils.getInstance().getHiddenDimMemNumMap(template.getString("cachedata_tag"), modelCacheHelper, varInfo);
        Map<String, Object> entityInfo = BgApplyBillUtils.getInstance().getMainEntityInfoByTemplate(templateId, modelCacheHelper, varInfo);
        // The list is copied so removeIf below does not change the list inside entityInfo.
        List<BaseColumn> columns = new ArrayList<>((List<BaseColumn>) entityInfo.get("col"));
        Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colTypes = ApplyTemplateColCfgService.getInstance().queryColCfgMapByTemplateId(templateId, FormTypeEnum.APPLY);
        List<String> hideCols = CentralAppBillService.getInstance().getConfigCols(colTypes, ColCfgPropEnum.HIDE);
        // Hidden columns are dropped before anything is written, so no key, title or data cell is
        // produced for them.
        columns.removeIf(column -> hideCols.contains(column.getKey()));
        List<BaseColumn> measureColumns = columns.stream()
                .filter(e -> e.getType() == ColumnEnum.Measure || e.getType() == ColumnEnum.Cal).collect(Collectors.toList());
        // Only measure and calculated columns are given members, keyed by column key and then by
        // dimension number.
        Map<String, Map<String, String>> colDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureColumns, modelCacheHelper, true);

        int r = 0;
        // Rows 0 and 1 hold the mark, then the template name and its number wrapped in "#". For
        // example, number "T01" becomes "#T01#".
        sheet.createRow(r++).createCell(0).setCellValue("#kingdee#");
        XSSFRow templateRow = sheet.createRow(r++);
        templateRow.createCell(0).setCellValue(template.getString("name"));
        templateRow.createCell(1).setCellValue("#" + template.getString("number") + "#");

        XSSFRow hiddenDimRow = sheet.createRow(r++);
        XSSFRow hiddenMemRow = sheet.createRow(r++);
        hiddenDimRow.createCell(0).setCellValue(ResManager.loadKDString("隐藏维", "BgApplyBillDataExportPlugin_1", "epm-eb-formplugin"));
        hiddenMemRow.createCell(0).setCellValue(ResManager.loadKDString("隐藏维成员", "BgApplyBillDataExportPlugin_2", "epm-eb-formplugin"));
        // Hidden dimensions start in column 1. Each dimension and its member share a column, both
        // prefixed with "#".
        int c = 1;
        for (Map.Entry<String, String> hidden : hiddenDims.entrySet()) {
            hiddenDimRow.createCell(c).setCellValue("#" + hidden.getKey());
            hiddenMemRow.createCell(c).setCellValue("#" + hidden.getValue());
            c++;
        }

        // The block header row spans every column, so each column is looked at for members.
        XSSFRow blockRow = sheet.createRow(r++);
        blockRow.createCell(0).setCellValue(ResManager.loadKDString("列维度", "BgApplyBillDataExportPlugin_3", "epm-eb-formplugin"));
        // The filler cells run from column 1 to the last column index.
        for (int i = 1; i < columns.size(); i++) {
            blockRow.createCell(i).setCellValue(" ");
        }
        // Every dimension used by any measure column gets one row, in first-seen order.
        Set<String> blockDims = new LinkedHashSet<>(16);
        for (Map<String, String> members : colDimMembers.values()) {
            blockDims.addAll(members.keySet());
        }
        for (String dim : blockDims) {
            XSSFRow dimRow = sheet.createRow(r++);
            dimRow.createCell(0).setCellValue("#" + dim);
            for (int i = 0; i < columns.size(); i++) {
                Map<String, String> members = colDimMembers.get(columns.get(i).getKey());
                // Column 0 holds the "#dim" label, so members go only from index 1 on. For
                // example, member "E01" of dimension "Entity" on the column at index 3 is written
                // there as "#E01". Columns without that dimension stay empty.
                if (i > 0 && members != null && members.get(dim) != null) {
                    dimRow.createCell(i).setCellValue("#" + members.get(dim));
                }
            }
        }

        // The header row positions follow from r. With two block dimensions, the block row is 4,
        // the dimension rows are 5 and 6, the key row is 7, the group row is 8 if any column has a
        // group title, and the title row is 9 (otherwise 8).
        XSSFRow keyRow = sheet.createRow(r++);
        boolean hasGroupTitle = columns.stream().anyMatch(col -> StringUtils.isNotEmpty(col.getGrouptitle()));
        XSSFRow groupRow = hasGroupTitle ? sheet.createRow(r++) : null;
        XSSFRow titleRow = sheet.createRow(r++);
        for (int i = 0; i < columns.size(); i++) {
            BaseColumn column = columns.get(i);
            keyRow.createCell(i).setCellValue(column.getKey());
            if (groupRow != null) {
                groupRow.createCell(i).setCellValue(column.getGrouptitle() == null ? "" : column.getGrouptitle());
            }
            // A missing title falls back to the column key. Fillable columns are prefixed with
            // "*", so "Amount" becomes "*Amount".
            String title = column.getTitle() == null ? column.getKey() : column.getTitle();
            if (enableCols != null && enableCols.contains(column.getKey())) {
                title = "*" + title;
            }
            titleRow.createCell(i).setCellValue(title);
        }

        if (rows != null) {
            for (Map<String, Object> data : rows) {
                XSSFRow dataRow = sheet.createRow(r++);
                for (int i = 0; i < columns.size(); i++) {
                    // Values are looked up by column key and written as text. Null values leave
                    // the cell unset, and map keys without a visible column are ignored.
                    Object value = data.get(columns.get(i).getKey());
                    if (value != null) {
                        dataRow.createCell(i).setCellValue(String.valueOf(value));
                    }
                }
            }
        }
    }

    /**
     * Replaces the characters Excel forbids in sheet names with "_" and cuts the name to 28
     * characters, leaving room for a numbered suffix under Excel's 31-character limit.
     */
    private static String sheetName(String name, String suffix, Set<String> used) {
        String base = (name == null ? "sheet" : name) + (suffix == null ? "" : suffix);
        base = base.replaceAll("[\\\\/?*\\[\\]:]", "_");
        if (base.length() > 28) {
            base = base.substring(0, 28);
        }
        String sheetName = base;
        int i = 1;
        // Set.add returns false for a name already used, so duplicates get "_1", "_2" and so on.
        // For example, two templates named "Budget" give "Budget" and "Budget_1".
        while (!used.add(sheetName)) {
            sheetName = base + "_" + i++;
        }
        return sheetName;
    }
}
