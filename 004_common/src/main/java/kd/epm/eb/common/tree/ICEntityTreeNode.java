/*
 * Tree node that carries a number and a storage type next to the id and name held by
 * AbstractTreeNode, and keeps its own running count of children beside the parent class's child
 * handling.
 */
package kd.epm.eb.common.tree;

public class ICEntityTreeNode extends AbstractTreeNode<Object> {
	
	private static final long serialVersionUID = 1L;
	private String number;
	private String storagetype;
	/**
	 * Starts at zero and changes only through the addChild and removeChild overrides below.
	 */
	private int childsize = 0;
	
	public ICEntityTreeNode(Long id, String name) {
		super(id, name);
	}

	public ICEntityTreeNode(Long id, String name, ITreeNode<Object> parent) {
		super(id, name, parent);
	}
	
	public ICEntityTreeNode(Long id, String name, String number, String storagetype) {
		super(id, name);
		this.number = number;
		this.storagetype = storagetype;
	}
	
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getStoragetype() {
		return storagetype;
	}

	public void setStoragetype(String storagetype) {
		this.storagetype = storagetype;
	}
	
	public int getChildSize() {
		return childsize;
	}
	
	@Override
	public void addChild(ITreeNode<Object> child) {
		super.addChild(child);
		// Incremented on every call; removeChild decrements only when the parent class reports a
		// removal.
		this.childsize++;
	}
	
	@Override
	public boolean removeChild(ITreeNode<Object> child){
		boolean isremove = super.removeChild(child);
		if(isremove) {
			this.childsize--;
		}
		return isremove;
	}
		
}
