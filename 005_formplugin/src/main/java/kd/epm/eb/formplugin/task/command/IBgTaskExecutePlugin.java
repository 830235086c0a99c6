/*
 * The contract a task execution form plugin offers the command classes in this package. It covers
 * the view, the model id and the report plugin, refresh and tree-click triggers, and entity and
 * user filtering. It also covers panel and designer display and approval remarks.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

public interface IBgTaskExecutePlugin extends IFormPlugin {
    IFormView getView();

    void clickRefresh();

    //获取模型id
    Long getModelId();

    /**
     * 工作流审批
     */
    void workFlowStatusChanged();

    //触发当前树节点的点击事件
    void fireCurrTreeNodeClick();

    // 设置成员过滤
    QFilter setEntityFilter();

    // 获取当前的插件
    AbstractReportPlugin getReportProcessPlugin();

    // 初始化当前的插件
    void  initReportPlugin(String reportName);

    void filterCurrentUser(QFBuilder builder);

    void switchShowLeftPanel(boolean b);

    /**
     * The default does nothing, so only implementers that react to command parameters override it.
     */
    default void sendMsg(CommandParam com){}

    // 审批单的操作
    void examineRemark(String examineStr);

    // 在容器中显示设计器
    void showInContainerDesigner(ShowType show, List<Long> ids);

}
