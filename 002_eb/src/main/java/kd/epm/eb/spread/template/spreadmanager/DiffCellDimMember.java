/*
 * Node in a chain of dimension members used for difference analysis, where each node points to a
 * parent that may belong to the same dimension or to another one. getUpperDimParent climbs past
 * ancestors that stay in the node's own dimension and returns the first ancestor reached by a step
 * into a different dimension. getDimMap repeats that climb to map each dimension number to its
 * nearest member along the chain. The other fields carry display and drill state: level, group
 * node type, drill mode, break-line flag ti, leaf and refreshed flags, and a simple name.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.util.HashMap;
import java.util.Map;

public class DiffCellDimMember {
	private String dimNumber;
	private String memNumber;
	private int level;
	/**
	 * Starts at 3 unless the ten- or nine-argument constructor or the setter supplies another
	 * value.
	 */
	private int groupNodeType = 3;
	//钻开还是钻织  0：钻开 ，1：钻织
	private int drill = 0;
	// 未断线（0或null）、前断线（1）、后断线（2）
	private int ti = 0;
	private boolean isleaf;
	// 该成员是否已经获得过所有的父级层次
	private boolean refreshed;
	// 父节点（可以为null;为null是metric和时间）
	private DiffCellDimMember parent;
	// 简单名
	private String simpleName;

	public DiffCellDimMember() {

	}

	public DiffCellDimMember(String dimNumber, String memNumber, int level,
			int groupNodeType, int drill, int ti, boolean isleaf,
			boolean refreshed, DiffCellDimMember parent, String simpleName) {
		this.dimNumber = dimNumber;
		this.memNumber = memNumber;
		this.level = level;
		this.groupNodeType = groupNodeType;
		this.drill = drill;
		this.ti = ti;
		this.isleaf = isleaf;
		this.refreshed = refreshed;
		this.parent = parent;
		this.simpleName = simpleName;
	}

	/**
	 * Leaves groupNodeType at 3, drill and ti at 0, refreshed false and simpleName null.
	 */
	public DiffCellDimMember(String dimNumber, String memNumber, int level,
			boolean isleaf, DiffCellDimMember parent) {
		this.dimNumber = dimNumber;
		this.memNumber = memNumber;
		this.level = level;
		this.isleaf = isleaf;
		this.parent = parent;
	}

	/**
	 * Same as the ten-argument constructor except that simpleName stays null.
	 */
	public DiffCellDimMember(String dimNumber, String memNumber, int level,
			int groupNodeType, int drill, int ti, boolean isleaf,
			boolean refreshed, DiffCellDimMember parent) {
		this.dimNumber = dimNumber;
		this.memNumber = memNumber;
		this.level = level;
		this.groupNodeType = groupNodeType;
		this.drill = drill;
		this.ti = ti;
		this.isleaf = isleaf;
		this.refreshed = refreshed;
		this.parent = parent;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}

	public String getMemNumber() {
		return memNumber;
	}

	public void setMemNumber(String memNumber) {
		this.memNumber = memNumber;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isIsleaf() {
		return isleaf;
	}

	public void setIsleaf(boolean isleaf) {
		this.isleaf = isleaf;
	}

	public boolean isRefreshed() {
		return refreshed;
	}

	public void setRefreshed(boolean refreshed) {
		this.refreshed = refreshed;
	}

	public DiffCellDimMember getParent() {
		return parent;
	}

	public void setParent(DiffCellDimMember parent) {
		this.parent = parent;
	}

	public int getGroupNodeType() {
		return groupNodeType;
	}

	public void setGroupNodeType(int groupNodeType) {
		this.groupNodeType = groupNodeType;
	}

	public String getSimpleName() {
		return simpleName;
	}

	public void setSimpleName(String simpleName) {
		this.simpleName = simpleName;
	}

	public int getDrill() {
		return drill;
	}

	public void setDrill(int drill) {
		this.drill = drill;
	}

	public int getTi() {
		return ti;
	}

	public void setTi(int ti) {
		this.ti = ti;
	}
	
	/**
	 * Recurses while this node's dimension is null or equals its parent's dimension, handing the
	 * question to the parent; it stops at the first node whose parent is in another dimension and
	 * returns that parent, or returns null when the chain ends first. Example: for E2(Entity) to
	 * E1(Entity) to M(Metric), E2 defers to E1, whose parent M differs, so M is returned; M has no
	 * parent, so it returns null.
	 */
	public DiffCellDimMember getUpperDimParent(){
		if(parent != null && (dimNumber == null || parent == null || dimNumber.equals(parent.getDimNumber()) ))
			return parent != null ?parent.getUpperDimParent() : null;
		else
			return parent;
	}
	/**
	 * Seeds the map with this node, then follows getUpperDimParent repeatedly; putIfAbsent keeps
	 * the nearest member when a dimension number appears again higher up. With the chain above, E2
	 * gives {Entity: E2, Metric: M}, and E1 is skipped.
	 */
	public Map<String, DiffCellDimMember> getDimMap(){
		Map<String, DiffCellDimMember> dimMap = new HashMap<>(1);
		dimMap.put(dimNumber, this);
		DiffCellDimMember parentDim = getUpperDimParent();
		while(parentDim != null){
			dimMap.putIfAbsent(parentDim.getDimNumber(), parentDim);
			parentDim = parentDim.getUpperDimParent();
		}
		return dimMap;
	}
}
