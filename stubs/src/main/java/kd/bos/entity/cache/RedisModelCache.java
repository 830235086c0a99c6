/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.cache;

import kd.bos.entity.datamodel.IRefrencedataProvider;

public class RedisModelCache {

    public RedisModelCache() {
    }

    public RedisModelCache(IRefrencedataProvider refrencedataProvider, Object dataEntityType, Object pageId) {
    }

    public void storeAll(Object dataEntity) {
    }
}
