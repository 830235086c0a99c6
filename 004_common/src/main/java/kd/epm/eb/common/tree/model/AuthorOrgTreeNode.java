/*
 * Holds one organization in an org tree for permission views: its id, name, number and long
 * number, a parent link and a child list, plus flags for rights, edits and two balance-control
 * settings. A tree is built by linking nodes with addChild, which also sets the child's parent, so
 * getParentId can read the parent's id. A pending edit is kept as a second node in newValue.
 * setNewvalue compares that edit with this node to set the change flag, and getLastestValue
 * returns the edit when there is one.
 */
package kd.epm.eb.common.tree.model;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.enums.OrgFromEnum;
import kd.epm.eb.common.lazytree.ITreeNode;

public class AuthorOrgTreeNode implements ITreeNode {

    private static final long serialVersionUID = -6336402783555855527L;
    private Long id;
    private String name;
    private AuthorOrgTreeNode parent;
    /**
     * Starts as an empty, mutable list so addChild can append without a null check; setChildren
     * can replace it, even with null, which isLeaf treats as no children.
     */
    private List<ITreeNode> children = new ArrayList<>(16);
    
    private String number;
    
    /**
     * 是否具有权限
     */
    private Boolean hasRight = false;
    /**是否有变更*/
    private Boolean havechanged = false;
    /**是否是ebcontrol*/
    private Boolean ebControl = false;
    /**是否显示余额*/
    private Boolean showEbBalance = false;
    
    private String longNumber;
    private OrgFromEnum from = OrgFromEnum.ADMINISTRATION;
    private AuthorOrgTreeNode newValue = null;
    /**
     * Copied from the source row's leaf flag and kept apart from isLeaf, which looks only at the
     * children actually attached to this node.
     */
    private Boolean isleaf = false;
    
    public AuthorOrgTreeNode (Long id) {
        this(id, null, null, null);
    }
    
    public AuthorOrgTreeNode(final Long id, final String name, final String number) {
    	this(id, name, number, null);
    }

    public AuthorOrgTreeNode(final Long id, final String name, final String number, final AuthorOrgTreeNode parent) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.parent = parent;
    }

    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public long getParentId() {
        // A node with no parent reports 0 as its parent id.
        if (parent == null) {
            return 0;
        }
        return this.parent.getId();
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public AuthorOrgTreeNode getParent() {
        return parent;
    }

    public void setParent(final AuthorOrgTreeNode parent) {
        this.parent = parent;
    }

    @Override
	public List<ITreeNode> getChildren() {
		return children;
	}

	public void setChildren(final List<ITreeNode> children) {
		this.children = children;
	}

    public AuthorOrgTreeNode getNewValue() {
		return newValue;
	}

	public void setNewValue(AuthorOrgTreeNode newValue) {
		this.newValue = newValue;
	}

	@Override
    public boolean isLeaf() {
        return children == null || children.isEmpty();
    }

    public Boolean getIsleaf() {
		return isleaf;
	}

	public void setIsleaf(Boolean isleaf) {
		this.isleaf = isleaf;
	}
    
    
    public void setNumber(String number) {
		this.number = number;
	}

	public void setHasRight(Boolean hasRight) {
		this.hasRight = hasRight;
	}

	public void setHavechanged(Boolean havechanged) {
		this.havechanged = havechanged;
	}

	public void setFrom(OrgFromEnum from) {
		this.from = from;
	}

	/**
	 * Unlike setNewValue, this also recomputes havechanged: it stays false only when number,
	 * ebControl and showEbBalance all equal those of the new node, so an edit that changes only
	 * the name counts as unchanged.
	 */
	public void setNewvalue(AuthorOrgTreeNode newvalue) {
		this.newValue = newvalue;
		if (getNumber().equals(newvalue.getNumber())
				&& getEbControl().equals(newvalue.getEbControl())
				&& getShowEbBalance().equals(newvalue.getShowEbBalance())) {
			this.setHavechanged(false);
		} else {
			this.setHavechanged(true);
		}
	}

	public String getNumber() {
		return number;
	}

	public Boolean getHasRight() {
		return hasRight;
	}

	public Boolean getHavechanged() {
		return havechanged;
	}

	public OrgFromEnum getFrom() {
		return from;
	}

	/**
	 * Returns the pending edit if one was set, else this node itself, so callers always get a node
	 * to read.
	 */
	public AuthorOrgTreeNode getLastestValue() {
		if(newValue != null) {
			return newValue;
		}
		return this;
	}

	public Boolean getEbControl() {
		return ebControl;
	}

	public void setEbControl(Boolean ebControl) {
		this.ebControl = ebControl;
	}

	public Boolean getShowEbBalance() {
		return showEbBalance;
	}

	public void setShowEbBalance(Boolean showEbBalance) {
		this.showEbBalance = showEbBalance;
	}

	public String getLongNumber() {
		return longNumber;
	}

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}
	
	@Override
    public String toString() {
        return super.toString();
    }

	/**
	 * Appends the child and then points it back here; a child moved from another node is not
	 * removed from that node's list.
	 */
	public void addChild(final AuthorOrgTreeNode child) {
		children.add(child);
		child.setParent(this);
	}
	
	public boolean removeChild(final ITreeNode child) {
		// Matches by id rather than by identity, so every child with the given id is removed;
		// returns whether any was removed.
		return children.removeIf(p->child.getId().equals(p.getId()));
	}
}
