/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.List;

public class SelectCommandInfo extends CommandInfo {

    public void addDims(Object value) {
    }

    public void addFilter(String dimensionNumber, String[] values) {
    }

    public void addMeasures(Object value) {
    }

    public void setTop(int top) {
    }

    public void setExcludeNull(boolean excludeNull) {
    }

    public List<String> getMeasures() {
        return null;
    }

    public List<String> getDimensions() {
        return null;
    }

    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
    }

    public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
    }

    public void setDimensions(List dimensions) {
    }

    public List<DimensionFilterItem> getFilter() {
        return new java.util.ArrayList<>();
    }
}
