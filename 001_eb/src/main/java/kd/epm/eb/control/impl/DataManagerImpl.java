/*
 * Keeps the per-calculation state of budget control: bill field sets, source bills, the models
 * taking part, the members queried per model, and the write-off scheme. The field sets and the
 * model map are created empty and handed out live, so callers fill them through the getters.
 * sourceBizUnit and writeOff start null and must be set. getScenVersion is derived from the model
 * map on each call, and addModelMembers merges into modelMembers rather than replacing it.
 */
package kd.epm.eb.control.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.face.IDataManager;
import kd.epm.eb.control.impl.model.WriteOff;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 预算控制数据管理
 */
public class DataManagerImpl implements IDataManager, Serializable {

    private static final long serialVersionUID = 1L;

    private String upstreamId = null;

    /**
     * No setter exists for any of the three field sets; callers add to the returned set.
     */
    private Set<String> applyFields = new LinkedHashSet<>(10);

    private Set<String> occApplyFields = new LinkedHashSet<>(10);

    private Set<String> exeApplyFields = new LinkedHashSet<>(10);

    private Map<String, HashSet<Long>> sourceBizUnit = null;

    /**
     * The insertion-ordered map is returned live by getModel, and it is the only input of
     * getScenVersion.
     */
    private Map<Long, BizModel> model = new LinkedHashMap<>(10);

    private Map<Long, Map<String, Map<String, Map<String, Object>>>> modelMembers = new HashMap<>(10);

    private WriteOff writeOff = null;

    @Override
    public void setUpstreamId(String upstreamId) {
        this.upstreamId = upstreamId;
    }

    @Override
    public String getUpstreamId() {
        return upstreamId;
    }

    @Override
    public Set<String> getApplyFields() {
        return applyFields;
    }

    @Override
    public Set<String> getOccApplyFields() {
        return occApplyFields;
    }

    @Override
    public Set<String> getExeApplyFields() {
        return exeApplyFields;
    }

    @Override
    public Map<String, HashSet<Long>> getSourceBizUnit() {
        return sourceBizUnit;
    }

    @Override
    public void setSourceBizUnit(Map<String, HashSet<Long>> sourceBills) {
        this.sourceBizUnit = sourceBills;
    }

    @Override
    public Map<Long, BizModel> getModel() {
        return model;
    }

    /**
     * Built from the models taking part in the calculation; each model's start version is its
     * control version.
     */
    @Override
    public Map<String, DynamicObject> getScenVersion() {
        // A new map is built on each call, so edits to it do not reach the manager. Models without
        // a start version are skipped, and models sharing an SV key keep the version of the later
        // one.
        Map<String, DynamicObject> scenVersion = new HashMap<>(model.size());
        for (BizModel bizModel : model.values()) {
            if (bizModel != null && bizModel.getStartVersion() != null) {
                scenVersion.put(BgControlUtils.getSVKey(bizModel), bizModel.getStartVersion());
            }
        }
        return scenVersion;
    }

    /**
     * Members of a model are merged by dimension, so members queried for several bills of one
     * model add up.
     */
    @Override
    public void addModelMembers(Long modelId, Map<String, Map<String, Map<String, Object>>> members) {
        if (modelId == null || members == null) {
            return;
        }
        // Example: adding model 1 with {account:{A1}} and then with {account:{A2}, entity:{E1}}
        // leaves account holding A1 and A2, and entity holding E1.
        Map<String, Map<String, Map<String, Object>>> dimMembers = modelMembers.computeIfAbsent(modelId, f -> new HashMap<>(members.size()));
        for (Map.Entry<String, Map<String, Map<String, Object>>> entry : members.entrySet()) {
            // A null member map for a dimension is skipped instead of failing in putAll.
            if (entry.getValue() == null) {
                continue;
            }
            // When the same member code comes again, putAll keeps the newer member map.
            dimMembers.computeIfAbsent(entry.getKey(), f -> new HashMap<>(entry.getValue().size())).putAll(entry.getValue());
        }
    }

    @Override
    public Map<Long, Map<String, Map<String, Map<String, Object>>>> getModelMembers() {
        return modelMembers;
    }

    @Override
    public void setWriteOff(WriteOff writeOff) {
        this.writeOff = writeOff;
    }

    @Override
    public WriteOff getWriteOff() {
        return writeOff;
    }

    @Override
    public boolean hasWriteOff() {
        // A write-off scheme counts only when it lists at least one bill.
        return writeOff != null && writeOff.getBills() != null && !writeOff.getBills().isEmpty();
    }
}
