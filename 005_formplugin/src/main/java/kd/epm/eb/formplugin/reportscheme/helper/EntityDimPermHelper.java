package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.Set;

public class EntityDimPermHelper {

    public Set<Long> getHasPermOrgIdSet(Long modelId, Long bizModel) {
        // GAP: body to write
        return null;
    }
}
