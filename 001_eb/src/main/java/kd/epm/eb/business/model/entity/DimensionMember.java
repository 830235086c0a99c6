package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.model.interfaces.IDimensionComponent;

/**
 * A member of a dimension by name and number, recorded in the dimension's member entity.
 */
public class DimensionMember implements IDimensionComponent {

    private String name;

    private String number;

    /**
     * 维度：实体记录或尚未转换的维度组件
     */
    private Object dimension;

    private DynamicObject model;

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

    public Object getDimension() {
        return dimension;
    }

    public void setDimension(Object dimension) {
        this.dimension = dimension;
    }

    public DynamicObject getModel() {
        return model;
    }

    public void setModel(DynamicObject model) {
        this.model = model;
    }

    /**
     * The dimension's member entity, read from its record once the dimension is converted.
     */
    @Override
    public String getDynaEntityname() {
        if (dimension instanceof DynamicObject) {
            return ((DynamicObject) dimension).getString("membermodel");
        }
        return dimension instanceof IDimensionComponent ? ((IDimensionComponent) dimension).getDynaEntityname() : null;
    }
}
