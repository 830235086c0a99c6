/*
 * Base for handlers that read detail permission rows: it selects fpermval and fid, exposes a
 * shared id set as the result, and routes filtering to a detail-builder overload that subclasses
 * override.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.permission.DetailPermSqlBuilder;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;

// 处理结构记录的抽象类
abstract class AbstractDetailRecordHandler implements IPermRecordHandler{

    protected Set<Long> result = new HashSet<>(16);

    @Override
    public <T> T getResult() {
        return (T) result;
    }

    @Override
    public void addSelFields(IPermRecordSqlBuilder sqlBuilder){
        sqlBuilder.addSelFields("fpermval", "fid");
    }

    @Override
    public void addFilter(IPermRecordSqlBuilder sqlBuilder){
        // The cast fails unless the builder passed in is a DetailPermSqlBuilder.
        addFilter((DetailPermSqlBuilder) sqlBuilder);
    }

    public void addFilter(DetailPermSqlBuilder sqlBuilder){}

}
