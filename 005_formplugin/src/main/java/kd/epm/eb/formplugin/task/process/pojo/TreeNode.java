package kd.epm.eb.formplugin.task.process.pojo;

/**
 * 任务处理树的节点：子节点的保存方式由子类决定
 */
public abstract class TreeNode {

    /**
     * 加一个子节点
     */
    public abstract void addChildNode(TreeNode childNode);

    /**
     * 是否有子节点
     */
    public abstract boolean hasChild();
}
