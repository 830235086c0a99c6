/*
 * Turns condition rows of a form entity into a tree of condition executors. parserAndSelParam
 * groups rows into result conditions, each closed by a row marked isend, and records every
 * referenced left and right id in the shared VarParams. getExecutor then dispatches on the
 * condition type: for a multi-result condition it builds one judge executor per group.
 * getJudgeExecutor folds a group's rows left to right into a binary tree of And/Or executors,
 * using a stack of pending heads to nest bracketed runs.
 */
package kd.epm.eb.business.analyzeReport.factory;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.analyzeReport.execute.ConditionAndExecutor;
import kd.epm.eb.business.analyzeReport.execute.ConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.ConditionOrExecutor;
import kd.epm.eb.business.analyzeReport.execute.ConditionRowExecutor;
import kd.epm.eb.business.analyzeReport.execute.IConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.MultiResConditionExecutor;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.IConditionData;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.condition.MultiResultCondition;
import kd.epm.eb.common.analysereport.pojo.condition.ResultJdCondition;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * @Description 条件执行器工厂
 * @Scope EB
 */
public class ConditionExecutorFactory {

    public static IConditionExecutor parserAndSelParam(DynamicObject obj, VarParams varParams) {
        DynamicObjectCollection conditionRows = obj.getDynamicObjectCollection("entryentity");
        // No entry rows means no executor, so callers get null rather than an empty tree.
        if (conditionRows == null || conditionRows.isEmpty()) {
            return null;
        }
        MultiResultCondition multiResultCondition = new MultiResultCondition();
        multiResultCondition.setNumber(obj.getString("number"));
        ResultJdCondition condition = new ResultJdCondition();
        Condition preCondition = null;
        for (DynamicObject row : conditionRows) {
            Condition conditionRow = new Condition();
            conditionRow.setCompareSign(row.getString("comparesymbol"));
            // A row's connector joins it to the row before, so it is stored on the previous
            // Condition. The first row of each group has no predecessor, and its connector is
            // never read. A blank connector defaults to or.
            if (preCondition != null) {
                String connect = row.getString("connector");
                if (StringUtils.isEmpty(connect)) {
                    connect = "or";
                }
                preCondition.setConnectSign(connect);
            }
            conditionRow.setRightValueType(row.getString("offsettype"));
            conditionRow.setRightNumVal(row.getBigDecimal("compareresult"));
            conditionRow.setLeftVal(row.getLong("source.id"));
            conditionRow.setRightVal(row.getLong("compare.id"));
            // Both ids go into the VarParams collection that is shared across calls, as a side
            // effect of parsing.
            varParams.getDimMemberGroupIds().add(conditionRow.getLeftVal());
            varParams.getDimMemberGroupIds().add(conditionRow.getRightVal());
            condition.addCondition(conditionRow);
            // An isend row closes the current group. Its display settings (graph, word, and number
            // display when the flag is "1") describe the whole group, which is then appended.
            // preCondition is reset so the next row starts a fresh chain.
            if (row.getBoolean("isend")) {
                condition.setGraph(row.getString("warngraph"));
                condition.setWord(row.getString("worddisplay"));
                condition.setNumberDisplay("1".equals(row.getString("numberdisplay")));
                multiResultCondition.getConditions()
                        .add(condition);
                condition = new ResultJdCondition();
                preCondition = null;
            } else {
                preCondition = conditionRow;
            }
        }
        return getExecutor(multiResultCondition);
    }


    /**
     * Anything that is not a MultiResultCondition is cast to JudgeCondition, so any other
     * IConditionData type fails here with a ClassCastException.
     */
    public static IConditionExecutor getExecutor(@NotNull IConditionData conditionData) {
        if (conditionData instanceof MultiResultCondition) {
            return getMultiResultExecutor((MultiResultCondition) conditionData);
        } else {
            return getJudgeExecutor((JudgeCondition) conditionData);
        }
    }


    /**
     * Executors keep the order of the groups, so executorList entry i evaluates conditions entry
     * i.
     */
    private static IConditionExecutor getMultiResultExecutor(@NotNull MultiResultCondition conditionData) {
        MultiResConditionExecutor executor = new MultiResConditionExecutor();
        List<ResultJdCondition> conditions = conditionData.getConditions();
        List<IConditionExecutor> executorList = new ArrayList<>(conditions.size());
        for (ResultJdCondition condition : conditions) {
            IConditionExecutor conditionExecutor = getJudgeExecutor(condition);
            executorList.add(conditionExecutor);
        }
        executor.setExecutorList(executorList);
        executor.setCondition(conditionData);
        return executor;
    }


    /**
     * There is no operator precedence: rows fold strictly left to right. For A or B and C, A
     * becomes head and is wrapped as Or(A,_). B fills the right slot, giving Or(A,B), which is
     * wrapped as And(Or(A,B),_). C then fills that slot, yielding (A or B) and C.
     */
    private static IConditionExecutor getJudgeExecutor(@NotNull JudgeCondition judgeCondition) {
        List<Condition> conditionList = judgeCondition.getConditionList();
        ConditionExecutor head = null;
        Deque<ConditionExecutor> conditionQueue = new LinkedList<>();
        int last = conditionList.size();
        int count = 1;
        for (Condition condition : conditionList) {
            ConditionRowExecutor conditionRow = new ConditionRowExecutor();
            conditionRow.setConditionRow(condition);
            // A left bracket pushes the pending connector and starts a fresh subtree with this
            // row. For A and (B or C), And(A,_) is pushed and B starts a new head that becomes
            // Or(B,C). C's right bracket then pops And and sets its right to Or(B,C).
            if (condition.isHasLeftBracket()) {
                if (head != null) {
                    // The most recently added pending head is taken first, so nested
                    // brackets close innermost first.
                    conditionQueue.add(head);
                }
                head = conditionRow;
            } else {
                // Otherwise the row fills the right slot of the current connector, or becomes head
                // when the tree is still empty.
                if (head != null) {
                    head.setRight(conditionRow);
                } else {
                    head = conditionRow;
                }
            }
            // A right bracket with no pending head on the stack leaves the tree unchanged.
            if (condition.isHasRightBracket()) {
                ConditionExecutor preHead = conditionQueue.pollLast();
                if (preHead != null) {
                    preHead.setRight(head);
                    head = preHead;
                }
            }
            ConditionExecutor now = null;
            // The last row's connector is ignored, so the tree never ends with an open right slot.
            // A connector other than or, |, and or & adds no wrapper.
            if (count != last) {
                if ("or".equals(condition.getConnectSign()) || "|".equals(condition.getConnectSign())) {
                    now = new ConditionOrExecutor();
                } else if ("and".equals(condition.getConnectSign()) || "&".equals(condition.getConnectSign())) {
                    now = new ConditionAndExecutor();
                }
            }
            if (now != null) {
                now.setLeft(head);
                head = now;
            }
            count++;
        }
        // An empty condition list yields a bare ConditionExecutor rather than null.
        if (head == null) {
            head = new ConditionExecutor();
        }
        return head;
    }
}
