/*
 * Fills the detail arrays of known main records from detail rows. Each row becomes a
 * DimMembPermDetailRecord stored under its fseq, at the slot given by fmembseq, so rows sharing a
 * main id and seq form one combination across dimensions; rows of unknown main ids are skipped,
 * and the query is limited to the map's keys.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.Map;

import kd.bos.algo.Row;
import kd.epm.eb.common.permission.DetailPermSqlBuilder;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;

import org.jetbrains.annotations.NotNull;

// 处理结构记录
public class DetailRecordHandler extends AbstractDetailRecordHandler {

    /**
     * Shared with the caller; dealRow writes into the records it holds.
     */
    private Map<Long, DimMembPermRecord> mainRecordMap;

    public DetailRecordHandler(@NotNull Map<Long, DimMembPermRecord> mainRecordMap) {
        this.mainRecordMap = mainRecordMap;
    }

    public Map<Long, DimMembPermRecord> getMainRecordMap(){
        return mainRecordMap;
    }


    @Override
    public void dealRow(Row row) {


        // 1. 解析main行
        Long mainId = row.getLong("fid");
        DimMembPermRecord mainRecord = mainRecordMap.get(mainId);

        if(mainRecord == null){
            return;
        }

        // fpermval is cast to a byte below; a true fmembtype means the entry is not a member,
        // hence the negation for isMember.
        int permVal = row.getInteger("fpermval");
        // 解析表行
        DimMembPermDetailRecord detailRecord = new DimMembPermDetailRecord(mainId,
                row.getLong("fentryid"),// entryId
                row.getLong("fmemberid"),//memberId
                (byte) permVal,// permVal
                row.getInteger("fseq"),//seq
                !row.getBoolean("fmembtype"),  //isMember
                row.getInteger("fmembseq")//memberSeq
        );

        // 使用seq作为键
        int seq = row.getInteger("fseq");
        // Creates the per-seq array once, sized by the main record's dimension count, so fmembseq
        // must be below getDimSize(); with two dimensions, fmembseq 0 and 1 fill one seq's array.
        DimMembPermDetailRecord[] dimMembPermDetailRecords = mainRecord.getAllDetailRecords().computeIfAbsent(seq,key-> new DimMembPermDetailRecord[mainRecord.getDimSize()]);
        dimMembPermDetailRecords[detailRecord.getMemberSeq()] = detailRecord;
    }

    public void addSelFields(IPermRecordSqlBuilder iPermRecordSqlBuilder){
        super.addSelFields(iPermRecordSqlBuilder);
        iPermRecordSqlBuilder.addSelFields(
                "fentryid"
                ,"fmemberid"
                ,"fseq"
                ,"fmembseq"
                ,"fmembtype"
        );
    }

    public void addFilter(DetailPermSqlBuilder sqlBuilder){
        sqlBuilder.setMainIdsFilter(mainRecordMap.keySet());
    }

}
