/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.service;

import kd.bos.schedule.api.ScheduleManager;

public class ServiceFactory {

    public static Object getService(String codeRuleService) {
        return null;
    }

    public static ScheduleManager getService(Object value) {
        return null;
    }
}
