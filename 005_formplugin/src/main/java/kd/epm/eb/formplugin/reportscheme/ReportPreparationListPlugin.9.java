package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocal;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocalSmall;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener,
        ItemClickListener , TreeNodeClickListener , IReportBySchemePlugin , EbMembPerm , IRptMutexSupport , FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport {

    protected AbstractReportPlugin abstractReportPlugin = null ;


    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);


    /**
     * Depth-first, parent before children, so hits come out in tree order. Nodes with a blank long
     * number are never hits; matching is a substring test on the long number.
     */
    private void searchTreeByNumber(TreeNode root, List<TreeNode> hitNode, String text){
        //如果根节点和文本框吻合，则存起来
		if(StringUtils.isNotBlank(root.getLongNumber()) && root.getLongNumber().contains(text)){
		    hitNode.add(root);
		}
        //遍历当前节点的子节点
        List<TreeNode> children = root.getChildren();
		if(CollectionUtils.isNotEmpty(children)){
			for(TreeNode child : children){
			    searchTreeByNumber(child, hitNode, text);
			}
        }
	}

    /**
	 * 展开检索节点到当前焦点节点
	 *
	 * @param treeView
	 * @param rootNode 树根节点
	 * @param treeName 树区域名, orgtree、templatetree 或 templatecatalogtree
	 * @param node 检索焦点节点
	 * @param treeNodesMap 树节点的缓存集合
	 * @param memberMap 组织成员集合
	 */
	private void expandSearchTreeNode(TreeView treeView, TreeNode rootNode, String treeName, TreeNode node, Map<String, TreeNode> treeNodesMap, Map<Long, Member> memberMap) {
		// Walks upward one parent per call and stops once a node has no parent id. Only the first
		// call gets the root; recursive calls pass null so the root is expanded once.
		if(node == null || treeView == null || StringUtils.isEmpty(node.getParentid()) || treeNodesMap == null) {
			return;
		}
		if(rootNode != null) {
			treeView.expand(rootNode.getId());// 展开根节点
		}		
		Object data = node.getData();

		String cacheKey = node.getParentid();
		if("orgtree".equals(treeName)) {
			// Org tree nodes are cached under the node data joined to the parent id, e.g. data "A"
			// with parent id "100" gives key "A#100"; other trees use the parent id alone.
			cacheKey = data.toString() + "#" + cacheKey;
		}
		
		treeView.expand(node.getId());
		TreeNode parentNode = treeNodesMap.get(cacheKey);
		if(parentNode != null) {
			treeView.expand(parentNode.getId());
			expandSearchTreeNode(treeView, null, treeName, parentNode, treeNodesMap, memberMap);
		}else if( "orgtree".equals(treeName)) {
		    String nodeId = node.getId();
		    if(StringUtils.isBlank(nodeId)) {
		        return;
            }
            // The fallback expects an id of the form "prefix#memberId", e.g. "A#123" looks up
            // member 123 and then its org parent under "A#" plus the parent id; ids without "#"
            // stop the walk.
            String[] split = nodeId.split("#");
            if(split.length < 2) {
                return;
            }
            Member member = memberMap.get(IDUtils.toLong(split[1]));
            Member orgParentMember = getOrgParentMember(member, memberMap);
            if(orgParentMember != null) {
                parentNode = treeNodesMap.get(split[0]+"#"+orgParentMember.getId());
                if(parentNode != null) {
                    treeView.expand(parentNode.getId());
                    expandSearchTreeNode(treeView, null, treeName, parentNode, treeNodesMap, memberMap);
                }
            }
        }
	}

    /**
     * 清除列表的数据
     */
    private void deleteEntryData() {
        // The cast holds because initialize registers "billlist_entity" as a custom control.
        MyEntryGridControl entryGridControl = (MyEntryGridControl)this.getControl("billlist_entity");
        entryGridControl.deleteEntryData();
    }

    /**
     * 渲染用户任务列表
     */
    private void renderList() {
        deleteEntryData();

        //起始页，默认为1
        MyEntryGridControl entryGridControl = (MyEntryGridControl)this.getControl("billlist_entity");
        entryGridControl.getEntryState().setCurrentPageIndex(1);
        int pageRow = entryGridControl.getPageRow();
        List<Long> reportProcessIdList = initReportProcessList(1, pageRow);
        int rowCount = getReportPreparationListLocalSmall().getTotalRowCount();
        int pageSize = reportProcessIdList.size();

        // An empty page resets the pager to zero rows and returns before any row is selected.
        if (pageSize == 0) {
            entryGridControl.setEntryPageInfo(pageRow, 0, 0);
            this.getView().updateView("billlist_entity");
            return;
        }

        List<DynamicObject> reportProcessDynamicList;
        Set<Long> ids = new HashSet<>(reportProcessIdList);
        reportProcessDynamicList = entryGridControl.getReportProcessDynamicList(ids);

        getModel().beginInit();
        entryGridControl.setEntryPageInfo(pageSize, 0, 0);
        getModel().endInit();

        getModel().beginInit();
        Map<String, Set<Integer>> map = new HashMap<>(16);
        int i=0;
        entryGridControl.renderEntryByPage(reportProcessDynamicList);
        // Row indexes follow the list order passed to renderEntryByPage, so index i is the grid
        // row of that process and the colours land on the right rows.
        for(DynamicObject processObj : reportProcessDynamicList){
            String statusStr = processObj.getString("status");
            // The set is stored only on first use: a fresh set from getOrDefault is still empty
            // here, while a stored one already holds at least one row index.
            Set<Integer> statusSet = map.getOrDefault(statusStr, new HashSet<>(16));
            if(statusSet.isEmpty()){
                map.put(statusStr, statusSet);
            }
            statusSet.add(i);
            i++;
        }
        // Page info is set again with the total row count so the pager spans all pages, not just
        // this one.
        entryGridControl.setEntryPageInfo(pageSize, rowCount, 0);
        getModel().endInit();
        getModel().updateCache();

        //设置单元格样式
        setStateColor(map);

        this.getView().updateView("billlist_entity");

        //默认选中第一行
        entryGridControl.selectRow(0);

    }

    /**
     * 设置单元格样式
     */
    private void setStateColor(Map<String, Set<Integer>> map) {
        if(map == null || map.isEmpty()){
            return;
        }
        Set<Map.Entry<String, Set<Integer>>> entries = map.entrySet();
        List<CellStyle> styleList = new ArrayList<>(16);
        for(Map.Entry<String, Set<Integer>> set : entries){
            String key = set.getKey();

            // A one-element array lets the lambda below read a colour chosen in the branches.
            String[] color = {""};
            // 待填报
            if(BgTaskStateEnum.UNPREPARED.getNumber().equals(key)||BgTaskStateEnum.INCOMPLETE.getNumber().equals(key)){
                color[0] = BgConstant.COLOR[0];
            }else if(BgTaskStateEnum.COMPLETED.getNumber().equals(key)){
                color[0] = BgConstant.COLOR[1];
            }else{
                color[0] = BgConstant.COLOR[2];
            }

            // One style per row, on the "status" cell only.
            set.getValue().forEach(it ->{
                CellStyle style = new CellStyle();
                style.setFieldKey("status");
                style.setRow(it);
                style.setForeColor(color[0]);
                styleList.add(style);
            });
        }

        EntryGrid entryGrid = this.getView().getControl("billlist_entity");
        entryGrid.setCellStyle(styleList);
    }




    /**
     * 组织按深度序列排列的序号，以便树结构排列上下级关系
     */
    private Map<Long, Integer> orgSeqOfDeep = null ;
    private IFormView formView;
    private IDataModel dataModel;
    private IPageCache pageCache;
    protected ReportPreparationListLocal reportPreparationListLocal;
    private ReportPreparationListLocalSmall reportPreparationListLocalSmall;

    /**
     * Built once per plugin instance and reused. If no cache helper is found the empty map is
     * kept, so later calls also return empty.
     */
    public Map<Long, Integer> getOrgSeqOfDeep(){
        if(orgSeqOfDeep!=null){
            return orgSeqOfDeep ;
        }
        orgSeqOfDeep = new HashMap<>(16) ;
        IModelCacheHelper iModelCacheHelper = getModelCacheHelper();
        if(iModelCacheHelper==null){
            return orgSeqOfDeep ;
        }
        List<Member> memberSort = iModelCacheHelper.getMemberSort(SysDimensionEnum.Entity.getNumber() , (Long) getOrgViewId() , SysDimensionEnum.Entity.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
        if(CollectionUtils.isNotEmpty(memberSort)){
            for (int i = 0; i < memberSort.size(); i++) {
                Member member = memberSort.get(i);
                Long memberId = member.getId();
                //这里过滤一下，只保留符合条件的，以便精简，顺便节省内存
                if(getReportPreparationListLocal().getEntityIdSet().contains(memberId)){
                    // The value is the position in the full sorted member list, not a dense rank:
                    // sorted [A, B, C] with only A and C in the entity set gives {A=0, C=2}.
                    orgSeqOfDeep.put(memberId , i);
                }
            }
        }
        return orgSeqOfDeep;
    }



    private Map<Long, String> buildTemplateIdNumberMap(Set<Long> reportProcessIds) {
        Map<Long, String> templateIdNumberMap = new HashMap<>(16);
        if(CollectionUtils.isEmpty(reportProcessIds)){
            return templateIdNumberMap;
        }

        MyEntryGridControl entryGridControl = (MyEntryGridControl)this.getControl("billlist_entity");
        List<DynamicObject> reportProcessDynamicList = entryGridControl.getReportProcessDynamicList(reportProcessIds);
        // When several processes share a template, the number of the last one is kept.
        for(DynamicObject value : reportProcessDynamicList){
            templateIdNumberMap.put(value.getLong("template.id") , value.getString("template.number"));
        }
        return templateIdNumberMap;
    }


    /**
     * 树结构中如果有下级，那么都需要算上
     * @param rootNode
     * @param allChildren
     */
    private void getAllChildren(TreeNode rootNode , List<TreeNode> allChildren){
        if(rootNode==null || CollectionUtils.isEmpty(rootNode.getChildren())){
            return;
        }
        List<TreeNode> children = rootNode.getChildren();
        allChildren.addAll(children);
        for(TreeNode child : children){
            getAllChildren(child , allChildren);
        }
    }

    /**
	 * 搜索树列表跳转到下一条
	 * @param i
	 * @param treeName
	 */
	private void searchNext(int i, String treeName) {
        // Caches are rebuilt first so the lookup maps below match the trees as currently shown.
        rebuildOrgTreeCache();
        rebuildTemplateTreeNodeCache();
        rebuildTemplateCataLogTreeNodeCache();
        IPageCache pageCache = this.getPageCache();
        Map<Long, Member> memberMap = buildOrgMemberMap();
        Tab lefttab = this.getControl("lefttab");
        String currentTab = lefttab.getCurrentTab();
        Map<String, TreeNode> treeNodesMap = new HashMap<>(16);
        // An empty tree name means the current left tab decides; any given name uses the template
        // catalog cache. If the tab is neither org nor template, the name stays empty and the
        // cache key is just "search_result".
        if(StringUtils.isEmpty(treeName)) {
			if("orgtab".equals(currentTab)) {// 组织树
				treeNodesMap = getOrgTreeNodesCacheMap();
				if(treeNodesMap == null || treeNodesMap.size() == 0) {
					return;
				}
				treeName = "orgtree";
			}else if("templatetab".equals(currentTab)) {// 模板树
				treeNodesMap = getTemplateTreeNodesCacheMap();
				if(treeNodesMap == null || treeNodesMap.size() == 0) {
					return;
				}
				treeName = "templatetree";
			}
		} else {
		    treeNodesMap = getTemplateCataLogTreeNodeCacheMap();
            if(treeNodesMap == null || treeNodesMap.size() == 0) {
                return;
            }
        }
		String searchResultCache = pageCache.get(treeName + "search_result");
		if(searchResultCache != null) {
		    SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);

			TreeNode next = result.next(i);
			TreeView tree = (TreeView)getControl(treeName);
			if(next == null) {// 没有更多的搜索结果
				// A positive step means forward, so a miss reports the last hit; otherwise the
				// first.
				if(i > 0) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "TemplateUserPermPlugin_6", "epm-eb-formplugin", new Object[0]));
				}else {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "TemplateUserPermPlugin_7", "epm-eb-formplugin", new Object[0]));
				}
			}else {
				String rootNodeCache = this.getPageCache().get(treeName);
				if(rootNodeCache != null) {
					TreeNode root = (TreeNode) SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
					// 跳转节点高亮展开
					expandSearchTreeNode(tree, root, treeName, next, treeNodesMap, memberMap);
                    focusLeftTreeNode(tree, next);
				}
				if (StringUtils.equals("templatecatalogtree", treeName))
                    cacheTemplateEntityId(next.getId());
				searchRenderReportList();
				// The result is written back after next() so the moved search position survives to
				// the next request; it is not rewritten when there is no further hit.
				pageCache.put(treeName + "search_result", ObjectSerialUtil.toByteSerialized(result));
			}
		}else {
			this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "TemplateUserPermPlugin_8", "epm-eb-formplugin", new Object[0]));
		}
		
	}






    private void showModelForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));

        //设置F7过滤条件
        List<QFilter> qFilterList = ((BasedataEdit)getControl("model")).getQFilters();
        // With no filters on the model field, an empty list is used so the filter parameter always
        // gets a list.
        if (qFilterList == null){
            qFilterList = new ArrayList<>(16);
        }

        //添加特殊逻辑
        addSpecialParam(listShowParameter);

        // The current model is preselected; the chosen row comes back through the "modelclick"
        // close callback.
        listShowParameter.setSelectedRow(getModelId());
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);

    }


    private void refreshReportList() {
        //清理保存的缓存id
        clearCacheId();
        clearSelectCache();

        initPageData(false, false);
    }

    private void clearSelectCache() {
        // The selection is blanked with an empty string, not removed.
        getPageCache().put("totalSelect","");
    }

    //获取当前选择的树类别（orgtab-组织树 /templatetab-模板树） 用于搜索框
    private String getCurrentTab() {
        //缓存中获取当前选择的树
        String tempCurrentTab = getPageCache().get("currentTab");
        if (StringUtils.isNotBlank(tempCurrentTab)) {
            return tempCurrentTab;
        }

        Tab lefttab = (Tab)this.getControl("lefttab");
        return lefttab.getCurrentTab();
    }

    //获取当前选择的焦点节点id
    private String getFocusNodeId() {
        String result = "";
        String tempCurrentTab = getCurrentTab();
        if ("orgtab".equals(tempCurrentTab)) {
            TreeView orgTree = (TreeView)this.getControl("orgtree");
            Map<String,Object> focusNode = orgTree.getTreeState().getFocusNode();
            if (focusNode == null || focusNode.size() == 0) {
                result = "";
            }
            else {
                result = focusNode.get("id").toString();
            }
        }
        else if ("templatetab".equals(tempCurrentTab)) {
            TreeView templateTree = (TreeView)this.getControl("templatetree");
            Map<String,Object> focusNode = templateTree.getTreeState().getFocusNode();
            if (focusNode == null || focusNode.size() == 0) {
                result = "";
            }
            else {
                result = focusNode.get("id").toString();
            }
        }

        // When the tree has no focus node, the id cached under "leftTreeFocusId" is used; if that
        // is blank too, "" is returned.
        if (StringUtils.isBlank(result)){
            log.info("getFocusNodeId:result.length:" + result.length());
            String leftTreeFocusId = getPageCache().get("leftTreeFocusId");
            if (StringUtils.isNotBlank(leftTreeFocusId)){
                result = leftTreeFocusId;
            }
        }

        log.info("leftFocusNodeId:" + result);
        return result;
    }



    private void addAfterF7SelectListener(AfterF7SelectListener listener, String... keys) {
        IFormView iFormView = this.getView();
        // Keys without a matching control are skipped; with no view nothing is registered.
        if(iFormView != null){
            for(String key : keys){
                BasedataEdit basedataEdit = (BasedataEdit) iFormView.getControl(key);
                if(basedataEdit != null){
                    basedataEdit.addAfterF7SelectListener(listener);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("modelswitch" );

        this.addClickListeners("btn_export_data");
        addClickListeners(new String[]{"treepanelswitchrpt","btn_refresh","btn_batchcommit","btn_batchopen","searchbefore","searchnext","tsearchbefore",
                "tsearchnext","searchbefore1","searchnext1", "designer_float" , "designer_switchlist"});

        addItemClickListeners("toolbarap","toolbaraprpt","btn_export_data","floatmenuap");
        addF7SelectListener(this, new String[]{"year", "datatype", "version", "schemecondition", "schemeassign"});

        addAfterF7SelectListener(this, "year", "datatype", "version", "schemecondition", "schemeassign");
        addAfterF7SelectListener(this, BgTaskConstant.getInstance().getF7Keys());

        this.addClickListeners("showhidedetail" , "btn_pagedim_float");
        Tab lefttab = (Tab)this.getControl("lefttab");
        lefttab.addTabSelectListener(this);
        Label orglabel = (Label) this.getView().getControl("orgcommit");
        orglabel.addClickListener(this);
        TreeView templateTreeView = (TreeView)this.getControl("templatetree");
        TreeView orgTreeView = (TreeView)this.getControl("orgtree");
        TreeView catalogView = (TreeView)this.getControl("templatecatalogtree");
        templateTreeView.addTreeNodeClickListener(this);
        orgTreeView.addTreeNodeClickListener(this);
        catalogView.addTreeNodeClickListener(this);
        Search search = (Search)this.getControl("searchap");
        search.addEnterListener(this);
        Search tsearch = (Search)this.getControl("tsearchap");
        // Only these search boxes and the report tab are optional; the other controls above must
        // exist on the form.
        if(tsearch!=null){
            tsearch.addEnterListener(this);
        }
        Search templateSearch1 = (Search) this.getControl("searchap1");
        if(templateSearch1!=null){
            templateSearch1.addEnterListener(this);
        }


        Tab reporttab = (Tab)this.getControl("reporttab");
        if(reporttab != null){
            reporttab.addTabSelectListener(this::tabSelected);
        }

        for( String key : BgTaskConstant.getInstance().getF7Keys() ){
            BasedataEdit basedataEdit_eb = this.getView().getControl(key);
            if(basedataEdit_eb != null){
                basedataEdit_eb.addBeforeF7SelectListener(this);
            }
        }
        //filter监听
        addClickListeners(BgTaskConstant.getInstance().getFilterKeys());
    }


    @Override
    public void initialize() {

        super.initialize();

        //初始化报表插件
        initReportPlugin(getPageCache().get("current_rpt_type")  );
        //初始化一个自定义控件
        this.getView().addCustomControls(new String[]{"billlist_entity"});


        FilterContainer fc = this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId( "eb_reportprocess" );
            fc.addFilterContainerInitListener(this);
            fc.addSearchClickListener(this::filterContainerSearchClick);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);

            //在预算审核中，设置标题
            boolean isApproveBill = isApproveBill();
            if (isApproveBill) {
                fc.setTitle(new LocaleString(ResManager.loadKDString("预算审核", "ApproveBillEditPlugin_001", "epm-eb-formplugin", new Object[0])));
            }

        }
        // getClass() records the runtime class, so a subclass stores its own name here.
        getPageCache().put("thisPluginNameKey", this.getClass().getName()) ;

    }




    @Override
    public void initReportPlugin(String reporttype) {
        // Any other report type, including null, leaves the current report plugin as it was.
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {
            abstractReportPlugin = new FixReportProcess(this);
        } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
            abstractReportPlugin = new DynamicReportProcess(this);
        }

        if (abstractReportPlugin != null) {
            // The view is set before initialize, and the ids are then restored from the page
            // cache.
            abstractReportPlugin.setView(this.getView());
            abstractReportPlugin.initialize();
            abstractReportPlugin.setProcessId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
            abstractReportPlugin.setTaskProcessId(IDUtils.toLong(this.getPageCache().get("current_processid")));
            abstractReportPlugin.setProcessType(ProcessTypeEnum.REPORT.getNumber());

            Object pointMap = this.getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
            if(pointMap != null) {
                // The custom parameter must be a JSON string of a map.
                abstractReportPlugin.setRelationGraphPointMemberMap((Map) SerializationUtils.fromJsonString((String)pointMap, Map.class));
            }
        }
    }





}
