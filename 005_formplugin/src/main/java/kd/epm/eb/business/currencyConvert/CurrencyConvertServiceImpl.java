package kd.epm.eb.business.currencyConvert;

public class CurrencyConvertServiceImpl {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
