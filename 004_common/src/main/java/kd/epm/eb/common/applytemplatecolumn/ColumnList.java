/*
 * Holds a template's columns together with a string-to-string map of entity info.
 * ApplyTemplateModel rebuilds this class from its stored JSON.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ColumnList {
    private Collection<BaseColumn> columns = new ArrayList<>(10);
    private Map<String,String> entityinfomap = new HashMap<>();

    public ColumnList() {
    }

    /**
     * Copies the given columns in argument order; with no arguments the list stays empty.
     */
    public ColumnList(BaseColumn... filters) {
        columns.addAll(Arrays.asList(filters));
    }

    public Collection<BaseColumn> getColumns() {
        return columns;
    }

    /**
     * Stores the given collection as passed, replacing the default list, so null is kept as null.
     */
    public void setColumns(Collection<BaseColumn> columns) {
        this.columns = columns;
    }

    public Map<String, String> getEntityinfomap() {
        return entityinfomap;
    }

    public void setEntityinfomap(Map<String, String> entityinfomap) {
        this.entityinfomap = entityinfomap;
    }


}
