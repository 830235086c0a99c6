/** Stand-in for the host platform's class of this name: the base of mobile form plug-ins, a form plug-in with the mobile list events. */
package kd.bos.form.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeBindDataEvent;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {

    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
    }

    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
    }
}
