/*
 * Groups the dimensions of a scheme into page, row and column lists and keeps property lists keyed
 * by string. getDimPropertyObj flattens those property lists into one map keyed by property id.
 * The column-order accessors here hold nothing: the getter returns null and the setter ignores its
 * argument, and SchemeOrderDimension overrides both to keep an order.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.model.Dimension;

/**
 * @ClassName SchemeDimension
 **/
public class SchemeDimension implements Serializable {


    private static final long serialVersionUID = -8227861273717999024L;
    private List<Dimension> pageDimensions = new ArrayList<>(16);
    private List<Dimension> rowDimensions = new ArrayList<>(16);
    private List<Dimension> colDimensions = new ArrayList<>(16);


    private Map<String, List<PropertyObj>> dimProperties = new HashMap<>(16);

    public List<Dimension> getPageDimensions() {
        return pageDimensions;
    }

    public void setPageDimensions(List<Dimension> pageDimensions) {
        this.pageDimensions = pageDimensions;
    }

    public List<Dimension> getRowDimensions() {
        return rowDimensions;
    }

    public void setRowDimensions(List<Dimension> rowDimensions) {
        this.rowDimensions = rowDimensions;
    }

    public List<Dimension> getColDimensions() {
        return colDimensions;
    }

    public void setColDimensions(List<Dimension> colDimensions) {
        this.colDimensions = colDimensions;
    }


    public List<String>  getDimColOrder() {
        return null;
    }

    public void setDimColOrder(List<String> dimColOrder) {
    }


    public Map<String, List<PropertyObj>> getDimProperties() {
        // Returns a fresh empty map when the field is null, so callers get no null, but entries
        // put into that map are not stored.
        if (dimProperties == null){
            return  new HashMap<>(0);
        }
        return dimProperties;
    }

    public void setDimProperties(Map<String, List<PropertyObj>> dimProperties) {
        this.dimProperties = dimProperties;
    }

    // key 为属性id
    public Map<Long, PropertyObj> getDimPropertyObj(){
        Map<String, List<PropertyObj>> dimProperties = getDimProperties();
        if (dimProperties != null){
            Map<Long , PropertyObj> propObj = new HashMap<>(16);
            for (List<PropertyObj> value : dimProperties.values()) {
                // Collectors.toMap throws IllegalStateException if one list holds two properties
                // with the same id; across lists, putAll lets a later list overwrite an earlier
                // entry with that id.
                propObj.putAll(value.stream().collect(Collectors.toMap(PropertyObj::getId, e -> e)));
            }
            return propObj;
        }
        return new HashMap<>(0);
    }
}
