/*
 * Collects upgrade tasks in order and gives each one the group's single GroupContext when the
 * group is built, so values one task stores can be read by the others.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.ebupgrades.context.GroupContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;

/**
 * 任务组：按顺序执行的一组升级任务，共用一个组上下文
 */
public class TaskGroup {

    /**
     * One context per group, created with the group and never replaced.
     */
    private final GroupContext groupContext = new GroupContext();

    private final List<AbstractUpgradesTask> taskList = new ArrayList<>(8);

    public TaskGroup(List<AbstractUpgradesTask> tasks) {
        if (tasks != null) {
            for (AbstractUpgradesTask task : tasks) {
                // This overrides any context the task had before, so a task placed in two groups
                // keeps the last one. Elements must be non-null; a null list gives an empty group.
                task.setGroupContext(groupContext);
                taskList.add(task);
            }
        }
    }

    public List<AbstractUpgradesTask> getTaskList() {
        return taskList;
    }
}
