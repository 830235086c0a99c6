/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

/** A tree node checked or unchecked. */
public class TreeNodeCheckEvent extends TreeNodeEvent {

    private boolean checked;

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, boolean checked) {
        super(source, parentNodeId, nodeId);
        this.checked = checked;
    }

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId) {
        this(source, parentNodeId, nodeId, true);
    }

    public boolean isChecked() {
        return checked;
    }
}
