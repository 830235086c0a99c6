/*
 * Holds an ordered list of dimensions, the only serialized state, and a transient flat list of all
 * their members built on demand. Callers add, remove, look up and iterate dimensions;
 * getAllMembers concatenates each dimension's members in list order. Only clear and
 * resetCachedMemberList drop the member cache, so callers that change dimensions or members must
 * reset it themselves.
 */
package kd.epm.eb.ebSpread.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;

public class Domain implements IDomain, Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private List<IDimension> dimensions = new ArrayList<>();
	
	@JsonIgnore
	private transient List<IDimMember> cachedMemberList;

	@Override
	public void addDimension(IDimension dim) {
		dimensions.add(dim);
	}

	@Override
	public boolean removeDimension(IDimension dim) {
		return dimensions.remove(dim);
	}

	@Override
	public void clear() {
		dimensions.clear();
		cachedMemberList = null;
	}

	@JsonIgnore
	@Override
	public Iterator<IDimension> getDimIterator() {
		return dimensions.iterator();
	}

	@Override
	public boolean isEmpty() {
		return dimensions.isEmpty();
	}

	@JsonIgnore
	public int getDimSize() {
		return dimensions.size();
	}
	
	@Override
	public IDimension getDimension(IDimension dim) {
		Iterator<IDimension> it = getDimIterator();
		IDimension tmp;
		while (it.hasNext()) 
		{
			tmp = it.next();
			// Returns the stored instance that equals the argument, not the argument itself, or
			// null when none matches.
			if (tmp.equals(dim)) {
				return tmp;
			 }
		}
		return null;
	}

	public boolean containsDimension(IDimension dim) {
		return getDimensions().contains(dim);
	}
	
	@Override
	public  IDimension getDimension(int index) {
		return dimensions.get(index);
	}

	public List<IDimension> getDimensions() {
		// Returns the live list, so changes made through it skip the member cache reset.
		return dimensions;
	}
	
	@JsonIgnore
	public List<IDimMember> getAllMembers() {
		// An empty cached list is also rebuilt, so a domain with no members recomputes on every
		// call.
		if (cachedMemberList == null || cachedMemberList.size()==0) {
			cachedMemberList = new ArrayList<IDimMember>();
			for (IDimension dim : dimensions) {
				cachedMemberList.addAll(dim.getMembers());
			}
		}
        return cachedMemberList;
    }
	
	public void resetCachedMemberList() {
		cachedMemberList = null;
	}
}
