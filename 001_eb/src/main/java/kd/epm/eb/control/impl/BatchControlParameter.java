/*
 * Stores the batch control context as plain fields behind IBatchControlParameter, on top of
 * ControlParameter. Getters return the stored references, so callers share, and may change, the
 * same set and map.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * 批量预控参数
 */
public class BatchControlParameter extends ControlParameter implements IBatchControlParameter {

    private static final long serialVersionUID = 1L;

    private Long bizModelId = null;

    private Long bussModelId = null;

    private BizModel bizModel = null;

    /**
     * Starts as an empty insertion-ordered set, so getBizIds is non-null until setBizIds replaces
     * it, possibly with null.
     */
    private Set<String> bizIds = new LinkedHashSet<>(16);

    /**
     * Starts null, unlike bizIds, so readers must check or set it first.
     */
    private Map<String, Collection<BgControlScheme>> schemes = null;

    @Override
    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    @Override
    public Long getBizModelId() {
        return bizModelId;
    }

    @Override
    public void setBussModelId(Long bussModelId) {
        this.bussModelId = bussModelId;
    }

    @Override
    public Long getBussModelId() {
        return bussModelId;
    }

    @Override
    public void setBizModel(BizModel bizModel) {
        this.bizModel = bizModel;
    }

    @Override
    public BizModel getBizModel() {
        return bizModel;
    }

    @Override
    public void setBizIds(Set<String> bizIds) {
        // The caller's set is stored as given, so later changes the caller makes to it show here
        // too.
        this.bizIds = bizIds;
    }

    @Override
    public Set<String> getBizIds() {
        return bizIds;
    }

    @Override
    public void setSchemes(Map<String, Collection<BgControlScheme>> schemes) {
        this.schemes = schemes;
    }

    @Override
    public Map<String, Collection<BgControlScheme>> getSchemes() {
        return schemes;
    }
}
