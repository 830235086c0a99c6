package kd.epm.eb.formplugin.model.permission;

import kd.bos.form.control.events.TreeNodeEvent;

public class EpmAllFuncPermTreeUtil {

    public EpmAllFuncPermTreeUtil() {
        // GAP: body to write
    }

    public EpmAllFuncPermTreeUtil(Object allFuncPermTreeView, Object value, String permDimType, Boolean value2, Boolean isNewEb) {
        // GAP: body to write
    }

    public EpmAllFuncPermTreeUtil(Object allFuncPermTreeView, Object value, String permDimType, Long curSelDimObjId) {
        // GAP: body to write
    }

    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent, boolean value) {
        // GAP: body to write
    }
}
