/*
 * Imports scheme records of entity eb_decomposescheme from uploaded Excel workbooks, and also
 * offers a localized template for download. Upload and remove events keep a JSON list of temp-file
 * URLs in the page cache under "file_url". The OK button reads that list, takes each file from the
 * temp-file cache and parses the first sheet. The head is read first: the SCHEME_HEAD marker and
 * one value row build the record. Then come the steps: the SCHEME_STEPS marker, then blocks each
 * closed by SCHEME_STEPEND, whose organization and user codes are resolved to ids in one batch per
 * step. The record is then saved with the steps as JSON and the first step's shared release
 * organization.
 */
package kd.epm.eb.formplugin.decomposescheme;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applybill.DecpRowData;
import kd.epm.eb.common.applybill.DecpStepData;
import kd.epm.eb.common.applybill.DecpStepManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.excel.BgExcelWriter;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;

/**
 * Implements UploadListener so that the attachment panel reports added and removed files to upload
 * and afterRemove.
 */
public class SplitSchemeImport extends AbstractFormPlugin implements UploadListener {

    private static Log log = LogFactory.getLog(SplitSchemeImport.class);

    //标记是否有错数据
    protected boolean erroFlag = false;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the button clicks handled in click. It also makes this plugin receive the
        // attachment panel's upload and remove events, which fill the page cache that btnok reads.
        this.addClickListeners("btnok","btndownload","btndwntemp");

        AttachmentPanel attach = getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // All registered click sources are buttons, so the source is cast to Button to read its
        // key.
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // Uploaded files live in the temp-file cache; the URLs kept in the page cache only
            // point to them.
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
            try {
                String file_url = this.getPageCache().get("file_url");

                // A null cache entry means no file was ever uploaded. An entry that holds an empty
                // list, because all files were removed again, is caught below with the same
                // message.
                if (file_url == null) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据","ApproveRelatImport_9","epm-eb-formplugin"));
                }
                List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
                List<String> errorInfo = new ArrayList<>();
                if (urls.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据","ApproveRelatImport_9","epm-eb-formplugin"));
                }
                for (String url : urls) {
                    // Each URL's query string is split into key/value pairs; for example,
                    // "?configKey=k&id=7" gives {configKey=k, id=7}. Those two values address the
                    // file in the temp-file cache.
                    String[] reqParams = new URL(url).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(reqParams.length);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));

                    InputStream inputStream = content.getInputStream();
                    String fileName = content.getFilename();
                    // Each file is parsed and saved on its own. An exception becomes a "file name
                    // : message" entry and the loop goes on with the next file.
                    try {
                        this.readFile(inputStream);
                    } catch (Exception e) {
                        //记录错误日志
                        log.error(e);
                        String message = e.getMessage();
                        errorInfo.add(fileName + " : " + message);
                    }
                }
                // If any file failed, the form stays open and shows the error list. Only when
                // every file succeeds is "ok" returned to the parent view and the form closed.
                if(errorInfo.size()>0){
                    //有错误信息
                    this.showErrorInfo(errorInfo);
                }else{
                    this.getView().returnDataToParent("ok");
                    this.getView().close();
                }
            } catch (Exception e) {
                //记录错误日志
                log.error(e);
                // Errors outside the per-file loop, such as no uploaded file or a URL that cannot
                // be parsed, are logged and rethrown as a business exception with the same
                // message.
                throw new KDBizException(e.getMessage());
            }
        } else if(key.equals("btndwntemp")) {
            this.downTemplate();
        }
    }


    /**
     * 下载模板
     */
    private void downTemplate() {
        // The template is loaded from the classpath. Its string cells hold placeholder keys that
        // are replaced with localized text before download.
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("SplitScheme/SplitSchemeTemplate.xlsx");
        Workbook workbook = excelWriter.getWorkbook();
        //获取源数据的sheet
        Sheet sheet = workbook.getSheet("Sheet1");
        // Excel最后一行的索引(0,1) 如果有3行 则为2
        int lastRowNum = sheet.getLastRowNum();
        // 遍历每一行
        for (int rowIndex = 0; rowIndex < lastRowNum; rowIndex++) {
            // 获取该行的数据
            Row row = sheet.getRow(rowIndex);
            // 最后的列坐标
            short lastCellNum = row.getLastCellNum();
            // 遍历列坐标
            for (short colIndex = 0; colIndex < lastCellNum; colIndex++) {
                Cell cell = row.getCell(colIndex);
                // 列的数据，
                if (cell != null) {
                    CellType cellType = cell.getCellType();
                    // Only string cells whose text starts with SplitSchemeTemplate count as
                    // placeholders. Marker cells such as SCHEME_HEAD, SCHEME_STEPS and
                    // SCHEME_STEPEND keep their text.
                    if(cellType== CellType.STRING){
                        String cellValue = cell.getStringCellValue();
                        if (cellValue != null && cellValue.startsWith("SplitSchemeTemplate")) {
                            // getString returns the localized label, or an empty string for an
                            // unknown key, so an unknown placeholder leaves the cell empty.
                            cellValue = getString(cellValue);
                            cell.setCellValue(cellValue);
                        }
                    }
                }
            }
        }
        String fileName=ResManager.loadKDString("分解方案导入模板.xlsx", "SplitSchemeImport_26", "epm-eb-formplugin");
        // The edited workbook becomes a download URL under the localized file name, and the client
        // is told to start the download.
        String url = excelWriter.getDownloadUrl(fileName);
        this.getView().getService(IClientViewProxy.class).addAction("download", url);
    }

    /**
     * Maps each template placeholder key to its localized label, using the key itself as the
     * resource id. The labels describe the head columns (code, name, model, status, description,
     * business model) and the step columns (release org, split org, person in charge, next-step
     * flag).
     */
    private String getString(String key) {
        String val = "";
        switch (key) {
            case "SplitSchemeTemplate_0":
                val = ResManager.loadKDString("""
                        PS:
                        1、红色标识项为必填，不能有空行。
                        2、SCHEME_HEAD标识表头数据，SCHEME_STEPS标识开始读取步骤数据，SCHEME_STEPEND标识每个步骤数据的结束，所以不要改动。
                        3、导出的方案文件可以作为模板直接进行导入。""", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_1":
                val = ResManager.loadKDString("编码", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_2":
                val = ResManager.loadKDString("名称", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_3":
                val = ResManager.loadKDString("体系(编码)", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_4":
                val = ResManager.loadKDString("体系(名称)", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_5":
                val = ResManager.loadKDString("状态（0表示禁用，1表示启用）", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_6":
                val = ResManager.loadKDString("说明", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_7":
                val = ResManager.loadKDString("业务模型(编码)", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_8":
                val = ResManager.loadKDString("业务模型(名称)", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_9":
                val = ResManager.loadKDString("step1(当前单元格填步骤编码)", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_10":
                val = ResManager.loadKDString("第一步(当前单元格填步骤名称)", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_11":
                val = ResManager.loadKDString("下达组织(编码)", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_12":
                val = ResManager.loadKDString("下达组织(名称)", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_13":
                val = ResManager.loadKDString("分解组织(编码)", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_14":
                val = ResManager.loadKDString("分解组织(名称)", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_15":
                val = ResManager.loadKDString("分解负责人(工号)", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_16":
                val = ResManager.loadKDString("分解负责人(名称)", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_17":
                val = ResManager.loadKDString("有下一步分解(true标识有，false标识没有)", key, "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_18":
                val = ResManager.loadKDString("第二步", key, "epm-eb-formplugin");
                break;
            default:
        }
        return val;
    }

    private void showErrorInfo(List<String> errorInfo) {
        // Joins the per-file errors, one per line, into the detail text of a message saying the
        // import finished but some files failed.
        StringBuilder sb = new StringBuilder();
        for (String mess : errorInfo) {
            sb.append(mess);
            sb.append('\n');
        }
        this.getView().showMessage(ResManager.loadKDString("导入完成，但存在失败的文件", "SplitSchemeImport_1", "epm-eb-formplugin"), sb.toString(), MessageTypes.Default);
    }

    private void readFile(InputStream inputStream) {
        // Only the first sheet of the workbook is read; any other sheet is ignored.
        Workbook sheets = this.toXsl(inputStream);
        Sheet sheet = sheets.getSheetAt(0);
        this.toObj(sheet);
    }

    private Workbook toXsl(InputStream inputStream) {
        Workbook workbook = null;
        try {
            // WorkbookFactory detects the format from the stream. Any failure to open it, whatever
            // the cause, is reported as the single message that only Excel documents are
            // supported.
            workbook = WorkbookFactory.create(inputStream);
        } catch (Exception e) {
            //记录错误日志
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("仅支持excel格式的文档", "SplitSchemeImport_2", "epm-eb-formplugin"));
        }
        return workbook;
    }


    private boolean toObj(Sheet sheet) {
        // The head must be read first: the model and business model ids it resolves choose the
        // model cache and the entity view used to look up the step organizations.
        DynamicObject obj = readHead(sheet);
        Long modelId = obj.getLong("model");
        Long bizCtrlRangeId = obj.getLong("bizctrlrange");
        // The business model maps dimension numbers to view ids. The view of the entity dimension
        // decides which organization members the step rows may reference.
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);
        Long viewId = viewIds.get(SysDimensionEnum.Entity.getNumber());
        //预加载体系模型组织成员,出错直接抛出异常
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        DecpStepManager stepManager = readStepData(sheet, modelCacheHelper, viewId);

        //确认第一步的下达组织是同一个
        Long firstStepOrderOrg = checkFirstStepOrderOrg(stepManager);

        // The scheme's release organization is the one release organization shared by all rows of
        // the first step.
        obj.set("releaseorg", firstStepOrderOrg);
        // The step structure, with resolved member and user ids, is stored as one JSON string in
        // rowsdata.
        obj.set("rowsdata", SerializationUtils.toJsonString(stepManager));
        // Nothing is saved until the head and every step row have passed validation, so a file
        // with any error writes no scheme.
        SaveServiceHelper.save(new DynamicObject[]{obj});

        // The operation log records the import against the current form's app and the entity name,
        // quoting the scheme number.
        OperationLogUtil.log(getView().getFormShowParameter().getAppId(), obj.getDataEntityType().getName(), ResManager.loadKDString("导入","SplitSchemeImport_27","epm-eb-formplugin"),ResManager.loadKDString("编号%s，导入成功","SplitSchemeImport_28","epm-eb-formplugin", obj.getString("number")));
        return true;
    }

    /**
     * 确认第一步的下达组织是同一个
     */
    private Long checkFirstStepOrderOrg(DecpStepManager stepManager) {
        // The first row's release organization becomes the reference, and every later row of step
        // one must equal it. For rows with ids 5, 5, 9, the third row throws. Because readStepData
        // rejects empty steps, the result is never null once step one exists.
        Long orgId = null;
        DecpStepData stepDataByIndex = stepManager.getStepDataByIndex(0);
        List<DecpRowData> rowDataList = stepDataByIndex.getRowDataList();
        for (DecpRowData rowData : rowDataList) {
            if(orgId==null){
                orgId= rowData.getOrderOrgId();
            }else{
                if(!orgId.equals(rowData.getOrderOrgId())){
                    throw new KDBizException(ResManager.loadKDString("第一个步骤中的下达组织不一致", "SplitSchemeImport_3","epm-eb-formplugin"));
                }
            }
        }
        return orgId;
    }


    private DecpStepManager readStepData(Sheet sheet, IModelCacheHelper modelCacheHelper, Long viewId) {
        // Step blocks start after the first row whose column 0 reads SCHEME_STEPS.
        int matchIndex = this.matchSign(sheet, 0, "SCHEME_STEPS");
        if (matchIndex == -1) {
            throw new KDBizException(ResManager.loadResFormat("未找到步骤标识：%1", "SplitSchemeImport_4_repair", "epm-eb-formplugin", "SCHEME_STEPS"));
        }
        int stepCount = 0;
        int lastRowNum = sheet.getLastRowNum();
        int relaLastRowNum = 0;

        // Scans upward for the last row whose first cell is not blank. Trailing empty rows, or
        // rows with a blank first cell, do not count. That row index bounds the step loop below.
        for (int i = lastRowNum; i > 0; i--) {
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }
            Cell cell = row.getCell(0);
            if (cell == null) {
                continue;
            }
            CellType cellType = cell.getCellType();
            if (cellType != null && cellType != CellType.BLANK) {
                relaLastRowNum = i;
                break;
            }
        }

        DecpStepManager stepManager = new DecpStepManager();
        // Each pass reads one block: the row after matchIndex holds the step code and name, the
        // next row is skipped as labels, and data rows follow until SCHEME_STEPEND. For example,
        // with the marker at row 10: head at 11, labels at 12, data from 13, end marker at 15, and
        // the next head is read at 16. The loop ends once the end-marker row reaches the last
        // non-blank row.
        while (matchIndex < relaLastRowNum) {
            //创建表头
            stepCount++;
            DecpStepData stepData = readStepHead(sheet, matchIndex, stepCount);
            // matchIndex now points at the label row; readStepRowData starts one row below it.
            matchIndex += 2;
            //读取RowData
            matchIndex = readStepRowData(sheet, stepData, matchIndex, modelCacheHelper, viewId);
            // A step whose end marker comes right after its label row has no data rows and is
            // rejected. stepCount is used only in messages.
            if (stepData.getRowDataList().size() == 0) {
                throw new KDBizException(ResManager.loadResFormat("步骤：%1 数据不能为空", "SplitSchemeImport_5", "epm-eb-formplugin", stepData.getNumber()));
            }
            // Steps are added in sheet order, so index 0 is the first block, the one checked by
            // checkFirstStepOrderOrg.
            stepManager.addStepData(stepData);
        }
        return stepManager;
    }

    /**
     * 读取步骤行数据
     *
     * @return 步骤结束标识所在行
     */
    private int readStepRowData(Sheet sheet, DecpStepData stepData, int beginIndex, IModelCacheHelper modelCacheHelper, Long viewId) {
        int lastRowNum = sheet.getLastRowNum();
        //下一行
        beginIndex += 1;
        Set<String> orgNumbs = new HashSet<>(16);
        Set<String> userNumbs = new HashSet<>(16);
        //下达组织编码 分解组织编码 责任人编码,是否有下一步
        List<DecpStepRowData> rowDatas = new ArrayList<>();
        // Stops at the SCHEME_STEPEND row and returns its index. If no end marker follows, the
        // loop runs off the sheet and returns lastRowNum + 1, which also ends the caller's loop.
        for (; beginIndex <= lastRowNum; beginIndex++) {
            Row row = sheet.getRow(beginIndex);
            //SCHEME_STEPEND 步骤结束的标识，是禁止修改的
            boolean stepEndRow = this.isStepEndRow(row);
            if (stepEndRow) {
                break;
            }
            // Checked after the end test because isStepEndRow accepts null; a missing row inside a
            // block is an error.
            if (row == null) {
                throw new KDBizException(ResManager.loadResFormat("步骤%1获取到空行", "SplitSchemeImport_6", "epm-eb-formplugin", stepData.getNumber()));
            }
            DecpStepRowData decpStepRowData = this.readStepRowData(row);
            // Codes are collected into sets first, so the members and users of a whole step are
            // fetched with one lookup each rather than one per row. Repeated codes collapse into
            // one entry.
            orgNumbs.add(decpStepRowData.getDecpOrgNum());
            orgNumbs.add(decpStepRowData.getOrderOrgNum());
            userNumbs.addAll(decpStepRowData.getUsersNum());
            rowDatas.add(decpStepRowData);

        }
        //查询成员
        Map<String, Long> members = modelCacheHelper.getMembers(SysDimensionEnum.Entity.getNumber(), viewId, orgNumbs).stream().collect(Collectors.toMap(Member::getNumber, Member::getId));
        //查询用户
        Map<Object, DynamicObject> userObjs = BusinessDataServiceHelper.loadFromCache("bos_user", "id,number", new QFilter[]{new QFilter("number", "in", userNumbs)});

        //用户编码对应的用户ID
        Map<String, Long> users = new HashMap<>(userObjs.size());
        userObjs.values().forEach(user -> users.put(user.getString("number"), user.getLong("id")));
        // Second pass, in sheet order: any unknown organization or user code aborts the whole
        // file, and the message names that code.
        for (DecpStepRowData rowData : rowDatas) {
            Long decpOrgMemberId = members.get(rowData.getDecpOrgNum());
            if (decpOrgMemberId == null) {
                throw new KDBizException(ResManager.loadResFormat("不存在编码为%1的组织成员", "SplitSchemeImport_7", "epm-eb-formplugin", rowData.getDecpOrgNum()));
            }
            Long orderOrgMemberId = members.get(rowData.getOrderOrgNum());
            if (orderOrgMemberId == null) {
                throw new KDBizException(ResManager.loadResFormat("不存在编码为%1的组织成员", "SplitSchemeImport_7", "epm-eb-formplugin", rowData.getOrderOrgNum()));
            }
            List<String> usersNum = rowData.getUsersNum();
            List<Long> usersId = new ArrayList<>(usersNum.size());
            for (String userNum : usersNum) {
                Long userId = users.get(userNum);
                if (userId == null) {
                    throw new KDBizException(ResManager.loadResFormat("不存在编码为%1的用户", "SplitSchemeImport_8", "epm-eb-formplugin", userNum));
                }
                usersId.add(userId);
            }
            // Each resolved row is appended to the step in the same order as in the sheet.
            DecpRowData decpRowData = new DecpRowData();
            decpRowData.setOrderOrgId(orderOrgMemberId);
            decpRowData.setDecpOrgId(decpOrgMemberId);
            decpRowData.setChargePersonsId(usersId);
            decpRowData.setHasNextStep(rowData.isHasNext());
            stepData.getRowDataList().add(decpRowData);
        }
        return beginIndex;
    }

    /**
     * 是否为步骤结束的标识
     */
    private boolean isStepEndRow(Row row) {
        // A null row is not an end marker, so the caller can report it as an empty row.
        if (row == null) {
            return false;
        }
        Cell cell = row.getCell(0);
        String stringCellValue = this.getStringValue(cell);
        return "SCHEME_STEPEND".equals(stringCellValue);
    }

    /**
     * 读取每行数据
     */
    private DecpStepRowData readStepRowData(Row row) {
        // rowNum is 1-based, as Excel shows it; for example, index 12 is reported as row 13.
        int rowNum = row.getRowNum() + 1;

        Cell cell = row.getCell(0);
        //下达组织编码
        String orderOrgNum = this.getStringValue(cell);
        if (StringUtils.isEmpty(orderOrgNum)) {
            throw new KDBizException(ResManager.loadResFormat("第%1行下达组织编码为空", "SplitSchemeImport_9", "epm-eb-formplugin", rowNum));
        }
        // Columns 1, 3 and 5 carry names for readers and are never read. Only the codes in columns
        // 0, 2 and 4 and the flag in column 6 are used.
        cell = row.getCell(2);
        //分解组织编码
        String splitOrgNum = this.getStringValue(cell);
        if (StringUtils.isEmpty(splitOrgNum)) {
            throw new KDBizException(ResManager.loadResFormat("第%1行分解组织编码为空", "SplitSchemeImport_10", "epm-eb-formplugin", rowNum));
        }
        cell = row.getCell(4);
        //分解负责人
        String userNum = this.getStringValue(cell);
        List<String> userNums = null;
        if (!StringUtils.isEmpty(userNum)) {
            // Several persons are given as comma-separated codes, and empty pieces are dropped.
            // For example, "u01,,u02" gives [u01, u02], and a cell of only commas counts as empty.
            String[] userNumbers = userNum.split(",");
            userNums = new ArrayList<>(userNumbers.length);
            for (String num : userNumbers) {
                if (StringUtils.isNotEmpty(num)) {
                    userNums.add(num);
                }
            }
        }
        if (userNums == null || userNums.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("第%1行下分解负责人编码为空", "SplitSchemeImport_11", "epm-eb-formplugin", rowNum));
        }
        cell = row.getCell(6);

        // A text cell must read true or false, ignoring letter case. A boolean cell also works,
        // because getStringValue renders it as true/false. Anything else, including a blank cell,
        // is rejected.
        String hasNext = this.getStringValue(cell);
        if (StringUtils.isEmpty(hasNext) || (!hasNext.equalsIgnoreCase("true") && !hasNext.equalsIgnoreCase("false"))) {
            throw new KDBizException(ResManager.loadResFormat("第%1行'有下一步分解'标识错误", "SplitSchemeImport_12", "epm-eb-formplugin", rowNum));
        }
        DecpStepRowData decpStepRowData = new DecpStepRowData(orderOrgNum, splitOrgNum, userNums, Boolean.parseBoolean(hasNext));
        return decpStepRowData;
    }

    /**
     * 读取每一步表头
     */
    private DecpStepData readStepHead(Sheet sheet, int matchIndex, int stepIndex) {
        //步骤行
        matchIndex += 1;
        // matchIndex is the marker row, either SCHEME_STEPS or the previous SCHEME_STEPEND, and
        // the step head is the row right after it.
        Row row = sheet.getRow(matchIndex);
        if (row == null) {
            throw new KDBizException(ResManager.loadResFormat("获取第%1步骤编码名称信息行失败", "SplitSchemeImport_13", "epm-eb-formplugin", stepIndex));
        }
        Cell cell = row.getCell(0);
        //步骤编码 stepN
        String number = this.getStringValue(cell);
        // The code must be "step" followed by digits, such as step1 or step12; values like Step1,
        // step or step_1 are rejected.
        if (this.checkStepNum(number)) {
            throw new KDBizException(ResManager.loadResFormat("第%1步骤编码格式不对", "SplitSchemeImport_14", "epm-eb-formplugin", stepIndex));
        }
        cell = row.getCell(1);
        //步骤名称
        String name = this.getStringValue(cell);
        // The step name is limited to 50 characters.
        if (name == null || name.length() > 50) {
            throw new KDBizException(ResManager.loadResFormat("第%1步骤名称格式不对", "SplitSchemeImport_15", "epm-eb-formplugin", stepIndex));
        }
        DecpStepData stepData = new DecpStepData(name, number);
        return stepData;
    }

    /**
     * 检查步骤编码，格式不正确时返回 true
     */
    private boolean checkStepNum(String stepNum) {
        if (stepNum == null || !stepNum.matches("step[0-9]+") || stepNum.length() > 50) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 读取表头
     */
    private DynamicObject readHead(Sheet sheet) {
        //SCHEME_HEAD
        int beginIndex = this.matchSign(sheet, 0, "SCHEME_HEAD");
        if (beginIndex == -1) {
            throw new KDBizException(ResManager.loadResFormat("未找到到表头标识：%1", "SplitSchemeImport_16_repair", "epm-eb-formplugin", "SCHEME_HEAD"));
        }
        //表头行
        Row row = sheet.getRow(beginIndex + 2);
        if (row == null) {
            throw new KDBizException(ResManager.loadResFormat("表头信息行未空：%1", "SplitSchemeImport_17_repair", "epm-eb-formplugin", beginIndex));
        }
        DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("eb_decomposescheme");
        // colIndex walks the columns: 0 code, 1 name, 2 model code, 3 model name (skipped), 4
        // status, 5 description, 6 business model code. Column 7 is not read.
        int colIndex = 0;
        Cell cell = row.getCell(colIndex++);
        // 编码
        String number = this.getStringValue(cell);
        if (StringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("编码不能为空", "SplitSchemeImport_18", "epm-eb-formplugin"));
        }
        // A non-empty result from the number rule check is an error message and is thrown as it
        // stands.
        String checkNumberRule = NumberCheckUtils.checkNumberRule(number);
        if(StringUtils.isNotEmpty(checkNumberRule)){
            throw new KDBizException(checkNumberRule);
        }
        dyObj.set("number", number);

        cell = row.getCell(colIndex++);
        //名称
        String name = this.getStringValue(cell);
        if (StringUtils.isEmpty(name)) {
            throw new KDBizException(ResManager.loadKDString("名称不能为空", "SplitSchemeImport_19", "epm-eb-formplugin"));
        }
        if (name.length() > 50) {
            throw new KDBizException(ResManager.loadKDString("名称长度不能大于50", "SplitSchemeImport_20", "epm-eb-formplugin"));
        }
        dyObj.set("name", name);

        cell = row.getCell(colIndex);
        //体系编码
        String modelNum = this.getStringValue(cell);
        if (StringUtils.isEmpty(modelNum)) {
            throw new KDBizException(ResManager.loadKDString("体系编码不能为空", "SplitSchemeImport_21", "epm-eb-formplugin"));
        }
        // The model is matched on its displayed number, and only among models of the BGMD
        // application type.
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id", new QFilter[]{new QFilter("shownumber", "=", modelNum), new QFilter("reporttype", "=", ApplicationTypeEnum.BGMD.getIndex())});
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadResFormat("编码为：%1 的体系不存在", "SplitSchemeImport_22", "epm-eb-formplugin", modelNum));
        }
        dyObj.set("model", modelObj.getLong("id"));
        //检查编码是否已存在
        if(QueryServiceHelper.exists("eb_decomposescheme",new QFilter[]{new QFilter("number","=",number),new QFilter("model","=",modelObj.getLong("id"))})){
            throw new KDBizException(ResManager.loadResFormat("%1体系下已存在编码为%2的方案","SplitSchemeImport_23_repair","epm-eb-formplugin",modelNum,number));
        }
        // Skips the model-name column.
        colIndex += 2;

        cell = row.getCell(colIndex++);
        //状态
        String status = this.getStringValue(cell);
        // Any status other than exactly 0 or 1, a blank cell included, is stored as 0, which the
        // template labels as disabled.
        if (StringUtils.isEmpty(status) || (!status.equals("0") && !status.equals("1"))) {
            status = "0";
        }
        dyObj.set("enable", status);

        cell = row.getCell(colIndex++);
        //说明
        String explain = this.getStringValue(cell);
        // The description is optional and stored as read; it is an empty string when the cell is
        // blank.
        dyObj.set("explain", explain);


        cell = row.getCell(colIndex++);
        //业务模型编码
        String bizCtrlRangeNum = this.getStringValue(cell);
        if (StringUtils.isEmpty(bizCtrlRangeNum)) {
            throw new KDBizException(ResManager.loadKDString("业务模型编码不能为空", "SplitSchemeImport_24", "epm-eb-formplugin"));
        }

        Long modelId = modelObj.getLong("id");
        // The business model code is looked up only within the model found above, so a code that
        // belongs to another model is not found.
        DynamicObject bizCtrlRangeObj = QueryServiceHelper.queryOne("eb_businessmodel", "id", new QFilter[]{new QFilter("number", "=", bizCtrlRangeNum), new QFilter("model", "=", modelId)});
        if (bizCtrlRangeObj == null) {
            throw new KDBizException(ResManager.loadResFormat("编码为：%1 的业务模型不存在", "SplitSchemeImport_25", "epm-eb-formplugin", bizCtrlRangeNum));
        }
        dyObj.set("bizctrlrange", bizCtrlRangeObj.getLong("id"));

        // Creator and modifier are both the current user, and both timestamps share one server
        // time.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date now = TimeServiceHelper.now();
        dyObj.set("creator", userId);
        dyObj.set("modifier", userId);
        dyObj.set("createtime", now);
        dyObj.set("modifytime", now);

        return dyObj;
    }

    /**
     * Holds one step row as the raw codes read from the sheet, before readStepRowData resolves
     * them to ids.
     */
    private static class DecpStepRowData {

        private String orderOrgNum;

        private String decpOrgNum;

        private List<String> usersNum;

        private boolean hasNext;

        public String getOrderOrgNum() {
            return orderOrgNum;
        }

        public String getDecpOrgNum() {
            return decpOrgNum;
        }

        public List<String> getUsersNum() {
            return usersNum;
        }

        public boolean isHasNext() {
            return hasNext;
        }

        public DecpStepRowData(String orderOrgNum, String decpOrgNum, List<String> usersNum, boolean hasNext) {
            this.orderOrgNum = orderOrgNum;
            this.decpOrgNum = decpOrgNum;
            this.usersNum = usersNum;
            this.hasNext = hasNext;
        }
    }


    private String getStringValue(Cell cell) {
        // Turns a cell into text and never returns null. Strings are trimmed; numbers go through
        // NumberToTextConverter, so 1001.0 reads as "1001"; booleans become true/false. Null,
        // blank, formula or error cells give an empty string.
        if (cell == null) {
            return "";
        }
        if (CellType.STRING.equals(cell.getCellType())) {
            return cell.getStringCellValue().trim();
        }
        if (CellType.NUMERIC.equals(cell.getCellType())) {
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        }
        if (CellType.BOOLEAN.equals(cell.getCellType())) {
            return Boolean.toString(cell.getBooleanCellValue());
        }
        return "";
    }

    /**
     * 找到标识符号所在的行，忽略首列之后的单元格值
     */
    private int matchSign(Sheet firstSheet, int beginRowIndex, String sing) {
        // Returns the first row, at or after beginRowIndex, whose first cell text equals the sign,
        // or -1 if there is none. The match is exact and case-sensitive, made after trimming.
        int matchIndex = -1;
        int lastRowNum = firstSheet.getLastRowNum();
        for (int rowIndex = beginRowIndex; rowIndex <= lastRowNum; rowIndex++) {
            Row row = firstSheet.getRow(rowIndex);
            if (row == null) {
                continue;
            }
            Cell cell = row.getCell(0);
            //只读取第0列的编码
            if (cell == null) {
                continue;
            }
            // First-column cells scanned before the marker may be text, numeric, boolean or blank.
            String number = this.getStringValue(cell);
            if (number == null) {
                continue;
            }
            if (number.equals(sing)) {
                matchIndex = rowIndex;
                break;
            }
        }
        return matchIndex;
    }


    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // URLs build up across uploads: the cached JSON list is extended with each new file's url
        // entry, so several files can be imported at once.
        String file_url = this.getPageCache().get("file_url");
        List<String> urls = null;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));
        }
        // An empty list is not written, so the cache entry stays absent until a file has been
        // uploaded.
        if (urls.size() > 0) {
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Removes each removed file's URL from the cached list. The list is written back even when
        // it becomes empty, which click then reports as no uploaded data.
        String file_url = this.getPageCache().get("file_url");
        if (file_url == null) {
            return;
        }
        List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map) object).get("url");
            urls.remove(url);
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }
}
