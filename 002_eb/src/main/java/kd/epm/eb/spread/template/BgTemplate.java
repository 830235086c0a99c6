/*
 * Holds the base record of a form template as a serializable bean that implements `IBaseEntry`. It
 * stores the id, name and number, the catalog, model and dataset ids, and the whole template
 * configuration as one JSON string in `data`. Several flags are kept as strings. The numeric ids
 * start at 0L rather than null, while `bizModel` starts null. `getStatus` fills in a default
 * status on first read, so a getter call can change the object's state.
 */
package kd.epm.eb.spread.template;

import java.util.List;

import kd.epm.eb.common.enums.TemplateStatus;

/**
 * 表单模版实体类
 */
public class BgTemplate implements IBaseEntry {

	/**
	 * A fixed version id keeps older serialized instances readable. Changing it makes Java
	 * serialization reject those instances.
	 */
	private static final long serialVersionUID = -4874224819715764389L;
	private Long id = 0L;
	
	private String name;
	private String number;
	private Long catalog = 0L;
	private Long modelID = 0L;
	private Long datasetID = 0L;

	/**
	 * 模板配置信息，此配置信息为模板数据整体JSON信息
	 */
	private String data;

	/**
	 * Defaults to the string "0", not null.
	 */
	private String dataunit = "0";
	/**
	 * Left at the int default of 0 until `setTemplatetype` is called.
	 */
	private int templatetype;
	
	/**
	 * Defaults to 1. The getter returns it boxed as an Integer, while the setter takes a primitive
	 * int.
	 */
	private int dimMemDefaultDisplayType = 1;
	
	private String varbaseforeb;
	private String spreadType;
	private String taskDimMap;
	private String sysDimMap;
	private String status;
	private Long bizModel;
	private String isDimRelation;
	private String isReadOnly;
	
	private List<Long> dimRelations;
	private String floatcalculate;

	public String getFloatcalculate() {
		return floatcalculate;
	}

	public void setFloatcalculate(String floatcalculate) {
		this.floatcalculate = floatcalculate;
	}
	public String getSpreadType() {
		return spreadType;
	}

	public void setSpreadType(String spreadType) {
		this.spreadType = spreadType;
	}

	/**
	 * The accessor names use `VarBase`, while the field is named `varbaseforeb`.
	 */
	public void setVarBase(String varbase) {
		this.varbaseforeb = varbase;
	}

	public String getVarBase() {
		return varbaseforeb;
	}

	public String getTaskDimMap() {
		return taskDimMap;
	}

	public void setTaskDimMap(String taskDimMap) {
		this.taskDimMap = taskDimMap;
	}
	
	public String getSysDimMap() {
		return sysDimMap;
	}

	public void setSysDimMap(String sysDimMap) {
		this.sysDimMap = sysDimMap;
	}


	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Long getCatalog() {
		return catalog;
	}

	public void setCatalog(Long catalog) {
		this.catalog = catalog;
	}

	public Long getModelID() {
		return modelID;
	}

	public void setModelID(Long modelID) {
		this.modelID = modelID;
	}

	public Long getDatasetID() {
		return datasetID;
	}

	public void setDatasetID(Long datasetID) {
		this.datasetID = datasetID;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getNumber() {
		return number;
	}

	@Override
	public void setNumber(String number) {
		this.number = number;
	}


	public String getDataunit() {
		return dataunit;
	}

	public void setDataunit(String dataunit) {
		this.dataunit = dataunit;
	}

	public int getTemplatetype() {

		return templatetype;
	}

	public void setTemplatetype(int templatetype) {
		this.templatetype = templatetype;
	}

	public String getStatus() {
		// A null status is replaced by `TemplateStatus.INTERIM`'s value and stored. After that,
		// later reads see the stored value. A `setStatus(null)` call is likewise undone on the
		// next read.
		if(status==null){
			status= TemplateStatus.INTERIM.getValue();
		}
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Long getBizModel() {
		return bizModel;
	}

	public void setBizModel(Long bizModel) {
		this.bizModel = bizModel;
	}

	public String getIsDimRelation() {
		return isDimRelation;
	}

	public void setIsDimRelation(String isDimRelation) {
		this.isDimRelation = isDimRelation;
	}


	public Integer getDimMemDefaultDisplayType() {
		return dimMemDefaultDisplayType;
	}

	public void setDimMemDefaultDisplayType(int dimMemDefaultDisplayType) {
		this.dimMemDefaultDisplayType = dimMemDefaultDisplayType;
	}

	public List<Long> getDimRelations() {
		return dimRelations;
	}

	public void setDimRelations(List<Long> dimRelations) {
		this.dimRelations = dimRelations;
	}

	public String getIsReadOnly() {
		return isReadOnly;
	}

	public void setIsReadOnly(String isReadOnly) {
		this.isReadOnly = isReadOnly;
	}
}
