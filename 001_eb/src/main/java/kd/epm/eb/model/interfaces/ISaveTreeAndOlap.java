package kd.epm.eb.model.interfaces;

/**
 * A tree that saves its dimension, members and member tree together.
 */
public interface ISaveTreeAndOlap {

    /**
     * 保存维度、成员及成员树
     */
    void actionSaveTreeMemAndOlap();
}
