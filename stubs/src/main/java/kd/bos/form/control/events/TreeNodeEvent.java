/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** A tree node event: the tree (source), the parent node id and the node id. */
public class TreeNodeEvent extends EventObject {

    private final Object parentNodeId;
    private final Object nodeId;
    private int rowKey;
    private boolean cancel;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source == null ? new Object() : source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
