/*
 * Imports central relation rows from an uploaded Excel file and returns them to the parent form.
 * Upload and removal events keep a JSON list of file URLs in the page cache under "file_url". The
 * OK button reads every listed file, compares the first row with the template header and validates
 * each data row. It then either downloads a workbook of errors or turns the rows into
 * CentralRelationRecord objects for the parent. Each row holds a number column and a name column
 * per range dimension, then status, enable date and disable date; validation puts an error column
 * in front, which shifts these by one.
 */
package kd.epm.eb.formplugin.centralrelation;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CentralRelationImportPlugin extends AbstractBasePlugin implements UploadListener {

    protected static Log log = LogFactory.getLog(CentralRelationImportPlugin.class);
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_DOWNLOAD = "btndownload";
    private static final String BTN_OK = "btnok";
    CentralRelRelationExportUtils exportUtils = CentralRelRelationExportUtils.getInstance();
    CentralRelationService centralRelationService = CentralRelationService.getInstance();

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> dataMap = new HashMap<>(16);
        // Limits the panel to one attachment. readExcelData joins the rows of every listed file
        // and importData drops only the first row as header, so a second file's header would be
        // read as data.
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
        this.getView().setVisible(false, "newandcover");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_CANCEL, BTN_DOWNLOAD, BTN_OK);
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // 确定
            case BTN_OK:
                importData();
                break;
            case BTN_DOWNLOAD:
                // 下载模版
                downImportTemplate();
                break;
        }
    }

    private void downImportTemplate() {

        // Template columns come from the range's dimension set, the same set that importData
        // checks the uploaded header row against.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        Set<String> centralRangeDim = centralRelationService.getCentralRangeDim(getCentralRangeId());
        XSSFWorkbook importTemplateExcelBook = exportUtils.getImportTemplateExcelBook(orCreate, centralRangeDim);

        try {
            ExcelHelper.downloadExcel(importTemplateExcelBook, ResManager.loadKDString("归口关系引入模板", "CentralRelationImportPlugin_1", "epm-eb-formplugin"), this.getView());
        } catch (IOException e) {
            log.error(e);
            // A failure while writing the workbook to the view is logged and raised as a business
            // error carrying the exception text.
            throw new KDBizException(ResManager.loadResFormat("下载excel发生异常：%1", "CentralRelationImportPlugin_2", "epm-eb-formplugin", ThrowableHelper.toString(e)));
        }


    }

    private void importData() {

        // Holds a JSON array of URLs kept by upload and afterRemove; null or blank means nothing
        // is attached.
        String fileUrl = this.getPageCache().get("file_url");

        if (StringUtils.isBlank(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请先上传附件。", "CentralRelationImportPlugin_3", "epm-eb-formplugin"));

        }

        IModelCacheHelper modelCache = getIModelCacheHelper();

        Long centralRangeId = getCentralRangeId();

        // Maps each dimension number to its view id. Its key set drives reading, the header check
        // and validation, and its entries drive toObj, so all of them walk the dimensions in the
        // same map order.
        Map<String, Long> centralRangeDimView = centralRelationService.getCentralRangeDimView(centralRangeId);

        Set<String> centralRangeDim = centralRangeDimView.keySet();

        List<List<String>> dataList = readExcelData(centralRangeDim, fileUrl);

        // checkTemplateFormat returns true when the header row does not match the template
        if (CollectionUtils.isEmpty(dataList) || dataList.get(0) == null
                || exportUtils.checkTemplateFormat(modelCache, centralRangeDim, dataList.get(0))) {
            this.getView().showTipNotification(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "", "epm-eb-formplugin"));
            return;
        }

        // Drops the header, then rows whose cells are all empty, so trailing blank rows neither
        // fail the Entity check nor become empty records.
        dataList.remove(0);
        dataList.removeIf(e -> e.stream().allMatch(StringUtils::isEmpty));
        // Changes every row in place by inserting an error-message column at index 0, which is
        // empty when the row is valid.
        boolean existErr = checkExcelDataList(dataList, modelCache, centralRangeDim);
        if (existErr) {
            XSSFWorkbook xssfWorkbook = exportUtils.getExportRrrTemplateExcelBook(modelCache, centralRangeDim);

            // Writing starts at sheet row index 3, leaving rows 0 to 2 as
            // getExportRrrTemplateExcelBook created them. Each written row starts with the
            // inserted error column.
            int rowIndex = 3;

            XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
            for (List<String> list : dataList) {
                XSSFRow row = sheet.createRow(rowIndex++);
                for (int i = 0; i < list.size(); i++) {
                    XSSFCell cell = row.createCell(i);
                    cell.setCellValue(list.get(i));
                }
            }

            try {
                this.getView().showTipNotification(ResManager.loadKDString("导入出错，请查看导入错误详情。", "CentralSchemeImportPlugin_4", "epm-eb-formplugin"));
                ExcelHelper.downloadExcel(xssfWorkbook, ResManager.loadKDString("归口关系引入错误详情", "CentralRelationImportPlugin_4", "epm-eb-formplugin"), this.getView());
            } catch (IOException e) {

                log.error(e);
                throw new KDBizException(ResManager.loadResFormat("下载excel发生异常：%1", "CentralRelationImportPlugin_2", "epm-eb-formplugin", ThrowableHelper.toString(e)));
            }
            return;
        }

        // Reached only when no row has an error, so every row already carries an empty error
        // column at index 0.
        List<CentralRelationRecord> mapObjList = toObj(dataList, modelCache, centralRangeDimView);

        // toObj adds one record per row, so this happens only when no non-blank data row remained
        // after the header.
        if(mapObjList.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("没有检测到任何有效数据，请填写数据。", "CentralRelationImportPlugin_5", "epm-eb-formplugin"));
            return;
        }
        this.getView().returnDataToParent(mapObjList);
        this.getView().close();
    }

    /**
     * Builds one record per validated row. Member lookups that return null are skipped, and the
     * Entity member fills the entity id instead of being added as a dimension member.
     */
    private List<CentralRelationRecord> toObj(List<List<String>> dataList, IModelCacheHelper modelCache, Map<String, Long> centralRangeDimView) {

        List<CentralRelationRecord> records = new ArrayList<>(10);

        // Used as the status of rows whose status cell is empty.
        boolean centralRangeStatus = centralRelationService.getCentralRangeStatus(getCentralRangeId());

        Long centralSchemeId = getCentralSchemeId();

        Long userId = getUserId();

        Date now = TimeServiceHelper.now();

        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // Strict parsing: a month or day out of range throws ParseException instead of rolling
        // over into a later date.
        sdf.setLenient(false);

        for (List<String> list : dataList) {
            CentralRelationRecord record = new CentralRelationRecord();
            records.add(record);

            record.setSchemeId(centralSchemeId);
            record.setModifier(userId);
            record.setModifyDate(now);

            // Starts at 1 to skip the error column added by checkExcelDataList. Each dimension
            // uses a number column and a name column, so with two dimensions the numbers are read
            // at 1 and 3, status at 5, enable date at 6 and disable date at 7.
            int i = 1;
            for (Map.Entry<String, Long> entry : centralRangeDimView.entrySet()) {
                String dimNumber = entry.getKey();
                Long viewId = entry.getValue();

                String memNum = list.get(i);

                if (StringUtils.isNotEmpty(memNum)) {

                    Member member = modelCache.getMember(dimNumber, viewId, memNum);

                    if (member != null) {
                        if ("Entity".equals(dimNumber)) {
                            record.setEntityId(member.getId());
                        } else {
                            record.addCentralDimMemberInfo(viewId, member, RangeEnum.ALL);
                        }
                    }

                }

                i += 2;
            }

            String status = list.get(i++);

            if (StringUtils.isNotEmpty(status)) {
                // Any status other than the enabled label yields a disabled record.
                record.setStatus(status.equals(ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin")));
            } else {
                record.setStatus(centralRangeStatus);
            }

            String enableDate = list.get(i++);

            // Falls back to the import time when the cell is null or empty. An empty string is not
            // numeric, so it reaches sdf.parse, and the ParseException is swallowed because the
            // text is empty.
            Date formatDate = now;

            if (enableDate != null) {

                try {
                    // Digits-only text is taken as an Excel date serial and converted by POI.
                    // Anything else, including a value with a decimal point, must match yyyy-MM-dd
                    // or the import fails.
                    if (StringUtils.isNumeric(enableDate)) {
                        formatDate = DateUtil.getJavaDate(Double.parseDouble(enableDate));
                    } else {
                        formatDate = sdf.parse(enableDate);
                    }


                } catch (ParseException e) {
                    if (StringUtils.isNotEmpty(enableDate)) {
                        throw new KDBizException(ResManager.loadResFormat("日期【%1】格式不正确", "CentralRelationImportPlugin_11", "epm-eb-formplugin", enableDate));
                    }
                }
            }

            record.setEnableDate(formatDate);

            String disableDate = list.get(i++);

            // Unlike the enable date, an empty disable date is stored as null.
            if (disableDate != null) {
                // Stays null for empty text, since the ParseException from an empty string is
                // swallowed; a null cell skips setDisableDate altogether.
                Date date = null;
                try {
                    if (StringUtils.isNumeric(disableDate)) {
                        date = DateUtil.getJavaDate(Double.parseDouble(disableDate));
                    } else {
                        date = sdf.parse(disableDate);
                    }
                } catch (ParseException e) {
                    if (StringUtils.isNotEmpty(disableDate)) {
                        throw new KDBizException(ResManager.loadResFormat("日期【%1】格式不正确", "CentralRelationImportPlugin_11", "epm-eb-formplugin", disableDate));
                    }
                }

                record.setDisableDate(date);

            }
        }

        return records;

    }

    /**
     * Checks every row without stopping at the first failure, so the error workbook can list all
     * problems, and returns true if any row got a message.
     */
    private boolean checkExcelDataList(List<List<String>> dataList, IModelCacheHelper modelCache, Set<String> centralRangeDim) {

        boolean existErr = false;

        Long centralRangeId = getCentralRangeId();

        Long bizModelId = centralRelationService.getCentralRangeBizModelId(centralRangeId);

        boolean centralRangeStatus = centralRelationService.getCentralRangeStatus(centralRangeId);

        // 权限检查
        Map<String, Set<String>> permMemberNums = centralRelationService.getPermMemNums(centralRangeDim, getModelId(), bizModelId);

        Map<String, Long> centralRangeDimView = centralRelationService.getCentralRangeDimView(centralRangeId);

        for (List<String> list : dataList) {

            // Starts at 0 because no error column has been inserted yet. Adding 2 skips each
            // dimension's name column, so after the loop i points at the status column.
            int i = 0;

            List<String> errTipInfo = new ArrayList<>(5);

            for (String dimNumber : centralRangeDim) {

                String memNum = list.get(i);

                if (StringUtils.isNotEmpty(memNum)) {

                    Long viewId = centralRangeDimView.get(dimNumber);

                    // A null set means no permission check is applied for this dimension.
                    Set<String> permMemNums = permMemberNums.get(dimNumber);

                    Member member = modelCache.getMember(dimNumber, viewId, memNum);
                    if (member != null) {
                        // Account members must also belong to the range's business model and
                        // otherwise count as outside the range. Members of other dimensions face
                        // only the permission check.
                        if (!"Account".equals(dimNumber) || isInCurrentBizModelAccount(modelCache, member, bizModelId)) {
                            if (permMemNums != null && !permMemNums.contains(member.getNumber())) {
                                errTipInfo.add(ResManager.loadResFormat("没有%1成员【%2】的成员数据权限", "CentralRelationImportPlugin_7", "epm-eb-formplugin", modelCache.getDimension(dimNumber).getName(), memNum));
                            }
                        } else {
                            errTipInfo.add(ResManager.loadResFormat("%1成员【%2】在当前方案的归口范围的维度成员范围内不存在", "CentralRelationImportPlugin_6", "epm-eb-formplugin", modelCache.getDimension(dimNumber).getName(), memNum));
                        }
                    } else {//在方案的成员范围内是否存在
                        errTipInfo.add(ResManager.loadResFormat("%1成员【%2】在当前方案的归口范围的维度成员范围内不存在", "CentralRelationImportPlugin_6", "epm-eb-formplugin", modelCache.getDimension(dimNumber).getName(), memNum));
                    }
                } else {
                    // Only the Entity column is mandatory; other empty dimension cells are
                    // allowed.
                    if ("Entity".equals(dimNumber)) {
                        errTipInfo.add(ResManager.loadKDString("必录项【归口组织编码】未填", "CentralRelationImportPlugin_8", "epm-eb-formplugin"));
                    }
                }


                i += 2;

            }

            // Only the enabled and disabled labels are accepted. Enabling is refused while the
            // range itself is disabled, and an empty cell passes and later takes the range status.
            String status = list.get(i);

            if (StringUtils.isNotEmpty(status)) {
                if (!ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin").equals(status)
                        && !ResManager.loadKDString("禁用", "CentralRelRelationExportUtils_5", "epm-eb-formplugin").equals(status)) {
                    errTipInfo.add(ResManager.loadKDString("请按要求填写状态", "CentralRelationImportPlugin_9", "epm-eb-formplugin"));
                } else if (!centralRangeStatus && ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin").equals(status)) {
                    errTipInfo.add(ResManager.loadKDString("当前归口关系方案的归口管理范围已禁用，不能启用归口关系。", "CentralRelationSettingPlugin_23", "epm-eb-formplugin"));
                }
            }


            if (!errTipInfo.isEmpty()) {
                // Messages are joined with semicolons, so a row with a missing entity and a bad
                // status gets both in one cell. Valid rows still get an empty string so every row
                // keeps the layout that toObj and the error sheet rely on.
                list.add(0, StringUtils.join(errTipInfo.toArray(), ";"));
                existErr = true;
            } else {
                list.add(0, "");
            }
        }

        return existErr;
    }

    private boolean isInCurrentBizModelAccount(IModelCacheHelper modelCache, Member member, Long bizModelId) {

        Long datasetId = member.getDatasetId();
        // An account member without a dataset id is treated as outside the business model.
        if (IDUtils.isNotEmptyLong(datasetId)) {

            return IDUtils.equals(bizModelId, modelCache.getBusModelByDataSet(datasetId));
        }

        return false;

    }

    private List<List<String>> readExcelData(Set<String> centralRangeDim, String fileUrl) {

        // Two columns per dimension, then status and the two dates. Three dimensions give 8:
        // dimensions fill 0 to 5, status is 6, the enable date 7 and the disable date 8.
        int endColIndex = centralRangeDim.size() * 2 + 2;

        // fileUrl is the JSON URL list from the page cache; rows from each returned stream are
        // appended in order.
        List<InputStream> inputStreams = UploadUtil.getFileInputStreams(fileUrl);
        List<List<String>> dataList = new ArrayList<>(10);
        try {
            for (InputStream inputStream : inputStreams) {
                BgExcelReader excelReader = BgExcelReader.getInstance().readByInputstream(inputStream);
                // The first row returned is the one importData treats as the header.
                List<List<String>> data = excelReader.readString(2, 0, endColIndex);
                dataList.addAll(data);
            }
            return dataList;
        } catch (Exception e) {
            // Any read failure, including a file that is not Excel, is reported as a request to
            // upload an Excel document; the cause is dropped.
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "CentralRelationImportPlugin_10", "epm-eb-formplugin"));
        }


    }

    /**
     * These ids arrive as custom show parameters from the opening form.
     */
    private Long getCentralSchemeId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("centralSchemeId"));
    }

    private Long getCentralRangeId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("centralRangeId"));
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String file_url = this.getPageCache().get("file_url");
        List<String> urls = null;
        // With nothing stored yet a new list is started; otherwise the newly uploaded URLs are
        // added to the stored list.
        if (file_url == null) {
            urls = new ArrayList(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }

        Object[] uploadedUrls = evt.getUrls();

        for (Object url : uploadedUrls) {
            // Each event entry is a map whose "url" key holds the file location.
            urls.add((String) ((Map) url).get("url"));
        }

        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }


    @Override
    public void afterRemove(UploadEvent evt) {
        // Without a stored list there is nothing to remove. List.remove drops only the first
        // matching URL for each removed entry.
        String file_url = this.getPageCache().get("file_url");
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            Object[] removedUrls = evt.getUrls();
            Object[] objects = removedUrls;
            int length = removedUrls.length;

            for (int index = 0; index < length; ++index) {
                Object object = objects[index];
                String url = (String) ((Map) object).get("url");
                urls.remove(url);
            }

            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }

    }
}
