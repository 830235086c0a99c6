/*
 * A serializable bean for one light-analysis data source. It holds the model, business model and
 * dataset the source reads, its layout both as JSON text and as a parsed DsDataModel, the text and
 * value fields, the budget period field type, whether empty rows are filtered, and creator and
 * modifier stamps. Every accessor only reads or writes its field, with no checks or conversion.
 */
package kd.epm.eb.business.qinganalysis.entity;

import java.io.Serializable;
import java.util.Date;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;

/**
 * A data source for the light analysis (eb_qinganalysisds): the model, business model and dataset it
 * reads, its layout as JSON (data) and parsed (dataModel), and how empty rows and budget periods are
 * handed over.
 */
public class QingAnalysisDS implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Wrapper types, so the id and the other Long fields can be null; nothing here gives them a
     * default.
     */
    private Long id;

    private String number;

    private String name;

    /**
     * Kept as free text; its values are not checked here.
     */
    private String status;

    private Long modelId;

    /**
     * The business model id, kept apart from modelId, which identifies the model.
     */
    private Long bizModelId;

    /**
     * 数据集
     */
    private Long dataset;

    /**
     * 文本字段
     */
    private String textField;

    /**
     * 值字段
     */
    private String valueField;

    /**
     * 布局（JSON）
     */
    private String data;

    /**
     * 布局
     */
    private DsDataModel dataModel;

    /**
     * 预算期间字段类型
     */
    private String bpFieldType;

    /**
     * User id of the creator, paired with createTime; modifierId and modifyTime record the last
     * change in the same way.
     */
    private Long creatorId;

    private Date createTime;

    private Long modifierId;

    private Date modifyTime;

    /**
     * 过滤空行
     */
    private boolean filterEmpty;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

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

    public Long getDataset() {
        return dataset;
    }

    public void setDataset(Long dataset) {
        this.dataset = dataset;
    }

    public String getTextField() {
        return textField;
    }

    public void setTextField(String textField) {
        this.textField = textField;
    }

    public String getValueField() {
        return valueField;
    }

    public void setValueField(String valueField) {
        this.valueField = valueField;
    }

    public String getData() {
        return data;
    }

    /**
     * Only stores the JSON text; dataModel is not rebuilt, so a caller changing one form of the
     * layout has to keep the other in step.
     */
    public void setData(String data) {
        this.data = data;
    }

    public DsDataModel getDataModel() {
        return dataModel;
    }

    /**
     * Stores the parsed layout as given and leaves data untouched.
     */
    public void setDataModel(DsDataModel dataModel) {
        this.dataModel = dataModel;
    }

    public String getBpFieldType() {
        return bpFieldType;
    }

    public void setBpFieldType(String bpFieldType) {
        this.bpFieldType = bpFieldType;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * The Date is stored as passed, without a copy, so later changes to that object show through
     * here.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * filterEmpty is a primitive, so it reads false until it is set.
     */
    public boolean getFilterEmpty() {
        return filterEmpty;
    }

    public void setFilterEmpty(boolean filterEmpty) {
        this.filterEmpty = filterEmpty;
    }
}
