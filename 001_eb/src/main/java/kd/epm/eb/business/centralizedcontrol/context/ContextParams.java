/*
 * Mutable state of one centralized-control import: the model id and three flags, the control
 * dimensions per business model, row errors, the numbers read so far, and cached cells per key.
 * Only controlDims can be replaced; the collections behind the other getters are returned live and
 * changed in place by callers. One instance is kept per thread by CentralizedImportContext, which
 * hands it out through get and drops it on reset.
 */
package kd.epm.eb.business.centralizedcontrol.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.control.domain.BgmdControlParam;
import kd.epm.eb.common.central.ContralCell;

/**
 * State of one centralized-control import: the model and its kind, its control dimensions, the
 * numbers read so far, the cells already read per entity and the errors per row.
 */
public class ContextParams {

    private long modelId;

    private boolean bgmd;

    private boolean newEb;

    private boolean issysdimension;

    /**
     * 业务模型编码 -> 控制维度
     */
    private Map<String, BgmdControlParam> controlDims = new HashMap<>(4);

    /**
     * 行号 -> 错误信息
     */
    private Map<Integer, String> errorInfoMap = new LinkedHashMap<>(16);

    /**
     * Set and list are separate collections; nothing here keeps them in step, so callers that need
     * both must add to both.
     */
    private Set<String> numberSet = new HashSet<>(16);

    private List<String> numberList = new ArrayList<>(16);

    /**
     * Cells cached per key so that the same entity's cells need not be read again within one
     * import.
     */
    private Map<String, List<ContralCell>> entityFromCache = new HashMap<>(16);

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public boolean isBgmd() {
        return bgmd;
    }

    public void setBgmd(boolean bgmd) {
        this.bgmd = bgmd;
    }

    public boolean isNewEb() {
        return newEb;
    }

    public void setNewEb(boolean newEb) {
        this.newEb = newEb;
    }

    public boolean isIssysdimension() {
        return issysdimension;
    }

    public void setIssysdimension(boolean issysdimension) {
        this.issysdimension = issysdimension;
    }

    public Map<String, BgmdControlParam> getControlDims() {
        return controlDims;
    }

    public void setControlDims(Map<String, BgmdControlParam> controlDims) {
        this.controlDims = controlDims;
    }

    public Map<Integer, String> getErrorInfoMap() {
        return errorInfoMap;
    }

    public Set<String> getNumberSet() {
        return numberSet;
    }

    public List<String> getNumberList() {
        return numberList;
    }

    public Map<String, List<ContralCell>> getEntityFromCache() {
        return entityFromCache;
    }
}
