package kd.epm.eb.business.quote;

public class QuoteBaseCheck {

    public static Object get() {
        // GAP: body to write
        return null;
    }
}
