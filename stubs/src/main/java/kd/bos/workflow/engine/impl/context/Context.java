/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.engine.impl.context;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class Context {

    public static CommandContext getCommandContext() {
        return null;
    }
}
