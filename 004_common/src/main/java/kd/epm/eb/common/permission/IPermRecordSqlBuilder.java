package kd.epm.eb.common.permission;

/**
 * 成员权限记录查询语句构建器接口
 */
public interface IPermRecordSqlBuilder {

    /**
     * 设置查询字段
     * @param fields
     */
    void addSelFields(String ... fields);

    /**
     * 添加过滤条件：等于、in
     * @param name
     * @param val
     */
    void addFilter(String name, Object val);

    /**
     * 添加过滤条件：like
     * @param name
     * @param valStr
     */
    default void addLikeFilter(String name, Object valStr){
    }
    /**
     * The default addLikeFilter does nothing, so a like filter reaches the built query only if the
     * implementation overrides it.
     */
    String build();

    Object[] getArraysParams();

    String getTable();

}
