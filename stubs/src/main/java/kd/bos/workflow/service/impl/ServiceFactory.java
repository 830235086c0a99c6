/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.service.impl;

public class ServiceFactory {

    public static Object getService(Object value) {
        return null;
    }
}
