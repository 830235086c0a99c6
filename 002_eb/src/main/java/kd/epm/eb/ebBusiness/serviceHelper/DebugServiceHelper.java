/*
 * Reads and saves debug switches, stored as JSON in the application cache under one key, and
 * reuses the parsed switcher for the rest of the current thread through ThreadCache. The two flag
 * checks read single switches from that per-thread copy.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.cache.ThreadCache;
import kd.epm.eb.common.ebcommon.common.log.DebugSwitcher;

public class DebugServiceHelper {

    /**
     * 是否可以打印日志
     */
    public static boolean isDebugModel() {
        DebugSwitcher ds = DebugServiceHelper.getDebugSwitcherFromCache();
        return ds.isDebug_Log();
    }

    /**
     * 是否可以打印内部交易日志
     */
    public static boolean isDebugInvElim() {
        DebugSwitcher ds = DebugServiceHelper.getDebugSwitcherFromCache();
        return ds.isDebug_InvElim();
    }

    /**
     * 从线程缓存中获取开关信息
     */
    public static DebugSwitcher getDebugSwitcherFromCache() {
        // Within a thread the first parsed switcher is reused, so a switcher saved later is not
        // seen by a thread that has already read one.
        return ThreadCache.get("_bg_debug_switcher_", () -> getDebugSwitcher());
    }

    /**
     * 获取开关信息
     */
    public static DebugSwitcher getDebugSwitcher() {
        String json = AppCacheServiceHelper.get("_bg_debug_switcher_", String.class);
        return DebugSwitcher.parse2Self(json);
    }

    /**
     * 保存调试开关信息
     */
    public static void saveDebugSwitcher(DebugSwitcher switcher) {
        // A null switcher leaves the stored switches unchanged.
        if (switcher == null) {
            return;
        }
        AppCacheServiceHelper.put("_bg_debug_switcher_", switcher.toJson());
    }
}
