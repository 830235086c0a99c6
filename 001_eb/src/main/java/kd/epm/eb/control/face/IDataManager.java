package kd.epm.eb.control.face;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.impl.model.WriteOff;

/**
 * 预算控制数据管理：单据取值字段、上游单据、参与计算的体系及其成员、冲销方案
 */
public interface IDataManager {

    /**
     * 设置上游单据id
     * @param upstreamId
     */
    void setUpstreamId(String upstreamId);

    String getUpstreamId();

    /**
     * 当前控制取值字段
     * @return
     */
    Set<String> getApplyFields();

    /**
     * 占用取值字段
     * @return
     */
    Set<String> getOccApplyFields();

    /**
     * 执行取值字段
     * @return
     */
    Set<String> getExeApplyFields();

    /**
     * 源单：单据标识 -> 单据id集合
     * @return
     */
    Map<String, HashSet<Long>> getSourceBizUnit();

    void setSourceBizUnit(Map<String, HashSet<Long>> sourceBills);

    /**
     * 参与计算的体系：体系key -> 体系
     * @return
     */
    Map<Long, BizModel> getModel();

    /**
     * 控制版本：BgControlUtils.getSVKey(体系) -> 启动版本
     * @return
     */
    Map<String, DynamicObject> getScenVersion();

    /**
     * 添加体系下查询到的成员：维度 -> 成员编码 -> 成员
     * @param modelId
     * @param members
     */
    void addModelMembers(Long modelId, Map<String, Map<String, Map<String, Object>>> members);

    /**
     * 体系下查询到的成员：体系id -> 维度 -> 成员编码 -> 成员
     * @return
     */
    Map<Long, Map<String, Map<String, Map<String, Object>>>> getModelMembers();

    /**
     * 冲销方案
     * @param writeOff
     */
    void setWriteOff(WriteOff writeOff);

    WriteOff getWriteOff();

    /**
     * 是否有冲销方案
     * @return
     */
    boolean hasWriteOff();
}
