/** Stand-in for the host platform's class of this name: the listener of the web office control's events. */
package kd.bos.form.control.events.webOffice;

import java.util.List;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
/**
 * Every callback is a default method with an empty body, so an implementer overrides only the
 * events it handles and the others do nothing.
 */
public interface WebOfficeDataListener {

    default void afterUpload(UploadEvent evt) {
    }

    default void onGetAllBookmarks(WebOfficeBookmarkEvent event) {
    }

    default void onGetAllCheckBoxes(WebOfficeCheckboxEvent event) {
    }

    default void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent event) {
    }

    default void onGetDocChangeCheckResult(WebOfficeDocChangeEvent event) {
    }

    default void onGetTextByBookmark(WebOfficeBookmarkValueEvent event) {
    }

    default void onIsFieldRevise(WebOfficeIsFieldReviseEvent event) {
    }

    default void onSendOpenStatus(WebOfficeOpenStatusEvent event) {
    }
}
