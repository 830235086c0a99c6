/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

public class AggAxis {

    public void setMainDimensionName(String mainDimensionName) {
    }

    public void addFixedMember(String number) {
    }

    public void addExpressionItem(AggExpressionItem aggExpressionItem) {
    }

    public Object getExpressionItems() {
        return null;
    }

    public Object getMainDimensionName() {
        return null;
    }
}
