/*
 * Gathers the distinct multi-dimension fdimshortnums strings among main records of one business
 * control range; the range is applied as a query filter, and single-dimension rows are dropped as
 * they arrive.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Row;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;
import kd.epm.eb.common.permission.MainRecordSqlBuilder;

public class MainRecord4DimStrHandler extends AbstractMainRecordHandler{
    private Long currentBCRId;
    /**
     * A set, so a dimension string shared by several records appears once.
     */
    private Set<String> result = new HashSet<>(16);

    public MainRecord4DimStrHandler(Long currentBCRId){
        this.currentBCRId = currentBCRId;
    }


    @Override
    public void dealRow(Row row) {
        // 解析
        String dimShortStr = row.getString("fdimshortnums");
        boolean multiDim = DimMembPermUtil.isMultiDim(dimShortStr);
        if(multiDim){
            result.add(dimShortStr);
        }
    }

    @Override
    public void addSelFields(IPermRecordSqlBuilder sqlBuilder){
        super.addSelFields(sqlBuilder);
        sqlBuilder.addSelFields("fdimshortnums");
    }

    @Override
    public void addFilter(MainRecordSqlBuilder sqlBuilder){
        super.addFilter(sqlBuilder);
        // Restricts the query to rows of the range given at construction.
        sqlBuilder.addFilter("fbizctrlrangeid", currentBCRId);
    }

    @Override
    public <T> T getResult() {
        return (T) result;
    }
}
