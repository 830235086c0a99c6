package kd.epm.eb.ebBusiness.template.model;

/**
 * A marker subtype of DynaEntityObject with no fields or behaviour of its own.
 */
public class AreaRange extends DynaEntityObject {

	private static final long serialVersionUID = 1L;
	
	
}
