/*
 * Stores one result record as a list of values in the column order of a shared
 * MDResultSetMetaData. Dimension values are pooled through the shared map so that equal members
 * reuse one MemberMeta, while measures are stored as given. Reads unwrap MemberMeta and find
 * positions by column name.
 */
package kd.epm.eb.ebBusiness.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.epm.eb.ebBusiness.sql.MDResultSet.MemberMeta;
import kd.epm.eb.ebBusiness.sql.util.TypeConversionUtils;

public class Row {
	private List<Object> values;
	private MDResultSetMetaData metaData;
	private Map<MDResultSet.MemberMeta, MDResultSet.MemberMeta> memberMetaDic;

	public Row(MDResultSetMetaData metaData, Map<MemberMeta, MemberMeta> memberMetaDic) {
		this.values = new ArrayList<Object>();
		this.metaData = new MDResultSetMetaData();
		this.metaData = metaData;
		this.memberMetaDic = memberMetaDic;
	}

	public boolean addColumnValue(Object val) {
		return values.add(packMemberMeta(val));
	}

	public void replaceColumnValue(int index, Object val) {
		values.set(index, packMemberMeta(val));
	}

	private MemberMeta packMemberMeta(Object val) {
		MemberMeta key = new MemberMeta(val);
		// computeIfAbsent returns the MemberMeta already pooled for this text, so the first object
		// stored for a given text is what getValue returns later, even for rows added afterwards.
		return memberMetaDic.computeIfAbsent(key, v -> key);
	}
	
	public boolean addMeasureValue(Object val) {
		return values.add(val);
	}

	/**
	 * Unlike replaceColumnValue, the value is stored unwrapped, so it is meant for the measure
	 * position.
	 */
	public void replaceMeasureValue(int index, Object val) {
		values.set(index, val);
	}

	public Object getValue(int index) {
		Object v = values.get(index);
		return v instanceof MemberMeta ? MemberMeta.class.cast(v).get() : v;
	}

	public String getString(String colName) {
		// An unknown column name resolves to -1, which List.get rejects with an
		// IndexOutOfBoundsException.
		Object obj = getValue(metaData.getColIndex(colName));
		return TypeConversionUtils.objToString(obj);
	}

	public Date getDate(String colName) {
		Object obj = getValue(metaData.getColIndex(colName));
		return TypeConversionUtils.objToDate(obj);
	}

	public BigDecimal getBigDecimal(String colName) {
		Object obj = getValue(metaData.getColIndex(colName));
		return TypeConversionUtils.objToBigDecimal(obj);
	}

	public int getInt(String colName) {
		Object obj = getValue(metaData.getColIndex(colName));
		return TypeConversionUtils.objToInt(obj);
	}

	public Object getOriginalValue(String colName) {
		return getValue(metaData.getColIndex(colName));
	}

	public int getColIndex(String colName) {
		return metaData.getColIndex(colName);
	}

	@Override
	public String toString() {
		return Arrays.toString(this.values.toArray());
	}

}
