/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper;

import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String value, String value2, Object value3, Object value4, Object value5) {
        return null;
    }

    public static DynamicObject queryOne(String value, Object value2, Object value3) {
        return null;
    }

    public static List<Object> queryPrimaryKeys(String value, Object value2, Object value3, int value4) {
        return null;
    }

    public static boolean exists(String value, Object value2) {
        return false;
    }

    public static DynamicObjectCollection query(String value, String value2, Object value3) {
        return null;
    }

    public static DynamicObjectCollection query(String value, String selectFields, Object value2, Object value3) {
        return null;
    }

    public static DynamicObjectCollection query(String value, String value2, Object value3, String value4, int value5) {
        return null;
    }

    public static DataSet queryDataSet(String value, String value2, Object value3, Object value4, Object value5, int value6) {
        return null;
    }

    public static DynamicObjectCollection query(String value, String value2, Object selectFields, Object filters, Object value3) {
        return null;
    }

    public static DynamicObjectCollection query(String value, String value2, String value3, Object[] values, String value4, int value5) {
        return null;
    }
}
