/*
 * Holds one value of a user-defined property, given as id, number and name. An instance starts
 * empty and is filled through setters, and the id stays null until setId is called.
 */
package kd.epm.eb.spread.template.dimension.userdefinedproperty;

import java.io.Serializable;

/**
 * A member's value of a user-defined property: id, number and name of the value.
 */
public class PropertyValueEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    /**
     * The only constructor; it leaves all three fields null.
     */
    public PropertyValueEntry() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
