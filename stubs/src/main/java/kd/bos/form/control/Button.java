/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

public class Button {

    public void setKey(String key) {
    }

    public void addClickListener(AbstractReportPlugin abstractReportPlugin) {
    }
}
