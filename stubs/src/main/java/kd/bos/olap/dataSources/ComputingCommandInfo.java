/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.List;

public class ComputingCommandInfo extends CommandInfo {

    public void setFilter(List filters) {
    }

    public Object getExpressionItems() {
        return null;
    }

    public void setMainDimName(String mainDimension) {
    }

    public void setMainMeaName(String mainMeaName) {
    }

    public Object getMainDimName() {
        return null;
    }

    public void addExpression(AggExpressionItem expression) {
    }

    public Object getFilter() {
        return null;
    }

    public void addExpression(Object expr) {
    }

    public void addFilter(String number, Object value) {
    }
}
