/*
 * Holds one user-defined property of a dimension. It is filled only through setters, and it keeps
 * an integer display sequence that defaults to 0.
 */
package kd.epm.eb.spread.template.dimension.userdefinedproperty;

import java.io.Serializable;

/**
 * A user-defined property of a dimension: id, number, name and display sequence.
 */
public class PropertyEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    /**
     * A primitive int, so an entry that is never given a sequence reports 0 rather than null.
     */
    private int dseq;

    /**
     * The only constructor, so every field is set afterwards through setters.
     */
    public PropertyEntry() {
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

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}
