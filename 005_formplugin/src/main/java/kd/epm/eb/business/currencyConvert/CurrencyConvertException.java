/*
 * Unchecked exception carrying only a message, so callers need no throws clause.
 */
package kd.epm.eb.business.currencyConvert;

/**
 * 货币折算的业务异常，消息直接提示给用户.
 */
public class CurrencyConvertException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CurrencyConvertException() {
        super();
    }

    public CurrencyConvertException(String message) {
        super(message);
    }
}
