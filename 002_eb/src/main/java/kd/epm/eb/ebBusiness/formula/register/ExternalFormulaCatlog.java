package kd.epm.eb.ebBusiness.formula.register;

public class ExternalFormulaCatlog {

    public static Object of(String value, String value2) {
        // GAP: body to write
        return null;
    }
}
