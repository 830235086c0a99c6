/*
 * Template catalog object bound to data entity "eb_templatecatalog_bg".
 */
package kd.epm.eb.ebBusiness.template.model;

public class TemplateCatalog extends DynaEntityObject {
	private static final long serialVersionUID = 1L;

	public TemplateCatalog(){
		super();
		setDataEntityNumber("eb_templatecatalog_bg");
	}
}
