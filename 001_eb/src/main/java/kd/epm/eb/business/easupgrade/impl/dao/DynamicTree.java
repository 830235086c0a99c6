/*
 * Wraps a DynamicObject in a tree node whose children are keyed by their "id" value. Build the
 * whole tree with addChild first, then call buildData once on the root. buildData walks the tree
 * from the top down and fills in isleaf, longnumber, level and dseq on each node from its parent's
 * values. The root's own longnumber and level must already be set before that call.
 */
package kd.epm.eb.business.easupgrade.impl.dao;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

import org.jetbrains.annotations.NotNull;

public class DynamicTree {
    public final DynamicObject member;
    public Map<Long, DynamicTree> children = null;

    public DynamicTree(@NotNull DynamicObject member) {
        this.member = member;
    }

    public void addChild(@NotNull DynamicTree child) {
        if (children == null) {
            children = new LinkedHashMap<>();
        }
        // putIfAbsent keeps the first child added for an id and silently ignores any later node
        // with the same id.
        children.putIfAbsent(child.member.getLong("id"), child);
    }
    /**
     * seqIndex is added to the first child's dseq, and recursive calls pass 0. Example: a parent
     * with longnumber "R", level 1 and children numbered "B" and "A", called with 0, gives A the
     * values R!A, level 2, dseq 1, and B the values R!B, level 2, dseq 2.
     */
    public void buildData(int seqIndex) {
        member.set("isleaf", children == null || children.isEmpty());
        if (children != null) {
            int index = 1 + seqIndex;
            int level = member.getInt("level");
            List<DynamicTree> sort = children.values().stream().sorted(Comparator.comparing(m -> m.member.getString("number"))).collect(Collectors.toList());
            for (DynamicTree child : sort) {
                String longNumber = member.getString("longnumber") + '!' + child.member.getString("number");
                child.member.set("longnumber", longNumber);
                child.member.set("level", level + 1);
                child.member.set("dseq", index++);
                child.buildData(0);
            }
        }
    }
}
