/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.dao;

public class MetadataDao {

    public static Object readRuntimeMeta(Object value, Object value2) {
        return null;
    }

    public static String getIdByNumber(Object name, Object form) {
        return null;
    }
}
