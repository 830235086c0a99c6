/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.service;

public class ServiceFactory {

    public static Object getService(String codeRuleService) {
        return null;
    }
}
