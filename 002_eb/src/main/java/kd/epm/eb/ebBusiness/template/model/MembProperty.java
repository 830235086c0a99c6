/*
 * A property value bound to eb_definedpropertyvalue that links a CustomProperty to a scope.
 */
package kd.epm.eb.ebBusiness.template.model;

public class MembProperty extends DynaEntityObject {

  private static final long serialVersionUID = 1L;

  public MembProperty() {
    this.setDataEntityNumber("eb_definedpropertyvalue");
  }

  public CustomProperty getCustomProperty() {
    return this.get("customproperty");
  }

  public void setCustomProperty(CustomProperty p) {
    this.put("customproperty", p);
  }

  public void setScope(int scopeType) {
    this.put("scope", Integer.valueOf(scopeType));
  }

  public int getScope() {
    // The scope is 10 when it was never set.
    return this.get("scope") == null ? 10 : (Integer) this.get("scope");
  }
}
