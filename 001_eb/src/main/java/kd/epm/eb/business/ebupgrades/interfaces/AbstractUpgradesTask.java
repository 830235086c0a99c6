package kd.epm.eb.business.ebupgrades.interfaces;

import kd.epm.eb.business.ebupgrades.context.GroupContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;

/**
 * 升级任务：加载数据、备份、执行、回滚、释放。
 * <p>
 * A task shares the global context with every task of the run and the group context with the
 * tasks of its group; its key names its detail record.
 */
public abstract class AbstractUpgradesTask {

    private UpgradesContext globalContext;

    private GroupContext groupContext;

    private String taskKey;

    /**
     * 加载升级需要的数据（执行或回滚前）
     */
    public abstract void loadData();

    /**
     * 备份升级前的数据
     */
    public abstract void backData();

    /**
     * 执行升级
     */
    public abstract void execute();

    /**
     * 回滚升级
     */
    public abstract void rollBack();

    /**
     * 释放资源
     */
    public abstract void release();

    public UpgradesContext getGlobalContext() {
        return globalContext;
    }

    public void setGlobalContext(UpgradesContext globalContext) {
        this.globalContext = globalContext;
    }

    public GroupContext getGroupContext() {
        return groupContext;
    }

    public void setGroupContext(GroupContext groupContext) {
        this.groupContext = groupContext;
    }

    /**
     * Defaults to the task's class name.
     */
    public String getTaskKey() {
        return taskKey == null ? getClass().getName() : taskKey;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }
}
