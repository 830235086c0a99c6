/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.script;

import java.util.function.Consumer;

public class ScriptExecutor {

    public static ScriptExecutor create() {
        return null;
    }

    public void init(Consumer consumer) {
    }

    public void begin() {
    }

    public Object getContext() {
        return null;
    }

    public void exec(String value) {
    }

    public void end() {
    }
}
