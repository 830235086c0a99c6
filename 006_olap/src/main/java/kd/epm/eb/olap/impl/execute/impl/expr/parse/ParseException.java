package kd.epm.eb.olap.impl.execute.impl.expr.parse;

public class ParseException extends RuntimeException {

    public ParseException() {
        // GAP: body to write
    }

    public ParseException(String value) {
        // GAP: body to write
    }
}
