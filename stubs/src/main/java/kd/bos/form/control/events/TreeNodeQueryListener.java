/** Stand-in for the host platform's class of this name: the listener of lazy tree node loading. */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent event);
}
