/** Stand-in for the host platform's class of this name: the listener that may give a list its own data provider. */
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {

    void createListDataProvider(BeforeCreateListDataProviderArgs args);
}
