/*
 * The base for template model objects, which keep every field in a HashMap keyed by lower-cased
 * names, so get, put, containsKey and remove ignore case. Ids are generated on first read when
 * they are absent or 0. genDynamicObject walks the ORM properties of the data entity: it copies
 * plain values, replaces nested objects by their ids and expands list values through each
 * element's genDynamicObjectCollection, which subclasses override. Equality and hashing use number
 * and name.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class DynaEntityObject extends HashMap<String, Object> {

  private static final long serialVersionUID = 1L;

  /**
   * The logger is transient, so it is left out of serialization.
   */
  protected transient WatchLogger log = BcmLogFactory.getWatchLogInstance(getClass());

  public long getId() {
    // Reading the id can allocate one: a missing or 0 id is replaced by a new id generated for the
    // data entity number, so that number should be set before the first read.
    if (this.get("id") == null || ((Long) this.get("id")).longValue() == 0l) {
      this.setId(DBServiceHelper.genLongIds(this.getDataEntityNumber(), 1)[0]);
    }
    return (Long) this.get("id");
  }

  public void setId(long id) {
    this.put("id", Long.valueOf(id));
  }

  public String getName() {
    return this.get("name");
  }

  public void setName(String name) {
    this.put("name", name);
  }

  public String getNumber() {
    return this.get("number");
  }

  // keys are stored in lower case
  @Override
  public Object put(String key, Object value) {
    // Because every key is lower-cased, setDataEntityNumber stores under dataentitynumber, and any
    // spelling of that key reads it back.
    return super.put(key.toLowerCase(), value);
  }

  public void setNumber(String number) {
    this.put("number", number);
  }

  public <T> T get(String key) {
    return (T) super.get(key.toLowerCase());
  }

  public <T> T get(String key, T defaultVal) {
    // The default is returned whenever the value is null, so a stored null and a missing key
    // behave the same.
    return this.get(key) == null ? defaultVal : this.get(key);
  }

  public boolean containsKey(String key) {
    return super.containsKey(key.toLowerCase());
  }

  public <T> T remove(String key) {
    return (T) super.remove(key.toLowerCase());
  }

  public void setDataEntityNumber(String number) {
    this.put("dataEntityNumber", number);
  }

  public String getDataEntityNumber() {
    return this.get("dataEntityNumber");
  }

  public DynamicObject convert2SimpleDynamicObject() {
    // Creates an empty ORM object for the data entity number and copies the id, allocating one if
    // needed. Number and name are copied only when the entity type declares them.
    DynamicObject o = ORM.create().newDynamicObject(getDataEntityNumber());
    o.set("id", this.getId());
    if (o.getDataEntityType().getProperties().containsKey("number")) {
      o.set("number", this.getNumber());
    }
    if (o.getDataEntityType().getProperties().containsKey("name")) {
      o.set("name", this.getName());
    }
    return o;
  }

  protected DynamicObject newSimpleDynamicObject() {
    // The new holder carries only the data entity number, so the object it yields gets a freshly
    // generated id and null number and name.
    DynaEntityObject newone= new DynaEntityObject();
    newone.setDataEntityNumber(getDataEntityNumber());
    return newone.convert2SimpleDynamicObject();
  }
  public DynamicObject genDynamicObject() {
    return cycleConvert2DynamicObject(this);
  }

  private DynamicObject cycleConvert2DynamicObject(DynaEntityObject entity) {
    DynamicObject dyna = entity.convert2SimpleDynamicObject();
    DataEntityPropertyCollection props = dyna.getDataEntityType().getProperties();
    Set<String> keys = entity.keySet();
    Object v;
    // Only properties whose names are keys of the map are touched. List values rebuild the child
    // collection from scratch, and the children are numbered from 1 through one shared counter.
    // Nested entity objects are stored as their id, and other values are set as they are.
    for (IDataEntityProperty p : props) {
      if (keys.contains(p.getName())) {
        v = this.get(p.getName());
        if (v instanceof List) {
          List<DynaEntityObject> entries = this.get(p.getName());
          DynamicObjectCollection dynaColl = dyna.getDynamicObjectCollection(p);
          dynaColl.clear();
          AtomicInteger incrementer=new AtomicInteger(1);
          for (DynaEntityObject e : entries) {
           dynaColl.addAll(e.genDynamicObjectCollection(dyna,incrementer));
          }
        } else if(v instanceof DynaEntityObject) {
          dyna.set(p, ((DynaEntityObject)v).getId());
        } else {
          dyna.set(p,v);
        }
      }
    }
    return dyna;
  }

  protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent,AtomicInteger incrementer) {
    // The default throws a RuntimeException with a localized message, so any type held in a list
    // field must override this.
    throw new RuntimeException(ResManager.loadKDString("未实现接口:genDynamicObjectCollection()", "DynaEntityObject_0",
        "epm-eb-spread", new Object[0]));
  }

  protected void loadSimpleDynamicObject(DynamicObject d) {
    // Copies id, name, number and entity type name from a loaded object.
    this.setId(d.getLong("id"));
    this.setName(d.getString("name"));
    this.setNumber(d.getString("number"));
    this.setDataEntityNumber(d.getDataEntityType().getName());
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder().append(this.getNumber()).append(this.getName()).toHashCode();
  }

  @Override
  public boolean equals(Object o) {
    // Only objects whose class is this class or a subclass of it are compared; anything else is
    // unequal.
    if (null == o || !this.getClass().isAssignableFrom(o.getClass())) {
      return false;
    }
    if (o == this) {
      return true;
    }
    DynaEntityObject ot = (DynaEntityObject) o;
    return new EqualsBuilder().append(this.getNumber(), ot.getNumber()).append(this.getName(), ot.getName())
        .isEquals();
  }

  @Override
  public String toString() {
    ToStringBuilder builder = new ToStringBuilder(this.getClass().getSimpleName(),
        ToStringStyle.NO_CLASS_NAME_STYLE);
    // Prints only non-null values whose keys pass isIncludeField, and subclasses widen that set.
    this.forEach((k, v) -> {
      if (v != null&&isIncludeField(k)) {
        builder.append(k, v);
      }
    });
    return builder.toString();
  }

  protected boolean isIncludeField(Object key) {
    return "id".equals(key)||"name".equals(key)||"number".equals(key);
  }
  public String getCommonDataEntityNumber() {
    return "";
  }
  
  public String getSpreadDataEntityNumber() {
    return "";
  }
}
