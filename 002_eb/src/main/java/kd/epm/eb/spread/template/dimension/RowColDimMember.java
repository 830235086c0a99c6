/*
 * Holds the member list placed in one dimension slot of a row, as used by BatchMembEntity's member
 * rows, together with float and quick-add flags and a default parent member.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RowColDimMember implements Serializable {
	//浮动标识
	private boolean isFloat;
	//快速添加新成员
	private boolean quickAddNew;
	//默认父节点
    private IDimensionMember defaultParent;
	//维度成员信息
	private List<IDimensionMember> members;

	public boolean isFloat() {
		return isFloat;
	}
	
	public void setFloat(boolean aFloat) {
		isFloat = aFloat;
	}
	
	public boolean isQuickAddNew() {
		return quickAddNew;
	}
	
	public void setQuickAddNew(boolean quickAddNew) {
		this.quickAddNew = quickAddNew;
	}

	public List<IDimensionMember> getMembers() {
		// Never returns null: a missing list, even one set through setMembers(null), is replaced
		// by a new empty list that callers can add to.
		if(members == null) {
			members = new ArrayList<>();
		}
		return members;
	}

	public void setMembers(List<IDimensionMember> members) {
		this.members = members;
	}

    public IDimensionMember getDefaultParent() {
        return defaultParent;
    }

    public void setDefaultParent(IDimensionMember defaultParent) {
        this.defaultParent = defaultParent;
    }

}
