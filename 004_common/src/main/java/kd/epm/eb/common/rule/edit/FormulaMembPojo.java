/*
 * Describes one member of a custom dimension string: dimension name and number, member id, number,
 * name and whether it is a variable. Instances are held in FormulaPojo's list of non-main members.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/**
 * 自定义维度串成员Pojo
 *
 */
public class FormulaMembPojo implements Serializable {
	/**
	 * A fixed serialVersionUID keeps previously serialized forms readable as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 7177719536692774147L;
	//维度名称
	private String dimensionNameString;
	//维度
	private String dimNumber;
	//成员id
	private String memberIdString;
	//是否变量
	private boolean isVariable;
	//编码
	private String numberString;
	//名称
	private String nameString;

	public String getDimensionNameString() {
		return dimensionNameString;
	}
	public void setDimensionNameString(String dimensionNameString) {
		this.dimensionNameString = dimensionNameString;
	}
	public String getDimNumber() {
		return dimNumber;
	}
	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}
	public String getMemberIdString() {
		return memberIdString;
	}
	public void setMemberIdString(String memberIdString) {
		this.memberIdString = memberIdString;
	}
	/**
	 * The primitive flag defaults to false. The isVariable/setVariable pair follows bean naming
	 * for a boolean property.
	 */
	public boolean isVariable() {
		return isVariable;
	}
	public void setVariable(boolean isVariable) {
		this.isVariable = isVariable;
	}
	public String getNumberString() {
		return numberString;
	}
	public void setNumberString(String numberString) {
		this.numberString = numberString;
	}
	public String getNameString() {
		return nameString;
	}
	public void setNameString(String nameString) {
		this.nameString = nameString;
	}


}
