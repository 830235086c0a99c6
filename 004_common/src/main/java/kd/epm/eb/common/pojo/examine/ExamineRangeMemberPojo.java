/*
 * Bean for one member in a comment range: its key, number, name and scope, with the number and
 * name of the range-type entry it belongs to. Every field, including the key, is a String and null
 * until set.
 */
package kd.epm.eb.common.pojo.examine;

/**
* @Description:评论范围-成员
*/
public class ExamineRangeMemberPojo {

    /**
     * 主键
     * */
    private String idString;
    /**
     * 成员编号
     * */
    private String numberString;
    /**
     * 成员名称
     * */
    private String nameString;
    /**
     * 成员范围
     * */
    private String scopeString;
    /**
     * 评论范围枚举类型
     * */
    private String rangEnumNumberString;
    /**
     *  评论范围枚举名称
     * */
    private String rangEnumNameString;

    /**
     * idString holds the primary key as text, so compare keys with equals.
     */
    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getScopeString() {
        return scopeString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }

    /**
     * The range type is kept as two plain strings rather than as an ExamineRangeTypeEnum value, so
     * nothing here checks that the number matches a constant or that the number and name agree.
     */
    public String getRangEnumNumberString() {
        return rangEnumNumberString;
    }

    public void setRangEnumNumberString(String rangEnumNumberString) {
        this.rangEnumNumberString = rangEnumNumberString;
    }

    public String getRangEnumNameString() {
        return rangEnumNameString;
    }

    public void setRangEnumNameString(String rangEnumNameString) {
        this.rangEnumNameString = rangEnumNameString;
    }
}
