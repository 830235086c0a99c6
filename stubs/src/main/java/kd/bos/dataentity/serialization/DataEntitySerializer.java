/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntitySerializer {

    public static Object deSerializerFromString(String cacheStr, IDataEntityType dataEntityType, DataEntityDeserializerOption option) {
        return null;
    }
}
