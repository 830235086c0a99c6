package kd.epm.eb.business.ebupgrades.context;

import java.util.List;

public class UpgradesContext {

    public List<Long> getToUpModelIds() {
        // GAP: body to write
        return null;
    }

    public ModelContext getModelInfo(Object modelId) {
        // GAP: body to write
        return null;
    }
}
