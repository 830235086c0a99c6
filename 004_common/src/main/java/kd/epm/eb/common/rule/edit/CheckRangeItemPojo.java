/*
 * Pairs one formula node with one custom-dimension member, so a single check-range row carries
 * both; each field stays null until its setter is called.
 */
package kd.epm.eb.common.rule.edit;

/**
 *检查（关联）范围单行内容Pojo
 *
 * 机制管理界面检查 检查（关联）范围的Pojo
 *
 */
public class CheckRangeItemPojo{

	private FormulaPojo formulaPojo;
	private FormulaMembPojo formulaMembPojo;


	public FormulaPojo getFormulaPojo() {
		return formulaPojo;
	}
	public void setFormulaPojo(FormulaPojo formulaPojo) {
		this.formulaPojo = formulaPojo;
	}
	public FormulaMembPojo getFormulaMembPojo() {
		return formulaMembPojo;
	}
	public void setFormulaMembPojo(FormulaMembPojo formulaMembPojo) {
		this.formulaMembPojo = formulaMembPojo;
	}
}
