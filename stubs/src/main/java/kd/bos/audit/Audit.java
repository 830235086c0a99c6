/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.audit;

public class Audit {

    public static Auditable audit(String type, Object[] values) {
        return null;
    }

    public static Auditable audit(String type, String action, Object detail) {
        return null;
    }
}
