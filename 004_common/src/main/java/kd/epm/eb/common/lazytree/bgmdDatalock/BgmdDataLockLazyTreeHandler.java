/*
 * Fills and searches entry-grid rows for a lazily loaded tree of BgmdEntityTree nodes, where each
 * node's lock setting is packed into one integer. doFillEntryRow writes a node's id, name and
 * number, resolves the node's integer through its nearest ancestor that has one, and sets one
 * column per period node from BgmdDataLockUtils to the result of checkLock. match filters nodes by
 * substring, and findNodeCascadeSuper returns the root-to-node path for an id.
 */
package kd.epm.eb.common.lazytree.bgmdDatalock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockPeriodTreeNode;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockUtils;
import kd.epm.eb.common.lazytree.ILazyTreeHandler;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.lazytree.LazyTreeUtils;

public class BgmdDataLockLazyTreeHandler implements ILazyTreeHandler {

    @Override
    public String getEntryKey() {
        return "entryentity";
    }

    @Override
    public void doFillEntryRow(DynamicObject row, ITreeNode tree) {
        BgmdEntityTree entityTree = (BgmdEntityTree) tree;
        row.set("id", entityTree.getId());
        row.set("name", entityTree.getName());
        row.set("number", entityTree.getNumber());

        // Uses the node's own integer, else the nearest ancestor's, else 0, so a row without its
        // own setting shows the inherited one.
        int periodInteger = entityTree.getPeriodIntegerCascadeSuper();
        doFillEntityPeriodRow(row, periodInteger);
    }

    /**
     * Column keys are the period nodes' numbers, so the entry needs a field for each of them.
     */
    public void doFillEntityPeriodRow(DynamicObject row, int periodInteger) {
        List<BgmdDataLockPeriodTreeNode> periodNumberList = BgmdDataLockUtils.getPeriodNumberList();
        for (BgmdDataLockPeriodTreeNode bgmdDataLockPeriodTreeNode : periodNumberList) {
            row.set(bgmdDataLockPeriodTreeNode.getNumber(), BgmdDataLockUtils.checkLock(periodInteger, bgmdDataLockPeriodTreeNode.getPeriods()));
        }
    }

    @Override
    public boolean match(ITreeNode treeNode, String text) {
        BgmdEntityTree entityTree = (BgmdEntityTree) treeNode;
        // A case-sensitive substring test on name or number; both must be non-null.
        return entityTree.getName().contains(text) || entityTree.getNumber().contains(text);
    }

    @Override
    public List<ITreeNode> findNodeCascadeSuper(Long currNodeId, ITreeNode rootNode) {
        ITreeNode currNode = LazyTreeUtils.getChildNodeByNodeId(currNodeId, rootNode);
        BgmdEntityTree entityTree = (BgmdEntityTree) currNode;

        List<ITreeNode> treeNodes = new ArrayList<>(16);
        // Walks parent links upward; if no node has the id, the list stays empty. Reversing puts
        // the root first and the requested node last.
        while (entityTree != null) {
            treeNodes.add(entityTree);
            entityTree = entityTree.getParent();
        }

        Collections.reverse(treeNodes);
        return treeNodes;
    }
}
