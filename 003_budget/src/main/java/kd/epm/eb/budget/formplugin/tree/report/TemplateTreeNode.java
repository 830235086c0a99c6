/*
 * Tree node for either a template catalog or a template, told apart by the istemplate flag, which
 * TreeBuilder sets true only for template entries. It also carries the number and the usage value
 * copied from the template row.
 */
package kd.epm.eb.budget.formplugin.tree.report;

import kd.epm.eb.budget.formplugin.tree.AbstractTreeNode;

public class TemplateTreeNode extends AbstractTreeNode<Object> {
	private static final long serialVersionUID = -8457519203715858566L;
	private boolean istemplate=false;
	private String number;
	private String usage;

	public TemplateTreeNode(String id, String name) {
		super(id, name);
	}
	
	public TemplateTreeNode(String id, String name, String number, boolean istemplate) {
		super(id, name);
		this.number=number;
		this.istemplate=istemplate;
	}

	public boolean isIstemplate() {
		return istemplate;
	}

	public void setIstemplate(boolean istemplate) {
		this.istemplate = istemplate;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}
}
