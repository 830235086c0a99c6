package kd.epm.eb.formplugin.combinoffset;

import java.util.Collection;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;
import java.util.List;
import kd.epm.eb.olap.api.metadata.IKDCell;

public class OffsetEntryService {

    public static OffsetEntryService getInstance() {
        // GAP: body to write
        return null;
    }

    public Collection<? extends Map<String, String>> convertOlapData(Long d, IModelCacheHelper orCreate) {
        // GAP: body to write
        return null;
    }

    public void rollBackOlapData(IModelCacheHelper orCreate, Long value, Map originalData, String value2) {
        // GAP: body to write
    }

    public Map<Long, List<IKDCell>> handleOlapData(List lists, IModelCacheHelper orCreate, boolean value) {
        // GAP: body to write
        return null;
    }

    public void saveOlap(List lists, IModelCacheHelper orCreate, Long value, Map originalData, String value2) {
        // GAP: body to write
    }
}
