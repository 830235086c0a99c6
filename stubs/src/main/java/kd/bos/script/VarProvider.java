/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.script;

/** Supplies, by name, the variables a script uses but does not define itself. */
public interface VarProvider {

    /** The value of the variable; param is not used by the stand-in (null). */
    Object get(String name, Object param);
}
