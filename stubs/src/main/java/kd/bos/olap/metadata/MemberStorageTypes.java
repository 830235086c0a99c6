/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.metadata;

public class MemberStorageTypes {
    public static MemberStorageTypes Stored;
    public static MemberStorageTypes DynamicCalc;
    public static Object DynamicCalcAndStored;

    public static class DynamicCalc {
    }


    public Object getCode() {
        return null;
    }
}
