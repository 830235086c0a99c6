/*
 * Converts template and database model objects into the spreadsheet's dimension and member types,
 * copying only names and numbers, plus the id for toMember.
 */
package kd.epm.eb.budget.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.ebBusiness.template.model.Dimension;
import kd.epm.eb.ebBusiness.template.model.Member;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;

public class ObjectConvertUtils {
	
	public static IDimension toIDimension(Dimension d){
		IDimension dimension = new kd.epm.eb.ebSpread.model.Dimension(d.getName(), d.getNumber(), d.getShortNumber());
		return dimension;			
	}

	public static IDimMember toDimMember(Member m,IDimension dim){
		// The third DimMember argument is always passed as null here.
		IDimMember member = new DimMember(m.getName(),m.getNumber(),null,dim);
		return member;
	}
	
	public static IDimension toIDimension(DynamicObject dimDyna){//dimension
		
		// A row that holds dimension.name and dimension.number reads the referenced dimension's
		// fields; otherwise the object's own name and number are used, and the short number is
		// left null.
		String name = dimDyna.getDynamicObjectType().getProperties().containsKey("dimension.name") ? dimDyna.getString("dimension.name") : dimDyna.getString("name");
		String number = dimDyna.getDynamicObjectType().getProperties().containsKey("dimension.number") ? dimDyna.getString("dimension.number") : dimDyna.getString("number");
		IDimension dimension = new kd.epm.eb.ebSpread.model.Dimension(name, number, null);
			
		return dimension;			
	}
	
	public static DimMember toDimMember(DynamicObject m,IDimension dim){//member
		return new DimMember(m.getString("name"),m.getString("number"),null,dim);
	}

	public static Member toMember(DynamicObject m){
		Member mr = new Member();
		mr.setId(m.getLong("id"));
		mr.setName(m.getString("name"));
		mr.setNumber(m.getString("number"));
		return mr;
	}
}
