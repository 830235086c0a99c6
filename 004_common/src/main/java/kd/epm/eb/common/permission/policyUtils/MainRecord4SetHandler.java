/*
 * Collects the distinct fid values of main permission rows, using only the parent's fid select and
 * no extra filter.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Row;

public class MainRecord4SetHandler extends AbstractMainRecordHandler {
    private Set<Long> mainIds = new HashSet<>(16);
    @Override
    public void dealRow(Row row) {
        // 解析
        mainIds.add(row.getLong("fid"));
    }

    @Override
    public <T> T getResult() {
        return (T) mainIds;
    }
}
