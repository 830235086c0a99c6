/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.metadata;

public enum MemberStorageTypes {
    Stored("0"),
    DynamicCalc("1"),
    DynamicCalcAndStored("2");

    private final String code;

    MemberStorageTypes(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
