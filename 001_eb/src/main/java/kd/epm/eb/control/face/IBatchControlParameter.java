/*
 * Extends the control parameter with the batch context: the model ids and BizModel of one system,
 * the ids of the bills checked together, and the matched control schemes keyed by scheme number.
 * It declares only paired setters and getters.
 */
package kd.epm.eb.control.face;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * 批量预控参数：一个体系下多张单据
 */
public interface IBatchControlParameter extends IControlParameter {

    void setBizModelId(Long bizModelId);

    Long getBizModelId();

    void setBussModelId(Long bussModelId);

    Long getBussModelId();

    void setBizModel(BizModel bizModel);

    BizModel getBizModel();

    /**
     * 批量单据id
     * @param bizIds
     */
    void setBizIds(Set<String> bizIds);

    Set<String> getBizIds();

    /**
     * 当前单据匹配的控制方案：方案编码 -> 方案
     * @param schemes
     */
    void setSchemes(Map<String, Collection<BgControlScheme>> schemes);

    Map<String, Collection<BgControlScheme>> getSchemes();
}
