package kd.epm.eb.olap.impl.execute.impl.expr.parse;

/**
 * A rule formula that cannot be parsed or checked; the message says why.
 */
public class ParseException extends RuntimeException {

    private static final long serialVersionUID = -6735612906862311032L;

    public ParseException(String message) {
        super(message);
    }
}
