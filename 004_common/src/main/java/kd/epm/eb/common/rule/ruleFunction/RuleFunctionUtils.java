/*
 * Builds the display text for a list of member conditions. Each kept condition becomes
 * "name.rangeName", joined by commas, and conditions marked removed are gathered into a trailing
 * Remove(...) group.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.base.LambdaUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RuleFunctionUtils {


    /**
     * 传入维度的成员默认按逗号分隔，如：opr_lv01_0001.%KONG%
     *
     * @param memberConditionList 维度成员设置值
     */
    public static String getFunctionShowString(List<MemberCondition> memberConditionList) {
        if (CollectionUtils.isEmpty(memberConditionList)) {
            throw new KDBizException(ResManager.loadKDString("非移除状态的维度成员不可为空", "RuleFunctionEditPlugin_9", "epm-eb-formplugin"));
        }

        // 非移除状态的成员设置
        Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(
                memberConditionList, item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));
        List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();

        // A list holding only removed conditions is rejected just like an empty list.
        if (CollectionUtils.isEmpty(normalMemberConditionList)) {
            // 非移除状态的成员必须存在
            throw new KDBizException(ResManager.loadKDString("非移除状态的维度成员不可为空", "RuleFunctionEditPlugin_9", "epm-eb-formplugin"));
        }

        String normalFunctionShowString = normalMemberConditionList.stream()
                .map(item -> item.getName() + "." + RangeEnum.getRangeByVal(Integer.parseInt(item.getRange())).getName())
                .collect(Collectors.joining(","));

        // 移除状态的成员设置，拼接在 Remove(...) 中
        List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
        if (CollectionUtils.isEmpty(removeMemberConditionList)) {
            return normalFunctionShowString;
        } else {
            // The joining prefix ",Remove(" supplies the comma after the kept part. So kept A with
            // removed B and C gives "A.x,Remove(B.y,C.z)".
            return normalFunctionShowString + removeMemberConditionList.stream()
                    .map(item -> item.getName() + "." + RangeEnum.getRangeByVal(Integer.parseInt(item.getRange())).getName())
                    .collect(Collectors.joining(",",",Remove(",")"));
        }
    }
}
