/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A save: each row written holds the measure values first, then one member per dimension; fixed
 * dimensions add the same member to every row. With increment, values are added to what is stored.
 */
public class SaveCommandInfo extends CommandInfo {

    private List<String> dimensions = new ArrayList<>();
    private List<String> measures = new ArrayList<>();
    private List<FixedDimension> fixedDimensions = new ArrayList<>();
    private boolean increment;

    public void setDimensions(String[] dimensions) {
        this.dimensions = new ArrayList<>(Arrays.asList(dimensions));
    }

    public void addDimensions(String... dimensions) {
        this.dimensions.addAll(Arrays.asList(dimensions));
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setMeasures(String[] measures) {
        this.measures = new ArrayList<>(Arrays.asList(measures));
    }

    public List<String> getMeasures() {
        return measures;
    }

    /** A fixed dimension: dimension number and member number. */
    public void addfixedDimension(String... dimAndMember) {
        fixedDimensions.add(new FixedDimension(dimAndMember[0], dimAndMember.length > 1 ? dimAndMember[1] : null));
    }

    public void setFixedDimensions(List fixedDimensions) {
        this.fixedDimensions = fixedDimensions == null ? new ArrayList<>() : fixedDimensions;
    }

    public List<FixedDimension> getFixedDimensions() {
        return fixedDimensions;
    }

    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }
}
