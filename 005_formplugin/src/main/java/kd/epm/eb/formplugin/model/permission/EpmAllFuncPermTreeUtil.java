package kd.epm.eb.formplugin.model.permission;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;

/**
 * Function permission tree of the EB role and user permission pages: the platform tree, plus the
 * loading of an application node's children on demand (used to expand the EB application node
 * under its cloud when only the node itself was checked).
 */
public class EpmAllFuncPermTreeUtil extends AllFuncPermTreeUtil {

    /**
     * 角色分配页面.
     */
    private final boolean isRole;

    /**
     * 新版预算（EB）页面.
     */
    private final boolean isNewEb;

    /**
     * 用户分配页面当前选中的维度对象（体系），-1 表示未选中.
     */
    private final Long curSelDimObjId;

    public EpmAllFuncPermTreeUtil(TreeView allFuncPermTreeView, String appNum, String permDimType, Boolean isRole, Boolean isNewEb) {
        super(allFuncPermTreeView, appNum, permDimType);
        this.isRole = Boolean.TRUE.equals(isRole);
        this.isNewEb = Boolean.TRUE.equals(isNewEb);
        this.curSelDimObjId = -1L;
    }

    public EpmAllFuncPermTreeUtil(TreeView allFuncPermTreeView, String appNum, String permDimType, Long curSelDimObjId) {
        super(allFuncPermTreeView, appNum, permDimType);
        this.isRole = false;
        this.isNewEb = false;
        this.curSelDimObjId = curSelDimObjId == null ? -1L : curSelDimObjId;
    }

    /**
     * 加载节点的子节点；reload 为 true 时先收起该节点，使其子节点按当前勾选状态重新加载.
     */
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent, boolean reload) {
        if (reload && treeView != null && treeNodeEvent.getNodeId() != null) {
            treeView.collapse(String.valueOf(treeNodeEvent.getNodeId()));
        }
        super.queryTreeNodeChildren(treeNodeEvent);
    }
}
