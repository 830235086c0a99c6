/*
 * Imports an uploaded Excel sheet of decomposition values for one dimension of a decompose task
 * opened from the parent view. The OK click checks the scheme, the task and the dimension status,
 * then builds the expected template through DecomposeTaskService. It compares the sheet's header
 * row with that template and reads every later row into a map keyed by the template's header keys.
 * validData collects row errors. With no errors, importData replaces the child decompose logs and
 * the task is saved as started. Otherwise the messages go into an extra column and the workbook is
 * offered for download.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.formplugin.dataUpload.importandexport.BaseImportPlugin;
import kd.epm.eb.spread.report.excel.helper.POIHelper;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Import dialog plugin. It expects the parent view to supply model, scheme and decompose_agent,
 * and its page cache to hold currentTaskId and thisDecDimensionCache as a DecDimension JSON.
 */
public class DecomposeImportPlugin extends BaseImportPlugin {

    private static final Log log = LogFactory.getLog(DecomposeImportPlugin.class);
    /**
     * Service singletons are fetched once per plugin instance and shared by all of its methods.
     */
    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();
    private final DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();

    /**
     * The same key is used for listener registration and for dispatch in click.
     */
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons route to click, but only the OK key gets handling in this class after
        // super.click.
        this.addClickListeners(BTNOK, "btncancel");

        AttachmentPanel attach = (AttachmentPanel) this.getControl("attachmentpanelap");
        // Registers this plugin for upload events on the attachment panel.
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if (BTNOK.equals(key)) {
            // At least one uploaded workbook is expected. Only the first workbook and its first
            // sheet are read, and any others are ignored.
            List<XSSFWorkbook> uploadBooks = getXSSFWorkbooks();
            XSSFWorkbook workbook = uploadBooks.get(0);
            XSSFSheet sheet = workbook.getSheetAt(0);

            IFormView parentView = this.getView().getParentView();
            IDataModel parentViewModel = parentView.getModel();
            DynamicObject model = (DynamicObject) parentViewModel.getValue("model");
            DynamicObject scheme = (DynamicObject) parentViewModel.getValue("scheme");
            // The scheme is checked before anything else so an unstarted scheme fails early. The
            // page cache must hold a numeric currentTaskId, or parseLong throws.
            validScheme(scheme);
            long taskId = Long.parseLong(parentView.getPageCache().get("currentTaskId"));
            String agent = (String) parentViewModel.getValue("decompose_agent");
            String schemeType = scheme.getString("type");

            DynamicObject task = this.decomposeTaskService.queryTaskById(taskId);
            validTask(task);
            String decDimensionJson = task.getString("decdimensionjson");
            // The task's stored dimension list gives each dimension's decompose status, and the
            // cached current dimension is looked up in it by number.
            List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);

            DecDimension decDimension = JSON.parseObject(parentView.getPageCache().get("thisDecDimensionCache"), DecDimension.class);
            validDimension(decDimensions, decDimension);

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getLong("id"));
            // The template is rebuilt from the same model, scheme type, dimensions and agent, so
            // its header map defines the column order and the keys for each row.
            ImportEntity importEntity = this.decomposeTaskService.prepareTemplateData(modelCache, schemeType, decDimensions, decDimension.getDimNumber(), agent);
            Map<String, Header> sheetHeaderMap = importEntity.getSheetHeaderMap();

            // check the uploaded sheet's header row against the template
            validHeader(sheetHeaderMap, sheet);

            int lastRowNum = sheet.getLastRowNum();

            // Rows 0 and 1 sit above the header row at index 2, so data starts at index 3. For
            // example, lastRowNum 10 gives eight data rows, indexes 3 to 10.
            int dataStartRowNum = 3;
            List<Map<String, String>> dataList = new ArrayList(lastRowNum);
            new XSSFFormulaEvaluator(workbook);
            // All formula cells are evaluated first, so cells holding formulas carry computed
            // results when their values are read below.
            XSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);

            // Each sheet row adds exactly one map, and a missing row adds an empty one. This keeps
            // list index plus 3 equal to the sheet row index, which the error write-back relies
            // on.
            for (int i = dataStartRowNum; i <= lastRowNum; i++) {
                XSSFRow row = sheet.getRow(i);
                Map<String, String> data = new HashMap(sheetHeaderMap.size());
                if (row != null) {
                    int cellNum = 0;
                    String cellValue;
                    String entryKey;
                    for (Map.Entry<String, Header> headerEntry : sheetHeaderMap.entrySet()) {
                        // Columns are matched by position in the header map's iteration order, not
                        // by header text.
                        XSSFCell cell = row.getCell(cellNum++);
                        cellValue = (String) POIHelper.getCellValue(cell);
                        entryKey = headerEntry.getKey();
                        // Only the change column is rounded, to six decimals with HALF_UP:
                        // 1.2345678 becomes 1.234568 and 10 becomes 10.000000. Text that doesn't
                        // parse is kept unchanged, and stringToBigDecimal rejects it later.
                        if (StringUtils.isNotEmpty(cellValue) && "change".equals(entryKey)) {
                            try {
                                BigDecimal bigDecimal = new BigDecimal(cellValue);
                                bigDecimal = bigDecimal.setScale(6, BigDecimal.ROUND_HALF_UP);
                                cellValue = bigDecimal.toString();
                            } catch (NumberFormatException e) {
                                // non-numeric values are kept as they are
                            }
                        }
                        data.put(entryKey, cellValue);
                    }
                }
                dataList.add(data);
            }

            Map<Integer, String> errorMap = new HashMap<>(16);
            // Errors are keyed by list index, not sheet row.
            validData(modelCache, decDimension, dataList, errorMap);

            // importData writes the new dimension JSON into the task but doesn't save it. Setting
            // the status and saving here persists both changes in one save before the parent gets
            // "success".
            if (errorMap.isEmpty()) {
                this.importData(modelCache, dataList, decDimension, task);
                task.set("status", TaskStatus.START.getValue());
                SaveServiceHelper.save(new DynamicObject[]{task});
                this.getView().returnDataToParent("success");
                this.getView().close();
            } else {
                // The error column is the first one after the template columns. With five headers,
                // messages go to column index 5.
                int cellNum = sheetHeaderMap.size();
                for (Map.Entry<Integer, String> entry : errorMap.entrySet()) {
                    // Errors are only raised for non-empty maps, which come from existing rows, so
                    // the row looked up here exists.
                    XSSFRow row = sheet.getRow(entry.getKey() + dataStartRowNum);
                    XSSFCell cell = row.createCell(cellNum, CellType.STRING);
                    cell.setCellValue(entry.getValue());
                }
                // offer the workbook with the error column for download
                String fileName = ResManager.loadKDString("\u6570\u636e\u5bfc\u5165\u51fa\u9519\u8be6\u60c5", "DecomposeImportPlugin_1",
                        "epm-eb-formplugin", new Object[0]);

                try {
                    // The annotated workbook is written to a file and sent to the client as a
                    // download action. A write failure is logged and rethrown as a business
                    // exception that keeps the cause.
                    this.getView().getService(IClientViewProxy.class)
                            .addAction("download", ImportAndExportUtil.writeFile(workbook, fileName));
                } catch (IOException e) {
                    String error = ResManager.loadResFormat("\u4e0b\u8f7d\u9519\u8bef\u6587\u4ef6\u9519\u8bef\u3002", "DecomposeImportPlugin_2",
                            "epm-eb-formplugin", new Object[0]);
                    log.error(error + e.getMessage());
                    KDBizException kdBizException = new KDBizException(error);
                    kdBizException.initCause(e);
                    throw kdBizException;
                }
            }
        }
    }

    /**
     * Checks that the header row of the sheet matches the template headers.
     *
     * @param sheetHeaderMap template headers
     * @param sheet          uploaded sheet
     */
    private void validHeader(Map<String, Header> sheetHeaderMap, XSSFSheet sheet) {
        // The header must be the third row (index 2). A missing row counts as a wrong template.
        XSSFRow headerRow = sheet.getRow(2);
        if (headerRow == null) {
            throw new KDBizException(ResManager.loadKDString("\u6587\u4ef6\u6a21\u677f\u9519\u8bef\u3002", "DecomposeImportPlugin_3",
                    "epm-eb-formplugin", new Object[0]));
        }
        int cellNum = 0;
        String cellValue;
        // Each template header is compared with the cell at the same position. Extra columns to
        // the right are not checked, and the first mismatch stops the import.
        for (Map.Entry<String, Header> headerEntry : sheetHeaderMap.entrySet()) {
            XSSFCell cell = headerRow.getCell(cellNum++);
            cellValue = fileImportUtils.getCellStringValue(cell);
            if (!StringUtils.equals(cellValue, headerEntry.getValue().getHeader())) {
                throw new KDBizException(ResManager.loadKDString("\u6587\u4ef6\u6a21\u677f\u9519\u8bef\u3002", "DecomposeImportPlugin_3",
                        "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Checks that the scheme exists and is started.
     *
     * @param scheme
     */
    private void validScheme(DynamicObject scheme) {
        // Rejects a missing scheme and any scheme whose status is not the started number.
        if (scheme == null || !DecomposeSchemeStatus.START.getNumber().equals(scheme.getString("status"))) {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u65b9\u6848\u4e0d\u53ef\u5206\u89e3\u3002", "DecomposeImportPlugin_4",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Checks that the task exists and is not done.
     */
    private void validTask(DynamicObject task) {
        // Rejects a missing task and a task already marked done. Any other status may proceed.
        if (task == null || TaskStatus.DONE.getValue().equals(task.getInt("status"))) {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u4e0d\u53ef\u5206\u89e3\u3002", "DecomposeImportPlugin_5",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Checks that the current dimension has not been decomposed yet.
     */
    private void validDimension(List<DecDimension> decDimensions, DecDimension decDimension) {
        // Only the first entry with the same dimension number is checked. If no entry matches, the
        // check passes.
        for (DecDimension dimension : decDimensions) {
            if (StringUtils.equals(dimension.getDimNumber(), decDimension.getDimNumber())) {
                if (DecomposeStatus.DONE.getValue().equals(dimension.getStatus())) {
                    throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u7ef4\u5ea6\u5df2\u5206\u89e3\u3002", "DecomposeImportPlugin_6",
                            "epm-eb-formplugin", new Object[0]));
                }
                break;
            }
        }
    }

    /**
     * Saves the imported rows as decompose logs.
     *
     * @param modelCache   model cache
     * @param dataList     imported rows
     * @param decDimension dimension being decomposed
     * @param task         decompose task
     */
    private void importData(IModelCacheHelper modelCache, List<Map<String, String>> dataList,
                            DecDimension decDimension, DynamicObject task) {
        // The scheme and the task are checked again, and the task id is reread from the page cache
        // for the new logs.
        IFormView parentView = this.getView().getParentView();
        IDataModel parentViewModel = parentView.getModel();
        DynamicObject scheme = (DynamicObject) parentViewModel.getValue("scheme");
        validScheme(scheme);
        long taskId = Long.parseLong(parentView.getPageCache().get("currentTaskId"));

        validTask(task);

        DynamicObjectCollection decomposeLogs = new DynamicObjectCollection();

        // split rows into top-level rows (pid 0) and their children
        List<Map<String, String>> decList = dataList.stream().filter(data ->
                Long.parseLong(data.get("pid")) == 0L
        ).collect(Collectors.toList());
        // Rebinding the parameter leaves the caller's list untouched. The child maps are still the
        // same objects, which createDecomposeLogs marks as used.
        dataList = dataList.stream().filter(data ->
                Long.parseLong(data.get("pid")) != 0L
        ).collect(Collectors.toList());

        Set<Long> ids = new HashSet<>(decList.size());
        for (Map<String, String> decData : decList) {
            ids.add(Long.parseLong(decData.get("id")));
        }
        // The stored logs for the top-level ids are fetched and indexed by id, so each sheet row
        // can be matched to its stored row.
        DynamicObject[] decomposeRows = this.decomposeTaskService.queryDecLogsByIds(ids);

        Map<Long, DynamicObject> decomposeRowMap = Arrays.stream(decomposeRows).collect(Collectors.toMap(e ->
                e.getLong("id"),
                e -> e));

        // If any top-level id has no stored log, the import stops before anything is deleted or
        // saved and asks for a fresh template.
        for (Map<String, String> decData : decList) {
            DynamicObject parent = decomposeRowMap.get(Long.parseLong(decData.get("id")));
            if (parent != null) {
                long parentId = parent.getLong("id");
                this.createDecomposeLogs(modelCache, dataList, decDimension, parent, decData.get("id"),
                        parentId, taskId, decomposeLogs);
                // The parent's pendingtrial and change are overwritten from the sheet. An empty
                // cell sets null.
                parent.set("pendingtrial", stringToBigDecimal(decData.get("pendingtrial")));
                parent.set("change", stringToBigDecimal(decData.get("change")));
            } else {
                throw new KDBizException(ResManager.loadKDString("\u5206\u89e3\u6570\u636e\u53d1\u751f\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u5f15\u51fa\u6a21\u677f\u540e\u518d\u5f15\u5165\u3002",
                        "DecomposeImportPlugin_11", "epm-eb-formplugin", new Object[0]));
            }
        }

        // replace the existing child logs of the top-level rows
        List<Long> pidList = new ArrayList<>(decomposeRows.length);
        for (DynamicObject decomposeRow : decomposeRows) {
            pidList.add(decomposeRow.getLong("id"));
        }
        // All existing child logs of the fetched top-level rows are deleted before the new ones
        // are saved. Saving first would let this delete remove the new logs too, since they carry
        // the same parent ids.
        DeleteServiceHelper.delete("eb_decompose_log",
                new QFilter("parent", "in", pidList).toArray());

        SaveServiceHelper.save(decomposeLogs.toArray(new DynamicObject[0]));
        // Saves the top-level rows with the values set above.
        SaveServiceHelper.save(decomposeRows);
        String decDimensionJson = task.getString("decdimensionjson");
        List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);
        // Marks only the imported dimension as entered by input in the task's dimension JSON. The
        // caller saves the task.
        for (DecDimension dimension : decDimensions) {
            if (StringUtils.equals(dimension.getDimNumber(), decDimension.getDimNumber())) {
                dimension.setAgent(DecomposeAgentEnum.INPUT.getValue());
                break;
            }
        }
        task.set("decdimensionjson", JSONArray.toJSONString(decDimensions));
    }

    /**
     * Empty or null text gives null, which callers treat as no value. "12.5" gives 12.5, while
     * "abc" raises a business exception that keeps the parse error as its cause.
     */
    private BigDecimal stringToBigDecimal(String str) {
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        try {
            return new BigDecimal(str);
        } catch (Exception e) {
            KDBizException kdBizException = new KDBizException(ResManager.loadKDString("\u8868\u683c\u6570\u636e\u8f6c\u6362\u5f02\u5e38\u3002",
                    "DecomposeImportPlugin_7", "epm-eb-formplugin", new Object[0]));
            kdBizException.initCause(e);
            throw kdBizException;
        }
    }

    /**
     * Collects the rows below one top-level row in a single pass in sheet order. dataPids starts
     * with the top-level id and grows with each accepted row, so a grandchild is found only if its
     * parent row comes earlier. For example, with top id 100, rows (101, pid 100) and then (102,
     * pid 101) are both taken, but in reverse order 102 is skipped.
     */
    private void createDecomposeLogs(IModelCacheHelper modelCache, List<Map<String, String>> dataList,
                                     DecDimension decDimension, DynamicObject parent, String dataPid,
                                     long parentId, long taskId, DynamicObjectCollection decomposeLogs) {
        String srcdimensionjson = parent.getString("srcdimensionjson");
        Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);

        List<String> dataPids = new ArrayList<>(10);
        dataPids.add(dataPid);
        // Rows already marked useFlag "1" by an earlier top-level row are dropped, so no row
        // produces two logs. The mark persists because the maps are shared.
        dataList = dataList.stream().filter(data1 -> !"1".equals(data1.get("useFlag"))).collect(Collectors.toList());
        for (Map<String, String> data : dataList) {
            String pid = data.get("pid");
            // The pid is compared as text against the collected ids.
            if (!dataPids.contains(data.get("pid"))) {
                continue;
            }
            String id = data.get("id");
            dataPids.add(id);
            BigDecimal change = stringToBigDecimal(data.get("change"));
            BigDecimal pendingtrial = stringToBigDecimal(data.get("pendingtrial"));
            String memberNumber = data.get("number");
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_decompose_log");
            // The new log keeps the id and pid the template carried, so the tree structure written
            // back matches the sheet.
            log.set("id", Long.parseLong(id));
            log.set("pid", Long.parseLong(pid));
            log.set("task", taskId);
            // value and change both take the imported change amount.
            log.set("value", change);
            log.set("change", change);
            log.set("pendingtrial", pendingtrial);
            log.set("parent", parentId);
            log.set("issueflag", "0");
            // The parent's source dimension map is reused for every row. Only this dimension's
            // entry is replaced with the row's member number, and the map is serialized at once so
            // each log keeps its own member.
            srcdimensionMap.put(decDimension.getDimNumber(), memberNumber);
            log.set("srcdimensionjson", AdjustServiceHelper.toJsonString(srcdimensionMap));
            log.set("submitflag", "0");
            decomposeLogs.add(log);
            data.put("useFlag", "1");
        }
    }

    /**
     * Validates the imported rows and collects errors by row index.
     *
     * @param modelCache   model cache
     * @param decDimension dimension being decomposed
     * @param dataList     rows read from the excel file
     * @param errorMap     errors by row index
     */
    private void validData(IModelCacheHelper modelCache, DecDimension decDimension, List<Map<String, String>> dataList,
                           Map<Integer, String> errorMap) {
        // The first pass needs every number to resolve to a member, because the second pass calls
        // methods on the members without null checks.
        String dimNumber = decDimension.getDimNumber();

        for (int i = 0; i < dataList.size(); i++) {
            Map<String, String> data = dataList.get(i);
            if (!data.isEmpty()) {
                String number = data.get("number");
                // The first data row must be the member being decomposed. If its number also
                // doesn't exist, the later put replaces this message.
                if (i == 0 && !StringUtils.equals(number, decDimension.getDimMember())) {
                    errorMap.put(i, ResManager.loadResFormat("\u5f85\u5206\u89e3\u6210\u5458\u5e94\u4e3a%1\u3002",
                            "DecomposeImportPlugin_10", "epm-eb-formplugin", new Object[]{decDimension.getDimMember()}));
                }
                Member member = modelCache.getMember(decDimension.getDimNumber(), number);
                if (member == null) {
                    errorMap.put(i, ResManager.loadKDString("\u7f16\u7801\u4e0d\u5b58\u5728\u3002", "DecomposeImportPlugin_8",
                            "epm-eb-formplugin", new Object[0]));
                }
            }
        }

        // Aggregate checks run only when every row has passed the member checks.
        if (!errorMap.isEmpty()) {
            return;
        }

        for (int i = 0; i < dataList.size(); i++) {
            Map<String, String> data = dataList.get(i);
            // Empty rows have no number and are skipped in this pass too.
            if (data.isEmpty()) {
                continue;
            }
            String number = data.get("number");
            Member member = modelCache.getMember(dimNumber, number);

            this.validChange(modelCache, dimNumber, dataList, member, errorMap, i);
        }
    }

    private void validChange(IModelCacheHelper modelCache, String dimNumber, List<Map<String, String>> dataList,
                             Member member, Map<Integer, String> errorMap, int row) {
        // Leaf members have no children in the sheet, so there is nothing to check.
        if (!member.isLeaf()) {
            BigDecimal aggValue = BigDecimal.ZERO;
            boolean hasChildFlag = false;
            Map<String, String> data = dataList.get(row);
            String id = data.get("id");
            for (int i = 0; i < dataList.size(); i++) {
                Map<String, String> childData = dataList.get(i);
                if (!childData.isEmpty()) {
                    String pid = childData.get("pid");
                    String childNumber = childData.get("number");
                    Member childMember = modelCache.getMember(dimNumber, childNumber);
                    // A child row must both belong to a direct child member in the model and point
                    // at this row's id through its pid.
                    if (childMember.getParentNumber().equals(member.getNumber()) && StringUtils.equals(id, pid)) {
                        BigDecimal childValue = stringToBigDecimal(childData.get("change"));
                        // Zero or empty child values are ignored. If every child is zero or empty,
                        // the parent's value isn't checked.
                        if (childValue != null && childValue.compareTo(BigDecimal.ZERO) != 0) {
                            hasChildFlag = true;
                            // Each child value is folded in according to that child member's
                            // aggregation type.
                            aggValue = decomposeTaskService.getNewAmountByAggoprt(childMember.getAggType(), aggValue, childValue);
                        }
                    }
                }
            }
            if (hasChildFlag) {
                String valueStr = data.get("change");
                BigDecimal change;
                // An empty parent change is filled with the aggregate and written back into the
                // row, so importData saves the derived value and no mismatch can follow.
                if (StringUtils.isEmpty(valueStr)) {
                    change = aggValue;
                    data.put("change", String.valueOf(aggValue));
                } else {
                    change = stringToBigDecimal(valueStr);
                }
                // compareTo ignores scale, so a rounded cell of 100.000000 matches an aggregate of
                // 100.
                if (aggValue.compareTo(change) != 0) {
                    String errorString = ResManager.loadKDString("\u6c47\u603b\u5206\u89e3\u503c\u4e0e\u660e\u7ec6\u5206\u89e3\u503c\u6c47\u603b\u7684\u7ed3\u679c\u4e0d\u4e00\u81f4\u3002",
                            "DecomposeImportPlugin_9", "epm-eb-formplugin", new Object[0]);
                    // A second message for the same row is appended to the first instead of
                    // replacing it.
                    if (errorMap.containsKey(row)) {
                        errorMap.put(row, errorMap.get(row) + errorString);
                    } else {
                        errorMap.put(row, errorString);
                    }
                }
            }
        }
    }
}
