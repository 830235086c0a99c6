/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public kd.bos.form.IFormView getView(String pageId) {
        return null;
    }
}
