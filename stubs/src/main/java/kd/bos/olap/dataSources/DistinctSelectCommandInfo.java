/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.List;

public class DistinctSelectCommandInfo extends SelectCommandInfo {

    public void addFilter(String k, String[] values) {
    }

    public void addMeasures(String[] values) {
    }

    public void setDimensions(List selectDims) {
    }

    public void addDims(String[] values) {
    }

    public void setFilter(List filter) {
    }

    public void setExcludeNull(boolean excludeNull) {
    }
}
