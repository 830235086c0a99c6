/*
 * Names the four kinds of entry row by combining new or edit with detail or not detail, each with
 * a lowercase string code that toString also returns.
 */
package kd.epm.eb.common.applybill;

public enum EntityRowDataType {
    
    NEW_DETAIL("new_detail"),
    
    NEW_NOTDETAIL("new_notdetail"),
    
    EDIT_DETAIL("edit_detail"),
    
    EDIT_NOTDETAIL("edit_notdetail"),
    
    ;
    
    
    private String number;
    EntityRowDataType(String number){
        this.number = number;
    }
    
    
    /**
     * Matches codes only, and case-sensitively; e.g. "edit_detail" gives true, while
     * "new_notdetail" and null give false.
     */
    public static boolean isDetailData(String dataType) {
        return NEW_DETAIL.getNumber().equals(dataType) || EDIT_DETAIL.getNumber().equals(dataType);
    }
    
    public String getNumber() { return number; }
    
    @Override
    public String toString() { return number; }
}
