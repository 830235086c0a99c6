/*
 * Records where a block sits in a sheet, as an A1-style area range plus a start cell, and keeps
 * the values given at construction as the original position. It also carries float settings: base
 * points, circular infos, a floating dimension, a summary way, an org range and a display pattern.
 * A position counts as floating once it holds at least one base point. adjustRange moves the area
 * range, the start cell and every base point with one event through the inherited doAdjustRange.
 * The geometry checks split each range at ':' and treat element 0 of pos2XY as the X (column) axis
 * and element 1 as Y (row).
 */
package kd.epm.eb.ebSpread.domain.view.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.utils.ToStringHelper;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.event.IAdjustRange;
import kd.epm.eb.ebSpread.model.IDimension;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * 存在于sheet中的位置信息
 */
public class PositionInfo implements Serializable, IAdjustRange {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared sentinel whose range and start are the literal "NULL"; the range has no ':' so the
	 * geometry methods cannot parse it.
	 */
	public static final transient PositionInfo EMPTY = new PositionInfo("NULL", "NULL");

	/**开始位置（以动态基点最小坐标轴的左上角为准）*/
	private String startPosition;

	/**区域大小（字符串格式Range，如A1:B2）*/
	private String areaRange;
	
	/**
	 * Set from the constructor argument and never changed by adjustRange or the setters; if null,
	 * the getter fills it once from the current start position.
	 */
	private String originalStartPosition;

	/**
	 * Same rule as originalStartPosition but for the area range; equalsByOriginal compares these
	 * two values.
	 */
	private String originalAreaRange;

	/**是否从原有拆分而来*/
	private boolean isSplit = false;
	
	/**基点信息*/
	private List<BasePointInfo> basePoints = new ArrayList<>(3);
	
	/**
	 * Only grows through addCircularInfo; no setter replaces the list.
	 */
	private List<CircularInfo> circularInfos = new ArrayList<>();
	
	/**浮动维度（有实际业务属性，暂时只有单维度）*/
	private IDimension varDimension;
	
	/**汇总方式 */
	private FloatSummaryWay floatSummaryWay;
	
	/**成员码在冗余组织列上所在的位置*/
	private int orgMemColIndex;
	
	/**组织范围*/
	private FloatOrgRange floatOrgRange;
	
	/**成员显示样式*/
	private FloatMemDisplayPattern floatMemDisplayPattern;

	/**
	 * Stays null until setOffsetIndex is called.
	 */
	private List<Integer> offsetIndex;
	
	public PositionInfo(String startPosition, String areaRange) {
		this.startPosition = startPosition;
		this.areaRange = areaRange;
		this.originalAreaRange=areaRange;
		this.originalStartPosition=startPosition;
	}
	
	public FloatSummaryWay getFloatSummaryWay() {
		return floatSummaryWay;
	}
	
	/**
	 * A position with an empty basePoints list is a fixed block; isFloatPosition() is true after
	 * any base point is added.
	 */
	public boolean isFloatPosition() {
		return !this.basePoints.isEmpty();
	}

	public void setFloatSummaryWay(FloatSummaryWay floatSummaryWay) {
		this.floatSummaryWay = floatSummaryWay;
	}
	
	public int getOrgMemColIndex() {
		return orgMemColIndex;
	}

	public void setOrgMemColIndex(int orgMemColIndex) {
		this.orgMemColIndex = orgMemColIndex;
	}

	public FloatOrgRange getFloatOrgRange() {
		return floatOrgRange;
	}

	public void setFloatOrgRange(FloatOrgRange floatOrgRange) {
		this.floatOrgRange = floatOrgRange;
	}

	public FloatMemDisplayPattern getFloatMemDisplayPattern() {
		return floatMemDisplayPattern;
	}

	public void setFloatMemDisplayPattern(FloatMemDisplayPattern floatMemDisplayPattern) {
		this.floatMemDisplayPattern = floatMemDisplayPattern;
	}

	public String getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(String startPosition) {
		this.startPosition = startPosition;
	}

	public String getAreaRange() {
		return areaRange;
	}

	public void setAreaRange(String areaRange) {
		this.areaRange = areaRange;
	}

	public boolean isSplit() {
		return isSplit;
	}

	public void setSplit(boolean isSplit) {
		this.isSplit = isSplit;
	}

	public String getOriginalStartPosition() {
		// Lazily falls back to the current value and stores it, so later calls keep returning it
		// even after setStartPosition.
		if(originalStartPosition==null){
			originalStartPosition=startPosition;
		}
		return originalStartPosition;
	}

	public String getOriginalAreaRange() {
		if(originalAreaRange==null){
			originalAreaRange=areaRange;
		}
		return originalAreaRange;
	}

	/**
	 * True when the other range starts in a column past this range's last column and the two row
	 * spans overlap; e.g. this A1:B2 and other C2:D3, C is past B and rows share row 2, so the
	 * result is true.
	 */
	public boolean isRightAtCurrPosition(PositionInfo oth) {
		int[] currStartPos = ExcelUtils.pos2XY(this.getAreaRange().split(":")[0]);
		int[] currEndPos = ExcelUtils.pos2XY(this.getAreaRange().split(":")[1]);

		int[] othStartPos = ExcelUtils.pos2XY(oth.getAreaRange().split(":")[0]);
		int[] othEndPos = ExcelUtils.pos2XY(oth.getAreaRange().split(":")[1]);
		
		return othStartPos[0] > currEndPos[0] && Math.max(currStartPos[1], othStartPos[1])<=Math.min(currEndPos[1], othEndPos[1]);
	}
	
	/**
	 * Mirror of isRightAtCurrPosition: the other range must start on a row below this one's last
	 * row while the column spans overlap.
	 */
	public boolean isBottomAtCurrPosition(PositionInfo oth) {
		int[] currStartPos = ExcelUtils.pos2XY(this.getAreaRange().split(":")[0]);
		int[] currEndPos = ExcelUtils.pos2XY(this.getAreaRange().split(":")[1]);

		int[] othStartPos = ExcelUtils.pos2XY(oth.getAreaRange().split(":")[0]);
		int[] othEndPos = ExcelUtils.pos2XY(oth.getAreaRange().split(":")[1]);
		
		return othStartPos[1] > currEndPos[1] && Math.max(currStartPos[0], othStartPos[0])<=Math.min(currEndPos[0], othEndPos[0]);
	}
	
	/**
	 * True if this range's top-left lies past the other's bottom-right on either axis; e.g. this
	 * C1:D1 against A5:B5 is true because C is past B, even though its row is above.
	 */
	public boolean isBiggerTo(PositionInfo oth) {
		int[] currStartPos = ExcelUtils.pos2XY(this.getAreaRange().split(":")[0]);
		int[] othEndPos = ExcelUtils.pos2XY(oth.getAreaRange().split(":")[1]);
		
		return currStartPos[0] > othEndPos[0] || currStartPos[1] > othEndPos[1];
	}
	
	/**
	 * Compares the construction-time range and start, so two positions moved differently by
	 * adjustRange still match if they began at the same place.
	 */
	public boolean equalsByOriginal(PositionInfo other) {
		return new EqualsBuilder().append(this.getOriginalAreaRange(), other.getOriginalAreaRange())
				.append(this.getOriginalStartPosition(), other.getOriginalStartPosition()).isEquals();
	}

	public List<BasePointInfo> getBasePoints() {
		return basePoints;
	}

	public void setBasePoints(List<BasePointInfo> basePoints) {
		this.basePoints = basePoints;
	}
	
	public List<CircularInfo> getCircularInfos() {
		return circularInfos;
	}

	public void addCircularInfo(CircularInfo circularInfo) {
		circularInfos.add(circularInfo);
	}

	public IDimension getVarDimension() {
		return varDimension;
	}

	public void setVarDimension(IDimension varDimension) {
		this.varDimension = varDimension;
	}

	public List<Integer> getOffsetIndex() {
		return offsetIndex;
	}

	public void setOffsetIndex(List<Integer> offsetIndex) {
		this.offsetIndex = offsetIndex;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Only the current areaRange and startPosition take part; float settings and base points
		// are ignored.
		boolean isEquals = false;
		if (obj instanceof PositionInfo) {
			PositionInfo o = (PositionInfo) obj;
			isEquals = new EqualsBuilder().append(this.areaRange, o.getAreaRange())
					.append(this.startPosition, o.getStartPosition()).isEquals();
		}
		return isEquals;
	}

	@Override
	public String toString() {
		return ToStringHelper.reflectionToString(this);
	}

	/**
	 * 调整范围信息 1.areaRange 2.startPosition 3.basePoints
	 * 
	 * @param event
	 */
	@Override
	public void adjustRange(AdjustRangeEvent event) {
		String[] splitArr = this.areaRange.split(":");
		
		int startcol = ExcelUtils.pos2X(splitArr[0]);
		int startrow = ExcelUtils.pos2Y(splitArr[0]);
		
		int endcol =ExcelUtils.pos2X(splitArr[1]);
		int endrow =ExcelUtils.pos2Y(splitArr[1]);

		// An inverted range (start row or column past the end) is left untouched, and so are the
		// start cell and base points.
		if(startrow>endrow || startcol>endcol) {
			return;
		}
		
		// The start corner is passed with false and the end corner with true so doAdjustRange can
		// treat the two corners differently.
		String startPos = doAdjustRange(event, splitArr[0], false);
		String endPos = doAdjustRange(event, splitArr[1], true);
		this.areaRange = startPos + ":" + endPos;

		// The start cell is moved on its own, since it need not equal the first corner of
		// areaRange.
		this.startPosition = doAdjustRange(event, this.startPosition, false);
		// Base points shift with the same event so their dynamic ranges stay aligned with the
		// area; the original fields are not changed.
		basePoints.forEach(bp -> bp.adjustRange(event));
	}

	@SuppressWarnings("unused")
	private Object readResolve() {
		if (this.basePoints == null) {
			this.basePoints = new ArrayList<>(3);
		}
		return this;
	}
	
	/**
	 * Each constant carries a numeric index (1 or 2) returned by getIndex.
	 */
	public enum FloatSummaryWay {
		SUPPORT(1), NONSUPPORT(2);
		
		private int index;
		
		FloatSummaryWay(int idx) {
			index = idx;
		}
		
		public int getIndex() {
			return index;
		}
	}
	
	/**
	 * 组织范围
	 */
	public enum FloatOrgRange {
		/**
		 * LEAF has index 1 and DIRECT index 2.
		 */
		LEAF(1), DIRECT(2);
		
		private int index;
		
		FloatOrgRange(int idx) {
			index = idx;
		}
		
		public int getIndex() {
			return index;
		}
	}
	
	/**
	 * 成员显示样式
	 */
	public enum FloatMemDisplayPattern {
		
		/**
		 * Indexes run 1 to 3 in the order NAME, NAMEANDNUMBER, NUMBER.
		 */
		NAME(1), NAMEANDNUMBER(2), NUMBER(3);
		
		
		private int index;
		
		FloatMemDisplayPattern(int idx) {
			index = idx;
		}
		
		public int getIndex() {
			return index;
		}
	}
}
