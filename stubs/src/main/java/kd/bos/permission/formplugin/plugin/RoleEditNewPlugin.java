/** Stand-in for the host platform's class of this name: the role edit page with its function permission tree. */
package kd.bos.permission.formplugin.plugin;

import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;

public class RoleEditNewPlugin extends AbstractFormPlugin {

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
