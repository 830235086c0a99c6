/*
 * Mutable int holder that lets a callee report a count back to its caller; increase is a plain
 * unsynchronized pre-increment, so from 0 it returns 1.
 */
package kd.epm.eb.common.utils;

/**
 * 计数器，用于在方法间回传一个数量（如查询到的单元格数，-1 表示未查询）
 */
public class Counter {

    private int size = 0;

    public Counter() {
    }

    public Counter(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * 加一并返回新值
     */
    public int increase() {
        return ++size;
    }
}
