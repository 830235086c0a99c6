package kd.epm.eb.formplugin.reportscheme.command;

import kd.bos.form.control.events.ItemClickEvent;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * The report preparation (by scheme) page as its commands see it: the task execution contract
 * plus its toolbar handling, which the save command reuses.
 */
public interface IReportBySchemePlugin extends IBgTaskExecutePlugin {

    void itemClick(ItemClickEvent itemClickEvent);
}
