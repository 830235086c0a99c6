package kd.epm.eb.business.ebupgrades.tasks;

import kd.epm.eb.business.ebupgrades.context.UpgradesContext;

public abstract class AbstractChildUpgradesTask {

    public void backData() {
        // GAP: body to write
    }

    public void execute() {
        // GAP: body to write
    }

    public void rollBack() {
        // GAP: body to write
    }

    public void release() {
        // GAP: body to write
    }

    public void loadData() {
        // GAP: body to write
    }

    public UpgradesContext getGlobalContext() {
        // GAP: body to write
        return null;
    }
}
