/*
 * Form plugin base for editing analysis report templates and reports in the "webofficeap"
 * WebOffice control. openWebOfficeFile opens either a new Word document or the stored attachment
 * found through the id from getOpenFileId. save asks the control to save the file under the
 * entity's file id. afterUpload replaces the attachment record for that file and then calls the
 * getBookMark hook. onGetAllBookmarks reads the AnalyseRptEntity serialized in page cache
 * "rptWebOfficeCache" and saves the subclass's data and member quote records in one transaction.
 * It then writes an operation log whose wording depends on whether the page cache marks a
 * report-generation operation. Most protected methods are empty hooks that subclasses fill in.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.epm.eb.business.analyzeReport.service.AnalyzeRptWebOfficeCommon;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;
import kd.epm.eb.spread.utils.AttachmentHelper;

public class AnalyseTmpWebOfficeBase extends AbstractFormPlugin implements WebOfficeDataListener, UploadListener, RowClickEventListener {

    /**
     * Page-cache key; any non-empty value marks the current operation as report generation rather
     * than template save.
     */
    protected final static String CACHE_OPRATIONTYPE = "oprationtype";
    private static final Log log = LogFactory.getLog(AnalyseTmpWebOfficeBase.class);

    /**
     * Registers the toolbar item clicks and the upload and data listeners on the WebOffice
     * control; without them afterUpload and the bookmark callbacks would not reach this plugin.
     */
    @Override
    public void registerListener(EventObject event){
        super.registerListener(event);
        this.addItemClickListeners("toolbarap");
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.addUploadListener(this);
        webOffice.addDataListener(this);
    }

    protected void save(AnalyseRptEntity rptTemp){
        saveRptFile(rptTemp);

    }

    /**
     * Hook run inside the save transaction before new data is written, and only when there is data
     * to save.
     */
    protected void DeleteData(AnalyseRptEntity rptTemp){
    }

    /**
     * Hook whose result is iterated by selectQuoteInfo and by the transaction in saveData, so an
     * override must return a non-null list; the first collection decides whether anything is
     * saved.
     */
    protected List<Collection<DynamicObject>> getSaveData(WebOfficeBookmarkEvent webOfficeEvent, AnalyseRptEntity rptTemp) {
        return null;
    }

    /**
     * Hooks called while the document is opened: setEntryData first, then getOpenFileId, where a
     * null id means a new document; getCaption supplies the control's caption.
     */
    protected void setEntryData(){};

    protected String getFileName(AnalyseRptEntity rptTemp){
        return null;
    };
    protected Long getOpenFileId(){
        return null;
    };

    protected String getCaption(){
        return null;
    };

    /**
     * Hook called after a successful upload has replaced the attachment record.
     */
    protected void getBookMark(){};

    protected void doOther(AnalyseRptEntity rptTemp){}

    private void saveRptFile(AnalyseRptEntity rptTemp){
        doLog(" begin saveRptFile");
        WebOffice webOffice = this.getControl("webofficeap");
        String userName = RequestContext.get().getUserName();
        // Tracking is switched off for the current user before saving, so the stored file carries
        // no revision marks.
        webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);
        webOffice.save(getFileName(rptTemp), rptTemp.getFileId().toString());
        doLog(" SaveRptAttachFile");
        SaveRptAttachFile(rptTemp.getFileId());
    }

    /**
     * Hook receiving the file id right after the control was asked to save the document.
     */
    protected void SaveRptAttachFile(Long reportId){
    }

    private void saveData(WebOfficeBookmarkEvent webOfficeEvent, AnalyseRptEntity rptTemp){
        doLog(" begin getSaveData");
        List<Collection<DynamicObject>> saveDys = getSaveData(webOfficeEvent, rptTemp);
        // A non-empty report number marks a generated report, so the file id is the quote source;
        // otherwise the template id is used.
        Long sourceId = StringUtils.isNotEmpty(rptTemp.getRptNumber()) ? rptTemp.getFileId() : rptTemp.getRptTemp().getId();
        // Quote records are built from the data before the transaction opens, so a failure here
        // happens before any delete or save.
        List<MemberQuoteDao> quoteDaoList = selectQuoteInfo(saveDys, sourceId, rptTemp.getRptTemp().getModelid());

        try (TXHandle tx = TX.required()) {
            try {
                // Nothing is deleted or saved when the first collection is empty. Otherwise the
                // old data is deleted, every collection is saved in order and the quote records
                // are stored, all rolled back together on any exception.
                if (saveDys.size()>0  && !saveDys.get(0).isEmpty()) {
                    doLog(" begin DeleteData");
                    DeleteData(rptTemp);
                    doLog(" begin SaveServiceHelper.save");
                    for (Collection<DynamicObject> saveDy : saveDys) {
                        SaveServiceHelper.save(saveDy.toArray(new DynamicObject[0]));
                    }
                    QuoteSave.get().save(quoteDaoList);
                }
            } catch (Exception ex) {
                tx.markRollback();
                log.error(ex);
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * Each non-empty collection is passed to the overload with the entity type name of its first
     * object, which lets the override tell the collections apart.
     */
    private List<MemberQuoteDao> selectQuoteInfo(List<Collection<DynamicObject>> saveDys, Long sourceId, Long modelId){
        List<MemberQuoteDao> quoteDaoList = new ArrayList<>(16);
        for(Collection<DynamicObject> objects : saveDys){
            if(objects.isEmpty()){
                continue;
            }
            DynamicObject firstObj = objects.iterator().next();
            String objType = firstObj.getDataEntityType().getName();
            selectQuoteInfo(quoteDaoList, modelId, sourceId, objects, objType);
        }
        // With no quote found, one record is still added with two 0L arguments, its resource type
        // chosen by getBaseDataFormKey, so the quote save always gets an entry for this source id.
        if(quoteDaoList.isEmpty()){
            MemberQuoteResourceEnum quoteResourceEnum = "eb_analysereport".equals(getBaseDataFormKey())
                    ? MemberQuoteResourceEnum.ANALYREPORT : MemberQuoteResourceEnum.RPTTEMPLATE;
            quoteDaoList.add(new MemberQuoteDao(modelId, 0L, 0L,quoteResourceEnum, sourceId));
        }
        return quoteDaoList;
    }
    protected String getBaseDataFormKey(){
        return "eb_analysereport";
    }
    protected void selectQuoteInfo(List<MemberQuoteDao> quoteDaoList, Long modelId, Long sourceId,
                                   Collection<DynamicObject> objects, String objType){
    }

    protected void doLog(String info){
        AnalyzeRptWebOfficeCommon.doLog(info, log);
    }
    /**
     * Titlebar, caption and menubar are set for both new and existing documents, but not when no
     * attachment URL is found, because that path returns early.
     */
    protected void openWebOfficeFile(){
        doLog(" begin openWebOfficeFile");
        WebOffice webOffice = this.getControl("webofficeap");
        doLog(" setEntryData");
        setEntryData();
        doLog(" getOpenFileId");
        Long openFileId = getOpenFileId();
        if(StringUtils.isBlank(openFileId)){
            doLog(" webOffice.openNew");
            webOffice.openNew(WebOfficeFileType.word);
        }else{
            doLog(" webOffice.edit");
            String fielurl = getFileUrl(openFileId);
            if(StringUtils.isEmpty(fielurl)){
                this.getView().showErrorNotification(ResManager.loadKDString("找不到模板文件，可能没有保存成功。", "AnalyseTmpWebOfficeBase_5", "epm-eb-formplugin"));
                return;
            }else {
                doLog(" open fielurl" + fielurl);
                try {
                    // The stored file path is URL-encoded as UTF-8 before being turned into a full
                    // attachment URL; any failure is rethrown with its message and stack trace.
                    String docUrl = UrlService.getAttachmentFullUrl(URLEncoder.encode(fielurl, "utf-8"));
                    doLog(" open docUrl" + docUrl);
                    webOffice.open(docUrl);
                } catch (Exception ex) {
                    doLog(ex.getMessage() + ex.getStackTrace());
                    throw new KDBizException(ResManager.loadResFormat("打开文件失败。%1%2", "AnalyseTmpWebOfficeBase_0",
                            "epm-eb-formplugin", ex.getMessage(), ex.getStackTrace()));
                }
            }
        }
        webOffice.setTitlebar(false);
        webOffice.setCaption(getCaption());
        webOffice.setMenubar(false);
    }

    /**
     * Returns "" when no attachment row matches, which openWebOfficeFile reports as a missing
     * template file.
     */
    private String getFileUrl(Long fileid){
        DynamicObject[] bd_attachments = AnalyseRptCommonService.getFileObj(Collections.singletonList(fileid.toString()));
        if(bd_attachments==null || bd_attachments.length==0 || bd_attachments[0]==null ) return "";
        return bd_attachments[0].getString("ffileid");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterUpload(UploadEvent evt) {
        doLog(" begin afterUpload");
        // The empty-upload check runs before the callback key check, so the error shows for an
        // empty upload from any control; only the first uploaded entry is used.
        Object[] urls = evt.getUrls();
        if (null == urls || urls.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传文档。", "AnalyseTmpWebOfficeBase_1", "epm-eb-formplugin"));
            return;
        }
        Map<String, Object> urlData = (Map<String, Object>) urls[0];
        if (!Objects.equals("webofficeap", evt.getCallbackKey())) {
            return;
        }

        String fileId = urlData.get("id").toString();
        try {
            // Earlier attachment rows for this file id under bill type "eb_analysereporttemplate"
            // are removed before the new one is stored, leaving one row per file.
            QFilter fInterID=new QFilter("fInterID", "=", fileId);
            fInterID.and("fBillType", "=", "eb_analysereporttemplate");
            doLog(" AttachmentHelper.deleteAttachmentData.");
            AttachmentHelper.deleteAttachmentData(fInterID);
            doLog(" AttachmentHelper.saveAttachmentData.");
            AttachmentHelper.saveAttachmentData(Collections.singletonList(urlData), Long.valueOf(fileId), "eb_analysereporttemplate");
            doLog(" afterUpload_begin getBookMark");
            getBookMark();
        } catch (Exception ex) {
            doLog(ex.getMessage() + ex.getStackTrace());
            throw new KDBizException(ResManager.loadResFormat("保存文件失败。%1%2", "AnalyseTmpWebOfficeBase_3",
                    "epm-eb-formplugin", ex.getMessage(), ex.getStackTrace()));
        }
    }

    private boolean isGenRptOpration() {
        String opration = this.getPageCache().get(CACHE_OPRATIONTYPE);
        if(StringUtils.isEmpty(opration)) {
            return false;
        }else {
            return true;
        }
    }

    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent event){
        doLog(" AnalyseTmpWebOfficeBase_onGetAllBookmarks");
        // The cached entity must have been stored as Base64 under "rptWebOfficeCache" before the
        // bookmark callback arrives.
        AnalyseRptEntity rptTemp = (AnalyseRptEntity)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("rptWebOfficeCache"));
        saveData(event, rptTemp);
        doOther(rptTemp);
        String opName;
        String baseFormKey;
        String objNumber;
        // Report generation logs against "eb_analysereport" with the report number; a template
        // save logs against "eb_analysereporttemplate" with the template number.
        if(isGenRptOpration()) {
            opName = ResManager.loadKDString("报告生成", "AnalyseTmpWebOfficeBase_4", "epm-eb-formplugin");
            baseFormKey = "eb_analysereport";
            objNumber = rptTemp.getRptNumber();
        }else {
            opName = ResManager.loadKDString("保存", "AnalyseTmpWebOfficeBase_6", "epm-eb-formplugin");
            baseFormKey = "eb_analysereporttemplate";
            objNumber = rptTemp.getRptTemp().getNumber();
        }
        addObjOpLog(baseFormKey, opName, objNumber);
        this.getView().showSuccessNotification(ResManager.loadKDString("%s成功", "AnalyseTmpWebOfficeBase_2", "epm-eb-formplugin", opName));
    }
    /**
     * These data-listener callbacks do nothing here; subclasses override the ones they need.
     */
    @Override
    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent event){}
    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent event){}
    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent event){}
    @Override
    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent event){}
    @Override
    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent event){}
    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent event){}

    protected WebOffice getWebOffice(){
        WebOffice webOffice = this.getControl("webofficeap");
        return webOffice;
    };
    /**
     * Moves the document to the bookmark named in the "varselkey" cell of the current
     * "varselentity" row; a row index of -1 means no row is selected, so nothing happens.
     */
    public void locationField(){
        IDataModel model = getModel();
        int rowIndex = model.getEntryCurrentRowIndex("varselentity");
        if(rowIndex==-1){
            return;
        }
        String bookMarkKey = (String) model.getValue("varselkey", rowIndex);
        getWebOffice().locateMark(bookMarkKey);
    }

    /**
     * When the parent gives no app id, form "eb_analyserptgen" maps to the BGM application and
     * every other form maps to BGMD.
     */
    @Override
    public String getBizAppId() {
        String appId = super.getBizAppId();
        if(isEmpty(appId)){
            String formKey = this.getView().getFormShowParameter().getFormId();
            if("eb_analyserptgen".equals(formKey)){
                return ApplicationTypeEnum.BGM.getAppnum();
            }else {
                return ApplicationTypeEnum.BGMD.getAppnum();
            }
        }
        return super.getBizAppId();
    }
}
