/*
 * Backs a dialog where a user picks which report dimensions stay hidden, then either shares the
 * report with other users or, when opened from the "my share" node, hands the edited setting back
 * to the caller. On creation, the template model passed in the form parameters is parsed. Each of
 * its dimension entry points becomes one entry row, with its hide flag taken from the stored share
 * setting or from a default rule. On OK, sharing checks the receivers and asks for confirmation if
 * some already hold this report. It then sends one message-center message and saves one
 * eb_reportshare record per receiver. Form parameters and the receiver list are kept in the page
 * cache so that later requests, such as the confirm callback, can still read them.
 */
package kd.epm.eb.formplugin.report.designer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;

public class ShareQuerySettingPlugin extends AbstractBaseFormPlugin implements ReportQueryDesignerConstant {
    public final static String CACHE_TEMPLATETYPE = "templatetype";
    /**
     * Page-cache key for the JSON receiver list, written in toShare and read back in
     * confirmCallBack; toShare writes the same literal directly.
     */
    private static final String CACHE_SELECTSHEAR = "cache_selectshare";
    private static final String CALLBACK_SELECTSHARE_COMFIRM = "callback_selectshare_confirm";

    private static final String RECEIVER = "receiver";
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Created lazily by getModelCacheHelper for this plugin instance.
     */
    private IModelCacheHelper modelCacheHelper;

    @Override
    @SuppressWarnings("unchecked")
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listener lets beforeF7Select narrow the receiver list, and the click listener
        // routes btn_ok to doOK.
        BasedataEdit basedataEdit = getControl(RECEIVER);
        basedataEdit.addBeforeF7SelectListener(this);
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initEntryEntityData();
    }

    private void initEntryEntityData() {
        ITemplateModel templateModel = getTemplateModelFromShowParam();

        Map<String, List<IDimensionMember>> pageDimMemValue = getPageDimMemValue(templateModel);
        Map<String, Map<String, String>> allPointEntry = getPointEntryFromTemplateModel(templateModel);
        Map<String, String> dimVisible = new HashMap<>(16);
        // In my-share mode the stored setting's visibility map is reused; otherwise defaults are
        // computed from the entry points.
        if (isMyShareNode()) {
            ShareSettingDto shareSetting = getQuerySettingFormParam();
            if (shareSetting != null) {
                dimVisible = shareSetting.getDimVisible();
            }
        }
        else {
            //用模板里维度的默认页面显示情况
            dimVisible = getDimDefHideMap(allPointEntry);
        }

        //往查询参数里面填充默认值
        updateData(dimVisible, allPointEntry, pageDimMemValue);
    }

    /**
     * Visibility values use "0" for hidden and "1" for shown, the same encoding that
     * getDimDefHideMap and getShareSettingDto use.
     */
    private void updateData(Map<String, String> dimDefHideMap,
                                          Map<String, Map<String, String>> allPointEntry, Map<String, List<IDimensionMember>> pageDimMemValue) {

        // Rows are built in init mode, and existing rows are deleted first so that a rerun does
        // not duplicate dimensions.
        getModel().beginInit();
        getModel().deleteEntryData(ENTRYENTITY);
        allPointEntry.forEach((f7Key, dimInfo) -> {
            String number = dimInfo.get("number");

            int newRow = getModel().createNewEntryRow(ENTRYENTITY);
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRYENTITY, newRow);
            entryRowEntity.set("number", number);
            entryRowEntity.set("name", dimInfo.get("name"));
            // A dimension missing from the map gets false here, so it starts visible.
            entryRowEntity.set("hide", "0".equals(dimDefHideMap.get(number)));
            List<IDimensionMember> members = pageDimMemValue.get(number);
            // Only page-dimension keys (suffix "page") that have members get a default value, for
            // example members A and B give "A,B".
            if (f7Key.endsWith("page") && members != null) {
                List<String> names = members.stream().map(IBaseEntry::getName).collect(Collectors.toList());
                entryRowEntity.set("defvalue", String.join(",", names));
                //组织维度即使只有一个值也要显示
                if (members.size() == 1 && !"ebf7_entity_page".equals(f7Key)) {
                    // A page dimension with exactly one member is forced hidden even when the
                    // stored setting says visible, except for the "ebf7_entity_page" key.
                    entryRowEntity.set("hide", true);
                }
            }
        });

        getModel().endInit();
        // The grid was filled in init mode, so it is refreshed on the client explicitly.
        this.getView().updateView(ENTRYENTITY);
    }

    private boolean isMyShareNode() {
        // The form must be opened with this parameter; an absent value fails when it is unboxed to
        // boolean.
        return (boolean) this.getFormCustomParam("isMyShareNode");
    }

    private ShareSettingDto getQuerySettingFormParam() {
        String param_querySetting = (String) this.getFormCustomParam("querysetting");

         // Without a querysetting parameter, an empty DTO is returned so that getShareSettingDto
         // can still fill it.
         if (null != param_querySetting) {
            return SerializationUtils.fromJsonString(param_querySetting, ShareSettingDto.class);
        }
        return new ShareSettingDto();
    }

    /**
     * Maps each page dimension's number to its member list; if two entries share a number, the
     * later one wins.
     */
    private Map<String, List<IDimensionMember>> getPageDimMemValue(ITemplateModel templateModel) {
        Map<String, List<IDimensionMember>> pageDimMemValue = new HashMap<>(16);

        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        if (pagemembentry.size() > 0) {
            for (IPageDimensionEntry pageDimensionEntry : pagemembentry) {
                IDimension dimension = pageDimensionEntry.getDimension();
                List<IDimensionMember> members = pageDimensionEntry.getMembers();
                pageDimMemValue.put(dimension.getNumber(), members);
            }
        }
        return pageDimMemValue;
    }

    /**
     * 维度默认显示隐藏：只有一个页面维度且不是组织维度时默认隐藏，其余默认显示
     */
    private Map<String, String> getDimDefHideMap(Map<String, Map<String, String>> allPointEntry) {
        Map<String, String> dimDefHideMap = new HashMap<>(16);

        // The first pass counts page dimensions, because the default rule depends on there being
        // exactly one.
        List<Map<String, String>> page = new ArrayList<>(10);
        allPointEntry.forEach((f7Key, dimInfo) -> {
            if (f7Key.endsWith("page")) {
                page.add(dimInfo);
            }
        });

        allPointEntry.forEach((f7Key, dimInfo) -> {
            // Worked case: a single page entry with number "Account" gets "0" (hidden), while
            // number "Entity" gets "1". With two page entries, or for any non-page key, the value
            // is always "1".
            boolean hide = f7Key.endsWith("page") && page.size() == 1 && !"Entity".equals(dimInfo.get("number"));
            dimDefHideMap.put(dimInfo.get("number"), hide ? "0" : "1");
        });

        return dimDefHideMap;
    }

    /**
     * Delegates to the designer helper with this form's dataset id. The result is keyed by F7 key,
     * and each value holds at least "number" and "name".
     */
    private Map<String, Map<String, String>> getPointEntryFromTemplateModel(ITemplateModel templateModel) {
        ReportQueryDesignerHelper instance = ReportQueryDesignerHelper.getInstance();
        return instance.getPointEntryFromTemplateModel(templateModel, getDataSetId());
    }

    public IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            // Built from the model id, which itself is cached in the page cache.
            modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        }
        return modelCacheHelper;
    }

    /**
     * The first call copies the "model" form parameter into the page cache via toString, so a
     * missing parameter fails there. Later calls read the cached string, and IDUtils converts it
     * to Long.
     */
    public Long getModelId() {
        String modelId = getCache("model");
        if (modelId == null) {
            modelId = this.getView().getFormShowParameter().getCustomParam("model").toString();
            setCache("model", modelId);
        }

        return IDUtils.toLong(modelId);
    }

    /**
     * Only the raw JSON is cached, so each call parses and returns a new model object.
     */
    private ITemplateModel getTemplateModelFromShowParam() {
        String customParam = getCache("TemplateModel");
        if (customParam == null) {
            customParam = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
            setCache("TemplateModel", customParam);
        }
        return TemplateModelJSONUtil.parseITemplateModel(customParam);
    }

    private void setCache(String key, String value) {
        // Page-cache values survive between requests of this view, unlike instance fields.
        this.getPageCache().put(key, value);
    }

    private String getCache(String key) {
        return this.getPageCache().get(key);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (isMyShareNode()) {
            // No sharing happens in my-share mode, so the receiver picker is hidden.
            this.getView().setVisible(false, RECEIVER);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = e.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();

        if (RECEIVER.equals(key)) {
            //排除当前用户
            addUserAndGroupFilter(listShowParameter);
        }
    }

    private void addUserAndGroupFilter(ListShowParameter listShowParameter){
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();

        // Adds a filter on the receiver list so that the current user cannot pick themselves.
        qFilters.add(new QFilter("id","!=",getUserId()));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = ((Control)evt.getSource());
        String key = source.getKey();
        if ("btn_ok".equals(key)) {
            doOK();
        }
    }

    private void doOK() {
        // My-share mode only edits the setting; every other mode performs a share.
        if (isMyShareNode()) {
            toUpdateQuerySetting();
        } else {
            toShare();
        }
    }

    private void toUpdateQuerySetting(){
        ShareSettingDto shareSettingDto = getShareSettingDto();

        // The setting is built from the current grid rows, returned to the opening form, and the
        // dialog then closes.
        returnDataToParent(shareSettingDto);
        this.getView().close();
    }

    private void toShare() {
        DynamicObjectCollection users = (DynamicObjectCollection) getModel().getValue(RECEIVER);
        // With no receivers chosen, a tip is shown and nothing is cached or sent.
        if (CollectionUtils.isEmpty(users)) {
            getView().showTipNotification(ResManager.loadKDString("请选择接收人。", "", "epm-eb-formplugin"));
            return;
        }
        List<Map<String, String>> userMaps = new ArrayList<>(16);
        List<Long> selIds = users.stream().map(object -> object.getLong("fbasedataid_id")).collect(Collectors.toList());
        // Checks which selected receivers already received this report from the current user,
        // using the reportId form parameter; the result is keyed by receiver id.
        Map<Long, Set<Long>> existsReceiveMap = ReportQueryHelper.judgeIsRepeatShare(this.getUserId(), selIds, getReportId(), true);
        List<String> sharedUserNames = new ArrayList<>(10);
        for (DynamicObject user : users) {
            Map<String, String> map = new HashMap<>(3);
            Long id = user.getLong("fbasedataid.id");
            String name = user.getString("fbasedataid.name");
            map.put("id", user.getString("fbasedataid.id"));
            map.put("number", user.getString("fbasedataid.number"));
            map.put("name", name);

            userMaps.add(map);

            // Names of receivers who already hold the report are collected for the overwrite
            // warning.
            if (existsReceiveMap.size() > 0 && existsReceiveMap.containsKey(id)) {
                sharedUserNames.add(name);
            }
        }

        // The receiver list is cached before the confirm box because the callback arrives in a
        // separate request, after local variables are gone.
        setCache("cache_selectshare", SerializationUtils.toJsonString(userMaps));

        // If any receiver is a repeat, the user must confirm an overwrite; otherwise sharing
        // proceeds at once.
        if (sharedUserNames.size() > 0) {
            String confirmMsg = ResManager.loadResFormat("该报表已经分享给%s，再次分享会将原有报表覆盖，是否继续？", "", "epm-eb-formplugin", String.join(",", sharedUserNames));
            getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SELECTSHARE_COMFIRM, this));
        }
        else {
            doSelectShareUser(userMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent msgBoxEvt) {
        super.confirmCallBack(msgBoxEvt);
        String callBackId = msgBoxEvt.getCallBackId();
        // Only a Yes on this callback id continues; Cancel leaves the dialog open with nothing
        // saved.
        if (callBackId.equals(CALLBACK_SELECTSHARE_COMFIRM) && msgBoxEvt.getResult().equals(MessageBoxResult.Yes)) {
            String selectSharesCache = getCache(CACHE_SELECTSHEAR);
            if (StringUtils.isEmpty(selectSharesCache)) {
                return;
            }

            // Each entry is read back as the id/number/name string map that toShare serialized.
            List<Map<String, String>> selectShares = (List<Map<String, String>>) SerializationUtils.fromJsonString(selectSharesCache, List.class);

            doSelectShareUser(selectShares);
        }
    }

    /**
     * 将当前报表分享给指定用户
     * @param userMaps 接收人信息（id、number、name）
     */
    public void doSelectShareUser(List<Map<String, String>> userMaps) {
        // An empty or null receiver list does nothing: no message is sent and no record is saved.
        if (userMaps==null||userMaps.size()==0){
            return ;
        }

        String templateModelData =getTemplateModelData();
        TreeNode root =getCacheTreeNode();
        String curTreeNodId =getCurrentNodeId();
        // The current node is looked up in the cached tree with a depth argument of 10. Its id is
        // the report id, and its data map supplies the number and catalog.
        TreeNode curNode = root.getTreeNode(curTreeNodId, 10);

        String reportId =curNode.getId();     //报表id:
        Map<String, String> dataMap = (Map<String, String>)curNode.getData();
        String finalReportName=getReportName(curTreeNodId);
        String shareUserId = String.valueOf(getUserId());
        String description = getDescription(finalReportName,reportId,dataMap);

        MainEntityType shareType = EntityMetadataCache.getDataEntityType("eb_reportshare");

        List<String> msgList = new ArrayList<>(16);

        List<DynamicObject> shareReportDys = new ArrayList<>(16);

        //查询eb_reportshare   或   eb_reportquery中  的catalogId
        QFilter filter2= new QFilter("id", "=", IDUtils.toLong(curNode.getId()));

        QFilter[] filter = {filter2};
        // When the current node is itself a received share, its eb_reportshare row is read so the
        // new records can copy its source fields; otherwise the eb_reportquery row is read.
        Boolean isShare=isShareNode();
        String formId=isShare ? "eb_reportshare" : "eb_reportquery";
        String selFields=isShare ? "id,reportcatalog,formid,reportid" : "id,reportcatalog";

        DynamicObject repShareDy = QueryServiceHelper.queryOne(formId, selFields, filter);
        Long catalogId = ReportQueryHelper.getCatalogId(getCurTab(), reportId, isShare);

        Date shareDate =new Date(System.currentTimeMillis() );
        Long modelId =getModelId();
        String templateType =getTemplateType();
        List<Long> shareUserIds =  userMaps.stream().map(m->IDUtils.toLong(m.get("id"))).collect(Collectors.toList());
        List<String> shareUserNames = userMaps.stream().map(m -> m.get("name")).collect(Collectors.toList());

        // One message goes to all receivers. A null or zero message id means failure, so an error
        // is shown and no record is saved.
        Long msgId = sendMessageToReceivers(shareUserIds, curTreeNodId);
        if (msgId==null || msgId==0){
            msgList.add(shareUserNames + " " + ResManager.loadKDString("分享失败", "", "epm-eb-formplugin"));
            this.getView().showErrorNotification(String.join("; ",msgList));
        } else {
            msgList.add(shareUserNames + " " + ResManager.loadKDString("分享成功", "", "epm-eb-formplugin"));

        // The setting from the grid is serialized once and stored on every receiver's record.
        String shareQuerySettingStr = SerializationUtils.toJsonString(getShareSettingDto());

        userMaps.forEach(userMap -> {
            String kId = userMap.get("id");
            DynamicObject doSharType = new DynamicObject(shareType);

            doSharType.set("number", dataMap.get("number"));
            doSharType.set("name", finalReportName);
            doSharType.set("receiver", kId);
            doSharType.set("sharers", shareUserId);
            doSharType.set("sharedate", shareDate);
            // Status codes are fixed for a new share: islook "B", sharestatus "A", status "A".
            doSharType.set("islook", "B");
            doSharType.set("sharestatus", "A");
            doSharType.set("status", "A");
            doSharType.set("modelid", modelId);
            doSharType.set("templatetype", templateType);

            doSharType.set("description", description);
            doSharType.set("data", templateModelData);

            doSharType.set("querysetting", shareQuerySettingStr);
            // Re-sharing a received share copies the source catalog, formid and reportid, so the
            // new record points at the original report; if that row was not found, these fields
            // stay unset.
            if (isShareNode(curNode)){
                if (repShareDy !=null){
                    doSharType.set("reportcatalog", repShareDy.getLong("reportcatalog"));
                    doSharType.set("formid", repShareDy.getString("formid"));
                    doSharType.set("reportid", repShareDy.getLong("reportid"));
                }
            } else {
                doSharType.set("reportcatalog", catalogId);
                // On the template tab the record points at eb_templateentity; on other tabs it
                // points at eb_reportquery.
                doSharType.set("formid", getCurTab().equals("tab_rptquery")?"eb_templateentity":"eb_reportquery");
                doSharType.set("reportid", reportId);
            }
            // The message id and the flagId cached by sendMessageToReceivers link each record to
            // the link sent in the message.
            doSharType.set("messageid", msgId);
            doSharType.set("flagId", this.getCache("flagId"));
            doSharType.set("dataset", getDataSetId());
            shareReportDys.add(doSharType);

        });

        List<Long> selIds = userMaps.stream().map(usermap -> Long.parseLong(usermap.get("id"))).collect(Collectors.toList());
        List<String> selNum = userMaps.stream().map(usermap -> (usermap.get("number"))).collect(Collectors.toList());

        // Earlier shares of this report to the same receivers are collected and deleted before
        // saving. For example, receiver 1001 mapped to {7, 8} deletes records 7 and 8, so each
        // receiver keeps only the new record.
        Map<Long, Set<Long>> existsReciveMap = ReportQueryHelper.judgeIsRepeatShare(this.getUserId(), selIds, reportId, false);
        List<Long> existsIDs = existsReciveMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        if (existsIDs.size() > 0) {
            ReportQueryHelper.delRepeatShare(existsIDs);
        }
        if (shareReportDys.size() > 0) {
            SaveServiceHelper.save(shareReportDys.toArray(new DynamicObject[0]));
        }
        if(msgList.size()>0){
            this.getView().showSuccessNotification(String.join("; ",msgList));
        }

        // The log names the report id and the receivers' numbers.
        this.writeLog(ResManager.loadKDString("分享", "ShareQuerySettingPlugin_01", "epm-eb-formplugin",
                new Object[0]), ResManager.loadResFormat("将报表（%1）分享给用户：%2", "ShareQuerySettingPlugin_02", "epm-eb-formplugin",
                new Object[] {reportId,selNum.toString()}));
        }
    }

    /**
     * Starts from the DTO passed in, so its other fields are kept, then rebuilds only the
     * visibility map from the grid: a checked hide gives "0", otherwise "1".
     */
    private ShareSettingDto getShareSettingDto(){
        ShareSettingDto shareSettingDto = getQuerySettingFormParam();
        Map<String, String> dimVisible = shareSettingDto.getDimVisible();
        dimVisible.clear();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject object : entryEntity) {
            String number = object.getString("number");
            boolean hide = object.getBoolean("hide");
            dimVisible.put(number, hide ? "0" : "1");
        }

        return shareSettingDto;
    }

    private Long getDataSetId() {

        return (Long) this.getFormCustomParam("dataset");
    }

    /**
     * 判断树节点是否为分享的节点
     */
    public Boolean isShareNode() {
        // Without a cached tree, the node cannot be resolved and is treated as not shared.
        Boolean result= false;

        TreeNode root =getCacheTreeNode();
        if (root == null) {
            return result;
        }
        String curTreeNodId =getCurrentNodeId();
        TreeNode curNode = root.getTreeNode(curTreeNodId, 10);

        return isShareNode(curNode);
    }

    public  Boolean isShareNode(TreeNode treenode){
        boolean result=false;
        if (treenode==null||treenode.getData()==null){
            return result;
        }
        Map<String, Object> dataMap=(HashMap<String, Object>)treenode.getData();
        // Share nodes are recognised by a "sharers" key in the node data, the same field name this
        // dialog writes on share records.
        if (dataMap.containsKey("sharers")){
            result=true;
        }
        return result;
    }

    /***
     * 创建消息
     * @param shareUserIds 接收人id
     * @param curTreeNodId 当前树节点id
     * @return 消息id
     */
    public Long sendMessageToReceivers(List<Long> shareUserIds,String curTreeNodId){
        MessageInfo messageInfo = new MessageInfo();
        ILocaleString title = new LocaleString();
        ILocaleString tag = new LocaleString();
        List<Long> receivers = new ArrayList<>();

        // The flag is a 15-digit timestamp down to milliseconds. It is cached so that
        // doSelectShareUser stores the same value on every record it saves.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssSSS");
        String flagId = sdf.format(new Date());
        setCache("flagId", flagId);

        title.setLocaleValue(ResManager.loadResFormat("你好，%1,给你分享了预算报表，请打开链接查看","","epm-eb-formplugin",RequestContext.get().getUserName()));
        tag.setLocaleValue(ResManager.loadKDString("预算报表", "", "epm-eb-formplugin"));
        receivers = shareUserIds;

        // The same localized greeting is used as both title and content, with the sender's user
        // name filled in.
        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(title);
        messageInfo.setUserIds(receivers);
        messageInfo.setSenderId((Long)this.getUserId());
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setMessageTag(tag);

        // 消息中打开报表的链接
        String currentUrl = UrlService.getDomainContextUrl();
        // The link is the domain URL plus "/?formId=eb_reportqueryprocess&pkId=" followed by the
        // model id, "/tab_myinterest/", the node id and the flag, each separated by "/".
        messageInfo.setContentUrl(
                new StringBuilder().append(currentUrl)
                        .append("/?formId=").append("eb_reportqueryprocess")
                        .append("&pkId=").append(getModelId())
                        .append("/").append("tab_myinterest")
                        .append("/").append(curTreeNodId)
                        .append("/").append(flagId)
                        .toString());

        // Returns the message-center id, which doSelectShareUser checks for null or 0.
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    private String getTemplateType() {
        return (String) this.getFormCustomParam(CACHE_TEMPLATETYPE);
    }
    private String getCurrentNodeId() {
        return (String) this.getFormCustomParam("currentNodeId");
    }

    /**
     * Reads the same cache entry as getTemplateModelFromShowParam but returns the raw JSON, and
     * throws a business exception when the form parameter is also absent.
     */
    private String getTemplateModelData(){
        String customParam = getCache("TemplateModel");
        if (customParam == null) {
            customParam = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
            if(customParam==null) {
                throw new KDBizException(ResManager.loadKDString("getTemplateModelData error!", "", "epm-eb-formplugin"));
            }
            setCache("TemplateModel", customParam);
        }

        return customParam ;
    }

    private TreeNode getCacheTreeNode() {
        String cache =  getCache("cacheTreeNode");
        if (cache == null) {
            // With no cached tree, the JSON comes from the cacheTreeNode form parameter.
            cache = (String) this.getFormCustomParam("cacheTreeNode");
        }
        return  SerializationUtils.fromJsonString(cache, TreeNode.class);
    }

    private String getReportId() {

        return (String) this.getFormCustomParam("reportId");
    }

    /**
     * 获取当前报表名称
     */
    public String getReportName(String curTreeNodId) {

        TreeNode root = getCacheTreeNode();
        if (root == null) {
            return "";
        }
        // Text from the first "(" onward is dropped, for example "Sales(Copy)" becomes "Sales";
        // text without "(" is kept whole.
        String reportName = root.getTreeNode(curTreeNodId, 10).getText();
        String[] names = reportName.split("\\(");
        if (names.length > 1) {
            reportName = names[0];
        }
        return reportName;
    }

    /**
     * 获取分享描述
     */
    public String getDescription(String finalreportName, String reportid,  Map<?, ?> dataMap){
        String description = ResManager.loadKDString("报表分享", "", "epm-eb-formplugin");
        String tab =getCurTab();
        if (tab.equals("tab_rptquery")){
            //模板分享描述取 模板的名称
            description=finalreportName;
        }else{
            QFilter filter= new QFilter("number", "=", dataMap.get("number"));
            QFilter filter2= new QFilter("reportcatalog", "=", IDUtils.toLong(dataMap.get("catalog")));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportquery", "id,description", new QFilter[] {filter,filter2});
            if (dynamicObject!=null){
                description = dynamicObject.getString("description");
            }
        }

        return description;
    }

    private String getCurTab() {
        return (String) this.getFormCustomParam("cache_tab");
    }
}
