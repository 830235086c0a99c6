/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

public enum AggOperators {
    PLUS,
    SUBTRACT,
    MULTIPLY,
    DIVIDE,
    NoConsolidationInCurrentDimension,
    ERROR
}
