/*
 * Wraps a tree of ITreeNode objects under one non-null root, offers id lookup and subtree searches
 * over it, and mirrors it into the platform TreeNode shown in a TreeView. Id lookups go through a
 * map that is filled by a full recursive walk the first time searchByNodeId or buildEntryTree
 * needs it; after that the flag stays set and the map is not refilled. Searches that start from a
 * parent id throw a business exception when that id is not in the map. The whole model can be
 * serialized into a page cache and read back with toTreeModel.
 */
package kd.epm.eb.common.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;

/**
 * 辅助树控件的树模型展示树
 * 
 *
 * @param <E> <p>需要展示的节点</p>
 */
public class TreeModel<E extends ITreeNode<?>> implements Serializable {

	private static final long serialVersionUID = 1L;
	public final static String CACHE_KEY = "key_treemodel";

	/**
	 * 树的根节点
	 */
	private E root;

	/**
	 * 节点字典表，以节点ID做为主键，包含了所有节点<p>
	 */
	private Map<Long, ITreeNode<?>> dict = new HashMap<>();

	/**
	 * 是否已经构建了树的节点字典表
	 */
	private boolean isBuiltDict = false;
	
	/**
	 * 树的模型
	 */
	private TreeNode treenode = null;
	
	/**
	 * Set only by buildEntryTree when it builds the view tree, so it is null before the first
	 * build.
	 */
	public TreeNode getTreenode() {
		return treenode;
	}

	/**
	 * 
	 * @param root 树的根节点
	 */
	public TreeModel(E root) {
		Objects.requireNonNull(root);
		this.root = root;
	}

	public E getRoot() {
		return root;
	}

	public void setRoot(E root) {
		this.root = root;
	}

	public boolean isBuiltDict() {
		return isBuiltDict;
	}

	/**
	 * 根据指定的nodeId查找相应的节点
	 * 
	 * @param nodeId 节点id
	 */
	public E searchByNodeId(Long nodeId) {
		// The map is filled only once, so nodes attached to the tree after the first lookup are
		// not found; an unknown id returns null.
		if (isBuiltDict == false)
			buildNodeDictionary();
		@SuppressWarnings("unchecked")
		E t = (E) dict.get(nodeId);
		return t;
	}

	public Map<Long, ITreeNode<?>> getDict(){
	    return dict;
    }

	/**
	 * 创建树的节点字典,key是节点的ID,value是节点
	 * 
	 * @see #searchByNodeId(Long) 
	 * @see #isBuiltDict 
	 */
	protected void buildNodeDictionary() {
		cycleIterateNode(this.root);
		isBuiltDict = true;
	}

	/**
	 * 递归遍历树的节点，构造节点字典
	 * 
	 * @param node 当前节点
	 */
	private void cycleIterateNode(ITreeNode<?> node) {
		if (node != null) {
			// Ids must be unique: a node with a repeated id replaces the earlier one in the map.
			dict.put(node.getId(), node);
			for (ITreeNode<?> n : node.getChildren()) {
				cycleIterateNode(n);
			}
		}
	}

  /**
   * 查找给定的节点下的子节点下，匹配指定条件的第一个子节点
   * 
   * @param pNodeId 父节点ID
   * @param p	              匹配的子节点条件，返回true,即匹配上
   * @return 返回Null，表示没有匹配上
   */
	@SuppressWarnings("unchecked")
	public E seekChildIf(Long pNodeId, Predicate<E> p) {
		ITreeNode<?> node = searchByNodeId(pNodeId);
		checkNode(node, pNodeId);
		// This is the private nested Recorder declared at the end of this class, not the
		// package-level one.
		Recorder<ITreeNode<?>> r = new Recorder<>(null);
		cycleSeekNode(node, p, r);
		return  (E) r.record;
	}

	/**
	 * 采用流表达式，递归查找子节点，匹配指定条件的第一个子节点
	 * 
	 * @param node 父节点
	 * @param p 匹配的子节点条件
	 * @param r Predicate<E>返回true时，即为匹配上的子节点
	 * @return 是否已经找到对应的子节点
	 */
	@SuppressWarnings("unchecked")
	private boolean cycleSeekNode(ITreeNode<?> node, Predicate<E> p, Recorder<ITreeNode<?>> r) {
		// Depth-first: each child is tested and then its whole subtree is searched before the next
		// sibling, anyMatch stops at the first hit, and the given node itself is never tested.
		// With children A (holding A1) and B, where only A1 and B match, A1 is returned.
		return node.getChildren().stream().anyMatch(t -> {
			if (p.test((E) t)) {
				r.record = t;
				return true;
			} else {
				return cycleSeekNode(t, p, r);
			}
		});
	}

	/**
	 * 查找给定的节点下的子节点，并返回所有子节点的id集合
	 * 
	 * @param pNodeId 父节点ID
	 * @param isIncludeSelf  是否需要返回自己的id
	 * @return List<Long>集合
	 */
	public List<Long> seekChildrenByGivenNodeIds(Long pNodeId, boolean isIncludeSelf) {
		List<Long> children = new ArrayList<>();		
		//Id与Node的映射关系
		ITreeNode  pnode = searchByNodeId(pNodeId);
		checkNode(pnode, pNodeId);
		if (isIncludeSelf) {
			children.add(pnode.getId());
		}
		// Descendants are collected in pre-order, so a parent's id always comes before its
		// children's ids.
		cycleNode(pnode, c -> children.add(c.getId()));
		return children;
	}
	
	/**
	 * 查找给定的节点下的子节点，并返回所有子节点的集合
	 * 
     * @param pNodeId 父节点ID
     * @param isIncludeSelf  是否需要返回自己
     * @return List<E>集合
     */
	@SuppressWarnings("unchecked")
	public List<E> seekChildrenByGivenNode(Long pNodeId, boolean isIncludeSelf) {
		List<E> children = new ArrayList<>();		
		//Id与Node的映射关系
		E  pnode = searchByNodeId(pNodeId);
		checkNode(pnode, pNodeId);
		if (isIncludeSelf) {
			children.add(pnode);
		}
		cycleNode(pnode, c -> children.add((E)c));
		return children;
	}

	/**
	 * 递归遍历所有子节点，使用内部消费类处理子节点
	 * 
	 * @param pNode 父节点
	 * @param cs 消费类
	 */
	private void cycleNode(ITreeNode<?> pNode, Consumer<ITreeNode<?>> cs) {
		pNode.getChildren().forEach(c -> {
			cs.accept(c);
			cycleNode(c, cs);
		});
	}
	

	/**
	 * 判断树模型中节点是否存在
	 * 
	 * @param node TreeNode
	 * @param nodeId 节点id
	 */
	private void checkNode(ITreeNode<?> node, Long nodeId) {
		// Lets the subtree searches fail with a business exception when the parent id is unknown,
		// instead of returning an empty result.
		if(node == null) {
			throw new KDBizException(ResManager.loadResFormat("传入的节点ID：%1在树中不存在!", "TreeModel_0", "epm-eb-common",
                    new Object[] {nodeId}));
		}
	}

	/**
	 * 由客户端辅助树控件调用，创建对应的树节点TreeNode,便于在前端树控件上进行相应的展示
	 * 
	 * @param tree web树节点
	 * @return TreeNode
	 */
	public TreeNode buildEntryTree(TreeView tree) {
		if (isBuiltDict == false)
			buildNodeDictionary();
		// Clears the control first, so each call replaces what the view shows.
		tree.deleteAllNodes();
		TreeNode troot = new TreeNode();
		// When root has been set to null through setRoot, an empty TreeNode is added and treenode
		// keeps its previous value.
		if(root != null) {
		    cloneTreeNode(true, troot, root);
		    treenode = troot;
		}
		tree.addNode(troot);
		return troot;
	}

	/**
	 * 辅助工具：利用给定的节点，克隆或创建ERP端的TreeNode对象
	 * 
	 * @param isRoot 根节点
	 * @param parentNode TreeNode节点
	 * @param currNode ITreeNode节点
	 */
    private void cloneTreeNode(boolean isRoot, TreeNode parentNode, ITreeNode<?> currNode) {
		TreeNode pNode = parentNode;
		// The root reuses the TreeNode passed in and, unlike the children, gets no data payload;
		// its children list is created only when it has a non-null child.
		if (isRoot) {
			//设置根节点
			parentNode.setId(String.valueOf(currNode.getId()));
			parentNode.setText(currNode.getName());
			parentNode.setIsOpened(currNode.isOpened());
			if (currNode.isLeaf() == false)
				parentNode.setChildren(new ArrayList<>());
		} else {
			//设置子节点
			TreeNode child = new TreeNode(parentNode.getId(), String.valueOf(currNode.getId()), currNode.getName(),
					(currNode.isLeaf() ? false : true));
			child.setIsOpened(currNode.isOpened());
			child.setData(currNode.getData());
			parentNode.addChild(child);
			pNode = child;
		}
		// Null entries in a child set are skipped.
		for (ITreeNode<?> c : currNode.getChildren()) {
			if(c != null) {
				cloneTreeNode(false, pNode, c);
			}
		}
	}

	/**
	 * 辅助工具：将树对象序列化，存入缓存中
	 * 
	 * @param cache
	 */
	public void cache2page(IPageCache cache) {
		// Serializes the whole model, nodes and dictionary included, under the fixed CACHE_KEY;
		// toTreeModel(IPageCache) reads it back.
		cache.put(CACHE_KEY, ObjectSerialUtil.toByteSerialized(this));
	}

	/**
	 * Same as cache2page but under a key chosen by the caller, read back with toTreeModel(cache,
	 * key).
	 */
	public void ache2page(IPageCache cache, String pagecachekey) {
		cache.put(pagecachekey, ObjectSerialUtil.toByteSerialized(this));
	}

	public static TreeModel<?> toTreeModel(IPageCache cache, String pagecachekey) {
		String serial = cache.get(pagecachekey);
		// Returns null when nothing, or an empty string, is stored under the key.
		if (StringUtils.isNotEmpty(serial)) {
			return (TreeModel<?>) ObjectSerialUtil.deSerializedBytes(serial);
		}
		else return null;
	}

	/**
	 * 辅助工具：将序列化的树对象从缓存中读出，并反序列化
	 * 
	 * @param cache
	 * @return
	 */
	public static TreeModel<?> toTreeModel(IPageCache cache) {
		String serial = cache.get(CACHE_KEY);
		if (StringUtils.isNotEmpty(serial)) {
			return (TreeModel<?>) ObjectSerialUtil.deSerializedBytes(serial);
		}
		else return null;
	}

	/**
	 * 辅助工具：根据节点ID快速遍历树，查询出指定的树节点
	 * 
	 * @param root 传入的树的根节点
	 * @param selectedNodeId 选中的节点id
	 * @return AbstractTreeNode
	 */
	public static AbstractTreeNode<Object> QueryTreeNodeById(AbstractTreeNode<Object> root, Long selectedNodeId) {
		AbstractTreeNode<Object> theNode = null;
		// Searches depth-first without the dictionary: each child's id is compared before its
		// subtree is searched, and null is returned when no node matches. Every child must be an
		// AbstractTreeNode for the casts to succeed.
		if (!root.getId().equals(selectedNodeId)) {
			Set<ITreeNode<Object>> children = root.getChildren();
			for (ITreeNode<Object> node : children) {
				if (node.getId().equals(selectedNodeId)) {
					theNode = (AbstractTreeNode<Object>) node;
					break;
				}
				theNode = QueryTreeNodeById((AbstractTreeNode<Object>) node, selectedNodeId);
				if (theNode != null) {
					break;
				}
			}
		}else {
			theNode = root;
		}
		return theNode;
	}

	private static class Recorder<T> {

		private T record;

		public Recorder(T r) {
			this.record = r;
		}

	}

}
