/** Stand-in for the host platform's class of this name: the listener that sets a list's filter. */
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent evt);
}
