/*
 * The base for template entry rows. It adds a seq number and an entry id; the id is generated on
 * first read when absent and is written into the ORM object when the entity type has an entryId
 * property. Equality is identity.
 */
package kd.epm.eb.ebBusiness.template.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 模板中实体类基对象
 */
public class DynaEntryObject extends DynaEntityObject {

  private static final long serialVersionUID = 1L;

  public int getSeq() {
    // Seq has to be set before it is read, since the stored value is unboxed to int.
    return (int) this.get("seq");
  }

  public void setSeq(int seq) {
    this.put("seq", Integer.valueOf(seq));
  }

  public long getEntryId() {
    if (this.get("entryId") == null) {
      this.setEntryId(DBServiceHelper.genLongIds(this.getDataEntityNumber(), 1)[0]);
    }
    return this.get("entryId");
  }

  public void setEntryId(long entryid) {
    this.put("entryId", entryid);
  }

  @Override
  public DynamicObject convert2SimpleDynamicObject() {
    DynamicObject o = super.convert2SimpleDynamicObject();
    if (o.getDataEntityType().getProperties().containsKey("entryId")) {
      o.set("entryId", this.getEntryId());
    }
    return o;
  }

  @Override
  public boolean equals(Object o) {
    return o == this;
  }
}
