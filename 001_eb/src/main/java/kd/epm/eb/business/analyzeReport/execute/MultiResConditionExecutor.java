/*
 * Evaluates a condition made of several branches, tried in list order. executorList holds one
 * executor per branch, and condition.getConditions() holds the text settings for that branch at
 * the same position. getResult returns the first branch that holds, with text built from its word,
 * optionally the shown left value of its first row, and the content of the warning graph whose
 * index matches. select is passed on to every branch, so the groups of all branches are loaded
 * whichever branch wins later.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.common.analysereport.constants.WarnGraphEnum;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;
import kd.epm.eb.common.analysereport.pojo.condition.MultiResultCondition;
import kd.epm.eb.common.analysereport.pojo.condition.ResultJdCondition;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;

/**
 * A condition with several result groups: the first group that holds gives the result, made of
 * its cell description, optionally the value of its first compared group, and its warning graph.
 */
public class MultiResConditionExecutor implements IConditionExecutor {

    /**
     * Order matters: earlier branches win, and the branch at position i is paired with the result
     * condition at position i.
     */
    private List<IConditionExecutor> executorList = new ArrayList<>(4);

    private MultiResultCondition condition;

    public List<IConditionExecutor> getExecutorList() {
        return executorList;
    }

    public void setExecutorList(List<IConditionExecutor> executorList) {
        this.executorList = executorList;
    }

    public MultiResultCondition getCondition() {
        return condition;
    }

    public void setCondition(MultiResultCondition condition) {
        this.condition = condition;
    }

    @Override
    public void select(DatasetSelContext selContext) {
        executorList.forEach(executor -> executor.select(selContext));
    }

    @Override
    public ConditionResult getResult(ConditionContext conditionContext) {
        // With no condition set, a succeeding branch has no text settings and yields empty text.
        List<ResultJdCondition> conditions = condition == null ? new ArrayList<>(0) : condition.getConditions();
        for (int i = 0; i < executorList.size(); i++) {
            IConditionExecutor executor = executorList.get(i);
            if (!executor.getBoolean(conditionContext)) {
                continue;
            }
            // A branch with no settings at its position still succeeds, with empty text.
            ResultJdCondition resultCondition = i < conditions.size() ? conditions.get(i) : null;
            return new ConditionResult(true, buildResultText(resultCondition, executor, conditionContext));
        }
        // When no branch holds, the result is not succeeded and its text is null.
        return new ConditionResult(false, null);
    }

    private String buildResultText(ResultJdCondition resultCondition, IConditionExecutor executor, ConditionContext context) {
        if (resultCondition == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        if (resultCondition.getWord() != null) {
            text.append(resultCondition.getWord());
        }
        // Only condition trees can supply a value; it is the left group of the tree's first row.
        // For example, a first row comparing Revenue with 100 appends the shown result of
        // Revenue's group, while other executor types append nothing.
        if (resultCondition.getNumberDisplay() && executor instanceof ConditionExecutor) {
            ConditionRowExecutor firstRow = ((ConditionExecutor) executor).getFirstRow();
            // A tree without rows, or whose left group is unknown, appends nothing.
            DimGroupResult value = firstRow == null ? null : firstRow.getLeftResult(context);
            if (value != null) {
                text.append(value.getShowResult());
            }
        }
        String graph = resultCondition.getGraph();
        if (graph != null) {
            // The cached graph is an index string; only the first enum constant with an equal
            // index contributes, and an unknown index appends nothing.
            for (WarnGraphEnum graphEnum : WarnGraphEnum.values()) {
                if (graphEnum.getIndex().equals(graph)) {
                    text.append(graphEnum.getContent());
                    break;
                }
            }
        }
        return text.toString();
    }

    @Override
    public boolean getBoolean(ConditionContext context) {
        // Holds when any branch holds, and fails for an empty list, so it is true exactly when
        // getResult would succeed.
        for (IConditionExecutor executor : executorList) {
            if (executor.getBoolean(context)) {
                return true;
            }
        }
        return false;
    }
}
