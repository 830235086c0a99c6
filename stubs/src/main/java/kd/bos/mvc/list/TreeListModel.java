/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class TreeListModel {

    private final List<QFilter> treeFilter = new ArrayList<>();

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }
}
