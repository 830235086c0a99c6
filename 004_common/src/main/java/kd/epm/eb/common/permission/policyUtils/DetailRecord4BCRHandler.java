/*
 * Collects the main ids of detail rows whose permission value includes GIVE, querying only the
 * main ids held as keys of the given map.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.permission.DetailPermSqlBuilder;
import kd.epm.eb.common.permission.enums.DimMembPermType;

public class DetailRecord4BCRHandler extends AbstractDetailRecordHandler {

    /**
     * Only its keys are used here, as the main-id filter; it may be null until getIdMapPair
     * creates an empty map.
     */
    private Map<Long, Pair<Long, Object>> idMapPair;

    public DetailRecord4BCRHandler(Map<Long, Pair<Long, Object>> idMapPair) {
        this.idMapPair = idMapPair;
    }

    public Map<Long, Pair<Long, Object>> getIdMapPair(){
        if(idMapPair == null){
            idMapPair = new HashMap<>(16);
        }
        return idMapPair;
    }

    @Override
    public void dealRow(Row row) {
        // 1. 解析main行
        Long mainId = row.getLong("fid");
        // fpermval is narrowed to a byte, so only its low eight bits reach hasPerm.
        byte permVal = row.getInteger("fpermval").byteValue();

        if (!DimMembPermType.GIVE.hasPerm(permVal)) {
            return;
        }
        result.add(mainId);
    }

    public void addFilter(DetailPermSqlBuilder sqlBuilder){
        sqlBuilder.setMainIdsFilter(getIdMapPair().keySet());
    }

}
