/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of that page id. */
    public kd.bos.form.IFormView getView(String pageId) {
        return kd.bos.mvc.form.FormView.ofPage(pageId);
    }
}
