/*
 * An entry holding one dimension and one member. Its equals is identity only, so two separately
 * built entries never match in lists or sets, whatever their number and name.
 */
package kd.epm.eb.ebBusiness.template.model;

/**
 * 维度和成员 的对应关系
 */
public class DimAndMemberPareEntry extends DynaEntryObject {

  private static final long serialVersionUID = 1L;

  public void setDimension(Dimension dim) {
    this.put("dimension", dim);
  }

  public Dimension getDimension() {
    return (Dimension) this.get("dimension");
  }

  public void setMember(Member member) {
    this.put("member", member);
  }

  public Member getMember() {
    return (Member) this.get("member");
  }

  @Override
  public boolean equals(Object o) {
    return o==this;
  }
}
