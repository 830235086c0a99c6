/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.form;

import java.util.List;

import kd.bos.form.IFormView;

/** What a plug-in sends to the client of its view; an action (a download, say) is shown by the view. */
public class ClientViewProxy implements kd.bos.form.IClientViewProxy {

    private final IFormView view;

    public ClientViewProxy(IFormView view) {
        this.view = view;
    }

    @Override
    public void addAction(String value, String url) {
        addAction(value, (Object) url);
    }

    @Override
    public void addAction(String value, Object paras) {
        if (view instanceof FormView) {
            ((FormView) view).show("action " + value, paras);
        }
    }

    @Override
    public void invokeControlMethod(String key, String method, Object[] args) {
        if (view instanceof FormView) {
            ((FormView) view).getControlCalls().add(key + "." + method + ": " + java.util.Arrays.deepToString(args));
        }
    }

    public void setFieldProperty(String key, String value, List attaches) {
    }

    public void removeAction(String key) {
    }
}
