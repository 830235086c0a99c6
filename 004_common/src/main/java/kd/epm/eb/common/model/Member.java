/*
 * Plain member record that is filled from a platform data entity, a key/value map, a cached member
 * or its constructors, and then turned into an MDX reference. Both load paths build the member
 * through the id constructor and then write the fields directly; the fields they skip keep their
 * declared defaults. mdxNumber() needs a dimension to be attached first and caches its first
 * result, so number, long number and dimension should be final before it is called.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.MemberServiceHelper;

/**
 *	@Description 成员
 */
public class Member implements Serializable {

	private static final long serialVersionUID = -539993600615079023L;
	public Member() {
	}
	private Long id = null;
	public final void setId(Long id) {
		this.id = id;
	}
	public final Long getId() {
		return id;
	}
	private String name = null;
	public final void setName(String name) {
		this.name = name;
	}
	public final String getName() {
		return name;
	}
	private String simpleName = null;
	public final String getSimpleName() { return simpleName; }
	public final void setSimpleName(String simpleName) { this.simpleName= simpleName; }
	private String type = null;
	public final void setType(String type) {
		this.type = type;
	}
	public final String getType() {
		return type;
	}


	/**
	 * Copies only the properties that the entity's type declares, so a partly loaded entity still
	 * yields a member. The id is always read. If the type is null, only the id is set. Level is
	 * never read here and stays 0.
	 */
	public static Member loadFromDynamicObject(DynamicObject object) {
		if (object == null) {
			return null;
		}
		Map<String, IDataEntityProperty> propMap = new HashMap<>();
		if (object.getDataEntityType() != null) {
			DataEntityPropertyCollection props = object.getDataEntityType().getProperties();
			for (IDataEntityProperty prop : props) {
				propMap.put(prop.getName(), prop);
			}
		}
		Member member = new Member(Long.valueOf(object.getLong("id")));
		if (propMap.containsKey("name")) {
			member.name = object.getString("name");
		}
		if (propMap.containsKey("number")) {
			member.number = object.getString("number");
		}
		// 简称
		if (propMap.containsKey("simpleName")) {
			member.simpleName = object.getString("simpleName");
		}
		if (propMap.containsKey("longnumber")) {
			member.longNumber = object.getString("longnumber");
		}
		if (propMap.containsKey("isleaf")) {
			member.isLeaf = object.getBoolean("isleaf");
		}
		if (propMap.containsKey("dimension")) {
			// The dimension is attached only when the reference is non-null; otherwise it stays
			// null and mdxNumber() will throw.
			DynamicObject dimensionObject = object.getDynamicObject("dimension");
			if (dimensionObject != null) {
				member.dimension = Dimension.loadFromDynamicobject(dimensionObject);
			}
		}
		return member;
	}

	/**
	 * Copies id, names, numbers, leaf flag and level from the cached member but no dimension, so
	 * call setDimension before mdxNumber() on the result.
	 */
	public static Member loadFormCache(kd.epm.eb.common.cache.impl.Member object) {
		if (object == null) {
			return null;
		}

		Member member = new Member(object.getId());
		member.name = object.getName();
		member.simpleName = object.getSimpleName();
		member.number = object.getNumber();
		member.longNumber = object.getLongNumber();
		member.isLeaf = object.isLeaf();
		member.level = object.getLevel();
		return member;
	}

	private String number = null;
	public final void setNumber(String number) {
		this.number = number;
	}
	public final String getNumber() {
		return number;
	}
	private String longNumber = null;
	public final void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}
	public final String getLongNumber() {
		return longNumber;
	}
	private int level = 0;
	public final int getLevel() {
		return level;
	}
	public final void setLevel(int level) {
		this.level = level;
	}
	private boolean isLeaf = false;
	public final void setLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}
	public final boolean isLeaf() {
		return isLeaf;
	}
	/**
	 * Defaults to the index of RangeEnum.ONLY until setRange is called.
	 */
	private int range = RangeEnum.ONLY.getIndex();
	public final void setRange(int range) {
		this.range = range;
	}
	public final int getRange() {
		return range;
	}
	private Dimension dimension = null;
	public final void setDimension(Dimension dimension) {
		this.dimension = dimension;
	}
	public final Dimension getDimension() {
		return dimension;
	}
	/**
	 * Transient, so the flag is lost when the member is serialized and read back.
	 */
	private transient boolean ignore = false;
	public void setIgnore(boolean ignore){
		this.ignore = ignore;
	}
	public boolean isIgnore(){
		return ignore;
	}

	private boolean isMapping=false;
	public void setMapping(boolean isMapping){
		this.isMapping = isMapping;
	}
	public boolean isMapping(){
		return this.isMapping;
	}

	private Long viewId = null;
	public void setViewId(Long viewId){
		this.viewId = viewId;
	}
	public Long getViewId(){
		return this.viewId;
	}

	private Boolean isProperty=false;
	public void setIsProperty(Boolean isProperty){
		this.isProperty = isProperty;
	}
	public Boolean isProperty(){
		return this.isProperty;
	}

	public Member(Long id, String name, String number) {
		this.id = id;
		this.name = name;
		this.number = number;
	}

	public Member(Long id, String name, String number, Boolean isProperty) {
		this.id = id;
		this.name = name;
		this.number = number;
		this.isProperty =isProperty;
	}

	public Member(Long id) {
		this.id = id;
	}

	/**
	 * Leaves the id null; only the dimension is set.
	 */
	public Member(Dimension dimension) {
		this.dimension = dimension;
	}

	/**
	 * An empty or null map gives null. The "isleaf" entry must be present as a Boolean, because it
	 * is unboxed into the primitive flag. Any other entry may be missing and is then left null.
	 */
	public static Member loadFromDynamicObject(Map<String, Object> object) {
		if (object == null || object.isEmpty()) {
			return null;
		}
		Member member = new Member((Long)object.get("id"));
		member.name = (String)object.get("name");
		member.number = (String)object.get("number");
		member.longNumber = (String)object.get("longnumber");
		member.isLeaf = (Boolean)object.get("isleaf");
		return member;
	}

	/**
	 * The clone gets id, names, numbers, level, leaf flag, range and ignore flag. It does not get
	 * the dimension, mapping flag, view id, property flag or cached MDX string, so its mdxNumber()
	 * throws until a dimension is set.
	 */
	public Member copy() {
		Member clone = new Member( getId(), getName(), getNumber());
		clone.setSimpleName(getSimpleName());
		clone.setLongNumber(getLongNumber());
		clone.setLevel(getLevel());
		clone.setLeaf(isLeaf());
		clone.setRange(getRange());
		clone.setIgnore(isIgnore());
		return clone;
	}
    /**
     * Cache for mdxNumber(); later setters do not clear it.
     */
    private String mdxNumber = null;
    public String mdxNumber() {
        if(mdxNumber == null) {
        	if (getDimension() == null) {
        		throw new KDBizException(ResManager.loadKDString("维度成员关联的维度不能为空", "Member_1", "epm-eb-common", new Object[0]));
        	}
            // Tree dimensions build the reference from the long number through
            // MemberServiceHelper. Other dimensions quote the plain number, for example "A01"
            // becomes "`A01`".
            if(getDimension().isTreeModel()) {
                this.mdxNumber = MemberServiceHelper.getMdx(getLongNumber());
            }else {
                this.mdxNumber = "`"+getNumber()+"`";
            }
      }
        return this.mdxNumber;
    }



	/**
	 * Returns the number, which is null if it was never set.
	 */
	@Override
	public String toString() {
		return getNumber();
	}
}
