/*
 * Holds the sort step: a sort-way code, the id of the field sorted on, and an optional judge
 * condition for condition-based sorting. selectQuote records the sort field as a dimension-group
 * id and adds the condition's references. check requires a sort field for every way except NULL,
 * and a non-empty condition for the two condition ways.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonTypeName;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.constants.SortWayEnum;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 排序方式
 */
@JsonTypeName("SortWay")
public class SortWay extends FunctionStepData {

    private static final long serialVersionUID = 8630017446318042793L;

    /**
     * 排序方式，取值见 SortWayEnum
     */
    private String sortWay;

    /**
     * 排序依据
     */
    private Long sortAccord;

    /**
     * 条件排序的判断条件
     */
    private JudgeCondition sortJudgeCondition;

    public String getSortWay() {
        return this.sortWay;
    }

    public void setSortWay(String sortWay) {
        this.sortWay = sortWay;
    }

    public Long getSortAccord() {
        return this.sortAccord;
    }

    public void setSortAccord(Long sortSelectShowData) {
        this.sortAccord = sortSelectShowData;
    }

    public JudgeCondition getSortCondition() {
        return this.sortJudgeCondition;
    }

    public void setSortCondition(JudgeCondition sortJudgeCondition) {
        this.sortJudgeCondition = sortJudgeCondition;
    }

    @Override
    @JSONField(serialize = false, deserialize = false)
    public FunctionStepEnum getStepType() {
        return FunctionStepEnum.SORTWAY;
    }

    @Override
    public void selectQuote(VarQuoteInfo quoteInfo) {
        // sortAccord is recorded as a dimension-group id, the same kind of id that ShowLayout
        // records for dimension-group rows.
        if (IDUtils.isNotEmptyLong(sortAccord)) {
            quoteInfo.addDimGroupId(sortAccord);
        }
        if (this.sortJudgeCondition != null) {
            this.sortJudgeCondition.selectQuote(quoteInfo);
        }
    }

    @Override
    public void check(CheckResult checkResult) {
        // Every rule below compares against this enum value, so a code that maps to
        // SortWayEnum.NULL skips the sort-field requirement.
        SortWayEnum sortWayByVal = SortWayEnum.getSortWayByVal(this.getSortWay());
        if (SortWayEnum.NULL != sortWayByVal && IDUtils.isNull(this.getSortAccord())) {
            checkResult.addErrorInfo(ResManager.loadKDString("排序依据字段未填", "SortWay_1", "epm-eb-common"));
        }
        JudgeCondition sortCondition = this.getSortCondition();
        // A missing condition and a condition with an empty list give the same error.
        if ((SortWayEnum.CONDITIONDOWN == sortWayByVal || SortWayEnum.CONDITIONUP == sortWayByVal)
                && (sortCondition == null || this.getSortCondition().getConditionList().isEmpty())) {
            checkResult.addErrorInfo(ResManager.loadKDString("条件判断升降序分录不能为空", "SortWay_2", "epm-eb-common"));
        }
        // The condition is validated whenever it is present, even when the sort way is not one of
        // the condition ways.
        if (sortCondition != null) {
            sortCondition.check(checkResult);
        }
    }

}
