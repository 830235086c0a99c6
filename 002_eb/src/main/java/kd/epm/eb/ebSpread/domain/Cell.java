/*
 * Models one spreadsheet cell whose identity is its row and column and which carries a value, an
 * optional formula, span info and the dimension members that address it. The value lives in a
 * CellData holding a Variant: setValue converts the input, compares it with the stored Variant and
 * records a change flag that stays set until setChangeVal resets it. Dimension members are kept in
 * the UserObject, which also holds arbitrary keyed values and feeds the display and save formats.
 * The transient fields carry layout information used while building dynamic views and are left out
 * of Java serialization.
 */
package kd.epm.eb.ebSpread.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.enums.DataTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.ebBusiness.sql.util.TypeConversionUtils;
import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.domain.view.CellDeserializer;
import kd.epm.eb.ebSpread.domain.view.CellSerializer;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.model.CellData;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.SpanInfo;
import kd.epm.eb.ebSpread.model.UserObject;

/**
 * 单元格 坐标(row,col)
 */
@JsonSerialize(using = CellSerializer.class)
@JsonDeserialize(using = CellDeserializer.class)
public class Cell extends Domain {

	private static final long serialVersionUID = 1L;

	/**
	 * 单元格值,一定不要暴露出去
	 */
	private CellData cellData;
	private String formula;
	private SpanInfo spanInfo;
	private UserObject userObject = new UserObject(0);
	private boolean isChangeVal = false;
	protected boolean isMdDataDomain = false;

	@JsonIgnore
	private transient int row = -1;
	@JsonIgnore
	private transient int col = -1;

	@JsonIgnore
	// 参考 DataTypeEnum
	private transient DataTypeEnum cellDataType;
	@JsonIgnore
	private transient PositionInfo positionInfo;
	@JsonIgnore
	private transient BasePointInfo basePointInfo;
	@JsonIgnore
	private transient BasePointInnerLineInfo[] innerInfoFromFolatSetting;
	@JsonIgnore
	private transient boolean isOnRowOrColSetting = true;
	@JsonIgnore
	private transient Object newValue;
	@JsonIgnore
	private transient int _cachedHashCode = -1;
	@JsonIgnore
	private transient Map<String, String> _cacheMemberFromUserObjectDimNumbers;

	public Cell() {
		cellData = new CellData();
	}

	protected CellData getCellData() {
		return cellData;
	}
	
	public void setRowAndCol(int row, int col) {
		this.row = row;
		this.col = col;
	}
	
	@Deprecated
	public void setRow(int row) {
		this.row = row;
	}
	@Deprecated
	public void setCol(int col) {
		this.col = col;
	}

	@Override
	public int hashCode() {
		if (this.row > Short.MAX_VALUE && this.col > Short.MAX_VALUE) {
			throw new KDBizException(ResManager.loadResFormat("单元格的行，列组合数量超过了：%1", "Cell_0", "epm-eb-spread", Integer.MAX_VALUE));
		}
		// Row sits in the high 16 bits and col in the low bits, e.g. row 2, col 3 gives 131072 ^ 3
		// = 131075, matching equals, which compares only the coordinates.
		this._cachedHashCode = this.row << 16 ^ this.col;
		return _cachedHashCode;
	}

	@Override
	public boolean equals(Object obj) {
		// Two cells at the same position are equal whatever their values, so hash collections keep
		// one cell per coordinate.
		return (obj instanceof Cell && ((Cell) obj).row == row && ((Cell) obj).col == col);
	}

	public boolean setValue(Object val) {
		Variant temp = convert2Variant(val);

		Variant oldCellData = cellData.getData();//不需要计算，所以这里不直接取值
		// A null Variant, a null value or an empty value all count as "no previous value".
		boolean oldValIsNull = oldCellData == null || oldCellData.isNull() || oldCellData.isEmpty();

		//上个值是null和empty，单元格数据里是有值的。
		if (oldValIsNull && val != null && StringUtils.isNotEmpty(val.toString())) {
			isChangeVal = true;
			cellData.setData(temp);
		} else if (!oldValIsNull) {
			// A filled cell is overwritten when the new value is null, has a different Variant
			// type, or compares unequal; an equal value of the same type leaves the cell and flag
			// untouched.
			if ((val == null) || (cellData.getData().getVt() != temp.getVt() || temp.compareTo(oldCellData) != 0)) {
				isChangeVal = true;
				cellData.setData(temp);
			}
		}
		// Returns the accumulated flag, which can already be true from an earlier call, not just
		// whether this call changed the value.
		return isChangeVal;
	}

	public Map<String, String> getMemberFromUserObjectDimNumbers() {
		if (_cacheMemberFromUserObjectDimNumbers == null) {
			_cacheMemberFromUserObjectDimNumbers = new HashMap<String, String>();
			if (this.userObject.getMemberFromUserObject() != null) {
				// Members whose dimension is null are skipped; two members of the same dimension
				// number leave the later member's number in the map.
				for (IDimMember member : this.userObject.getMemberFromUserObject()) {
					if (member.getDimension() != null) {
						_cacheMemberFromUserObjectDimNumbers.put(member.getDimension().getNumber(),
								member.getNumber());
					}
				}
			}
		}
		return _cacheMemberFromUserObjectDimNumbers;
	}

	private Variant convert2Variant(Object val) {
		if (val instanceof BigDecimal) {
			return new Variant((BigDecimal) val);
		} else if (val instanceof Long) {
			// Other Number types go through toString, so a Double 0.1 becomes BigDecimal "0.1"
			// rather than its binary expansion.
			return new Variant(new BigDecimal(((Long) val).longValue()));
		} else if (val instanceof Number) {
			return new Variant(new BigDecimal(val.toString()));
		} else if (val instanceof Variant && Variant.encryptVariant.equals(val)) {
			return (Variant) val;
		} else {
			return new Variant(val);
		}
	}

	public Object getValue() {
		return cellData.getData().getValue();
	}

	public Variant getVariant() {
		return cellData.getData();
	}

	public boolean isChangeVal() {
		return isChangeVal;
	}

	public void setChangeVal(boolean isChange) {
		this.isChangeVal = isChange;
	}

	public void setCellData(CellData cellData) {
		this.cellData = cellData;
	}
	public Object getUserObject(String key) {
		return userObject.getUserObject(key);
	}
	public UserObject getUserObject() {
		return userObject;
	}
	public void setUserObject(String key, Object val) {
		userObject.setUserObject(key, val);
	}
	public void removeUserObject(String key) {
		userObject.remove(key);
	}

	public void clearAllUserObject() {
		userObject.clearAllUserObject();
	}

	public <T> T getUserObject(String key, T defaultValue) {
		Object v = getUserObject(key);
		// The cast is unchecked, so a stored value of another type fails at the caller's
		// assignment rather than here.
		return v == null ? defaultValue : (T) v;
	}

	public void addDim2UserObject(IDimMember member) {
		userObject.addDim2UserObject(member);
	}

	public void addDims2UserObject(List<IDimMember> members) {
		for (IDimMember m : members) {
			addDim2UserObject(m);
		}
	}
	
	public List<IDimMember> getMemberFromUserObject() {
		return userObject.getMemberFromUserObject();
	}
	
	public void copyDimMember2UserObject(Cell other) {
		this.userObject.copyDimMember2UserObject(other);
	}

	public SpanInfo getSpanInfo() {
		return spanInfo;
	}

	public void setSpanInfo(SpanInfo spanInfo) {
		this.spanInfo = spanInfo;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public boolean hasFormula() {
		return StringUtils.isNotEmpty(this.formula);
	}

	public boolean isMdDataDomain() {
		return isMdDataDomain;
	}

	public void setMdDataDomain(boolean isMdDataDomain) {
		this.isMdDataDomain = isMdDataDomain;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}
	
	public String getExcelAxis() {
		// ExcelUtils.xy2Pos takes the column first, then the row.
		return ExcelUtils.xy2Pos(col, row);
	}

	public String displayDimMsg() {
		return formatDimMsg(getMemberFromUserObject());
	}

	public static String formatDimMsg(List<IDimMember> members) {
		StringBuilder sb = new StringBuilder();
		if (members != null && !members.isEmpty()) {
			sb.append('[');
			for (IDimMember mem : members) {
				// Builds "[Dim!Name|Number;...]", e.g. Entity!Head|E01 and Account!Sales|A01 give
				// "[Entity!Head|E01;Account!Sales|A01]"; the trailing ';' is removed and null or
				// empty input yields "".
				sb.append(mem.getDimension().getName()).append('!').append(mem.getName()).append('|')
						.append(mem.getNumber()).append(';');
			}
			sb.deleteCharAt(sb.length() - 1);
			sb.append(']');
		}
		return sb.toString();
	}

	/**
	 * Pattern picks the layout without brackets: with one member, 1 is name, 2 is number|name, 3
	 * is number, anything else Dim!name|number; with several members, 1 is Dim!name, 2 is
	 * Dim!number|name, 3 is Dim!number and 0 or others Dim!name|number, joined by ';'.
	 */
	public String displayDimMsg(int pattern) {
		List<IDimMember> members = getMemberFromUserObject();
		StringBuilder sb = new StringBuilder();

		//如果只有一个维度成员，直接显示成员名称
		if (members != null && !members.isEmpty()) {
			if (members.size()==1){
				IDimMember member = members.get(0);
				switch (pattern){
					case 1: sb.append(member.getName());
						break;
					case 2: sb.append(member.getNumber()).append('|').append(member.getName());
						break;
					case 3: sb.append(member.getNumber());
						break;
					default: sb.append(member.getDimension().getName()).append('!').append(member.getName())
							.append('|').append(member.getNumber());
						break;
				}
			}else{
				switch (pattern) {
					case 0:
					default:
						for (IDimMember mem : members) {
							sb.append(mem.getDimension().getName()).append('!').append(mem.getName()).append('|')
									.append(mem.getNumber()).append(';');
						}
						sb.deleteCharAt(sb.length() - 1);
						break;
					case 1:
						for (IDimMember mem : members) {
							sb.append(mem.getDimension().getName()).append('!').append(mem.getName()).append(';');
						}
						sb.deleteCharAt(sb.length() - 1);
						break;
					case 2:
						for (IDimMember mem : members) {
							sb.append(mem.getDimension().getName()).append('!').append(mem.getNumber()).append('|')
									.append(mem.getName()).append(';');
						}
						sb.deleteCharAt(sb.length() - 1);
						break;
					//格式[dim!number]
					case 3:
						for (IDimMember mem : members) {
							sb.append(mem.getDimension().getName()).append('!').append(mem.getNumber()).append(';');
						}
						sb.deleteCharAt(sb.length() - 1);
						break;
				}
			}
			// Side effect: any non-empty member list marks the cell with the "floatmember" user
			// object.
			setUserObject("floatmember", Boolean.TRUE);
		}
		return sb.toString();
	}

	public void clearMembersOfUserObject() {
		// The member list is only emptied when the "KEY_DIM_FLAG" key is present, but the
		// dimension-number cache is reset in every case.
		if (userObject.containsKey("KEY_DIM_FLAG")) {
			getMemberFromUserObject().clear();
		}
		_cacheMemberFromUserObjectDimNumbers = null;
	}

	public String[] toSaveFormat() {
		// Member numbers in their stored order; a cell without members yields an empty array.
		List<String> arrs = new ArrayList<String>();
		if (getMemberFromUserObject() != null) {
			for (IDimMember m : getMemberFromUserObject()) {
				arrs.add(m.getNumber());
			}
		}
		return arrs.toArray(new String[0]);
	}

	public String valueToString() {
		Variant val = cellData.getData();
		if (val == null) {
			return "";
		} else if (val.isNumber()) {
			return val.toString();
		} else if (val.isDate()) {
			// Date Variants are converted through TypeConversionUtils.objToDate before toString;
			// numbers and other types use the Variant's own toString.
			return TypeConversionUtils.objToDate(val).toString();
		}
		return val.toString();
	}

	public String toJSon() {
		return cellData.toJSon();
	}

	@JsonIgnore
	public void overrideCellDataWithNewData() {
		// Goes through setValue so the same change detection applies; newValue itself is kept.
		this.setValue(this.newValue);
	}
	@JsonIgnore
	public Object getNewValue() {
		return newValue;
	}
	@JsonIgnore
	public void setNewValue(Object newValue) {
		this.newValue = newValue;
	}
	@JsonIgnore
	public DataTypeEnum getCellDataType() {
		return cellDataType;
	}
	@JsonIgnore
	public void setCellDataType(DataTypeEnum cellDataType) {
		this.cellDataType = cellDataType;
	}
	@JsonIgnore
	public PositionInfo getPositionInfo() {
		return positionInfo;
	}
	@JsonIgnore
	public void setPositionInfo(PositionInfo positionInfo) {
		this.positionInfo = positionInfo;
	}
	@JsonIgnore
	public BasePointInnerLineInfo[] getInnerInfoFromFolatSetting() {
		return innerInfoFromFolatSetting;
	}
	@JsonIgnore
	public void setInnerInfoFromFolatSetting(BasePointInnerLineInfo[] innerInfoFromFolatSetting) {
		this.innerInfoFromFolatSetting = innerInfoFromFolatSetting;
		// The flag becomes true only for a non-null, non-empty array; before any call it keeps its
		// initial value true.
		this.isOnRowOrColSetting = (innerInfoFromFolatSetting != null && innerInfoFromFolatSetting.length != 0);
	}
	@JsonIgnore
	public boolean isOnRowOrColSetting() {
		return isOnRowOrColSetting;
	}
	@JsonIgnore
	public BasePointInfo getBasePointInfo() {
		return basePointInfo;
	}
	@JsonIgnore
	public void setBasePointInfo(BasePointInfo basePointInfo) {
		this.basePointInfo = basePointInfo;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper("")
				.add("value", cellData.getData())
				.add("formula", this.formula)
				.add("isChangeVal", this.isChangeVal)
				.add("isMDData", this.isMdDataDomain)
				.add("userObject", this.userObject)
				.toString();
	}
}
