/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.filter;

import java.util.function.Consumer;
import kd.bos.dataentity.entity.LocaleString;

public class FilterContainer extends kd.bos.form.control.Control {

    public void getContext() {
    }

    public void setBillFormId(String billFormId) {
    }

    public void addFilterContainerInitListener(Object value) {
    }

    public void addBeforeF7SelectListener(Consumer<kd.bos.form.field.events.BeforeFilterF7SelectEvent> listener) {
    }

    private final java.util.List<kd.bos.form.control.events.SearchClickListener> searchClickListeners = new java.util.ArrayList<>();

    public void addSearchClickListener(kd.bos.form.control.events.SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    /** Searches with the values chosen in the filter: the search click listeners hear of it. */
    public void search(kd.bos.form.control.events.SearchClickEvent evt) {
        for (kd.bos.form.control.events.SearchClickListener listener : new java.util.ArrayList<>(searchClickListeners)) {
            listener.click(evt);
        }
    }

    public void setTitle(LocaleString title) {
    }

    public void addAfterSearchClickListener(kd.bos.form.control.events.SearchClickListener listener) {
    }
}
