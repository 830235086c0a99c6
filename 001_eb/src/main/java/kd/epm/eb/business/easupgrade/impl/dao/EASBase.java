/*
 * Holds the id, number, localized name and description shared by EASProperty and EASPropertyValue,
 * whose factories fill them from a query row through these setters. Every field starts null.
 */
package kd.epm.eb.business.easupgrade.impl.dao;

import kd.bos.dataentity.entity.ILocaleString;

public class EASBase {
    /**
     * Kept as a String because the subclasses read it from the "fid" column with getString.
     */
    protected String id = null;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** 编码 */
    protected String number = null;

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** 名称 */
    protected ILocaleString name = null;

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public ILocaleString getName() {
        return name;
    }

    /** 描述 */
    protected ILocaleString description = null;

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    public ILocaleString getDescription() {
        return description;
    }
}
