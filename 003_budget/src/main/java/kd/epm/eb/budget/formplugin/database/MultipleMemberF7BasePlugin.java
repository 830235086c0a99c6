/*
 * Drives a multi-select member picker: a member tree on the left, built for one dimension of a
 * model, and an entry grid on the right that holds the picked members and is returned to the
 * parent view on OK. afterCreateNewData resolves the model and dimension and stores them in the
 * page cache, then builds the dimension combo, the tree and the range combo; later handlers read
 * those cache keys back. The radio value picks the tree source ("10" dimension members, "20"
 * custom property values, any other value a common list), and the flat member list and the
 * serialized tree are cached as MEMBERLIST and TREEROOT. The add buttons copy cached members into
 * the grid, skipping members already there and members marked without permission. Search matches,
 * the highlighted index and the tree are kept in ROWLIST, FOCUS and TREEROOT so the arrow buttons
 * can step through matches. setCurrentTabPage must run before grid work because it sets which
 * tab's entry and field names are used.
 */
package kd.epm.eb.budget.formplugin.database;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.budget.formplugin.util.DimensionUtil;
import kd.epm.eb.budget.formplugin.util.FormUtils;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.common.ebcommon.bg.AppUtil;
import kd.epm.eb.common.ebcommon.common.MessageConstant;
import kd.epm.eb.common.ebcommon.common.enums.PermEnum;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.OrgStoreStatusEnum;
import kd.epm.eb.common.ebcommon.common.util.BCMTreeUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebBusiness.exchangeRate.ExchageRateServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.ebBusiness.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.QueryMemberDetailsHelper;
import kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil;
import kd.epm.eb.ebBusiness.util.EntityVersioningUtil;

public class MultipleMemberF7BasePlugin extends AbstractBaseFormPlugin {
    /**
     * Key of the dimension combo; setDimensionCombo fills it from the model's dimensions, and it
     * is locked when a dimension is passed in.
     */
    public static final String menberF7View_comID="dimensioncombo";  //维度下拉框
    /**
     * Custom parameter holding a member id as a long; when it is present the member query is
     * limited to that member and its descendants, and the tree head becomes that member's parent.
     */
    public static final String ROOTID = "rootid"; //成员树根节点id
    public static final String menberF7View_treeID="membertreeap";  //成员树
    public static final String MEMBERLIST="memberlist";
    /**
     * Radio field whose value picks the tree source: "10" dimension members, "20" custom property
     * values, any other value a common member list.
     */
    public static final String choose_redioID="radio";//成员、属性
    /**
     * Range combo; its code is written into the fill-type field of every row that move2right adds,
     * and bindRange resets it to "10".
     */
    public static final String MEMRANGDECOMBO = "memrangdecombo";
    public static final String propertyvalueEntityId="bcm_definedpropertyvalue";
    /**
     * Page-cache key of the JSON member-permission map; initTree writes it for radio "10" and
     * removes it for "20".
     */
    protected static final String permMapCacheId="permMap";
    /**
     * Page-cache key of the JSON array of tree nodes matched by the last search, kept in the order
     * they were found.
     */
    private static final String ROWLIST = "rowlist";
    /**
     * Page-cache key of the byte-serialized index into the ROWLIST array that marks the currently
     * highlighted match.
     */
    private static final String FOCUS = "focus";
    /**
     * Page-cache key of the JSON-serialized tree root; the search paths save it again so that
     * opened flags set on nodes persist.
     */
    protected static final String TREEROOT = "treeroot";
    // 搜索到的节点选中颜色
    private static final String COLOR = "#fc8055";

    /**
     * These six field names are set by setCurrentTabPage to the "1" or "2" variants for the
     * current tab; they keep their earlier values when the tab key is neither.
     */
    protected String entryentity;
    protected String mnum;
    protected String mname;
    protected String mid;
    protected String filltypevalue;
    protected String pid;
    //带有编号的维度下拉框列表
    private List<String[]> listDimension;

    public void initialize(){
        super.initialize();
    }

    /**
     * Runs on first load. It resolves the model and dimension, caches them, and then sets up the
     * combo, tree, default state, range combo and arrow buttons in an order that the cache reads
     * depend on.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs first so that filltypevalue and the other field names are set before bindRange
        // configures the fill-type combo.
        setCurrentTabPage();//初始化页签
        // "dimension" carries the dimension's sequence number and "dimensionid" its id; the
        // sequence number is tried first.
        Object value = getView().getFormShowParameter().getCustomParam("dimension");
        String modelid=(String) getFormCustomParam("KEY_MODEL_ID");
        // When the form parameter gives no model id, it is read from the parent view's page cache
        // under the same key.
        if (StringUtils.isEmpty(modelid)) {
            //如果去上页面取不到模型，则去上层父页面的父页面去取模型
            IPageCache pageCache=getView().getParentView().getService(IPageCache.class);
            modelid = pageCache.get("KEY_MODEL_ID");
        }
        DynamicObject dim;
        if (ObjectUtils.isEmpty(value)) {
            value = getView().getFormShowParameter().getCustomParam("dimensionid");
            // With neither parameter the method returns here, so nothing is cached and no tree is
            // built.
            if (ObjectUtils.isEmpty(value)) {
                return;
            }
            long dimensionId=Long.parseLong(value.toString());

            // Lookup by id uses the model id string as it is; lookup by sequence below converts it
            // to a long first.
            dim = QueryDimensionServiceHelper.getDimById(dimensionId, modelid);
        } else {
            int seq=Integer.parseInt(value.toString());
            dim = QueryDimensionServiceHelper.getDimByDseq(seq, IDUtils.toLong(modelid));
        }
        //缓存一些数据便于重新刷新Grid时使用
        getPageCache().put("modelid", modelid);
        // The model id is stored under two keys; getDimensionComData and delNoPermMember read
        // "modelid".
        getPageCache().put("KEY_MODEL_ID", modelid);
        getPageCache().put("mnumber", dim.getString("number"));
        getPageCache().put("dimension", dim.getString("id"));
        // membermodel is the member entity name that the member queries, the tree-expansion choice
        // and the shared-member lookup read back.
        getPageCache().put("membermodel", dim.getString("membermodel"));
        // Runs after the cache writes because getDimensionComData reads "modelid" from the page
        // cache.
        setDimensionCombo(); //维度下拉框设置值
        setCslscheme(dim);
        //初始化成员树
        setMenberTree();
        setDefaultState();
        // bindRange sets memrangdecombo to "10", so a range passed in as a parameter is applied
        // only after it.
        bindRange();
        setUpDownBtn();
        if (getView().getFormShowParameter().getCustomParam("memrangdecombo") != null) {
            this.getModel().setValue(MEMRANGDECOMBO,
                    getView().getFormShowParameter().getCustomParam(MEMRANGDECOMBO));
        }
    }

    /**
     * Runs after data binding; the tree built in afterCreateNewData is rebuilt only when the
     * scheme field is shown.
     */
    @Override
    public void afterBindData(EventObject e) {
        //是否显示备选方案
        cslSchemeCtrl();
        if (needCslschemeCtrl()) {
            setMenberTree();
        }
    }

    /**
     * Shows or hides the cslscheme field using needCslschemeCtrl; setCslSchemeValue is an empty
     * hook in this class.
     */
    protected void cslSchemeCtrl() {
        boolean showCslScheme = needCslschemeCtrl();

        IFormView view = getView();
        view.setVisible(showCslScheme, "cslscheme");
        if (showCslScheme) {
            setCslSchemeValue();
        }
    }

    /**
     * 是否需要显示备选方案
     *
     * @return
     */
    private boolean needCslschemeCtrl() {
        // True only when isCMModel holds and the dimension's member entity is
        // epm_entitymembertree.
        String entity = this.getPageCache().get("membermodel");
        boolean showCslScheme = this.isCMModel() && "epm_entitymembertree".equals(entity);
        return showCslScheme;
    }

    /**
     * 设置备选方案的值
     */
    private void setCslSchemeValue() {
    }

    private void setUpDownBtn() {
        Object isUpDownBtn = this.getView().getFormShowParameter().getCustomParam("isUpDownBtn");
        // When set, the parameter must be a Boolean because it is cast to boolean; if it is absent
        // or false, both mup and mdown are hidden.
        if (isUpDownBtn != null && (boolean) isUpDownBtn) {
            this.getView().setVisible(Boolean.TRUE, "mup", "mdown");
        } else {
            this.getView().setVisible(Boolean.FALSE, "mup", "mdown");
        }
    }

    /**
     * 初始化备选方案
     */
    protected void setCslscheme(DynamicObject dim) {
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListeners();
    }

    protected void setDefaultState() {
        // Locks the dimension combo, hides the second tab and the moveup/movedowm controls, and
        // gives the first tab the localized "selected" label.
        this.getView().setEnable(false, menberF7View_comID);
        this.getView().setVisible(false, "tabpageap2", "moveup", "movedowm");
        TabPage tp = (TabPage) this.getControl("tabpageap1");
        tp.setText(new LocaleString(ResManager.loadKDString("已选", "MultipleMemberF7BasePlugin_0", "epm-eb-budget"
                , new Object[0])));
    }

    protected void addListeners() {
        // Checking a node first runs the permission check, which may uncheck it, and then
        // clearColor, which drops any search highlight and re-applies the check marks.
        TreeView tree = (TreeView) this.getControl(menberF7View_treeID);
        tree.addTreeNodeCheckListener(new TreeNodeCheckListener() {
            @Override
            public void treeNodeCheck(TreeNodeCheckEvent evt) {
                // 成员树勾选时的处理
                memberNodeClick(evt);
                clearColor();
            }
        });
        // Clicks on these keys all arrive in click().
        this.addClickListeners("addoneb", "addallb", "deloneb", "delallb", "btnok", "imageup", "imagedown", "mup", "mdown");

        Search se = (Search) this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent event) {
                // Empty or null input shows a tip; other input is lowercased and trimmed before
                // searching.
                if (event.getText() != null && !"".equals(event.getText())) {
                    MultipleMemberF7BasePlugin.this.searchMember(event.getText().toLowerCase().trim());
                } else {
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }
            }
        });
    }

    /**
     * 当切换元素重绘元素树时，清除之前有过的背景色高亮
     */
    private TreeNode clearColor() {
        // Returns the cached root in every case; searchMember reuses it as the tree to search.
        String serial = getPageCache().get(FOCUS);

        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);
        // Without FOCUS there was no search, or a radio change cleared it, so there is no
        // highlight to remove.
        if (StringUtils.isEmpty(serial)) {
            return root;
        }
        // FOCUS indexes the ROWLIST array; the node at that index loses its color and is pushed
        // back to the control.
        int oldfocus = (int) ObjectSerialUtil.deSerializedBytes(serial);

        TreeNode[] list = SerializationUtils.fromJsonString(getPageCache().get(ROWLIST), TreeNode[].class);
        TreeNode oldnode = list[oldfocus];

        TreeView mTree = this.getControl(menberF7View_treeID);
        oldnode.setColor("");
        // Checked ids are read before updateNodes and re-applied after it with
        // checkNodesWithoutChild, each id resolved against the cached root.
        List<String> ids = mTree.getTreeState().getCheckedNodeIds();
        mTree.updateNodes(Lists.newArrayList(oldnode));

        List<TreeNode> nodes = new ArrayList<>(10);
        for (String l : ids) {
            TreeNode node = root.getTreeNode(l, 10);
            nodes.add(node);
        }
        mTree.checkNodesWithoutChild(nodes);
        return root;
    }

    private void searchMember(String text) {

        // clearColor removes the previous highlight and returns the cached root, whose nodes are
        // searched instead of the live control.
        TreeNode root = clearColor();


        TreeView mTree = this.getControl(menberF7View_treeID);
        // When the parent's page cache holds the Multiple_filters_Search flag, the control
        // "treeleft" is driven instead of the member tree.
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        if (pageCache.get("Multiple_filters_Search") != null
                && "Multiple_filters_Search".equals(pageCache.get("Multiple_filters_Search"))) {
            mTree = this.getControl("treeleft");
        }
        List<TreeNode> treeNodes = new ArrayList<TreeNode>();
        // Matches come back in pre-order (a node before its children, children in order), so index
        // 0 is the first match from the top.
        treeNodes = getTreeNodeListByText(root, treeNodes, text);
        if (treeNodes.size() > 0) {
            Set<TreeNode> alltreeNodes = new HashSet<>();// 搜索到的数部分树
            // Only the path to the first match is expanded; each node on it that has children is
            // marked opened and expanded in the control.
            alltreeNodes.addAll(root.getChildPathNodes(treeNodes.get(0).getId()));
            // 展开所有子节点
            for (TreeNode treeNode : alltreeNodes) {
                List<TreeNode> children = treeNode.getChildren();
                if (children != null && children.size() > 0) {
                    treeNode.setIsOpened(true);// 当为展开状态,关闭后刷新页面还是会出现展开数据
                    mTree.expand(treeNode.getId());
                }
            }
            // The match list and focus index 0 are cached so that imageup and imagedown can step
            // through them.
            getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));

            TreeNode asd = treeNodes.get(0);
            getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(0));
            // The first match is colored COLOR and focused; TREEROOT is then saved again so the
            // opened flags set above persist.
            asd.setColor(COLOR);
            mTree.updateNodes(Lists.newArrayList(asd));
            mTree.focusNode(asd);
            getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
        } else {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。",
                    "MultipleMemberF7BasePlugin_1", "epm-eb-budget"));
        }
        // 多选-选中
        List<String> ids = mTree.getTreeState().getCheckedNodeIds();
        if (ids != null && ids.size() > 0) {
            List<TreeNode> nodes = new ArrayList<>(ids.size());
            for (String l : ids) {
                TreeNode node = root.getTreeNode(l, 10);
                nodes.add(node);
            }
            mTree.checkNodesWithoutChild(nodes);
        }
    }

    private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        // Case-insensitive substring test on the node text, and the root node itself can match.
        // Example: text "ab" matches "AB01" and "XAB".
        if (node.getText().toLowerCase().contains(text.toLowerCase())) {
            treeNodes.add(node);
        }
        // Recurses into every child and appends to the same list, which is also the return value.
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text);
            }
        }

        return treeNodes;
    }

    /**
     * 设置tab标签参数
     */
    protected void setCurrentTabPage() {
        // Maps the active tab to field names ending in 1 or 2. Example: "tabpageap2" selects
        // entryentity2, mnum2, mname2, mid2, filltypevalue2 and pid2.
        String key = ((Tab) getControl("tabap")).getCurrentTab();
        if (key.equals("tabpageap1")) {
            entryentity = "entryentity1";
            mnum = "mnum1";
            mname = "mname1";
            mid = "mid1";
            filltypevalue = "filltypevalue1";
            pid = "pid1";
        } else if (key.equals("tabpageap2")) {
            entryentity = "entryentity2";
            mnum = "mnum2";
            mname = "mname2";
            mid = "mid2";
            filltypevalue = "filltypevalue2";
            pid = "pid2";
        }
    }

    /**
     * 勾选成员树节点时校验成员权限，无权限时取消勾选并提示
     */
    protected void memberNodeClick(TreeNodeEvent ev) {
        Object nodeId = ev.getNodeId();
        String permMapCache = getPageCache().get(permMapCacheId);

        // No permission cache (the radio is not "10") or a user flagged rootuser by
        // delNoPermMember means any node may stay checked.
        if (permMapCache == null || Boolean.parseBoolean(getPageCache().get("rootuser"))) {//没有权限缓存或者是管理员直接跳出
            return;
        }
        Map<Object, Integer> permMap = (Map<Object, Integer>) SerializationUtils.fromJsonString(permMapCache, Map.class);

        // Only an entry equal to the NOPERM value unchecks the node; ids missing from the map stay
        // checked.
        if (permMap.get(nodeId) != null && PermEnum.NOPERM.getValue() == permMap.get(nodeId)) {//如果没有当前节点的权限
            TreeView memberTree = (TreeView) this.getControl(menberF7View_treeID);//此时为没有权限的节点取消选中
            memberTree.unCheckNodeWithoutChild((String) nodeId);

            this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。",
                    "MultipleMemberF7BasePlugin_2", "epm-eb-budget"));
        }
    }

    /**
     * 根据传过来的过滤用列表过滤成员
     *
     * @param id ,本次获取成员
     * @return 过滤后的成员，如果没有列表，直接返回
     */
    protected List<String> filter(List<String> id) {
        // Keeps, in the filter parameter's order, only the ids also present in the input;
        // retainAll changes that parameter list itself. Example: filter [a,b,c] and ids [c,a] give
        // [a,c]. Without the parameter the input comes back unchanged.
        List<String> filter = (List<String>) getView().getFormShowParameter().getCustomParam("filter");
        if (filter != null) {
            filter.retainAll(id);
            return filter;
        }
        return id;
    }

    /**
     * Handles every registered button. setCurrentTabPage runs first so that entryentity and the
     * field names match the visible tab before the grid is read.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        setCurrentTabPage();
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        IDataModel model = getModel();
        // Live entry collection of the current tab's grid, used by the add, OK and reorder
        // branches.
        DynamicObjectCollection doc = model.getEntryEntity(entryentity);
        if (key.equals("addoneb") || key.equals("addallb")) {
            // MEMBERLIST is cached by initTree; if it is absent, no tree was built and both add
            // buttons stop with a tip.
            String mlist = getPageCache().get("memberlist");
            // The button key is cached so that confirmCallBack can repeat the same add after the
            // overwrite prompt.
            getPageCache().put("key", key);
            TreeView tree = this.getControl(menberF7View_treeID);
            List<String> ids = tree.getTreeState().getSelectedNodeId();

            // addallb needs no selection; addoneb needs at least one selected tree node.
            if ((mlist == null) || ((ids.size() == 0) && (key.equals("addoneb")))) {
                getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的成员。",
                        "MultipleMemberF7BasePlugin_3", "epm-eb-budget"));
                return;
            }
            String val = (String) getModel().getValue(choose_redioID);
            // Only the first existing row is compared with the radio type; on a mismatch
            // isAllowMove opens a confirm, and the add is finished later in confirmCallBack.
            if ((doc.size() > 0) && (!isAllowMove(doc.get(0), val))) {
                return;
            }
            MoveMember(mlist, key, model, doc, val);
        } else if (key.equals("deloneb")) {
            EntryGrid eg = this.getControl(entryentity);
            // A focus row below zero means no row is focused.
            int row = eg.getEntryState().getFocusRow();
            if (row < 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                        "MultipleMemberF7BasePlugin_4", "epm-eb-budget"));
                return;
            } else {
                // Removes only the focused row of the current tab's grid; delallb below clears all
                // of them.
                model.deleteEntryRow(entryentity, row);
            }
        } else if (key.equals("delallb")) {
            model.deleteEntryData(entryentity);
        } else if (key.equals("btnok")) {
            //存储F7框数据，关闭窗体
            String pEntityId = getView().getParentView().getEntityId();
            if ((doc.size() == 0) && !"eb_paper_pagesetting".equals(pEntityId) && !"bcm_phasesubmitcase".equals(pEntityId)) {
            }
            // The payload depends on the caller: a currency-setting call gets a map with the rows
            // and an okbtn flag, a call with qingPageId gets the rows plus its page, control and
            // hierarchy values, and any other caller gets the rows alone.
            if (getView().getFormShowParameter().getCustomParam("cvtCurrencySet") != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("doc", doc);
                map.put("okbtn", "true");
                getView().returnDataToParent(map);

            } else if (getView().getFormShowParameter().getCustomParam("qingPageId") != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("qingPageId", getView().getFormShowParameter().getCustomParam("qingPageId"));
                map.put("controlKey", getView().getFormShowParameter().getCustomParam("controlKey"));
                map.put("hierarchy", getView().getFormShowParameter().getCustomParam("hierarchy"));
                map.put("doc", doc);
                getView().returnDataToParent(map);
            } else if ("eb_convert_setting".equals(getView().getParentView().getEntityId())) {
                // For an eb_convert_setting parent, a null collection is replaced by an empty one
                // before it is returned.
                if (null == doc) {
                    doc = new DynamicObjectCollection();
                }
                getView().returnDataToParent(doc);
            } else {
                getView().returnDataToParent(doc);
            }

            // Sets okbtn in the thread cache before the view closes.
            ThreadCache.put("okbtn", Boolean.TRUE);
            getView().close();

        } else if ((("mup".equals(key))) || ("mdown".equals(key))) {
            // Moves the focused row by deleting it and inserting its values one place up or down.
            // Example: rows A,B,C with focus 1 and mdown give insertIndex 2; after B is deleted
            // the rows are A,C, and inserting at 2 gives A,C,B. With mup, insertIndex 0 gives
            // B,A,C.
            EntryGrid eg = this.getControl(entryentity);
            int row = eg.getEntryState().getFocusRow();
            if (row < 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                        "MultipleMemberF7BasePlugin_4", "epm-eb-budget"));
                return;
            }
            DynamicObjectCollection dc = this.getModel().getEntryEntity(entryentity);

            int insertIndex = 0;

            if ("mup".equals(key)) {
                insertIndex = row - 1;
                // The boundary checks run after insertIndex is set, so row 0 with mup or the last
                // row with mdown stops with a tip.
                if (row == 0) {
                    getView().showTipNotification(ResManager.loadKDString("数据已经处于第一行，无法继续上移",
                            "MultipleMemberF7BasePlugin_5", "epm-eb-budget"));
                    return;
                }
            } else if ("mdown".equals(key)) {
                insertIndex = row + 1;
                if (row == dc.size() - 1) {
                    getView().showTipNotification(ResManager.loadKDString("数据已经处于最后一行，无法继续下移",
                            "MultipleMemberF7BasePlugin_6", "epm-eb-budget"));
                    return;
                }
            }

            // The row object is taken before deletion, and its id, name, number and fill type are
            // copied into the inserted row; only these four fields are copied.
            DynamicObject d = dc.get(row);

            model.deleteEntryRow(entryentity, row);
            int i = model.insertEntryRow(entryentity, insertIndex);

            model.setValue(mid, d.get(mid), i);
            model.setValue(mname, d.get(mname), i);
            model.setValue(mnum, d.get(mnum), i);
            model.setValue(filltypevalue, d.get(filltypevalue), i);

            // Focus and selection follow the moved row, so repeated clicks keep moving the same
            // member.
            eg.getEntryState().setFocusRow(i);
            eg.selectRows(i);
        }

        // A separate check from the chain above: imageup and imagedown step through the cached
        // search matches.
        if ((("imageup".equals(key))) || ("imagedown".equals(key))) {
            String serial = getPageCache().get(ROWLIST);
            // Without ROWLIST there has been no search yet, or a radio change cleared it.
            if (StringUtils.isEmpty(serial)) {

                getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。",
                        "MultipleMemberF7BasePlugin_7", "epm-eb-budget"));
                return;
            }
            TreeNode[] list = SerializationUtils.fromJsonString(serial, TreeNode[].class);
            if (list == null) {
                getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。",
                        "MultipleMemberF7BasePlugin_7", "epm-eb-budget"));
                return;
            }
            serial = getPageCache().get(FOCUS);
            // FOCUS holds the index of the highlighted match. Example: with three matches and
            // focus 2, imagedown shows the "last item" tip; with focus 1 it moves the highlight to
            // 2.
            int oldfocus = (int) ObjectSerialUtil.deSerializedBytes(serial);
            int newfocus = 0;
            TreeNode oldnode = list[oldfocus];
            TreeNode newnode = new TreeNode();

            if ("imageup".equals(key)) {
                if (0 == oldfocus) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。",
                            "MultipleMemberF7BasePlugin_8", "epm-eb-budget"));
                    return;
                }
                newfocus = oldfocus - 1;

            } else if ("imagedown".equals(key)) {
                if (list.length - 1 == oldfocus) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。",
                            "MultipleMemberF7BasePlugin_9", "epm-eb-budget"));
                    return;
                }
                newfocus = oldfocus + 1;
            }
            newnode = list[newfocus];

            getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(newfocus));
            TreeView mTree = this.getControl(menberF7View_treeID);
            // Same choice of tree control as in searchMember, based on the parent's
            // Multiple_filters_Search flag.
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            if (pageCache.get("Multiple_filters_Search") != null
                    && "Multiple_filters_Search".equals(pageCache.get("Multiple_filters_Search"))) {
                mTree = this.getControl("treeleft");
            }
            newnode.setColor(COLOR);
            oldnode.setColor("");
            // Checked ids are read before updateNodes so they can be re-applied after the old and
            // new nodes are refreshed.
            List<String> ids = mTree.getTreeState().getCheckedNodeIds();
            mTree.updateNodes(Lists.newArrayList(oldnode, newnode));

            List<TreeNode> nodes = new ArrayList<>(10);// 多选-选中
            // The cached root supplies the path to the new match; only ancestors that have
            // children and are not yet expanded get opened.
            TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT),
                    TreeNode.class);
            // 展开祖宗节点
            List<TreeNode> childPathNodes = root.getChildPathNodes(newnode.getId());

            // Copied into a local that is never reassigned, because a lambda needs an effectively
            // final variable and mTree may be reassigned above.
            TreeView _mTree = mTree;
            childPathNodes.forEach(node -> {
                List<TreeNode> children = node.getChildren();
                if (children != null && children.size() > 0 && !node.isExpend()) {
                    node.setIsOpened(true);// 当为展开状态,关闭后刷新页面还是会出现展开数据

                    _mTree.expand(node.getId());
                }
            });

            for (String l : ids) {
                TreeNode node = root.getTreeNode(l, 10);
                nodes.add(node);
            }
            mTree.focusNode(newnode);

            mTree.checkNodesWithoutChild(nodes);
            // The tree is saved again so the opened flags set in the loop persist for later
            // searches.
            getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
        }
    }

    /**
     * 右移单条时使用(根据批量更新数据)
     *
     * @param mlist
     * @param key
     * @param model
     * @param doc
     */
    protected void MoveMember(String mlist, String key, IDataModel model, DynamicObjectCollection doc, String val) {
        // The range code read here is written into every new row by move2right.
        String filltypenum = (String) getModel().getValue("memrangdecombo");
        List<Map<String, String>> selectmemberlist = null;
        if (key.equals("addoneb")) {
            selectmemberlist = getSelectMembers(mlist, "addoneb");
        } else {
            selectmemberlist = getSelectMembers(mlist, "addallb");
        }
        String radio = (String) getModel().getValue("radio");
        // For radio "10" only members whose id is in the filter parameter are kept; other types
        // are not filtered here.
        if ("10".equalsIgnoreCase(radio)) {
            // 按成员选择时，只保留过滤列表中的成员
            List<String> filter = (List<String>) getView().getFormShowParameter().getCustomParam("filter");
            if (filter != null) {
                selectmemberlist = selectmemberlist.stream().filter(p -> filter.contains(p.get("id")))
                        .collect(Collectors.toList());
            }
        }

        // If nothing is left after filtering, no rows are added.
        if (selectmemberlist.size() == 0) {
            return;
        } else {
            move2right(selectmemberlist, val, doc, model, filltypenum);
        }
    }

    /**
     * 找到即将要移动的数据(分组成员相关的数据始终在缓存中，所以将树操作取得成员数据返回)
     *
     * @param mlist
     * @param key
     * @return
     */
    protected List<Map<String, String>> getSelectMembers(String mlist, String key) {
        // The member list is rebuilt from its JSON on every call, so the returned maps are new
        // objects each time.
        List<Map<String, String>> oldmemberlist = (List<Map<String, String>>) SerializationUtils.fromJsonString(mlist,
                List.class);
        List<Map<String, String>> selectmemberlist = new ArrayList<>();
        if ("addoneb".equals(key)) {
            TreeView tree = this.getControl(menberF7View_treeID);
            List<String> ids = tree.getTreeState().getSelectedNodeId();
            // The set starts with the selected node ids, so add returns false, and the entry is
            // kept, for a member whose id was selected. add also inserts unselected ids, so a
            // later entry that repeats one of those ids is kept as well.
            Set<String> idset=new HashSet<>(ids);
            for (Map<String, String> map : oldmemberlist) {
                if(!idset.add(map.get("id"))){
                    selectmemberlist.add(map);
                }
            }
        } else {
            // addallb takes every cached member.
            selectmemberlist = oldmemberlist;
        }
        return selectmemberlist;
    }

    /**
     * 判断操作选择的数据类型是否和第一条移动到右侧的数据类型一致
     * 否则弹窗提示并选择替换与否
     *
     * @param dd
     * @param willmovetype
     * @return true:当前没有右移操作，或者右移类型一致可以进行右移
     *         false:二次弹窗选择是否可以移动
     */
    protected boolean isAllowMove(DynamicObject dd, String willmovetype) {
        // Infers the type of the existing first row: "20" when pid is non-blank; otherwise "30"
        // when its id has fewer than four characters and "10" when it has four or more. Example:
        // blank pid and id "1234567" give "10".
        String oldmovetype = "20";
        if (StringUtils.isEmpty((dd.getString(pid)).trim())) {

            if (dd.getString(mid).length() < 4) {
                oldmovetype = "30";
            } else {
                oldmovetype = "10";
            }
        }

        // Mixed types are allowed without a prompt when the parent page caches model_olapkey;
        // otherwise a confirm with callback id move_comfirm is shown and false stops the current
        // add.
        if ((!(oldmovetype.equals(willmovetype))) && (!(isModelOlap()))) {
            getView().showConfirm(ResManager.loadKDString(
                    "只可按成员或按自定义属性其中的一种方式进行成员选择，确定覆盖已选记录？",
                    "MultipleMemberF7BasePlugin_10", "epm-eb-budget"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("move_comfirm", this));
            return false;
        }
        return true;
    }

    /**
     * 查询报表操作
     *
     * @return
     */
    public boolean isModelOlap() {
        // True when the parent view's page cache holds any value under model_olapkey.
        IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
        return null != pageCache.get("model_olapkey");
    }

    protected boolean isWorkPaper() {
        IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
        // True when the parent view's page cache holds any value under bcm_workingpaper.
        return null != pageCache.get("bcm_workingpaper");
    }

    /**
     * 回调接口
     *
     * @param mbce
     */
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Sets the tab field names again because entryentity is used below.
        setCurrentTabPage();
        switch (callBackId) {
            case "move_comfirm":
                // On Yes, all rows of the current tab are removed and the add is replayed with the
                // cached member list, button key and radio value, so the new type replaces the old
                // rows; any other result leaves the grid unchanged.
                if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                    getModel().deleteEntryData(entryentity);
                    DynamicObjectCollection doc = getModel().getEntryEntity(entryentity);
                    String mlist=getPageCache().get("memberlist");
                    String key=getPageCache().get("key");
                    String val = (String) getModel().getValue("radio");
                    MoveMember(mlist, key, getModel(), doc, val);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 数据对象放入到已选成员中：从左侧数据变化到右侧
     *
     * @param oldmemberlist     旧的数据（为选中的数据）
     * @param radioval          成员
     * @param hasSelectdoc   数据实体
     * @param model             数据模型
     * @param filltypenum       范围信息
     */
    protected void move2right(List<Map<String, String>> oldmemberlist, String radioval,
                              DynamicObjectCollection hasSelectdoc, IDataModel model, String filltypenum) {
        List<Map<String, String>> newmemberlist = new ArrayList<Map<String,String>>();
        boolean isExist =false;
        // For member selection without the scheme field, shared members are replaced by their base
        // members and duplicates are dropped; when the scheme field is shown, shared members are
        // kept as they are.
        if("10".equals(radioval)){
            boolean showCslScheme = this.needCslschemeCtrl();
             if(!showCslScheme){// 非备选方案选中的情况下，需要将共享成员对应的基础成员取出，否则存的就是共享维度本身。如果选中了备选方案，那么允许存入的就是共享了，这类成员视为基础维度。
                oldmemberlist = delRepeatDataForCollection(oldmemberlist);
            }
        }

        // Members whose id already appears in a grid row are left out, using checkExist against
        // each row.
        for (Map<String, String> member : oldmemberlist) {
            isExist = false;
            for (DynamicObject dt : hasSelectdoc) {
                isExist =checkExist(member,dt);//已存在右侧
                if(isExist) break;
            }
            if(!isExist){
                newmemberlist.add(member);
            }
        }

        // The hook runs before the size check, so any change it makes to the list decides how many
        // rows are created.
        afterBuildDataList(newmemberlist);

        if (newmemberlist.size() < 1) {
            return;
        }

        // Permission values come from the JSON cache written by initTree; without that cache the
        // map stays empty and no member is skipped.
        Map<String,Integer> permMap=new HashMap<>();
        String permMapCache = getPageCache().get("permMap");
        if(permMapCache != null){
            permMap = (Map<String, Integer>) SerializationUtils.fromJsonString(permMapCache, Map.class);
        }

        int index = 0;
        int size = 0;

        // One row is created for each new member up front. index advances only when a row is
        // filled, so members skipped for permission leave unused rows at the end.
        int[] rows = model.batchCreateNewEntryRow(entryentity, newmemberlist.size());
        for (Map<String, String> mem : newmemberlist) {
            if ("10".equals(radioval)) {
                String memId = mem.get("id");

                // A member whose value equals NOPERM is skipped unless rootuser is "true"; skips
                // happen only for radio "10".
                if(permMap.get(memId) != null && permMap.get(memId) == PermEnum.NOPERM.getValue() && !Boolean.parseBoolean(getPageCache().get("rootuser"))){//如果这个成员无权限,直接跳过
                    size++;
                    continue;
                }

                model.setValue(mid, mem.get("id"), rows[index]);
                model.setValue(mnum, mem.get("number"), rows[index]);
                // Names built by getMemberList read "number\n\nname"; part [1] keeps only the
                // name. Example: number "A01" and name "Cash" give "A01\n\nCash", which is stored
                // as "Cash".
                model.setValue(mname, mem.get("name").split("\n\n")[1], rows[index]);
            } else {
                model.setValue(mid, mem.get("id"), rows[index]);
                model.setValue(mnum, mem.get("number"), rows[index]);
                // For other types the name text is stored as it is.
                model.setValue(mname, mem.get("name"), rows[index]);
            }
            // index++ is on the last use, so the next member fills the next row.
            model.setValue(filltypevalue, filltypenum, rows[index++]);
        }

        // Deletes the unused rows from the end backwards. Example: five rows created with two
        // skips fill rows[0] to rows[2], then rows[4] and rows[3] are deleted.
        for (int i = 1; i <= size; i++) {//如果结尾有的需要给删除
            model.deleteEntryRow(entryentity, rows[rows.length-i]);
        }
    }

    protected boolean checkExist(Map<String, String> member, DynamicObject dt) {
        // Compares the member's id string with the row's mid value read as a string.
        if (member.get("id").equals(dt.getString(mid))) {
            return true;
        }
        return false;
    }

    /**
     * 成员加入已选列表前的扩展处理
     * @param newmemberlist
     */
    protected void afterBuildDataList(List<Map<String, String>> newmemberlist) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // A radio change rebuilds the tree and range combo and clears the search cache keys,
            // so clearColor and the arrow buttons no longer index the previous tree's matches.
            case choose_redioID:
                refrushMember();
                bindRange();
                this.getPageCache().remove("membername");
                this.getPageCache().remove(ROWLIST);
                this.getPageCache().remove(FOCUS);
                break;
            // Changing the scheme rebuilds the member tree.
            case "cslscheme":
                setMenberTree();
                break;
            default:
        }
    }

    protected void bindRange() {
        ComboEdit rangeEdit = (ComboEdit) this.getControl("memrangdecombo");
        List<ComboItem> items = new ArrayList<>();
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        // When the parent's openViewPlugin is EntryCvtCurrencySettingPlugin, only codes "10" and
        // "110" are offered, flexpanelap3 is hidden, and the same items go into the grid's
        // fill-type combo; for the dimension numbered Currency both range fields are hidden.
        if ("EntryCvtCurrencySettingPlugin".equals(pageCache.get("openViewPlugin"))) {
            items.add(new ComboItem(new LocaleString(
                    ResManager.loadKDString("仅自己", "MultipleMemberF7BasePlugin_11", "epm-eb-budget"
                            , new Object[0])), "10"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_仅非明细成员",
                    "MultipleMemberF7BasePlugin_12",
                    "epm-eb-budget", new Object[0])), "110"));
            rangeEdit.setComboItems(items);
            this.getView().setVisible(false,"flexpanelap3");
            ComboEdit rangeFilltypeEdit = (ComboEdit) this.getControl(filltypevalue);
            rangeFilltypeEdit.setComboItems(items);
            String number=getPageCache().get("mnumber");
            if("Currency".equals(number)){
                this.getView().setVisible(false, filltypevalue, "memrangdecombo");
            }
        } else {
            // Otherwise codes "10" to "70" in steps of ten are always offered, and "90" and "110"
            // only for member selection.
            items.add(new ComboItem(new LocaleString(
                    ResManager.loadKDString("仅自己", "MultipleMemberF7BasePlugin_11", "epm-eb-budget"
                            , new Object[0])), "10"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("直接下级_不含自己",
                    "MultipleMemberF7BasePlugin_13", "epm-eb-budget", new Object[0])), "20"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("直接下级_含自己",
                    "MultipleMemberF7BasePlugin_14", "epm-eb-budget", new Object[0])), "30"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_不含自己",
                    "MultipleMemberF7BasePlugin_15", "epm-eb-budget", new Object[0])), "40"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_含自己",
                    "MultipleMemberF7BasePlugin_16", "epm-eb-budget", new Object[0])), "50"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有平级_不含自己",
                    "MultipleMemberF7BasePlugin_17", "epm-eb-budget", new Object[0])), "60"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有平级_含自己",
                    "MultipleMemberF7BasePlugin_18", "epm-eb-budget", new Object[0])), "70"));
            // 成员才有的
            boolean isMember = "10".equals(this.getModel().getValue("radio"));
            if (isMember) {
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_仅明细成员",
                        "MultipleMemberF7BasePlugin_19", "epm-eb-budget", new Object[0])), "90"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_仅非明细成员",
                        "MultipleMemberF7BasePlugin_12", "epm-eb-budget", new Object[0])), "110"));
            }
            rangeEdit.setComboItems(items);
        }

        // Resets the range to "10", which exists in both item lists.
        this.getModel().setValue("memrangdecombo", "10");
    }

    protected void refrushMember() {
        // Rebuilding the member tree is the only refresh done here.
        setMenberTree();
    }

    /**
     * 设置维度下拉框
     */
    private void setDimensionCombo() {
        ComboEdit dimensioncombo = (ComboEdit) getView().getControl(menberF7View_comID);
        //获取带有编号的list，更新
        List<String[]> dimensionlist = getDimensionComData();
        getPageCache().put("listDimension", SerializationUtils.serializeToBase64(dimensionlist));
        FormUtils.customDynamicEnum(dimensionlist, dimensioncombo);
        //当有维度传过来时，则将下拉列表置灰，并且下拉列表值和传过来的维度一致
        String dvalue = (String) getView().getFormShowParameter().getCustomParam("dimension");
        // A passed "dimension" value, which is a dseq, selects and locks that entry; otherwise an
        // empty combo gets the first dimension's dseq.
        if (!StringUtils.isEmpty(dvalue)) {
            getModel().setValue(menberF7View_comID, dvalue);
            getView().setEnable(false, menberF7View_comID);
            getView().setVisible(false, "tabpageap2", "moveup", "movedowm");
            TabPage tp = (TabPage) this.getControl("tabpageap1");
            tp.setText(new LocaleString(ResManager.loadKDString("已选", "MultipleMemberF7BasePlugin_0",
                    "epm-eb-budget", new Object[0])));
        } else if (getModel().getValue(menberF7View_comID) == null) {
            getModel().setValue(menberF7View_comID, dimensionlist.get(0)[1]);
        }
    }

    /**
     * 从维度表中获取下拉列表
     *
     * @return
     */
    private List<String[]> getDimensionComData() {
        String modelID = getPageCache().get("modelid");
        String selectFields = "name,dseq,membermodel,membertable";
        // Dimensions of the cached model, ordered by dseq; with no rows an empty list is returned.
        QFilter fmodelid = new QFilter("model", "=", Convert.toLong(modelID));
        QFilter[] filters = {fmodelid};
        String orderBys = "dseq";
        DynamicObjectCollection dcs = QueryServiceHelper.query("epm_dimension", selectFields, filters, orderBys);

        if (listDimension == null) {
            listDimension = new ArrayList<>();
        } else {
            listDimension.clear();
        }

        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                String[] dimensionMap = new String[4];
                dimensionMap[0] = task.getString("name");   //名称
                dimensionMap[1] = task.getString("dseq");   //序号
                dimensionMap[2] = task.getString("membermodel");   //基础资料
                dimensionMap[3] = task.getString("membertable");   //成员表表名
                listDimension.add(dimensionMap);
            }
        }
        return listDimension;
    }

    /**
     * 设置树视图
     */
    protected void setMenberTree() {
        // Removes every node before rebuilding, so nodes from the previous source do not remain.
        TreeView mTree = this.getControl(menberF7View_treeID);
        mTree.deleteAllNodes();
        initTree(mTree);
    }

    /**
     * 构建树控件
     *
     * @param tree
     */
    protected void initTree(TreeView tree) {
        String val = (String) getModel().getValue("radio");

        List<Map<String, String>> menberList = null;
        DynamicObjectCollection dcs = null;
        String dimensionId = getPageCache().get("dimension");
        // Radio "10": members of the dimension, optionally narrowed to scenario periods, then
        // filtered by permission.
        if (val.equals("10")) {
            dcs = getPresetMemberDoc(dimensionId);
            // The scenario parameter is a JSON set of scenario ids; a non-empty set keeps only
            // members tied to those scenarios' periods, using checkSPConfig.
            String temp = (String) this.getView().getFormShowParameter().getCustomParam("scenario");
            if (temp != null) {
                Set<Long> scenarios = (Set<Long>) SerializationUtils.fromJsonString(temp, Set.class);
                if (!scenarios.isEmpty()) {
                    this.checkSPConfig(scenarios, dcs);
                }
            }
            Map<Long, List<Long>> relationMap = MemberPermHelper.BuildPCRelation(dcs);

            // The permission map is cached even when it is empty; memberNodeClick then finds no
            // NOPERM entries.
            Map<Long, Integer> permMap = getMembPermInfo(dimensionId);
            getPageCache().put(permMapCacheId, SerializationUtils.toJsonString(permMap));

            // Member rows map parent to parentid and keep storagetype; property values use
            // parentid and propertyid and have no storage type.
            menberList = getMemberList(dcs, "id", "number", "name", "parent", "storagetype", (String) null);
            delNoPermMember(menberList, relationMap, permMap);
        } else if (val.equals("20")) {
            // Removing the cache turns off the check-time permission test for property values.
            getPageCache().remove(permMapCacheId);
            dcs = getCustomMemberDoc(dimensionId);
            menberList = getMemberList(dcs, "id", "number", "name", "parentid", (String) null, "propertyid");
        } else {
            // Any other radio value takes a common list for the member entity.
            menberList = CreateCommonFieldUtil.getMembList(getPageCache().get("membermodel"));
        }

        TreeNode membertree = new TreeNode();
        membertree.setId("0");
        membertree.setText(ResManager.loadKDString("全部成员", "MultipleMemberF7BasePlugin_20",
                "epm-eb-budget", new Object[0]));
        // The tree head is the first member's parentid, or "0" when the list is empty; with ROOTID
        // it becomes the parent id of that member, so the root member shows as a top node.
        String headId = menberList.isEmpty() ? "0" : menberList.get(0).get("parentid");
        if (getView().getFormShowParameter().getCustomParam(ROOTID) != null) {
            long rootId = (long) getView().getFormShowParameter().getCustomParam(ROOTID);
            DynamicObject oo = QueryServiceHelper.queryOne(getPageCache().get("membermodel"), "parent.id",
                    new QFilter[]{new QFilter("id", "=", rootId)});
            if (oo != null) {
                headId = oo.getString("parent.id");
            }
        }
        setEntryNode(membertree, menberList, String.valueOf(headId));

        // For radio "10" a filter parameter prunes the tree to nodes whose ids it contains; if
        // pruning returns null, an empty "all members" root is used.
        List<String> filter = (List<String>) this.getView().getFormShowParameter().getCustomParam("filter");
        if (filter != null && val.equals("10")) {
            membertree = BCMTreeUtils.filterTree(membertree, p -> {
                return filter.contains(p.getId());
            });
        }
        if (membertree == null) {
            membertree = new TreeNode();
            membertree.setId("0");
            membertree.setText(ResManager.loadKDString("全部成员", "MultipleMemberF7BasePlugin_20",
                    "epm-eb-budget", new Object[0]));
        }
        tree.addNode(membertree);

        // Some member entities expand only the root and its direct children; for all others every
        // node is spread open.
        if(DimensionUtil.isExpand2SecondLevel4MultiMemberF7(getPageCache().get("membermodel"))) {
            tree.expand(membertree.getId());
            if(membertree.getChildren() != null)
                membertree.getChildren().forEach(c -> tree.expand(c.getId()));
        }else {
            BCMTreeUtils.spreadAllNode(membertree);
        }

        // Caches the flat list used by the add buttons and the tree used by search and clearColor.
        getPageCache().put(MEMBERLIST, SerializationUtils.toJsonString(menberList));
        getPageCache().put(TREEROOT, SerializationUtils.toJsonString(membertree));
    }

    private void setEntryNode(TreeNode membertree, List<Map<String, String>> menberList, String headId) {
        BCMTreeUtils.setEntryNodeWithBreak(membertree, menberList, headId);
    }

    /**
     * 排除无管理权限的成员，受限模型的用户不做过滤
     *
     * @param menberList 全量的成员列表
     * @param relationMap    成员列表对应父成员的关系
     * @param permMap 权限结果
     */
    protected void delNoPermMember(List<Map<String, String>> menberList, Map<Long, List<Long>> relationMap, Map<Long, Integer> permMap) {
        // A model in the user's limited model list sets rootuser in the page cache and skips
        // filtering; rootuser also turns off the permission checks in memberNodeClick and
        // move2right.
        String modelid = getPageCache().get("modelid");
        Set<Long> modelIds= MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(Long.valueOf(modelid))) {
            getPageCache().put("rootuser","true");
            return;
        }


        // With an empty map, which is what getMembPermInfo returns in this class, no member is
        // removed.
        if(permMap == null || permMap.isEmpty()) {
            return;
        }

        Iterator<Map<String, String>> permIt = menberList.iterator();

        Long membId = null;
        while (permIt.hasNext()) {
            Map<String,String> map=permIt.next();
            membId = Long.valueOf(map.get("id"));
            Integer integer = permMap.get(membId);
            // Entries below zero are removed in place through the iterator; missing ids and values
            // of zero or more stay.
            if(integer != null && integer < 0){//需要过滤掉无权限的成员
                permIt.remove();
            }
        }
    }

    /**
     * Returns a new, empty, mutable map here; initTree caches it and passes it to delNoPermMember.
     */
    public Map<Long, Integer> getMembPermInfo(String dimensionId) {
        Map<Long, Integer> permMap=new HashMap<>();
        return permMap;
    }

    /**
     * 去重：共享成员替换为对应的基础成员
     * @param list
     * @return
     */
    protected List<Map<String, String>> delRepeatDataForCollection(List<Map<String, String>> list) {
        List<Map<String, String>> newlist = new LinkedList<>();
        Set<String> hasMemids = new HashSet<>();
        List<Map<String, String>> menberList = (List<Map<String, String>>) SerializationUtils
                .fromJsonString(getPageCache().get(MEMBERLIST), List.class);///从缓存中获取原来的“成员树”的数据
        for(Map<String, String> map:list){
            // A shared member is replaced by its base member, found by id in the cached
            // MEMBERLIST; if the base member is not in that list, nothing is added for it.
            if (StorageTypeEnum.isShare(map.get("storagetype"))) {
                String baseMemId = String
                        .valueOf(QueryMemberDetailsHelper.getBaseMemberId(Long.valueOf(map.get("id")),
                                getPageCache().get("membermodel")));
                // hasMemids keeps first-seen ids, so a base member reached both directly and
                // through a shared member appears once. Example: shared S whose base is B, plus B
                // itself, give just B.
                if (hasMemids.add(baseMemId)) {
                    for (Map<String, String> m : menberList) {
                        if (m.get("id").equals(baseMemId)) {
                            newlist.add(m);
                            break;
                        }
                    }
                }
            } else {
                if(hasMemids.add(map.get("id"))) {
                    newlist.add(map);
                }
            }
        }
        // Empties the caller's list before returning the new one.
        list.clear();
        return newlist;
    }

    protected List<Map<String, String>> getMemberList(DynamicObjectCollection dcs, String id, String pnumber, String pname, String pparentid, String pstoragetype, String property) {
        List<Map<String, String>> menberList = new ArrayList<>();
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                Map<String, String> memberMap = new HashMap<>();
                // id and parentid come from toString on the raw values; the other fields use
                // getString.
                memberMap.put("id", (task.get(id)).toString());
                memberMap.put("number", task.getString(pnumber));  //编码
                // name holds the number, two newlines, then the name; move2right splits on that
                // separator for radio "10".
                memberMap.put("name", task.getString(pnumber) + "\n\n" + task.getString(pname));  //编码+名称
                memberMap.put("parentid", (task.get(pparentid)).toString());   //父节点
                // A null field name stores null for that key.
                memberMap.put("storagetype", pstoragetype == null ? null : (task.getString(pstoragetype)));
                memberMap.put("propertyid", property == null ? null : (task.getString(property)));
                menberList.add(memberMap);
            }
        }

        return menberList;
    }

    /**
     * 设置成员树
     *
     * @return
     */
    protected DynamicObjectCollection getPresetMemberDoc(String dimensionid) {
        String entityName = getPageCache().get("membermodel");
        String selectFields = "id,name,number,parent,storagetype,longnumber";
        if ("epm_entitymembertree".equals(entityName)) {
            // Entity member trees also fetch level, dseq and isleaf.
            selectFields = selectFields.concat(",level,dseq,isleaf");
        }
        QFilter filter1 = new QFilter("dimension", "=", dimensionid);
        // Disabled members are left out.
        filter1.and("status", "!=", OrgStoreStatusEnum.DISABLE.getValue());
        Object isExchangeRate = getView().getFormShowParameter().getCustomParam("isExchangeRate");
        // With ROOTID, the filter adds members whose longnumber starts with the root's longnumber
        // followed by "!", and the root id is OR-ed in. Example: root longnumber "A!B" matches
        // "A!B!C".
        if (getView().getFormShowParameter().getCustomParam(ROOTID) != null) {//有根节点Id时，按longnumber取其下级，并包含根节点
            long rootId = (long) getView().getFormShowParameter().getCustomParam(ROOTID);
            DynamicObject oo = QueryServiceHelper.queryOne(entityName, "longnumber",
                    new QFilter[]{new QFilter("id", "=", rootId)});
            if (oo != null) {
                String longnumber = oo.getString("longnumber");
                filter1.and(new QFilter("longnumber", "like", longnumber + "!%"));
                filter1.or(new QFilter("id", "=", Long.valueOf(rootId)));
            }
        }
        // Without the isExchangeRate parameter, the exchange-rate helper adjusts the filter for
        // this entity.
        if (isExchangeRate == null) {
            ExchageRateServiceHelper.delExchangeRatePlanFilter(filter1, entityName);
        }
        //过滤 FY 和Period 的成员
        filterFyAndPeriod(filter1, entityName);
        // For audit trial members under an EPM app, four fixed numbers are excluded.
        if ("epm_audittrialmembertree".equals(entityName)) {
            if (AppUtil.isEpmAppId(ModelUtil.queryApp(getView()).getAppnum())) {
                filter1.and(new QFilter("number", "not in", Arrays.asList("ADJE", "CWP", "ManualJournal", "AutoJournal")));
            }
        }

        // A serialized customFilter parameter is AND-ed in.
        QFilter customFilter = getCustomFilter();
        if (customFilter != null) {
            filter1.and(customFilter);
        }

        QFilter[] filters = {filter1};
        String orderBys = getPresetMemberOrder();
        if ("epm_entitymembertree".equals(entityName)) {
            // 该应用下实体列表不展示抵销实体
            if (AppUtil.isEpmAppId(getView().getFormShowParameter().getAppId())) {
                selectFields = selectFields + ",isoffsetentry";
                DynamicObjectCollection query = QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
                query.removeIf(dy -> dy.getBoolean("isoffsetentry"));
                return query;
            }
            // 有年度和期间参数时，按版本处理实体树
            DynamicObjectCollection orgs = QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
            Map<String, Object> customData = (Map<String, Object>) getFormCustomParam("customData");
            // Otherwise, when customData has both yearNum and periodId, the org list is filtered
            // by version for that year and period.
            if (null != customData && null != customData.get("yearNum") && null != customData.get("periodId")) {
                EntityVersioningUtil.filterVersionOrgTree(orgs, getModelId(), customData.get("yearNum").toString(), customData.get("periodId"));
            }
            return orgs;
        } else {
            return QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
        }
    }

    protected QFilter getCustomFilter() {
        // Rebuilds a QFilter from the serialized parameter; returns null when the parameter is
        // absent.
        String str = (String) getView().getFormShowParameter().getCustomParam("customFilter");
        if (str != null) {
            return QFilter.fromSerializedString(str);
        }
        return null;
    }

    /**
     * 获取排序信息
     *
     * @return
     */
    protected String getPresetMemberOrder() {
        // Query order for preset members: level, then dseq.
        return "level,dseq";
    }

    /**
     * Year trees exclude LastYear and CurrentYear, and period trees exclude CurrentPeriod and
     * LastPeriod; other entities are left unchanged.
     */
    protected void filterFyAndPeriod(QFilter filter, String membermodel) {
        // 对于年和期间 需要过滤 上年和本年、上期和本期
        if ("epm_yearmembertree".equals(membermodel)) {
            filter.and(new QFilter("number", "not in", new String[]{"LastYear", "CurrentYear"}));
        }
        if ("epm_periodmembertree".equals(membermodel)) {
            filter.and(new QFilter("number", "not in", new String[]{"CurrentPeriod", "LastPeriod"}));
        }
    }

    private void checkSPConfig(Set<Long> scenarios, DynamicObjectCollection memberColls) {
        QFilter filter2 = new QFilter("id", "in", scenarios.toArray());
        // Loads the sceneperiod entries of the given scenario members and collects their period
        // ids.
        DynamicObject[] col = BusinessDataServiceHelper.load("epm_scenemembertree", "sceneperiod", new QFilter[]{filter2});
        List<Long> ids = new ArrayList<>();
        for (DynamicObject dot : col) {
            DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
            sceneperiod.forEach(p -> {
                ids.add(p.getDynamicObject("fbasedataid").getLong("id"));
            });
        }
        QFilter filter3 = new QFilter("id", "in", ids.toArray());
        // Reads the longnumbers of those periods.
        DynamicObjectCollection realcol = QueryServiceHelper.query("epm_periodmembertree", "id, longnumber", new QFilter[]{filter3});
        // A member stays when some period has its id, or has a longnumber that contains the
        // member's longnumber as a substring; otherwise it is removed, and with no periods every
        // member is removed. Example: period longnumber "P!P1" keeps a member whose longnumber is
        // "P".
        memberColls.removeIf(meb -> {
            for (DynamicObject real : realcol) {
                if (real.getLong("id") != meb.getLong("id")) {
                    boolean condition = !real.getString("longnumber").contains(meb.getString("longnumber"));
                    if (condition) {
                        continue;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * 设置成员树
     *
     * @return
     */
    protected DynamicObjectCollection getCustomMemberDoc(String dimensionid) {
        // Two queries: the property ids defined for the dimension, then the values of those
        // properties with id, number, name, parentid and propertyid.
        DynamicObjectCollection dcs = getDefinedPropertyByDimensionId(dimensionid);
        List<Long> ids = new LinkedList<>();
        for (DynamicObject dd : dcs) {
            ids.add(dd.getLong("id"));
        }
        return getDefinedPropertyValueByIds(ids.toArray());
    }

    private DynamicObjectCollection getDefinedPropertyByDimensionId(String dimensionid) {
        String selectFields = "id";
        QFilter fmodelid = new QFilter("dimension", "=", dimensionid);
        QFilter[] filters = {fmodelid};
        return QueryServiceHelper.query("eb_definedproperty", selectFields, filters);
    }

    private DynamicObjectCollection getDefinedPropertyValueByIds(Object[] ids) {
        String selectFields = "id,number,name,parentid,propertyid";
        QFilter fmodelid = new QFilter("propertyid", "in", ids);
        QFilter[] filters = {fmodelid};
        // Values are matched by propertyid against the ids collected from eb_definedproperty.
        return QueryServiceHelper.query(propertyvalueEntityId, selectFields, filters);
    }
}
