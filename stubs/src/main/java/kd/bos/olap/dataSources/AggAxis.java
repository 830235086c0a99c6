/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

public class AggAxis {

    private final java.util.List<AggExpressionItem> expressionItems = new java.util.ArrayList<>();

    private String mainDimensionName;


    public void setMainDimensionName(String mainDimensionName) {
        this.mainDimensionName = mainDimensionName;
    }

    public void addFixedMember(String number) {
    }

    public void addExpressionItem(AggExpressionItem aggExpressionItem) {
        expressionItems.add(aggExpressionItem);
    }

    public java.util.List<AggExpressionItem> getExpressionItems() {
        return expressionItems;
    }

    public String getMainDimensionName() {
        return mainDimensionName;
    }
}
