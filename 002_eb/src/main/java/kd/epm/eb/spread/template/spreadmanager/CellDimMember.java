/*
 * Serializable, cloneable record of one dimension member as used in a spreadsheet cell: the member
 * number, whether it is a leaf, an optional partition string, and flags marking it as a metric or
 * a property. The constructors set only the number, leaf flag and partition; isMetric and
 * isProperty always start false and change only through their setters. FloatCellDimMember and
 * MetricCellDimMember extend it, and clone copies their extra fields too.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;

public class CellDimMember implements Serializable,Cloneable
{

	private static final long	serialVersionUID	= 165223427986301564L;

	private boolean					isleaf;

	private String						dimMemberNumber;

	private String						partition;

	private boolean isMetric = false;

	private boolean isProperty = false;

	/**
	 * Leaves isleaf false and partition null.
	 */
	public CellDimMember(String dimMemberNumber)
	{
		this.dimMemberNumber=dimMemberNumber;
	}

	public CellDimMember() {
	}

	public CellDimMember(boolean isleaf, String dimMemberNumber)
	{
		this.isleaf = isleaf;
		this.dimMemberNumber = dimMemberNumber;
	}
	
	public CellDimMember( boolean isleaf, String dimMemberNumber, String partition)
	{
		this.isleaf = isleaf;
		this.dimMemberNumber = dimMemberNumber;
		this.partition = partition;
	}

	public boolean isIsleaf()
	{
		return isleaf;
	}

	public void setIsleaf(boolean isleaf)
	{
		this.isleaf = isleaf;
	}

	public String getDimMemberNumber()
	{
		return dimMemberNumber;
	}

	public void setDimMemberNumber(String dimMemberNumber)
	{
		this.dimMemberNumber = dimMemberNumber;
	}

	public String getPartition()
	{
		return partition;
	}

	public void setPartition(String partition)
	{
		this.partition = partition;
	}

	public boolean isMetric() {
		return isMetric;
	}

	public void setMetric(boolean metric) {
		isMetric = metric;
	}
	
	public boolean isProperty() {
		return isProperty;
	}

	public void setProperty(boolean property) {
		isProperty = property;
	}

	
	/**
	 * Because the class implements Cloneable, Object.clone returns a shallow field-by-field copy
	 * of the runtime type that shares the same String references; the catch branch would return
	 * this very instance instead of a copy.
	 */
	@Override
	public Object clone() {
		Object object = null;
		try {
			object = super.clone();
		} catch (CloneNotSupportedException cnse) {
			object = this;
		}
		return object;
	}
}
