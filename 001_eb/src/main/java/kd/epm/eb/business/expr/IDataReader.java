package kd.epm.eb.business.expr;

/**
 * Gives the value of the cell that the evaluator's current members point at.
 */
public interface IDataReader {

    Object getByEvaluator(Evaluator evaluator);
}
