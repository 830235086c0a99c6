/*
 * Serializable holder of two flags for a main/sub export: whether it is a sub-model sync, and
 * whether that sync applies a special filter. Both default to false.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import java.io.Serializable;

/**
 * 主子模型导出的参数：是否为子模型同步，同步时是否加特殊过滤
 */
public class DMMainSubExportParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean subModelSync;

    private boolean syncSpecialFilter;

    public boolean isSubModelSync() {
        return subModelSync;
    }

    public void setSubModelSync(boolean subModelSync) {
        this.subModelSync = subModelSync;
    }

    public boolean isSyncSpecialFilter() {
        return syncSpecialFilter;
    }

    public void setSyncSpecialFilter(boolean syncSpecialFilter) {
        this.syncSpecialFilter = syncSpecialFilter;
    }
}
