/*
 * Serializable snapshot of one dimension row: id, number, name, short number, member entity key
 * and system flag, read only through getters. A null row keeps the defaults: id 0, null strings,
 * and a false flag.
 */
package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度管理当前维度的信息.
 */
public class DimensionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private String number;

    private String name;

    private String shortNumber;

    /**
     * Entity key that DimManagerInfo.setMember queries for members when no view applies.
     */
    private String membermodel;

    private boolean sysDimension;

    public DimensionInfo() {
    }

    public DimensionInfo(DynamicObject dimension) {
        if (dimension != null) {
            this.id = dimension.getLong("id");
            this.number = dimension.getString("number");
            this.name = dimension.getString("name");
            this.shortNumber = dimension.getString("shortnumber");
            this.membermodel = dimension.getString("membermodel");
            this.sysDimension = dimension.getBoolean("issysdimension");
        }
    }

    public String getNumber() {
        return number;
    }

    public long getId() {
        return id;
    }

    public String getMembermodel() {
        return membermodel;
    }

    public boolean isSysDimension() {
        return sysDimension;
    }

    public String getName() {
        return name;
    }

    public String getShortNumber() {
        return shortNumber;
    }
}
