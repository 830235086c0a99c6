/*
 * Finds where given members appear in the detail table: the query is filtered to those member ids,
 * and each row yields a {mainId, seq} pair appended to a list.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.Row;
import kd.epm.eb.common.permission.DetailPermSqlBuilder;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;

public class MembPermRecordHandler extends AbstractDetailRecordHandler {

    // 传入成员，返回<mainid,seq>对
    private Collection<Long> memberIds;
    /**
     * Unlike the inherited id set, which stays empty here, this list keeps duplicates and row
     * order.
     */
    private List<Object[]> mainIdSeqVal = new LinkedList<>();

    public MembPermRecordHandler(Collection<Long> memberIds){
        this.memberIds = memberIds;
    }

    @Override
    public void dealRow(Row row) {
        // 解析
        Integer seq = row.getInteger("fseq");
        Long mainId = row.getLong("fid");
        mainIdSeqVal.add(new Object[]{mainId,seq});

    }

    public void addSelFields(IPermRecordSqlBuilder sqlBuilder){
        super.addSelFields(sqlBuilder);
        sqlBuilder.addSelFields("fseq","fid");
    }

    @Override
    public void addFilter(DetailPermSqlBuilder sqlBuilder){
        // The parent's filter adds nothing, so only the member-id filter applies.
        super.addFilter(sqlBuilder);
        sqlBuilder.setMembIdsFilter(memberIds);
    }

    @Override
    public <T> T getResult() {
        return (T) mainIdSeqVal;
    }
}
