/*
 * Holds a plain id, number and name. Every field has a setter, so an instance can be filled either
 * through the three-argument constructor or field by field.
 */
package kd.epm.eb.spread.template;

/**
 * Plain serializable entry holding only id, number and name (for example the model of a spread).
 */
public class BaseEntry implements IBaseEntry {

    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long, so it stays null rather than 0 until it is set.
     */
    private Long id;

    private String number;

    private String name;

    /**
     * Leaves all three fields null, for callers or frameworks that fill the entry through setters.
     */
    public BaseEntry() {
    }

    public BaseEntry(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }
}
