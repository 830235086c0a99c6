package kd.epm.eb.business.expr.face;

/**
 * Parses a formula script into an expression tree.
 */
public interface IParse {

    void parse(String script);

    IExpress getExpr();
}
