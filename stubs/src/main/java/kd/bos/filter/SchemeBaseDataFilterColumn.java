/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.filter;

import java.util.List;

public class SchemeBaseDataFilterColumn extends SchemeFilterColumn {

    public void setComboItems(List status_comboItems) {
    }
}
