/*
 * Holds a catalog's display name and number, which are set only through the of factory since there
 * are no setters. It is Serializable with a fixed serialVersionUID.
 */
package kd.epm.eb.ebBusiness.formula.register;

import java.io.Serializable;

/**
 * One formula catalog of an external formula service: its name and number.
 */
public class ExternalFormulaCatlog implements Serializable {
    /**
     * Changing this value makes catalogs serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String number;

    public static ExternalFormulaCatlog of(String name, String number) {
        ExternalFormulaCatlog catlog = new ExternalFormulaCatlog();
        catlog.name = name;
        catlog.number = number;
        return catlog;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
