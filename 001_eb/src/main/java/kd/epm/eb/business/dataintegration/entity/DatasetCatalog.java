package kd.epm.eb.business.dataintegration.entity;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DatasetCatalog {

    public static List<DatasetCatalog> of(DynamicObjectCollection catalogs) {
        // GAP: body to write
        return null;
    }

    public Object getParentId() {
        // GAP: body to write
        return null;
    }

    public Object getId() {
        // GAP: body to write
        return null;
    }

    public String getName() {
        // GAP: body to write
        return null;
    }
}
