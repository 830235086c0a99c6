/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.script;

import kd.epm.eb.common.ebComputing.ScopeInfo;

public interface ScriptObject {

    default Object __getUndefinedProperty(String s) {
        return null;
    }

    default ScopeInfo getRuntimeScope(String key) {
        return null;
    }
}
