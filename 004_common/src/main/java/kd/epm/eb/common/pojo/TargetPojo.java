/*
 * Generic pair of a parsed target object and its start position in the source text, with fluent
 * setters.
 */
package kd.epm.eb.common.pojo;

/**
 *
 * 用处就是： 获取一个实体的目标对象，并且同时获取其存在于文本内容中的位置
 *
 * @param <T>
 */
@SuppressWarnings("all")
public class TargetPojo<T> {
    //目标对象
    private T target;
    //该解析实体在原始内容中的起始位置
    private Integer indexInteger;

    public T getTarget() {
        return target;
    }

    /**
     * The setters return this, so both values can be set in one chain, e.g. new
     * TargetPojo<String>().setTarget(s).setIndexInteger(5); java.beans introspection does not
     * treat non-void methods as setters.
     */
    public TargetPojo<T> setTarget(T target) {
        this.target = target;
        return this;
    }

    public Integer getIndexInteger() {
        return indexInteger;
    }

    public TargetPojo<T> setIndexInteger(Integer indexInteger) {
        this.indexInteger = indexInteger;
        return this;
    }
}
