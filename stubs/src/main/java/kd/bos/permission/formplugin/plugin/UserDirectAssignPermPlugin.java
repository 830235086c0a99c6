/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.permission.formplugin.plugin;

import kd.bos.form.control.events.BeforeClickEvent;

public class UserDirectAssignPermPlugin {
    public Object allFuncPermTreeUtil;
    public Object allFuncPermTreeView;
    public Object permPageCacheUtil;
    public Object hasEnableOldDataRule;

    public void beforeClick(BeforeClickEvent evt) {
    }

    public void initialVariable() {
    }

    public void addListener() {
    }

    public void initializeDataPermCache() {
    }

    public Object getView() {
        return null;
    }

    public Object getModel() {
        return null;
    }
}
