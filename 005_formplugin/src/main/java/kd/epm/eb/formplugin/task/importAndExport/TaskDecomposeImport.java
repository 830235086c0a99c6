/*
 * Imports child decomposition records for one pending task from an uploaded xlsx sheet, and builds
 * a blank template for download. Upload and removal events keep a JSON list of temp-file URLs in
 * the page cache under "file_url". Clicking "btnok" runs the import in a fixed order: load the
 * pending record, build the org number-to-longnumber map and the set of already decomposed orgs,
 * open and header-check the files, cache every user number and id, then group, validate and save
 * rows per workbook. Failures accumulate in errorMap by row and are written back into the uploaded
 * sheet, which is offered as a download. The page-cache key "insertFlag" tells beforeClosed
 * whether to report a partial import.
 */
package kd.epm.eb.formplugin.task.importAndExport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 待分解任务导入表格
 */
public class TaskDecomposeImport extends AbstractFormPlugin  implements UploadListener {
    private static final Log log = LogFactory.getLog(TaskDecomposeImport.class);

    /**
     * Zero-based index of the first data row. Row index 2 holds the header that checkFileFormat
     * compares and where fillErrorMsg writes its heading.
     */
    private static final int rowIndex = 3;

    /**
     * Pending decomposition record loaded by importData. It supplies orgview, task, org and id to
     * validation and to every saved child row.
     */
    private DynamicObject taskDecompose;

    /**
     * Zero-based sheet row number mapped to that row's messages, filled only through putErrorMsg.
     * Insertion order decides the order rows are annotated, and importData treats any entry as a
     * failed import.
     */
    Map<Integer, Set<String>> errorMap = new LinkedHashMap<>(16);
    //当前任务下已存在分解记录的组织
    private Set<String> decomposeEntitySet;
    /**
     * Org view id of the pending record. It must be set before getEntitys runs, because isBaseView
     * reads it there.
     */
    private Long entityView;
    /**
     * Org number mapped to longnumber for every member of the view, used for existence and
     * subordinate checks.
     */
    private Map<String, String> entityMap;
    /**
     * Set by saveDynamic as soon as one row is queued. It chooses between the full, partial and
     * empty success messages.
     */
    private boolean insertFlag = false;

    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();
    /**
     * Page-cache key for the Base64-serialized template ImportEntity, so the template is built
     * once per page.
     */
    private static final String CACHE_TEMPLATEDATA = "cache_templatedata";


    /**
     * Six header captions in column order 0 to 5. checkFileFormat requires row index 2 to match
     * these strings exactly after trim, so changing a caption changes which files are accepted.
     */
    public static String[] getHeadInfo() {
        return  new String[] {getHeadEntryNumber(), getHeadEntryName(),
                getHeadExecuteNumber(), getHeadExecuteName(), getHeadSuperNumber(), getHeadSuperName()};
    }

    /**
     * Tip texts with the same indexes as getHeadInfo. prepareTemplateData pairs each tip with the
     * header of the same index.
     */
    private String[] getTipsInfo() {
        String[] tips = new String[6];
        tips[0] = ResManager.loadKDString("必填项，单选，填写组织编码","BgTaskDecomposePlugin_Tips_1", "epm-eb-formplugin");
        tips[1] = ResManager.loadKDString("选填项，单选，主要用于对照编码，此项不进行校验","BgTaskDecomposePlugin_Tips_2", "epm-eb-formplugin");
        tips[2] = ResManager.loadKDString("必填项，多选，填写执行人工号，多选请用英文（,）隔开","BgTaskDecomposePlugin_Tips_5", "epm-eb-formplugin");
        tips[3] = ResManager.loadKDString("选填项，多选，主要用于对照编码，此项不进行校验，多选请用英文（,）隔开","BgTaskDecomposePlugin_Tips_2", "epm-eb-formplugin");
        tips[4] = ResManager.loadKDString("选填项，多选，填写监督人工号，多选请用英文（,）隔开","BgTaskDecomposePlugin_Tips_6", "epm-eb-formplugin");
        tips[5] = ResManager.loadKDString("选填项，多选，主要用于对照编码，此项不进行校验，多选请用英文（,）隔开","BgTaskDecomposePlugin_Tips_2", "epm-eb-formplugin");
        return tips;
    }

    private static String getHeadEntryNumber() {
        // The leading asterisk marks a required column and is part of the caption that the header
        // check compares.
        return ResManager.loadKDString("*组织编码", "TaskDecomposeImport_0", "epm-eb-formplugin");
    }

    private static String getHeadEntryName() {
        return ResManager.loadKDString("组织名称","TaskDecomposeImport_1", "epm-eb-formplugin");
    }

    private static String getHeadExecuteNumber() {
        return ResManager.loadKDString("*执行人工号","TaskDecomposeImport_5", "epm-eb-formplugin");
    }

    private static String getHeadExecuteName() {
        return ResManager.loadKDString("执行人名称","TaskDecomposeImport_6", "epm-eb-formplugin");
    }

    private static String getHeadSuperNumber() {
        return ResManager.loadKDString("监督人工号","TaskDecomposeImport_7", "epm-eb-formplugin");
    }

    private static String getHeadSuperName() {
        return ResManager.loadKDString("监督人名称","TaskDecomposeImport_8", "epm-eb-formplugin");
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Keys registered in registerListener: "btnok" starts the import and "btndownload" builds
        // the template.
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            importData();
        } else if ("btndownload".equals(key)){
            getTemplateData();
        }
    }

    /**
     * 得到组织视图下的所有组织
     *
     * @return number - longnumber 的映射
     */
    private Map<String, String> getEntitys() {
        // The model param is converted with Convert.toLong here, while getSelModel accepts only a
        // value that is already a Long.
        Long modelId = Convert.toLong(getView().getFormShowParameter().getCustomParam("model"));
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        Map<String, String> map = new HashMap<>(16);

        boolean isBaseView = isBaseView(entityView);

        String memberKey = "epm_entitymembertree";
        String selectFields = "id,number,longnumber";

        // A base view reads the full entity member tree and excludes rows with offsetsource 2 and
        // analyze-view member sources. Any other view reads eb_viewmember for that view and
        // aliases memberid as id, so both queries return the same columns.
        if (isBaseView) {
            qfBuilder.add(new QFilter("offsetsource", "!=", "2"));
            qfBuilder.add(new QFilter("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex()));
        }else {
            qfBuilder.add("view", "=", entityView);
            memberKey = "eb_viewmember";
            selectFields = "memberid as id,number,longnumber ";
        }

        // Rows come ordered by level and dseq. A number that appears twice keeps the longnumber of
        // the later row, because map.put overwrites.
        DynamicObjectCollection query = QueryServiceHelper.query(memberKey, selectFields, qfBuilder.toArray(), "level,dseq");
        if (query != null) {

            for (DynamicObject object: query) {
                map.put(object.getString("number"), object.getString("longnumber"));
            }
        }

        return map;
    }

    /**
     * 当前视图是否基础视图
     *
     * @param viewId 当前视图
     * @return 是否基础视图
     */
    private boolean isBaseView (Long viewId) {
        // A view id of 0 counts as the base view. Otherwise the view is looked up, and a missing
        // view or a non-zero source is also treated as base.
        if (viewId == 0) {
            return true;
        } else {
            DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview","source", new QFilter[]{new QFilter("id", "=", viewId)});
            return view == null || view.getLong("source") != 0;
        }
    }

    private void importData() {
        try {
            // 获得待分解任务页面
            Long taskDecomposeId = (Long) getView().getFormShowParameter().getCustomParam("taskDecomposeId");
            // A zero id stops the import before any query runs.
            if (taskDecomposeId.equals(0L)) {
                throw new KDBizException(ResManager.loadKDString("待分解任务不能为空，请联系管理员。", "TaskDecomposeImport_9", "epm-eb-formplugin"));
            }
            taskDecompose = BusinessDataServiceHelper.loadSingle(taskDecomposeId, "eb_taskdecompose_entity");
            // 待分解任务组织视图
            entityView = taskDecompose.getLong("orgview.id");
            //组织视图下的组织
            entityMap = getEntitys();
            //当前任务下已存在分解记录的组织
            decomposeEntitySet = getDecomposeEntitySet(taskDecompose);

            // 得到导入文件的流
            List<InputStream> importStreams = getImportStreams();
            //校验是否选择文件
            String message = checkTemplate(importStreams);
            // Throws KDBizException when the message is non-empty, so execution only continues
            // once the check has passed.
            returnExceptionMessage(message);
            //获取文件的xssf对象
            List<XSSFWorkbook> uploadBooks = getXSSFWorkbooks(importStreams);

            //校验文件格式
            message = checkFileFormat(uploadBooks);
            returnExceptionMessage(message);

            // 查询所有用户
            cacheAllUser();

            // Each workbook goes through the same steps: resolve, validate, save, then report.
            for (XSSFWorkbook uploadBook : uploadBooks) {
                //解析文件并获取要保存的表
                Map<String, List<XSSFRow>> stringListMap = resolveSheet(uploadBook);
                //校验数据是否合法
                List<XSSFRow> rows = validRow(stringListMap);

                //保存数据
                saveDynamic(rows);
                boolean errorFlag = errorMap.size() > 0;
                if (errorFlag) {
                    // On partial success the cache flag lets beforeClosed return a message to the
                    // parent when the user closes the form. The uploaded workbook itself is
                    // annotated and downloaded.
                    if (insertFlag) {
                        getView().showTipNotification(
                                ResManager.loadKDString("部分导入成功,已下载对应错误文件。", "TaskDecomposeImport_12", "epm-eb-formplugin"));
                        //部分导入成功
                        getPageCache().put("insertFlag", "true");
                    } else {
                        getView().showTipNotification(
                                ResManager.loadKDString("导入失败,已下载对应错误文件。", "TaskDecomposeImport_13", "epm-eb-formplugin"));
                        getPageCache().put("insertFlag", "false");
                    }
                    //填充错误行信息
                    XSSFWorkbook errorSheets = fillErrorMsg(uploadBook, errorMap);
                    //下载包含错误信息的excel
                    downloadErrorFile(xssToInputSteam(errorSheets));
                } else {
                    // With no errors the parent receives a message and the form closes at once, so
                    // beforeClosed does not need to report.
                    if (insertFlag) {
                        getView().returnDataToParent(ResManager.loadKDString("导入成功。","TaskDecomposeImport_10", "epm-eb-formplugin"));
                    } else {
                        getView().returnDataToParent(ResManager.loadKDString("没有需要导入的数据。","TaskDecomposeImport_11", "epm-eb-formplugin"));
                    }
                    getView().close();
                }
            }
        } catch (Exception e) {
            // Every exception, including the KDBizException thrown by the checks above, is logged
            // and rethrown as a KDBizException with the same message.
            log.error(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    private void downloadErrorFile(InputStream inputStream) {
        String fileName = ResManager.loadKDString("任务分解导入报错信息.xlsx", "TaskDecomposeImport_14", "epm-eb-formplugin");
        // The stream is stored in the temp file cache under a localized file name, and the
        // returned URL drives a client download action.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);
        if (StringUtils.isNotEmpty(url)) {
            getView().getService(IClientViewProxy.class).addAction("download", url);
        }
        // The stream is closed after it has been handed to the cache, and an IOException is
        // wrapped as a system error.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError, new Object[0]);
            }
        }
    }

    /**
     * 向sheet所影响的行数末尾列中填充错误信息
     * @param sheets XSSFWorkbook
     * @param errorMap 行错误信息
     */
    private XSSFWorkbook fillErrorMsg(XSSFWorkbook sheets, Map<Integer, Set<String>> errorMap) {
        return doFillErrorMsgInBook(sheets, errorMap);
    }

    /**
     * 向sheet所影响的行数末尾列中填充错误信息
     * @param sheets XSSFWorkbook
     * @param errorMap 行错误信息
     */
    private XSSFWorkbook doFillErrorMsgInBook(XSSFWorkbook sheets, Map<Integer, Set<String>> errorMap) {
        // Column 6 is the first column past the six template columns, so messages never overwrite
        // imported data.
        XSSFSheet sheetAt = sheets.getSheetAt(0);
        int index = 6;
        XSSFRow errorRow = sheetAt.getRow(2);
        XSSFCell errorCell = errorRow.createCell(index);
        errorCell.setCellValue(ResManager.loadKDString("错误详情", "TaskDecomposeImport_18", "epm-eb-formplugin"));
        POIUtils.setCellStyleOfRed(errorCell);

        // Keys are zero-based row numbers from putErrorMsg, which matches getRow. For example, row
        // 5 with two messages gets one cell holding both, joined by ";", in HashSet order.
        for (Map.Entry<Integer, Set<String>> entry : errorMap.entrySet()) {
            // 将错误信息写入sheet
            XSSFRow row = sheetAt.getRow(entry.getKey());
            XSSFCell cell = row.createCell(index);
            cell.setCellValue(StringUtils.join(entry.getValue(), ";"));
            POIUtils.setCellStyleOfRed(cell);
        }
        return sheets;
    }

    /**
     * Serializes the workbook fully into memory so it can be passed to downloadErrorFile as a
     * stream.
     */
    private InputStream xssToInputSteam(XSSFWorkbook sheets) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        sheets.write(bos);
        byte[] bytes = bos.toByteArray();
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String insertFlag = getPageCache().get("insertFlag");
        // Only the partial-import case sends a message here. The full-success path already
        // returned data before closing.
        if ("true".equals(insertFlag)) {
            getView().returnDataToParent(ResManager.loadKDString("部分导入成功。","TaskDecomposeImport_15", "epm-eb-formplugin"));
        }
    }

    private void saveDynamic(List<XSSFRow> rows) {
        // The user number-to-id map written by cacheAllUser; it stays empty if the cache entry is
        // absent.
        String totalUser = getPageCache().get("totalUser");
        Map<String, Long> userMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(totalUser)) {
            userMap = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(totalUser);
        }

        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getSelModel());
        // The org id is resolved through the entity dimension of the model cache, using the same
        // view and the number already checked against entityMap.
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        long orgView = taskDecompose.getLong("orgview.id");
        for (XSSFRow row : rows) {
            String entityNumber = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row, 0));
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_taskdecompose_entity");
            dynamicObject.set("org",dimension.getMember(orgView, entityNumber).getId());
            dynamicObject.set("orgview",orgView);
            // Each new child starts with status "0", copies the parent's task and records the
            // current user as modifier and manager.
            dynamicObject.set("status", "0");
            dynamicObject.set("task", taskDecompose.get("task"));
            dynamicObject.set("modifier", getUserId());
            dynamicObject.set("modifydate", new Date());
            dynamicObject.set("manager", getUserId());

            List<Long> executorIds = new ArrayList<>(16);
            String executorStr = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row, 2));
            // Each comma-separated executor number is mapped to a user id. For example, "E01,E02"
            // adds two entries to the executors multi-value collection through fbasedataid_id.
            String[] split = executorStr.split(",");
            for (String s : split) {
                executorIds.add(userMap.get(s));
            }

            DynamicObjectCollection dcs = dynamicObject.getDynamicObjectCollection("executors");
            for (Long id : executorIds) {
                DynamicObject d = new DynamicObject(dcs.getDynamicObjectType());
                d.set("fbasedataid_id", id);
                dcs.add(d);
            }

            String supervisorStr = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row, 4));
            List<Long> supervisorIds = new ArrayList<>(16);
            String[] strings = supervisorStr.split(",");
            // A blank supervisor cell splits into one empty token, which is skipped here so no
            // supervisor is added. doValidRowData only checks supervisors when the cell is
            // non-empty.
            for (String s : strings) {
                // "" 代表该项分录不填写
                if (!StringUtils.isEmpty(s)) {
                    supervisorIds.add(userMap.get(s));
                }
            }

            DynamicObjectCollection supervisorObjs = dynamicObject.getDynamicObjectCollection("supervisors");
            for (Long id : supervisorIds) {
                DynamicObject d = new DynamicObject(supervisorObjs.getDynamicObjectType());
                d.set("fbasedataid_id", id);
                supervisorObjs.add(d);
            }

            // Links the child to the pending record that is being decomposed.
            dynamicObject.set("parentdecompose", taskDecompose.getLong("id"));
            dynamicObject.set("model", getSelModel());
            dynamicObject.set("executors", dcs);
            dynamicObject.set("supervisors", supervisorObjs);
            dynamicObjects.add(dynamicObject);
            // Set per queued row, so it stays false only when every row was rejected.
            insertFlag = true;
        }
        // All rows are saved in a single call; an empty row list results in an empty array.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
    }

    /**
     * Each org number maps to its rows. Only single-row groups that are not already decomposed
     * reach doValidRowData, and only rows that pass are returned.
     */
    private List<XSSFRow> validRow(Map<String, List<XSSFRow>> stringListMap) {
        List<XSSFRow> needSaveRows = new ArrayList<>(10);

        Map<String, Long> userMap = new HashMap<>(16);
        String totalUser = getPageCache().get("totalUser");
        if (StringUtils.isNotEmpty(totalUser)) {
            userMap = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(totalUser);
        }

        for (Map.Entry<String, List<XSSFRow>> stringListEntry : stringListMap.entrySet()) {
            List<XSSFRow> value = stringListEntry.getValue();
            String key = stringListEntry.getKey();

            // An org that appears on two or more rows marks every one of those rows and none of
            // them is saved. For example, org A on rows 3 and 7 gives both rows the same message.
            if (value.size() >= 2) {
                final String errorMsg = ResManager.loadResFormat("组织%1存在多行", "TaskDecomposeImport_28", "epm-eb-formplugin", key);
                for (XSSFRow xssfRow : value) {
                    putErrorMsg(errorMap, xssfRow, errorMsg);
                }
                continue;
            }

            // The org already has a decomposition record under this task, so every row for it is
            // rejected.
            if (decomposeEntitySet.contains(key)) {
                final String errorMsg = ResManager.loadResFormat("组织%1已被选择，不可重复分解", "TaskDecomposeImport_29", "epm-eb-formplugin", key);
                for (XSSFRow xssfRow : value) {
                    putErrorMsg(errorMap, xssfRow, errorMsg);
                }

                continue;
            }

            // 校验执行人、监督人和组织
            boolean validPass = doValidRowData(value.get(0), userMap);
            if (validPass) {
                needSaveRows.add(value.get(0));
            }
        }
        return needSaveRows;
    }

    /**
     * 校验数据
     *
     * @param row 需要校验的行
     * @param userMap 所有系统用户的工号-id映射
     * @return boolean false为校验不通过
     */
    private boolean doValidRowData(XSSFRow row, Map<String, Long> userMap) {
        // Checks run in order: executors, supervisors, org existence, then subordinate. The first
        // failure records one message and returns false.
        XSSFCell entityCell = fileImportUtils.getCell(row, 0);
        XSSFCell executorCell = fileImportUtils.getCell(row, 2);
        XSSFCell supervisorCell = fileImportUtils.getCell(row, 4);
        String entity = fileImportUtils.getCellStringValue(entityCell);
        String executorStr = fileImportUtils.getCellStringValue(executorCell);
        String supervisorStr = fileImportUtils.getCellStringValue(supervisorCell);
        // resolveSheet has already rejected an empty executor cell. An inner empty token, as in
        // "E01,,E02", fails because cacheAllUser never stores an empty number.
        String[] split = executorStr.split(",");
        for (String s : split) {
            if (!userMap.containsKey(s)) {
                final String errorMsg = ResManager.loadResFormat("用户%1不存在", "TaskDecomposeImport_27", "epm-eb-formplugin",s);
                putErrorMsg(errorMap, row, errorMsg);
                return false;
            }
        }

        if (StringUtils.isNotEmpty(supervisorStr)) {
            String[] strings = supervisorStr.split(",");
            for (String string : strings) {
                if (!userMap.containsKey(string)) {
                    final String errorMsg = ResManager.loadResFormat("用户%1不存在", "TaskDecomposeImport_27", "epm-eb-formplugin",string);
                    putErrorMsg(errorMap, row, errorMsg);
                    return false;
                }
            }
        }

        // A missing or empty longnumber means the org is not in the current view's member set.
        String longNumber = entityMap.get(entity);
        //判断是否存在
        if (StringUtils.isEmpty(longNumber)) {
            final String errorMsg = ResManager.loadResFormat("组织%1不存在或不在视图范围内", "TaskDecomposeImport_25", "epm-eb-formplugin",entity);
            putErrorMsg(errorMap, row, errorMsg);
            return false;
        }
        //判断是否为下级
        if (!isSubordinate(longNumber, entityMap.get(taskDecompose.getString("org.number")), entity)) {
            final String errorMsg = ResManager.loadResFormat("组织%1不是所选待分解任务组织的下级", "TaskDecomposeImport_26", "epm-eb-formplugin",entity);
            putErrorMsg(errorMap, row, errorMsg);
            return false;
        }
        return true;
    }

    /**
     * Returns true when the two longnumbers are equal, which lets an org decompose to itself.
     * Otherwise the child must start with the parent's longnumber, and the character right after
     * that prefix must equal the separator found just before the child's own number. Example:
     * parent "A.B" and child "A.B.C" with number "C" give sepIndex 3, and both characters are "."
     * so the result is true. "A.BX.C" fails because the character at 3 is "X".
     */
    private boolean isSubordinate(String longNumber, String parentLongNumber, String number) {
        if (longNumber.equals(parentLongNumber)) {
            return true;
        }
        int sepIndex = longNumber.length() - number.length() - 1;
        return sepIndex >= 0 && longNumber.startsWith(parentLongNumber) && longNumber.length() > parentLongNumber.length()
                && longNumber.charAt(parentLongNumber.length()) == longNumber.charAt(sepIndex);
    }

    private Map<String, List<XSSFRow>> resolveSheet(XSSFWorkbook uploadBook) {
        XSSFSheet uploadBookSheet = uploadBook.getSheetAt(0);
        Map<String, List<XSSFRow>> stringListMap = new LinkedHashMap<>(16);
        // Loops from rowIndex up to the bound returned by getRealCount, inclusive.
        int realCount = fileImportUtils.getRealCount(uploadBookSheet, 2, 5);
        for (int i = rowIndex; i <= realCount; i++) {
            XSSFRow uploadRow = uploadBookSheet.getRow(i);
            XSSFCell entityCell = fileImportUtils.getCell(uploadRow, 0);
            XSSFCell executorCell = fileImportUtils.getCell(uploadRow, 2);

            String entityCellString = fileImportUtils.getCellStringValue(entityCell);
            String executorCellStr = fileImportUtils.getCellStringValue(executorCell);

            // A blank org or executor cell records an error and returns only the rows grouped so
            // far, so later rows are not read in this pass.
            if (StringUtils.isEmpty(entityCellString)) {
                final String errorMsg = ResManager.loadKDString("组织编码为空", "TaskDecomposeImport_17", "epm-eb-formplugin");
                putErrorMsg(errorMap, uploadRow, errorMsg);
                return stringListMap;
            }

            if (StringUtils.isEmpty((executorCellStr))) {
                final String errorMsg = ResManager.loadKDString("执行人编码为空", "TaskDecomposeImport_16", "epm-eb-formplugin");
                putErrorMsg(errorMap, uploadRow, errorMsg);
                return stringListMap;
            }
            // The list is created when the number is first seen. Insertion order follows the sheet
            // rows.
            List<XSSFRow> rows = stringListMap.get(entityCellString);
            if (CollectionUtils.isEmpty(rows)) {
                rows = new ArrayList<>(10);
            }
            rows.add(uploadRow);
            stringListMap.put(entityCellString, rows);
        }
        return stringListMap;
    }

    public Long getSelModel() {
        // Returns null unless the param is already a Long.
        Object obj = getView().getFormShowParameter().getCustomParam("model");
        if (obj instanceof Long) {
            return (Long) obj;
        }
        return null;
    }

    /***
     * 点击下载模版后，弹出保存下载的窗口
     */
    protected void getTemplateData() {
        // The local instance is built from the template definition and shadows the field, which is
        // used only for parsing uploads.
        FileImportUtils fileImportUtils = FileImportUtils.getInstance(getTemplateInfo());
        String url = fileImportUtils.saveFileAsUrl(fileImportUtils.createImportTemplate(),
                ResManager.loadKDString("任务分解引出模板","TaskDecomposeImport_19", "epm-eb-formplugin"));
        if (StringUtils.isNotEmpty(url)) {
            getView().getService(IClientViewProxy.class).addAction("download", url);
        }
    }

    /**
     * 获取模版数据
     *
     * @return ImportEntity
     */
    private ImportEntity getTemplateInfo() {
        // Returns the cached template when present, otherwise builds it once and caches it for
        // later downloads.
        String cache = getPageCache().get(CACHE_TEMPLATEDATA);
        if (cache != null) {
            return (ImportEntity) SerializationUtils.deSerializeFromBase64(cache);
        } else {
            ImportEntity importEntity = prepareTemplateData();
            getPageCache().put(CACHE_TEMPLATEDATA, SerializationUtils.serializeToBase64(importEntity));
            return importEntity;
        }
    }

    /**
     * 准备模板数据
     *
     * @return ImportEntity
     */
    private ImportEntity prepareTemplateData() {
        ImportEntity importData = new ImportEntity();
        // Keys "0" to "5" in a LinkedHashMap keep the template columns in the same order
        // getHeadInfo and the import expect.
        Map<String, Header> headerMap = new LinkedHashMap<>(16);
        final String[] headers = getHeadInfo();
        final String[] tips = getTipsInfo();
        headerMap.put("0", new Header(headers[0], tips[0]));
        headerMap.put("1", new Header(headers[1], tips[1]));
        headerMap.put("2", new Header(headers[2], tips[2]));
        headerMap.put("3", new Header(headers[3], tips[3]));
        headerMap.put("4", new Header(headers[4], tips[4]));
        headerMap.put("5", new Header(headers[5], tips[5]));
        importData.setSheetHeaderMap(headerMap);
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。",
                "TaskDispatchImportPlugin_24", "epm-eb-formplugin"));
        importData.setSheetTitle(ResManager.loadKDString("任务分解","BgTaskDecomposePlugin_17", "epm-eb-formplugin"));
        return importData;
    }
    /**
     * 校验导入的文件格式是否正确
     * @param uploadBooks 上传的文件Xssf流
     * @return 错误信息 为空代表无错误
     */
    private String checkFileFormat(List<XSSFWorkbook> uploadBooks) {
        try {
            for (XSSFWorkbook uploadBook : uploadBooks) {
                XSSFSheet uploadSheet = uploadBook.getSheetAt(0);
                // Row index 2 is the header row. A missing row gets its own message, while a
                // missing cell throws and lands in the catch block with the format message.
                XSSFRow row3 = uploadSheet.getRow(2);
                if (row3 == null) {
                    return ResManager.loadKDString("上传的文件没有获取到表头信息，请下载正确格式的模板。",
                            "TaskDecomposeImport_20", "epm-eb-formplugin");
                }
                String[] headerInfo = getHeadInfo();
                for (int i = 0; i < headerInfo.length; i++) {
                    if (!row3.getCell(i).getStringCellValue().trim().equals(headerInfo[i])) {
                        return ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。",
                                "TaskDecomposeImport_20", "epm-eb-formplugin");
                    }
                }
            }
            // An empty string means every workbook passed, which returnExceptionMessage treats as
            // success.
            return "";
        } catch (Exception e) {
            return ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。",
                    "TaskDecomposeImport_20", "epm-eb-formplugin");
        }
    }

    /**
     * 校验模板
     *
     * @return 校验模板结果
     */
    private String checkTemplate(List<InputStream> inportStreams) {
        // An empty list yields the upload prompt. Any non-empty list passes.
        if (inportStreams.size() == 0) {
            return ResManager.loadKDString("请先上传要引入的数据文件", "TaskDecomposeImport_21", "epm-eb-formplugin");
        }
        return "";
    }

    /**
     * 返回异常信息
     * @param message 异常信息
     */
    private void returnExceptionMessage(String message) {
        if (StringUtils.isNotEmpty(message)) {
            throw new KDBizException(message);
        }
    }

    /**
     * One unreadable stream fails the whole batch with the same format message; the parsing
     * exception is not passed on.
     */
    private List<XSSFWorkbook> getXSSFWorkbooks(List<InputStream> inputStreams) {
        List<XSSFWorkbook> xssFWorkbooks = new ArrayList<>();
        try {
            for (InputStream inportStream : inputStreams) {
                // 得到导入文件数据的xssFWorkbook对象
                XSSFWorkbook xssFWorkbook = new XSSFWorkbook(inportStream);
                xssFWorkbooks.add(xssFWorkbook);
            }
            return xssFWorkbooks;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。",
                    "TaskDecomposeImport_20", "epm-eb-formplugin"));
        }
    }

    private List<InputStream> getImportStreams() {
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        String file_url = getPageCache().get("file_url");
        List<InputStream> inputStreams = new ArrayList<>(16);
        if (file_url != null) {
            // Each cached URL is parsed from its query string. For example, "...?configKey=k&id=7"
            // becomes {configKey=k, id=7}, and those two values fetch the temp-file content.
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            try {
                for (String url : urls) {
                    String[] reqParams = new URL(url).getQuery().split("&");
                    Map<String,String> map = new HashMap<>(4);
                    for(String param : reqParams){
                        String[] p = param.split("=");
                        map.put(p[0],p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    inputStreams.add(inputStream);
                }
            } catch (MalformedURLException e) {
                throw new KDBizException(
                        ResManager.loadKDString("解析上传文件失败，请联系管理员。", "TaskDecomposeImport_22", "epm-eb-formplugin"));
            }
        }
        // Throws when no file URL is cached or none yields a stream.
        if (inputStreams.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先上传Excel文档。", "TaskDecomposeImport_23", "epm-eb-formplugin"));
        }

        return inputStreams;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Wires the two buttons handled in click and makes this plugin the upload listener of the
        // attachment panel.
        this.addClickListeners("btnok","btndownload");
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides "newandcover" and sets maxatmcount to 1, so in practice one file is uploaded.
        getView().setVisible(false, "newandcover");
        // 限制上传为1个
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("maxatmcount", 1);
        getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Drops every removed URL from the cached list so getImportStreams no longer opens that
        // file.
        String file_url = getPageCache().get("file_url");
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            Object[] objects = evt.getUrls();
            for (Object object : objects) {
                String url = (String) ((Map) object).get("url");
                urls.remove(url);
            }
            getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // Appends each newly uploaded URL to the cached JSON list, creating the list on the first
        // upload.
        String file_url = getPageCache().get("file_url");
        List<String> urls;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);

        }
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    /**
     * 得到当前任务下已存在分解记录的组织
     *
     * @param taskDecompose 当前待分解记录
     * @return 组织编码集合
     */
    public Set<String> getDecomposeEntitySet(DynamicObject taskDecompose) {
        // Collects the org numbers of every decomposition record under the same model and task.
        // validRow rejects rows for these orgs.
        Long modelId = getSelModel();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        Long taskId = taskDecompose.getLong("task.id");
        Long orgViewId = taskDecompose.getLong("orgview.id");
        Long orgId = taskDecompose.getLong("org.id");
        String orgNumber = taskDecompose.getString("org.number");
        Long toDecomposeId = taskDecompose.getLong("id");

        QFilter modelFilter = new QFilter("model","=",modelId);
        QFilter taskFilter = new QFilter("task","=",taskId);

        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdecompose_entity", "org.number", new QFilter[]{modelFilter,taskFilter});
        Set<String> numberSet = new HashSet<>(16);
        query.forEach(dynamicObject -> numberSet.add(dynamicObject.getString("org.number")));
        // 当前组织为叶子节点且尚无分解记录时，允许分解到自身
        Member member = modelCacheHelper.getMember("Entity", orgViewId, orgNumber);
        if (member != null && member.isLeaf()) {
            boolean exists = TaskDecomposeService.getInstance().existDecomposeRecord(toDecomposeId, taskId, orgId);
            if (!exists) {
                numberSet.remove(orgNumber);
            }
        }
        return numberSet;
    }

    private void cacheAllUser () {
        // Reads every bos_user number and id with no filter. Empty numbers are skipped, and a
        // repeated number keeps the later id.
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryUser", "bos_user", "number,id", new QFilter[]{}, null);
        Map<String, Long> userMap = new HashMap<>(16);
        try {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                String number = next.getString("number");
                Long id = next.getLong("id");
                if (StringUtils.isNotEmpty(number)) {
                    userMap.put(number, id);
                }
            }
        } finally {
            // The DataSet is closed in finally even when reading fails.
            dataSet.close();
        }
        // Stored Base64-serialized in the page cache under "totalUser", which validRow and
        // saveDynamic deserialize.
        getPageCache().put("totalUser", SerializationUtils.serializeToBase64(userMap));
    }

    /**
     * 保存错误信息 根据行数保存相应错误信息
     *
     * @param errorMap 保存错误信息的map
     * @param row 错误行
     * @param errorMsg 错误信息
     */
    private void putErrorMsg(Map<Integer, Set<String>> errorMap, XSSFRow row, String errorMsg) {
        // Keyed by the zero-based getRowNum, so repeated calls for one row add to a single set,
        // and a duplicate message is kept only once.
        Set<String> strings = errorMap.get(row.getRowNum());
        if (CollectionUtils.isEmpty(strings)) {
            strings = new HashSet<>(10);
        }
        strings.add(errorMsg);
        errorMap.put(row.getRowNum(), strings);
    }
}
