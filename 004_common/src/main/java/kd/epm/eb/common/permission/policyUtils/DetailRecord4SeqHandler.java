/*
 * Extends DetailRecordHandler so that a detail row is kept only when its fseq is one of the
 * sequence numbers listed for its main id. The query is narrowed to the union of all listed
 * sequence numbers, and each row is rechecked against its own main id's set, since the union can
 * admit a seq that belongs to another main record.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.epm.eb.common.permission.DetailPermSqlBuilder;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;

import org.jetbrains.annotations.NotNull;

// 处理结构记录，且同时有序号限制
public class DetailRecord4SeqHandler extends DetailRecordHandler {

    private Map<Long, Set<Integer>> mainIdSeqMap;

    public DetailRecord4SeqHandler(@NotNull Map<Long, DimMembPermRecord> mainRecordMap,
                                   @NotNull Map<Long, Set<Integer>> mainIdSeqMap) {
        super(mainRecordMap);
        this.mainIdSeqMap = mainIdSeqMap;
    }

    @Override
    public void dealRow(Row row) {


        // 1. 解析main行
        Long mainId = row.getLong("fid");
        Integer seq = row.getInteger("fseq");
        // A main id absent from the map drops all of its rows.
        Set<Integer> refSeqSet = mainIdSeqMap.get(mainId);
        if(refSeqSet == null || !refSeqSet.contains(seq)){
            return;
        }

        super.dealRow(row);
    }

    public void addFilter(IPermRecordSqlBuilder iPermRecordSqlBuilder){
        super.addFilter(iPermRecordSqlBuilder);
    }

    public void addFilter(DetailPermSqlBuilder sqlBuilder){
        super.addFilter(sqlBuilder);
        Set<Integer> allSeq = new HashSet<>(16);
        mainIdSeqMap.values().forEach(allSeq::addAll);
        // 过滤序号
        sqlBuilder.addFilter("fseq", allSeq);
    }

}
