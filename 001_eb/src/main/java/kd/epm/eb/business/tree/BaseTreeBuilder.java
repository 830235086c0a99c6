/*
 * Fills a tree view control in two phases: a full build that creates the root, caches it in the
 * page cache and renders it, and a lazy expansion that reads the cached root back, asks the
 * subclass for children of nodes not yet loaded, adds them to the control and writes the root back
 * under the same key. Subclasses supply the cache key, child loading, optional pre-checked
 * children and permission rules. Hooks such as getRoot, getFocusNode, nodeClick and
 * afterBuilderTree run in a fixed order inside buildTree. One LogStats instance collects markers
 * across these steps and is logged when each build or expansion ends.
 */
package kd.epm.eb.business.tree;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

public abstract class BaseTreeBuilder {
	public final static Log log = LogFactory.getLog(BaseTreeBuilder.class);
	/**
	 * 不允许被选中权限
	 */
	public final static String DEFAULT_CANT_CHECK_PERM = "cp";

	private LogStats stats;

	public void setStats(LogStats stats) {
		this.stats = stats;
	}
	/**
	 * Creates a default LogStats on first use when none was injected, so the stats calls in the
	 * build and expansion paths never see null.
	 */
	protected LogStats getStats(){
		if(stats == null){
			stats = new LogStats("budget-log : ");
		}
		return stats;
	}

	/**
	 * 是否显示根节点
	 */
	private boolean showRoot = true;
	/**
	 * 设置是否显示根节点
	 * @param showRoot
	 */
	public void setShowRoot(boolean showRoot) {
		this.showRoot = showRoot;
	}

	/** 
	* 是否显示根节点
	* @return 
	*/
	public boolean isShowRoot() {
		return showRoot;
	}

	/**
	 * 当前树展示过程中需要回写选中的成员Id
	 */
	private Set<Long> showSelectedIds = null;
	
	/**
	 * 设置在当前树展示的过程中，选中节点的成员Id
	 * @param showSelectedIds
	 */
	public void setShowSelectedIds(Set<Long> showSelectedIds) {
		this.showSelectedIds = showSelectedIds;
	}

	/** 
	* 获取已选择的成员Id
	* @return 
	*/
	public Set<Long> getShowSelectedIds() {
		return showSelectedIds;
	}
	
	/* 已选成员信息 */
	@JSONField(serialize = false, deserialize = false)
	private List<TreeNode> selected = Lists.newLinkedList();
	@JSONField(serialize = false, deserialize = false)
	protected List<TreeNode> getSelected() {
		return selected;
	}
	
	/**
	 * 注册树控件节点单击事件
	 * @param listener
	 */
	public static void registerNodeListener(@NotNull TreeView treeView, @NotNull TreeNodeClickListener listener){
		treeView.addTreeNodeClickListener(listener);
	}
	
	/**
	 * 注册树控件节点复选框选中事件
	 * @param listener
	 */
	public static void registerNodeCheckListener(@NotNull TreeView treeView, @NotNull TreeNodeCheckListener listener){
		treeView.addTreeNodeCheckListener(listener);
	}
	
	/**
	 * 注册树控件节点搜索事件
	 * @param listener
	 */
	public static void registerQueryListener(@NotNull TreeView treeView, @NotNull TreeNodeQueryListener listener){
		treeView.addTreeNodeQueryListener(listener);
	}
	
	public TreeNode buildTree(@NotNull TreeView treeView, @NotNull IPageCache pageCache) {
		return buildTree(treeView, pageCache, null);
	}
	/**
	 * 
	 * @param treeView 树控件
	 * @param pageCache 页面缓存
	 * @param selectNodeIds 回写成员
	 * @return
	 */
	public TreeNode buildTree(@NotNull TreeView treeView, @NotNull IPageCache pageCache, Set<Long> selectNodeIds) {
		getStats().addInfo("begin-buildTree");

		// A null or empty set leaves any earlier selected ids in place instead of clearing them.
		if(selectNodeIds != null && !selectNodeIds.isEmpty()){
			setShowSelectedIds(selectNodeIds);
		}
		try {
			// The root is cached before rendering because stepLoadTree later looks it up under the
			// same getCacheTreeKey value and throws if it is absent.
			TreeNode root = this.getRoot(pageCache);
			this.cacheNode(pageCache, getCacheTreeKey(), root);
			
			// Existing nodes are removed first so that a second build replaces the previous tree
			// instead of adding to it.
			treeView.deleteAllNodes();
			treeView.setRootVisible(isShowRoot());
			
			treeView.addNode(root);
			
			// By default the focus node is the root; it is expanded, focused and then clicked, so
			// click listeners run as if a user had selected it.
			TreeNode node = this.getFocusNode(root);
			treeView.expand(node.getId());
			treeView.focusNode(node);
			
			this.nodeClick(treeView, node);
			
			this.afterBuilderTree(treeView);
			return root;
		} finally {
			// Runs even when a hook throws, so the end marker and the collected stats are always
			// logged.
			getStats().addInfo("end-buildTree");
			log.info(getStats().toString());
			
		}
	}
	protected TreeNode getFocusNode(TreeNode root) {
		return root;
	}
	protected void nodeClick(TreeView treeView, TreeNode node) {
		treeView.treeNodeClick(node.getParentid(), node.getId());
	}

	/**
	 * 返回缓存树形节点数据的key
	 * @return
	 */
	protected abstract String getCacheTreeKey();

	private String treeKey = null;
	public BaseTreeBuilder setTreeKey(String treeKey) {
		this.treeKey = treeKey;
		return this;
	}
	public String getTreeKey() {
		return treeKey;
	}

	/**
	 * Default root has an empty parent id and uses "root" as both id and text.
	 */
	protected TreeNode getRoot(@NotNull IPageCache pageCache) {
		return createNode("", "root", "root");
	}

	protected TreeNode createNode(String parentId, String id, String text) {
		return new TreeNode(parentId, id, text);
	}

	protected void cacheNode(@NotNull IPageCache pageCache, String cacheKey, TreeNode root) {
		F7TreeUtils.cacheTreeNodeData(pageCache, cacheKey, root, getStats());
	}

	protected void afterBuilderTree(@NotNull TreeView treeView) {

	}
	
	/**
	 * 树节点展开事件调用的异步加载
	 * @param treeView 树控件
	 * @param nodeIds 当前需要展开的树节点Id
	 * @param cacheKey 加载缓存数据key
	 * @param focusNodeId 需要聚焦的树节点Id
	 * @param selectNodeIds 回写成员
	 * @param pageCache 页面缓存对象
	 */
	public void stepLoadTree(@NotNull TreeView treeView,@NotNull List<String> nodeIds, @NotNull String cacheKey,String focusNodeId,Set<Long> selectNodeIds, @NotNull IPageCache pageCache) throws Exception {
		getStats().addInfo("begin-stopLoad-tree");

		// Expansion depends on buildTree having cached a root under this cacheKey in the same page
		// cache; otherwise it fails here.
		TreeNode root = F7TreeUtils.getCacheTreeNodeData(pageCache, cacheKey, getStats());
		if(root == null) {
			throw new KDBizException(ResManager.loadKDString("树节点数据缓存加载为空", "BaseTreeBuilder_1", "epm-eb-business", new Object[]{}));// 树节点数据缓存加载为空
		}
		if(selectNodeIds != null && !selectNodeIds.isEmpty()){
			setShowSelectedIds(selectNodeIds);
		}
		try {			
			List<TreeNode> checkedNodes = new ArrayList<TreeNode>();
			for(String _nodeId : nodeIds) {

				TreeNode node = root.getTreeNode(_nodeId);

				// Only nodes whose child list exists but is empty are loaded. A null list marks a
				// node already known to be a leaf, and a non-empty list means it was loaded
				// before, so repeated expand events do not query again.
				if(node != null && node.getChildren() != null && node.getChildren().isEmpty()) {
					
					List<TreeNode> _childrens = this.getChildrenNode(node, root);

					// With no children the list is set to null and the node is updated, so the
					// control shows a leaf and later expansions skip it.
					if (_childrens.isEmpty()) {
						// 下级节点为空时，将children置空并更新节点
						node.setChildren(null);
						treeView.updateNode(node);
					} else {
						node.addChildren(_childrens);// 仅缓存子级
						treeView.addNodes(_childrens);
					}

					// The base getCheckedChildrenNode returns null, which the isNotEmpty check
					// treats as nothing to check.
					List<TreeNode> _checked = this.getCheckedChildrenNode(_childrens);
					if (CollectionUtils.isNotEmpty(_checked)) {
						checkedNodes.addAll(_checked);
					}
				}
			}
			// Checked nodes from every expanded parent are gathered and ticked in a single call.
			if(CollectionUtils.isNotEmpty(checkedNodes)) {
				treeView.checkNodesWithoutChild(checkedNodes);
			}

			//保存下级节点信息
			F7TreeUtils.cacheTreeNodeData(pageCache, cacheKey, root, getStats());
			
			// A focus id that is not found in the cached tree is ignored silently.
			if(focusNodeId!=null) {
				TreeNode focusNode = root.getTreeNode(focusNodeId);
				if(focusNode!=null) {
					treeView.focusNode(focusNode);
				}
			}
		} finally {
			getStats().addInfo("end-stopLoad-tree");
			log.info(getStats().toString());
			
		}
	}

	protected abstract List<TreeNode> getChildrenNode(TreeNode parent, TreeNode root);

	protected List<TreeNode> getCheckedChildrenNode(List<TreeNode> children) {
		return null;
	}

	/**
	 * 节点数据是否有权校验<br/>
	 * 该方法是基于节点数据返回是否有权查看
	 * @param nodeData
	 * @return
	 */
	protected boolean hasVerifyPermission(@NotNull Map<String, Object> nodeData) {
		// A node counts as viewable unless its data map has the "cp" key, whatever value that key
		// holds.
		return !nodeData.containsKey(BaseTreeBuilder.DEFAULT_CANT_CHECK_PERM);
	}

	/**
	 * This flag makes loadPermission run at most once per builder; the result, null included, is
	 * reused for every later check.
	 */
	private boolean unLoadPermission = true;
	private Set<Long> permissions = null;
	/**
	 * 根据权限判断是否有权查看该Id<br/>
	 * 该方法是根据内码Id判断是否有权查看
	 * @param memberId 查看内码Id
	 * @return
	 */
	protected boolean verifyPermission(@NotNull Long memberId) {
		if(isVerifyPermission()) {
			if(this.unLoadPermission) {
				this.permissions = this.loadPermission();
				this.unLoadPermission = false;
			}
			// A null permission set means no restriction. Otherwise only listed ids pass: with {5,
			// 7}, id 5 passes and id 6 does not.
			return this.permissions == null || this.permissions.contains(memberId);
		}
		// When verification is off, every id passes and loadPermission is never called.
		return true;
	}

	/**
	 * 是否验证权限
	 * @return
	 */
	protected abstract boolean isVerifyPermission();

	/**
	 * 加载树节点权限
	 * @return 权限列表
	 */
	protected abstract Set<Long> loadPermission();
}
