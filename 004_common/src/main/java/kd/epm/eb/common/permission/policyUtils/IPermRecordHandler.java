/*
 * Query row handler: it adds its columns and filters to a SQL builder, takes each row, then
 * returns what it collected.
 */
package kd.epm.eb.common.permission.policyUtils;

import kd.bos.algo.Row;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;

public interface IPermRecordHandler {

    // 处理查询结果行
    void dealRow(Row row);

    <T> T getResult();

    void addFilter(IPermRecordSqlBuilder sqlBuilder);

    void addSelFields(IPermRecordSqlBuilder sqlBuilder);

}
