package kd.epm.eb.formplugin.sonmodel.sync.service;

import kd.bos.dataentity.entity.DynamicObject;

public class BgmdMainSubModelSyncService {

    public DynamicObject[] renderDimMemberSyncList(String subModelNumber, DynamicObject[] members, Long viewId, String dimensionNum, Object value, String selectFields, Object memberTreeOrderBy) {
        // GAP: body to write
        return null;
    }
}
