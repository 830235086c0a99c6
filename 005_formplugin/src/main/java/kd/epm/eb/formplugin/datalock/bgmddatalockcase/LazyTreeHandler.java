package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.lazytree.ILazyTreeHandler;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.lazytree.LazyTreeUtils;

/**
 * Lazy tree of the data lock entity page: one row per organization, one boolean column per
 * period of the case, checked when the organization is locked in that period.
 */
public class LazyTreeHandler implements ILazyTreeHandler {

    /**
     * 期间编码 -> 期间列字段名.
     */
    private final Map<String, String> periodNumberToColumnMap;

    public LazyTreeHandler(Map<String, String> periodNumberToColumnMap) {
        this.periodNumberToColumnMap = periodNumberToColumnMap == null ? new HashMap<>(0) : periodNumberToColumnMap;
    }

    @Override
    public String getEntryKey() {
        return "entryentity";
    }

    /**
     * Rows are appended, so the row index kept on each node stays valid while children load.
     */
    @Override
    public boolean needCacheRowIndex() {
        return true;
    }

    @Override
    public void doFillEntryRow(DynamicObject row, ITreeNode tree) {
        DataLockRowNode node = (DataLockRowNode) tree;
        row.set("id", node.getId());
        row.set("name", node.getEntityName());
        row.set("number", node.getEntityNumber());
        for (Map.Entry<String, String> entry : periodNumberToColumnMap.entrySet()) {
            row.set(entry.getValue(), node.getLockPeriods().contains(entry.getKey()));
        }
    }

    @Override
    public boolean match(ITreeNode treeNode, String text) {
        DataLockRowNode node = (DataLockRowNode) treeNode;
        return (node.getEntityName() != null && node.getEntityName().contains(text))
                || (node.getEntityNumber() != null && node.getEntityNumber().contains(text));
    }

    @Override
    public List<ITreeNode> findNodeCascadeSuper(Long nodeId, ITreeNode root) {
        DataLockRowNode node = (DataLockRowNode) LazyTreeUtils.getChildNodeByNodeId(nodeId, root);
        List<ITreeNode> nodes = new ArrayList<>(16);
        while (node != null) {
            nodes.add(node);
            node = node.getParent();
        }
        Collections.reverse(nodes);
        return nodes;
    }
}
