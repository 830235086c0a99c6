package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;

/**
 * Evaluates one dimension group (a cell of a dataset or a formula over other groups).
 */
public interface IDimGroupExecutor {

    /**
     * Records the dataset dimensions whose members come from function arguments or the page.
     */
    void select(DatasetSelContext selContext);

    DimGroupResult execute(DimGroupExecContext context);

    /**
     * Lets the group with this id select; an unknown id selects nothing.
     */
    default void select(Long dimGroupId, DatasetSelContext selContext) {
        if (dimGroupId == null || selContext.getDimGroupExecutorMap() == null) {
            return;
        }
        IDimGroupExecutor executor = selContext.getDimGroupExecutorMap().get(dimGroupId);
        if (executor != null) {
            executor.select(selContext);
        }
    }
}
