package kd.epm.eb.business.ebupgrades.tasks;

import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;

/**
 * 子任务：作为组内一部分执行的升级任务（如维度成员升级），与组内其他任务共用上下文
 */
public abstract class AbstractChildUpgradesTask extends AbstractUpgradesTask {
}
