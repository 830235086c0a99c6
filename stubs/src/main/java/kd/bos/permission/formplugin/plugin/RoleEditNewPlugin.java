/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;

public class RoleEditNewPlugin {
    public Object allFuncPermTreeUtil;
    public Object allFuncPermTreeView;
    public Object permPageCacheUtil;
    public Object hasEnableOldDataRule;

    public void registerListener(EventObject e) {
    }

    public void beforeClick(BeforeClickEvent evt) {
    }

    public void initialVariable() {
    }

    public void addListener() {
    }

    public void initializeDataPermCache() {
    }

    public void addClickListeners(String value) {
    }

    public IFormView getView() {
        return null;
    }

    public Object getPageCache() {
        return null;
    }
}
