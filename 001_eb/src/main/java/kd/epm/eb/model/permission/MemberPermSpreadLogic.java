package kd.epm.eb.model.permission;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MemberPermSpreadLogic {

    public Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection doc) {
        // GAP: body to write
        return null;
    }
}
