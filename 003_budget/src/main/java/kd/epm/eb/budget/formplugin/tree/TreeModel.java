package kd.epm.eb.budget.formplugin.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.tree.report.OrgTreeNode;
import kd.epm.eb.budget.formplugin.tree.report.TreeBuilder;
import kd.epm.eb.common.ebcommon.common.Recorder;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;

/**
 * @description generic Tree Model, id-index node memory dictionary management mechanism, generic is required
 */
public class TreeModel<E extends ITreeNode<?>> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * tree root node
     */
    private E root;

    /**
     *  node memory dictionary, implement fast lookup of nodes
     */
    private Map<String, ITreeNode<?>> dict = new HashMap<>();

    /**
     * Is the memory dictionary built?
     */
    private boolean isBuiltDict = false;

    /**
     * The root is fixed here; only nodes reachable from it at the first lookup are indexed.
     */
    public TreeModel(E root) {
        Objects.requireNonNull(root);
        this.root = root;
    }

    public E getRoot() {
        return root;
    }

    /**
     * Find nodes by id, using a node-memory dictionary-inverted index approach, faster
     * 
     * @param nodeId     Unique Id of the Node
     * @return
     */
    public E searchByNodeId(String nodeId) {
        // The id index is built once, lazily; nodes added or removed afterwards are not reflected,
        // and a duplicate id keeps the node visited last in depth-first order.
        if (!isBuiltDict) {
            buildNodeDictionary();
        }
        return (E)dict.get(nodeId);
    }

    /**
     * Builds the memory dictionary of all nodes as an index, in order to improve the efficiency of node query.
     */
    private void buildNodeDictionary() {
        cycleIterateNode(root);
        isBuiltDict = true;
    }

    private void cycleIterateNode(ITreeNode<?> node) {
        dict.put(node.getId(), node);
        // Recursion depth equals tree depth; a cyclic parent/child link would never terminate.
        for (ITreeNode<?> n : node.getChildren()) {
            cycleIterateNode(n);
        }
    }

    /**
     * Traverse the node tree, filter, put the nodes that conform to the condition into the collection, and return the collection
     * 
     * @param pnodeId node id
     * @param p           customized filtering rules
     * @return
     */
    public List<E> seekAllChildrenIf(String pnodeId, Predicate<E> p) {
        // Throws if the id is unknown, so a null result never reaches the traversal below.
        ITreeNode<?> node = searchByNodeId(pnodeId);
        checkNode(node, pnodeId);

        Recorder<List<E>> r = new Recorder<>(new ArrayList<>());

        // The node that pnodeId names is tested and collected first, then its descendants.
        if (p.test((E) node)) {
            r.getRecord().add((E) node);
        }
        cycleSeekAllNodes(node, p, r);
        return r.getRecord();
    }

    /**
     * Recursively expand the tree structure outward to facilitate the collection
     * @param node
     * @param p
     * @param r
     */
    private void cycleSeekAllNodes(ITreeNode<?> node, Predicate<E> p, Recorder<List<E>> r) {
        // Depth-first pre-order: each child is collected before its own descendants.
        node.getChildren().forEach(t -> {
            // Unchecked cast; a node that is not an E raises ClassCastException inside the
            // predicate, not here.
            if (p.test((E) t)) {
                r.getRecord().add((E) t);
            }
            cycleSeekAllNodes(t, p, r);
        });
    }

    private void checkNode(ITreeNode<?> node, String nodeId) {
        if (node == null) {
            throw new KDBizException(ResManager.loadResFormat("传入的节点ID：%1在树中不存在!", "TreeModel_0", "epm-eb-budget", nodeId));
        }
    }

    /**
     * 加载树
     * @param tree
     * @return
     */
    public TreeNode buildEntryTree(TreeView tree) {
        if (!isBuiltDict) {
            buildNodeDictionary();
        }
        TreeNode treeRoot = new TreeNode();
        // Clears the control before adding, so repeated calls replace the tree instead of
        // appending to it.
        tree.deleteAllNodes();
        cloneTreeNode(true, treeRoot, root);
        tree.addNode(treeRoot);
        return treeRoot;
    }

    /**
     * 迭代构建树
     * @param isRoot
     * @param parentNode
     * @param currNode
     */
    private void cloneTreeNode(boolean isRoot, TreeNode parentNode, ITreeNode<?> currNode) {
        // The root node fills the supplied TreeNode itself; every other node becomes a new child
        // of its parent's TreeNode.
        TreeNode pNode = parentNode;
        if (isRoot) {
            parentNode.setId(currNode.getId());
            parentNode.setText(currNode.getName());
            if (currNode instanceof OrgTreeNode) {
               parentNode.setType(((OrgTreeNode) currNode).getStoragetype());
            }
            parentNode.setIsOpened(currNode.isOpened());
            if (!currNode.isLeaf()) {
                // Non-leaf roots get an empty children list so the control can show them as
                // expandable.
                parentNode.setChildren(new ArrayList<>());
            }
        } else {
            TreeNode child = new TreeNode(parentNode.getId(), currNode.getId(), currNode.getName(),
                    !currNode.isLeaf());
            // Nodes whose id carries the load-more suffix are shown in a distinct colour.
            if (child.getId().contains(TreeBuilder.LOADMORE)) {
                child.setColor("#2E2EFE");
            }

            if (currNode instanceof OrgTreeNode) {
                child.setType(((OrgTreeNode) currNode).getStoragetype());
            }

            child.setIsOpened(currNode.isOpened());

            parentNode.addChild(child);
            pNode = child;
        }

        for (ITreeNode<?> c : currNode.getChildren()) {
            cloneTreeNode(false, pNode, c);
        }
    }

    /**
     * Stores the whole model, index included, as a serialized string under the given key.
     */
    public void ache2page(IPageCache cache, String pagecachekey) {
        cache.put(pagecachekey, ObjectSerialUtil.toByteSerialized(this));
    }

    public static TreeModel<?> toTreeModel(IPageCache cache, String pagecachekey) {
        // The result is memoized per thread under the same key, so a later ache2page in the same
        // thread is not seen here; an empty cache entry yields null.
        return (TreeModel<?>) ThreadCache.get(pagecachekey, () -> {
            String serial = cache.get(pagecachekey);
            if (StringUtils.isNotEmpty(serial)) {
                return (TreeModel<?>) ObjectSerialUtil.deSerializedBytes(serial);
            } else {
                return null;
            }
        });
    }

    public Map<String, ITreeNode<?>> getDict() {
        return dict;
    }

}
