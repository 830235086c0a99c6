/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field.events;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent {

    private Object source;
    private kd.bos.list.ListShowParameter listShowParameter = new kd.bos.list.ListShowParameter();
    private final List<QFilter> qfilters = new java.util.ArrayList<>();

    public BaseDataCustomControllerEvent() {
    }

    public BaseDataCustomControllerEvent(Object source, kd.bos.list.ListShowParameter listShowParameter) {
        this.source = source;
        this.listShowParameter = listShowParameter;
    }

    public Object getSource() {
        return source;
    }

    public kd.bos.list.ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
