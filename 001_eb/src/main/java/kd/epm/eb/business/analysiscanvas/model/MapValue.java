package kd.epm.eb.business.analysiscanvas.model;

/**
 * An area of a map chart: the member, its name and its value.
 */
public class MapValue {

    /**
     * 成员
     */
    private MemberModel member;

    /**
     * 成员名称
     */
    private String name;

    /**
     * 数值
     */
    private Object value;

    public MemberModel getMember() {
        return member;
    }

    public void setMember(MemberModel member) {
        this.member = member;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setMemberName(String memberName) {
        this.name = memberName;
    }
}
