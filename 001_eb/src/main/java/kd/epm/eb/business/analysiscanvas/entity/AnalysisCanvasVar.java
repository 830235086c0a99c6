/*
 * Serializable data holder that links a canvas, one of its items and a dimension to a variable,
 * held both as a string and as JSON text; it only stores and returns values through getters and
 * setters, with no checks.
 */
package kd.epm.eb.business.analysiscanvas.entity;

import java.io.Serializable;

public class AnalysisCanvasVar implements Serializable {

	private static final long serialVersionUID = 5530055952665487680L;

	/**
	 * Wrapper types are used, so an id that is never set stays null rather than zero.
	 */
	private Long id;

	private Long canvasId;

	private Long itemId;

	private String dimension;

	private String variable;

	private String variableJson;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCanvasId() {
		return canvasId;
	}

	public void setCanvasId(Long canvasId) {
		this.canvasId = canvasId;
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getVariable() {
		return variable;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

	public String getVariableJson() {
		return variableJson;
	}

	public void setVariableJson(String variableJson) {
		this.variableJson = variableJson;
	}
}
