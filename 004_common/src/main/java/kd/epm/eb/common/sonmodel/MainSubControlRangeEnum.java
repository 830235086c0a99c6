/*
 * Names the two control ranges, all dimensions or only entity and organization, each tied to the
 * string code "1" or "2" returned by getCode.
 */
package kd.epm.eb.common.sonmodel;

/**
 * 管控范围
 */
public enum MainSubControlRangeEnum {

    /***
     * 所有维度的增删改都管控
     */
    all_dim("1"),

    /***
     * 仅实体、组织的增删改管控
     */
    part_dim("2");

    private final String code;

    MainSubControlRangeEnum(String code){
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
