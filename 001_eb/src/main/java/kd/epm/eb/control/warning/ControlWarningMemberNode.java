/*
 * Builds a tree of member-number combinations, with one tree level per dimension in the order of
 * the root's dimNumbers. addMember records a combination as a path from the root; hasMember walks
 * the same path and reports whether every step exists. Only nodes made by createRoot carry
 * dimNumbers, so both methods are meant to be called on the root.
 */
package kd.epm.eb.control.warning;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Member;

public class ControlWarningMemberNode implements Serializable {
	private static final long serialVersionUID = -6937127871414469251L;
	private ControlWarningMemberNode() {
    }
    public static ControlWarningMemberNode createRoot(String[] dimNumbers) {
        ControlWarningMemberNode root = new ControlWarningMemberNode();
        root.dimNumbers = dimNumbers;
        return root;
    }

    private String[] dimNumbers = null;

    public String[] getDimNumbers() {
        return dimNumbers;
    }

    private Map<String, ControlWarningMemberNode> childNode = Maps.newHashMap();

    /**
     * Returns a copy, so callers cannot alter the tree. Null keys, which mark a missing member,
     * are renamed "nullkey" in the copy only.
     */
    public Map<String, ControlWarningMemberNode> getChildNode() {
        Map<String, ControlWarningMemberNode> clone = new HashMap<>(childNode.size());
        for (Map.Entry<String, ControlWarningMemberNode> entry : childNode.entrySet()) {
            String key = entry.getKey();
            // null key 转成默认值
            if (key == null) {
                key = "nullkey";
            }
            clone.put(key, entry.getValue());
        }
        return clone;
    }

    /**
     * A dimension with no member in the map becomes a null key rather than ending the path. With
     * dimNumbers {Entity, Account} and only Entity=E1 given, the path is E1 followed by null.
     * Repeated combinations reuse the existing nodes.
     */
    public void addMember(Map<String, Member> memberMap) {
        if (memberMap == null || memberMap.isEmpty()) {
            return;
        }
        ControlWarningMemberNode node = this;
        ControlWarningMemberNode thisNode = null;
        String number = null;
        for (String dimNumber : dimNumbers) {
            if (memberMap.get(dimNumber) == null) {
                number = null;
            } else {
                number = memberMap.get(dimNumber).getNumber();
            }
            thisNode = node.childNode.get(number);
            if (thisNode == null) {
                thisNode = new ControlWarningMemberNode();
                node.childNode.put(number, thisNode);
            }
            node = thisNode;
        }
    }

    /**
     * Takes member numbers as plain strings. A dimension absent from the map looks up the null
     * child, so it matches paths added with that member missing. With empty dimNumbers, the result
     * is true.
     */
    public boolean hasMember(Map<String, String> memberMap) {
        ControlWarningMemberNode node = this;
        String number = null;
        for (String dimNumber : dimNumbers) {
            number = memberMap.get(dimNumber);
            node = node.childNode.get(number);
            if (node == null) {
                return false;
            }
        }
        return true;
    }
}
