/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/** An expression "left = expression" of a calculation; left is "dimension@member". */
public class AbstractLambdaExpressionItem implements IExpressionItem {

    private String expressLeft;
    private String expression;
    private final List<String> expressRight = new ArrayList<>();

    public void setExpressLeft(String left) {
        this.expressLeft = left;
    }

    public String getExpressLeft() {
        return expressLeft;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public void addExpressRight(String memberNumber) {
        expressRight.add(memberNumber);
    }

    public List<String> getExpressRight() {
        return expressRight;
    }
}
