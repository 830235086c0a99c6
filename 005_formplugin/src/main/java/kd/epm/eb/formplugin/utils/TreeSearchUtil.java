/*
 * Searches a tree that is cached as a string in the page cache for nodes whose text, or optionally
 * whose data number, contains a search string, then focuses and expands each match in a TreeView.
 * searchMember parses the cached tree, collects the matches in depth-first preorder, selects the
 * first one and stores the serialized match list and a focus index under page-cache keys taken
 * from TreeSearchParam. getLeftOrRight reads those same keys to step to the previous or next
 * match, so searchMember must run first with an equal param. selectNode resets the colour of the
 * node selected before, records the new one and expands its ancestors. The other public helpers
 * walk a tree into an id map, a preorder list or a breadth-first queue, or uncheck every node.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.tree.Recorder;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 树查询工具包
 */
public class TreeSearchUtil {
    /**
     * Written to only when getTreeNode cannot decompress the cached tree.
     */
    public static final Log log = LogFactory.getLog(TreeSearchUtil.class);

    public final static String SEARCHCONTROL = "searchap";
    public final static String SEARCH_BEFORE = "searchbefore";
    public final static String SEARCH_NEXT = "searchnext";
    /**
     * Caps how many ancestors expand walks up; ancestors more than this many steps above the start
     * are left collapsed.
     */
    public final static int MAX_lEVEL = 20;
    public final static String TREE_KEY = "treeviewap"; // 树控件ID
    public static final String FOCUS = "focus";
    /**
     * Default page-cache keys; the suffix constructors append to them so several trees on one page
     * keep separate search state.
     */
    public static final String RESULT_LIST = "resultList";
    public static final String TREE_CACHE_NAME = "treeCacheName";
    public static final String OLD_NODE_CACHE_NAME = "oldNodeCacheName";
    // 为 true 时选中节点不刷新树节点
    public static boolean CONTROL_SET_ORG_FLAG = false;

    /**
     * Bundles the tree control key and the page-cache keys one search uses; searchMember,
     * getLeftOrRight and clearSearchPageCache must get equal values to find the same entries.
     */
    public static class TreeSearchParam {

        private String treeKey;

        private String treeCacheName;

        private String resultList;

        private String focus;

        private String oldNodeCacheName;

        /**
         * When true, searchMember drops the root from the matches; the root can only be at index
         * 0, because seekChildrenIf adds it before any child.
         */
        private boolean skipRoot;

        /**
         * Picks the step direction in getLeftOrRight; constructors without a status keep LEFT.
         */
        private SearchBtnStatus status = SearchBtnStatus.LEFT;

        public TreeSearchParam() {
            this(TREE_KEY, TREE_CACHE_NAME, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME);
        }

        @Deprecated
        public TreeSearchParam(String treeKey) {
            this(treeKey, TREE_CACHE_NAME, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME);
        }

        public TreeSearchParam(String treeKey, String treeCacheName) {
            this(treeKey, treeCacheName, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME);
        }

        public TreeSearchParam(String treeKey, SearchBtnStatus status) {
            this(treeKey, TREE_CACHE_NAME, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME, status);
        }

        /**
         * Suffix "2" gives keys "resultList2", "focus2" and "oldNodeCacheName2"; the tree cache
         * name is passed through unchanged.
         */
        public TreeSearchParam(String treeKey, String treeCacheName, String suffix) {
            this(treeKey, treeCacheName, RESULT_LIST + suffix, FOCUS + suffix, OLD_NODE_CACHE_NAME + suffix);
        }

        public TreeSearchParam(String treeKey, String treeCacheName, String suffix, SearchBtnStatus status) {
            this(treeKey, treeCacheName, RESULT_LIST + suffix, FOCUS + suffix, OLD_NODE_CACHE_NAME + suffix, status);
        }

        @Deprecated
        public TreeSearchParam(String treeKey, String treeCacheName, SearchBtnStatus status) {
            this(treeKey, treeCacheName, RESULT_LIST, FOCUS, OLD_NODE_CACHE_NAME, status);
        }

        @Deprecated
        public TreeSearchParam(String treeKey, String treeCacheName, String resultList, String focus, String oldNodeCacheName) {
            this.treeKey = treeKey;
            this.treeCacheName = treeCacheName;
            this.resultList = resultList;
            this.focus = focus;
            this.oldNodeCacheName = oldNodeCacheName;
        }

        @Deprecated
        public TreeSearchParam(String treeKey, String treeCacheName, String resultList, String focus, String oldNodeCacheName, SearchBtnStatus status) {
            this(treeKey, treeCacheName, resultList, focus, oldNodeCacheName);
            this.status = status;
        }

        public String getTreeKey() {
            return treeKey;
        }

        public SearchBtnStatus getStatus() {
            return status;
        }

        public String getTreeCacheName() {
            return treeCacheName;
        }

        public String getResultList() {
            return resultList;
        }

        public String getFocus() {
            return focus;
        }

        public boolean isSkipRoot() {
            return skipRoot;
        }

        public void setSkipRoot(boolean skipRoot) {
            this.skipRoot = skipRoot;
        }

        public String getOldNodeCacheName() {
            return oldNodeCacheName;
        }
    }

    public enum SearchBtnStatus {
        LEFT, RIGHT
    }

    /**
     * expand
     *
     * @param parentid parentID
     * @param treeView treeView
     * @param root     root
     */
    public static void expand(String parentid, TreeView treeView, TreeNode root) {
        // Null root, null view or empty id leaves the tree untouched.
        if (root == null || treeView == null || StringUtils.isEmpty(parentid)) {
            return;
        }
        // Indexes the whole tree by id so each ancestor step is one lookup; with duplicate ids the
        // node visited last in preorder wins.
        Map<String, TreeNode> outRefMap = new HashMap<>(16);
        getNode2Map(root, outRefMap);
        // For root>A>B>C, expand(B's id) expands B, then A, then stops at the root id, so the root
        // is expanded only when it is the start id itself.
        for (int i = 0; i < MAX_lEVEL; i++) {
            TreeNode treeNode = outRefMap.get(parentid);
            if (null == treeNode) {
                break;
            }
            treeView.expand(treeNode.getId());
            parentid = treeNode.getParentid();
            if (StringUtils.isEmpty(parentid) || parentid.equals(root.getId())) {
                break;
            }
        }
    }

    /**
     * searchMember
     *
     * @param text     searchText
     * @param pageCache pageCache
     * @param param     param
     */
    public static void searchMember(String text, IFormView view, IPageCache pageCache, TreeSearchParam param) {
        searchMember(text, view, pageCache, param, false);
    }

    /**
     * @param text          搜索文本
     * @param view          IFormView
     * @param pageCache     页面缓存
     * @param param         搜索参数
     * @param isQueryNumber    是否查询编码
     */
    public static void searchMember(String text, IFormView view, IPageCache pageCache, TreeSearchParam param, boolean isQueryNumber) {
        // Empty text clears only the match list; focus and the old-node entry stay as they were.
        if (null == text || "".equals(text)) {
            pageCache.put(param.getResultList(), null);
            view.showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "TreeSearchUtil_0", "epm-eb-formplugin"));
            return;
        }
        // Without a cached tree there is nothing to search, so only a tip is shown.
        String treeCache = pageCache.get(param.getTreeCacheName());
        if (null == treeCache) {
            view.showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeSearchUtil_1", "epm-eb-formplugin"));
            return;
        }
        // An empty cached string yields a null root, which seekChildrenIf turns into an empty list
        // and so the no-match branch.
        TreeNode root = getTreeNode(treeCache);
        // The preorder of this list is the order the left and right buttons step through.
        List<TreeNode> nodes = seekChildrenIf(root, p -> isMatch(p, text, isQueryNumber));
        if (!nodes.isEmpty() && param.isSkipRoot() && nodes.get(0).equals(root)) {
            nodes.remove(0);
        }
        if (!nodes.isEmpty()) {
            // The first match is selected, matching the focus index "0" stored just below.
            selectNode(nodes.get(0), getControl(view, param.getTreeKey()), root, pageCache, param.getOldNodeCacheName());
            // The whole match list is cached so stepping never rescans the tree.
            pageCache.put(param.getResultList(), SerializationUtils.serializeToBase64(nodes));
            pageCache.put(param.getFocus(), "0");
        } else {
            // With no match, the node selected by the previous search is reset to an empty colour
            // in the view, and all search keys are cleared so a later step reports that nothing
            // was found.
            String oldnode = pageCache.get(param.getOldNodeCacheName());
            TreeNode old = oldnode == null ? null : (TreeNode) SerializationUtils.deSerializeFromBase64(oldnode);
            if(old != null) {
            	old.setColor("");
            	((TreeView) view.getControl(param.getTreeKey())).updateNode(old);
            }
            clearSearchPageCache(pageCache, param);
            view.showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeSearchUtil_1", "epm-eb-formplugin"));
        }
    }

    /**
     * Case-insensitive substring test: text "sal" matches a node titled "Sales Dept"; the number
     * is tried only when the text fails and isQueryNumber is set.
     */
    private static boolean isMatch(TreeNode node, String text, boolean isQueryNumber) {
        if (node == null) {
        	return false;
        }
        // 搜索文本为空时全部匹配
        if (StringUtils.isEmpty(text)) {
            return true;
        }
        boolean isMatch = node.getText().toLowerCase().contains(text.toLowerCase());
        if (!isMatch && isQueryNumber) {
            String number = getNumber(node);
            isMatch = number != null && number.toLowerCase().contains(text.toLowerCase());
        }
        return isMatch;
    }

    /**
     * Reads the "number" entry of a Map payload; any other payload, or a non-String value, gives
     * null and so never matches.
     */
    private static String getNumber(TreeNode node) {
        if (node.getData() instanceof Map) {
            Object obj = ((Map<?,?>) node.getData()).get("number");
            if (obj instanceof String) {
                return (String) obj;
            }
        }
        return null;
    }

    /**
     * Clears the match list, focus and last selected node; the cached tree itself is kept.
     */
    public static void clearSearchPageCache(IPageCache cache, TreeSearchParam param) {
        cache.put(param.getResultList(), null);
        cache.put(param.getFocus(), null);
        cache.put(param.getOldNodeCacheName(), null);
    }

    /**
     * 树中选中指定的节点
     *
     * @param fnode 节点
     * @param tree 树
     */
    private static void selectNode(TreeNode fnode, TreeView tree, TreeNode root, IPageCache pageCache, String oldNodeCacheName) {
        // The previous node is a deserialized copy from the cache, not the live tree node, so its
        // colour is rebuilt from its data "color" entry or set to empty.
        String oldnode = pageCache.get(oldNodeCacheName);
        TreeNode old = oldnode == null ? null : (TreeNode) SerializationUtils.deSerializeFromBase64(oldnode);
        if (null != old) {
            // 还原旧节点的背景色
            Object data = old.getData();
            if (data instanceof Map && ((Map<?, ?>) data).get("color") != null) {
                Object o = ((Map<?, ?>) data).get("color");
                if (o != null) {
                    old.setColor(o.toString());
                }
            } else {
                // 其他情况直接置空
                old.setColor("");
            }
            // With the flag set, neither node is redrawn, but focusing, expanding and recording
            // the new node still happen.
            if (!CONTROL_SET_ORG_FLAG) {
            	tree.updateNode(old);
            }
        }
        if (!CONTROL_SET_ORG_FLAG) {
        	tree.updateNode(fnode);
        }
        // Saved so the next selection, or a failed search, can reset this node.
        pageCache.put(oldNodeCacheName, SerializationUtils.serializeToBase64(fnode));
        tree.focusNode(fnode);
        // Expansion starts from the parent so that the focused node itself becomes visible.
        expand(fnode.getParentid(), tree, root);
    }

    /**
     * 功能:点击向左向右 功能方法
     *
     * @param pageCache 页面缓存
     * @param view      IFormView
     * @param param     搜索参数
     */
    public static void getLeftOrRight(IPageCache pageCache, IFormView view, TreeSearchParam param) {
        // No list means no search has run yet or the last one was cleared.
        String rowcache = pageCache.get(param.getResultList());
        if (rowcache == null) {
            view.showTipNotification(ResManager.loadKDString("未找到匹配项。", "TreeSearchUtil_4", "epm-eb-formplugin"));
            return;
        }
        List<TreeNode> rowList = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(rowcache);
        // searchMember writes the focus index together with the list, so a present list implies a
        // parsable index.
        int rowCount = Integer.parseInt(pageCache.get(param.getFocus()));
        // With 3 matches and focus 1, RIGHT moves to 2; a second RIGHT finds 2 equal to size-1,
        // shows the last-item tip and leaves the focus unchanged.
        if (SearchBtnStatus.LEFT == param.getStatus()) {
            if (0 == rowCount) {
                view.showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "TreeSearchUtil_2", "epm-eb-formplugin"));
                return;
            }
            rowCount--;
        } else if (SearchBtnStatus.RIGHT == param.getStatus()) {
            if (rowList.size() - 1 == rowCount) {
                view.showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "TreeSearchUtil_3", "epm-eb-formplugin"));
                return;
            }
            rowCount++;
        } else {
            return;
        }
        pageCache.put(param.getFocus(), String.valueOf(rowCount));
        TreeNode focusNode = rowList.get(rowCount);
        // The root is parsed again from the tree cache only so expand can resolve ancestors by id.
        TreeNode root = getTreeNode(pageCache.get(param.getTreeCacheName()));
        selectNode(focusNode, getControl(view, param.getTreeKey()), root, pageCache, param.getOldNodeCacheName());
    }

    /**
     * The cached value may be Base64 of gzip-compressed JSON or plain JSON; if decompression
     * throws, the original string is parsed as JSON instead.
     */
    private static TreeNode getTreeNode(String treeNodeCache) {
        if (StringUtils.isEmpty(treeNodeCache)) {
            return null;
        }
        try {
            treeNodeCache = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(treeNodeCache));
        } catch (Exception ex) {
            // 解压失败时按原字符串解析
            log.warn("gzip-uncompress-error");
        }
        return SerializationUtils.fromJsonString(treeNodeCache, TreeNode.class);
    }

    private static TreeView getControl(IFormView view, String treeKey) {
       return view.getControl(treeKey);
    }

    /**
     * seek kids
     *
     * @param root   root
     * @param p      filter
     * @return List<TreeNode>
     */
    public static List<TreeNode> seekChildrenIf(TreeNode root, Predicate<TreeNode> p) {
        // A null root gives an empty, modifiable list, so callers can still remove from it.
        if (null == root) {
            return new ArrayList<>(1);
        }
        // The Recorder gives the recursive lambdas one shared list to append to.
        Recorder<List<TreeNode>> r = new Recorder<>(new ArrayList<>(16));
        // 根节点也参与匹配
        if (p.test(root)) {
            r.getRecord().add(root);
        }
        if (null != root.getChildren()) {
            cycleSeekNodes(root, p, r);
        }
        return r.getRecord();
    }

    /**
     * seek kids
     *
     * @param node   node
     * @param p      filter
     * @param r      r
     */
    private static void cycleSeekNodes(TreeNode node, Predicate<TreeNode> p, Recorder<List<TreeNode>> r) {
        // Each child is tested before its own descendants, and siblings keep their list order,
        // which gives a depth-first preorder.
        node.getChildren().forEach(t -> {
            if (p.test(t)) {
                r.getRecord().add(t);
            }
            if (null != t.getChildren()) {
                cycleSeekNodes(t, p, r);
            }
        });
    }

    /**
     * Recursive preorder fill of the caller's map; the root must be non-null because its id is
     * read first.
     */
    public static void getNode2Map(TreeNode root, Map<String, TreeNode> outRefMap) {
        outRefMap.put(root.getId(), root);
        if (null != root.getChildren()) {
            for (TreeNode treeNode : root.getChildren()) {
                getNode2Map(treeNode, outRefMap);
            }
        }
    }

    /**
     * Returns the same preorder as seekChildrenIf, with no filter; the root is always the first
     * element.
     */
    public static List<TreeNode> getNodeList(TreeNode root) {
        Recorder<List<TreeNode>> r = new Recorder<>(new ArrayList<>(16));
        r.getRecord().add(root);
        if (null != root.getChildren()) {
            addChildren2List(root, r);
        }
        return r.getRecord();
    }

    private static void addChildren2List(TreeNode node, Recorder<List<TreeNode>> r) {
        node.getChildren().forEach(t -> {
            r.getRecord().add(t);
            if (null != t.getChildren()) {
                addChildren2List(t, r);
            }
        });
    }

    /**
     * Level order: a root with children A and B, where A has A1, yields root, A, B, A1.
     */
    public static Queue<TreeNode> getQueue(TreeNode root) {
        Queue<TreeNode> queue = new LinkedList<>();
        Queue<TreeNode> result = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            result.add(node);
            List<TreeNode> children = node.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    queue.add(child);
                }
            }
        }
        return result;
    }

    /**
     * 清空选中项
     *
     * @param root 根节点
     * @param tree 树
     */
    public static void allClear(TreeNode root, TreeView tree) {
        // Unchecks the root, then each subtree in turn, by id.
        tree.uncheckNode(root.getId());
        if (root.getChildren() != null) {
            root.getChildren().forEach(t -> allClear(t, tree));
        }
    }
}
