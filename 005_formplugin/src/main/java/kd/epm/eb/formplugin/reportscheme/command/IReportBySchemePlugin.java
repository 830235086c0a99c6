package kd.epm.eb.formplugin.reportscheme.command;

import kd.bos.form.control.events.ItemClickEvent;

public interface IReportBySchemePlugin {

    default void itemClick(ItemClickEvent itemClickEvent) {
        // GAP: body to write
    }
}
