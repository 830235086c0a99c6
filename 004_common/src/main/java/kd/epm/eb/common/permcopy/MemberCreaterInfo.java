/*
 * Holder for one dimension member's creation record: model, creator, hierarchy long number, member
 * id, dimension, membermodel and member code. Every field is a boxed Long or a String, so each may
 * be null.
 */
package kd.epm.eb.common.permcopy;

public class MemberCreaterInfo {

    private Long model;//模型
    private Long creator;//成员创建人
    private String longnumber;//层级
    private Long id;//成员id
    private Long dimension;//维度
    private String membermodel;
    private String number;//成员编码

    /**
     * Leaves every field null, for filling through the setters.
     */
    public MemberCreaterInfo() {
    }

    /**
     * Arguments are assigned in declared order. Because model, creator, id and dimension are all
     * Long, swapping two of them at a call site still compiles.
     */
    public MemberCreaterInfo(Long model, Long creator, String longnumber, Long id, Long dimension, String membermodel, String number) {
        this.model = model;
        this.creator = creator;
        this.longnumber = longnumber;
        this.id = id;
        this.dimension = dimension;
        this.membermodel = membermodel;
        this.number = number;
    }

    public Long getModel() {
        return model;
    }
    public void setModel(Long model) {
        this.model = model;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    /**
     * membermodel is stored and returned exactly as given, with no conversion.
     */
    public String getMembermodel() {
        return membermodel;
    }

    public void setMembermodel(String membermodel) {
        this.membermodel = membermodel;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
