/*
 * Serializable bean describing a template by id, number and name, together with the id of its
 * dataset. No serialVersionUID is declared, so the JVM computes one from the class shape. Any
 * change to its fields or methods therefore makes earlier serialized forms fail to deserialize.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

public class TemplatePojo implements Serializable {


	/**
	 * 模板id
	 */
	private Long templateIdLong;

	/**
	 * 模板编号
	 */
	private String templateNumberString;

	/**
	 * 模板名称
	 */
	private String templateNameString;

	/**
	 * 数据集id
	 */
	private Long datasetIdLong;



	public Long getTemplateIdLong() {
		return templateIdLong;
	}

	public void setTemplateIdLong(Long templateIdLong) {
		this.templateIdLong = templateIdLong;
	}

	public String getTemplateNumberString() {
		return templateNumberString;
	}

	public void setTemplateNumberString(String templateNumberString) {
		this.templateNumberString = templateNumberString;
	}

	public String getTemplateNameString() {
		return templateNameString;
	}

	public void setTemplateNameString(String templateNameString) {
		this.templateNameString = templateNameString;
	}

	/**
	 * datasetIdLong is a boxed Long that is null until set.
	 */
	public Long getDatasetIdLong() {
		return datasetIdLong;
	}

	public void setDatasetIdLong(Long datasetIdLong) {
		this.datasetIdLong = datasetIdLong;
	}
}
