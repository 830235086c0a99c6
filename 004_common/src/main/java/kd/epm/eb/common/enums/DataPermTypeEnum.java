/*
 * Lists data permission grants and their denials as signed numbers: each right has a positive
 * number, its denial the negated number, and both share the key of the same checkbox. Lookup by
 * number goes through getPermTypeEnumByPermNum, which falls back to READ rather than returning
 * null.
 */
package kd.epm.eb.common.enums;

/**
 * 数据权限列表
 */
public enum DataPermTypeEnum {

    /**
     * Pairs run 1/-1, 3/-3, 5/-5, 7/-7, 13/-13, 11/-11, 17/-17; keep each number unique, since
     * lookup returns the first constant whose number matches.
     */
    NEW(1, getNEW(), "dimadd_box"),
    NoNEW(-1, getNoNEW(), "dimadd_box"),
    EDIT(3, getEDIT(), "dimedit_box"),
    NOEDIT(-3, getNOEDIT(), "dimedit_box"),
    DELETE(5, getDELETE(), "dimdel_box"),
    NODELETE(-5, getNODELETE(), "dimdel_box"),
    MANAGER(7, getMANAGER(), "manager_box"),
    NOMANAGER(-7, getNOMANAGER(), "manager_box"),
    WRITE(13, getWRITE(), "membwrite_box"),
    NOWRITE(-13, getNOWRITE(), "membwrite_box"),
    READ(11, getREAD(), "membread_box"),
    NOREAD(-11, getNOREAD(), "membread_box"),
    VIEW(17, getVIEW(), "dataread_box"),
    NOVIEW(-17, getNOVIEW(), "dataread_box"),

    ;

    private int permNum;
    private MultiLangEnumBridge permName;
    /**
     * Holds the checkbox key shared by a right and its denial, e.g. both EDIT and NOEDIT hold
     * dimedit_box, so a box key alone does not tell grant from denial.
     */
    private String permBoxKye;

    private static MultiLangEnumBridge getNOVIEW(){
        return new MultiLangEnumBridge("不可查看","DataPermTypeEnum_13","epm-eb-common");
    }
    private static MultiLangEnumBridge getVIEW(){
        return new MultiLangEnumBridge("可查看","DataPermTypeEnum_12","epm-eb-common");
    }
    private static MultiLangEnumBridge getNOREAD(){
        return new MultiLangEnumBridge("不可读取","DataPermTypeEnum_11","epm-eb-common");
    }
    private static MultiLangEnumBridge getREAD(){
        return new MultiLangEnumBridge("读取","DataPermTypeEnum_10","epm-eb-common");
    }
    private static MultiLangEnumBridge getNOWRITE(){
        return new MultiLangEnumBridge("不可写入","DataPermTypeEnum_9","epm-eb-common");
    }
    private static MultiLangEnumBridge getWRITE(){
        return new MultiLangEnumBridge("写入","DataPermTypeEnum_8","epm-eb-common");
    }
    private static MultiLangEnumBridge getNOMANAGER(){
        return new MultiLangEnumBridge("不可管理","DataPermTypeEnum_7","epm-eb-common");
    }
    private static MultiLangEnumBridge getMANAGER(){
        return new MultiLangEnumBridge("管理","DataPermTypeEnum_6","epm-eb-common");
    }
    private static MultiLangEnumBridge getNODELETE(){
        return new MultiLangEnumBridge("不可删除","DataPermTypeEnum_5","epm-eb-common");
    }
    private static MultiLangEnumBridge getDELETE(){
        return new MultiLangEnumBridge("删除","DataPermTypeEnum_4","epm-eb-common");
    }
    private static MultiLangEnumBridge getNOEDIT(){
        return new MultiLangEnumBridge("不可修改","DataPermTypeEnum_3","epm-eb-common");
    }
    private static MultiLangEnumBridge getEDIT(){
        return new MultiLangEnumBridge("修改","DataPermTypeEnum_2","epm-eb-common");
    }
    private static MultiLangEnumBridge getNoNEW(){
        return new MultiLangEnumBridge("不可新增","DataPermTypeEnum_1","epm-eb-common");
    }
    private static MultiLangEnumBridge getNEW(){
        return new MultiLangEnumBridge("新增","DataPermTypeEnum_0","epm-eb-common");
    }

    /**
     * The parameter is permBoxKey while the field is permBoxKye; the getter keeps the field's
     * spelling.
     */
    private DataPermTypeEnum(int permNum, MultiLangEnumBridge permName, String permBoxKey) {
        this.permName = permName;
        this.permNum = permNum;
        this.permBoxKye = permBoxKey;
    }

    public int getPermNum() {
        return permNum;
    }

    public String getPermName() {
        return permName.loadKDString();
    }

    public String getPermBoxKye() {
        return permBoxKye;
    }

    /**
     * Scans constants in declaration order; any number with no constant, such as 0, 2 or -2,
     * returns READ, so a caller cannot tell an unknown number from a real READ (11).
     */
    public static DataPermTypeEnum getPermTypeEnumByPermNum(int permNum){
        for (DataPermTypeEnum value : values()){
            if (value.getPermNum()==permNum){
                return value;
            }
        }
        return READ;
    }

}
