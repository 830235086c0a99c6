/*
 * A dimension bound to epm_dimension that also keeps model id, short number, member entity number
 * and mapped field in its map. When a parent is saved, it turns itself into a single-row
 * collection.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class Dimension extends DynaEntityObject {

  private static final long serialVersionUID = 1L;

  public Dimension() {
    this.setDataEntityNumber("epm_dimension");
  }
  public void setModelId (String modelId) {
    this.put("modelId", modelId);
  }
  
  public String getModelId () {
    return this.get("modelId");
  }

  public void setShortNumber(String shortNumber) {
    this.put("shortNumber", shortNumber);
  }
  
  public String getShortNumber() {
    return this.get("shortNumber");
  }

  public void setMemberEntityNumber (String memberEntityNumber) {
    this.put("memberEntityNumber", memberEntityNumber);
  }
  
  public String getMemberEntityNumber () {
    return this.get("memberEntityNumber");
  }
  
  public void setFieldmapped (String fieldmapped) {
    this.put("fieldmapped", fieldmapped);
  }
  
  public String getFieldmapped () {
    return this.get("fieldmapped");
  }

  @Override
  protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent,AtomicInteger incrementer) {
    DynamicObject dyna = this.convert2SimpleDynamicObject();
    // The collection is typed from this row and owned by the parent.
    DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
    // spreaddimension is written as 0, and seq comes from the counter shared by all entries of the
    // parent list, so sibling rows get consecutive numbers.
    dyna.set("spreaddimension", 0l);
    dyna.set("seq", incrementer.getAndIncrement());
    coll.add(dyna);
    return coll;
  }
}
