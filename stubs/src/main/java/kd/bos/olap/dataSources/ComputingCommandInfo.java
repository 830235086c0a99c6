/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/** A calculation over a range of the cube: expressions, filters on members, main dimension and measure. */
public class ComputingCommandInfo extends CommandInfo {

    private List<DimensionFilterItem> filter = new ArrayList<>();
    private final List<Object> expressionItems = new ArrayList<>();
    private String mainDimName;
    private String mainMeaName;

    public void setFilter(List filters) {
        this.filter = filters == null ? new ArrayList<>() : filters;
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public void addFilter(String number, Object values) {
        DimensionFilterItem item = new DimensionFilterItem();
        item.setName(number);
        if (values instanceof List) {
            item.setValues((List) values);
        } else if (values instanceof String[]) {
            item.setValues(java.util.Arrays.asList((String[]) values));
        } else if (values != null) {
            item.setValues(java.util.Collections.singletonList(values));
        }
        filter.add(item);
    }

    public List<Object> getExpressionItems() {
        return expressionItems;
    }

    public void addExpression(Object expression) {
        expressionItems.add(expression);
    }

    public String getMainDimName() {
        return mainDimName;
    }

    public void setMainDimName(String mainDimName) {
        this.mainDimName = mainDimName;
    }

    public String getMainMeaName() {
        return mainMeaName;
    }

    public void setMainMeaName(String mainMeaName) {
        this.mainMeaName = mainMeaName;
    }
}
