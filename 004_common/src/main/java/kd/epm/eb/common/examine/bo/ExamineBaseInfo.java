/*
 * A serializable bean of a check rule's basic settings, passed between the list and edit pages. It
 * stores what it is given, validates nothing, and converts none of its text flags.
 */
package kd.epm.eb.common.examine.bo;

import java.io.Serializable;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

/**
 * 勾稽关系的基本信息，在列表与编辑页面之间序列化传递。
 */
public class ExamineBaseInfo implements Serializable {

    /**
     * Kept at 1 so that forms serialized before compatible field changes still deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 体系
     */
    private Long modelId;
    /**
     * 业务模型
     */
    private Long bizModelId;
    /**
     * 分组id
     */
    private String group;
    private String number;
    private String name;
    /**
     * 主维度编码
     */
    private String mainDimension;
    /**
     * 启用状态，"true" 为启用
     */
    private String status;
    /**
     * 说明
     */
    private String explain;
    /**
     * 是否产生内部交易
     */
    private String checkInfluence;
    /**
     * 绑定模板
     */
    private MulBasedataDynamicObjectCollection ebtemplates;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    /**
     * The group id is kept as a String, unlike the Long model ids, so it is not checked to be
     * numeric here.
     */
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMainDimension() {
        return mainDimension;
    }

    public void setMainDimension(String mainDimension) {
        this.mainDimension = mainDimension;
    }

    /**
     * Status is text rather than a boolean; per the field note only "true" means enabled, and the
     * setter stores any string, null included.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExplain() {
        return explain;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }

    public String getCheckInfluence() {
        return checkInfluence;
    }

    /**
     * Like status, this is stored as free text with no conversion.
     */
    public void setCheckInfluence(String checkInfluence) {
        this.checkInfluence = checkInfluence;
    }

    public MulBasedataDynamicObjectCollection getEbtemplates() {
        return ebtemplates;
    }

    /**
     * The template collection is stored by reference, so changes made to it after setting show
     * through the getter.
     */
    public void setEbtemplates(MulBasedataDynamicObjectCollection ebtemplates) {
        this.ebtemplates = ebtemplates;
    }
}
