package kd.epm.eb.formplugin.dimension.view;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.dimension.view.ViewMemberSelectedPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

/**
 * 组织维度视图编辑
 */
public class OrganizationViewEditPlugin extends MainSubAbstractFormPlugin implements DimensionViewConstant, TreeNodeClickListener {

    protected static final String LEFT_PRE = "leftpre";
    protected static final String LEFT_NEXT = "leftnext";
    protected static final String RIGHT_PRE = "rightpre";
    protected static final String RIGHT_NEXT = "rightnext";
    protected static final String TOOLBAR = "toolbarap";
    private static final String VIEW_CHANGE = "viewchange";
    private static final String MEMBERID = "memberid";
    private static final String RIGHT_MEMBER = "rightmember";
    private static final String NUMBER = "vnumber";
    private static final String NAME = "vname";
    private static final String RANGE = "range";
    private static final String LEVEL = "level";
    private static final String SOURCE = "source";
    private static final String CUR_LEVEL = "curlevel";
    private static final String RIGHT_IDS = "rightIds";
    private static final String INIT_RIGHT_IDS = "initRightIds";
    private static final String PRESET = "1";
    private static final String NEWADD = "0";
    private static final String RIGHTHASROOT = "rightHasRoot";
    private static final String REBUILD = "rebuild";

    private Date beginDate = null;
    private String CNYID = null;
    private static final String CONFIRM_DELMEMBER = "delMemberConfirmBack";

    private static final String[] property = new String[]{"isinnerorg",
            "isouterorg", "mergernode"};

    private static final String[] fieldsArr = new String[]{"id", "number", "name", "longnumber", "dseq", "level", "aggoprt", "isleaf", "parent"};

    private static final Log log = LogFactory.getLog(OrganizationViewEditPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"add", "remove"});
        this.addItemClickListeners(new String[]{"toolbarap", "advcontoolbarap"});
        addClickListeners(new String[]{LEFT_PRE, LEFT_NEXT, RIGHT_PRE, RIGHT_NEXT});
        TreeView leftTree = (TreeView) this.getControl("lefttreeview");
        leftTree.addTreeNodeClickListener(this);
        TreeView rightTree = (TreeView) this.getControl("righttreeview");
        rightTree.addTreeNodeClickListener(this);
        Search sl = getControl("searchapleft");
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                TreeSearchUtil.TreeSearchParam LParam = new TreeSearchUtil.TreeSearchParam("lefttreeview","lefttreeview",
                        "lresult", "lfocus", "loldcache");
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), view, pageCache, LParam);
            }
        });
        Search sr = getControl("searchapright");
        sr.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                TreeSearchUtil.TreeSearchParam RParam = new TreeSearchUtil.TreeSearchParam("righttreeview","righttreeview",
                        "rresult", "rfocus", "roldcache");
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), view, pageCache, RParam);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getView().setVisible(false, CUR_LEVEL, MEMBERID, SOURCE);
        this.setVisibleAndEnable(false);
        IFormView view = getView();
        boolean isCopy = false;
        Long model = IDUtils.toLong(view.getFormShowParameter().getCustomParam("model"));
        Long dimensionId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("dimensionId"));
        Long viewId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("viewId"));
        // 新增时若传入了复制视图，则按复制处理
        if (viewId == 0L) {
            Object copyView = view.getFormShowParameter().getCustomParam("copyViewId");
            if (copyView != null) {
                viewId = IDUtils.toLong(copyView);
                isCopy = true;
            }
        }
        // Both model and dimension are required. IDUtils.toLong yields 0 when a parameter is
        // absent, and the form stops loading at that point.
        if (model == 0L) {
            view.showTipNotification(ResManager.loadKDString("加载体系失败", "OrganizationViewEditPlugin_0",
                    "epm-eb-formplugin"));
            return;
        }
        if (dimensionId == 0L) {
            view.showTipNotification(ResManager.loadKDString("加载维度失败", "OrganizationViewEditPlugin_1",
                    "epm-eb-formplugin"));
            return;
        }
        getModel().setValue("dimension", dimensionId);
        // The dimension is read back from the model to get the loaded object. If the id matches no
        // record, the value is null and initialisation stops.
        DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
        if (dimension == null) {
            return;
        }
        String dimNumber = dimension.getString("number");
        String memberKey = DimensionServiceHelper.getMemberKeyByDimNum(dimNumber);
        getModel().setValue("dimname", dimension.getString("name"));
        getPageCache().put("model", model.toString());
        getPageCache().put("dimensionId", dimensionId.toString());
        getPageCache().put("dimensionNumber", dimNumber);
        // The view id is cached again after setPageValue, so it is set even when that method
        // returned early because the view was not found.
        if (viewId != 0L) {
            this.setPageValue(viewId, memberKey, isCopy);
            getPageCache().put("viewId", viewId.toString());
        } else {
            this.setEntryDefault(memberKey, dimNumber);
            this.initLeftTree();
        }
        // New-model apps force the usage to preset and hide the choice, so the user cannot switch
        // to the entry-based mode.
        if (NewEbAppUtil.isNewEbModel(model)) {
            getView().setVisible(false, "usage");
            getModel().setValue("usage", PRESET);
            this.selectCountAnalyseView();
        }
        // 成员同步时直接保存视图
        if (view.getFormShowParameter().getCustomParam("memberSync") != null) {
            try {
                this.saveDimensionView();
            } catch (Exception ex) {
                log.error(CommonServiceHelper.getStackTraceStr(ex));
                Map<String, Object> returnData = new HashMap<>(16);
                returnData.put("state", false);
                returnData.put("viewId", viewId);
                returnData.put("msg", ResManager.loadResFormat("视图[%1]同步失败:%2", "OrganizationViewEditPlugin_57",
                        "epm-eb-formplugin", getModel().getValue("name"), ex.getMessage()));
                getView().returnDataToParent(returnData);
                getView().close();
            }
        }
    }


    private void setPageValue(Long viewId, String memberKey, boolean isCopy) {
        DynamicObject dimensionView = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
        if (dimensionView == null) {
            getView().showTipNotification(ResManager.loadKDString("视图不存在或已被删除", "OrganizationViewEditPlugin_2", "epm-eb-formplugin"));
            return;
        }
        String usage = dimensionView.getString("usage");
        getPageCache().put("viewId", viewId.toString());
        if (isCopy) {
            getPageCache().put("isCopy", "true");
        }
        // Usage "0" keeps the selections as entry rows. Any other usage edits the view as a
        // right-hand tree built from a base view.
        if (NEWADD.equals(usage)) {
            this.isPageValueByEntry(viewId, memberKey, dimensionView, isCopy);
            this.initLeftTree();
        } else {
            IDataModel dataModel = getModel();
            String number = dimensionView.getString("number");
            String name = dimensionView.getString("name");
            DynamicObject baseview = (DynamicObject) dimensionView.get("baseview");

            // A base view that came from the benchmark uses the full member tree on the left.
            // Otherwise the left tree shows only that base view's members.
            if (isViewByBenchmark(baseview.getLong("id"))) {
                this.initLeftTree();
            } else {
                this.createLeftViewTree(baseview.getLong("id"));
            }

            //基准视图
            setComboEdit(baseview);
            initRightTree();
            dataModel.setValue("usage", PRESET);
            String[] unableKeys = null;
            // A copy gets a blank name and number so it cannot reuse the source view's identity.
            // The number stays editable only in that case.
            if (isCopy) {
                name = "";
                number = "";
                unableKeys = new String[]{"usage"};
            } else {
                unableKeys = new String[]{"number", "usage"};
            }
            dataModel.setValue("number", number);
            dataModel.setValue("name", name);
            getView().setEnable(false, unableKeys);
            //显示右树相关面板，隐藏条目面板
            this.getView().setVisible(true, "contain", "flexrighttree", "advcontoolbarap", "flexsearchap", "flexplefttree");
            this.getView().setVisible(false, "flexpanelap161");
            getModel().setValue("contain", true);
        }
    }

    /**
     * The value is cut to at most length characters. For example, "abcdef" with length 4 becomes
     * "abcd". A null value throws.
     */
    private String limitLength(String propertyValue, int length) {
        if (propertyValue.length() > length) {
            propertyValue = propertyValue.substring(0, length);
        }
        return propertyValue;
    }

    //判断视图的来源是否为基准
    private boolean isViewByBenchmark(Long viewId) {
        QFBuilder qfBuilder = new QFBuilder("id", "=", viewId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dimensionview",
                "source", qfBuilder.toArray());
        if (dynamicObject != null) {
            // 1-来源于基准
            return StringUtils.equals("1", dynamicObject.getString("source"));
        }
        return false;
    }

    private String getMemberTreeModel() {
        return SysDimensionEnum.getMemberTreemodelByNumber(getDimensionNumber());
    }

    private void isPageValueByEntry(Long viewId, String memberKey,
                                    DynamicObject dimensionView, boolean isCopy) {
        IDataModel dataModel = getModel();
        String number = dimensionView.getString("number");
        String name = dimensionView.getString("name");
        if (isCopy) {
            name = "";
            number = "";
        } else {
            getView().setEnable(false, "number", "usage");
        }
        dataModel.setValue("number", number);
        dataModel.setValue("name", name);

        String fields = "id,memberid,dimension,range,levelcount,curlevel,source,view";
        QFilter qFilter = new QFilter("view", "=", viewId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_membersaveselect",
                fields, new QFilter[]{qFilter}, "curlevel asc");
        // 没有已选成员时按默认成员初始化
        if (dynamicObjects.size() == 0) {
            this.setEntryDefault(memberKey, getDimensionNumber());
            return;
        }

        boolean hasRefByBusModel = false;
        if (!isCopy) {
            //视图是否被业务模型引用
            hasRefByBusModel = checkUsedInBizModel(viewId);
        }

        // The map is keyed by member id so each queried member can find its saved range, level
        // count and source. If two selection records share a member id, the later one replaces the
        // earlier.
        Map<String, ViewMemberSelectedPojo> map =
                new LinkedHashMap<>(dynamicObjects.size());
        List<Long> memIds = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dy : dynamicObjects) {
            String id = dy.getString("id");
            String memberId = dy.getString(MEMBERID);
            ViewMemberSelectedPojo viewMem =
                    new ViewMemberSelectedPojo(id, memberId, dy.getLong("dimension"),
                            dy.getString("range"), dy.getString("levelcount"), dy.getInt("curlevel"),
                            dy.getString(SOURCE), viewId);
            map.put(memberId, viewMem);
            // Long.parseLong throws if a stored member id is null or not numeric, which aborts
            // loading the whole entry.
            memIds.add(Long.parseLong(memberId));
        }

        QFilter qFilter1 = new QFilter("id", "in", memIds);
        DynamicObjectCollection
                members = QueryServiceHelper.query(memberKey,
                "id,number,name,level", new QFilter[]{qFilter1}, "level,dseq");
        if (members.size() == 0) {
            return;
        }
        // Rows are cleared only after the member query returns data, so an empty member result
        // leaves the entry rows as they were instead of blanking them.
        getModel().deleteEntryData("entryentity");
        // One row is allocated per member found, but members with no matching selection record are
        // skipped without advancing i, so trailing rows can stay empty.
        int[] row = getModel().batchCreateNewEntryRow("entryentity", members.size());
        int i = 0;
        Map<String, String> existMap = new HashMap<>(members.size());
        for (DynamicObject member : members) {
            ViewMemberSelectedPojo viewSelect = map.get(member.getString("id"));
            if (viewSelect == null) {
                continue;
            }

            String memNumber = member.getString("number");
            String menName = member.getString("name");

            getModel().setValue("id", viewSelect.getId(), row[i]);
            getModel().setValue(NUMBER, memNumber, row[i]);
            getModel().setValue(NAME, menName, row[i]);
            getModel().setValue(RANGE, viewSelect.getRange(), row[i]);
            getModel().setValue(LEVEL, viewSelect.getLevelCount(), row[i]);
            getModel().setValue(CUR_LEVEL, member.getInt(LEVEL), row[i]);
            getModel().setValue(MEMBERID, viewSelect.getMemberId(), row[i]);
            getModel().setValue(SOURCE, viewSelect.getSource(), row[i]);
            existMap.put(viewSelect.getMemberId(), memNumber);
            // Range "0" means the member alone is selected, so a level count has no meaning for
            // that row.
            if (NEWADD.equals(viewSelect.getRange())) {//范围为0时层级不可编辑
                this.getView().setEnable(Boolean.FALSE, row[i], LEVEL);
            }
            if (viewSelect.getCurLevel() == 2 &&
                    MemberSourceEnum.PRESET.getIndex().equals(viewSelect.getSource()) &&
                    "epm_userdefinedmembertree".equals(memberKey)) {//自定义成员树中预置的第二级成员范围不可编辑
                this.getView().setEnable(Boolean.FALSE, row[i], RANGE);
            }
            //视图已被引用时范围和层级不可编辑
            if (hasRefByBusModel) {
                this.getView().setEnable(Boolean.FALSE, row[i], RANGE);
                this.getView().setEnable(Boolean.FALSE, row[i], LEVEL);
            }
            i++;
        }
        // Two copies are kept. The right-ids cache follows later add and remove edits, while the
        // initial copy keeps the loaded state for comparison.
        this.cacheRightIds(existMap);
        this.cacheInitRightIds(existMap);
    }


    private void setEntryDefault(String entity, String dimNumber) {
        // 默认带出维度根节点
        DynamicObject object = DimensionServiceHelper.queryMemberByNumber(entity,
                getModelId(), dimNumber, "id,number,name,level");
        Map<String, String> defaultMap = new HashMap<>();
        if (object != null) {
            // beginInit and endInit stop the row creation from firing change events. The setValue
            // calls that follow still do.
            getModel().beginInit();
            int row = getModel().createNewEntryRow("entryentity");
            getModel().endInit();
            String id = object.getString("id");
            String number = object.getString("number");
            getModel().setValue(NUMBER, number, row);
            getModel().setValue(NAME, object.getString("name"), row);
            getModel().setValue(RANGE, NEWADD, row);
            getModel().setValue(LEVEL, null, row);
            getModel().setValue(CUR_LEVEL, object.getInt(LEVEL), row);
            getModel().setValue(MEMBERID, id, row);
            getModel().setValue(SOURCE, PRESET, row);
            defaultMap.put(id, number);
            getView().setEnable(false, row, LEVEL);
            getPageCache().put("viewName", object.getString("name"));
        }
        //自定义成员树时默认加入不区分成员
        if ("epm_userdefinedmembertree".equals(this.getMemberTreeModel())) {

            DynamicObject noneMember = getNoneMember();
            if (noneMember != null) {
                getModel().beginInit();
                int row = getModel().createNewEntryRow("entryentity");
                getModel().endInit();
                String id = noneMember.getString("id");
                String number = noneMember.getString("number");
                getModel().setValue(NUMBER, number, row);
                getModel().setValue(NAME, noneMember.getString("name"), row);
                getModel().setValue(RANGE, NEWADD, row);
                getModel().setValue(LEVEL, null, row);
                getModel().setValue(CUR_LEVEL, noneMember.getInt(LEVEL), row);
                getModel().setValue(MEMBERID, id, row);
                getModel().setValue(SOURCE, PRESET, row);
                defaultMap.put(id, number);
                // The none member's range and level are both locked, so this preset row is always
                // kept as the member alone.
                getView().setEnable(false, row, LEVEL, RANGE);
            }

        }
        this.cacheRightIds(defaultMap);
    }

    protected DynamicObject getNoneMember() {
        String dimensionNumber = getDimensionNumber();
        String selectFields = "id,id as memberid,number,name,longnumber," +
                "parent,level,isleaf,aggoprt,dseq,enable,status,membersource";
        QFilter dimQf = new QFilter("dimension.number", "=", dimensionNumber);
        QFilter modelQf = new QFilter("model", "=", getModelId());
        QFilter qFilter = new QFilter("level", "=", 2);
        QFilter qFilter1 = new QFilter("membersource", "=", MemberSourceEnum.PRESET.getIndex());
        QFilter[] filters = new QFilter[]{dimQf, modelQf, qFilter, qFilter1};

        // The none member is taken to be the preset level-2 member of the user-defined tree for
        // this model and dimension. queryOne returns one match, or null if there is none.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_userdefinedmembertree",
                selectFields, filters);
        if (dynamicObject != null) {
            //缓存不区分节点编码
            getPageCache().put("NoneNumber", dynamicObject.getString("number"));
        }
        return dynamicObject;
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("add".equals(key)) {
            this.selectGoRight();
            // The last add or remove action is recorded so later logic can tell that the view's
            // members changed.
            getPageCache().put(VIEW_CHANGE, key);
        } else if ("remove".equals(key)) {
            this.backSelect();
            getPageCache().put(VIEW_CHANGE, key);
        } else if (LEFT_PRE.equals(key)
                || LEFT_NEXT.equals(key)
                || RIGHT_PRE.equals(key)
                || RIGHT_NEXT.equals(key)
        ) {
            this.search(key);
        }
    }

    private void backSelect() {
        if (this.isUsage()) {
            this.isRemoveRightEntry();
        } else {
            this.isRemoveRightTree();
        }
    }

    private void isRemoveRightTree() {
        TreeView treeRight = (TreeView) getView().getControl("righttreeview");
        List<String> selectIds = treeRight.getTreeState().getCheckedNodeIds();
        if (selectIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "OrganizationViewEditPlugin_3",
                    "epm-eb-formplugin"));
            return;
        }
        TreeNode rightRoot = this.getCacheTree("righttreeview");
        //移除根节点无意义
        if (selectIds.contains(rightRoot.getId())) {
            getView().showTipNotification(ResManager.loadKDString("不可移除根节点。", "OrganizationViewEditPlugin_4",
                    "epm-eb-formplugin"));
            return;
        }
        //不可移除不区分节点
        Map<String, String> cache = this.getCacheIds("righttreeids");
        String noneNumber = getPageCache().get("NoneNumber");
        if (StringUtils.isNotEmpty(noneNumber)) {
            // The righttreeids cache maps member number to node id, so the none node is found
            // through its cached number.
            String noneId = cache.get(noneNumber);
            if (selectIds.contains(noneId)) {
                getView().showTipNotification(ResManager.loadKDString("不可移除不区分节点。", "OrganizationViewEditPlugin_5",
                        "epm-eb-formplugin"));
                return;
            }
        }
        List<String> selectList = new LinkedList<>();
        // Any node collected here is a manually added member, and the whole removal is refused if
        // even one is found.
        this.recursionRemoveTreeNode(selectList, selectIds);
        if (!selectList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("不可移除包含手工新增的视图成员。", "OrganizationViewEditPlugin_6",
                    "epm-eb-formplugin"));
            return;
        }

        Long viewId = getViewId();
        // Reference checks only run for a saved view. An unsaved view cannot be referenced yet.
        if (IDUtils.isNotNull(viewId)) {
            CheckQuote checkQuote = QuoteBuilder.build(getModelId(), getDimensionId(), this.getViewId(),
                    this.getSelectViewMemberId(rightRoot, selectIds), MemberTypeEnum.MEMBER);
            // References coming from view members and the dimension view itself are excluded, so
            // the view's own structure does not block the removal.
            checkQuote.addExclude(MemberQuoteResourceEnum.ViewMember);
            checkQuote.addExclude(MemberQuoteResourceEnum.DimView);
            // Children are checked too, because removing a node also removes its whole subtree.
            checkQuote.setCheckChild(true);

            QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(checkQuote);

            if (quote.isHasQuote()) {
                getView().showMessage(
                        ResManager.loadKDString("成员已被引用，不可移除", "OrganizationViewEditPlugin_43", "epm-eb-formplugin")
                        , quote.getMsg()
                        , MessageTypes.Default);
                return;
            }
        }

        for (String selectId : selectIds) {
            TreeNode rightFocusNode = rightRoot.getTreeNode(selectId);
            if (rightFocusNode == null) {
                // A node may already be gone because an ancestor selected in the same batch was
                // deleted earlier, so it is skipped.
                continue;
            }
            TreeNode parentNode = rightRoot.deleteChildNode(selectId);
            //缓存移除
            this.removeRightCache(cache, rightFocusNode);
            treeRight.deleteNode(selectId);
            //防止treeview移除最后一个子节点后，children为空仍画出左侧的“+”
            if (parentNode.getChildren() == null || parentNode.getChildren().size() == 0) {
                parentNode.setChildren(null);
            }
            //树节点聚焦状态更新
            treeRight.focusNode(parentNode);
            treeRight.treeNodeClick(null, parentNode.getId());
            treeRight.updateNode(parentNode);
            treeRight.expand(parentNode.getId());
        }
        //更新右树缓存
        setTreeCache("righttreeview", rightRoot);
        this.cacheIdsMap("righttreeids", cache);
    }

    /**
     * This walks the subtree depth first and removes each node's number from the number-to-id
     * cache.
     */
    public void removeRightCache(Map<String, String> cache, TreeNode copy) {
        String number = this.getNodeProperty("number", copy);
        cache.remove(number);
        List<TreeNode> children = copy.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                this.removeRightCache(cache, child);
            }
        }
    }
}
