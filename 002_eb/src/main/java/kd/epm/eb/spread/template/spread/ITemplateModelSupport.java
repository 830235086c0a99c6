/*
 * Contract for objects that expose a spread key and an ITemplateModel, with two shared string key
 * constants.
 */
package kd.epm.eb.spread.template.spread;

import kd.epm.eb.spread.template.ITemplateModel;

public interface ITemplateModelSupport {

    public static final String BGTEMPLATE_INFO = "bgtemplate_info";

    public static final String TEMPLATE_MODEL = "TemplateModel";

    public String getSpreadKey();

	ITemplateModel getTemplateModel();

	/**
	 * The default body ignores its argument, so implementers that do not override it keep their
	 * existing model.
	 */
	default void setTemplateModel(ITemplateModel manager) {}
	
	public void cacheTemplateModel();


}
