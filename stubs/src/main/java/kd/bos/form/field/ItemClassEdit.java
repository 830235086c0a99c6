/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field;

import kd.bos.entity.property.BasedataProp;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
public class ItemClassEdit extends BasedataEdit {
    public Object prop;
    public Object displayProp;
    public Object editSearchProp;
    public Object key;

    protected ListShowParameter createShowListForm(BasedataProp prop) {
        return null;
    }

    protected ListShowParameter createShowMobileListForm(BasedataProp prop) {
        return null;
    }


    public Object getDisplayProp() {
        return displayProp;
    }

    public Object getEditSearchProp() {
        return editSearchProp;
    }


    /**
     * The filter is ignored in this stub, so getQFilter keeps what it held, unlike the platform's
     * control.
     */
    public void setQFilter(QFilter filter) {
    }

    public void addBeforeF7SelectListener(Object abstractMultiReportPlugin) {
    }

    public void click() {
    }
}
