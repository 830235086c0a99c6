/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.audit;

public class Audit {

    public static Auditable audit(String value, Object[] values) {
        return null;
    }

    public static Auditable audit(String value, String value2, Object value3) {
        return null;
    }
}
