/*
 * Detail-row handler that collects the checked ids whose permission rows grant the GIVE right. The
 * query is limited to the main record ids that are keys of idMap. Each returned row's "fid" is
 * mapped back to its id, and the result is a set, so an id granted on several rows appears once.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.epm.eb.common.permission.DetailPermSqlBuilder;
import kd.epm.eb.common.permission.enums.DimMembPermType;

public class NoMembRecordHandler<R> extends AbstractDetailRecordHandler {

    private Set<R> resultVal = new HashSet<>(16);
    private Map<Long, R> idMap;

    public NoMembRecordHandler(Map<Long, R> idMap) {
        this.idMap = idMap;
    }


    @Override
    public void dealRow(Row row) {
        Long mainId = row.getLong("fid");
        R checkFileId = idMap.get(mainId);
        byte permVal = (byte) row.getInteger("fpermval").intValue();
        // Rows whose main id is not in idMap, or whose permission value lacks the GIVE bit, are
        // ignored.
        if (checkFileId != null && DimMembPermType.GIVE.hasPerm(permVal)) {
            resultVal.add(checkFileId);
        }
    }

    @Override
    public void addFilter(DetailPermSqlBuilder sqlBuilder) {
        super.addFilter(sqlBuilder);
        sqlBuilder.setMainIdsFilter(idMap.keySet());
    }

    @Override
    public <T> T getResult() {
        // Unchecked cast: callers must ask for a Set of the idMap value type.
        return (T) resultVal;
    }
}
