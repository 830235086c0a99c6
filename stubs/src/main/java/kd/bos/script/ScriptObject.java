/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.script;

public interface ScriptObject {

    default Object __getUndefinedProperty(String s) {
        return null;
    }
}
