/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.List;

public class AggExpressionItem implements IExpressionItem {

    private String expressLeft;

    private List<AggPair> expressRight = new java.util.ArrayList<>();

    public AggExpressionItem() {
    }

    public String getExpressLeft() {
        return expressLeft;
    }

    public void setExpressLeft(String number) {
        this.expressLeft = number;
    }

    public List<AggPair> getExpressRight() {
        return expressRight;
    }

    public AggExpressionItem(String number, List aggPairs) {
        this.expressLeft = number;
        if (aggPairs != null) {
            this.expressRight = aggPairs;
        }
    }
}
