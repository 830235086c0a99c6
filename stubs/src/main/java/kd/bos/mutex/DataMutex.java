/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/** Exclusive locks on data objects, by entity and object id, held by a user; kept in memory for the process. */
public class DataMutex implements Closeable {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public void close() throws IOException {
    }

    /** Takes the lock of the object for the current user; false while another user holds it. */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
        String user = String.valueOf(RequestContext.get().getCurrUserId());
        Map<String, String> info = new HashMap<>();
        info.put("userid", user);
        info.put("lockedTime", String.valueOf(System.currentTimeMillis()));
        info.put("groupid", groupId);
        info.put("opkey", operationKey);
        Map<String, String> held = LOCKS.putIfAbsent(entityKey + "|" + dataObjId, info);
        return held == null || user.equals(held.get("userid"));
    }

    public boolean release(String dataObjId, String entityKey, String operationKey) {
        return LOCKS.remove(entityKey + "|" + dataObjId) != null;
    }

    /** Who holds the lock of the object and since when ("userid", "lockedTime"); null when it is free. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> held = LOCKS.get(entityKey + "|" + dataObjId);
        return held == null ? null : new HashMap<>(held);
    }
}
