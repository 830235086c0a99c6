package kd.epm.eb.business.dataintegration.entity;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DiDataset {

    public static List<DiDataset> of(DynamicObjectCollection dataset) {
        // GAP: body to write
        return null;
    }

    public Object getCatalog() {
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
