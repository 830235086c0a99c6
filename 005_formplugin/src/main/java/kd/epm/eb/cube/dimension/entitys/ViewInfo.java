/*
 * Holds the id, number and name of a view, read once from a DynamicObject and serializable so it
 * can be kept with the page.
 */
package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度管理当前选中视图的信息.
 */
public class ViewInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private String number;

    private String name;

    public ViewInfo() {
    }

    /**
     * A null view leaves id at 0 and number and name null.
     */
    public ViewInfo(DynamicObject view) {
        if (view != null) {
            this.id = view.getLong("id");
            this.number = view.getString("number");
            this.name = view.getString("name");
        }
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
