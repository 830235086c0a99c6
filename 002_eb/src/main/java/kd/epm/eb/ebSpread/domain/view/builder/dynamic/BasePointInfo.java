/*
 * Describes one dynamic base point: a range that grows along one direction (1 horizontal, 2
 * vertical), the dimension lines inside it, members fixed at given positions, and sequence numbers
 * already used per float key. adjustRange shifts the range with the same event as the owning
 * PositionInfo. reCollectUsedSeq rebuilds the used-sequence map from sheet 0, using getFloatKey to
 * group each row's members. getDataArea crosses the base point range with a position's area to
 * give the data block.
 */
package kd.epm.eb.ebSpread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.RangeModel;
import kd.epm.eb.common.ebcommon.common.util.SpreadAreaUtil;
import kd.epm.eb.common.utils.ToStringHelper;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.event.IAdjustRange;
import kd.epm.eb.ebSpread.model.IDimMember;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BasePointInfo implements Serializable, IAdjustRange {
	private static final long serialVersionUID = 1L;

	public static final int DIRECT_H = 1;
	public static final int DIRECT_V = 2;

	/** 动态范围 */
	private String dynaRange;
	
	/**
	 * Kept as passed to the constructor; setDynaRange and adjustRange change only dynaRange.
	 */
	private String originaldynaRange;
	/** 方向 1：横向 2：纵向 **/
	private int direct = DIRECT_V;

	private List<BasePointInnerLineInfo> lines = new ArrayList<>(3);

	/**
	 * Maps a position to the members fixed there; addFixMemberPosition replaces any list already
	 * stored for that position.
	 */
	private Map<Integer, List<IDimMember>> fixMemberPosition = new HashMap<>();
	
	/**
	 * Float key to the sequence member numbers seen for it; duplicates are kept since the values
	 * are lists.
	 */
	private Map<String,List<String>> usedSeq=new HashMap<>();
	
	public BasePointInfo(String dynaRange, int direct) {
		this.dynaRange = dynaRange;
		this.originaldynaRange = dynaRange;
		this.direct = direct;
	}

	public String getOriginalDynaRange() {
		return originaldynaRange;
	}
	
	public void setDynaRange(String dynaRange) {
		this.dynaRange = dynaRange;
	}

	public String getDynaRange() {
		return dynaRange;
	}

	public int getDirect() {
		return direct;
	}

	public void clearBasePointInnerLineInfo() {
		lines.clear();
	}

	public void clearFixMemberPosition() {
		fixMemberPosition.clear();
	}
	
	public void addBasePointInnerLineInfo(BasePointInnerLineInfo line) {
		lines.add(line);
	}

	public List<BasePointInnerLineInfo> getBasePointInnerLineInfo() {
		return lines;
	}

	/**
	 * 是否是水平方向
	 * 
	 * @return
	 */
	public boolean isDirectHoriz() {
		return direct == DIRECT_H;
	}

	public Map<Integer, List<IDimMember>> getFixMemberPosition() {
		return fixMemberPosition;
	}

	public void addFixMemberPosition(Integer position, List<IDimMember> members) {
		fixMemberPosition.put(position, members);
	}
	
	
	public void setFixMemberPosition(Map<Integer, List<IDimMember>> fixMemberPosition) {
		this.fixMemberPosition = fixMemberPosition;
	}

	@Override
	public String toString() {
		return ToStringHelper.reflectionToString(this);
	}
	@Override
	public int hashCode() {
		// Hash and equality use the current dynaRange only, so after adjustRange or setDynaRange
		// the hash changes too.
		return new HashCodeBuilder().append(dynaRange).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof BasePointInfo)) {
			return false;
		}
		BasePointInfo oth = (BasePointInfo) obj;
		return this.dynaRange.equals(oth.dynaRange);
	}


	/**
	 * 调整范围信息
	 * 1.dynaRange
	 * @param event
	 */
	@Override
	public void adjustRange(AdjustRangeEvent event) {
		// Start corner is adjusted with false and end corner with true, matching
		// PositionInfo.adjustRange.
		String[] splitArr = this.dynaRange.split(":");
		String startPos = doAdjustRange(event, splitArr[0], false);
		String endPos = doAdjustRange(event, splitArr[1], true);
		this.dynaRange = startPos + ":" + endPos;
	}

	@SuppressWarnings("unused")
	private Object readResolve() {
		// Gives a deserialized instance without the map an empty one so the getter and adders
		// work.
		if (this.fixMemberPosition == null) {
			this.fixMemberPosition = new HashMap<>();
		}
		return this;
	}

	public Map<String, List<String>> getUsedSeq() {
		if(usedSeq==null)
			this.usedSeq=new HashMap<>();
		return usedSeq;
	}

	public void setUsedSeq(String key, String seq) {
		if(usedSeq==null)
			this.usedSeq=new HashMap<>();
		// The first sequence for a key creates its list; later ones append to it.
		if(usedSeq.get(key)==null) {
			List<String> set = new ArrayList<>();
			set.add(seq);
			usedSeq.put(key, set);
		}
		else {
			usedSeq.get(key).add(seq);
		}
	}
	
	public void reCollectUsedSeq(SpreadManager spread) {
		 // Discards previous entries; a horizontal base point ends with an empty map since only
		 // the vertical case scans cells.
		 usedSeq = new HashMap<>();
         String sp = dynaRange.split(":")[0];
         String ep = dynaRange.split(":")[1];

         Sheet sheet = spread.getBook().getSheet(0);

         int startx=ExcelUtils.pos2X(sp);
         int starty=ExcelUtils.pos2Y(sp);
         int endx=ExcelUtils.pos2X(ep);
         int endy=ExcelUtils.pos2Y(ep);
         // Scans each row of the range, using the cell in the first column as the marker holding
         // the "seqobject".
         if(!isDirectHoriz()) {
        	 for(int y=starty;y<=endy;y++) {
        		 Cell cell =sheet.getCell(y, startx);
        		 if(cell.getUserObject("seqobject")!=null) {
        			 IDimMember newseqmem = (IDimMember)cell.getUserObject("seqobject");
        			 List<IDimMember> mems = new ArrayList<>();
        			 // Gathers members from every cell across the row so getFloatKey can pick out
        			 // the floated dimensions.
        			 for(int x=startx;x<=endx;x++) {
        				 Cell mcell = sheet.getCell(y, x);
        				 if(mcell.getMemberFromUserObject()!=null)
        					mems.addAll(mcell.getMemberFromUserObject());
        			 }
        			 String key = getFloatKey(this,mems);
        			 List<String> seqs = new ArrayList<>();
        			 if(usedSeq.get(key)!=null)
        				 seqs = usedSeq.get(key);
        			 seqs.add(newseqmem.getNumber());
        			 usedSeq.put(key,seqs);
        		 
        		 }
        	 }
         }
		
	}
	
	/**
	 * Builds one slot per line that is floated and not sequential, in line order, and fills each
	 * slot with the member of that dimension; e.g. floated lines for X then Y with only a Y member
	 * m1 give "[null, m1]". A later member of the same dimension overwrites the slot.
	 */
	public static String getFloatKey(BasePointInfo bs,List<IDimMember> mems) {
		List<String> dim = new ArrayList<>();
		for(BasePointInnerLineInfo inner:bs.getBasePointInnerLineInfo()) {
			if(!inner.isSeq()&&inner.isFloated()) {
				dim.add(inner.getDimension().getNumber());
			}
		}
		String[] memslist = new String[dim.size()];
		mems.forEach(m->{
			String dimnum = m.getDimension().getNumber();
			if(dim.contains(dimnum)) {
				memslist[dim.indexOf(dimnum)]= m.getNumber();
			}
		});
		
		return Arrays.toString(memslist);
	}
	
	/**
	 * Horizontal points take columns from the base point and rows from the position; vertical
	 * points do the reverse. E.g. vertical A3:A5 with area B1:F10 gives B3:F5.
	 */
	public RangeModel getDataArea(PositionInfo p) {
		RangeModel bpRange = SpreadAreaUtil.getRangModel(this.getDynaRange());
		RangeModel pRange = SpreadAreaUtil.getRangModel(p.getAreaRange());

		if (isDirectHoriz()) {
			String startPoint = ExcelUtils.xy2Pos(bpRange.getX_start(), pRange.getY_start());
			String endPoint = ExcelUtils.xy2Pos(bpRange.getX_end(), pRange.getY_end());
			return SpreadAreaUtil.getRangModel(startPoint + ":" + endPoint);
		} else {
			String startPoint = ExcelUtils.xy2Pos(pRange.getX_start(), bpRange.getY_start());
			String endPoint = ExcelUtils.xy2Pos(pRange.getX_end(), bpRange.getY_end());
			return SpreadAreaUtil.getRangModel(startPoint + ":" + endPoint);
		}
	}

}
