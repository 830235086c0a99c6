package kd.epm.eb.formplugin.report.query;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.IOperationLog;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.formplugin.report.designer.ShareSettingDto;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;

public class ReportQueryProcess extends AbstractFormPlugin implements IOperationLog, EBPermission , TreeNodeClickListener , HyperLinkClickListener , SetFilterListener , DynamicPage, MainPage, ReportQueryDesignerConstant {

    private IModelCacheHelper modelCacheHelper;

    private Map<String, Set<String>> getPageDimMemberByTemplate(ITemplateModel templateModel) {
        Map<String, Set<String>> bizRuleDimMember = new HashMap<>(16);
        if (templateModel == null || templateModel.getPagemembentry() == null) {
            return bizRuleDimMember;
        }
        for (IPageDimensionEntry p : templateModel.getPagemembentry()) {
            if (p.getDimension() == null) continue;
            if (p.getMembers() == null || p.getMembers().isEmpty()) continue;
            Set<String> memNums = new HashSet<>(16);
            // Only the first member of each page dimension is kept. Entries without a dimension or
            // without members are skipped.
            memNums.add(p.getMembers().get(0).getNumber());
            bizRuleDimMember.put(p.getDimension().getNumber(), memNums);

        }
        return bizRuleDimMember;
    }

    private ITemplateModel changeTemplateModeDimValue(PropertyChangedArgs e){
        String ctrlKey = e.getProperty().getName();
        ITemplateModel templateModel = null;
        String suffix = ReportQueryHelper.getCtrlKeySuffix(ctrlKey);
        if(suffix.equals("row") || suffix.equals("col")
                || suffix.equals("page")){
            Map<String,Map<String,String>> allMap = (Map<String,Map<String,String>>)SerializationUtils.fromJsonString(getCache("allPoint"),Map.class);
            // A control not registered in the allPoint cache is not a dimension selector, so
            // nothing changes.
            if(!allMap.containsKey(ctrlKey))return templateModel;
            String dimNum = allMap.get(ctrlKey).get("number");
            String templatemodleCache = getCache("TemplateModel");
            String templateType = getCache("templatetype");
            // Fixed templates and an empty cached model are left untouched, and the method returns
            // null.
            if (BgTemplateTypeEnum.EBFIX.getNumber().equalsIgnoreCase(templateType) || StringUtils.isEmpty(templatemodleCache)) {
                return templateModel;
            }
            // A cleared field returns null without touching the cached model.
            if(e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue() == ""){
                return templateModel;
            }
            DynamicObject newDy = (DynamicObject)e.getChangeSet()[0].getNewValue();
            DynamicObject oldDy = (DynamicObject)e.getChangeSet()[0].getOldValue();
            templateModel = TemplateModelJSONUtil.parseITemplateModel(templatemodleCache);
            setTemplateModeMumberValue(templateModel,dimNum,newDy,oldDy,suffix);
            // The edited model is written back so later reads of the cache see the new selection.
            setCache("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        }
        return templateModel;
    }
    private void setTemplateModeMumberValue(ITemplateModel templateModel,String dimNum,DynamicObject newDy,DynamicObject oldDy,String suffix){
        // A null model is a no-op.
        if(templateModel == null)return ;
        if("row".equalsIgnoreCase(suffix)) {
            for (int index = 0; index < templateModel.getPartitionSetting().getRowPartition().size(); index++) {
                RowColPartition rowPart = templateModel.getPartitionSetting().getRowPartition().get(index);
                setRowColMember(rowPart,dimNum,newDy,oldDy);
            }
        }
        else if("col".equalsIgnoreCase(suffix)){
            for (int index = 0; index < templateModel.getPartitionSetting().getColPartition().size(); index++) {
                RowColPartition colPart = templateModel.getPartitionSetting().getColPartition().get(index);
                setRowColMember(colPart,dimNum,newDy,oldDy);
            }
        }
        else if("page".equalsIgnoreCase(suffix)){
            for (int index = 0; index < templateModel.getPagemembentry().size(); index++) {
                IPageDimensionEntry pageDim = templateModel.getPagemembentry().get(index);
                if(pageDim.getDimension().getNumber().equalsIgnoreCase(dimNum)){
                    String viewId ;
                    if ((viewId = getViewId(dimNum, suffix)) != null) {
                        templateModel.getDimemsionViews().put(dimNum,Long.valueOf(viewId));
                    }
                    setMemberValue(dimNum,pageDim.getMembers(),newDy,oldDy);
                    // Only the first page entry whose dimension matches is updated. The view id is
                    // stored before the member is replaced.
                    return ;
                }
            }
        }
    }
    private String getViewId(String dimNum, String suffix) {
        // A view id stored for this control takes precedence over the dimension-wide one. If
        // neither exists, the model's view map is left unchanged.
        String viewId = getPageCache().get(getControlKeyByDimNum(dimNum, suffix) + "viewId");
        if (viewId == null) {
            viewId = getPageCache().get(dimNum + "viewId");
        }
        return viewId;
    }
    private void setRowColMember(RowColPartition rowcolPart,String dimNum,DynamicObject newDy,DynamicObject oldDy){
        for(int row = 0;row < rowcolPart.getRowColDimensionEntries().size();row++){
            if( rowcolPart.getRowColDimensionEntries().get(row).getDimension().getNumber().equalsIgnoreCase(dimNum) ){
                IRowColDimensionEntry rowDim = rowcolPart.getRowColDimensionEntries().get(row);
                setMemberValue(dimNum,rowDim.getMembers(),newDy,oldDy);
                // Only the first matching entry in each partition changes, but every row or column
                // partition is still scanned.
                break;
            }
        }
    }
    private void setMemberValue(String dimNum,List<IDimensionMember> members,DynamicObject newDy,DynamicObject oldDy){
        int scrop = RangeEnum.ONLY.getIndex();
        members.clear();
        // Any previous members, including ranges, are replaced by exactly one member with scope
        // ONLY.
        members.add(new DefaultDimMember(newDy.getLong("id"),newDy.getString("name"),newDy.getString("number"),scrop));
    }

    public QFilter myReportFilter() {
        TreeModel treemodel = TreeModel.toTreeModel(getPageCache());
        Set<TemplateCataLogTree> cataLogTrees = treemodel.getRoot().getChildren();
        List<String> allNodeList=new ArrayList<>(cataLogTrees.size());
        for (TemplateCataLogTree cataLogTree : cataLogTrees) {
            String id = cataLogTree.getId().toString();
            allNodeList.add(id);
        }
        // Only direct children of the catalog root are included. Deeper nodes are not matched by
        // this filter.
        QFilter filter1= new QFilter("id","in",ReportQueryHelper.getLongList(allNodeList));
        return filter1;
    }

    public void setCustomDimFilterCache( ITemplateModel templateModel  ){
        Map<String, Set<String>> persons = new HashMap<>(16);
        getModelId();
        Map<String, Long> dimensionViews = ReportQueryHelper.getDimensionViews(getDataSetId());

        for( IPageDimensionEntry  pageDimensionEntry: templateModel.getPagemembentry()){
            String dimnumber = pageDimensionEntry.getDimension().getNumber();

            // A dimension that appears in more than one page entry reuses the same set, so its
            // members accumulate. LinkedHashSet keeps the order returned by the member expansion.
            Set<String> membersets = persons.get(dimnumber);
            if( membersets == null  ){
                membersets =new LinkedHashSet<>();
            }

            List<IDimensionMember> dimensionMembers = pageDimensionEntry.getMembers();
            for( IDimensionMember dimensionMember : dimensionMembers  ){
                // Each member is expanded by its own scope under the dimension's view. If the data
                // set has no view for this dimension, the map lookup yields null.
                List<Member> members =getModelCacheHelper().getMemberSort(dimnumber, dimensionViews.get(dimnumber) , dimensionMember.getNumber() , dimensionMember.getScope());
                if( members!=null && members.size()>0 ){
                    for( Member member : members  ){
                        membersets.add(member.getNumber());
                    }
                }
            }
            persons.put( dimnumber , membersets);
        }
        //如果有自定义维度成员过滤则取交集

        if( !StringUtils.isEmpty(getCache("customdimfielter")) ){
            // Only dimensions present in both maps are intersected. A page dimension with no
            // custom entry keeps its full member set, and a custom entry with no matching page
            // dimension is dropped when the cache is rewritten.
            Map<String, List<String>> customMap = (Map<String, List<String>>)SerializationUtils.fromJsonString(getCache("customdimfielter"),Map.class);
            for( Map.Entry<String, Set<String>> dimMap : persons.entrySet()  ) {
                String key = dimMap.getKey();
                //取过滤后值
                if(customMap!=null && customMap.containsKey(key))
                    dimMap.getValue().retainAll(customMap.get(key));
            }
        }

        // The cache is overwritten with the expanded page-member sets after any intersection, so
        // the previous custom filter is replaced. Repeated calls narrow further. For example, page
        // members {A,B,C} with a cached filter {B,D} leave {B}.
        setCache("customdimfielter", SerializationUtils.toJsonString(persons));
    }

    private void setModelLabel(String modelname) {
        ((Label) getControl("modellabel")).setText(modelname);
        ((Label) getControl("modellabelrpt")).setText(modelname);
    }

    private void isShowPanel(String currTab) {
        isShowBillList(true);
        // Only the panel for the current tab is shown. An unknown tab hides all three.
        getView().setVisible(currTab.equals("tab_rptquery"), new String[]{"templatelistpanelap"});//我的报表
        getView().setVisible(currTab.equals("tab_dimset"), new String[]{"accountpanel"});//数据确认
        getView().setVisible(currTab.equals("tab_myinterest"), new String[]{"myinterestpanel"});//我的关注
    }

    private Map getTabValue() {
        Map<String, String> tabMap = new HashMap<>(16);
        String curTreeNodId=getCurrentNodeId();//从页面获取当前选中树节点Id
        TreeNode root = getCacheTreeNode();//获取树
        if (root == null) {
            return tabMap;
        }
        // The node is searched up to 10 levels deep.
        TreeNode curNode = root.getTreeNode(curTreeNodId, 10); //通过id获取节点
        Boolean isShare = checkShareNode(curNode.getId());
        tabMap.put("tab_rptquery", "billlistap");//我的报表界面
        tabMap.put("tab_dimset", "billlistap4");//数据确认界面
        // Shared catalog nodes show their interest list in billlistap2. All other nodes use
        // billlistap1.
        tabMap.put("tab_myinterest", isShare ? "billlistap2" : "billlistap1");//我的关注界面
        return tabMap;
    }

    private Boolean checkShareNode(String nodeId) {
        Boolean isShare = false;
        TreeModel<?> treemodel = TreeModel.toTreeModel(getPageCache());
        // nodeId must be a numeric string, otherwise parseLong throws.
        long curNodeId = Long.parseLong(nodeId);
        TemplateCataLogTree curReportCataLogTree = (TemplateCataLogTree) treemodel.searchByNodeId(curNodeId);
        // The shared catalog is recognised by the number "share", compared case-insensitively.
        if (curReportCataLogTree != null && curReportCataLogTree.getNumber().equalsIgnoreCase("share")) {
            isShare = true;
        }
        return isShare;
    }

    /**
     * 配置页面的组件
     */
    private void tabVisible(String currParams) {
        getView().setVisible(false, new String[]{"modelswitch", "btn_schemesaveas", "selectscheme"});
        // Only the text before the first "/" is used as the model id. A string without "/" is
        // taken whole.
        String[] pkId = currParams.split("/");
        String modelId = pkId[0];//模型ID
        setCache("KEY_MODEL_ID", modelId);
    }

    private Long getDataSetId() {
        String dataset = getCache("dataset");
        if (StringUtils.isEmpty(dataset)) {
            // A missing data set is passed on as 0.
            return 0L;
        }
        return Long.parseLong(dataset);
    }

    //消息中心跳转传过来的pkId
    private String getPkIdFromMessCenter() {
        return (String) getView().getFormShowParameter().getCustomParam("pkId");
    }

    //目标客户报表跳转传过来的pkId
    private String getPkIdFromTargetData() {
        return (String) getView().getFormShowParameter().getCustomParam("targetPkId");
    }

    //跳转传过来的modelId
    private String getFromPageModelId() {
        return (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }

    //跳转传过来的flag
    private String getTargetFlag() {
        return (String) getView().getFormShowParameter().getCustomParam("targetFlag");
    }

    private void setModelFilter() {
        QFilter filter1 = new QFilter("id","=",getModelId());

        BasedataEdit basedataEdit = (BasedataEdit) getView().getControl("model");
        getView().getFormShowParameter().setAppId("bgm");
        List<QFilter> modelFilters = ModelUtil.getModelFilter(this.getView());

        List<QFilter> filters = new ArrayList<>(modelFilters.size());
        for (QFilter filter : modelFilters) {
            // Each model filter is widened with an OR on the current model id, so the model
            // already in use stays selectable.
            filter.or(filter1);
            filters.add(filter);
        }
        basedataEdit.setQFilters(filters);
    }


    /**
     * 设置单据列表的过滤
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        if (e.getSource() instanceof BillList) {
            BillList billList = (BillList) e.getSource();
            String currTab = getCache("cache_tab");
            String currNodeId = getCurrentNodeId();
            // Both the tab and the list key must match. Only dynamic templates are listed, and a
            // null node filter means no catalog restriction.
            if ("tab_rptquery".equals(currTab) && "billlistap".equals(billList.getKey())) {
                QFilter qFilter1 = getqFilter(currNodeId);
                QFilter qFilter2 = new QFilter("templatetype", "=", BgTemplateTypeEnum.DYNAMIC.getNumber());
                if (qFilter1 == null) {
                    e.getQFilters().add(qFilter2);
                } else {
                    e.getQFilters().add(qFilter1.and(qFilter2));
                }
            } else if ("tab_dimset".equals(currTab) && "billlistap4".equals(billList.getKey())) {
                e.getQFilters().add(dataDimFilter());//数据确认界面过滤数据
            } else if ("tab_myinterest".equals(currTab)) {
                // In the interest tab, any list other than billlistap2 is filtered by the selected
                // node.
                if ("billlistap2".equals(billList.getKey())) {
                    QFilter qFilter5 = new QFilter("receiver", "=", ReportQueryHelper.getUserId()); //设置关注的过滤条件
                    // This shows shares received by the current user that have status A and belong
                    // to the current model.
                    QFilter qFilter6 = new QFilter("sharestatus", "=", "A");
                    QFilter qFilter7 = new QFilter("modelid", "=", getModelId());
                    e.getQFilters().add(qFilter5.and(qFilter6).and(qFilter7));
                } else {
                    e.getQFilters().add(getInterestFilter(currNodeId));//根据节点过滤关注数据
                }
            }
        }
    }

    private void addListPanelListener() {
        BillList billlistap = (BillList) getControl("billlistap");
        BillList billlistap1 = (BillList) getControl("billlistap1");
        BillList billlistap2 = (BillList) getControl("billlistap2");
        BillList billlistap4 = (BillList) getControl("billlistap4");

        billlistap.addHyperClickListener(this);
        billlistap1.addHyperClickListener(this);
        billlistap2.addHyperClickListener(this);
        billlistap4.addHyperClickListener(this);

        billlistap.addSetFilterListener(this);
        billlistap1.addSetFilterListener(this);
        billlistap2.addSetFilterListener(this);
        billlistap4.addSetFilterListener(this);

    }

    public IModelCacheHelper getModelCacheHelper() {
        // The helper is created once per plugin instance for the model id at first use and is not
        // rebuilt if the model changes later.
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    private void showInContainerDesigner(ITemplateModel templateModel , boolean isShareNode) {
        // The designer switch and floating buttons are hidden for shared nodes and for data
        // confirmation opened from a target customer report.
        getView().setVisible(!isShareNode && !isFromTargetCusReport(),"designer_switchlist", "designer_float");
        this.setCache("isMyShareNode", SerializationUtils.toJsonString(isShareNode));

        FormShowParameter showParameter = new FormShowParameter();
        // The page pool is reset to empty each time the in-container designer is shown.
        this.setCache("pagePool",SerializationUtils.toJsonString( new HashMap<String,String>() ));
        String pageId = getPageIdAndCache(getPageCache(), "eb_rptquerydesigner");

        // Any open floating designer is closed first. Passing false means the new page id is not
        // recorded as the floating one.
        beforeShowDesigner(pageId,false);
        showParameter.setPageId(pageId);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("dataset", getDataSetId());
        showParameter.setCustomParam("targetPkId", getPkIdFromTargetData());
        showParameter.setCustomParam("targetFlag", getTargetFlag());

        showParameter.setCustomParam("cache_tab", getCache("cache_tab"));
        showParameter.setCustomParam("cur_node_id", getCurrentNodeId());
        showParameter.setCustomParam("cache_tree_node", SerializationUtils.toJsonString(getCacheTreeNode()));
        showParameter.setCustomParam(getCurNodeCacheName(), getCache(getCurNodeCacheName()));
        if( templateModel != null )showParameter.setCustomParam("TemplateModel",TemplateModelJSONUtil.toJSONString(templateModel));

        if ("tab_myinterest".equalsIgnoreCase(getCache("cache_tab"))) {
            showParameter.setCustomParam("reportqueryid",getCache("reportqueryid"));
        }

        if( isFromTargetCusReport() ){
            showParameter.setCustomParam("needLockDim",getCache("needLockDim"+getCurrentNodeId()));
        }

        String querySettingCacheKey = "querysetting" + getCache("reportqueryid");
        // The button appears only when a query setting is cached for the current reportqueryid.
        // The same setting is then forwarded and applied here.
        boolean showQuerySetting = getCache(querySettingCacheKey) != null;
        getView().setVisible(showQuerySetting, "btn_querysetting");
        if (showQuerySetting) { //有缓存，设置缓存到后续界面
            String querySetting = getCache(querySettingCacheKey);
            showParameter.setCustomParam("querysetting", querySetting);

            ShareSettingDto shareSettingDto = (ShareSettingDto) SerializationUtils.fromJsonString(querySetting, ShareSettingDto.class);
            getOrCacheUnit(shareSettingDto.getDataUnit());
            getOrCacheHideEmptyRow(shareSettingDto.getHideEmptyDataRow());
            getOrCacheHideEmptyCol(shareSettingDto.getHideEmptyDatCol());
            getOrCacheMemberShowType(shareSettingDto.getMemberShowType());

            // Metric display is optional and is serialized only when present.
            if (shareSettingDto.getMetricDisplay() != null) {
                getOrCacheMetricDisplay(SerializationUtils.toJsonString(shareSettingDto.getMetricDisplay()));
            }
        }

        showParameter.setCustomParam("isMyShareNode", isShareNode);
        showParameter.setFormId("eb_rptquerydesigner");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("designer");
        showParameter.setCaption(ResManager.loadKDString("设计器", "ReportQueryProcess_74", "epm-eb-formplugin", new Object[0]));
        getView().showForm(showParameter);
    }

    private void beforeShowDesigner(String pageId, boolean isFloatForm){
        IFormView view = getView().getView(getCache("floatDesignerPageId"));
        if (view != null) {
            // The flag exists only while the floating designer is being closed and is cleared
            // right after, so it marks that one close. sendFormAction pushes the close to the
            // client.
            setCache("isNoExecuteShowInDesigner", "1");
            view.close();
            getView().sendFormAction(view);
            clearCache("isNoExecuteShowInDesigner");
        }

        // Only floating designers are remembered, so the next display can close them.
        if( isFloatForm ){
            setCache("floatDesignerPageId", pageId);
        }
    }

    //是否来源于目标客户管理列表开的数据确认界面
    private boolean isFromTargetCusReport(){
        // Both conditions are required: a target pkId was passed and the data confirmation tab is
        // current.
        return StringUtils.isNotEmpty(getPkIdFromTargetData()) && "tab_dimset".equals(getCache("cache_tab"));
    }

    private void toOpenFloatDesigner() {
        // A missing cache value parses as false, which selects the non-share operation.
        boolean isMyShareNode = Boolean.parseBoolean(this.getCache("isMyShareNode"));
        String operation = isMyShareNode ? "openFloatDesignerShare" : "openFloatDesigner";
        CommandParam commandParam = new CommandParam("eb_reportqueryprocess", "eb_rptquerydesigner", operation,
                new Object[0]);
        sendMsg(getView(), commandParam);
    }

}
