/*
 * Saves platform data objects in batches of at most 5,000 and resolves entity properties and their
 * labels. Both save overloads split the input with the matching getBatchObjects overload and pass
 * each non-empty batch, in order, to SaveServiceHelper.save. saveByTx runs the array save in a new
 * transaction and marks it for rollback on failure, while saveByNoTx runs it under
 * TX.notSupported. Both wrappers log a failure and rethrow it as KDBizException carrying the stack
 * trace text.
 */
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 实体工具类
 */
public class DynamicObjectUtils {

    public static final Log log = LogFactory.getLog(DynamicObjectUtils.class);
    //默认分批保存每批大小
    private static final int DEFAULT_DYNAMIC_OBJECT_SIZE = 5_000;

    /**
     * 单据对象批量保存（默认5000）
     *
     * @param objects
     */
    public static void save(List<DynamicObject> objects) {
        if (objects == null || objects.isEmpty()) {
            return;
        }
        // Each batch is a subList view of the caller's list, so the list must not be structurally
        // changed while saving.
        List[] batchObjects = getBatchObjects(objects, DEFAULT_DYNAMIC_OBJECT_SIZE);
        for (List<DynamicObject> batchObject : batchObjects) {
            if (batchObject == null || batchObject.isEmpty()) {
                continue;
            }
            SaveServiceHelper.save(batchObject.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 单据对象批量保存（默认5000）
     *
     * @param objects
     */
    public static void save(DynamicObject[] objects) {
        if (objects == null || objects.length == 0) {
            return;
        }
        DynamicObject[][] batchObjects = getBatchObjects(objects, DEFAULT_DYNAMIC_OBJECT_SIZE);
        if (batchObjects != null) {
            for (DynamicObject[] _tmpSave : batchObjects) {
                if (_tmpSave != null && _tmpSave.length > 0) {
                    //落库
                    SaveServiceHelper.save(_tmpSave);
                }
            }
        }
    }

    /**
     * 立即事务批量保存生成的单据数据
     *
     * @param objects
     * @param txName  事务名称
     */
    public static void saveByTx(DynamicObject[] objects, String txName) {
        if (objects == null || objects.length == 0) {
            return;
        }
        // requiresNew gives the save its own transaction, apart from any caller transaction;
        // markRollback before rethrowing makes closing the handle discard batches already written.
        try (TXHandle tx = TX.requiresNew(txName)) {
            try {
                save(objects);
            } catch (Exception e) {
                tx.markRollback();
                log.error("saveByTx-error:", e);
                throw new KDBizException(CommonServiceHelper.getStackTraceStr(e));
            }
        }
    }

    /**
     * 不用事务批量保存生成的单据数据
     *
     * @param objects
     */
    public static void saveByNoTx(DynamicObject[] objects) {
        if (objects == null || objects.length == 0) {
            return;
        }
        // Unlike saveByTx, no rollback is marked on failure here; the exception is only logged and
        // wrapped.
        try (TXHandle tx = TX.notSupported()) {
            try {
                save(objects);
            } catch (Exception e) {
                log.error("saveByNoTx-error:", e);
                throw new KDBizException(CommonServiceHelper.getStackTraceStr(e));
            }
        }
    }

    /**
     * 单据对象分批操作
     */
    public static <T> List[] getBatchObjects(List<T> objects, int batchSize) {
        if (objects == null || objects.isEmpty()) {
            // Empty input yields an empty array, not null, so callers can loop without a check.
            return new List[0];
        }
        // Ceiling division: 12,001 objects with batchSize 5,000 give 12,000/5,000+1 = 3 views,
        // [0,5000), [5000,10000) and [10000,12001), with toIndex clamped to the size for the last.
        // batchSize must be positive, since zero throws ArithmeticException.
        int count = (objects.size() - 1) / batchSize + 1;
        int fromIndex = 0;
        int toIndex = Math.min(batchSize, objects.size());
        List[] batchObjects = new List[count];
        for (int index = 0; index < count; index++) {
            batchObjects[index] = objects.subList(fromIndex, toIndex);
            fromIndex += batchSize;
            toIndex += batchSize;
            if (toIndex > objects.size()) {
                toIndex = objects.size();
            }
        }
        return batchObjects;
    }

    /**
     * 单据对象分批操作
     */
    public static DynamicObject[][] getBatchObjects(DynamicObject[] objects, int batchSize) {
        if (objects == null || objects.length == 0) {
            // Unlike the List overload, empty input returns null.
            return null;
        }
        int count = (objects.length - 1) / batchSize + 1;
        int fromIndex = 0;
        int toIndex = Math.min(batchSize, objects.length);
        DynamicObject[][] batchObjects = new DynamicObject[count][0];
        for (int index = 0; index < count; index++) {
            // toIndex is the length of the current batch, not an end index: for 12,001 objects it
            // is 5,000, then 5,000, then 12,001−10,000 = 2,001.
            DynamicObject[] _objects = new DynamicObject[toIndex];
            System.arraycopy(objects, fromIndex, _objects, 0, toIndex);
            batchObjects[index] = _objects;
            fromIndex += batchSize;
            toIndex = fromIndex + batchSize <= objects.length ? batchSize : objects.length - fromIndex;
        }
        return batchObjects;
    }

    public static IDataEntityProperty getEntityProperty(DynamicObject dynamicObject, String longNumber) {
        if (dynamicObject == null) {
            return null;
        }
        // longNumber must not be null. A plain name is matched against top-level properties, and
        // Collectors.toMap throws IllegalStateException if two share a name.
        if (!longNumber.contains(".")) {
            Map<String, IDataEntityProperty> dataEntityPropertyMap = dynamicObject.getDataEntityType().getProperties().stream().collect(Collectors.toMap(k -> k.getName(), v -> v));
            return dataEntityPropertyMap.get(longNumber);
        } else {
            // The first part names an entry collection and the second is read from its row type;
            // further parts are ignored.
            String[] split = longNumber.split("\\.");
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(split[0]);
            if (dynamicObjectCollection != null) {
                return dynamicObjectCollection.getDynamicObjectType().getProperty(split[1]);
            }
        }
        return null;
    }


    public static String getDisplayName(IDataEntityProperty property) {
        StringBuilder sb = new StringBuilder(property.getDisplayName().toString());
        IDataEntityType parent = property.getParent();
        // Each enclosing entry adds its label in front, so field "Amount" in entry "Details"
        // becomes "Details.Amount"; the walk stops at the first non-entry parent.
        while (parent instanceof EntryType) {
            sb.insert(0, parent.getDisplayName() + ".");
            parent = parent.getParent();
        }
        return sb.toString();
    }
}
