package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class DimensionMember {

    public void setName(String name) {
        // GAP: body to write
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public void setDimension(Object dimension) {
        // GAP: body to write
    }

    public void setModel(DynamicObject model) {
        // GAP: body to write
    }

    public void initToDyna() {
        // GAP: body to write
    }
}
