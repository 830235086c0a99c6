/*
 * Approval bill states, each tied to the one-letter code stored on a bill. getStatusByNumber scans
 * the values in declaration order and returns null for an unknown or null code, because equals
 * never matches null.
 */
package kd.epm.eb.common.approveBill.Entity;

public enum ApproveBillStatus {
    SAVE("A"),
    REJECT("C"),
    SUBMIT("B"),
    AUDIT("E"),
    DISCARD("F");

    private String number;

    ApproveBillStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static ApproveBillStatus getStatusByNumber(String number) {
        for (ApproveBillStatus billStatus : values()) {
            if (billStatus.getNumber().equals(number)) {
                return billStatus;
            }
        }
        return null;
    }
}
