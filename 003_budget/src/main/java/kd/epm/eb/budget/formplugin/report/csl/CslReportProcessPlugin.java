/*
 * Runs a multi-tab budget report form that has a spreadsheet, a comment tab and an attachment
 * panel. It sets up the spreadsheet's context menu. On save it stores the report and then creates
 * starting report records for ancestor entities within the template's dispensed range. Attachments
 * belong to the dimension combination of the selected cell: afterUpload puts the upload list in
 * the page cache, and saveAttachment reads it back to write rows for the note record of that
 * combination. Tab selection and saving share page-cache flags, so a failed save can restore the
 * previous tab without running the tab listener again.
 */
package kd.epm.eb.budget.formplugin.report.csl;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PrimitiveIterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.MultiTabReportProcessPlugin;
import kd.epm.eb.budget.formplugin.report.style.StyleContext;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.spread.SpreadEasyInvoker;
import kd.epm.eb.budget.formplugin.tree.ITreeNode;
import kd.epm.eb.budget.formplugin.tree.TreeModel;
import kd.epm.eb.budget.formplugin.util.SpreadMemUtil;
import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.common.ebcommon.common.enums.CurrencyEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.ebcommon.common.enums.ReportStatusEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.chkcheck.model.DimensionCombination;
import kd.epm.eb.ebBusiness.serviceHelper.OrgCurrencyServiceHelper;
import kd.epm.eb.ebBusiness.util.TemplateRangeService;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.event.NotifyEvent;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;

public class CslReportProcessPlugin extends MultiTabReportProcessPlugin implements UploadListener {
    private static final String data_txt = "txt";
    private static final String data_number = "number";
    private static final String data_number_unleaf = "number_unleaf";
    private static final String data_old = "oldData";
    private static final String action_scheme_collect = "btn_schemecollect";
    private static final String tabkey_lastselected = "tabkey_lastselected";
    /**
     * Page-cache key that actionSaveSpreadJson sets just before it activates a tab from code;
     * reportTabSelected removes it and skips its work for that one event.
     */
    private static final String flag_notfirelistener = "isNotFireTabSelectListener";
    /**
     * Upload metadata, one map per file, with keys such as url, name, size, uid, type,
     * description, creator, createdate and lastModified; afterUpload fills it and saveAttachment
     * reads it.
     */
    private List<Map<String, Object>> urls;

    @Override
    protected boolean isCsl() {
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Menu visibility is set before the custom items are added; setViewSpreadJs only shows or
        // hides built-in paste, filter, sort and hide/unhide entries.
        setViewSpreadJs();
        SpreadEasyInvoker inv = new SpreadEasyInvoker(getClientViewProxy(), "report");
        // Each insert or delete item takes a localized label and is offered only in the header
        // area it acts on (row header or column header) and in the viewport.
        inv.addContextMenuItem(SpreadProperties.InsertMethod.INSERTROW.k(), ResManager.loadKDString("插入行", "CslReportProcessPlugin_1", "epm-eb-budget", new Object[0]), new String[]{"rowHeader", "viewport"});
        inv.addContextMenuItem(SpreadProperties.InsertMethod.INSERTCOL.k(), ResManager.loadKDString("插入列", "CslReportProcessPlugin_2", "epm-eb-budget", new Object[0]), new String[]{"colHeader", "viewport"});
        inv.addContextMenuItem(SpreadProperties.DelMethod.DELROW.k(), ResManager.loadKDString("删除行", "CslReportProcessPlugin_3", "epm-eb-budget", new Object[0]), new String[]{"rowHeader", "viewport"});
        inv.addContextMenuItem(SpreadProperties.DelMethod.DELCOL.k(), ResManager.loadKDString("删除列", "CslReportProcessPlugin_4", "epm-eb-budget", new Object[0]), new String[]{"colHeader", "viewport"});
    }

    @Override
    public void initialize() {
        super.initialize();
        // The comment tab drives the attachment panel, and the panel's upload events come back to
        // this class through afterUpload.
        Tab reporttab = (Tab) getControl("annotatetab");
        reporttab.addTabSelectListener(this::annotateTabSelected);
        AttachmentPanel panel = (AttachmentPanel) getView().getControl("attachmentpanelap");
        panel.addUploadListener(this);
    }

    private void annotateTabSelected(TabSelectEvent e) {
        String tabkey = e.getTabKey();
        // The chosen key is cached under "tabselect" for every tab; only the "attachment" tab
        // causes a reload.
        getPageCache().put("tabselect", tabkey);
        switch (tabkey) {
            case "attachment":
                showAttachmentPanel();
                break;
            default:
                break;
        }
    }

    public void showAttachmentPanel() {
        // A null combination means no selection or a selected cell outside the multidimensional
        // data area, so the panel keeps its current contents.
        DimensionCombination dc = pakageDimensionCombination();
        if (dc == null) {
            return;
        }
        QFilter filter = new QFilter("noteinfo.model", "=", getModelId());
        QFilter dimStrFilter = new QFilter("noteinfo.dimensionstr", "=", dc.getDimensionCombineStr());
        DynamicObject[] dys = BusinessDataServiceHelper.load("eb_chkattachment", getSelectedProperties(), new QFilter[]{filter, dimStrFilter});
        // Several attachment rows can share one note record; the set keeps each note id once, so
        // its attachments are fetched only once.
        Set<Long> notefoIds = new HashSet<>(16);
        for (DynamicObject dy : dys) {
            notefoIds.add(Long.valueOf(dy.getLong("noteinfo.id")));
        }
        List<Map<String, Object>> attachs = new ArrayList<>(16);
        for (Long notefoId : notefoIds) {
            // Attachment metadata is read per note record for the "attachmentpanelap" control, and
            // the results of all notes are joined into one list for the panel.
            attachs.addAll(AttachmentServiceHelper.getAttachments("eb_chknoteinfo", notefoId, "attachmentpanelap"));
        }
        AttachmentPanel attachmentPanel = (AttachmentPanel) getControl("attachmentpanelap");
        attachmentPanel.bindData(attachs);
    }

    private void saveAttachment() {
        DimensionCombination dimCombination = pakageDimensionCombination();
        if (dimCombination == null) {
            return;
        }
        // Nothing is saved unless afterUpload has cached an upload list first.
        if (getPageCache().get("urls") == null) {
            return;
        }
        // Gives the existing note record for the model and combination, or a new unsaved one that
        // gets saved below.
        DynamicObject noteInfo = getCHKNoteInfo(dimCombination);
        try {
            this.urls = JSONUtils.cast(getPageCache().get("urls"), List.class);
        } catch (IOException e) {
            this.log.error("io error", e);
        }
        List<DynamicObject> list = new ArrayList<>();
        // Reserves exactly one global id per uploaded file; the iterator hands them out in the
        // same order as the loop.
        long[] globalIds = DB.genGlobalLongIds(this.urls.size());
        PrimitiveIterator.OfLong iterator = Arrays.stream(globalIds).iterator();
        for (Map<String, Object> url : this.urls) {
            String tempurl = url.get("url").toString();
            String tempName = url.get("name").toString();
            // Moves the temporary upload into the file service under the note's id, and the
            // returned path is what both saved rows store as the file location.
            String urlstr = AttachmentServiceHelper.saveTempToFileService(tempurl, "epm", "eb_chknoteinfo", noteInfo.getLong("id"), tempName);
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_chkattachment");
            dy.set("id", iterator.next());
            dy.set("noteinfo", noteInfo);
            dy.set("modifydate", TimeServiceHelper.now());
            dy.set("modifier", UserUtils.getUserId());
            dy.set("name", url.get("name"));
            dy.set("size", url.get("size"));
            dy.set("uid", url.get("uid"));
            dy.set("url", urlstr);
            dy.set("type", url.get("type"));
            dy.set("description", url.get("description"));
            list.add(dy);
            // Each file also gets a platform attachment row at once, while the eb_chkattachment
            // rows are saved together after the loop.
            saveAttachmentData(url, noteInfo, urlstr);
        }
        // The note record is saved before the attachment rows that point to it, so a newly built
        // note exists when they are stored.
        SaveServiceHelper.save(new DynamicObject[]{noteInfo});
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    private void saveAttachmentData(Map<String, Object> url, DynamicObject noteInfo, String urlstr) {
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        // Links the platform attachment to the note record by bill type "eb_chknoteinfo" and the
        // note id, and to the "attachmentpanelap" panel, which is how showAttachmentPanel finds it
        // later.
        dynObj.set("fBillType", "eb_chknoteinfo");
        dynObj.set("fnumber", url.get("uid"));
        dynObj.set("fInterID", noteInfo.get("id"));
        dynObj.set("fFileId", urlstr);
        dynObj.set("fAttachmentName", url.get("name"));
        dynObj.set("fExtName", url.get("type"));
        dynObj.set("fAttachmentSize", url.get("size"));
        // Creator and modifier ids and times come from the upload map, not from the current user
        // or clock.
        dynObj.set("FBillStatus", "A");
        dynObj.set("fCreateMen_Id", url.get("creator"));
        dynObj.set("fCreateTime", url.get("createdate"));
        dynObj.set("fModifyMen_Id", url.get("creator"));
        dynObj.set("fModifyTime", url.get("lastModified"));
        dynObj.set("fattachmentpanel", "attachmentpanelap");
        SaveServiceHelper.save(new DynamicObject[]{dynObj});
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Copies the event's upload entries into the field and also puts them in the page cache as
        // JSON, since saveAttachment reads the list from the cache.
        this.urls = new ArrayList(10);
        for (Object o : evt.getUrls()) {
            this.urls.add((Map) o);
        }
        try {
            getPageCache().put("urls", JSONUtils.toString(this.urls));
        } catch (IOException e) {
            // A failure to serialize stops the upload handling before anything is saved.
            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
        }
        saveAttachment();
    }

    @Override
    protected void chkNote(NotifyEvent e) {
        super.chkNote(e);
        Tab reporttab = (Tab) getControl("annotatetab");
        // After the base note handling, the attachment panel is reloaded only when it is the
        // visible tab, so it matches the new note state.
        if ("attachment".equals(reporttab.getCurrentTab())) {
            showAttachmentPanel();
        }
    }

    private DynamicObject getCHKNoteInfo(DimensionCombination dimCombination) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", getModelId());
        qfBuilder.add("dimensionstr", "=", dimCombination.getDimensionCombineStr());
        // A note record is unique per model plus dimension string; only its id is loaded when it
        // exists.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("eb_chknoteinfo", "id", qfBuilder.toArray());
        if (dy == null) {
            dy = BusinessDataServiceHelper.newDynamicObject("eb_chknoteinfo");
            dy.set("id", Long.valueOf(DB.genGlobalLongId()));
            dy.set("model", getModelId());
            dy.set("dimensionstr", dimCombination.getDimensionCombineStr());
            // dimensionsum stores how many dimensions the combination holds, for example 7 when
            // the merged map has 7 dimension numbers.
            dy.set("dimensionsum", Integer.valueOf(dimCombination.keySet().size()));
        }
        return dy;
    }

    public DimensionCombination pakageDimensionCombination() {
        try {
            // Called only to test for a selection: a KDBizException here means none, and the
            // method returns null.
            getSpreadSelector();
        } catch (KDBizException e) {
            return null;
        }
        // Only the top-left cell of the selection is used.
        Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
        if (!cell.isMdDataDomain()) {
            return null;
        }
        Map<String, String> map = new HashMap<>(16);
        // Cell members come first; viewpoint members and then page members are written after them,
        // so for a shared dimension number the page member wins.
        for (IDimMember iDimMember : cell.getMemberFromUserObject()) {
            map.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
        }
        List<IDimension> viewpointList = getSpreadModel().getFilter().getViewPointDomain().getDimensions();
        List<IDimMember> viewMembList = getSpreadModel().getFilter().getViewPointDomain().getAllMembers();
        List<IDimension> pageList = getSpreadModel().getFilter().getPageDomain().getDimensions();
        List<IDimMember> pageMembList = getSpreadModel().getFilter().getPageDomain().getAllMembers();
        // Assumes getDimensions and getAllMembers list the same dimensions in the same order, so
        // index i pairs a dimension with its member.
        for (int i = 0; i < viewpointList.size(); i++) {
            map.put(viewpointList.get(i).getNumber(), viewMembList.get(i).getNumber());
        }
        for (int i = 0; i < pageList.size(); i++) {
            map.put(pageList.get(i).getNumber(), pageMembList.get(i).getNumber());
        }
        DimensionCombination dimCombination = new DimensionCombination(getModelId());
        dimCombination.putAll(map);
        return dimCombination;
    }

    private String getSelectedProperties() {
        return "url,name,size,uid,type,description,modifier,modifydate,noteinfo";
    }

    @Override
    protected void lockToolbar(boolean success) {
        // success true enables and false disables the whole fixed set of report toolbar buttons
        // together.
        getView().setEnable(Boolean.valueOf(success), new String[]{"btn_save", "btn_batchoprt", "btn_modify", "btn_selectdynaitem", "btn_dataunit", "query_export", "btn_datatrace", "btn_more", "btn_more_normal", "btn_calculate", "btn_refresh", "ebexport", "ebimport"});
    }

    @Override
    public void actionSaveSpreadJson(String spreadJson) {
        boolean isSuccess;
        try {
            saveRecord(spreadJson);
            setModified(false);
            isSuccess = true;
        } catch (Throwable t) {
            // The failure is recorded in the page cache, shown to the user and logged, and the
            // method then carries on to tab handling and cleanup.
            getPageCache().put("isSaveFail", "true");
            getView().showErrorNotification(t.getMessage());
            this.log.error("actionSave------------" + ThrowableHelper.toString(t));
            isSuccess = false;
        }
        String selectKey = getPageCache().get("tabkey_selected");
        String currentKey = getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();
        // A selected tab key that differs from the current report tab means this save was started
        // by switching tabs.
        if (selectKey != null && !selectKey.equals(currentKey)) {
            if (isSuccess) {
                // After a successful save the form refreshes, which loads the newly selected tab.
                actionRefresh();
            } else {
                // After a failed save the selection goes back to the last tab; the flag set before
                // activeTab keeps reportTabSelected from handling this tab change made in code.
                String tabkey = getPageCache().get("tabkey_lastselected");
                getPageCache().put("tabkey_selected", tabkey);
                getPageCache().remove("tabkey_lastselected");
                Tab tab = (Tab) getControl("reporttab");
                getPageCache().put("isNotFireTabSelectListener", "true");
                tab.activeTab(tabkey);
            }
        } else if (isSuccess) {
            actionRefresh();
        }
        getView().hideLoading();
        // "attachment_saved" is a one-time flag: it is removed before the attachment form opens so
        // it opens once.
        if ("1".equals(getPageCache().get("attachment_saved"))) {
            getPageCache().remove("attachment_saved");
            showAttachementForm();
        }
        // closeTab runs after every save attempt, whether it succeeded or failed.
        closeTab();
    }

    private void saveRecord(String spreadJson) {
        // The report for the current filters is saved first; parent-entity records come second,
        // and any exception from either goes up to actionSaveSpreadJson.
        saveReportRecord(spreadJson, null, false);
        saveParentEntityRecord();
    }

    private void saveParentEntityRecord() {
        Map<String, Long> commonFilterMap = commonFilterMap();
        Long entityId = commonFilterMap.get(SysDimensionEnum.Entity.getMemberTreemodel());
        // With no entity, or entity id 0, in the common filter there is nothing to climb from, so
        // no parent records are made.
        if (entityId == null || entityId.longValue() == 0) {
            return;
        }
        long templateId = getTemplateId();
        // Parent records start from the template's report data and spreadsheet JSON, not from the
        // current report's contents.
        DynamicObject templateInfo = QueryServiceHelper.queryOne("eb_templateentity_bg", "rptdata, rptspreadjson", new QFilter[]{new QFilter("id", "=", Long.valueOf(templateId))});
        // The entity tree comes in serialized form through the form's custom parameter
        // "cache_treeentity".
        String entity_cache = (String) getView().getFormShowParameter().getCustomParam("cache_treeentity");
        List<Long> parentEntity = getParentEntity(entity_cache, entityId, commonFilterMap);
        if (parentEntity.size() == 0) {
            return;
        }
        List<DynamicObject> save = new ArrayList<>(16);
        for (Long parentId : parentEntity) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_reportentity");
            // Every filter dimension is copied into the new record; for the entity dimension the
            // parent's base member id is used in place of the current entity.
            commonFilterMap.keySet().forEach(e -> {
                if ("epm_entitymembertree".equals(e)) {
                    record.set("entity", getEntityBaseMemberId(parentId));
                } else {
                    record.set(getPropertyName(e), getFilterVal(e, commonFilterMap));
                }
            });
            // When handleEntityFilter gives an entry, its value overwrites the entity just set
            // from the parent.
            handleEntityFilter(commonFilterMap).ifPresent(entry -> {
                record.set(getPropertyName("epm_entitymembertree"), getEntityBaseMemberId(entry.getValue()));
            });
            record.set("reportstatus", ReportStatusEnum.WEAVING.status());
            record.set("modifier", getUserId());
            record.set("modifytime", getCurrentSysTime());
            record.set("template", Long.valueOf(templateId));
            record.set("model", getModelId());
            record.set("spreadjson", templateInfo.getString("rptspreadjson"));
            record.set("data", templateInfo.getString("rptdata"));
            Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
            // For the entity-currency member, each parent record gets the currency of that parent
            // organisation for the filtered year and period; otherwise no currency is set here.
            if (CurrencyEnum.EC.getNumber().equals(currency)) {
                DynamicObject currencyDynaObj = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(parentId, commonFilterMap.get(SysDimensionEnum.Year.getMemberTreemodel()), commonFilterMap.get(SysDimensionEnum.Period.getMemberTreemodel()));
                record.set("currency", Long.valueOf(currencyDynaObj.getLong("id")));
            }
            record.set("reporttype", "1");
            record.set("creator", getUserId());
            record.set("createtime", getCurrentSysTime());
            save.add(record);
        }
        // All parent records are saved in one batch.
        SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
    }

    private List<Long> getParentEntity(String entity_cache, Long entityId, Map<String, Long> commonFilterMap) {
        List<Long> parentIds = new ArrayList<>(16);
        // Returns an empty list when the selected entity is not found anywhere under the tree
        // root.
        TreeModel<ITreeNode<Object>> entityTree = (TreeModel) ObjectSerialUtil.deSerializedBytes(entity_cache);
        ITreeNode<Object> root = entityTree.getRoot();
        ITreeNode<Object> currentNode = getCurrentNode(root, entityId);
        if (currentNode == null) {
            return parentIds;
        }
        parentIds.addAll(getParents(currentNode, commonFilterMap));
        return parentIds;
    }

    /**
     * Depth-first, pre-order search that compares node ids as strings against entityId; the root's
     * own id is never compared, and the first match found is returned.
     */
    private ITreeNode<Object> getCurrentNode(ITreeNode<Object> root, Long entityId) {
        ITreeNode<Object> currentNode = null;
        List<ITreeNode<Object>> children = root.getChildren();
        if (children == null) {
            return null;
        }
        for (ITreeNode<Object> child : children) {
            if (child.getId().equals(entityId.toString())) {
                currentNode = child;
                break;
            }
            // The search goes into a child's subtree before moving on to the child's next sibling.
            ITreeNode<Object> node = getCurrentNode(child, entityId);
            if (node != null) {
                currentNode = node;
                break;
            }
        }
        return currentNode;
    }

    // Ancestors (root excluded) within the template's dispensed range that have no report or an unwoven one
    private List<Long> getParents(ITreeNode<Object> currentNode, Map<String, Long> commonFilterMap) {
        List<Long> parentIds = new ArrayList<>(16);
        // The filter map is copied because the entity entry is replaced for each ancestor, and the
        // caller's map must stay unchanged.
        Map<String, Long> filter = new HashMap<>(commonFilterMap);
        ITreeNode<Object> node = currentNode.getParent();
        long templateId = getTemplateId();
        // Loads the set of entities this template is dispensed to, and only ancestors in that set
        // are considered.
        Map<Long, Set<Long>> template2OrgMapOfDispense = TemplateRangeService.getTemplate2OrgMapOfDispense(getModelId(), new HashSet<>(Collections.singleton(Long.valueOf(templateId))), new HashSet<>());
        Set<Long> entities = template2OrgMapOfDispense.get(Long.valueOf(templateId));
        // The climb stops at the node that has no parent, so the tree root is never added; if the
        // selected entity sits directly under the root, the list stays empty.
        for (; node.getParent() != null; node = node.getParent()) {
            long entityId = Long.parseLong(node.getId());
            if (entities.contains(Long.valueOf(entityId))) {
                filter.put(SysDimensionEnum.Entity.getMemberTreemodel(), Long.valueOf(entityId));
                // For example, with root → A → B → selected C, both A and B dispensed, B having a
                // woven report and A none, only A is returned.
                DynamicObject record = queryReportRecord(filter, null, true);
                if (record == null || ReportStatusEnum.UNWEAVE.number().equals(record.getString("reportstatus"))) {
                    parentIds.add(IDUtils.toLong(node.getId()));
                }
            }
        }
        return parentIds;
    }

    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        // The flag is removed when read, so only the single tab event caused by restoring a tab
        // after a failed save is ignored.
        if (isTrueFlagInCache(flag_notfirelistener)) {
            getPageCache().remove(flag_notfirelistener);
            return;
        }
        super.reportTabSelected(evt);
        getCurrentReportCommonParam("number").get(DimTypesEnum.PERIOD);
        mutexControl();
        // The same event also goes to the comment-tab handler, so the attachment panel reloads if
        // the selected key is "attachment".
        annotateTabSelected(evt);
        super.initReportStatus();
    }

    @Override
    protected void afterDealFloatData() {
        super.afterDealFloatData();
    }

    @Override
    protected void saveCvtData2Null() {
        // Nothing runs in view mode, or when the process member in the filter is empty or is
        // something other than "IRpt" or "CS".
        if (isView()) {
            return;
        }
        String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        if (StringUtils.isEmpty(process) || !("IRpt".equals(process) || "CS".equals(process))) {
            return;
        }
        // The spreadsheet values are split into leaf numbers, non-leaf numbers and text, each
        // keyed by a sorted "dim:member" string.
        Map<String, Map<String, ? extends Object>> allData = getAllData();
        Map<String, String> commonMemberMap = getCommonMemberMap();
        List<String> dimAll = getAllDim();
        doCleanData(allData, commonMemberMap, dimAll);
    }

    private Map<String, Set<String>> getCrossDimMap(Set<String> crossDims) {
        Map<String, Set<String>> crossDimMap = new HashMap<>();
        crossDims.forEach(k -> {
            String[] pairs = k.split(",");
            for (String pair : pairs) {
                String[] member = pair.split(":");
                String d = member[0];
                String m = member[1];
                Set<String> members = crossDimMap.get(d);
                if (members == null) {
                    members = new HashSet<>();
                    crossDimMap.put(d, members);
                }
                members.add(m);
            }
        });
        return crossDimMap;
    }

    private void doCleanData(Map<String, Map<String, ? extends Object>> allData, Map<String, String> commonMemberMap, List<String> dimAll) {
        Set<String> cells = new HashSet<>(16);
        // The keys of all three maps are joined, so a key present in more than one map is handled
        // once.
        cells.addAll(allData.get("number").keySet());
        cells.addAll(allData.get(data_number_unleaf).keySet());
        cells.addAll(allData.get(data_txt).keySet());
        if (cells.isEmpty()) {
            return;
        }
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{measure});
        info.setDimensions(dimAll.toArray(new String[0]));
        new CellSet(dimAll.toArray(new String[0]), new String[]{measure});
        cells.forEach(k -> {
            List<String> members = new ArrayList<>(10);
            List<String> difMembers = new ArrayList<>(10);
            // Common page and viewpoint members are copied first, and each "dim:member" pair in
            // the key then overrides them, so the cell's own members take precedence.
            Map<String, String> memberMap = new HashMap<>(16);
            memberMap.putAll(commonMemberMap);
            String[] ds = k.split(",");
            for (String dim : ds) {
                String[] pair = dim.split(":");
                memberMap.put(pair[0], pair[1]);
            }
            dimAll.forEach(d -> {
                // Outside EPM, the audit-trail dimension gets fixed members instead of the cell's
                // member: "EntityInputTraDif" in one list and "TraDif" in the other.
                if (isEPM() || !d.equals(PresetConstant.AUDITTRIAL_DIM)) {
                    members.add(memberMap.get(d));
                    difMembers.add(memberMap.get(d));
                } else {
                    members.add("EntityInputTraDif");
                    difMembers.add("TraDif");
                }
            });
        });
    }

    private Map<String, String> getCommonMemberMap() {
        Map<String, String> commonMemberMap = new HashMap<>();
        // Page members are added first and viewpoint members second, so for a shared dimension
        // number the viewpoint member wins.
        getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(m -> {
            commonMemberMap.put(m.getDimension().getNumber(), m.getNumber());
        });
        getSpreadModel().getFilter().getViewPointDomain().getAllMembers().forEach(m -> {
            commonMemberMap.put(m.getDimension().getNumber(), m.getNumber());
        });
        return commonMemberMap;
    }

    private List<String> getAllDim() {
        List<String> allDim = new ArrayList<>();
        // Dimension numbers of the model in ascending "dseq" order; doCleanData builds its member
        // lists in this order.
        QueryServiceHelper.query("epm_dimension", "number", new QFilter[]{new QFilter("model", "=", getModelId())}, "dseq").forEach(e -> {
            allDim.add(e.getString("number"));
        });
        return allDim;
    }

    private Map<String, Map<String, ? extends Object>> getAllData() {
        Map<String, Map<String, ? extends Object>> data = new HashMap<>();
        Map<String, BigDecimal> numberData = new HashMap<>();
        Map<String, BigDecimal> unleafNumberData = new HashMap<>();
        Map<String, Object> txtData = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        StyleContext ctx = getStyleContext(true);
        for (PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            // Each area range such as "B3:D10" is split into its corners; pos2Point gives column
            // at index 0 and row at index 1, and both loops include their end values.
            String[] range = p.getAreaRange().split(":");
            int[] startXY = ExcelUtils.pos2Point(range[0]).toArray();
            int[] endXY = ExcelUtils.pos2Point(range[1]).toArray();
            for (int r = startXY[1]; r <= endXY[1]; r++) {
                for (int c = startXY[0]; c <= endXY[0]; c++) {
                    Cell cell = getEffectiveSheet().getCell(r, c);
                    if (isDiffableCell(ctx, cell)) {
                        sb.setLength(0);
                        // Members are sorted by dimension number, so a cell with Entity:E1 and
                        // Account:A1 always gets the key "Account:A1,Entity:E1" whatever their
                        // order in the cell.
                        cell.getMemberFromUserObject().stream().sorted((a, b) -> {
                            return a.getDimension().getNumber().compareTo(b.getDimension().getNumber());
                        }).forEach(m -> {
                            sb.append(m.getDimension().getNumber()).append(':').append(m.getNumber()).append(',');
                        });
                        // A cell counts as leaf only when none of its members is registered in the
                        // style context as a non-leaf or label member on a row or column
                        // dimension.
                        boolean isLeaf = !cell.getMemberFromUserObject().stream().anyMatch(m -> {
                            return ctx.contrainsNoneLeafOrLableMemberOnRowColDim(m.getDimension().getNumber() + "|" + m.getNumber());
                        });
                        if (sb.length() > 0) {
                            // deleteCharAt removes the trailing comma; non-numeric cells are
                            // stored as text, or null when empty, and numbers go to the leaf or
                            // non-leaf map.
                            if (!cell.getVariant().isNumber()) {
                                // When two cells give the same key, the one visited later
                                // overwrites the earlier value.
                                txtData.put(sb.deleteCharAt(sb.length() - 1).toString(), (cell.getValue() != null ? cell.getValue().toString() : null));
                            } else if (isLeaf) {
                                numberData.put(sb.deleteCharAt(sb.length() - 1).toString(), cell.getVariant().toBigDecimal());
                            } else {
                                unleafNumberData.put(sb.deleteCharAt(sb.length() - 1).toString(), cell.getVariant().toBigDecimal());
                            }
                        }
                    }
                }
            }
        }
        data.put("number", numberData);
        data.put(data_number_unleaf, unleafNumberData);
        data.put(data_txt, txtData);
        return data;
    }

    private boolean isDiffableCell(StyleContext ctx, Cell cell) {
        // A cell qualifies only when it is in the multidimensional data area and has at least one
        // member.
        return cell.isMdDataDomain() && cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only an "import" dialog that returns data counts as a successful import; the form is
        // then marked unmodified and refreshed so the imported values show.
        if ("import".equals(actionId) && evt.getReturnData() != null) {
            getView().showSuccessNotification(ResManager.loadKDString("导入成功", "CslReportProcessPlugin_8", "epm-eb-budget", new Object[0]));
            setModified(false);
            refresh();
        }
    }

    private void setViewSpreadJs() {
        List<Map<String, Object>> MenuItems = new ArrayList<>();
        // Paste values and paste values-with-formatting are shown (ishide false); every other
        // paste option, plus filter, sort and row/column hide and unhide, is hidden.
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValues, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValuesFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.filter, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        // The whole visibility list goes to the spreadsheet control in one client call.
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);
    }
}
