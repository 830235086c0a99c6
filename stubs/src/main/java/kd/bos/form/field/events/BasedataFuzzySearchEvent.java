/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field.events;

import java.util.List;

public class BasedataFuzzySearchEvent {

    public List<Object> getQueryData() {
        return null;
    }
}
