/*
 * Carries the inputs for one main/sub control call as a mutable bean. The constructor fixes five
 * identifying values: model id, base name, control name, model type and control field. The
 * operation type, the id and number sets, the two filters, the flag and the dimension number start
 * as null and are filled through setters before the object is handed on. No setter validates or
 * copies its argument, so sets and filters are held by reference, and a caller that changes them
 * later changes this object too.
 */
package kd.epm.eb.common.sonmodel;

import java.util.Set;

import kd.bos.orm.query.QFilter;

import org.jetbrains.annotations.NotNull;

public class ControlParam {

    private Long modelId;
    /**
     * 当前主从模型的编码
     */
    private String baseName;
    /**
     * 实体中,被管控的属性的名称,主要是外键属性
     */
    private String controlName;
    /**
     * 管控时是推送主模型还是管控从模型,0-推送主模型,1-管控从模型
     */
    private Integer controlModelType;
    /**
     * 管控时对应的字段,如果被管控的是一列才能获取到;一列可能有多个属性,如维度成员在系统有多个值
     */
    private String controlField;
    /**
     * 对维度进行同步时,执行号,用于区分不同执行操作在数据库中的数据
     */
    private String dataMete;

    /**
     * 本次操作类型
     */
    private String modelTag;
    /**
     * 如果是克隆、删除、移动等带id的操作,需要使用此id
     */
    private Set<Long> deleteIds;

    /**
     * 如果使用号码操作
     */
    private Set<String> numbers;

    /**
     * 如果不想全部维度都做校验,可传该参数
     */
    private QFilter addValidateQFilter;

    /**
     * Boxed Boolean, so it starts as null rather than false; a reader that unboxes getAddAndUpdate
     * without a null check gets a NullPointerException.
     */
    private Boolean addAndUpdate;

    /**
     * 自定义查询
     */
    private QFilter customQFilter;

    /**
     * Not set by the constructor; it stays null until setControlDimensionNumber is called.
     */
    private String controlDimensionNumber;

    public ControlParam(Long modelId, @NotNull String baseName, @NotNull String controlName, @NotNull Integer controlModelType, String controlField) {
        this.modelId = modelId;
        this.baseName = baseName;
        this.controlName = controlName;
        this.controlModelType = controlModelType;
        this.controlField = controlField;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getBaseName() {
        return baseName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public String getControlName() {
        return controlName;
    }

    public void setControlName(String controlName) {
        this.controlName = controlName;
    }

    public Integer getControlModelType() {
        return controlModelType;
    }

    public void setControlModelType(Integer controlModelType) {
        this.controlModelType = controlModelType;
    }

    public String getControlField() {
        return controlField;
    }

    public void setControlField(String controlField) {
        this.controlField = controlField;
    }

    public String getDataMete() {
        return dataMete;
    }

    public void setDataMete(String dataMete) {
        this.dataMete = dataMete;
    }

    public String getModelTag() {
        return modelTag;
    }

    public void setModelTag(String modelTag) {
        this.modelTag = modelTag;
    }

    public Set<Long> getDeleteIds() {
        return deleteIds;
    }

    public void setDeleteIds(Set<Long> deleteIds) {
        this.deleteIds = deleteIds;
    }

    public Set<String> getNumbers() {
        return numbers;
    }

    public void setNumbers(Set<String> numbers) {
        this.numbers = numbers;
    }

    public QFilter getAddValidateQFilter() {
        return addValidateQFilter;
    }

    public void setAddValidateQFilter(QFilter addValidateQFilter) {
        this.addValidateQFilter = addValidateQFilter;
    }

    public Boolean getAddAndUpdate() {
        return addAndUpdate;
    }

    public void setAddAndUpdate(Boolean addAndUpdate) {
        this.addAndUpdate = addAndUpdate;
    }

    public QFilter getCustomQFilter() {
        return customQFilter;
    }

    public void setCustomQFilter(QFilter customQFilter) {
        this.customQFilter = customQFilter;
    }

    public String getControlDimensionNumber() {
        return controlDimensionNumber;
    }

    public void setControlDimensionNumber(String controlDimensionNumber) {
        this.controlDimensionNumber = controlDimensionNumber;
    }
}
