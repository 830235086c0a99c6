/** Stand-in for the host platform's class of this name: the function permission tree (clouds, apps, forms) of the permission pages. */
package kd.bos.permission.formplugin.util;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;

public class AllFuncPermTreeUtil {

    protected TreeView treeView;

    protected String appNum;

    protected String permDimType;

    public AllFuncPermTreeUtil(TreeView treeView, String appNum, String permDimType) {
        this.treeView = treeView;
        this.appNum = appNum;
        this.permDimType = permDimType;
    }

    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
    }
}
