/*
 * Holds one node of a tree that pairs an organization with a second record by id and number, plus
 * optional loaded DynamicObject records, a parent link, a child set and a position among its
 * siblings. Parent links and positions are set through addChild, while the child set itself is
 * assigned separately with setChilds.
 */
package kd.epm.eb.ebBusiness.qing.model;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class EAndBPNode {

	private long orgId;
	private String orgNum;
	private long bpId;
	private String bpnum;
	private EAndBPNode parent;
	private Set<EAndBPNode> childs;
	private DynamicObject org;
	private DynamicObject bp;
	private int desq;
	/**
	 * Counts the children passed to addChild so far and supplies the next sibling position.
	 */
	private int childSize;


	public EAndBPNode(long orgId, long bpId, String orgNum, String bpnum) {
		this.orgId = orgId;
		this.bpId = bpId;
		this.orgNum = orgNum;
		this.bpnum = bpnum;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public long getBpId() {
		return bpId;
	}

	public void setBpId(long bpId) {
		this.bpId = bpId;
	}

	public String getOrgNum() {
		return orgNum;
	}

	public void setOrgNum(String orgNum) {
		this.orgNum = orgNum;
	}

	public String getBpnum() {
		return bpnum;
	}

	public void setBpnum(String bpnum) {
		this.bpnum = bpnum;
	}

	public EAndBPNode getParent() {
		return parent;
	}

	public void setParent(EAndBPNode parent) {
		this.parent = parent;
	}

	public DynamicObject getOrg() {
		return org;
	}

	public void setOrg(DynamicObject org) {
		this.org = org;
	}

	public DynamicObject getBp() {
		return bp;
	}

	public void setBp(DynamicObject bp) {
		this.bp = bp;
	}

	public void setChilds(Set<EAndBPNode> childs) {
		this.childs = childs;
	}
	public Set<EAndBPNode> getChilds() {
		return childs;
	}
	/**
	 * Gives each non-null child the next position (0, 1, 2, ...) in call order and points it back
	 * at this node. It leaves the childs set untouched, and a null child consumes no position.
	 */
	public void addChild(EAndBPNode child) {
		if (child != null) {
			child.setDesq(childSize ++);
			child.setParent(this);
		}
	}

	/**
	 * Joins the two ids with no separator, so orgId 12 and bpId 345 give "12345".
	 */
	public String getKey(){
		return "" + orgId + bpId;
	}

	/**
	 * A null set and an empty set both count as having no children.
	 */
	public boolean isLeaf(){
		return childs == null || childs.size() == 0;
	}

	public void setDesq(int desq) {
		this.desq = desq;
	}

	public int getDesq() {
		return desq;
	}
}
