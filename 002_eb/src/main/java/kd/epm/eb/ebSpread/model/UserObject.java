/*
 * Map of named objects attached to a cell, which also keeps a list of dimension members under the
 * key KEY_DIM_FLAG, created on first add.
 */
package kd.epm.eb.ebSpread.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.epm.eb.common.utils.ToStringHelper;
import kd.epm.eb.ebSpread.domain.Cell;

public class UserObject extends HashMap<String,Object> 
{
	private static final long serialVersionUID = 1L;
	
	public UserObject(int size)
	{
		super(size);
	}
	
	public UserObject()
	{
		this(0);
	}
	
	public Object getUserObject(String key)
	{
		return this.get(key);
	}
	
	public void setUserObject(String key, Object val)
	{
		this.put(key, val);
	}
	
	public void clearAllUserObject()
	{
		this.clear();
	}
	
	public void addDim2UserObject(IDimMember dim)
	{
		if(!containsKey("KEY_DIM_FLAG"))
		{
			put("KEY_DIM_FLAG", new ArrayList<IDimMember>());
		}
		((List) get("KEY_DIM_FLAG")).add(dim);
	}
	
	public List<IDimMember> getMemberFromUserObject()
	{
		return (List<IDimMember>) get("KEY_DIM_FLAG");
	}
	
	/**
	 * Appends the other cell's members to this list, creating it if absent; nothing happens when
	 * the other cell is null or has no member list, and duplicates are not filtered.
	 */
	public void copyDimMember2UserObject(Cell other)
	{
		if((null == other) || (other.getUserObject("KEY_DIM_FLAG") == null))
		{
			return;
		}
		List<IDimMember> members = other.getMemberFromUserObject();
		if(!containsKey("KEY_DIM_FLAG"))
		{
			List<IDimMember> dims = new ArrayList<IDimMember>();
			put("KEY_DIM_FLAG", dims);
		}
		getMemberFromUserObject().addAll(members);
	}
	
	public String toString()
	{
		return ToStringHelper.deepToString(this);
	}
}
