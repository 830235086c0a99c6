package kd.epm.eb.common.eventbus.event;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Carries a list of rule execution log detail rows as DynamicObject records. The list is held by
 * reference and stays null after the no-argument constructor until it is set.
 */
public class RuleExeLogDetailEvent {


    private List<DynamicObject> logDetList;

    public RuleExeLogDetailEvent() {
    }

    public RuleExeLogDetailEvent(List<DynamicObject> logDetList) {
        this.logDetList = logDetList;
    }

    public List<DynamicObject> getLogDetList() {
        return logDetList;
    }

    public void setLogDetList(List<DynamicObject> logDetList) {
        this.logDetList = logDetList;
    }
}
