/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Deletes from the in-memory object store (ORM). */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return ORM.deleteWhere(entityName, filters);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return ORM.deleteByIds(type.getName(), pks);
    }

    public static int delete(IDataEntityType type, Object[] pks, OperateOption option) {
        return ORM.deleteByIds(type.getName(), pks);
    }
}
