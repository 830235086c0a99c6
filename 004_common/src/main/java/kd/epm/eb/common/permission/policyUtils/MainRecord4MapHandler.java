/*
 * Maps each main record's fid to the Long value of one caller-named column, which it adds to the
 * selected fields.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;

/**
 * 单个字段结果接收,<fid,targetField>
 */
public class MainRecord4MapHandler extends AbstractMainRecordHandler {

    /**
     * Also returned by getIdMap and getResult, so both give the same live map; a repeated fid
     * keeps the last row's value.
     */
    private Map<Long,Long> idMap = new HashMap<>();
    private String targetField;

    public MainRecord4MapHandler(String targetField){
        this.targetField = targetField;
    }

    public Map<Long,Long> getIdMap(){
        return idMap;
    }

    @Override
    public void dealRow(Row row) {

        // 解析
        idMap.put(row.getLong("fid"),row.getLong(targetField));

    }

    @Override
    public void addSelFields(IPermRecordSqlBuilder sqlBuilder){
        super.addSelFields(sqlBuilder);
        sqlBuilder.addSelFields(targetField);
    }

    @Override
    public <T> T getResult() {
        return (T) idMap;
    }
}
