/*
 * Condition data that reports its quotes through IVarQuote, with a check hook that does nothing
 * unless overridden.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.IVarQuote;

public interface IConditionData extends IVarQuote {
    default void check(CheckResult checkResult) {
    }
}
