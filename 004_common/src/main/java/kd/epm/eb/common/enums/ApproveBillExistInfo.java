/*
 * Enumerates approve bill existence states with int values 0 to 3, read through getValue.
 */
package kd.epm.eb.common.enums;

public enum ApproveBillExistInfo {

    EMPTY(0),
    SUBMIT(1),
    COMPLETED(2),
    REJECT(3);

    private final int value;

    ApproveBillExistInfo(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
