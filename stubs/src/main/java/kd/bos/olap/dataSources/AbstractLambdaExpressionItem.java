/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

public class AbstractLambdaExpressionItem {

    public void setExpressLeft(String left) {
    }

    public void setExpression(String right) {
    }

    public void addExpressRight(String mn) {
    }
}
