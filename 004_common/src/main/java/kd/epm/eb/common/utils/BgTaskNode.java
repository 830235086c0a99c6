/*
 * A node in a task graph that wraps a task DynamicObject and holds its parent and child nodes in
 * maps keyed by node id. Callers link nodes with addParent and addChild, which return any node
 * already stored under that id. getParents and getChilds give read-only views. calcLevel then
 * pushes levels through the links: each child ends up at least one level below the node, and each
 * parent at least one level above it.
 */
package kd.epm.eb.common.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BgTaskNode {

    private int level = 0;

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    private DynamicObject task = null;

    public void setTask(DynamicObject task) {
        this.task = task;
    }

    public DynamicObject getTask() {
        return task;
    }

    private Map<Long, BgTaskNode> parents = new HashMap<>();

    public Map<Long, BgTaskNode> getParents() {
        return Collections.unmodifiableMap(parents);
    }

    public BgTaskNode addParent(Long nodeId, BgTaskNode node) {
        return parents.put(nodeId, node);
    }

    private Map<Long, BgTaskNode> childs = new HashMap<>();

    public Map<Long, BgTaskNode> getChilds() {
        return Collections.unmodifiableMap(childs);
    }

    public BgTaskNode addChild(Long nodeId, BgTaskNode node) {
        return childs.put(nodeId, node);
    }

    public BgTaskNode(DynamicObject task) {
        this.task = task;
    }

    public void calcLevel() {

        if (!this.getChilds().isEmpty()) {
            for (BgTaskNode child : this.getChilds().values()) {
                // This test is true whenever the child's level is at most this node's level, and
                // the child then moves to level + 1 and recurses; for example, with this node at 2
                // and a child at 1, the child becomes 3.
                if (child.level == level || child.level < level + 1) {
                    child.level = level + 1;
                    child.calcLevel();
                }
            }
        }
        if (!this.getParents().isEmpty()) {
            for (BgTaskNode parent : this.getParents().values()) {
                // A parent at or below this node's level (a number at least as large) is reset to
                // level - 1, so levels can become negative; for example, a node at 0 with a parent
                // at 0 moves the parent to -1.
                if (parent.level == level || parent.level > level - 1) {
                    parent.level = level - 1;
                    parent.calcLevel();
                }
            }
        }
    }
}
