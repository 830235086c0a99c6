/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.script;

/** The variables a script sees; the stand-in keeps the variable provider. */
public class ScriptContext {

    private VarProvider varProvider;

    public void setVarProvider(VarProvider varProvider) {
        this.varProvider = varProvider;
    }

    public VarProvider getVarProvider() {
        return varProvider;
    }
}
