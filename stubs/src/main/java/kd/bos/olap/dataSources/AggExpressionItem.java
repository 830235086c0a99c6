/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.List;

public class AggExpressionItem {

    public Object getExpressLeft() {
        return null;
    }

    public void setExpressLeft(String number) {
    }

    public Object getExpressRight() {
        return null;
    }

    public AggExpressionItem(String number, List aggPairs) {
    }
}
