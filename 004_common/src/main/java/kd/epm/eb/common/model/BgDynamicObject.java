/*
 * Keeps a snapshot of a DynamicObject's property values in a thread-safe map, so values can be
 * read by name without going back to the source object. The constructor copies every property of
 * the object's entity type through set, and the typed getters cast the stored value.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public abstract class BgDynamicObject implements Serializable {

	private static final long	serialVersionUID	= 6458907704390744591L;


	/**
	 * ConcurrentHashMap allows no null keys or values, which is why set drops nulls.
	 */
	private Map<String,Object>	values	= new ConcurrentHashMap<>();
	private DynamicObject object = null;
	public DynamicObject getObject() {
		return object;
	}

	public BgDynamicObject() {
		super();
	}
	public BgDynamicObject(DynamicObject object) {
		super();
		this.object = object;
		if(object != null && object.getDataEntityType() != null){
			DataEntityPropertyCollection props = object.getDataEntityType().getProperties();
			for (IDataEntityProperty prop : props) {
				set(prop.getName(), object.get(prop.getName()));
			}
		}
	}

	public final Collection<String> getProperties(){
		return values.keySet();
	}
	public final Collection<Object> getValues(){
		return values.values();
	}
	/**
	 * Returns the live map, so changes made by callers affect this object; getProperties and
	 * getValues are live views too.
	 */
	public Map<String,Object> getValueMap(){
		return values;
	}
	public final void set(String propertyName, Object value) {
		// A null value is skipped rather than stored, so a property that was null in the source
		// still reads back as null from get.
		if(propertyName != null && value != null)
			values.put(propertyName, value);
	}
	public final Object get(String propertyName) {
		return values.get(propertyName);
	}


	/**
	 * 设置主键ID
	 */
	public void setId(Long id) {
		set("id", id);
	}

	/**
	 * 获取主键ID
	 */
	public Long getId() {
		return (Long) get("id");
	}

	public Long getLong(String propertyName){
		// Each typed getter casts the stored value; a value of another type throws
		// ClassCastException.
		return (Long)get(propertyName);
	}
	public String getString(String propertyName){
		return (String)get(propertyName);
	}
	public Boolean getBoolean(String propertyName){
		return (Boolean)get(propertyName);
	}
	public DynamicObject getDynamicObject(String propertyName){
		return (DynamicObject)get(propertyName);
	}
	public BigDecimal getBigDecimal(String propertyName){
		return (BigDecimal)get(propertyName);
	}
	public Date getDate(String propertyName){
		return (Date)get(propertyName);
	}
}
