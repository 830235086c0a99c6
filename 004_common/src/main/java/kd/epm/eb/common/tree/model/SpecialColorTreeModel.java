/*
 * Renders the model's ITreeNode tree into a TreeView, rebuilding every view node on each call and
 * colouring leaf nodes by their save status. The model's node dictionary is built first if needed,
 * the view is cleared, and then a TreeNode copy is made recursively from the root and added as a
 * single top node. The leftTree flag picks the colouring rule.
 */
package kd.epm.eb.common.tree.model;

import java.util.ArrayList;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;

public class SpecialColorTreeModel extends TreeModel {
    private static final long serialVersionUID = -930524807973567150L;

    public SpecialColorTreeModel(ITreeNode root) {
        super(root);
    }

    /**
     * Leaf nodes are cast to ExpenseItemTree without a check, so every leaf in the model must be
     * of that type.
     */
    public void SpecialbuildEntryTree(TreeView tree,boolean leftTree)
    {
        if(!super.isBuiltDict()) super.buildNodeDictionary();
        // Clearing first makes repeated calls replace the view's nodes instead of adding
        // duplicates.
        tree.deleteAllNodes();
        TreeNode troot = new TreeNode();
        troot.setChildren(new ArrayList<TreeNode>());
        // With a null model root, an empty TreeNode with no id is added.
        if(super.getRoot()!=null) cloneSpecialTreeNode(true, troot, super.getRoot(),leftTree);
        tree.addNode(troot);
    }

    private void cloneSpecialTreeNode(boolean isRoot, TreeNode parentNode, ITreeNode<?> currNode, boolean leftTree)
    {
        TreeNode pNode = parentNode;
        // The root is copied into the given troot instead of a new child; a children list is
        // created only for non-leaf nodes.
        if(isRoot){
            parentNode.setId(String.valueOf(currNode.getId()));
            parentNode.setText(currNode.getName());
            parentNode.setIsOpened(currNode.isOpened());
            if(!currNode.isLeaf())
            {
                parentNode.setChildren(new ArrayList<TreeNode>());
            }
            else {
                // Left tree: red when the after status is CURRENTSAVED or OTHERSAVED. Right tree:
                // blue only for a change from NOTSAVED to CURRENTSAVED. Non-leaf nodes are never
                // coloured.
                if(leftTree){
                    if(ExpenseItemTree.DataStatusEnum.CURRENTSAVED==((ExpenseItemTree)currNode).getAfterStatus()
                            ||ExpenseItemTree.DataStatusEnum.OTHERSAVED==((ExpenseItemTree)currNode).getAfterStatus()) {
                        parentNode.setColor("red");
                    }
                }else {
                    ExpenseItemTree excurrnNode=(ExpenseItemTree)currNode;
                    if((ExpenseItemTree.DataStatusEnum.NOTSAVED==excurrnNode.getBeforestatus())&&(ExpenseItemTree.DataStatusEnum.CURRENTSAVED==excurrnNode.getAfterStatus())){
                        parentNode.setColor("blue");
                    }
                }

            }
        }
        else
        {
            // The child takes its parent's id, its own id and name, and a has-children flag set
            // from !isLeaf.
            TreeNode child = new TreeNode(parentNode.getId(), String.valueOf(currNode.getId()), currNode.getName(), !currNode.isLeaf());
            child.setIsOpened(currNode.isOpened());
            if(currNode.isLeaf()){
                if(leftTree){
                    if(ExpenseItemTree.DataStatusEnum.CURRENTSAVED==((ExpenseItemTree)currNode).getAfterStatus()
                        ||ExpenseItemTree.DataStatusEnum.OTHERSAVED==((ExpenseItemTree)currNode).getAfterStatus()) {
                        child.setColor("red");
                    }
                }else {
                    ExpenseItemTree excurrnNode=(ExpenseItemTree)currNode;
                    if((ExpenseItemTree.DataStatusEnum.NOTSAVED==excurrnNode.getBeforestatus())&&(ExpenseItemTree.DataStatusEnum.CURRENTSAVED==excurrnNode.getAfterStatus())){
                        child.setColor("blue");
                    }
                }

            }
            parentNode.addChild(child);
            // Descendants attach under the new child; for the root, pNode stays parentNode.
            pNode = child;
        }
        for(ITreeNode<?> c : currNode.getChildren()){
            // Null children are skipped, so they leave no gap in the view.
            if (c != null) {
                cloneSpecialTreeNode(false, pNode, c,leftTree);
            }
        }
    }
}
