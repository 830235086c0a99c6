/*
 * Holds the row and column layout of an area range: the row and column dimension lists, the row
 * and column header lists, and whether the measure sits in rows. Every list starts empty, and the
 * getters hand out the live lists, not copies.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;

public class DefaultAreaRangeEntry implements IAreaRangeEntry {

    /**
     * Stays null until setMetricInRow is called, so callers can tell an unset choice apart from
     * false.
     */
    private Boolean isMetricInRow = null;
    private List<IDimension> rowdimensions = new ArrayList<>();
    private List<IDimension> coldimensions = new ArrayList<>();
    private List<IHeaderInfo> rowHeaders = new ArrayList<>();
    private List<IHeaderInfo> colHeaders = new ArrayList<>();

    @Override
    public Boolean isMetricInRow() {
        return isMetricInRow;
    }

    @Override
    public void setMetricInRow(Boolean metricInRow) {
        isMetricInRow = metricInRow;
    }

    @Override
    public List<IDimension> getRowdimensions() {
        return rowdimensions;
    }

    @Override
    public List<IDimension> getColdimensions() {
        return coldimensions;
    }

    @Override
    public List<IHeaderInfo> getRowHeaders() {
        return rowHeaders;
    }

    @Override
    public void setRowHeaders(List<IHeaderInfo> rowHeaders) {
        // Setters replace the stored list reference, so later changes to the passed list show
        // through here; a null list makes the matching getter return null.
        this.rowHeaders = rowHeaders;
    }

    @Override
    public List<IHeaderInfo> getColHeaders() {
        return colHeaders;
    }

    @Override
    public void setColHeaders(List<IHeaderInfo> colHeaders) {
        this.colHeaders = colHeaders;
    }

    @Override
    public void setRowdimensions(List<IDimension> rowdimensions) {
        this.rowdimensions = rowdimensions;
    }

    @Override
    public void setColdimensions(List<IDimension> coldimensions) {
        this.coldimensions = coldimensions;
    }

    @Override
    public boolean addColdimension(IDimension dimension) {
        // Adds go through the getter, so they extend whatever list a setter last installed.
        return getColdimensions().add(dimension);
    }

    @Override
    public boolean addRowdimension(IDimension dimension) {
        return getRowdimensions().add(dimension);
    }
}
