package kd.epm.eb.ebBusiness.dimension.enumvalue;

import java.io.Serializable;

/**
 * One value of an enum item: its id, inner number (masterid), display name and owning item.
 */
public class Enumvalue implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String innerNum;
    private String name;
    private long enumItemId;

    public Enumvalue() {
    }

    public Enumvalue(Long id, String innerNum, String name, long enumItemId) {
        this.id = id;
        this.innerNum = innerNum;
        this.name = name;
        this.enumItemId = enumItemId;
    }

    public Long getId() {
        return id;
    }

    public String getInnerNum() {
        return innerNum;
    }

    public String getName() {
        return name;
    }

    public long getEnumItemId() {
        return enumItemId;
    }
}
