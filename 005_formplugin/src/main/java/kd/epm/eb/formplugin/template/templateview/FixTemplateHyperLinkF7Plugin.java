/*
 * Provides a selection dialog for picking one template, with a catalog tree on the left and a
 * template list beside it. Showing the form builds the tree, filters the list and preloads any
 * preselected template. Clicking a tree node, toggling "treecheckbox" or searching the list each
 * rebuild the list filter. Clicking list rows stores the picked templates as JSON in the page
 * cache under TEMPLATE_SELECTED, mapping each id to an [id, number, name] list, and the
 * selected-items control is redrawn from it. OK returns one cached entry to the parent form and
 * closes.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.TemplateStatus;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.memberf7.newf7.F7CommonUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

/**
 * Listens to list row clicks, removals from the selected-items list and Enter in the "searchap"
 * search box. The catalog tree search box uses a separate anonymous listener.
 */
public class FixTemplateHyperLinkF7Plugin extends AbstractListPlugin
        implements ListRowClickListener, F7SelectedListRemoveListener, SelectRowsEventListener, SearchEnterListener {
    private final static String LEFT_TREE = "lefttree";
    private final static String LEFT_TREE_SEARCH = "treesearch";
    private final static String LEFT_TREE_TREE_UP = "treeup";
    private final static String LEFT_TREE_TREE_DOWN = "treedown";
    private final static String BILLLISTAP = "billlistap";
    private final static String F7SELECTEDLISTAP = "f7selectedlistap";
    /**
     * Page-cache key for the JSON map of picked templates. It is written by cacheSelectMember and
     * read by getSelectedIdsFromCache.
     */
    private final static String TEMPLATE_SELECTED = "templateSelected";
    private final static String SEARCHAP = "searchap";
    private final static String BTN_OK = "btn_ok";

    /**
     * Wires the template list, the selected-items list and the list search box, each only if its
     * control exists. The list also gets its first filter here.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList viewList = this.getControl(BILLLISTAP);
        if (viewList != null) {
            viewList.addListRowClickListener(this);
            // Double clicks go to this same listener, so they act like single clicks on the
            // selection.
            viewList.addListRowDoubleClickListener(this);
            viewList.setFilter(getBillListQfilter());
        }
        F7SelectedList selectedList = this.getControl(F7SELECTEDLISTAP);
        if (selectedList != null) {
            selectedList.addF7SelectedListRemoveListener(this);
            // Remove and remove-all both call RemoveClick, which clears the whole selection.
            selectedList.addF7SelectedListRemoveAllListener(this);
        }

        Search searchap = this.getControl(SEARCHAP);
        if (searchap != null) {
            searchap.addEnterListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(LEFT_TREE_TREE_UP, LEFT_TREE_TREE_DOWN, BTN_OK);
        // 搜索
        Search search = (Search) getControl(LEFT_TREE_SEARCH);
        // Enter in the catalog tree search box searches tree nodes, not templates.
        search.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent event) {
                // Null or empty input only shows a tip, and no search runs.
                if (event.getText() == null || "".equals(event.getText())) {
                    getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键",
                            "BgTemplateListPlugin_0", "epm-eb-formplugin"));
                    return;
                }
                // The text is lowercased and trimmed before TreeSearchUtil searches the tree. The
                // up and down buttons in click step through its results.
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam(LEFT_TREE));
            }
        });

        TreeView tview = this.getControl(LEFT_TREE);
        // Picking a catalog node rebuilds the list filter, because getBillListQfilter reads the
        // focused node.
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                refrushBillList();
            }
        });
    }

    /**
     * Reapplies the full filter and clears the list selection. The cached selection and the
     * selected-items control are left as they are.
     */
    protected void refrushBillList() {
        BillList billList = this.getView().getControl(BILLLISTAP);

        billList.setFilter(getBillListQfilter());
        billList.setClearSelection(true);
        billList.refresh();
    }

    /**
     * Builds a filter from the list search box text through F7CommonUtils. It returns null only if
     * the search control is absent. With empty text it returns whatever QFBuilder produces with no
     * conditions.
     */
    private QFilter getSearchQfilter() {
        Search search = this.getControl(SEARCHAP);
        if (search != null) {
            QFBuilder cusBuilder = new QFBuilder();
            String searchText = search.getSearchKey();
            if (StringUtils.isNotEmpty(searchText)) {
                QFilter searchFilter = F7CommonUtils.getSearchFilter(searchText);
                if (searchFilter != null) {
                    cusBuilder.add(searchFilter);
                }
            }
            return cusBuilder.toFilter();
        }
        return null;
    }

    /**
     * Combines the list conditions: the current model; templates that are published with type "4",
     * or any template with type "1"; the focused catalog; the list search text; exclusion of the
     * caller's own template; and a matching business model.
     */
    private QFilter getBillListQfilter() {
        // 模型
        QFilter qFilter = new QFilter("model", "=", getModelId());

        // 发布态、已发布
        QFilter and = new QFilter("templatestatus", "=", TemplateStatus.PUBLISH.getValue())
                .and(new QFilter("templatetype", "=", "4"));
        QFilter qFilter2 = new QFilter("templatetype", "=", "1");
        qFilter.and(and.or(qFilter2));

        // 目录
        String focusnodeid = ((TreeView) this.getControl(LEFT_TREE)).getTreeState().getFocusNodeId();
        // With no focused node, templates from every catalog in the model are listed.
        if (focusnodeid != null) {
            // 是否需要包括当前选择目录的子目录
            boolean isallchild = Boolean.parseBoolean(this.getModel().getValue("treecheckbox").toString());
            // 查找条件
            QFilter qFilter1 = new QFilter("templatecatalog", "=", Convert.toLong(focusnodeid));
            // 当前选择的目录需要包括所有的子目录
            if (isallchild) {
                // Reads the tree model that refrushTree stored with cache2page, so the tree must
                // be built before this branch runs.
                TreeModel treemodel = TreeModel.toTreeModel(getPageCache());

                // The ids gathered under the focused node replace the single-catalog condition
                // with an "in" condition.
                List<Long> childrenids = treemodel.seekChildrenByGivenNodeIds(Long.parseLong(focusnodeid), true);
                qFilter1 = new QFilter("templatecatalog", "in", childrenids);
            }
            qFilter = qFilter.and(qFilter1);
        }

        QFilter searchQfilter = getSearchQfilter();
        if (searchQfilter != null) {
            qFilter.and(searchQfilter);
        }
        //清除自己
        Object templateNumber = this.getView().getFormShowParameter().getCustomParam("templateNumber");
        if (templateNumber != null) {
            qFilter.and("number", "!=", templateNumber);
        }
        //业务模型必须要和父业务模型一致
        Object businessModelId = this.getView().getFormShowParameter().getCustomParam("businessModel");
        if (businessModelId != null) {
            qFilter.and(new QFilter("dataset.businessmodel.id", "=", businessModelId));
        }

        return qFilter;
    }

    /**
     * The order matters: the tree is built and a node focused, then the list is filtered by that
     * node, then the preselected template is loaded into the selection.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化左侧树
        refrushTree(null);

        // 初始化模版列表
        refrushBillList();

        // 初始化选中模版
        initData();
    }

    /**
     * 初始化选中的数据
     *
     */
    private void initData() {
        // "selectId" from the caller names a template to show as already selected. If that record
        // does not load, nothing is preselected.
        Object selectId = this.getView().getFormShowParameter().getCustomParam("selectId");
        if (selectId != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectId,
                    "eb_templateentity");
            if (dynamicObject != null) {
                // 缓存默认选择的成员
                Map<String, List<String>> selectedIds = new LinkedHashMap<>(1);
                selectedIds.put(dynamicObject.getString("id"), Arrays
                        .asList(dynamicObject.getString("id"), dynamicObject.getString("number"), dynamicObject.getString("name")));
                cacheSelectMember(getPageCache(), selectedIds);

                //刷新已选列表
                updateSelected();
            }
        }
    }

    /**
     * 刷新左侧树
     */
    private TreeModel refrushTree(TreeNode selecttreeNode) {
        // Builds the catalog tree for the current model. It returns null without touching the view
        // when the builder finds no root.
        TreeView treeview = this.getControl(LEFT_TREE);

        Long modelID = getModelId();
        TemplateCataLogTree root = TemplateCataLogTreeBuilder.getTemplateCataTree(modelID, this.getClass().getName());
        if (root == null) {
            return null;
        }
        TreeModel treeModel = new TreeModel((ITreeNode) root);

        TreeNode treeNode = treeModel.buildEntryTree(treeview);
        // The serialized tree node goes into the page cache under "treeCacheName". The tree model
        // itself is cached by cache2page below.
        getPageCache().put("treeCacheName", SerializationUtils.toJsonString(treeNode));

        // 如果树上面有搜索,则一定需要清空已经搜索过的数据
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam());
        treeModel.cache2page(getPageCache());
        // With no node given, the root catalog is focused, so the first list shows the root
        // catalog's templates.
        if (selecttreeNode == null) {
            treeview.focusNode(new TreeNode(null, String.valueOf(root.getId()), null));
        } else {
            treeview.focusNode(selecttreeNode);
        }

        return treeModel;
    }

    /**
     * Handles the tree search up and down buttons and the OK button.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (LEFT_TREE_TREE_UP.equals(key) || LEFT_TREE_TREE_DOWN.equals(key)) {
            String nodeId = ((TreeView) getControl(LEFT_TREE)).getTreeState().getFocusNodeId();
            // Stepping through search results needs a focused catalog node first.
            if (kd.bos.util.StringUtils.isEmpty(nodeId)) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择一条模板分类。", "BgTemplateListPlugin_1", "epm-eb-formplugin"));
                return;
            }
            // The key is lowercased before matching. The constants are already lowercase, so they
            // still match.
            switch (key.toLowerCase(Locale.getDefault())) {
                case LEFT_TREE_TREE_UP:
                    // 获取上一个搜索结果
                    TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                            new TreeSearchUtil.TreeSearchParam(LEFT_TREE, TreeSearchUtil.SearchBtnStatus.LEFT));
                    break;
                case LEFT_TREE_TREE_DOWN:
                    // 获取下一个搜索结果
                    TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                            new TreeSearchUtil.TreeSearchParam(LEFT_TREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                    break;
                default:
                    break;
            }
        } else if (BTN_OK.equals(key)) {
            // Nothing cached means nothing was picked, so only a tip is shown.
            Map<String, List<String>> selectData = getSelectedIdsFromCache(getPageCache());
            if (selectData.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择数据。", "OrganizationViewEditPlugin_53", "epm-eb-formplugin"));
                return;
            }
            // Only the first cached entry is used: its [id, number, name] list goes back to the
            // parent, then the form closes and the method returns.
            for (Map.Entry<String, List<String>> next : selectData.entrySet()) {
                // 关闭前将数据返回
                this.getView().returnDataToParent(next.getValue());
                this.getView().close();
                return;
            }
        }
    }

    /**
     * Reads the "model" parameter from the caller. It gives 0 when the parameter is absent, which
     * then filters the list and tree by model id 0.
     */
    public Long getModelId() {
        Long modelId = 0L;
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        if (model != null) {
            modelId = IDUtils.toLong(model);
        }

        return modelId;
    }

    /**
     * Clears the whole cached selection, whichever item was removed. The selected-items control is
     * not redrawn here.
     */
    @Override
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        cacheSelectMember(getPageCache(), null);
    }

    /**
     * Rebuilds the selection from the rows now selected in the list and redraws the selected-items
     * control.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        Map<String, List<String>> selectedIds = getSelectedIdsFromCache(getPageCache());
        // Clearing first makes the cache hold exactly the current list selection. For example,
        // clicking row B after row A leaves only B, unless both rows are still selected.
        selectedIds.clear();
        if (evt.getSource() instanceof BillList) {
            BillList billList = (BillList) evt.getSource();
            if (billList != null) {
                // 清除取消选择的
                Set<String> removeIds = new HashSet<>(selectedIds.size());
                for (Map.Entry<String, List<String>> entry : selectedIds.entrySet()) {
                    if ("A".equals(entry.getValue().get(4))) {
                        removeIds.add(entry.getKey());
                    }
                }

                for (String removeId : removeIds) {
                    selectedIds.remove(removeId);
                }
                // Rows come in list order and are keyed by primary key, so a row selected twice
                // appears once.
                selectedIds.putAll(getSelectRows(evt.getListSelectedRowCollection()));
            }
        }
        cacheSelectMember(getPageCache(), selectedIds);
        this.updateSelected();
    }

    /**
     * Redraws the selected-items control from the cache, replacing all of its items.
     */
    private void updateSelected() {
        F7SelectedList selectedF7 = this.getControl(F7SELECTEDLISTAP);
        //添加模版到选中控件，参数：模版id，显示文本
        Map<String, List<String>> selectedMembers = getSelectedIdsFromCache(getPageCache());
        List<ValueTextItem> valueTextItems = new ArrayList<>(selectedMembers.size());

        for (List<String> member : selectedMembers.values()) {
            // Each item's value is the id and its text is "name(number)". For example, id 100,
            // number T01 and name Sales show as "Sales(T01)".
            valueTextItems.add(new ValueTextItem(member.get(0), member.get(2) + "(" + member.get(1) + ")"));
        }

        selectedF7.removeAllItems();
        selectedF7.addItems(valueTextItems);
        getView().updateView(F7SELECTEDLISTAP);
    }

    /**
     * A null or empty map removes the key, so readers then get an empty map rather than stale
     * data.
     */
    private void cacheSelectMember(IPageCache pageCache, Map<String, List<String>> selectedIds) {
        if (selectedIds == null || selectedIds.isEmpty()) {
            pageCache.remove(TEMPLATE_SELECTED);
            return;
        }
        pageCache.put(TEMPLATE_SELECTED, JSON.toJSONString(selectedIds));
    }

    /**
     * Returns a fresh mutable map on each call, so callers may change it freely. Changes last only
     * after cacheSelectMember writes them back.
     */
    private Map<String, List<String>> getSelectedIdsFromCache(IPageCache pageCache) {
        String cacheStr = pageCache.get(TEMPLATE_SELECTED);
        if (kd.bos.util.StringUtils.isNotEmpty(cacheStr)) {
            // Parsing into LinkedHashMap keeps the stored order, so the OK button and the display
            // follow the order in which entries were cached.
            return JSON.parseObject(cacheStr, LinkedHashMap.class);
        }
        return new LinkedHashMap<>();
    }

    /**
     * Converts list rows into the cached layout. For null or empty input it returns an immutable
     * empty map, which callers only read or putAll from.
     */
    private Map<String, List<String>> getSelectRows(ListSelectedRowCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> selectedIds = Maps.newLinkedHashMapWithExpectedSize(rows.size());
        for (ListSelectedRow row : rows) {
            // The primary key becomes a string, so it matches the string keys read back from JSON.
            String pk = IDUtils.toString(row.getPrimaryKeyValue());
            String number = row.getNumber();
            String name = row.getName();
            selectedIds.put(pk, Arrays.asList(pk, number, name));
        }
        return selectedIds;
    }

    /**
     * Enter in the "searchap" box refilters the template list, and getSearchQfilter picks up the
     * new text.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        this.refrushBillList();
    }

    /**
     * Toggling "treecheckbox" switches between the focused catalog and its whole subtree, so the
     * list is refiltered.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "treecheckbox":
                this.refrushBillList();
                break;
            default:
                break;
        }
    }
}
