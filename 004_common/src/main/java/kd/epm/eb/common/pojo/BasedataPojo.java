/*
 * Carries a base-data record's id, name and number. It is built either field by field through
 * setters or at once through the three-argument constructor.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 基础资料的 id、名称与编码。
 */
public class BasedataPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;

    public BasedataPojo() {
    }

    /**
     * The argument order is id, name, number, with number last. Swapping the two strings still
     * compiles, so the order must be watched at call sites.
     */
    public BasedataPojo(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
