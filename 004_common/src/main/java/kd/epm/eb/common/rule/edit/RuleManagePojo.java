/*
 * Serializable holder for a single string, showtypeString, read and written through a plain getter
 * and setter; it starts as null.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class RuleManagePojo implements Serializable {

    private static final long serialVersionUID = -1L;

    private String showtypeString;


    public String getShowtypeString() {
        return showtypeString;
    }

    public void setShowtypeString(String showtypeString) {
        this.showtypeString = showtypeString;
    }
}
