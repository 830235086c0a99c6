/*
 * Keeps an ordered list of Condition rows forming one filter expression. selectQuote passes every
 * non-empty left and right dimension combination id to the given VarQuoteInfo. check validates
 * each row's required fields and the bracket balance, adding localized messages to the CheckResult
 * instead of throwing. Rows are numbered from 1 in messages, in list order.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.analysereport.constants.ConditionCompareType;
import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.utils.IDUtils;

public class JudgeCondition implements Serializable, IConditionData {
    private static final long serialVersionUID = 1L;
    /**
     * The live list is returned by getConditionList, so rows added through it are seen by check
     * and selectQuote.
     */
    List<Condition> conditionList = new ArrayList<>(16);

    public void addCondition(Condition condition) {
        conditionList.add(condition);
    }

    public List<Condition> getConditionList() {
        return conditionList;
    }

    @Override
    public void selectQuote(VarQuoteInfo quoteInfo) {
        // Both sides are reported for every row, so a fixed-value row still adds its rightVal if
        // one is set.
        for (Condition condition : conditionList) {
            if (IDUtils.isNotEmptyLong(condition.getLeftVal())) {
                quoteInfo.addDimGroupId(condition.getLeftVal());
            }
            if (IDUtils.isNotEmptyLong(condition.getRightVal())) {
                quoteInfo.addDimGroupId(condition.getRightVal());
            }
        }
    }

    @Override
    public void check(CheckResult checkResult) {
        // Row number shown in messages; the first row is 1.
        int i = 1;
        int bracketCount = 0;
        for (Condition condition : this.getConditionList()) {
            if (IDUtils.isNull(condition.getLeftVal())) {
                String format_1 = ResManager.loadResFormat("‘过滤条件’分录第%1行‘维度组合值’未填", "JudgeCondition_1", "epm-eb-common", i);
                checkResult.addErrorInfo(format_1);
            }
            // 右值为维度组合或固定值时，对应字段必填
            if (ConditionCompareType.DIMGROUP.getValue().equals(condition.getRightValueType()) && IDUtils.isNull(condition.getRightVal())) {
                String format_2 = ResManager.loadResFormat("‘过滤条件’分录第%s行‘组合值’未填", "JudgeCondition_2", "epm-eb-common", i);
                checkResult.addErrorInfo(format_2);
            } else if (ConditionCompareType.FIXDATA.getValue().equals(condition.getRightValueType()) && condition.getRightNumVal() == null) {
                String format_3 = ResManager.loadResFormat("‘过滤条件’分录第%s行‘固定值’未填", "JudgeCondition_3", "epm-eb-common", i);
                checkResult.addErrorInfo(format_3);
            }
            // Once the count drops below zero, counting stops. For example, rows with ')' then '('
            // give -1 and stay at -1, so the list is reported as unbalanced even though the later
            // bracket would have matched.
            if (bracketCount >= 0) {
                if (condition.isHasLeftBracket()) {
                    bracketCount++;
                }
                if (condition.isHasRightBracket()) {
                    bracketCount--;
                }
            }
            i++;
        }
        // Reported once for the whole list, after all the row errors.
        if (bracketCount != 0) {
            String format_4 = ResManager.loadKDString("‘过滤条件’分录的括号数不匹配", "JudgeCondition_4", "epm-eb-common");
            checkResult.addErrorInfo(format_4);
        }
    }
}
