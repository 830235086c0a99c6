package kd.epm.eb.business.analysiscanvas.model;

/**
 * A chosen member and its range (RangeEnum index).
 */
public class MemberModel {

    /**
     * 成员编码
     */
    private String num;

    /**
     * 范围
     */
    private Integer scope;

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }
}
