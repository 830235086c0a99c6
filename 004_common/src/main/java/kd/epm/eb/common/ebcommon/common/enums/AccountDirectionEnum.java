/*
 * Models the debit/credit direction of an account as three constants, each pairing a localized
 * label with an integer code (5, 6 or 0). getEnum maps a stored code back to a constant, while
 * isOppositeDC and isSameDC compare two directions.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 科目方向
 */
public enum AccountDirectionEnum {

    DEBIT(getDEBIT(), 5), // 借
    CREDIT(getCREDIT() , 6), // 贷
    NONE(getNONE(), 0);      // 无

    public final MultiLangEnumBridge bridge;
    public final int index;

    AccountDirectionEnum(MultiLangEnumBridge bridge, int index) {
        this.bridge = bridge;
        this.index = index;
    }

    /**
     * Maps a stored code to its constant. Any code other than 0, 5 or 6, for example 1, yields
     * null, so callers must check the result.
     */
    public static AccountDirectionEnum getEnum(int direct){
        switch (direct){
            case 0: return AccountDirectionEnum.NONE;
            case 5: return AccountDirectionEnum.DEBIT;
            case 6: return AccountDirectionEnum.CREDIT;
            default:
                return null;
        }
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public int getIndex() {
        return this.index;
    }

    private static MultiLangEnumBridge getDEBIT() {
        return new MultiLangEnumBridge("借", "AccountDirectionEnum_0","epm-eb-common");
    }

    private static MultiLangEnumBridge getCREDIT() {
        return new MultiLangEnumBridge("贷", "AccountDirectionEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getNONE() {
        return new MultiLangEnumBridge("无", "AccountDirectionEnum_2","epm-eb-common");
    }

    /**
     * True only for the DEBIT/CREDIT pair, in either order: DEBIT.isOppositeDC(CREDIT) is true,
     * while NONE against anything, or a null argument, gives false.
     */
    public boolean isOppositeDC(AccountDirectionEnum accountDirectionEnum){

        if (accountDirectionEnum != null){
            if (accountDirectionEnum == DEBIT){
                return this == CREDIT;
            } else if (accountDirectionEnum == CREDIT){
                return this == DEBIT;
            }
        }

        return false;
    }

    /**
     * Compares by identity, so a null argument always gives false.
     */
    public boolean isSameDC(AccountDirectionEnum accountDirectionEnum){

        return accountDirectionEnum == this;
    }
}
