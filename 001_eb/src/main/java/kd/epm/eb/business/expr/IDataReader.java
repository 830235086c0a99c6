package kd.epm.eb.business.expr;

public interface IDataReader {

    default Object getByEvaluator(Evaluator evaluator) {
        // GAP: body to write
        return null;
    }
}
