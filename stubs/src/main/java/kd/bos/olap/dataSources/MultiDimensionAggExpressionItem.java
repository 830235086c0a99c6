/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.List;

public class MultiDimensionAggExpressionItem implements IExpressionItem {

    private final List<AggAxis> axes = new java.util.ArrayList<>();


    public List<AggAxis> getAxes() {
        return axes;
    }
}
