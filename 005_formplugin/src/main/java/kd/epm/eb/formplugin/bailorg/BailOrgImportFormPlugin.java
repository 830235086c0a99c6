/*
 * Runs an import dialog for bail-org relations. Upload and remove events keep a JSON list of file
 * URLs in the page cache under "file_url". The OK button reads those files as Excel rows and
 * validates each row against the model's entity views, the admin organizations and the user's
 * manage permission. It then either offers an error workbook for download or returns the parsed
 * relations to the parent form. importData calls checkTemplateFormat, getInfoInDataList and
 * validExcel in that order, and validExcel prepends an error column to every row.
 */
package kd.epm.eb.formplugin.bailorg;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.ss.usermodel.CellStyle;

public class BailOrgImportFormPlugin extends AbstractFormPlugin implements UploadListener {
    protected static Log log = LogFactory.getLog(BailOrgImportFormPlugin.class);
    /**
     * 模型id
     */
    public static final String MODEL = "model";

    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_DOWNLOAD = "btndownload";
    private static final String BTN_OK = "btnok";

    /**
     * Shared service and util instances used for the lookups, the workbook title rows and the
     * extra sheet.
     */
    BailOrgService bailOrgService = BailOrgService.getInstance();
    BailOrgUtil bailOrgUtil = BailOrgUtil.getInstance();


    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> dataMap = new HashMap<>(16);
        // Limits the attachment panel to one file, though upload still stores the URLs as a list.
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(BTN_CANCEL, BTN_DOWNLOAD, BTN_OK);
        AttachmentPanel attach = (AttachmentPanel) this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();


        switch (key) {
            case BTN_OK:
                importData();
                break;
            case BTN_DOWNLOAD:
                downImportTemplate();
                break;
            default:
                break;
        }
    }

    private void importData() {

        // Holds the JSON list written by upload and trimmed by afterRemove; null or blank means
        // nothing was uploaded in this page.
        String fileUrl = this.getPageCache().get("file_url");

        if (StringUtils.isBlank(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请先上传附件。", "BailOrgImportFormPlugin_1", "epm-eb-formplugin", new Object[0]));
        }

        List<InputStream> inputStreams = UploadUtil.getFileInputStreams(fileUrl);

        List<List<String>> dataList = new ArrayList<>(10);
        // Any exception while reading any stream becomes the same "upload an Excel document"
        // message, so a non-Excel file and a read failure look alike to the user.
        try {
            for (InputStream inputStream : inputStreams) {
                BgExcelReader excelReader = BgExcelReader.getInstance().readByInputstream(inputStream);
                // Rows from every file are appended into one list, and checkTemplateFormat later
                // checks only the first row of that combined list as the header.
                List<List<String>> datas = excelReader.readString(3, 0, 5);
                dataList.addAll(datas);
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "BailOrgImportFormPlugin_2", "epm-eb-formplugin", new Object[0]));

        }

        Long modelId = getModelId();


        //校验excel格式
        this.checkTemplateFormat(dataList);

        //excel中的信息
        Map<String, Set<String>> validViewMemberInfo = new HashMap<>(16);
        Map<String, SimpleObject> validOrgInfo = new HashMap<>(1024);
        // Fills both maps in place. A view mapped to null is unknown, and its set otherwise keeps
        // only members valid in that view. An org number mapped to null was not found.
        this.getInfoInDataList(dataList, validViewMemberInfo, validOrgInfo);
        //该用户具有管理权限的组织
        Set<String> permMemberNumbers = DimMembPermHelper.getPermMembNumbers("Entity", modelId, 0L, DimMembPermType.MANAGER, true);

        // Built from the already filtered sets, so only entity numbers confirmed in a known view
        // are looked up; null sets of unknown views are skipped.
        Set<String> entityNumbers = new HashSet<>(16);
        validViewMemberInfo.values().forEach(set -> {
            if (set != null) {
                entityNumbers.addAll(set);
            }
        });

        Map<String, Long> numberToIdMap = bailOrgService.getEntityBaseViewMemberId(modelId, entityNumbers);

        //校验数据
        boolean isExistErr = this.validExcel(dataList, validViewMemberInfo, permMemberNumbers, validOrgInfo);

        // On any row error nothing is returned to the parent. Instead every row, including the
        // valid ones, is written to an error workbook with its message in the first column.
        if (isExistErr) {
            BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("bailorg/bailOrgRelation_err.xlsx");
            bailOrgUtil.modifyTitleRow(excelWriter, true);
            excelWriter.setStarPosition(4, 0);

            CellStyle cellStyle = excelWriter.getWorkbook().createCellStyle();
            // The "@" data format makes the cells text, so codes that look numeric are written as
            // typed.
            cellStyle.setDataFormat(excelWriter.getWorkbook().createDataFormat().getFormat("@"));

            for (List<String> strings : dataList) {
                excelWriter.createRow(cellStyle, strings);
            }

            bailOrgUtil.addOrgViewInfoSheet(excelWriter, this.getModelId());

            String fileName = ResManager.loadKDString("导入错误详情.xlsx", "BailOrgImportFormPlugin_3", "epm-eb-formplugin", new Object[0]);
            String url = excelWriter.getDownloadUrl(fileName);
            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            // Sends the generated file URL to the client as a download action.
            clientViewProxy.addAction("download", url);

            this.getView().showTipNotification(ResManager.loadKDString("导入出错，请查看导入错误详情。", "BailOrgImportFormPlugin_4", "epm-eb-formplugin", new Object[0]));
        } else {
            //写入业务日志
            String opName = ResManager.loadKDString("导入委托组织", "BailOrgFormPlugin_27", "epm-eb-formplugin", new Object[0]);
            String opDesc = ResManager.loadKDString("导入委托组织成功", "BailOrgFormPlugin_28", "epm-eb-formplugin", new Object[0]);
            // The business log is written before the data is handed back and the view closes.
            writeLog(opName, opDesc);

            toObjAndReturnData(dataList, validOrgInfo, numberToIdMap);
        }

    }

    /**
     * Reads columns 3 and 5 because validExcel has inserted the error column at index 0, shifting
     * the original entity and org columns right by one. Relations are keyed by entity number, so
     * repeated rows collapse into one. For example, the shifted row ["", "V1", "n", "E1", "n2",
     * "O1,O2"] gives a relation for E1 with orgs O1 and O2, and O1 is the default.
     */
    private void toObjAndReturnData(List<List<String>> dataList,
                                    Map<String, SimpleObject> orgInfoMap,
                                    Map<String, Long> numberToIdMap) {

        Map<String, BailOrgRelation> bailOrgRelationMap = new HashMap<>(dataList.size());
        for (List<String> dataRow : dataList) {
            String entityNumber = dataRow.get(3);
            String bailOrgStr = dataRow.get(5);
            // Plain comma split with no trimming, so any spaces stay part of the org numbers.
            String[] bailOrgNums = bailOrgStr.split(",");

            BailOrgRelation bailOrgRelation = new BailOrgRelation();
            bailOrgRelationMap.put(entityNumber, bailOrgRelation);
            bailOrgRelation.setEntityId(numberToIdMap.get(entityNumber));
            bailOrgRelation.setEntityNumber(entityNumber);

            for (String bailOrgNum : bailOrgNums) {
                bailOrgRelation.addBailOrg(orgInfoMap.get(bailOrgNum));
            }
            // The first listed org becomes the default; the guard skips it if that number has no
            // org info.
            if (orgInfoMap.get(bailOrgNums[0]) != null) {
                bailOrgRelation.setDefaultBailId(orgInfoMap.get(bailOrgNums[0]).getId());
            }
        }

        Map<String, Object> returnData = new HashMap<>(2);
        returnData.put("isAddAndUpdate", this.isAddAndUpdate());
        returnData.put("bailOrgRelation", bailOrgRelationMap);

        // The parent receives a Base64-serialized map with the keys "isAddAndUpdate" and
        // "bailOrgRelation".
        this.getView().returnDataToParent(SerializationUtils.serializeToBase64(returnData));

        this.getView().close();
    }

    /**
     * Runs before validExcel, so it reads the original columns 0, 2 and 4: view, entity and org
     * list.
     */
    private void getInfoInDataList(List<List<String>> dataList,
                                   Map<String, Set<String>> viewMemberInfoInDataList,
                                   Map<String, SimpleObject> orgNumberInDataList) {
        for (List<String> dataRow : dataList) {
            String viewNumber = dataRow.get(0);
            String entityNumber = dataRow.get(2);
            String bailOrgStr = dataRow.get(4);

            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(viewNumber)) {
                // A view is collected even when its entity cell is empty, so that view's existence
                // is still checked.
                Set<String> viewMembers = viewMemberInfoInDataList.computeIfAbsent(viewNumber, e -> new HashSet<>(16));
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(entityNumber)) {
                    viewMembers.add(entityNumber);
                }
            }

            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(bailOrgStr)) {
                String[] bailOrgNums = bailOrgStr.split(",");
                for (String bailOrgNum : bailOrgNums) {
                    // Null placeholders mark every org number; putAll below replaces only the
                    // numbers the service finds, so missing ones stay null.
                    orgNumberInDataList.put(bailOrgNum, null);
                }
            }
        }
        Long modelId = getModelId();

        if (viewMemberInfoInDataList.size() > 0) {
            Set<String> viewNumbers = bailOrgService.getViewNumberSet(modelId, "Entity", viewMemberInfoInDataList.keySet());
            for (Map.Entry<String, Set<String>> entry : viewMemberInfoInDataList.entrySet()) {
                String viewNum = entry.getKey();
                Set<String> memNumbers = entry.getValue();

                if (!viewNumbers.contains(viewNum)) {
                    // Replacing the value of an existing key is not a structural change to the
                    // HashMap, so this does not break the ongoing entrySet iteration. The null it
                    // stores is what validExcel reads as "view does not exist".
                    viewMemberInfoInDataList.put(viewNum, null);
                } else {
                    if (CollectionUtils.isNotEmpty(memNumbers)) {
                        Set<String> validViewMemberNumbers = bailOrgService.getEntityMemberNumberSet(modelId, viewNum, false, memNumbers);
                        // Narrows the set stored in the map in place to the members the service
                        // reports as valid for this view.
                        memNumbers.removeIf(e -> !validViewMemberNumbers.contains(e));
                    }
                }
            }
        }
        if (orgNumberInDataList.size() > 0) {
            Map<String, SimpleObject> validAdminOrgInfoMap = bailOrgService.getAdminOrgInfoMap(orgNumberInDataList.keySet());
            orgNumberInDataList.putAll(validAdminOrgInfoMap);
        }

    }

    /**
     * Returns true if any row has an error. It inserts one cell at index 0 of every row, either
     * the comma-joined messages or "", which shifts all columns for later readers.
     */
    private boolean validExcel(List<List<String>> dataList,
                               Map<String, Set<String>> viewMemberInfo,
                               Set<String> permMemberNumbers,
                               Map<String, SimpleObject> orgInfoMap) {
        boolean isExistErr = false;
        String mustInputTip = ResManager.loadKDString("必录项为空", "BailOrgImportFormPlugin_5", "epm-eb-formplugin", new Object[0]);
        String viewNoExistTip = ResManager.loadKDString("视图不存在", "BailOrgImportFormPlugin_6", "epm-eb-formplugin", new Object[0]);
        String entityNoExistTip = ResManager.loadKDString("预算组织视图下成员不存在", "BailOrgImportFormPlugin_7", "epm-eb-formplugin", new Object[0]);
        String orgNoExistTip = ResManager.loadKDString("行政组织不存在", "BailOrgImportFormPlugin_8", "epm-eb-formplugin", new Object[0]);
        String entityNoPermTip = ResManager.loadKDString("没有当前组织的维度管理权", "BailOrgImportFormPlugin_9", "epm-eb-formplugin", new Object[0]);
        String conflictRowTip = ResManager.loadKDString("存在同一组织不同行指定了不同的委托组织", "BailOrgImportFormPlugin_10", "epm-eb-formplugin", new Object[0]);
        String rootEntityTip = ResManager.loadKDString("组织根节点Entity不允许设置委托组织", "BailOrgImportFormPlugin_15", "epm-eb-formplugin", new Object[0]);
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Map<String, String> conflictRowRecord = new HashMap<>(dataList.size());

        for (List<String> dataRow : dataList) {
            List<String> errMsgList = new ArrayList<>(3);
            String viewNumber = dataRow.get(0);
            String entityNumber = dataRow.get(2);
            String bailOrgStr = dataRow.get(4);
            // A row with any blank required cell gets only this message and skips the org and
            // conflict checks, so it is never recorded for conflicts.
            if (StringUtils.isAnyBlank(viewNumber, entityNumber, bailOrgStr)) {
                errMsgList.add(mustInputTip);
            } else {

                if (viewMemberInfo.get(viewNumber) == null) {
                    errMsgList.add(viewNoExistTip);
                } else if ("Entity".equals(entityNumber)) {
                    errMsgList.add(rootEntityTip);
                } else if (!viewMemberInfo.get(viewNumber).contains(entityNumber)) {
                    errMsgList.add(entityNoExistTip);
                } else {
                    // A null permission set disables this check. Members not found in the model
                    // cache, and analyze members, are also let through.
                    if (permMemberNumbers != null && !permMemberNumbers.contains(entityNumber)) {
                        Member member = modelCacheHelper.getMember("Entity", entityNumber);
                        if (member != null && !member.isAnalyzeMember()) {
                            errMsgList.add(entityNoPermTip);
                        }
                    }
                }

                String[] bailOrgNums = bailOrgStr.split(",");
                // Adds one message per missing number, so "O8,O9" with both numbers missing adds
                // the message twice.
                for (String bailOrgNum : bailOrgNums) {
                    if (orgInfoMap.get(bailOrgNum) == null) {
                        errMsgList.add(orgNoExistTip);
                    }
                }

                // 同一组织在不同行指定了不同的委托组织
                if (conflictRowRecord.containsKey(entityNumber)
                        && !kd.epm.eb.common.utils.StringUtils.equals(conflictRowRecord.get(entityNumber), bailOrgStr)) {
                    // The comparison is on the raw cell text, so "O1,O2" and "O2,O1" for the same
                    // entity count as a conflict. Entities are matched by number alone, whatever
                    // the view.
                    errMsgList.add(conflictRowTip);
                }
                // Records the latest list for this entity, so each later row is compared against
                // the previous row for it.
                conflictRowRecord.put(entityNumber, bailOrgStr);

            }

            if (errMsgList.size() > 0) {
                isExistErr = true;
                // For example, a row whose entity is not in its view and whose org O9 is unknown
                // gets the two messages joined by a comma.
                dataRow.add(0, StringUtils.join(errMsgList, ","));
            } else {
                dataRow.add(0, "");
            }

        }

        return isExistErr;
    }


    /**
     * Compares the first row cell by cell with bailOrgUtil.getBillTile(); header cells beyond the
     * expected title count are not checked. It then removes the header, so later steps see data
     * rows only, and throws if no data row is left.
     */
    private void checkTemplateFormat(List<List<String>> dataList) {
        String templateError = ResManager.loadKDString("模板错误，请下载正确模板。", "BailOrgImportFormPlugin_11", "epm-eb-formplugin", new Object[0]);
        if (CollectionUtils.isEmpty(dataList)) {
            throw new KDBizException(templateError);
        }

        List<String> billTitleRow = dataList.get(0);
        List<String> billTile = bailOrgUtil.getBillTile();
        for (int i = 0; i < billTile.size(); i++) {
            if (!kd.epm.eb.common.utils.StringUtils.equals(billTile.get(i), billTitleRow.get(i))) {
                throw new KDBizException(templateError);
            }
        }
        dataList.remove(0);

        if (dataList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("文件中没有可导入的有效数据。", "BailOrgImportFormPlugin_12", "epm-eb-formplugin", new Object[0]));
        }


    }


    /**
     * Builds the blank template from the classpath. modifyTitleRow is called with false here,
     * while the error workbook uses true. The file name carries the current date as yyyyMMdd.
     */
    private void downImportTemplate() {
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("bailorg/bailOrgRelation.xlsx");
        bailOrgUtil.modifyTitleRow(excelWriter, false);

        String fileName = ResManager.loadResFormat("委托关系导入模板%1.xlsx", "BailOrgImportFormPlugin_13", "epm-eb-formplugin", new Object[]{DateFormatUtils.format(new Date(), "yyyyMMdd")});
        String url = excelWriter.getDownloadUrl(fileName);
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("download", url);


    }

    @Override
    public void upload(UploadEvent evt) {
        // Parses any list already cached and appends to it, so URLs accumulate across uploads
        // until afterRemove drops them.
        UploadListener.super.upload(evt);
        String file_url = this.getPageCache().get("file_url");
        List<String> urls = null;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            // Each event entry is a map whose "url" key holds the uploaded file URL.
            urls.add((String) ((Map<String, Object>) url).get("url"));
        }

        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = getPageCache().get("file_url");
        // Nothing is cached before the first upload, so there is nothing to remove.
        if (file_url != null) {
            List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
            Object[] objects = evt.getUrls();
            for (Object object : objects) {
                String url = (String) ((Map) object).get("url");
                urls.remove(url);
            }
            getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    private boolean isAddAndUpdate() {
        // True only when the radio group value equals the add-and-update import type index; any
        // other value, including null, gives false.
        return ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex().equals(getModel().getValue("radiogroupfield"));
    }

    @Override
    public Long getModelId() {
        // Called on several steps of an import, and any of them fails with the "model is empty"
        // message if the parameter is missing or empty.
        Long modelId = (Long) this.getCustomFormParam(MODEL);
        if (IDUtils.isEmptyLong(modelId)) {
            throw new KDBizException(ResManager.loadKDString("体系为空。", "BailOrgImportFormPlugin_14", "epm-eb-formplugin", new Object[0]));
        }
        return modelId;
    }

}
