/*
 * Base for models that wrap a platform DynamicObject together with the entity number it belongs
 * to. Subclasses read and write fields through getObject(), and the id accessors go straight to
 * the wrapped object's "id" property.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

public abstract class BaseObject implements Serializable {

	private static final long	serialVersionUID	= -5354755980571940568L;

	private String				entityNumber		= null;
	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}
	public String getEntityNumber() {
		return entityNumber;
	}

	private DynamicObject object = null;
	public DynamicObject getObject() {
		return object;
	}
	public void setObject(DynamicObject object) {
		this.object = object;
	}

	/**
	 * Leaves both fields null, so setObject must be called before setId or getId, because both
	 * dereference the object.
	 */
	public BaseObject() {
		super();
	}
	public BaseObject(String entityNumber) {
		super();
		if(StringUtils.isEmpty(entityNumber))
			throw new KDBizException("entityNumber is null.");
		this.entityNumber = entityNumber;
		// A blank data object of that entity is created here, so a new model has an object to fill
		// at once.
		object = BusinessDataServiceHelper.newDynamicObject(entityNumber);
	}
	public BaseObject(DynamicObject object) {
		super();
		if(object == null)
			throw new KDBizException("object is null.");
		// entityNumber stays null here; use the two-argument form when both values are known.
		this.object = object;
	}
	public BaseObject(String entityNumber, DynamicObject object) {
		super();
		if(StringUtils.isEmpty(entityNumber))
			throw new KDBizException("entityNumber is null.");
		if(object == null)
			throw new KDBizException("object is null.");
		this.entityNumber = entityNumber;
		this.object = object;
	}

	/**
	 * 设置主键ID
	 */
	public void setId(Long id) {
		getObject().set("id", id);
	}

	/**
	 * 获取主键ID
	 */
	public Long getId() {
		return getObject().getLong("id");
	}
}
