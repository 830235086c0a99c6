/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.filter;

import java.util.function.Function;
import kd.bos.dataentity.entity.LocaleString;

public class FilterContainer {

    public void getContext() {
    }

    public void setBillFormId(String billFormId) {
    }

    public void addFilterContainerInitListener(Object value) {
    }

    public void addBeforeF7SelectListener(Function function) {
    }

    public void addSearchClickListener(Object value) {
    }

    public void setTitle(LocaleString title) {
    }

    public void addAfterSearchClickListener(Function function) {
    }
}
