package kd.epm.eb.business.ebupgrades.context;

import kd.epm.eb.common.pojo.BasedataPojo;

public class ModelContext {

    public Object getOldDataContext(String key) {
        // GAP: body to write
        return null;
    }

    public Object getModelCache() {
        // GAP: body to write
        return null;
    }

    public BasedataPojo getDefaultBusModel() {
        // GAP: body to write
        return null;
    }

    public void setDefaultDataset(BasedataPojo defaultDataset) {
        // GAP: body to write
    }

    public BasedataPojo getDefaultDataset() {
        // GAP: body to write
        return null;
    }
}
