/** Stand-in for the host platform's class of this name: the page that assigns permissions to a user directly. */
package kd.bos.permission.formplugin.plugin;

import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;

public class UserDirectAssignPermPlugin extends AbstractFormPlugin {

    protected AllFuncPermTreeUtil allFuncPermTreeUtil;

    protected TreeView allFuncPermTreeView;

    protected PermPageCacheUtil permPageCacheUtil;

    protected boolean hasEnableOldDataRule;

    public void initialVariable() {
        permPageCacheUtil = new PermPageCacheUtil(getPageCache());
        allFuncPermTreeView = getControl("allfuncpermtree");
    }

    public void addListener() {
    }

    public void initializeDataPermCache() {
    }
}
