/*
 * Holds two debug flags that round-trip through fastjson: toString and toJson serialize the bean,
 * and parse2Self rebuilds it from that text.
 */
package kd.epm.eb.common.ebcommon.common.log;

import com.alibaba.fastjson.JSON;

import kd.bos.util.StringUtils;

public final class DebugSwitcher {

    public static final String KEY_DEBUG_SWITCHER = "_debug_switcher_";

    private boolean isDebug_InvElim = false;
    private boolean isDebug_Log = false;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    public String toJson() {
        return this.toString();
    }

    public static DebugSwitcher parse2Self(String jsonStr) {

        // Null or empty text gives a default instance with both flags false and never reaches the
        // parser.
        if (StringUtils.isEmpty(jsonStr)) return new DebugSwitcher();

        return JSON.parseObject(jsonStr, DebugSwitcher.class);
    }

    public boolean isDebug_InvElim() {
        return isDebug_InvElim;
    }

    public void setDebug_InvElim(boolean debug_InvElim) {
        isDebug_InvElim = debug_InvElim;
    }

    public boolean isDebug_Log() {
        return isDebug_Log;
    }

    public void setDebug_Log(boolean debug_Log) {
        isDebug_Log = debug_Log;
    }
}
