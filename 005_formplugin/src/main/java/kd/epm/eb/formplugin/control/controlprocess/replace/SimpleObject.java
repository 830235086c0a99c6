/*
 * Serializable holder of an id, name and number. The values are set once through the
 * three-argument constructor, since there are no setters; the no-argument constructor leaves all
 * three null.
 */
package kd.epm.eb.formplugin.control.controlprocess.replace;

import java.io.Serializable;

/**
 * An object reduced to its id, name and number.
 */
public class SimpleObject implements Serializable {

    /**
     * A fixed serial version, so serialized forms stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private String number;

    public SimpleObject() {
    }

    public SimpleObject(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
