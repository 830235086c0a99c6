package kd.epm.eb.business.dataintegration.entity;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataIntegrationDimMap {

    public static List<DataIntegrationDimMap> of(DynamicObjectCollection dimmapCol) {
        // GAP: body to write
        return null;
    }

    public String getDimtarget() {
        // GAP: body to write
        return null;
    }

    public String getDimmembnum() {
        // GAP: body to write
        return null;
    }

    public String getDimsource() {
        // GAP: body to write
        return null;
    }

    public int getDimmembmapid() {
        // GAP: body to write
        return 0;
    }
}
