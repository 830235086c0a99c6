package kd.epm.eb.business.currencyConvert;

public class CurrencyConvertSchemeServiceImpl {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
