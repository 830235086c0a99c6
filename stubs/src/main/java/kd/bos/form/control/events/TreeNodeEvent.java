/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.TreeView;
public class TreeNodeEvent {

    public Object getSource() {
        return null;
    }

    public int getRowKey() {
        return 0;
    }

    public Object getNodeId() {
        return null;
    }

    public TreeNodeEvent(Object analysisCanvasListPlugin, String parentid, String id) {
    }

    public TreeNodeEvent(TreeView viewTree, Object value, String focusNodeId) {
    }

    public TreeNodeEvent(TreeView treeLeft, String parentid, String id) {
    }

    public TreeNodeEvent(String value, String value2, String value3) {
    }

    public TreeNodeEvent(AttachmentPanel attachmentPanel, Object value, Object value2) {
    }

    public void setCancel(boolean cancel) {
    }

    public void setRowKey(int i) {
    }

    public Object getParentNodeId() {
        return null;
    }
}
