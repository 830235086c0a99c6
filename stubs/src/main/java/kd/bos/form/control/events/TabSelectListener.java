/** Stand-in for the host platform's class of this name: the listener of tab page selection. */
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}
