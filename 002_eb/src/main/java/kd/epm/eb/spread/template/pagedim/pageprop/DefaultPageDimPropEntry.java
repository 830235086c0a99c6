/*
 * Pairs a page dimension with the property entries attached to it; the dimension is given at
 * construction and the property list starts empty.
 */
package kd.epm.eb.spread.template.pagedim.pageprop;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;

public class DefaultPageDimPropEntry implements IPageDimPropEntry {

    private IDimension       dimension;
    /**
     * Starts empty so callers can add to what getPropertyEntries returns; the getter hands out
     * this live list, not a copy.
     */
    private List<PropertyEntry> propertyEntries = new ArrayList<>();

    /**
     * With no no-argument constructor, every instance is built with a dimension argument, which
     * may still be null.
     */
    public DefaultPageDimPropEntry(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public List<PropertyEntry> getPropertyEntries() {
        return propertyEntries;
    }

    @Override
    public void setPropertyEntries(List<PropertyEntry> propertyEntries) {
        this.propertyEntries = propertyEntries;
    }
}
