/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field.events;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent {

    public Object getSource() {
        return null;
    }

    public Object getListShowParameter() {
        return null;
    }

    public List<QFilter> getQfilters() {
        return null;
    }
}
