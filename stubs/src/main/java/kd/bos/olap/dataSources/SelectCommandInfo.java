/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** A query: the dimensions and measures of the rows, filters on members, top. */
public class SelectCommandInfo extends CommandInfo {

    private List<String> dimensions = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private List<DimensionFilterItem> filter = new ArrayList<>();
    private int top = -1;
    private boolean excludeNull;
    private boolean excludeNullOrDefault;
    private boolean excludeDynamicCalcResult;

    public SelectCommandInfo addDims(String... dims) {
        dimensions.addAll(Arrays.asList(dims));
        return this;
    }

    public void setDimensions(List dimensions) {
        this.dimensions = new ArrayList<>();
        for (Object d : dimensions) {
            this.dimensions.add(String.valueOf(d));
        }
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public SelectCommandInfo addMeasures(String... measures) {
        this.measures.addAll(Arrays.asList(measures));
        return this;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void addFilter(String dimensionNumber, String... values) {
        filter.add(new DimensionFilterItem(dimensionNumber, values));
    }

    public void addFilter(String dimensionNumber, Collection<String> values) {
        filter.add(new DimensionFilterItem(dimensionNumber, new ArrayList<>(values)));
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public void setFilter(List filter) {
        this.filter = filter == null ? new ArrayList<>() : filter;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public boolean isExcludeNull() {
        return excludeNull;
    }

    public void setExcludeNull(boolean excludeNull) {
        this.excludeNull = excludeNull;
    }

    public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
        this.excludeNullOrDefault = excludeNullOrDefault;
    }

    public boolean isExcludeNullOrDefault() {
        return excludeNullOrDefault;
    }

    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }

    public boolean isExcludeDynamicCalcResult() {
        return excludeDynamicCalcResult;
    }

    @Override
    public String toString() {
        return "select " + measures + " by " + dimensions + " where " + filter;
    }
}
