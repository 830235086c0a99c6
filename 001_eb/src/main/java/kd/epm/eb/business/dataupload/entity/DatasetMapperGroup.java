/*
 * Plain holder that groups a source dataset id, its account members and a target dataset id; all
 * three are set through the constructor and have no setters.
 */
package kd.epm.eb.business.dataupload.entity;

import java.util.List;

import kd.epm.eb.common.cache.impl.Member;

/**
 * Source accounts of one source dataset that map into the same target dataset.
 */
public class DatasetMapperGroup {

    private Long srcDatasetId;

    private List<Member> srcAccMembers;

    private Long tarDatasetId;

    public DatasetMapperGroup() {
    }

    /**
     * Keeps the given list object itself, not a copy.
     */
    public DatasetMapperGroup(Long srcDatasetId, List<Member> srcAccMembers, Long tarDatasetId) {
        this.srcDatasetId = srcDatasetId;
        this.srcAccMembers = srcAccMembers;
        this.tarDatasetId = tarDatasetId;
    }

    public Long getSrcDatasetId() {
        return srcDatasetId;
    }

    public List<Member> getSrcAccMembers() {
        return srcAccMembers;
    }

    public Long getTarDatasetId() {
        return tarDatasetId;
    }
}
