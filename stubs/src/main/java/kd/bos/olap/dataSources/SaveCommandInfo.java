/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.List;

public class SaveCommandInfo extends CommandInfo {

    public void setDimensions(String[] dimensionsList) {
    }

    public void setMeasures(String[] measuresList) {
    }

    public void addfixedDimension(String[] values) {
    }

    public void setIncrement(boolean increment) {
    }

    public void addDimensions(String[] values) {
    }

    public void setFixedDimensions(List fixedDimensionList) {
    }

    public List<String> getMeasures() {
        return null;
    }

    public List<FixedDimension> getFixedDimensions() {
        return null;
    }

    public List<String> getDimensions() {
        return null;
    }
}
