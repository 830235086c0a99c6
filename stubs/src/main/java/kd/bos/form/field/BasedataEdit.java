/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import java.util.ArrayList;
import kd.bos.dataentity.entity.LocaleString;

public class BasedataEdit {

    public void setKey(String f7key) {
    }

    public void setFieldKey(String f7key) {
    }

    public void setModel(Object model) {
    }

    public void setView(IFormView view) {
    }

    public void setDisplayProp(String displayProp) {
    }

    public void setQFilter(QFilter qfilter) {
    }

    public void setEntryKey(String sign) {
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
    }

    public void setQFilters(ArrayList qFilters) {
    }

    public QFilter getQFilter() {
        return null;
    }

    public void setCaption(LocaleString caption) {
    }

    public String getKey() {
        return null;
    }

    public QFilter getSearchFilter() {
        return null;
    }

    public void addBasedataFuzzySearchListener(Object value) {
    }
}
