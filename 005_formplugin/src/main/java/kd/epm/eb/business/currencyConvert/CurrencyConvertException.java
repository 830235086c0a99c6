package kd.epm.eb.business.currencyConvert;

public class CurrencyConvertException extends RuntimeException {

    public CurrencyConvertException() {
        // GAP: body to write
    }

    public CurrencyConvertException(String value) {
        // GAP: body to write
    }
}
