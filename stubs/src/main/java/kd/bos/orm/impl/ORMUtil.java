/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORMUtil {

    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String table) {
        return kd.bos.orm.ORM.create().toPlainDynamicObjectCollection(dataSet);
    }
}
