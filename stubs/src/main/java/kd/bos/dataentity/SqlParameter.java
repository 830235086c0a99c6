/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity;

public class SqlParameter {

    public SqlParameter() {
    }

    public SqlParameter(String value2, int value3, Object value) {
    }

    public SqlParameter(String value, int value2, String value3) {
    }
}
