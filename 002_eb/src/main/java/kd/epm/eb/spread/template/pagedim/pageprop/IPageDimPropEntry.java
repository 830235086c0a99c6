package kd.epm.eb.spread.template.pagedim.pageprop;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;

/**
 * 页面维度属性实体信息接口。
 *
 */
public interface IPageDimPropEntry extends Serializable {

    /**
     * 获取当前页面维度信息。
     *
     * @return {@link IDimension} 维度信息。
     */
    IDimension getDimension();

    /**
     * 设置当前页面维度信息。
     *
     * @param dimension {@link IDimension} 维度信息。
     */
    void setDimension(IDimension dimension);

    /**
     * 获取页面维度对应的属性实体信息。
     *
     * @return {@link List<PropertyEntry>} 属性实体信息。
     */
    List<PropertyEntry> getPropertyEntries();

    /**
     * 设置页面维度对应的属性实体信息。
     *
     * @param propertyEntries {@link List<PropertyEntry>} 属性实体信息。
     */
    void setPropertyEntries(List<PropertyEntry> propertyEntries);

}
