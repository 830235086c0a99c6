package kd.epm.eb.formplugin.report.query;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.IOperationLog;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.report.designer.ShareSettingDto;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

public class ReportQueryProcess extends AbstractFormPlugin implements IOperationLog, EBPermission, TreeNodeClickListener, HyperLinkClickListener, SetFilterListener, DynamicPage, MainPage, ReportQueryDesignerConstant {

    private static final Log log = LogFactory.getLog(ReportQueryProcess.class);



    private DynamicReportProcess dynamicReportProcess=null;
    private FixReportProcess fixReportProcess=null;



    private void addTreeSearchListeners() {
        Search search=this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent evt) {
                // Empty input shows a hint and does not search. Otherwise the text is trimmed and
                // lower-cased before matching against the tree cached for the current tab.
                if ((evt.getText()==null) || "".equals(evt.getText())){
                    getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "ReportQueryProcess_4",
                            "epm-eb-formplugin", new Object[0]));
                    return;
                }

                String tabKey=getCache("cache_tab");
                String treeNodeName= getTreeNodeCacheName(tabKey);
                TreeSearchUtil.searchMember(evt.getText().toLowerCase().trim(), getView(),getPageCache(),
                        new TreeSearchUtil.TreeSearchParam("treeviewap",treeNodeName));
            }
        });
    }

    private void initData(Long modelId,String tabKey){

        Tab maintab = this.getControl("tabap");

        // With no tab given, the dimension-set tab is opened.
        if (StringUtils.isEmpty(tabKey)){
            tabKey="tab_dimset";
        }

        maintab.activeTab(tabKey);

        this.setCache("cache_tab",tabKey);
        this.setCache("KEY_MODEL_ID",String.valueOf(modelId));

        DynamicObject modelObj=CommonServiceHelper.getDynamicObject("epm_model","id",modelId,
                "id,number,name");

        this.getModel().getDataEntity().set("model",modelObj);
        updateModelLables();

    }

    /**
     * Hides all content panels so that a later node click decides which one is shown.
     */
    private void initShowPanelStatus(){
        this.getView().setVisible(false,"reportpanel","templatelistpanelap","accountpanel","myinterestpanel","myreportlistpanel");
    }

    private void updateModelLables(){

        DynamicObject modelDy=(DynamicObject) this.getModel().getValue("model");
        if (modelDy!=null){
            String modelname=modelDy.getString("name");

            //模型的名称
            setModelLabel(modelname);
        }
    }


    /**
     * The catalog and dataset fields differ by entity type. In "eb_reportquery" and
     * "eb_templateentity" the catalog is a reference object, while in "eb_reportshare" it is a
     * plain id. Any other type keeps catalog and dataset at 0.
     */
    private BgTemplate getBaseInfoByTemplate(DynamicObject dy){

        BgTemplate templateBaseInfo = new BgTemplate();

        String formId=dy.getDynamicObjectType().getName();

        Long catalog=0l,dataSet=0l;
        if (formId.equalsIgnoreCase("eb_reportquery")){
            catalog=dy.getDynamicObject("reportcatalog").getLong("id");
            dataSet=dy.getLong("dataset_id");
        }else if (formId.equalsIgnoreCase("eb_reportshare")){
            catalog=dy.getLong("reportcatalog");
            dataSet=dy.getLong("dataset_id");
        }else if (formId.equalsIgnoreCase("eb_templateentity")){
            catalog=dy.getDynamicObject("templateCatalog").getLong("id");
            dataSet=dy.getLong("dataset_id");
        }

        templateBaseInfo.setId(dy.getLong("id"));
        templateBaseInfo.setName(dy.getString("name"));
        templateBaseInfo.setNumber(dy.getString("number"));
        templateBaseInfo.setDatasetID(dataSet);

        // Entities without a "dataunit" property get "0" so the template info always carries a
        // unit.
        if (dy.getDynamicObjectType().getProperties().containsKey("dataunit")) {
            templateBaseInfo.setDataunit(dy.getString("dataunit"));
        } else{
            templateBaseInfo.setDataunit("0");
        }

        if(dy.getDynamicObjectType().getProperties().containsKey("varbaseforeb")) {
            templateBaseInfo.setVarBase((String)dy.get("varbaseforeb"));
            this.getPageCache().put("varbaseforeb",(String)dy.get("varbaseforeb"));
        }

        // Reads the model id that initData cached, so initData must run before any template is
        // loaded.
        templateBaseInfo.setModelID(Long.parseLong(this.getCache("KEY_MODEL_ID")));
        templateBaseInfo.setCatalog(catalog);

        return templateBaseInfo;
    }


    private void getMemberIdByNum(IPageDimensionEntry pageDimEntry,Long modelId,
                                  Map<String, Long> defaultDimMember){

        String dimNum = pageDimEntry.getDimension().getNumber();
        // The member is looked up by dimension number and the number of the first page member,
        // through the model cache.
        Member member = getModelCacheHelper().getMember(dimNum, ((IDimensionMember) pageDimEntry.getMembers().get(0)).getNumber());
        defaultDimMember.put(dimNum, member.getId());
    }

    private void loadFixReportById(Object tempId){

        DynamicObject dyna = BusinessDataServiceHelper.loadSingle(tempId, "eb_templateentity");

        String templateType=dyna.getString("templatetype");

        // "0" marks a plain template, while loadReportById stores "1". The flag is cached and read
        // back when the report plugin is initialised.
        String isReport="0";

        BgTemplate templateBaseInfo=getBaseInfoByTemplate(dyna);
        handleTab2DyReport(templateBaseInfo);
        ITemplateModel templateModel=null;
        String data=(String)dyna.get("data");
        if (!StringUtils.isEmpty(data)) {
            this.getPageCache().put("TemplateModel", data);
            templateModel= TemplateModelJSONUtil.parseITemplateModel(data);
        }else{
            templateModel=TemplateFactory.buildTemplateModel();
        }
        templateModel.setTemplateBaseInfo(templateBaseInfo);

        //加载缓存Map
        setReportCache(templateType,isReport,templateModel,data,templateBaseInfo);

        setCustomDimFilterCache(templateModel);

        boolean isShareNode=isShareNode();
        showInContainerDesigner(templateModel,isShareNode);
    }

    /**
     * Default page members are chosen in a fixed precedence. The JSON "defalutValue" show
     * parameter wins, then non-empty custom dimension members, and otherwise the first member of
     * each page dimension.
     */
    private void loadFixReportByTemplateModel(ITemplateModel templateModel){
        Map<String, Long> customDimMember=getCustomDimMember();

        Map<String, Long> defaultDimMember=new HashMap<>(16);

        String defDimMemberStr=(String) this.getView().getFormShowParameter().getCustomParam("defalutValue");

        if (defDimMemberStr!=null && !StringUtils.isEmpty(defDimMemberStr)){
            Map<String, Long> defvalueMap = SerializationUtils.fromJsonString(defDimMemberStr, Map.class);
            defaultDimMember=defvalueMap;
        }else if (customDimMember!=null && customDimMember.size()>0){
            defaultDimMember=customDimMember;
        }else{
            for (IPageDimensionEntry p:templateModel.getPagemembentry()){
                getMemberIdByNum(p,this.getModelId(),defaultDimMember);
            }
        }

        String templateType=getCache("templatetype");
        String isReport=getCache("isreport");

        // The plugin is created lazily from the cached "templatetype" and "isreport", so
        // setReportCache must already have run for the current template.
        if (fixReportProcess==null){
            initReportPlugin(templateType,isReport);
        }

        fixReportProcess.setTemplateModel(templateModel);
        fixReportProcess.setDefaultDimMember(defaultDimMember);
        fixReportProcess.afterCreateNewData(null);

        this.getSpreadContainer().setVirtualMode("virtualModelCallBack",true);
        this.getPageCache().put("isVirtualMode","1");
    }
    /**
     * 加载报表，缓存模板信息后在设计器中展示。
     *
     * @param reportQueryId
     */
    private void loadReportById(Object reportQueryId,String baseFormId) {

        DynamicObject rptQueryDy = BusinessDataServiceHelper.loadSingle(reportQueryId, baseFormId);

        String templateType=rptQueryDy.getString("templatetype");

        String isReport="1";

        BgTemplate templateBaseInfo=getBaseInfoByTemplate(rptQueryDy);
        handleTab2DyReport(templateBaseInfo);
        ITemplateModel templateModel=null;
        String data=(String)rptQueryDy.get("data");
        if (!StringUtils.isEmpty(data)) {
            templateModel=TemplateModelJSONUtil.parseITemplateModel(data);
        }else{
            templateModel=TemplateFactory.buildTemplateModel();
        }

        // Custom dimension filters are cached only when the report comes from a template entity.
        if(baseFormId.equalsIgnoreCase("eb_templateentity")){
            setCustomDimFilterCache(templateModel);
        }

        //加载缓存Map
        setReportCache(templateType,isReport,templateModel,data,templateBaseInfo);

        cacheDimViews(templateModel);

        // Share mode depends only on whether the record was loaded from "eb_reportshare".
        boolean isShareNode=baseFormId.equals("eb_reportshare");

        // Every report id gets a "querysetting" cache entry. When the stored setting is missing or
        // empty, a default ShareSettingDto is serialized instead, so later readers always find a
        // value.
        if (rptQueryDy.containsProperty("querysetting")   && StringUtils.isNotEmpty(rptQueryDy.getString("querysetting"))) {
            this.setCache("querysetting" + reportQueryId, rptQueryDy.getString("querysetting"));
            log.info("querySetting isNotEmpty.");
        }else{
            this.setCache("querysetting" + reportQueryId, SerializationUtils.toJsonString(new ShareSettingDto()));
            log.info("querySetting isEmpty.");
        }

        showInContainerDesigner(templateModel,isShareNode);
    }

    /**
     * Each page dimension defaults to the id of its first member. If two entries share a dimension
     * number, the later one overwrites the earlier.
     */
    private void loadReportByTemplateModel(ITemplateModel templateModel){

        Map<String, Long> defaultDimMember=new HashMap<>(16);

        templateModel.getPagemembentry().forEach(p->{
            Long l = defaultDimMember.put(p.getDimension().getNumber(),((IDimensionMember) p.getMembers().get(0)).getId());
        });

        String templateType=getCache("templatetype");
        String isReport=getCache("isreport");

        if (dynamicReportProcess==null){
            initReportPlugin(templateType,isReport);
        }

        dynamicReportProcess.setTemplateModel(templateModel);
        dynamicReportProcess.setDefaultDimMember(defaultDimMember);
        dynamicReportProcess.afterCreateNewData(null);

        this.getSpreadContainer().closeToolbar();
        this.getSpreadContainer().setDisplayContent("", "", "");

        this.getSpreadContainer().setVirtualMode("virtualModelCallBack",true);

        // Locks "Sheet1" so the report grid cannot be edited in the query view.
        this.getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
        this.getPageCache().put("isVirtualMode","1");
    }

    /**
     * Clears every cached "viewId" first so views from a previously opened report never carry
     * over. Each key maps to a control key for its axis plus "viewId".
     */
    private void cacheDimViews(ITemplateModel templateModel) {
        clearCache(null, "viewId");

        Map<String, Long> dimViews=null;

        if (templateModel != null && templateModel.getDimemsionViews() != null && templateModel.getDimemsionViews().size() > 0) {
            dimViews = templateModel.getDimemsionViews();
            // 键为维度编码，带"_c"后缀为列维，"_r"后缀为行维，无后缀为页面维
            for (Map.Entry<String, Long> entry : dimViews.entrySet()) {
                // Only the text before the first underscore is taken as the dimension number. For
                // example "Entity_c" caches under the column control of Entity, while "Entity"
                // alone caches under its page control. A second part starting with neither "c" nor
                // "r" is skipped.
                String[] keySplit = entry.getKey().split("_");
                String dimNumber = keySplit[0];
                String viewId = entry.getValue() == null ? null : String.valueOf(entry.getValue());
                if (keySplit.length == 1) {
                    setCache(getControlKeyByDimNum(dimNumber, "page") + "viewId", viewId);
                } else if (keySplit.length > 1) {
                    if (keySplit[1] != null && keySplit[1].startsWith("c")) {
                        setCache(getControlKeyByDimNum(dimNumber, "col") + "viewId", viewId);
                    } else if (keySplit[1] != null && keySplit[1].startsWith("r")) {
                        setCache(getControlKeyByDimNum(dimNumber, "row") + "viewId", viewId);
                    }
                }
            }
        }
    }


    private void setReportCache(String templateType,String isReport,ITemplateModel templateModel,String data,BgTemplate templateBaseInfo){
        this.setCache("templatetype",templateType);
        this.setCache("isreport",isReport);
        this.setCache("bgtemplate_info",ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        this.setCache("TemplateModel",data);
    }

    /**
     * The report tab key is the template id as text. Reopening the same template reselects its
     * existing tab instead of adding a duplicate. The tab manager is cached under the current
     * left-side tab key.
     */
    private void handleTab2DyReport(BgTemplate templateBaseInfo){

        String tabKey=getCache("cache_tab");
        TabManager tabManager=getTabManager(tabKey);

        String reportTabKey=templateBaseInfo.getId().toString();
        TabInfo tabInfo=tabManager.searchTab(reportTabKey);
        if (tabInfo==null){
            tabInfo=new TabInfo(reportTabKey,templateBaseInfo.getName());
            tabManager.addTabInfo(tabInfo);
        }
        tabManager.setSelectTabInfo(reportTabKey);

        Tab reporttab = this.getControl("reporttab");
        reporttab.activeTab(reportTabKey);

        refreReportTab(tabManager);
        cacheTabManager(tabKey);
    }

    /**
     * Cache keys are the tab key plus a suffix, for example "tab_dimset" becomes
     * "tab_dimset_tree". An empty tab key throws a business exception instead of producing a
     * shared key.
     */
    private String getTreeNodeCacheName(String tabKey){

        String result="";
        if (StringUtils.isEmpty(tabKey)){
            throw new KDBizException(ResManager.loadKDString("查看项为空", "ReportQueryProcess_6",
                    "epm-eb-formplugin", new Object[0]));
        }
        result=tabKey+"_tree";
        return result;
    }

    private String getCurNodeCacheName(){
        String tabKey=getCache("cache_tab");

        String  result=getCurNodeCacheName(tabKey);
        return result;
    }

    private String getCurNodeCacheName(String tabKey) {

        if (StringUtils.isEmpty(tabKey)) {
            throw new KDBizException(ResManager.loadKDString("查看项为空", "ReportQueryProcess_6",
                    "epm-eb-formplugin", new Object[0]));
        }

        String result = "";
        result=tabKey+"_nodeid";
        return result;
    }

    private String getCurTabManagerCacheName(String tabKey){
        if (StringUtils.isEmpty(tabKey)){
            throw new KDBizException(ResManager.loadKDString("查看项为空", "ReportQueryProcess_6",
                    "epm-eb-formplugin", new Object[0]));
        }

        String result="";
        result=tabKey+"_tabManager";
        return result;
    }

    /**
     * Only "tab_dimset" and "tab_myinterest" build a tree. Other tabs return null after the view
     * has already been emptied. "cache_tab" must be set before this is called.
     */
    private TreeModel refreshTree(TreeNode selecttreeNode){
        TreeView treeview=getControl("treeviewap");

        treeview.deleteAllNodes();

        TemplateCataLogTree root = null;
        Long modelId=getModelId();
        String activeTab=getCache("cache_tab");

        if(activeTab.equalsIgnoreCase("tab_dimset")){

            root= TemplateCataLogTreeBuilder.getDimSetCataTree(modelId,this.getClass().getName());

            // When opened from a target custom report, only datasets linked to that target are
            // added to the tree.
            if (isFromTargetCusReport()) {
                List<Long> dataSetIds = getDataSetIdsByTarget();
                TemplateCataLogTreeBuilder.addExistDimSetNodes(root, dataSetIds);
            } else {
                TemplateCataLogTreeBuilder.addDimSetNodes(root);
            }

        }else if (activeTab.equalsIgnoreCase("tab_myinterest")){

            Long userid=getUserId();
            root= TemplateCataLogTreeBuilder.getReportCataTree(modelId,userid,this.getClass().getName());

            TemplateCataLogTreeBuilder.addRptNodes(root,userid,modelId);

        }else{
            return null;
        }

        if (root == null) {
            return null;
        }

        TreeModel treeModel=new TreeModel((ITreeNode)root);
        TreeNode treeNode=treeModel.buildEntryTree(treeview);

        if (activeTab.equalsIgnoreCase("tab_myinterest")) {
            for (TreeNode childNode:treeNode.getChildren()){
                if (childNode.getData()!=null){

                }
            }
        }

        String tabKey=getCache("cache_tab");
        String treeNodeName= getTreeNodeCacheName(tabKey);
        String treeNodeStr= SerializationUtils.toJsonString(treeNode);
        this.setCache(treeNodeName,treeNodeStr);

        // Drops earlier search state so search results cannot refer to nodes of the replaced tree.
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(),new TreeSearchUtil.TreeSearchParam());
        treeModel.cache2page(this.getPageCache());

        // Without a selected node, focus falls on the root, built from its id alone.
        if (selecttreeNode == null) {
            treeview.focusNode(new TreeNode(null,String.valueOf(root.getId()),null));
        } else {
            treeview.focusNode(selecttreeNode);
        }

        return treeModel;
    }

    /**
     * A "scheme" target yields the single business model of that target scheme. A "record" target
     * takes the list from the "tarDataSets" parameter, and any other flag yields an empty list.
     */
    private List<Long> getDataSetIdsByTarget() {
        List<Long> dataSetIds = new ArrayList<>(16);
        if ("scheme".equalsIgnoreCase(getTargetFlag())) {
            Long id = Long.valueOf(getPkIdFromTargetData());
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bgm_targetscheme", "id,number,name,bizmodel", new QFilter[]{new QFilter("id", "=", id)});
            Long bizModel = dynamicObject.getLong("bizmodel");
            dataSetIds.add(bizModel);
        } else if ("record".equalsIgnoreCase(getTargetFlag())) {
            // 多维数据集
            String dataSetStr = (String) this.getView().getFormShowParameter().getCustomParam("tarDataSets");
            dataSetIds = SerializationUtils.fromJsonString(dataSetStr, List.class);
        }
        return dataSetIds;
    }

    @Override
    public void clickTreeNode(TreeNodeEvent evt) {

        String nodeId=(String) evt.getNodeId();

        String curNodeCacheName=getCurNodeCacheName();
        this.setCache(curNodeCacheName,nodeId);

        // The clicked node id is cached before the tree lookup, and the report caches below are
        // cleared even when the node is not found, so a stale report never survives a click.
        TreeNode root=getCacheTreeNode();

        if (root==null){
            return;
        }

        TreeNode curNode=root.getTreeNode(nodeId,10);
        clearCache("templatetype");
        clearCache("TemplateModel");
        clearCache("dataset");
        clearCache("cache_f7key_dim_map");
        clearCache("cache_BizModel_dims");
        clearCache("cache_bizRule_query");
        clearCache("reportqueryid");
        clearCache("cache_is_init_load_scheme");
        String curTab=getCache("cache_tab");

        if (curNode==null){
            return;
        }

        if (this.isCatalog(curNode)){
            this.setBtnVisiable(curTab,true);
            this.isShowBillList(true);
        }else{
            this.setBtnVisiable(curTab,false);
            this.isShowBillList(false);
        }
        ((TreeView)this.getControl("treeviewap")).focusNode(curNode);

        if ("tab_dimset".equals(curTab)){
            dataSetNodeClick(evt,root);
        }else if ("tab_myinterest".equals(curTab)){
            myInterestNodeClick(evt,root);
            // Hides the catalog panel when the page was opened from the message center with a
            // primary key.
            if (StringUtils.isNotEmpty(this.getPkIdFromMessCenter())) {
                this.getView().setVisible(false, "flexpanelap_catalog");
            }
        }

        // The left panel collapses only for non-catalog nodes, and only when the event source is
        // non-empty or this is the first load of a target scheme. The first-load flag is cleared
        // once used, so it applies a single time.
        boolean tarSchemeFirstFlag = StringUtils.isNotEmpty(this.getCache("cache_tar_scheme_first"));
        if (!this.isCatalog(curNode) && (!StringUtils.isEmpty(evt.getSource().toString()) || tarSchemeFirstFlag)){
            if (!isLeftTreeLocked()){
                switchShowLeftPanel(false);
            }

            if (tarSchemeFirstFlag) {
                clearCache("cache_tar_scheme_first");
            }
        }

    }

    private void dataSetNodeClick(TreeNodeEvent evt,TreeNode root) {
        String nodeId=(String) evt.getNodeId();

        TreeNode curNode=root.getTreeNode(nodeId,10);
        if (curNode==null){
            return;
        }

        if (this.isCatalog(curNode)){
            this.getView().setVisible(true,"accountpanel");
            this.getView().setVisible(false,"templatelistpanelap","myinterestpanel","myreportlistpanel");
            this.refreshDimSetList();
        }else{
            // Choosing a dataset resets template type, report flag and view ids, so the dimension
            // setup starts from an empty report.
            this.setShowDimPanel(true);
            clearCache("templatetype");
            clearCache("isreport");
            clearCache(null,"viewId");
            this.setCache("dataset",nodeId);
            ReportQueryHelper.initReportContent(this.getView());

            showInContainerDesigner(null,false);

            handleTab2DataSet(curNode);

            //dimension tab
            this.isShowAllDimPanel(true);

            this.getView().updateView();
        }
    }

}
