/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {

    public DataSet queryDataSet(String value, String value2, String value3, QFilter[] qFilters) {
        return null;
    }

    public DataSet queryDataSet(String value, String memberKey, String selectFields, QFilter[] filters, String orderBys, int value2, int len) {
        return null;
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        return null;
    }

    public DynamicObject newDynamicObject(String entityKey) {
        return null;
    }

    public static ORM create() {
        return null;
    }

    public DataSet queryDataSet(String value, String value2, String value3, Object[] values, String orderBy) {
        return null;
    }

    public Object getDataEntityType(String key) {
        return null;
    }
}
