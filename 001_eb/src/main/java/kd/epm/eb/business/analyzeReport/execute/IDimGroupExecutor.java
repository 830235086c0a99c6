package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;

public interface IDimGroupExecutor {

    default void select(DatasetSelContext selContext) {
        // GAP: body to write
    }

    default DimGroupResult execute(DimGroupExecContext context) {
        // GAP: body to write
        return null;
    }

    default void select(Long dimGroupId, DatasetSelContext selContext) {
        // GAP: body to write
    }
}
