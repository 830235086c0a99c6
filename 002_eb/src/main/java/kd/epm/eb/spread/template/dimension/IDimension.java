/*
 * Adds to the base entry the per-dimension values DSeq, short number, member model, mapped field
 * and custom property entries, each as a getter and setter pair; DefaultDimension implements it by
 * keeping each in a field.
 */
package kd.epm.eb.spread.template.dimension;

import java.util.List;

import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;

/****
 * 维度信息中关联 IBaseEntry 关联维度的id、number、name
 * 
 */
public interface IDimension extends IBaseEntry {

    Integer getDSeq();

    void setDSeq(Integer dSeq);

    String getShortNumber();

    void setShortNumber(String shortNumber);


    String getMemberModel();

    void setMemberModel(String memberModel);

    String getFieldMapped();

    void setFieldMapped(String fieldMapped);

    List<PropertyEntry> getPropertyEntries();

    void setPropertyEntries(List<PropertyEntry> propertyEntries);

}
