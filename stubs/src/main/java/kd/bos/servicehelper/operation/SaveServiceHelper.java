/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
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
        List<DynamicObject> parents = new ArrayList<>();
        for (DynamicObject data : dataEntities == null ? new DynamicObject[0] : dataEntities) {
            DynamicObject parent = treeParent(data);
            if (parent != null && (data.getString("longnumber") == null || data.getString("longnumber").isEmpty())
                    && parent.getString("longnumber") != null && !parent.getString("longnumber").isEmpty()) {
                data.set("longnumber", parent.getString("longnumber") + "!" + data.getString("number"));
            }
            if (parent != null && parent.containsProperty("isleaf") && parent.getBoolean("isleaf")) {
                parent.set("isleaf", false);
                parents.add(parent);
            }
        }
        ORM.saveAll(dataEntities);
        ORM.saveAll(parents.toArray(new DynamicObject[0]));
        return dataEntities;
    }

    /** The stored parent of a member of a tree entity (its parent is one of its own, with a long number), as the host's save of
     * tree base data reads it: the member gets its parent's long number and its number joined by "!" where it has none, and its
     * parent is no longer a leaf. */
    private static DynamicObject treeParent(DynamicObject data) {
        String entity = data == null ? null : data.getDataEntityType().getName();
        Object prop = data == null ? null : data.getDataEntityType().getProperties().get("parent");
        if (!(prop instanceof BasedataProp) || !entity.equals(((BasedataProp) prop).getBaseEntityId()) || !data.containsProperty("longnumber")
                || !(data.get("parent") instanceof DynamicObject)) {
            return null;
        }
        return ORM.findById(entity, ((DynamicObject) data.get("parent")).getPkValue());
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
