package kd.epm.eb.business.ebupgrades.constants;

public enum UpgradeStatus {
    ING, FAILED;

    public static Object getStatusByVal(int value) {
        // GAP: body to write
        return null;
    }

    public Object getVal() {
        // GAP: body to write
        return null;
    }
}
