package kd.epm.eb.formplugin.sonmodel.entity;

import java.util.Map;

public class MainSubDimsEntity {

    public void setDataId(Long dataId) {
        // GAP: body to write
    }

    public void setDataNumber(String dataNumber) {
        // GAP: body to write
    }

    public void setRefMembers(Map refMembers) {
        // GAP: body to write
    }
}
