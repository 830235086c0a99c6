/*
 * Collects main records as a map from fid to fdimshortnums, keeping a row when it belongs to the
 * given business control range, or when it is a single-dimension record whose dimension string is
 * in the base-view set. It adds no query filter of its own, so range selection happens row by row.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;

public class MainRecord4DimHandler extends AbstractMainRecordHandler {
    private Long currentBCRId;
    private Set<String> dimShortNumsOnBaseView;
    /**
     * Returned by getResult; a later row with the same fid overwrites an earlier one.
     */
    private Map<Long, String> result = new HashMap<>(16);

    public MainRecord4DimHandler(Long currentBCRId,
                                 Set<String> dimShortNumsOnBaseView){
        this.currentBCRId = currentBCRId;
        this.dimShortNumsOnBaseView = dimShortNumsOnBaseView;

    }

    @Override
    public void dealRow(Row row) {
        // 解析
        Long id = row.getLong("fid");
        Long bcrId = row.getLong("fbizctrlrangeid");
        String dimShortStr = row.getString("fdimshortnums");

        boolean multiDim = DimMembPermUtil.isMultiDim(dimShortStr);
        // 当前工作范围下的，或基础视图下的单维度记录
        if(currentBCRId.equals(bcrId)){
            result.put(id,dimShortStr);
        }else if(!multiDim && dimShortNumsOnBaseView != null && dimShortNumsOnBaseView.contains(dimShortStr)){
            result.put(id,dimShortStr);
        }
    }

    @Override
    public void addSelFields(IPermRecordSqlBuilder sqlBuilder){
        super.addSelFields(sqlBuilder);
        sqlBuilder.addSelFields(
                "fdimshortnums",
                "fbizctrlrangeid");
    }

    @Override
    public <T> T getResult() {
        return (T) result;
    }
}
