package kd.epm.eb.business.ebupgrades.tasks;

public class TaskGroup {

    public Object getTaskList() {
        // GAP: body to write
        return null;
    }
}
