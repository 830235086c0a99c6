/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

public class FelLambdaExpressionItem extends AbstractLambdaExpressionItem implements IExpressionItem {

    public void setExpressLeft(Object left) {
    }

    public void setExpression(Object expression) {
    }
}
