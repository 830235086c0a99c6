/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.script;

import java.util.function.Consumer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.TopLevel;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.WrappedException;

/**
 * Runs JavaScript with Rhino: begin enters a Context with a fresh scope, exec evaluates in that scope (so what one
 * script defines the next sees), end exits. A name the scripts do not define is asked of the context's VarProvider.
 * Java objects reach scripts wrapped; a ScriptObject answers the properties Java does not have itself. An exception
 * thrown by Java code the script calls is handed on as thrown.
 */
public class ScriptExecutor {

    private final ScriptContext context = new ScriptContext();
    private Context cx;
    private Scope scope;

    public static ScriptExecutor create() {
        return new ScriptExecutor();
    }

    public void init(Consumer<ScriptContext> consumer) {
        if (consumer != null) {
            consumer.accept(context);
        }
    }

    public void begin() {
        cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setWrapFactory(new HostWrapFactory());
        scope = new Scope();
        cx.initStandardObjects(scope);
        scope.varProvider = context.getVarProvider();
    }

    public Object getContext() {
        return cx;
    }

    public void exec(String value) {
        try {
            cx.evaluateString(scope, value, "script", 1, null);
        } catch (WrappedException e) {
            if (e.getWrappedException() instanceof RuntimeException) {
                throw (RuntimeException) e.getWrappedException();
            }
            throw e;
        }
    }

    public void end() {
        if (cx != null) {
            Context.exit();
            cx = null;
            scope = null;
        }
    }

    /** The global scope: standard objects and what the scripts define, then the VarProvider's variables. */
    private static final class Scope extends TopLevel {
        private VarProvider varProvider;

        @Override
        public Object get(String name, Scriptable start) {
            Object v = super.get(name, start);
            if (v != NOT_FOUND || varProvider == null) {
                return v;
            }
            Object var = varProvider.get(name, null);
            return var == null ? NOT_FOUND : Context.javaToJS(var, this);
        }
    }

    private static final class HostWrapFactory extends WrapFactory {
        @Override
        public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
            return new HostJavaObject(scope, javaObject, staticType);
        }
    }

    /** A Java object in a script; a ScriptObject answers what its class does not have (__getUndefinedProperty). */
    private static final class HostJavaObject extends NativeJavaObject {
        HostJavaObject(Scriptable scope, Object javaObject, Class<?> staticType) {
            super(scope, javaObject, staticType);
        }

        @Override
        public Object get(String name, Scriptable start) {
            Object v = super.get(name, start);
            if (v != NOT_FOUND || !(javaObject instanceof ScriptObject)) {
                return v;
            }
            return Context.javaToJS(((ScriptObject) javaObject).__getUndefinedProperty(name), getParentScope());
        }
    }
}
