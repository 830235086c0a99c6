/*
 * A property definition bound to eb_definedproperty, which can be created with a known id.
 */
package kd.epm.eb.ebBusiness.template.model;

/**
 * @description 自定义属性对象
 */
public class CustomProperty extends DynaEntityObject {

  private static final long serialVersionUID = 1L;

  public CustomProperty() {
    this.setDataEntityNumber("eb_definedproperty");
  }
  
  public CustomProperty(Long properyId) {
	this();
	this.setId(properyId);
  }
}
