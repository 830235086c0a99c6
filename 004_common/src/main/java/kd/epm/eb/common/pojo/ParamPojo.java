/*
 * Wraps a varargs list so that its items can be read back by position, typed as whatever the
 * caller assigns them to.
 */
package kd.epm.eb.common.pojo;

/**
 * 参数实体类
 */
public class ParamPojo {
    private final Object[] objectArray;

    public ParamPojo(Object... objectArray) {
        this.objectArray = objectArray;
    }

    @SuppressWarnings("unchecked")
    public <R> R get(int indexInt) {
        // Because of erasure, a wrong type surfaces as a ClassCastException at the caller's
        // assignment rather than here. An index outside the array throws
        // ArrayIndexOutOfBoundsException.
        return (R) objectArray[indexInt];
    }
}
