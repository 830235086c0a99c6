/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.service;

import kd.bos.schedule.api.ScheduleManager;

public class ServiceFactory {

    /** The host service of this name: the code rule service numbers bills by the rules in the store. */
    public static Object getService(String codeRuleService) {
        return "ICodeRuleService".equals(codeRuleService) ? new kd.bos.coderule.api.ICodeRuleService() { } : null;
    }

    /** The host service for its interface: the schedule manager. */
    public static ScheduleManager getService(Object value) {
        return value == ScheduleManager.class ? new ScheduleManager() : null;
    }
}
