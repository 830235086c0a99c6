/*
 * Holds a data selection: a model id, a dataset id, dimension fields split into hidden, row and
 * column lists, and a fastjson JSONObject of dimension views. It is a plain bean whose setters
 * keep the passed objects as given.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class DataModel {

	/**
	 * Boxed Long ids, so an unset model or dataset stays null, and unboxing it to long would
	 * throw.
	 */
	private Long model ;

	private Long dataset ;

	private List<DimensionDto> hideFields;

	private List<DimensionDto> rowFields;

	private List<DimensionDto> colFields;

	private JSONObject dimensionViews ;

	public Long getModel() {
		return model;
	}

	public void setModel(Long model) {
		this.model = model;
	}

	public Long getDataset() {
		return dataset;
	}

	public void setDataset(Long dataset) {
		this.dataset = dataset;
	}

	public List<DimensionDto> getHideFields() {
		return hideFields;
	}

	public void setHideFields(List<DimensionDto> hideFields) {
		this.hideFields = hideFields;
	}

	public List<DimensionDto> getRowFields() {
		return rowFields;
	}

	public void setRowFields(List<DimensionDto> rowFields) {
		this.rowFields = rowFields;
	}

	public List<DimensionDto> getColFields() {
		return colFields;
	}

	public void setColFields(List<DimensionDto> colFields) {
		this.colFields = colFields;
	}

	public JSONObject getDimensionViews() {
		return dimensionViews;
	}

	public void setDimensionViews(JSONObject dimensionViews) {
		this.dimensionViews = dimensionViews;
	}
}
