/*
 * Describes the member-filter step: a list of member ranges, each naming a dimension by number
 * with its chosen members and an optional view, plus an optional judge condition. selectQuote
 * resolves the numbers to ids through the model cache and records member, view and condition
 * references in the given VarQuoteInfo. check adds one error when no range exists. Otherwise it
 * adds per-row errors and then runs the condition's own checks.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 成员范围
 */
@JsonTypeName("MemberFilter")
public class MemberFilter extends FunctionStepData {

    private static final long serialVersionUID = -8720262645061439689L;

    /**
     * 成员范围
     */
    private List<MemberRange> memberRanges;

    /**
     * 过滤条件
     */
    private JudgeCondition filterJudgeCondition;

    /**
     * @return List<MemberRange> 成员范围
     */
    public List<MemberRange> getMemberRanges() {
        // Created lazily and kept, so check and selectQuote can iterate without a null test, and
        // items added to the returned list persist.
        if (memberRanges == null) {
            memberRanges = new ArrayList<>(16);
        }
        return memberRanges;
    }

    public void setMemberRanges(List<MemberRange> memberRanges) {
        this.memberRanges = memberRanges;
    }

    public JudgeCondition getFilterCondition() {
        return this.filterJudgeCondition;
    }

    public void setFilterCondition(JudgeCondition filterJudgeCondition) {
        this.filterJudgeCondition = filterJudgeCondition;
    }

    @Override
    @JSONField(serialize = false, deserialize = false)
    public FunctionStepEnum getStepType() {
        return FunctionStepEnum.MEMBERFILTER;
    }

    @Override
    public void selectQuote(VarQuoteInfo quoteInfo) {
        // The cache for the quote's model turns dimension and member numbers into ids.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(quoteInfo.getModelId());
        this.getMemberRanges().forEach(memberRange -> {
            // A range whose dimension number is not found is skipped entirely, including its view
            // id.
            Dimension dimension = modelCacheHelper.getDimension(memberRange.getDimNum());
            if (dimension != null) {
                memberRange.getMemberInfoList().forEach(memberInfo -> {
                    // A member whose number is unknown in the dimension is left out without any
                    // error.
                    Member member = dimension.getMember(memberInfo.getMembNum());
                    if (member != null) {
                        quoteInfo.addMemberId(dimension.getId(), member.getId());
                    }
                });
                //成员范围引用视图数据
                if (IDUtils.isNotEmptyLong(memberRange.getViewId())) {
                    // Recorded only when IDUtils.isNotEmptyLong accepts the view id, and keyed by
                    // the resolved dimension id.
                    quoteInfo.addViewId(dimension.getId(), memberRange.getViewId());
                }
            }
        });
        // Condition references are added after all range references.
        if (this.filterJudgeCondition != null) {
            this.filterJudgeCondition.selectQuote(quoteInfo);
        }
    }

    @Override
    public void check(CheckResult checkResult) {
        List<MemberRange> memberRangeList = this.getMemberRanges();
        if (memberRangeList.isEmpty()) {
            checkResult.addErrorInfo(ResManager.loadKDString("请先添加成员范围", "MemberFilter_3", "epm-eb-common"));
        } else {
            // Rows are numbered from 1. A range with no dimension and no members adds two errors
            // for the same row; for example, the second range in that state reports both errors
            // with row 2.
            int rowCount = 1;
            for (MemberRange memberRange : memberRangeList) {
                if (memberRange.getMemberInfoList().isEmpty()) {
                    checkResult.addErrorInfo(ResManager.loadResFormat("‘成员范围’第%1行分录‘已选成员’为空", "MemberFilter_1", "epm-eb-common", rowCount));
                }
                if (StringUtils.isEmpty(memberRange.getDimNum())) {
                    checkResult.addErrorInfo(ResManager.loadResFormat("‘成员范围’第%1行分录‘维度’未填", "MemberFilter_2", "epm-eb-common", rowCount));
                }
                rowCount++;
            }
            // The filter condition is checked only when at least one range exists, so an empty
            // filter reports just the single missing-range error.
            JudgeCondition filterCondition = this.getFilterCondition();
            if (filterCondition != null) {
                filterCondition.check(checkResult);
            }
        }
    }
}
