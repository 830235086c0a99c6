/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events.webOffice.event;

import java.util.List;

public class WebOfficeBookmarkEvent {

    public Object getId() {
        return null;
    }

    public List<String> getBookmarks() {
        return null;
    }
}
