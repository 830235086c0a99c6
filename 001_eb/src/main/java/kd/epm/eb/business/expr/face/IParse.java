package kd.epm.eb.business.expr.face;

public interface IParse {

    default void parse(String script) {
        // GAP: body to write
    }

    default IExpress getExpr() {
        // GAP: body to write
        return null;
    }
}
