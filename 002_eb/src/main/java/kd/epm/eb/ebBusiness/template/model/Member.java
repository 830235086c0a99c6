package kd.epm.eb.ebBusiness.template.model;

/**
 * A dimension member that holds its dimension and a scope, and prints the scope in toString.
 */
public class Member extends DynaEntityObject{

  private static final long serialVersionUID = 1L;
  
  public void setDimension (Dimension dim) {
    this.put("dimension", dim);
  }
  
  public Dimension getDimension () {
    return (Dimension)this.get("dimension");
  }

  public void setScope(int scopeType) {
    this.put("scope",Integer.valueOf(scopeType));
  }

  public int getScope() {
    // The scope is 10 when it was never set, the same default as MembProperty.
    return this.get("scope") ==null?10:(Integer) this.get("scope");
  }
  @Override
  public boolean isIncludeField(Object key) {
    return super.isIncludeField(key)||"scope".equals(key);
  }
}
