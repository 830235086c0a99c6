/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

public class FelLambdaExpressionItem extends AbstractLambdaExpressionItem implements IExpressionItem {

    public void setExpressLeft(Object left) {
        setExpressLeft(left == null ? null : String.valueOf(left));
    }

    public void setExpression(Object expression) {
        setExpression(expression == null ? null : String.valueOf(expression));
    }
}
