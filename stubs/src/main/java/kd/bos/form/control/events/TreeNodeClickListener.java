/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent event) {
    }
}
