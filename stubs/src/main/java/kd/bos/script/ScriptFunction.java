/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.script;

/** A function handed in from a script. */
public class ScriptFunction {

    public Object call(Object... args) {
        return null;
    }
}
