/*
 * An empty context object that FormulaVisit hands down its recursion and on to OtherFun nodes.
 */
package kd.epm.eb.olap.impl.execute.impl.visit;

public class FormulaVisitContext
{
}
