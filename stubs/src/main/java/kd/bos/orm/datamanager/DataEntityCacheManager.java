/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {

    public DataEntityCacheManager() {
    }

    public DataEntityCacheManager(IDataEntityType dataEntityType) {
    }

    public void removeByDt() {
    }

    public void removeByFilterDt() {
    }

    public void removeByPrimaryKey(Object[] keys) {
    }
}
