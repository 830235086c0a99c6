/*
 * Builds a parameterized select statement for a permission record table. Callers add select fields
 * and filters, then build joins the fields, the table from getTable and the collected
 * and-conditions. getTable returns null here, so subclasses override it to name the table. Each
 * filter appends SQL text with ? placeholders and adds its values to params in the same order, and
 * getArraysParams hands them out for execution.
 */
package kd.epm.eb.common.permission;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.utils.SqlBatchUtils;

public class AbstructPermRecordSqlBuilder implements IPermRecordSqlBuilder{

    /*
     * 查询字段
     */
    protected Set<String> selFields = new HashSet<>(16);

    /*
     * 参数
     */
    protected List<Object> params = new LinkedList<>();;

    /**
     * Each condition starts with " and "; build strips that five-character prefix from the first
     * one.
     */
    protected StringBuilder paramBuilder = new StringBuilder();;



    public List<Object> getParams() {
        return this.params;
    }

    @Override
    public Object[] getArraysParams() {
        return this.params.toArray();
    }

    @Override
    public void addSelFields(String... fieldKeys){
        for (String key : fieldKeys) {
            this.selFields.add(key);
        }
    }

    @Override
    public String getTable() {
        return null;
    }

    /**
     * Null values add nothing. An empty collection adds the always-false '1' = '0' with no
     * parameter, and one element becomes key = ?. For example, three elements become key in (...)
     * with the placeholder list from SqlBatchUtils, and all three values are appended.
     */
    @Override
    public void addFilter(String key, Object val){
        if (val == null)
            return;

        if (val instanceof Collection) {
            Collection vals = (Collection) val;
            if (vals.isEmpty()) {
                this.paramBuilder.append(" and '1' = '0'");
            } else if (vals.size()==1) {
                this.paramBuilder.append(" and ").append(key).append(" = ?");
                this.params.add(((Collection<?>) val).iterator().next());
            } else {
                this.paramBuilder.append(" and ").append(key).append(" in (").append(SqlBatchUtils.getBatchParamsSql(vals.size())).append(')');
                this.params.addAll(vals);
            }
        } else {
            this.paramBuilder.append(" and ").append(key).append(" = ?");
            this.params.add(val);
        }
    }

    @Override
    public void addLikeFilter(String key, Object val) {
        if (val == null)
            return;
        this.paramBuilder.append(" and ").append(key).append(" like ?");
        // Wraps the value's text in % on both sides, so abc becomes %abc% and matches anywhere in
        // the column.
        this.params.add('%' + val.toString() + '%');
    }

    @Override
    public String build(){
        final StringBuilder sqlBuilder = new StringBuilder();
        // With no select fields the result is an empty string, even if filters were added.
        if (this.selFields.size() > 0) {
            sqlBuilder.append("select ");
            // selFields is a HashSet, so the column order in the select list is not fixed.
            for (String key : this.selFields) {
                sqlBuilder.append(key).append(',');
            }
            sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
            sqlBuilder.append(" from ").append(getTable());
            // 空集合条件不带参数，需按条件文本判断是否拼接 where
            if (this.paramBuilder.length() > 0) {
                sqlBuilder.append(" where ").append(this.paramBuilder.substring(5));
            }
        }
        return sqlBuilder.toString();
    }
}
