/*
 * Holds one data integration scheme as plain fields, filled from a loaded record by the static
 * factory at the end. Referenced records such as the model, dataset, integration objects and
 * target system are kept only as their Long ids. The metric type stays the raw code string of
 * DataIntegrationMetricType rather than the enum. Setters take any value without checks.
 */
package kd.epm.eb.business.dataintegration.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A data integration scheme (eb_integration): the model and dataset it writes to, its temporary
 * table, the integration objects and system it uses, and how metrics come from the source.
 */
public class DataIntegration {

    /**
     * Id of the scheme record itself; the other Long fields hold ids of records it refers to.
     */
    private Long id;

    private String number;

    private String name;

    /**
     * 是否启用
     */
    private boolean status;

    /**
     * 体系
     */
    private Long modelid;

    /**
     * 数据集
     */
    private Long datasetid;

    /**
     * 临时表
     */
    private String tableName;

    /**
     * 源集成对象
     */
    private Long sourceobjId;

    /**
     * 目标集成对象
     */
    private Long targetobjId;

    /**
     * 目标集成系统
     */
    private Long targetsysId;

    /**
     * 源指标类型，见DataIntegrationMetricType
     */
    private String srcmetrictype;

    /**
     * 单指标时的取值字段
     */
    private String srcsinglemetric;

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

    /**
     * Returns the primitive, so an unset status reads as false.
     */
    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    public Long getDatasetid() {
        return datasetid;
    }

    public void setDatasetid(Long datasetid) {
        this.datasetid = datasetid;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Long getSourceobjId() {
        return sourceobjId;
    }

    public void setSourceobjId(Long sourceobjId) {
        this.sourceobjId = sourceobjId;
    }

    public Long getTargetobjId() {
        return targetobjId;
    }

    public void setTargetobjId(Long targetobjId) {
        this.targetobjId = targetobjId;
    }

    public Long getTargetsysId() {
        return targetsysId;
    }

    public void setTargetsysId(Long targetsysId) {
        this.targetsysId = targetsysId;
    }

    public String getSrcmetrictype() {
        return srcmetrictype;
    }

    public void setSrcmetrictype(String srcmetrictype) {
        this.srcmetrictype = srcmetrictype;
    }

    public String getSrcsinglemetric() {
        return srcsinglemetric;
    }

    public void setSrcsinglemetric(String srcsinglemetric) {
        this.srcsinglemetric = srcsinglemetric;
    }

    /**
     * Reads a scheme from its record; reference fields give their ids.
     */
    public static DataIntegration of(DynamicObject diDy) {
        // Each call builds a new object; nothing is cached between schemes.
        DataIntegration di = new DataIntegration();
        // The keys below are plain strings that must match the record's property names, so a wrong
        // key shows only at run time.
        di.setId(diDy.getLong("id"));
        di.setNumber(diDy.getString("number"));
        di.setName(diDy.getString("name"));
        di.setStatus(diDy.getBoolean("status"));
        // modelid is itself the reference property, so its .id subpath yields the referenced
        // model's id; datasetid, sourceobj, targetobj and targetsys are read the same way.
        di.setModelid(diDy.getLong("modelid.id"));
        di.setDatasetid(diDy.getLong("datasetid.id"));
        // The record's property is tablename, in lower case.
        di.setTableName(diDy.getString("tablename"));
        di.setSourceobjId(diDy.getLong("sourceobj.id"));
        di.setTargetobjId(diDy.getLong("targetobj.id"));
        di.setTargetsysId(diDy.getLong("targetsys.id"));
        // Kept as the code itself, for example "2" for SINGLE; compare it with
        // DataIntegrationMetricType.getCode() to tell the type.
        di.setSrcmetrictype(diDy.getString("srcmetrictype"));
        di.setSrcsinglemetric(diDy.getString("srcsinglemetric"));
        return di;
    }
}
