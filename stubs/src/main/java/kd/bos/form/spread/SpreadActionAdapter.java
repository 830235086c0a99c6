/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.spread;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.SpreadEvent;

public class SpreadActionAdapter {
    public Object plugin;

    public SpreadActionAdapter() {
    }

    public SpreadActionAdapter(AbstractFormPlugin plugin) {
    }

    public void updateCellValue(SpreadEvent event) {
    }
}
