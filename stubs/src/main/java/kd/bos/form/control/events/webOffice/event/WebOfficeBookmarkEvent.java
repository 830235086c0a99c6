/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;
import java.util.List;

/** The web office editor's answer to a request for the document's bookmarks: the id asked under and the bookmarks. */
public class WebOfficeBookmarkEvent extends EventObject {

    private final Object id;

    private final List<String> bookmarks;

    public WebOfficeBookmarkEvent(Object source, Object id, List<String> bookmarks) {
        super(source);
        this.id = id;
        this.bookmarks = bookmarks;
    }

    public Object getId() {
        return id;
    }

    public List<String> getBookmarks() {
        return bookmarks;
    }
}
