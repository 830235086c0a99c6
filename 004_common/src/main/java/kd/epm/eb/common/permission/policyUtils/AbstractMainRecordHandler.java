/*
 * Base for handlers that read main permission rows: fid is always selected, and the generic filter
 * call is cast to a MainRecordSqlBuilder overload that adds nothing unless a subclass overrides
 * it.
 */
package kd.epm.eb.common.permission.policyUtils;

import kd.epm.eb.common.permission.IPermRecordSqlBuilder;
import kd.epm.eb.common.permission.MainRecordSqlBuilder;

public abstract class AbstractMainRecordHandler implements IPermRecordHandler{

    @Override
    public void addSelFields(IPermRecordSqlBuilder sqlBuilder){
        sqlBuilder.addSelFields("fid");
    }

    @Override
    public void addFilter(IPermRecordSqlBuilder sqlBuilder){
        addFilter((MainRecordSqlBuilder) sqlBuilder);
    }

    public void addFilter(MainRecordSqlBuilder sqlBuilder){}

}
