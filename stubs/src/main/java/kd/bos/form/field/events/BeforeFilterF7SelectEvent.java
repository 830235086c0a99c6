/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field.events;

import java.util.List;

public class BeforeFilterF7SelectEvent {

    public Object getFieldName() {
        return null;
    }

    public Object getQfilters() {
        return null;
    }

    public void addCustomParam(String value, Object specialApp) {
    }

    public void setCustomQFilters(List customQFilters) {
    }

    public void setQfilters(List filters) {
    }

    public Object getCustomParams() {
        return null;
    }
}
