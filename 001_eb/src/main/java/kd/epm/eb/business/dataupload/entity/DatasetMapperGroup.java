package kd.epm.eb.business.dataupload.entity;

import java.util.List;

public class DatasetMapperGroup {

    public DatasetMapperGroup() {
        // GAP: body to write
    }

    public DatasetMapperGroup(Long srcDatasetId, List value, Long key) {
        // GAP: body to write
    }

    public Long getTarDatasetId() {
        // GAP: body to write
        return null;
    }
}
