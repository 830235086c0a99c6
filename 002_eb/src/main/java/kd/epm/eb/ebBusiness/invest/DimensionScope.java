/*
 * Builds the member scope of one dimension from selected members, taken either from loaded member
 * rows or from query rows, wrapping each one as a DimensionMember or SysPropertyDimensionMember
 * and keeping a number-to-name map. The resolved set of member numbers is computed on the first
 * call to getResolveScopes and cached, and contains, isEmpty and equals all read it. equals treats
 * two scopes as matching when their resolved numbers overlap or either set is empty. getdimMembers
 * likewise builds and caches a list of id, number, name, scope and pid maps.
 */
package kd.epm.eb.ebBusiness.invest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.ebBusiness.scheme.Dimension;

public class DimensionScope implements Serializable {

	private String modelId;

	private Dimension dimension;

	private Map<String, String> dimensionMemberMap = new HashMap<>();

	private List<AbstractDimensionMember> dimensionMembers = new ArrayList<>();

	private Set<String> resolveScopes = new HashSet<>();

	private List<Map<String, String>> dimMembers = new ArrayList<>();

	private boolean isSysProperty = false;

	public DimensionScope(String modelId, Dimension dimension, List<DynamicObject> dimMembers) {
		this.dimension = dimension;
		this.modelId = modelId;

		// Starts from a filter that matches nothing, so OR-ing one id clause per member selects
		// exactly the chosen ids; with no members the query finds nothing.
		QFilter qf = new QFilter("1", "!=", 1);
		dimMembers.stream().forEach(dimMember -> qf.or(new QFilter("id", "=", dimMember.get("dimensionmember"))));

		// Rows of the user-defined member tree entity are also restricted to this dimension's id.
		boolean isUserdefine = "epm_userdefinedmembertree".equalsIgnoreCase(dimension.getEntity());
		Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(dimension.getEntity(),
				"number,name", isUserdefine
						? new QFilter[] { qf, new QFilter("dimension", "=", dimension.getId()) }
						: qf.toArray());

		// When no regular member matches, the same ids are looked up as system-defined property
		// values, and the flag then picks the member subclass below.
		if (result.isEmpty()) {
			// 系统定义成员属性
			isSysProperty = true;
			result = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "number,name",
					new QFilter[] { qf, new QFilter("dimension", "=", dimension.getId()) });
		}

		dimMembers.stream()
				.forEach(dimMember -> this.dimensionMembers.add(this.isSysProperty
						? new SysPropertyDimensionMember(dimension, dimMember)
						: new DimensionMember(dimension, dimMember)));

		result.values().stream().forEach(dimMember -> {
			String s = this.dimensionMemberMap.put(dimMember.getString("number"), dimMember.getString("name"));
		});
	}

	public DimensionScope(String modelId, Dimension dimension, DynamicObjectCollection dimMembers) {
		this.modelId = modelId;
		this.dimension = dimension;
		// Any row with a non-empty pid1 puts the whole scope into property mode, so every row is
		// wrapped as SysPropertyDimensionMember.
		this.isSysProperty = dimMembers.stream().anyMatch(p -> StringUtils.isNotEmpty(p.getString("pid1")));
		dimMembers.stream().forEach(dimMember -> {
			String number = dimMember.getString("mnum1");
			this.dimensionMembers.add(isSysProperty
					? new SysPropertyDimensionMember(dimension, number, dimMember.getString("mid1"),
							dimMember.getInt("filltypevalue1"))
					: new DimensionMember(dimension, number, dimMember.getString("mid1"),
							dimMember.getInt("filltypevalue1")));
			// In property mode the name map is keyed by the part after the colon, so "a:b" is
			// stored as "b". A number without a colon yields a one-element array, and indexing [1]
			// throws.
			dimensionMemberMap.put(isSysProperty ? number.split("\\:")[1] : number, dimMember.getString("mname1"));
		});
	}

	public Set<String> getResolveScopes() {
		// An empty set also marks "not yet computed", so a scope that resolves to nothing is
		// recomputed on every call.
		if (this.resolveScopes.isEmpty()) {
			this.dimensionMembers.stream().forEach(
					dimensionMember -> this.resolveScopes.addAll(dimensionMember.resolveItems(this.modelId)));
		}
		return this.resolveScopes;
	}

	/**
	 * Appends each member's rows to the caller's collection instead of returning a value.
	 */
	public void getDys(DynamicObjectCollection dys) {
		this.dimensionMembers.stream().forEach(dimensionMember -> {
			dimensionMember.toDy(dys);
		});
	}

	public List<Map<String, String>> getdimMembers() {
		// Built once; a member's name is null when the map has no entry for its number.
		if (this.dimMembers == null || this.dimMembers.isEmpty()) {
			this.dimMembers = this.dimensionMembers.stream().map(dimensionMember -> {
				Map<String, String> map = new HashMap<>();
				// 维度成员ID
				map.put("id", dimensionMember.getId());
				// 维度成员编码
				map.put("number", dimensionMember.getNumber());
				// 维度成员名称
				map.put("name", this.dimensionMemberMap.get(this.isSysProperty
						? dimensionMember.getNumber().split(":")[1] : dimensionMember.getNumber()));
				// 范围
				map.put("scope", dimensionMember.getScope() + "");
				// 系统定义维度PID
				map.put("pid", this.isSysProperty ? dimensionMember.getId() : null);
				return map;
			}).collect(Collectors.toList());
		}
		return this.dimMembers;
	}

	/**
	 * 解析范围有交集或任一为空时返回true
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof DimensionScope) {
			DimensionScope ds = (DimensionScope) o;
			Set<String> resolveScopes = this.getResolveScopes();
			Set<String> resolveScopesDs = ds.getResolveScopes();
			// Either side being empty counts as a match.
			if (resolveScopes.isEmpty() || resolveScopesDs.size() == 0) {
				return true;
			}
			Set<String> temp = new HashSet<>();
			temp.addAll(resolveScopes);
			temp.addAll(resolveScopesDs);
			// The union's size equals the sum of both sizes only when the sets share no number.
			// For example, {A,B} and {B,C} give a union of 3 against a sum of 4, so the result is
			// true.
			return temp.size() == resolveScopesDs.size() + resolveScopes.size() ? false : true;
		}
		// Objects that are not scopes also compare as true.
		return true;
	}

	public boolean contains(String number) {
		return this.getResolveScopes().contains(number);
	}

	public boolean isEmpty() {
		return this.getResolveScopes().isEmpty();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Each member renders itself with the number-to-name map, and the results are joined with
		// no separator.
		dimensionMembers.stream()
				.forEach(dimensionMember -> sb.append(dimensionMember.toString(dimensionMemberMap)).append(""));
		return sb.toString();
	}
}
