package kd.epm.eb.formplugin.dimension.view;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;

/**
 * 组织视图编辑
 */
public class OrganizationViewEditPlugin extends MainSubAbstractFormPlugin implements DimensionViewConstant, TreeNodeClickListener {

	private static final Log log = LogFactory.getLog(OrganizationViewEditPlugin.class);
	
	/**
	 * Returns the right-side member map (memberid to number) from the page cache, falling back to
	 * the current entry rows when nothing was cached yet. The result is a fresh map, so callers
	 * may modify it without touching the cache.
	 */
	private Map<String, String> getCacheRightIds() {

		Map<String, String> idMap = new HashMap<>(16);
		if (getPageCache().get("rightIds") ==null) {
			idMap =	getRightIds();
			return  idMap;
		}
		Map<String, String> map =  (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get("rightIds"), Map.class);
		idMap.putAll(map);
		
		return idMap;
	}


	private Map<String, String> getRightIds() {
		Map<String, String> idMap = new HashMap<>(16);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		if (entryEntity==null || entryEntity.size()==0) {
			return idMap;
		}
		for (DynamicObject dynamicObject : entryEntity) {
			idMap.put(dynamicObject.getString("memberid"), dynamicObject.getString("vnumber"));
		}
		return idMap;
	}
	
	/**
	 * 获得打开表单时的右树节点缓存
	 */
	private Map<String, String> getInitRightIds() {
		// Empty (and immutable) when the snapshot was never cached; callers must not write into
		// the returned map in that case.
		if (getPageCache().get("initRightIds") == null) {
			return Collections.emptyMap();
		}
		// Linked map keeps the iteration order of the deserialized JSON map.
		Map<String, String> idMap = Maps.newLinkedHashMap();
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get("initRightIds"), Map.class);
		idMap.putAll(map);
		return idMap;
	}
	
	private void cacheRightIds(Map<String, String> ids) {
		getPageCache().put("rightIds", SerializationUtils.toJsonString(ids));
	}
	
	private void cacheInitRightIds(Map<String, String> ids) {
		getPageCache().put("initRightIds", SerializationUtils.toJsonString(ids));
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		
		if ("range".equals(key)) {
			String range = (String) e.getChangeSet()[0].getNewValue();
			int row = e.getChangeSet()[0].getRowIndex();
			// Range "0" means no level applies: the level is cleared and locked. Any other range
			// forces a default level of "1" and unlocks it.
			if ("0".equals(range)) {
				getModel().setValue("level", null, row);
				getView().setEnable(false, row, "level");
			} else {
				getModel().setValue("level", "1", row);
				getView().setEnable(true, row, "level");
			}
			// Any edit to range, name or level marks the view as changed.
			getPageCache().put("viewchange", key);
		} else if ("name".equals(key) || "level".equals(key)) {
			getPageCache().put("viewchange", key);
		} else if ("usage".equals(key)) {
			selectCountAnalyseView();
		} else if ("combofield".equals(key)) {
			// Set only while setComboEdit assigns the value; skipping here avoids rebuilding the
			// trees for a programmatic change.
			if (StringUtils.isNotEmpty(getPageCache().get("sign")))
				return;
			
			String combofield = (String) getModel().getValue("combofield");
			if ("0".equals(combofield)) {
				initLeftTree();
			} else {

				Long analyzeByViewId = getAnalyzeByViewId();
				if (!isAnalyzeIdBybaseId(analyzeByViewId)) {
					//获取基准组织视图
					createLeftViewTree(analyzeByViewId);
				}
			}
			// The right tree is rebuilt after either left-tree source, since its root node is read
			// from the "rootNode" cache that the left tree writes.
			initRightTree();

		} else if ("cbshowdisable".equals(key)) {
			String combofield = (String) getModel().getValue("combofield");
			if ("0".equals(combofield)) {
				initLeftTree();
			} else {
				Long analyzeByViewId = getAnalyzeByViewId();
				// When the resolved view is the base view, the left tree is built the same way as
				// for the plain base option.
				if (isAnalyzeIdBybaseId(analyzeByViewId)) {
					initLeftTree();
				}else{
					createLeftViewTree(analyzeByViewId);
				}
			}
			
		}
	}
	
	private boolean isAnalyzeIdBybaseId(Long analyzeByViewId) {
		//是否为基准组织视图
		Long viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(getModelId(),getDimensionId());
		// Throws NullPointerException if either id is null; compareTo is used so the Long values
		// are compared by value, not by reference.
		return analyzeByViewId.compareTo(viewId)==0;
	}
	
	private void setComboEdit(DynamicObject view) {
		setComboEditItems(view);
		
		// The "sign" flag makes propertyChanged ignore this combofield change, so selecting the
		// view programmatically does not rebuild both trees; it is removed right after so later
		// user changes are handled again.
		getPageCache().put("sign", "1");
		getModel().setValue("combofield", "1");
		getPageCache().remove("sign");

	}

	private void setComboEditItems(DynamicObject view) {
		ComboEdit cmb = (ComboEdit) this.getControl("combofield");
		List<ComboItem> dimmemitems = new ArrayList<>();
		dimmemitems.add(new ComboItem(new LocaleString(ResManager.loadKDString("基准视图", "OrganizationViewEditPlugin_16", "epm-eb-formplugin", new Object[0])), "0"));
		dimmemitems.add(new ComboItem(new LocaleString(view.getString("name")), "1"));
		cmb.setComboItems(dimmemitems);
	}
	

	private void initRightTree() {
		TreeView tree = (TreeView) this.getControl("righttreeview");
		// 清除所有节点
		tree.deleteAllNodes();
		TreeNode rootRight = null;
		// 获取树形数据
		String _view = (String) this.getPageCache().get("viewId");
		
		// A missing "viewId" is treated as 0, meaning a new view with no stored members.
		long view = (_view != null ? Long.parseLong(_view) : 0);
		DynamicObjectCollection members = null;
		if (view == 0) {
			members = new DynamicObjectCollection();

			String id = String.valueOf(GlobalIdUtil.genGlobalLongId());
			// For a new view the right root is copied from the left root cached in "rootNode" and
			// given a fresh global id; the original member id is kept under "memberid". This
			// requires the left tree to have been built first.
			rootRight = SerializationUtils.fromJsonString((String) this.getPageCache().get("rootNode"), TreeNode.class);
			Map<String, String> memberMap = (Map<String, String>) rootRight.getData();
			memberMap.put("memberid", memberMap.get("id"));
			memberMap.put("id", id);
			rootRight.setId(id);
			rootRight.setData(memberMap);
			
			/** 自定义成员树模型时，添加不区分节点 **/
			if ("epm_userdefinedmembertree".equals(SysDimensionEnum.getMemberTreemodelByNumber(getDimensionNumber()))) {
				DynamicObject dynamicObject = getNoneMember();
				if (dynamicObject != null) {
					dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
					dynamicObject.set("parent", id);
					members.add(dynamicObject);
				}
			}

		} else {
			members = getViewExistDimMembers(view, false);
			//实体维度时缓存右树成员
			if(SysDimensionEnum.Entity.getNumber().equals(getDimensionNumber())) {
				getPageCache().put("rightmember", SerializationUtils.serializeToBase64(members));
			}
			// Assumes the first member returned is the root; an empty collection throws
			// NoSuchElementException.
			DynamicObject rightRoot = members.iterator().next();	
			String rightRootId = rightRoot.getString("id");
			String name = rightRoot.getString("name");
			rootRight = new TreeNode();
			rootRight.setId(rightRootId);
			rootRight.setText(rightRoot.getString("number")+" "+name);
			Map<String, String> memberMap = createMap(rightRoot);
			memberMap.put("memberid", rightRoot.getString("memberid"));
			rootRight.setData(memberMap);
		}
		List<Map<String, String>> memberMapList = createMemberMapList(members);
		Map<String, String> rightIds = new HashMap<>(16);
		setTreeNode(rootRight, memberMapList, rightIds);
		cacheIdsMap("righttreeids", rightIds);

		tree.addNode(rootRight);
		setTreeCache("righttreeview", rootRight);
		tree.checkNode(rootRight);
		getPageCache().put("right_rootNodeId",rootRight.getId());
		rootRight.setIsOpened(true);
		
	}
	
	
	private void createLeftViewTree(Long baseView) {
		TreeView tree = (TreeView) this.getControl("lefttreeview");
		// 清除所有节点
		tree.deleteAllNodes();
		TreeNode rootLeft = new TreeNode();
		Long dimensionId = getDimensionId();
		if (dimensionId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("获取维度失败","OrganizationViewEditPlugin_17","epm-eb-formplugin",new Object[0]));
			return;
		}
		DynamicObjectCollection members = getViewExistDimMembers(baseView, true);
		DynamicObject leftRoot = members.iterator().next();
		String leftRootId = leftRoot.getString("id");
		String name = leftRoot.getString("name");
		List<Map<String, String>> memberMapList = createMemberMapList(members, true);
		rootLeft.setId(leftRootId);
		rootLeft.setText(leftRoot.getString("number")+" "+name);
		Map<String, String> memberMap = createMap(leftRoot);
		// On the left tree the node data "id" is the member id, unlike the right tree where the
		// member id sits under "memberid".
		memberMap.put("id", leftRoot.getString("memberid"));
		rootLeft.setData(memberMap);
		getPageCache().put("rootNode", SerializationUtils.toJsonString(rootLeft));
		Map<String, String> leftIds = new HashMap<>(16);
		setTreeNode(rootLeft, memberMapList, leftIds);
		cacheIdsMap("lefttreeids", leftIds);

		tree.addNode(rootLeft);
		setTreeCache("lefttreeview", rootLeft);
		tree.focusNode(rootLeft);
		getPageCache().put("left_curNode", rootLeft.getId());
		getPageCache().put("left_rootNodeId",rootLeft.getId());
		rootLeft.setIsOpened(true);
	}

	private Long getAnalyzeByViewId() {
		
		// A missing or zero "analyzeByViewId" parameter falls back to the dimension's base view.
		Long analyzeByViewId = Convert.toLong(getView().getFormShowParameter().getCustomParam("analyzeByViewId"),0L);
		if(analyzeByViewId==0) {
			return DimensionViewServiceHelper.getInstance().queryBaseViewId(getModelId(), getDimensionId());
		}
		//要校验是基准视图还是基准组织视图
		QFBuilder qfBuilder = new QFBuilder("id", "=", analyzeByViewId);
		
		DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "usage,parent", qfBuilder.toArray());
		if (query.size() > 0) {
			DynamicObject dynamicObject = query.get(0);
			String usage = dynamicObject.getString("usage");
			Long parent = dynamicObject.getLong("parent");
			// A view with usage "1" and a parent is analysed through its parent view, so the
			// parent id is returned instead.
			if ("1".equals(usage) && IDUtils.isNotEmptyLong(parent)) {
				return parent;
			}
		}

		return analyzeByViewId;
	}

	private void setVisibleAndEnable(boolean flse) {
		
		// true shows the tree editing panels and hides "flexpanelap161"; false does the reverse.
		// The "contain" value follows the same flag.
		this.getView().setVisible(flse, "contain", "flexrighttree", "advcontoolbarap", "flexsearchap", "flexplefttree");
		this.getView().setVisible(!flse, "flexpanelap161");

		this.getView().setEnable(flse, "combofield");
		this.getModel().setValue("contain", flse);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "btn_confirm":
			// Save failures are logged with their stack trace and shown as a tip instead of
			// propagating to the form.
			try {
				saveDimensionView();
			} catch (Exception e) {
				log.error(CommonServiceHelper.getStackTraceStr(e));
				this.getView().showTipNotification(e.getMessage());
			}
			break;
		case "btn_add":
		case "btn_modify":
			addOrModifyDimensionView(key);
			break;
		case "btn_delete":
			deleteDimensionView();
			break;
		case "rebuild":{
			rebuild();
			getPageCache().put("viewchange", "rebuild");
			break;
		}
		}

	}

	/**
	 * Rebuilds the entry rows from the view's non-offset members plus the dimension's own member
	 * with the dimension number, ordered by level then dseq. Does nothing when no view is selected
	 * or it has no such members.
	 */
	private void rebuild() {
		String viewId = getPageCache().get("viewId");
		if(StringUtils.isEmpty(viewId)) {
			return;
		}
		QFilter qf1 = new QFilter("view","=",IDUtils.toLong(viewId));
		QFilter qf2 = new QFilter("isoffsetentry","=","0");
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_viewmember", "memberid", new QFilter[] {qf1,qf2});
		if(dynamicObjects==null || dynamicObjects.size()==0) {
			return;
		}
		List<Long> list = dynamicObjects.stream().map(dy->dy.getLong("memberid")).collect(Collectors.toList());
		
		QFilter qf3 = new QFilter("id","in",list);
		QFilter qf4 = new QFilter("number","=",getDimensionNumber());
		QFilter qf5 = new QFilter("model","=",getModelId());
		
		// (id in list OR number = dimension number) AND model = current model.
		DynamicObjectCollection levelObjs = QueryServiceHelper.query(getDimMemberKey(), "id,number,name,level,membersource", new QFilter[] {qf3.or(qf4),qf5},"level,dseq");
		if(levelObjs==null || levelObjs.size()==0) {
			// Members exist in the view but none resolve in the member table, so the entry is left
			// untouched rather than cleared.
			throw new KDBizException("rebuild error");
		}
		// Existing rows are cleared before refilling, so the rebuilt rows replace rather than
		// append.
		getModel().deleteEntryData("entryentity");
		
		int[] index = getModel().batchCreateNewEntryRow("entryentity", levelObjs.size());
		int row = 0;
		Map<String, String> map = new HashMap<>(16);
		for (DynamicObject levelObj : levelObjs) {
			String id = levelObj.getString("id");
			String number = levelObj.getString("number");
			getModel().setValue("vnumber", number, index[row]);
			getModel().setValue("vname", levelObj.getString("name"), index[row]);
			// Every rebuilt row starts with range "0", so level is cleared and disabled, matching
			// propertyChanged.
			getModel().setValue("range", "0", index[row]);
			getModel().setValue("level",null, index[row]);
			getModel().setValue("curlevel", levelObj.getInt("level"), index[row]);
			getModel().setValue("memberid", id, index[row]);
			getModel().setValue("source", "1".equals(levelObj.getString("membersource"))?"1":"0", index[row]);
			// Uses the loop counter, not index[row]; both agree only because the entry was emptied
			// before the batch insert.
			getView().setEnable(Boolean.FALSE, row, "level");
			map.put(id, number);
			++row;
		}
		
		// The cached right-id map is replaced with the rebuilt rows.
		cacheRightIds(map);
		
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Only a Yes answer acts; any other result leaves the tree unchanged.
		if (MessageBoxResult.Yes != evt.getResult()) {
			return;
		}
		String actionId = evt.getCallBackId();
		if ("delMemberConfirmBack".equals(actionId)) {
			removeRightTreeNode();
		}
	}

	/**
	 * Deletion is refused for an empty selection, the root node, or the "none" node. Only members
	 * added manually in the view may be removed, and only when no reference outside view members
	 * and dimension views uses them. The actual removal happens after confirmation in
	 * confirmCallBack.
	 */
	private void deleteDimensionView() {
		TreeView treeRight = (TreeView) this.getView().getControl("righttreeview");
		List<String> selectIds = treeRight.getTreeState().getCheckedNodeIds();
		if (selectIds.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "OrganizationViewEditPlugin_3","epm-eb-formplugin",  new Object[0]));
			return;
		}
		TreeNode rightRoot = getCacheTree("righttreeview");
		if (selectIds.contains(rightRoot.getId())) {
			this.getView().showTipNotification(ResManager.loadKDString("不可删除根节点。","OrganizationViewEditPlugin_18","epm-eb-formplugin",new Object[0]));
			return;
		}
		Map<String,String> cacheMap=getCacheIds("righttreeids");
		String noneNumber = getPageCache().get("NoneNumber");
		// The "none" node is matched by its number through the right-tree id map.
		if(StringUtils.isNotEmpty(noneNumber)&&selectIds.contains(cacheMap.get(noneNumber))) {
			this.getView().showTipNotification(ResManager.loadKDString("不可删除不区分节点。","OrganizationViewEditPlugin_19","epm-eb-formplugin",new Object[0]));
			return;
		}
		Set<Long> memberIds = getSelectViewMemberId(rightRoot, selectIds, true);
		
		if (!hasStandardNode(memberIds)) {
			//如果都是视图增加的成员
			
			Long modelId = getModelId();
			Long dimensionId = getDimensionId();
			Long viewId = getViewId();
			CheckQuote checkQuote;
			if(IDUtils.isNotNull(viewId)) {
				checkQuote = QuoteBuilder.build(modelId, dimensionId, viewId, memberIds, MemberTypeEnum.MEMBER);
			}else{
				checkQuote = QuoteBuilder.build(modelId, dimensionId, memberIds, MemberTypeEnum.MEMBER);
			}
			// References from view members and dimension views are excluded, since the deletion
			// itself removes those.
			checkQuote.addExclude(MemberQuoteResourceEnum.ViewMember);
			checkQuote.addExclude(MemberQuoteResourceEnum.DimView);
			QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(checkQuote);
			if(quote.isHasQuote()) {
				getView().showMessage(ResManager.loadKDString("成员已被引用，不可移除","OrganizationViewEditPlugin_43","epm-eb-formplugin",new Object[0]), quote.getMsg(),MessageTypes.Default);
				return;
			}else {
				getView().showConfirm(ResManager.loadKDString("将会删除当前成员及其所有下级成员，是否继续删除？","OrganizationViewEditPlugin_20","epm-eb-formplugin",new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("delMemberConfirmBack", this));
			}
		} else {
			// 提示：只能删除手工新增视图成员节点。
			this.getView().showTipNotification(ResManager.loadKDString("只能删除手工新增视图成员节点。", "OrganizationViewEditPlugin_50", "epm-eb-formplugin", new Object[0]));
		}
	}

}
