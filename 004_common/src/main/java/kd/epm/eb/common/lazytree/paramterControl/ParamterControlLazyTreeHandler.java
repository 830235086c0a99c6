/*
 * Turns AuthorOrgTreeNode org-tree nodes into rows of the treeentryentity entry, copying id, name,
 * number, long number and parent, plus three boolean control flags per org. The flag maps are
 * keyed by org number and are set through chained setters before rows are filled. Each flag comes
 * from the node's own entry, or else from the nearest ancestor found in its '!'-separated long
 * number. Search matches on the node name, and the ancestor lookup returns the path from the root
 * down to the node.
 */
package kd.epm.eb.common.lazytree.paramterControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.lazytree.ILazyTreeHandler;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.lazytree.LazyTreeUtils;
import kd.epm.eb.common.tree.model.AuthorOrgTreeNode;

public class ParamterControlLazyTreeHandler implements ILazyTreeHandler {

    private String billName;
    /**
     * The three maps start empty and are replaced wholesale by the setters below; a null map is
     * accepted and simply yields no matches.
     */
    private Map<String, Boolean> balanceMap = new HashMap<>(16);
    private Map<String, Boolean> checkMemPermissionMap = new HashMap<>(16);
    private Map<String, Boolean> beyondMessageMap = new HashMap<>(16);

    public ParamterControlLazyTreeHandler(String billName) {
        this.billName = billName;
    }

    public ParamterControlLazyTreeHandler setBalanceMap(Map<String, Boolean> balanceMap) {
        this.balanceMap = balanceMap;
        return this;
    }

    public ParamterControlLazyTreeHandler setCheckMemPermissionMap(Map<String, Boolean> checkMemPermissionMap) {
        this.checkMemPermissionMap = checkMemPermissionMap;
        return this;
    }

    public ParamterControlLazyTreeHandler setBeyondMessageMap(Map<String, Boolean> beyondMessageMap) {
        this.beyondMessageMap = beyondMessageMap;
        return this;
    }

    @Override
    public String getEntryKey() {
        return "treeentryentity";
    }

    @Override
    public void doFillEntryRow(DynamicObject row, ITreeNode tree) {
        AuthorOrgTreeNode entityTree = (AuthorOrgTreeNode)tree;
        row.set("id", entityTree.getId());
        row.set("administrativeorg", entityTree.getName());
        row.set("isinfluential", entityTree.getHasRight());
        row.set("billname", this.billName);
        row.set("orgnumber", entityTree.getNumber());
        row.set("longnumber", entityTree.getLongNumber());
        row.set("orgid", entityTree.getId());
        setTreeNodeControlParamValue(row, entityTree, this.balanceMap, "showebbalance");
        setTreeNodeControlParamValue(row, entityTree, this.checkMemPermissionMap, "showcheckmempermission");
        setTreeNodeControlParamValue(row, entityTree, this.beyondMessageMap, "showbeyondmessage");
        AuthorOrgTreeNode parent = entityTree.getParent();
        // A node without a parent is written with parent -1, marking it as the top of the tree.
        if (parent == null) {
            row.set("parent", Integer.valueOf(-1));
        } else {
            row.set("parent", parent.getId());
        }
    }
    /**
     * An exact hit on the node number wins; otherwise the long number is split on '!' and segments
     * are tried from the second-to-last back to the first. Every miss writes false before the next
     * try, so the nearest hit overwrites it. Example: long number 'R!A!C', with C and A absent and
     * R mapped to true: A writes false, then R writes true. A long number with no '!' and no own
     * entry writes nothing.
     */
    private void setTreeNodeControlParamValue(DynamicObject row, AuthorOrgTreeNode entityTree, Map<String, Boolean> controlParamMap, String controlParam) {
        if (controlParamMap != null && controlParamMap.containsKey(entityTree.getNumber())) {
            row.set(controlParam, controlParamMap.get(entityTree.getNumber()));
        } else {
            String longnumber = entityTree.getLongNumber();
            String[] split = longnumber.split("!");
            if (split.length >= 2) {
                for (int k = split.length - 2; k >= 0; k--) {
                    if (controlParamMap != null && controlParamMap.containsKey(split[k])) {
                        row.set(controlParam, controlParamMap.get(split[k]));
                        break;
                    } else {
                        row.set(controlParam, false);
                    }
                }
            }
        }
    }
    @Override
    public boolean match(ITreeNode treeNode, String text) {
        AuthorOrgTreeNode entityTree = (AuthorOrgTreeNode)treeNode;
        return entityTree.getName().contains(text);
    }

    @Override
    public List<ITreeNode> findNodeCascadeSuper(Long currNodeId, ITreeNode rootNode) {
        // If the lookup yields null the list stays empty; otherwise parents are collected upward
        // and reversed so the list runs root first.
        ITreeNode currNode = LazyTreeUtils.getChildNodeByNodeId(currNodeId, rootNode);
        AuthorOrgTreeNode entityTree = (AuthorOrgTreeNode)currNode;
        List<ITreeNode> treeNodes = new ArrayList<>(16);
        while (entityTree != null) {
            treeNodes.add(entityTree);
            entityTree = entityTree.getParent();
        }
        Collections.reverse(treeNodes);
        return treeNodes;
    }

}
