package kd.epm.eb.model.interfaces;

/**
 * A tree that builds its preset subtrees.
 */
public interface IInitSpecialTree {

    /**
     * 初始化预置的下级树
     */
    void initSpecialTrees();
}
