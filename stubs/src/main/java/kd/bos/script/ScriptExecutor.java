/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.script;

import java.util.function.Consumer;

public class ScriptExecutor {

    private final ScriptContext context = new ScriptContext();

    public static ScriptExecutor create() {
        return new ScriptExecutor();
    }

    public void init(Consumer<ScriptContext> consumer) {
        if (consumer != null) {
            consumer.accept(context);
        }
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
