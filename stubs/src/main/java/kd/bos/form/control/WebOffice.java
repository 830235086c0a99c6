/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import java.util.List;
/**
 * Each method has an empty body, so calls here have no effect and nothing reaches a client.
 */
public class WebOffice extends Control {

    public void modifyMarks(List marks) {
    }

    public void addTable(String tableKey, String[][] tableData) {
    }

    public void getAllBookmarks(String key) {
    }

    public void addUploadListener(Object analyseTmpWebOfficeBase) {
    }

    public void addDataListener(Object analyseTmpWebOfficeBase) {
    }

    public void setTrackingMode(String userName, Object value) {
    }

    public void save(String value, String value2) {
    }

    public void openNew(Object word) {
    }

    public void open(String docUrl) {
    }

    public void setTitlebar(boolean titlebar) {
    }

    public void setCaption(String caption) {
    }

    public void setMenubar(boolean menubar) {
    }

    public void locateMark(String bookMarkKey) {
    }
}
