package kd.epm.eb.business.expr;

/**
 * A reader without data, for dry runs of a formula: every cell is empty.
 */
public class MockDataReader implements IDataReader {

    @Override
    public Object getByEvaluator(Evaluator evaluator) {
        return null;
    }
}
