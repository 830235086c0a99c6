/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field.events;

import java.util.List;

public class BeforeFilterF7SelectEvent {

    public String getFieldName() {
        return null;
    }

    public java.util.List<kd.bos.orm.query.QFilter> getQfilters() {
        return new java.util.ArrayList<>();
    }

    public void addCustomParam(String value, Object specialApp) {
    }

    public void setCustomQFilters(List customQFilters) {
    }

    public void setQfilters(List filters) {
    }

    public java.util.Map<String, Object> getCustomParams() {
        return new java.util.HashMap<>();
    }
}
