/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

/** Saves into the in-memory object store (ORM); objects without an id get a new one. */
public class SaveServiceHelper {

    private static DynamicObject[] objects(Object[] values) {
        List<DynamicObject> list = new ArrayList<>();
        if (values != null) {
            for (Object v : values) {
                if (v instanceof DynamicObject) {
                    list.add((DynamicObject) v);
                }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** Saves the objects and gives them back, each with its id. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        ORM.saveAll(dataEntities);
        return dataEntities;
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static DynamicObject[] save(DynamicObjectType type, Object[] dataEntities) {
        return save(objects(dataEntities));
    }

    public static DynamicObject[] save(DynamicObjectType type, Object[] dataEntities, OperateOption option) {
        return save(objects(dataEntities));
    }

    public static void update(DynamicObject[] dataEntities) {
        DynamicObject[] updated = dataEntities == null ? null : dataEntities.clone();
        for (int i = 0; updated != null && i < updated.length; i++) {
            DynamicObject stored = updated[i] == null || updated[i].getDataEntityState().getFromDatabase() ? null
                    : ORM.findById(updated[i].getDataEntityType().getName(), updated[i].getPkValue());
            if (stored != null) {
                // an object made anew with a stored record's id: the host's update writes the fields set on it (its dirty
                // ones), the record's others stay
                for (String name : updated[i].keySet()) {
                    stored.set(name, updated[i].get(name));
                }
                updated[i] = stored;
            }
        }
        ORM.saveAll(updated);
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        update(dataEntities);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities) {
        return saveOperate(entityName, dataEntities, null);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object pk : ORM.saveAll(dataEntities)) {
            result.addSuccessPkId(pk);
        }
        return result;
    }
}
