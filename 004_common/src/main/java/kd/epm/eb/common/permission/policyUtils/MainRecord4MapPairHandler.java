/*
 * Maps each main record's fid to a Pair of a Long key column and an untyped value column, both
 * named by the caller and added to the select list.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;

public class MainRecord4MapPairHandler extends AbstractMainRecordHandler {

    private Map<Long, Pair<Long,Object>> idMapPair = new HashMap<>(16);

    private String keyField;
    private String valField;

    public MainRecord4MapPairHandler(String keyField,String valField){
        this.keyField = keyField;
        this.valField = valField;
    }

    @Override
    public void dealRow(Row row) {

        // 解析
        Long id = row.getLong("fid");
        Long key = row.getLong(keyField);
        // Read with get, so the value keeps whatever type the row returns; a later row with the
        // same fid replaces the earlier pair.
        Object val = row.get(valField);

        Pair<Long,Object> pair = new Pair<>(key, val);
        idMapPair.put(id,pair);

    }

    @Override
    public void addSelFields(IPermRecordSqlBuilder sqlBuilder){
        super.addSelFields(sqlBuilder);
        sqlBuilder.addSelFields(keyField,valField);
    }

    @Override
    public <T> T getResult() {
        return (T) idMapPair;
    }
}
