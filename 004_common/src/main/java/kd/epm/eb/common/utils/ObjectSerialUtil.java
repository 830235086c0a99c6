/*
 * Converts platform dynamic objects and plain Java objects to and from strings. The
 * serialize/deserialize pair wraps the serializer's entity-only JSON in an outer JSON map with
 * keys "data" and "entityname", plus "snapshots" when present, so deserialize can find the entity
 * type and restore the primary-key snapshot set. A second route uses Java object streams encoded
 * as Base64 text, and deepCopy chains its two methods, so the objects must be Serializable. The
 * remaining methods serialize or parse dynamic objects without the wrapper map.
 */
package kd.epm.eb.common.utils;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;

/**
 * Objectr and SerializedString Transform
 * 序列化工具实现
 *
 */
public class ObjectSerialUtil {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ObjectSerialUtil.class);


    /**
     *  使用标准json方式序列化
     */
    public static String serialize(DynamicObject dynaObj) {
        //使用标准json方式序列化
        DynamicObjectSerializationBinder b = new DynamicObjectSerializationBinder(dynaObj.getDynamicObjectType());
        // Setting the DB-only flag to false lets the binder include properties beyond those stored
        // in the database.
        b.setOnlyDbProperty(false);
        DcJsonSerializer jser = new DcJsonSerializer(b);// DcJsonSerializer在序列化中，只有实体属性，所以要附加snapshots和entityname信息
        String serialData = jser.serializeToString(dynaObj,null);

        return ObjectSerialUtil.serialOtherData(serialData,dynaObj);
    }

    /**
     * 反序列化
     */
    public static DynamicObject deserialize(String dynamicobj_json) {
        // 依次取出 entityname、data、snapshots
        Map<String, String> data = (Map<String, String>)SerializationUtils.fromJsonString(dynamicobj_json,HashMap.class);
        // The type name written by serialOtherData selects the metadata that the binder needs to
        // rebuild a typed object.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(data.get("entityname"));
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        DynamicObject dynamicObject = (DynamicObject)jser.deserializeFromString(data.get("data"),null);
        String snapshots;
        // The "snapshots" key is written only when the source object had a non-null snapshot list,
        // so when it is missing the new object's state is left as the serializer built it.
        if ((snapshots = data.get("snapshots")) != null) {
            PkSnapshotSet pkSnapshotSet = SerializationUtils.fromJsonString(snapshots,PkSnapshotSet.class);
            dynamicObject.getDataEntityState().setPkSnapshotSet(pkSnapshotSet);
        }
        return dynamicObject;
    }


    /**
     * Object to   序列化
     */
    public static String toByteSerialized(Object obj) {
        String s = null;
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            try (ObjectOutput oop = new ObjectOutputStream(bs)) {
                oop.writeObject(obj);
                s= base64Encode(bs.toByteArray());
            }
        } catch (Exception e) {
            // Any failure, including an object that is not Serializable, is rethrown as an
            // unchecked exception that keeps the cause.
            throw new RuntimeException("Object convert to byte fail" , e);
        }
        return s;
    }

    /**
     * simple deepCopy Object
     */
    public static  <T> T deepCopy(T obj){
        // Despite its name, the intermediate string holds Base64-encoded Java serialization, not
        // JSON; every object reachable from obj must be Serializable for the round trip to work.
        String json = toByteSerialized(obj);
        T copy = deSerializedBytes(json);
        return copy;
    }

    /**
     * byte to Object 反序列化
     */
    public static <T> T deSerializedBytes(String serial){
        Object result;
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(base64Decode(serial));
            try (ObjectInput oi = new ObjectInputStream(is);) {
                result = oi.readObject();
            }
        } catch (Exception e) {
            throw new RuntimeException("byte convert to  Object fail",e);
        }
        // The cast is unchecked, so a wrong T shows up as a ClassCastException only where the
        // caller uses the result.
        return (T) result;
    }

    private static String base64Encode( byte[] byteSerial) {
        // Base64 output is ASCII only, so building the String with the default charset keeps the
        // text intact.
        String  s = new String(Base64.getEncoder().encode(byteSerial));
        return s;
    }

    private static byte[] base64Decode(String serial) {
        return Base64.getDecoder().decode(serial);
    }


    private static String serialOtherData(String serialData, DynamicObject dynaObj) {

        Map<String, String> data = new HashMap<String, String>();
        data.put("data", serialData);

        DataEntityState dataEntityState = null;
        // The state and the snapshot set are both checked before the Snapshots field is read, so
        // an object without snapshots gives no "snapshots" key.
        if((dataEntityState=dynaObj.getDataEntityState())!=null && dataEntityState.getPkSnapshotSet()!=null){
            final PkSnapshotSet pkSnapshotSet = dataEntityState.getPkSnapshotSet();
            if (pkSnapshotSet.Snapshots != null) {
                data.put("snapshots", SerializationUtils.toJsonString(pkSnapshotSet));
            }
        }
        // The entity name is written in every case, because deserialize needs it to look up the
        // type.
        data.put("entityname", dynaObj.getDataEntityType().getName());
        return SerializationUtils.toJsonString(data);

    }

    /**
     * 反序列化转换 单个 动态实体对象
     */
    public static  <T> T deSerializedToDynaObj(String entityNumber, String bizDataJson) {
        // Empty arguments are rejected with an IllegalArgumentException carrying the localized
        // message.
        Preconditions.checkArgument(kd.bos.util.StringUtils.isNotEmpty(entityNumber), ResManager.loadKDString("实体编码不允许为空!", "ObjectSerialUtil_0", "epm-eb-common",
                new Object[0]));
        Preconditions.checkArgument(kd.bos.util.StringUtils.isNotEmpty(bizDataJson), ResManager.loadKDString("Json串不允许为空!", "ObjectSerialUtil_1", "epm-eb-common",
                new Object[0]));
         DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        // The input must be plain serializer JSON with no wrapper map, for example the output of
        // toSerializedToDynaObj(DynamicObject); text from serialize would need deserialize
        // instead.
        return (T) jser.deserializeFromString(bizDataJson,null);
    }


    /**
     * 实体序列化转换 单集合动态对象， 例如 for(DynamicObject object：entry){} 使用
     */
    public static String toSerializedToDynaObj(DynamicObjectCollection entry) {

        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(entry.getDynamicObjectType());
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        // Locale values are written in full, and the DB-only filter is turned off.
        jser.setIsLocaleValueFull(true);
        binder.setOnlyDbProperty(false);

        List<String> ss = new ArrayList<>();
        for (DynamicObject object:entry){
            // Each row's "fbasedataid" value is serialized, not the row itself, and the resulting
            // list of JSON strings is then Java-serialized and Base64-encoded.
            ss.add(jser.serializeToString(object.get("fbasedataid"),null));
        }
        return  toByteSerialized(ss);
    }

    /**
     * 实体序列化转换 单个动态对象， 例如（Object = entry.get(""),object）使用
     */
    public static String toSerializedToDynaObj(DynamicObject dynaObj) {

        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dynaObj.getDynamicObjectType());
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setIsLocaleValueFull(true);
        binder.setOnlyDbProperty(false);

       // The returned JSON has no entity name or snapshots, so the reader must already know the
       // entity number.
       return  jser.serializeToString(dynaObj,null);
    }
}
