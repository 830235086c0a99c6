/*
 * An unchecked exception, so it can be thrown without being declared in throws clauses.
 */
package kd.epm.eb.spread.utils.ReportVar;

/**
 * 模板变量异常：变量未设置或不存在
 */
public class VarException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public VarException() {
        super();
    }

    public VarException(String message) {
        super(message);
    }
}
