package kd.epm.eb.common.applybill;

import java.io.Serializable;

/**
 * A base data value held in one cell of an apply bill entry: the member's id, number, name and its
 * level in the member tree (used to indent the shown text).
 */
public class EntityCellBaseData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private int level;

    public EntityCellBaseData() {
    }

    public EntityCellBaseData(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public EntityCellBaseData(Long id, String number, String name, int level) {
        this(id, number, name);
        this.level = level;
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

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
