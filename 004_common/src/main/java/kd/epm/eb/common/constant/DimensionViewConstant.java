/*
 * Names the controls, cache keys and action texts of a two-tree dimension picker, with left and
 * right variants of each key. Each left key has a right key of the same shape, so code on one side
 * can be mirrored for the other.
 */
package kd.epm.eb.common.constant;

public interface DimensionViewConstant {
    String LEFT_SELECTALL = "leftselectall";
    String LEFT_CLEANALL = "leftcleanall";
    String LEFT_OPENALL = "leftopenall";
    String LEFT_CLOSEALL = "leftcloseall";
    String RIGHT_SELECTALL = "rightselectall";
    String RIGHT_CLEANALL = "rightcleanall";
    String RIGHT_OPENALL = "rightopenall";
    String RIGHT_CLOSEALL = "rightcloseall";
    /**
     * These are actions that add or remove selected members.
     */
    String BTN_ADD_SELECT = "addselect";
    String BTN_ADD_SUBLEVEL = "addsublevel";
    String BTN_ADD_SAMELEVEL = "addsamelevel";
    String BTN_REMOVE = "remove";
    String BTN_REMOVEALL = "removeall";
    /**
     * These are the move buttons, single or all, between the two entry lists.
     */
    String BTN_ENTRYSELECT = "go";
    String BTN_ENTRYSELECTALL = "allgo";
    String BTN_ENTRYBACK = "back";
    String BTN_ENTRYBACKALL = "allback";
    String BTN_CONFIRM = "btn_confirm";

    /**
     * These are the tree control keys, followed by cached id sets, the focused node and the root
     * node id for each side.
     */
    String LEFT_TREE = "lefttreeview";
    String RIGHT_TREE = "righttreeview";

    String LEFT_TREEIDS = "lefttreeids";
    String RIGHT_TREEIDS = "righttreeids";
    String LEFT_CURRENTNODE = "left_curNode";
    String RIGHT_CURRENTNODE = "right_curNode";
    String LEFT_ROOTNODEID = "left_rootNodeId";
    String RIGHT_ROOTNODEID = "right_rootNodeId";
    String ROOT_NODE = "rootNode";

    /**
     * The right entry list key is the left one plus "1".
     */
    String LEFT_ENTRYENTITY = "treeentryentity";
    String RIGHT_ENTRYENTITY = "treeentryentity1";

    String LEFT_SELECTNODES = "left_selectNode";
    String RIGHT_SELECTNODES = "right_selectNode";

    String LRESULT = "lresult";//左边树中待选框
    String LFOCUS= "lfocus";//左边树中获焦节点
    String LOLDCACHE = "loldcache";//左边树中当前节点数据缓存

    String RRESULT = "rresult";//右边树中待选框
    String RFOCUS= "rfocus";//右边树中获焦节点
    String ROLDCACHE = "roldcache";//右边树中当前节点数据缓存

    /**
     * GO is "add" and BACK is "remove", which is the same text as BTN_REMOVE, so a comparison
     * against either one matches both.
     */
    String GO= "add";//往右走
    String BACK = "remove";//往左走
    String ENTRYENTITY = "entryentity";
}
