/*
 * Lists the uses an account can serve: main statement, notes, offset statement and other. Each
 * pairs a localized label with a unique string code from "1" to "4"; getEnum maps a code back to
 * its constant and getAccountUseEnums lists all four.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.utils.StringUtils;

public enum AccountUseEnum {

    MAIN(getMAIN(), "1"), // 主表
    NOTE(getNOTE(), "2"), // 附注
    OFFSET(getOFFSET(), "3"), // 抵销表
    OTHER(getOTHER() , "4") // 其他
    ;

    public final MultiLangEnumBridge bridge;

    public final String index;

    AccountUseEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;

    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    private static MultiLangEnumBridge getMAIN() {
        return new MultiLangEnumBridge("主表", "AccountUseEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getNOTE() {
        return new MultiLangEnumBridge("附注", "AccountUseEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOFFSET() {
        return new MultiLangEnumBridge("抵销表", "AccountUseEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOTHER() {
        return new MultiLangEnumBridge("其他", "AccountUseEnum_3", "epm-eb-common");
    }

    /**
     * Returns a new list on each call holding all four constants in declaration order, so one
     * caller's changes to it do not reach another.
     */
    public static List<AccountUseEnum> getAccountUseEnums() {
        List<AccountUseEnum> accountUseEnums = new ArrayList<>();
        accountUseEnums.add(MAIN);
        accountUseEnums.add(NOTE);
        accountUseEnums.add(OFFSET);
        accountUseEnums.add(OTHER);
        return accountUseEnums;
    }

    /**
     * Linear scan over values(). The codes are unique, so at most one constant matches, and an
     * unknown code such as "5" gives null.
     */
    public static AccountUseEnum getEnum(String index){
        AccountUseEnum[] values = AccountUseEnum.values();
        for (AccountUseEnum accountTypeEnum : values){
            if (StringUtils.equals(accountTypeEnum.getIndex(), index)){
                return accountTypeEnum;
            }
        }
        return null;
    }
}
