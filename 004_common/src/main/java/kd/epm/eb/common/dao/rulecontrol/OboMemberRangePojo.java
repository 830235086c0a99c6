/*
 * Serializable record for one unusual-dimension member in a rule's allotment scope. It stores the
 * member's ID, number, name, range text and owning dimension ID, set either through the
 * five-argument constructor or one field at a time.
 */
package kd.epm.eb.common.dao.rulecontrol;

import java.io.Serializable;

/**
 * @apiNote 数据控制规则---编制范围中非常规维成员范围
 */
public class OboMemberRangePojo implements Serializable {
    /**
     *编制范围中的维成员
     */
    private Long oboMember;
    /**
     *编制范围中的维成员编码
     */
    private String oboMemberNumber;
    /**
     *编制范围中的维成员名称
     */
    private String oboMemberName;
    /**
     *编制范围中成员范围
     */
    private String memRange;
    /**
     *编制范围的成员维度
     */
    private Long oboDim;

    /**
     * Leaves every field null for later setter calls.
     */
    public OboMemberRangePojo(){}

    /**
     * The three String parameters are adjacent (number, name, range), so swapping them still
     * compiles while storing the wrong text. The dimension ID comes last, after the member ID and
     * the strings.
     */
    public OboMemberRangePojo(Long oboMember, String oboMemberNumber, String oboMemberName, String memRange,
        Long oboDim) {
        this.oboMember = oboMember;
        this.oboMemberNumber = oboMemberNumber;
        this.oboMemberName = oboMemberName;
        this.memRange = memRange;
        this.oboDim = oboDim;
    }

    public Long getOboMember() {
        return oboMember;
    }

    public void setOboMember(Long oboMember) {
        this.oboMember = oboMember;
    }

    public String getOboMemberNumber() {
        return oboMemberNumber;
    }

    public void setOboMemberNumber(String oboMemberNumber) {
        this.oboMemberNumber = oboMemberNumber;
    }

    public String getOboMemberName() {
        return oboMemberName;
    }

    public void setOboMemberName(String oboMemberName) {
        this.oboMemberName = oboMemberName;
    }

    public String getMemRange() {
        return memRange;
    }

    /**
     * The range is kept as raw text; nothing here parses or validates it.
     */
    public void setMemRange(String memRange) {
        this.memRange = memRange;
    }

    public Long getOboDim() {
        return oboDim;
    }

    public void setOboDim(Long oboDim) {
        this.oboDim = oboDim;
    }
}
