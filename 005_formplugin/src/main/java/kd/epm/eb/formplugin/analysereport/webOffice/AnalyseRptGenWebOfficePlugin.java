/*
 * Drives a form that builds an analysis report from a template inside an embedded WebOffice
 * document editor, with dimension controls on a left panel whose member values feed the template
 * variables. The report entity (template, number, name, model, file id, variable values) is built
 * once from the form's custom params and then kept Base64-serialized in the page cache under
 * "rptWebOfficeCache". Every handler reads it through getTemplateData and must write it back after
 * a change. Generation asks the editor for bookmarks with the id "replaceVar", and
 * onGetAllBookmarks fills the variables and then runs the save checks. The save round uses the id
 * "saveRpt", handled by getSaveData, and dialogs return through closedCallBack keyed by action id.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseDimShowForDimBaseCtrl;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptGenUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptTemplateService;
import kd.epm.eb.spread.utils.AttachmentHelper;

import org.jetbrains.annotations.NotNull;

/**
 * Implements BeforeF7SelectListener so the F7 dialogs of the dimension fields and of the
 * share-user field can be replaced or given close callbacks before they open.
 */
public class AnalyseRptGenWebOfficePlugin extends AnalyseTmpWebOfficeBase implements BeforeF7SelectListener {

    /**
     * Page-cache key whose Base64 value SaveRptAttachFile reads as a list of attachment rows;
     * while it is absent, stored attachments are left untouched.
     */
    private static final String CACHE_ATTACH_POPUP = "attachPopupCache";
    private static final Log log = LogFactory.getLog(AnalyseRptGenWebOfficePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers for every dimension control key the dimension controller knows, so
        // beforeF7Select can swap the default list for a member selector.
        addF7SelectListener(this, AnalyseDimShowForDimBaseCtrl.ALL_DIM_KEYS.toArray(new String[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // On first load this call also builds the report entity from the custom params and caches
        // it.
        AnalyseRptEntity rptTemp = getTemplateData();
        // the report's template is disabled, so the report cannot be modified
        if (!rptTemp.getRptTemp().isEnable()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("\u5f53\u524d\u62a5\u544a\u7684\u6a21\u677f\u5df2\u88ab\u7981\u7528\uff0c\u60a8\u5c06\u4e0d\u80fd\u5bf9\u8be5\u62a5\u544a\u8fdb\u884c\u4fee\u6539\u3002",
                            "AnalyseRptGenWebOfficePlugin_6", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // setDimCtrlVisible puts "modelid" and "showdim" into the page cache before the dimension
        // values are loaded and the share users are read.
        setDimCtrlVisible();
        loadDimValues();
        loadShareUsers();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Opening the file comes first; setReadOnly and setTempUnenable then hide or disable
        // controls on the already bound view.
        openWebOfficeFile();
        setReadOnly();
        setTempUnenable();
    }

    @Override
    protected Long getOpenFileId() {
        AnalyseRptEntity rptTemp = getTemplateData();
        if (rptTemp == null) {
            return null;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A new report opens the template's own file, so the template document is the starting
        // content; its generated file id has nothing stored under it yet.
        if((Boolean) customParams.get("isnew")){
            return rptTemp.getRptTemp().getId();
        }
        return rptTemp.getFileId();
    }

    @Override
    protected String getCaption(){
        AnalyseRptEntity rptTemp = getTemplateData();
        if (rptTemp == null) {
            return null;
        }
        return rptTemp.getRptName();
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_gen":
                // Flags the page as a generation run; btn_save clears the flag, so a manual save
                // never carries it.
                getPageCache().put("oprationtype", "genrpt");
                this.replaceVar();
                break;
            case "btn_save":
                getPageCache().remove("oprationtype");
                prepareSave();
                break;
            case "btn_note":
                showMsgForm();
                break;
            case "btn_refresh":
                // Reloads from the dimension JSON of the last save if there was one, otherwise
                // from the "json" custom param.
                loadDimValues();
                break;
            case "btn_push":
                publish();
                break;
            case "btn_attache":
                attachePopup(key);
                break;
            case "btn_baseinfo":
                setBaseInfo(key);
                break;
            default:
                break;
        }
    }

    private void showMsgForm() {
        String executorid = "";
        // Notes are only offered for a published report. A report never saved has no row, so rpt
        // is null and the tip is shown.
        DynamicObject rpt = QueryServiceHelper.queryOne("eb_analysereport", "status", new QFilter[]
                { new QFilter("id", "=", getTemplateData().getFileId()) });
        if(rpt!=null && rpt.getBoolean("status")){
            Object shareusers = getModel().getValue("shareusers");
            if (shareusers != null) {
                // Share-user ids are gathered into a set and Base64-serialized as the executor id.
                // With no share users the executor id stays an empty string.
                Set<String> collect =
                        ((DynamicObjectCollection) shareusers).stream().map(m -> m.getString("fbasedataid.id"))
                                .collect(Collectors.toSet());
                if (collect.size() > 0) {
                    executorid = SerializationUtils.serializeToBase64(collect);
                }
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("executorid", executorid);
            formShowParameter.setCustomParam("showaddnew", "1");
            formShowParameter.setShowTitle(true);
            formShowParameter.setFormId("eb_taskmessageremin");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }else{
            this.getView().showTipNotification(
                    ResManager.loadKDString("\u8bf7\u5148\u53d1\u5e03\u62a5\u544a\u3002", "AnalyseRptGenWebOfficePlugin_5",
                            "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Fills the variables of the document; requires every dimension to have a value.
     */
    private void replaceVar() {
        // Generation stops with a tip if any dimension control still has no value.
        if(!new AnalyseDimShowForDimBaseCtrl().checkDimHasValue(this.getModel(), this)){
            this.getView().showTipNotification(
                    ResManager.loadKDString("\u5b58\u5728\u6ca1\u6709\u8bbe\u7f6e\u503c\u7684\u7ef4\u5ea6\uff0c\u4e0d\u80fd\u751f\u6210\u62a5\u544a\u3002", "AnalyseRptGenWebOfficePlugin_3",
                            "epm-eb-formplugin", new Object[0]));
            return;
        }

        WebOffice webOffice = this.getControl("webofficeap");
        // Bookmarks are not returned here. The editor answers through onGetAllBookmarks with the
        // id "replaceVar", which does the filling and the save.
        webOffice.getAllBookmarks("replaceVar");
    }

    /**
     * Loads the dimension values from the cached or passed dimension json.
     */
    private void loadDimValues() {
        String dimJson = getJson();
        if (StringUtils.isEmpty(dimJson)){
            return;
        }
        // The JSON is a map from dimension key to member info string, which the controller puts
        // into the model fields.
        Map<String, String> dimValues = (Map<String, String>) SerializationUtils.fromJsonString(dimJson, Map.class);
        new AnalyseDimShowForDimBaseCtrl().loadDimValues(this, getModel(), dimValues);
    }

    private String getJson() {
        // The page-cache value, written by getSaveData on each save, wins over the "json" custom
        // param. With neither present, null is returned and loadDimValues does nothing.
        String dimJson = getPageCache().get("json");
        if (dimJson == null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (customParams.get("json") == null) {
                return null;
            }
            dimJson = customParams.get("json").toString();
        }
        return dimJson;
    }

    private void prepareSave() {
        // Same check as generation. Generation reaches this method after filling, so both save
        // paths must pass it.
        if(!new AnalyseDimShowForDimBaseCtrl().checkDimHasValue(this.getModel(), this)){
            this.getView().showTipNotification(
                    ResManager.loadKDString("\u5b58\u5728\u6ca1\u6709\u8bbe\u7f6e\u503c\u7684\u7ef4\u5ea6\uff0c\u4e0d\u80fd\u4fdd\u5b58\u3002", "AnalyseRptGenWebOfficePlugin_1",
                            "epm-eb-formplugin", new Object[0]));
            return;
        }

        AnalyseRptEntity rptTemp = getTemplateData();
        save(rptTemp);
    }

    @Override
    protected void doOther(AnalyseRptEntity rptTemp) {
        super.doOther(rptTemp);
        // Only the first save of a new report passes here. getTemplateData returns a fresh
        // deserialized copy on every call, so the saved flag must be written back to the cache or
        // it is lost.
        if(!rptTemp.isSaved()){
            rptTemp.setSaved(true);
            getPageCache().put("rptWebOfficeCache", SerializationUtils.serializeToBase64(rptTemp));
        }
    }

    @Override
    protected String getFileName(AnalyseRptEntity rptTemp) {
        // Example: number "R001" and name "Sales" give "R001(Sales)_RPT.docx".
        return StringUtils.join(new String[] { rptTemp.getRptNumber(), "(", rptTemp.getRptName(), ")", "_RPT", ".docx" });
    }

    @Override
    protected List<Collection<DynamicObject>> getSaveData(WebOfficeBookmarkEvent webOfficeEvent, AnalyseRptEntity rptTemp) {
        // Only the "saveRpt" bookmark round yields rows; any other id returns null.
        if (!Objects.equals("saveRpt", webOfficeEvent.getId())){
            return null;
        }

        List<Collection<DynamicObject>> needSaveRpts = new ArrayList(16);
        String dimJson = getDimJson();
        // Caching the dimension JSON makes btn_refresh and later loads on this page restore the
        // values of this save.
        this.getPageCache().put("json",dimJson);
        // The list always holds exactly one collection: the report rows built from the entity and
        // the dimension JSON.
        needSaveRpts.add(AnalyseRptGenUtil.getInstance().getSaveDataTmpBase(rptTemp, dimJson));
        return needSaveRpts;
    }

    private String getDimJson() {
        return new AnalyseDimShowForDimBaseCtrl().getDimJson(this, getModel());
    }

    /**
     * Shows the dimension controls used by the template's variables; hides the left panel when there are none.
     */
    private void setDimCtrlVisible() {
        AnalyseRptEntity rptTemp = this.getTemplateData();
        if (rptTemp == null) {
            return;
        }

        // The set holds the dimensions used by the template's variables. When it is empty,
        // hidePanel receives true and the left panel is hidden; otherwise the panel is shown.
        Set<String> showDims = AnalyseRptGenUtil.getInstance().getVarDims(rptTemp, this);

        SplitContainer splitContainer = this.getControl("splitcontainerap");
        splitContainer.hidePanel(SplitDirection.left, showDims.isEmpty());

        this.getPageCache().put("modelid", rptTemp.getRptTemp().getModelid().toString());
        this.getPageCache().put("showdim", SerializationUtils.toJsonString(showDims));

        new AnalyseDimShowForDimBaseCtrl().setDimCtrlVisible(this);
    }

    private Set<String> getShowDimsFromJson(String dimJson) {
        if (StringUtils.isEmpty(dimJson)) {
            // Returns the key set of a dimension JSON map, or null for an empty string.
            return null;
        }
        Map<String, String> dimValues = (Map<String, String>) SerializationUtils.fromJsonString(dimJson, Map.class);
        return dimValues.keySet();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The share-user F7 only gets the "btn_push" close callback, so the chosen users come back
        // to closedCallBack and then to publishRpt.
        if ("shareusers".equals(evt.getProperty().getName())) {
            ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            parameter.setCloseCallBack(new CloseCallBack(this, "btn_push"));
        }else{
            // A control key with no dimension mapping only shows a tip and leaves the event as it
            // is.
            String dimNumber = this.getCurrentDimNumber(evt.getProperty().getName());
            if (dimNumber == null) {
                this.getView().showTipNotification(String.format("map dimension failed:%s", evt.getProperty().getName()));
                return;
            }

            AnalyseRptEntity rptTemp = this.getTemplateData();
            Long modelId = rptTemp.getModelId();
            // Single-selection member F7 over the dimension in the report's model, limited to the
            // template's business model.
            MemberF7Parameter memberF7Parameter =
                NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            memberF7Parameter.setBusModelId(rptTemp.getRptTemp().getBizModelid());

            // For dimensions that support views, the view id cached by cacheDimViewId after an
            // earlier selection preselects the view.
            if (DimensionViewServiceHelper.hasView(dimNumber)) {
                memberF7Parameter.setShowAnalyseMember(true);
                memberF7Parameter.setEnableView(true);
                Long viewId = getDimViewId(dimNumber);
                memberF7Parameter.setViewId(viewId);
            }

            // Metric, Currency, Version, DataType and ChangeType accept only leaf members; Entity
            // accepts any member except the root.
            if ("Metric".equals(dimNumber) ||
                    "Currency".equals(dimNumber) ||
                    "Version".equals(dimNumber) ||
                    "DataType".equals(dimNumber) ||
                    "ChangeType".equals(dimNumber)) {
                memberF7Parameter.setOnlySelLeaf(true);
            } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                memberF7Parameter.setCanSelectRoot(false);
            }
            // The action id carries the dimension number, for example "memberSelect_Entity".
            // closedCallBack takes the part after the first "_" as that number.
            CloseCallBack closeCallBack = new CloseCallBack(this, "memberSelect_" + dimNumber);
            NewF7Utils.openF7(evt, memberF7Parameter, closeCallBack);
        }
    }

    private Long getDimViewId(String dimKey){
        return new AnalyseDimShowForDimBaseCtrl().getDimViewId(this, dimKey);
    }

    private void cacheDimViewId(String dimKey, Long viewId) {
        new AnalyseDimShowForDimBaseCtrl().cacheDimViewId(this, dimKey, viewId);
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        return new AnalyseDimShowForDimBaseCtrl().getCurrentDimNumber(this, controlKey);
    }

    /**
     * Opens the share user selection; the report has to be saved first.
     */
    private void publish() {
        // Publishing needs a stored report row with this file id, so a new report must be saved
        // first.
        if (!QueryServiceHelper.exists("eb_analysereport", getTemplateData().getFileId())){
            this.getView().showTipNotification(
                    ResManager.loadKDString("\u8bf7\u5148\u4fdd\u5b58\u62a5\u544a\u3002", "AnalyseRptGenWebOfficePlugin_4",
                            "epm-eb-formplugin", new Object[0]));
            return;
        }

        MulBasedataEdit shareusers = this.getControl("shareusers");
        // Attaching the listener makes beforeF7Select set the "btn_push" callback on the F7 that
        // click() then opens.
        shareusers.addBeforeF7SelectListener(this);
        shareusers.click();
    }

    private void attachePopup(String key){
        AnalyseRptEntity templateData = getTemplateData();
        Map<String, Object> openParameter = new HashMap<String, Object>(4);
        openParameter.put("formId", "eb_attachpopup");
        FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
        // The popup receives the file id as a string. closedCallBack here has no branch for
        // "btn_attache", so any handling of its return is left to the base class.
        formShowParameter.setCustomParam("fileid", String.valueOf(templateData.getFileId()));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // In read-only mode only the caption changes; the popup itself is opened the same way.
        if(isReadOnly()){
            formShowParameter.setCaption(ResManager.loadKDString("\u9644\u4ef6\u67e5\u770b", "AnalyseRptGenWebOfficePlugin_7", "epm-eb-formplugin", new Object[0]));
        }
        this.getView().showForm(formShowParameter);
    }

    private void loadShareUsers() {
        if(getTemplateData()==null){
            return;
        }
        // Share users are read by the template id, not the report file id. The ids are set on the
        // multi-basedata field as an array.
        Set<Long> userids= AnalyseRptTemplateService.queryShareUserIdsFromTemp(getTemplateData().getRptTemp().getId());
        this.getModel().setValue("shareusers", userids.toArray());
    }

    /**
     * Replaces the report's attachments with the ones cached by the attachment popup.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void SaveRptAttachFile(Long reportId) {
        // requiresNew runs the attachment replacement in its own transaction. On any failure it
        // marks rollback, logs with the report id and rethrows the message as a KDBizException.
        try(TXHandle tx = TX.requiresNew()) {
            try {
                String cache = this.getPageCache().get(CACHE_ATTACH_POPUP);
                // Cached rows replace the stored ones. All attachments of bill type
                // eb_analysereport for this report id are deleted before the cached list is saved,
                // so nothing is merged.
                if(cache!=null) {
                    QFilter fInterID = new QFilter("fInterID", "=", reportId.toString());
                    fInterID.and("fBillType", "=", "eb_analysereport");

                    AttachmentHelper.deleteAttachmentData(fInterID);

                    List<Map<String, Object>> datas =
                        (List<Map<String, Object>>)kd.bos.dataentity.serialization.SerializationUtils
                            .deSerializeFromBase64(cache);
                    AttachmentHelper.saveAttachmentData(datas, reportId, "eb_analysereport");
                }
            } catch (Exception ex) {
                tx.markRollback();
                log.error("SaveRptAttachFileError:" + reportId, ex);
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Every branch needs return data; a dialog closed without a result returns null and is
        // ignored here.
        if (returnData == null) {
            return;
        }
        if ("btn_push".equals(actionId)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)returnData;
            publishRpt(rows);

        } else if ("btn_baseinfo".equals(actionId)) {
            // The base-info form returns the new name, number and variable values. The entity is
            // changed and re-cached, since the change would otherwise be lost with this copy.
            Map<String, Object> data = (Map<String, Object>)returnData;
            AnalyseRptEntity templateData = getTemplateData();
            templateData.setRptName((String)data.get("rptname"));
            templateData.setRptNumber((String)data.get("rptnumber"));
            templateData.setMemberVarInfo(AnalyseReportUtil.getInstance().getVarValInfoFromParam(data));

            getPageCache().put("rptWebOfficeCache", SerializationUtils.serializeToBase64(templateData));
            
        } else if(actionId.startsWith("memberSelect") && returnData instanceof ListSelectedRowCollection){
            // member selected for a dimension control
            String dimKey = actionId.split("_")[1];
            ListSelectedRow listSelectedRow = ((ListSelectedRowCollection)returnData).get(0);
            Map<String, Object> dataMap = listSelectedRow.getDataMap();
            Object viewId = dataMap.get("viewid");
            // A system dimension uses its lower-cased number as the control key, so "Entity"
            // becomes "entity". Other dimensions look their control key up in the user-dimension
            // mapping.
            String dimControlKey = dimKey.toLowerCase();
            if(SysDimensionEnum.getEnumByNumber(dimKey) == null){
                dimControlKey = getUserDimNumKeyMapping().get(dimKey);
            }
            this.getModel().setValue(dimControlKey, listSelectedRow.getPrimaryKeyValue());
            // Caching the view id lets the next F7 for this dimension open in the same view.
            cacheDimViewId(dimKey, ConvertUtils.toLong(viewId));
        }
    }

    private Map<String, String> getUserDimNumKeyMapping() {
        return new AnalyseDimShowForDimBaseCtrl().getUserDimNumKeyMapping(this);
    }

    @SuppressWarnings("unchecked")
    private void publishRpt(ListSelectedRowCollection rows) {
        // Primary keys are cast to Long and duplicates fall away in the set. The share-user field
        // is updated before anything is persisted.
        Set<Long> collect = rows.stream().map(r -> (Long)r.getPrimaryKeyValue()).collect(Collectors.toSet());
        this.getModel().setValue("shareusers", collect.toArray());
        AnalyseRptEntity templateData = getTemplateData();
        // The relation update and the status save share one required transaction, so a failure in
        // either rolls both back. The success notice is only reached when no exception was thrown.
        try(TXHandle tx = TX.required()) {
            try {
                AnalyseRptCommonService.updateUserAndRptRelation((Set<Long>)new HashSet(collect), templateData.getFileId(), templateData.getRptTemp().getModelid());

                // loadSingle rather than a query result, because the object is changed and saved
                // back.
                DynamicObject ob = BusinessDataServiceHelper.loadSingle("eb_analysereport", "status", new QFilter[]
                        { new QFilter("id", "=", templateData.getFileId()) });
                if (ob == null) {
                    throw new KDBizException(ResManager.loadKDString("\u53d1\u5e03\u5931\u8d25\uff0c\u672a\u627e\u5230\u62a5\u544a\u3002", "AnalyseRptGenWebOfficePlugin_2",
                            "epm-eb-formplugin", new Object[0]));
                }
                ob.set("status", '1');
                SaveServiceHelper.save(new DynamicObject[] { ob });
            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
        this.getView().showSuccessNotification(
                ResManager.loadKDString("\u53d1\u5e03\u6210\u529f\u3002", "AnalyseRptGenWebOfficePlugin_0", "epm-eb-formplugin", new Object[0]));
    }

    private AnalyseRptEntity getTemplateData() {
        // On a cache miss the entity is built from the custom params "tempid", "rptnumber",
        // "rptname", "isnew" and "id". Missing or empty params throw a KDBizException.
        String cache = this.getPageCache().get("rptWebOfficeCache");
        if (cache == null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if ((customParams == null) || (customParams.size() == 0)) {
                throw new KDBizException("not find report information.");
            }

            AnalyseReportTemplate reportData = AnalyseRptTemplateService.getTempData(Long.parseLong(customParams.get("tempid").toString()));
            AnalyseRptEntity obj = new AnalyseRptEntity();
            obj.setRptTemp(reportData);
            obj.setRptNumber(customParams.get("rptnumber").toString());
            obj.setRptName(customParams.get("rptname").toString());
            obj.setModelId(reportData.getModelid());
            obj.setMemberVarInfo(AnalyseReportUtil.getInstance().getAndDelVarValInfoFromCache(customParams));
            if ((Boolean) customParams.get("isnew")) {
                // A new report gets a generated global id and stays unsaved. An existing one
                // reuses the "id" param and is marked saved, which is why doOther re-caches only
                // after the first save of a new report.
                obj.setFileId(GlobalIdUtil.genGlobalLongId());
            } else {
                obj.setSaved(true);
                obj.setFileId(Long.valueOf(customParams.get("id").toString()));
            }
            // Each later call deserializes a new copy, so any caller that changes the entity must
            // put it back under this key.
            getPageCache().put("rptWebOfficeCache", SerializationUtils.serializeToBase64(obj));
            return obj;
        }
        return (AnalyseRptEntity) SerializationUtils.deSerializeFromBase64(cache);
    }

    private void setReadOnly() {
        // Only the custom param "isReadOnly" equal to "1" counts. It hides the four editing
        // buttons and the left dimension panel, overriding the panel state set earlier by
        // setDimCtrlVisible.
        if (isReadOnly()) {
            this.getView().setVisible(Boolean.FALSE, new String[]
                { "btn_gen", "btn_save","btn_push","btn_note"});
            SplitContainer splitcontainerap = this.getControl("splitcontainerap");
            splitcontainerap.hidePanel(SplitDirection.left, true);
        }
    }

    private void doReplaceVar(List<String> bookmarks) {

    }

    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent e) {
        if (Objects.equals("replaceVar", e.getId())) {
            List<String> bookmarks = removeBookMark(e);
            List<String> errInfo = new ArrayList<>(16);
            // replaceVar collects the variables left without a value into errInfo and returns
            // whether saving may go on. The messages are shown even when the save proceeds.
            boolean canSave = AnalyseRptGenUtil.getInstance().replaceVar(errInfo, bookmarks, getTemplateData(), this, this.getModel());
            if (errInfo.size() > 0) {
                CommonServiceHelper.showErrorInfoFormWithTitle(this.getView(), errInfo, //
                    ResManager.loadKDString("\u53d8\u91cf\u8d4b\u503c\u60c5\u51b5", "AnalyseRptGenWebOfficePlugin_8", "epm-eb-formplugin", new Object[0]),//
                    ResManager.loadKDString("\u8d4b\u503c\u4e3a\u7a7a\u7684\u53d8\u91cf\uff1a", "AnalyseRptGenWebOfficePlugin_9", "epm-eb-formplugin", new Object[0]));
            }
            if (!canSave) {
                return;
            }

            // After filling, the save goes through the same dimension check as btn_save, with the
            // page still flagged "genrpt".
            prepareSave();
        }else if(Objects.equals("saveRpt", e.getId())){
            // Bookmark rounds with any other id are ignored.
            super.onGetAllBookmarks(e);
        }
    }

    /**
     * Keeps only the bookmarks that are variables of the template ("table" suffix stripped).
     */
    @NotNull
    private List<String> removeBookMark(WebOfficeBookmarkEvent e) {
        // Collects the variable keys configured for this template in eb_analysevarsel; only
        // bookmarks matching one of them are kept.
        java.util.Set<String> removes = new HashSet<>(16);
        List<String> bookmarks = e.getBookmarks();
        AnalyseRptEntity templateData = getTemplateData();
        Long templateid = templateData.getRptTemp().getId();
        DynamicObjectCollection query =
                QueryServiceHelper.query(
                        "eb_analysevarsel",
                        "vartype,rpttemp,varkey",
                        new QFilter[] { new QFilter("rpttemp", "=", templateid)});
        query.forEach(obj -> {
            removes.add(obj.getString("varkey"));
        });
        List<String> result = new ArrayList(bookmarks.size());
        bookmarks.forEach(mark-> {
            // Every "table" in the name is removed, so bookmark "v1table" becomes "v1" and is kept
            // if "v1" is a variable key. Order is preserved, and "v1" and "v1table" would both
            // yield "v1".
            mark = mark.replace("table","");
            if(removes.contains(mark)){
                result.add(mark);
            }
        });
        return result;
    }

    @Override
    public void getBookMark() {
        // Starts the save round; the answer arrives in onGetAllBookmarks with the id "saveRpt".
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.getAllBookmarks("saveRpt");
    }

    private void setBaseInfo(String key) {
        AnalyseRptEntity templateData = getTemplateData();

        // The base-info form gets the template id, the read-only flag and the current entity. It
        // closes back with "btn_baseinfo", which closedCallBack uses to update the entity.
        AnalyseReportUtil.getInstance().openBaseForm(templateData.getRptTemp().getId(),//
                isReadOnly(), templateData, getView(), //
                new CloseCallBack(this, key));

    }

    // disables editing buttons when the template is disabled
    private void setTempUnenable() {
        if(! getTemplateData().getRptTemp().isEnable()) {
            // Only generation, publishing and saving are disabled; btn_note stays usable, unlike
            // in read-only mode where it is hidden.
            this.getView().setEnable(Boolean.FALSE, "btn_gen","btn_push","btn_save");
        }
    }


    private boolean isReadOnly() {
        return "1".equals(this.getView().getFormShowParameter().getCustomParam("isReadOnly"));
    }

    @Override
    protected void selectQuoteInfo(List<MemberQuoteDao> quoteDaoList, Long modelId, Long sourceId, Collection<DynamicObject> objects, String objType) {
        // Only analysis-report objects yield member quote records; other object types add nothing.
        if ("eb_analysereport".equals(objType)) {

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

            for (DynamicObject obj : objects) {

                // dimsjson maps dimension number to member info; rows with an empty value are
                // skipped.
                String dimsjson = obj.getString("dimsjson");
                if (StringUtils.isNotEmpty(dimsjson)) {
                    Map<String, String> dimsMap = (Map<String, String>) SerializationUtils.fromJsonString(dimsjson, Map.class);
                    // member info is "number!..."; only the number is used
                    dimsMap.forEach((dimNum, membInfo) -> {
                        // "E001!x" gives "E001". Members the model cache does not know are skipped
                        // without a record.
                        String membNum = membInfo.split("!")[0];
                        Member member = modelCacheHelper.getMember(dimNum, membNum);
                        if (member != null) {
                            quoteDaoList.add(new MemberQuoteDao(modelId, 0L, member.getDimension().getId(),
                                    member.getId(), MemberQuoteResourceEnum.ANALYREPORT, sourceId));
                        }
                    });
                }
            }
        }
    }
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        AnalyseRptEntity rptTemp = this.getTemplateData();
        if(rptTemp != null){
            // The admin-mode check is skipped for btn_close, so the form can still be closed.
            AdminModelUtil.checkAdminModeBeforeItemClick(evt, rptTemp.getModelId(), this.getView(), Sets.newHashSet("btn_close"));
        }
    }

}
