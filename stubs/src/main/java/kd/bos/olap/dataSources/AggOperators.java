/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

public class AggOperators {
    public static Object NoConsolidationInCurrentDimension;

    public static final AggOperators PLUS = null;
    public static final AggOperators SUBTRACT = null;

    public static final AggOperators MULTIPLY = null;
    public static final AggOperators DIVIDE = null;
    public static final AggOperators ERROR = null;
}
