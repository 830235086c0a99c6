/*
 * Fills and searches entry-grid rows for a lazily loaded tree of EntityTree nodes that carry
 * per-period enable flags. doFillEntryRow writes id, name and number, then one boolean column per
 * period from getPeriodEnablesCascadeSuperAndChildren, which combines the inherited flags with
 * those of the node's subtree. match does case-sensitive substring filtering on name or number,
 * and findNodeCascadeSuper returns the root-first path to a node id.
 */
package kd.epm.eb.common.lazytree.datalock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.lazytree.ILazyTreeHandler;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.lazytree.LazyTreeUtils;

public class DataLockLazyTreeHandler implements ILazyTreeHandler {
    @Override
    public String getEntryKey() {
        return "entryentity";
    }

    @Override
    public void doFillEntryRow(DynamicObject row, ITreeNode tree) {
        EntityTree entityTree = (EntityTree) tree;
        row.set("id", entityTree.getId());
        row.set("name", entityTree.getName());
        row.set("number", entityTree.getNumber());

        // Column keys are the lowercased period numbers stored in each PeriodEnable; an empty list
        // leaves the period columns unset.
        List<PeriodEnable> periodEnables = entityTree.getPeriodEnablesCascadeSuperAndChildren();
        for (PeriodEnable periodEnable : periodEnables) {
            row.set(periodEnable.getPeriodNumber(), periodEnable.isEnable());
        }
    }

    @Override
    public boolean match(ITreeNode treeNode, String text) {
        EntityTree entityTree = (EntityTree) treeNode;
        return entityTree.getName().contains(text) || entityTree.getNumber().contains(text);
    }

    @Override
    public List<ITreeNode> findNodeCascadeSuper(Long currNodeId, ITreeNode rootNode) {
        ITreeNode currNode = LazyTreeUtils.getChildNodeByNodeId(currNodeId, rootNode);
        EntityTree entityTree = (EntityTree) currNode;

        List<ITreeNode> treeNodes = new ArrayList<>(16);
        // If the id isn't found the loop never runs and the result is empty; otherwise the
        // reversal puts the root first.
        while (entityTree != null) {
            treeNodes.add(entityTree);
            entityTree = entityTree.getParent();
        }

        Collections.reverse(treeNodes);
        return treeNodes;
    }
}
