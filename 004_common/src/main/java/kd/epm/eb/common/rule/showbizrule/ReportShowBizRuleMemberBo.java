/*
 * Represents one member of a report formula, together with the raw values gathered for it and the
 * rule that folds them into one value. Callers add raw strings through addValue or replace the
 * whole list with setValues, then read getValue, which folds the list by aggType and dataType and
 * keeps the result in value. Because that result is cached, values added after the first non-null
 * read are ignored until setValue(null) clears it.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.RealDataType;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * 报表取数公式-单体业务对象
 */
public class ReportShowBizRuleMemberBo implements Serializable {

	private static final long serialVersionUID = 1571068451058750883L;

	private boolean left;

	private Long dataSetId;

	private String[] dimensionNums;

	/**
	 * 传入到movement为维度编码:维度值编码
	 */
	private String memberKey;

	/**
	 * 变动维：维度值编码不能像左公式单体,需要明确给出
	 */
	private Map<String,String> dimNumberToMemberNumber;

	/**
	 * Starts true, while left starts false; only setCanTraceBack changes it.
	 */
	private boolean canTraceBack = true;


	/**
	 * Under AVGINCLUDEEMPTY the product of the set sizes becomes the divisor, so this map must be
	 * set for that case.
	 */
	private Map<String, Set<String>> dimToMemMap;

	private Object originValueObject;

	private String name;

	private Object value;

	/**
	 * getValue treats null as SUM.
	 */
	private AggType aggType;

	/**
	 * Only RealDataType.BigDecimal aggregates; any other value, including null, makes getValue
	 * return the first raw value.
	 */
	private RealDataType dataType;

	public boolean isLeft() {
		return left;
	}

	public void setLeft(boolean left) {
		this.left = left;
	}
	public Long getDataSetId() {
		return dataSetId;
	}
	public void setDataSetId(Long dataSetId) {
		this.dataSetId = dataSetId;
	}
	public String getMemberKey() {
		return memberKey;
	}
	public void setMemberKey(String memberKey) {
		this.memberKey = memberKey;
	}

	public Map<String,String> getDimNumberToMemberNumber() {
		return dimNumberToMemberNumber;
	}

	public void setDimNumberToMemberNumber(Map<String,String> dimNumberToMemberNumber) {
		this.dimNumberToMemberNumber = dimNumberToMemberNumber;
	}

	public boolean isCanTraceBack() {
		return canTraceBack;
	}

	public void setCanTraceBack(boolean canTraceBack) {
		this.canTraceBack = canTraceBack;
	}
	public Map<String, Set<String>> getDimToMemMap() {
		return dimToMemMap;
	}
	public void setDimToMemMap(Map<String, Set<String>> dimToMemMap) {
		this.dimToMemMap = dimToMemMap;
	}
	/**
	 * getValues returns this same list, and getValue reads it without ever clearing it.
	 */
	private List<Object> values =  new LinkedList<>();

	// Aggregates the collected values by aggType on first access and caches the result
	public Object getValue() {
		// An empty list yields null even after setValue, so setValue alone has no visible effect.
		if(values.isEmpty()){
			return null;
		}
		if(value ==null){
			if(RealDataType.BigDecimal == dataType) {
				BigDecimal newValue = null;
				if(aggType == null || AggType.SUM == aggType){
					for(Object listValue :values){
						if(newValue == null) {
							newValue = Convert.toBigDecimal(listValue);
						} else {
							newValue = newValue.add(Convert.toBigDecimal(listValue));
						}
					}
				} else if(AggType.AVG == aggType){
					for(Object listValue :values){
						if(newValue == null) {
							newValue = Convert.toBigDecimal(listValue);
						} else {
							newValue = newValue.add(Convert.toBigDecimal(listValue));
						}
					}
					if(newValue != null){
						// Raising the scale to ten fixes the scale of the result, because divide
						// with a rounding mode keeps the dividend's scale: a sum of 3 over two
						// values gives 1.5000000000, rounded half up.
						newValue = newValue.setScale(10);
						newValue = newValue.divide(BigDecimal.valueOf(values.size()), 4);
					}
				} else if(AggType.AVGINCLUDEEMPTY == aggType) {
					for(Object listValue :values){
						if(newValue == null) {
							newValue = Convert.toBigDecimal(listValue);
						} else {
							newValue = newValue.add(Convert.toBigDecimal(listValue));
						}
					}
					if(newValue != null){
						int count = 1;
						// The divisor counts every member combination, not the values found: two
						// members of one dimension and three of another give 6, so values 6 and 6
						// average to 2.0000000000. An empty map gives 1, and an empty set gives 0,
						// which makes divide throw.
						for (Map.Entry<String, Set<String>> entry : this.getDimToMemMap().entrySet()){
							count *= entry.getValue().size();
						}
						newValue = newValue.setScale(10);
						newValue = newValue.divide(BigDecimal.valueOf(count), 4);
					}
				} else if(AggType.MAX == aggType){
					for(Object listValue :values){
						if(newValue == null) {
							newValue = Convert.toBigDecimal(listValue);
						} else {
							BigDecimal second = Convert.toBigDecimal(listValue);
							// Only a strictly larger value replaces the current one, so among
							// equal values such as 1.0 and 1.00 the scale of the first is kept;
							// MIN below works the same way.
							if(second.compareTo(newValue) > 0) {
								newValue = second;
							}
						}
					}
				} else if(AggType.MIN == aggType){
					for(Object listValue :values){
						if(newValue == null) {
							newValue = Convert.toBigDecimal(listValue);
						} else {
							BigDecimal second = Convert.toBigDecimal(listValue);
							if(second.compareTo(newValue) < 0) {
								newValue = second;
							}
						}
					}
				}else if (AggType.NPV == aggType || AggType.IRR == aggType) {
					// Only the first value counts for these types.
					newValue = Convert.toBigDecimal(values.get(0));
				}
				// Any aggType not handled above leaves null here, so nothing is cached and the
				// work repeats on every call.
				value = newValue;
			} else {
				value = values.get(0);
			}
		}
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
	public void addValue(String value){
			values.add(value);
	}
	public List<Object> getValues() {
		return values;
	}
	public void setValues(List<Object> values) {
		this.values = values;
	}

	public Object getOriginValueObject() {
		return originValueObject;
	}

	public void setOriginValueObject(Object originValueObject) {
		this.originValueObject = originValueObject;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getDimensionNums() {
		return dimensionNums;
	}

	public void setDimensionNums(String[] dimensionNums) {
		this.dimensionNums = dimensionNums;
	}
	public void setAggType(AggType aggType) {
		this.aggType = aggType;
	}
	public AggType getAggType() {
		return aggType;
	}
	public void setDataType(RealDataType dataType) {
		this.dataType = dataType;
	}

	public RealDataType getDataType() {
		return dataType;
	}
}
