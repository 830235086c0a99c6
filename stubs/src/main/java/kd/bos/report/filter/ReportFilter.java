/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.report.filter;

import java.util.List;
import java.util.function.Function;

public class ReportFilter extends kd.bos.form.control.Control {

    public void addSearchListener(SearchListener listener) {
    }

    public void addClickListener(Object value) {
    }

    public void setCollapse(boolean collapse) {
    }

    public void setSchemeList(List curDatasetScheme) {
    }

    public void search() {
    }
}
