/*
 * Fills placeholder sequence members into the cells of a floating report. The constructor finds
 * the first sequence line in the spread's base points and loads that member's child numbers,
 * ordered by dseq, into seqnumbers. fillBackSeq then walks sheet 0, and for each cell flagged
 * "needseq" picks the next unused number for its float key. It writes that member into the cell,
 * the row or column domain and the base point's used-sequence record. The static helpers look up
 * the model's single member flagged isseq, or its dseq 1 child.
 */
package kd.epm.eb.budget.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.template.util.TemplateFloatUtil;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.ColumnDimDomain;
import kd.epm.eb.ebSpread.domain.RowDimDomain;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.Dimension;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.model.dao.Tuple;

/**
 * State is set once by the constructor and then read and updated by fillBackSeq; isH picks whether
 * sequence members run along columns (true) or rows (false).
 */
public class SeqLogicImpl {

	// 当前套报表
	protected SpreadManager spread;
	// 序列维度
	protected String dimnumber;
	// 维度序列
	protected List<String> seqnumbers = new ArrayList<String>();
	// 是否是横向
	protected boolean isH;

	public List<String> getSeqnumbers() {
		return seqnumbers;
	}

	public String getDimnumber() {
		return dimnumber;
	}

	public SeqLogicImpl(SpreadManager spread, long modelId, boolean isH) {
		this.spread = spread;
		this.isH = isH;
		String membernumber = null;
		// The labelled break stops at the first inner line marked as a sequence, so only one
		// sequence dimension per spread is used even if several base points carry one.
		l1: for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
			for (BasePointInfo bs : ps.getBasePoints()) {
				for (BasePointInnerLineInfo line : bs.getBasePointInnerLineInfo()) {
					if (line.isSeq()) {
						dimnumber = line.getDimension().getNumber();
						// Only the first dynamic member scope of that line is taken; its member is
						// the parent whose children form the sequence.
						membernumber = line.getDynaMembScopes().get(0).getMember().getNumber();
						break l1;
					}
				}
			}
		}
		// With no sequence line found, membernumber stays null, no query runs and seqnumbers stays
		// the empty list, so fillBackSeq returns false at once.
		if (StringUtils.isNotEmpty(membernumber)) {
			QFBuilder qb = new QFBuilder();
			qb.add(new QFilter("model", "=", modelId));
			qb.and(new QFilter("dimension.number", "=", dimnumber));
			qb.and(new QFilter("parent.number", "=", membernumber));
			// Ordering by dseq fixes the order in which getCurSeq hands out numbers.
			DynamicObjectCollection doc = QueryServiceHelper.query("epm_userdefinedmembertree", "number,dseq",
					qb.toArray(), "dseq");
			if (doc != null && doc.size() > 0) {
				seqnumbers = new ArrayList<>(doc.size());
				for (DynamicObject obj : doc) {
					seqnumbers.add(obj.getString("number"));
				}
			}
		}
	}

	/**
	 * 序列补值
	 */
	public boolean fillBackSeq() {
		// Caches one member per row (vertical) or column (horizontal), so every flagged cell on
		// the same line gets the same sequence member.
		Map<Integer, DimMember> dimmap = new HashMap<Integer, DimMember>();
		if (seqnumbers.size() == 0) {
			return false;
		}
		// Rebuilds each base point's used-sequence map from the current sheet before getCurSeq
		// reads it.
		spread.getAreaManager().getPostionInfoSet()
				.forEach((p) -> p.getBasePoints().forEach((b) -> b.reCollectUsedSeq(spread)));
		Sheet sheet = spread.getBook().getSheet(0);
		for (int row = 0; row < sheet.getMaxRowCount(); row++) {
			for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
				Cell cell = sheet.getCell(row, col);
				if (cell.getUserObject("needseq") != null) {
					BasePointInfo bs = TemplateFloatUtil.getBasePointInfoByMdCell(spread, cell.getRow(), cell.getCol(),
							isH);
					String key = getFloatKey(bs, cell);
					// For vertical layouts a row is one sequence entry, so the row index is the
					// cache key; horizontally the column is.
					int memindex = isH ? cell.getCol() : cell.getRow();
					DimMember mem;

					if (dimmap.get(memindex) != null) {
						mem = dimmap.get(memindex);
					} else {
						String curMemberNumber = getCurSeq(bs, key);
						// When every number is already used for this key the method returns false
						// right away; cells handled earlier in the scan keep their new members.
						if (curMemberNumber == null) {
							return false;
						}
						// The member carries only its number and the dimension number; name, id
						// and unique code stay null.
						mem = new DimMember(null, curMemberNumber, null, new Dimension(null, dimnumber, null));
						dimmap.put(memindex, mem);
						fillbackTuple(cell, mem);
						fillBackseqObj(bs, mem, cell);
						// Recording the number here makes the next row or column with the same key
						// skip it.
						bs.setUsedSeq(key, mem.getNumber());
					}
					// Replaces, in place and at the same index, the first member of the sequence
					// dimension in the cell's member list; the cell's other members keep their
					// order.
					List<IDimMember> mems = cell.getMemberFromUserObject();
					for (int i = 0; i < mems.size(); i++) {
						IDimMember m = mems.get(i);
						if (dimnumber.equals(m.getDimension().getNumber())) {
							int midex = mems.indexOf(m);
							mems.remove(m);
							mems.add(midex, mem);
							break;
						}
					}
					// Clearing the flag keeps a later call from filling this cell again.
					cell.removeUserObject("needseq");
				}
			}
		}

		return true;
	}

	/**
	 * 向tuple补值
	 */
	private void fillbackTuple(Cell cell, DimMember mem) {
		String point = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
		PositionInfo pInfo = TemplateFloatUtil.getPositionInfobyCell(spread,point);
		Tuple<RowDimDomain, ColumnDimDomain> randc = spread.getAreaManager().getRowAndColDomainByPosition(pInfo);
		List<IDimension> dimlist;
		// Vertical sequences extend the row domain, horizontal ones the column domain.
		if (!isH) {
			dimlist = randc.k.getDimensions();
		} else {
			dimlist = randc.v.getDimensions();
		}
		boolean iscon = false;
		for (IDimension dim : dimlist) {
			if (dim.getNumber().equals(mem.getDimension().getNumber())) {
				dim.addMember(mem);
				iscon = true;
				break;
			}
		}
		// If the domain has no dimension with this number yet, a new one holding just this member
		// is appended.
		if (!iscon) {
			Dimension dim = new Dimension(mem.getDimension().getName(), mem.getDimension().getNumber(),
					mem.getDimension().getUqCode());
			dim.addMember(mem);
			dimlist.add(dim);
		}
	}

	/**
	 * 获取当前序列
	 */
	private String getCurSeq(BasePointInfo bs, String key) {
		Map<String, List<String>> usedMap = bs.getUsedSeq();
		List<String> usedset = usedMap.get(key);
		if (usedset != null) {
			int usedSetSize = usedset.size();
			// Fast path when the used list is an exact prefix of seqnumbers. With seqnumbers
			// [A,B,C] and used [A,B], this returns C.
			if (usedSetSize < seqnumbers.size() && !usedset.contains(seqnumbers.get(usedSetSize))) {
				boolean allMatch = true;
				for (int i = 0; i < usedset.size(); i++) {
					if (!usedset.get(i).equals(seqnumbers.get(i))) {
						allMatch = false;
						break;
					}
				}
				if (allMatch) {
					return seqnumbers.get(usedSetSize);
				}
			}
			// Otherwise the first number not yet used is returned. Used [B] fails the prefix test,
			// so A comes back; used [A,B,C] yields null.
			for (String s : seqnumbers) {
				if (!usedset.contains(s)) {
					return s;
				}
			}
			return null;
		} else {
			// A key with no used record starts at the first number.
			if (seqnumbers.size() > 0) {
				return seqnumbers.get(0);
			}
		}
		return null;
	}

	/**
	 * 在单元格上记录序列成员对象
	 */
	private void fillBackseqObj(BasePointInfo bs, DimMember mem, Cell cell) {
		int x = 0, y = 0;
		String range = bs.getDynaRange();
		// For vertical layouts the member is stored on the cell in the same row at the first
		// column of the dynamic range. When horizontal, x and y stay 0.
		if (!isH) {
			y = cell.getRow();
			x = ExcelUtils.pos2X(range.split(":")[0]);
		}

		spread.getBook().getSheet(0).getCell(y, x).setUserObject("seqobject", mem);
	}

	/**
	 * 获取对应体系的第一个序号成员
	 */
	public static DimMember getFirstSeqMem(long modelId) {
		// Per-thread cache keyed by model id, so repeated calls in one thread skip both queries.
		DimMember member = (DimMember) ThreadCache.get("dimmember_" + modelId);
		if (member != null) {
			return member;
		}
		QFBuilder qb = new QFBuilder();
		qb.add(new QFilter("model", "=", modelId));
		qb.add(new QFilter("isseq", "=", "1"));
		DynamicObjectCollection doc = QueryServiceHelper.query("epm_userdefinedmembertree",
				"id,dimension.number,number", qb.toArray());
		if (doc != null && doc.size() > 0) {
			// More than one member flagged isseq in the model is rejected, since the parent would
			// be ambiguous.
			if (doc.size() != 1) {
				throw new KDBizException(
						ResManager.loadKDString("作为序号的成员不唯一。", "SeqLogicImpl_0", "epm-eb-budget", new Object[0]));
			}

			qb = new QFBuilder();
			qb.add(new QFilter("model", "=", modelId));
			qb.and(new QFilter("parent", "=", doc.get(0).get("id")));
			// The first sequence member is the child whose dseq equals 1.
			qb.and(new QFilter("dseq", "=", 1));
			DynamicObject first = QueryServiceHelper.queryOne("epm_userdefinedmembertree",
					"id,dimension.number,dimension.name,number,name", qb.toArray());
			if (first != null) {
				String dimnum = first.getString("dimension.number");
				String memnum = first.getString("number");
				String dimname = first.getString("dimension.name");
				String memname = first.getString("name");
				Dimension dim = new Dimension(dimname, dimnum, null);
				member = new DimMember(memname, memnum, null, dim);
				member.setId(first.getLong("id"));
				ThreadCache.put("dimmember_" + modelId, member);
				return member;
			}
		}
		// Reached when no isseq member exists or it has no dseq 1 child.
		throw new KDBizException(ResManager.loadKDString("找不到序号成员。", "SeqLogicImpl_1", "epm-eb-budget", new Object[0]));
	}

	/**
	 * Returns the isseq member itself with its name, number, dimension and id; unlike
	 * getFirstSeqMem it is not cached and runs its query on each call.
	 */
	public static DimMember getParentSeqMem(long modelId) {
		QFBuilder qb = new QFBuilder();
		qb.add(new QFilter("model", "=", modelId));
		qb.add(new QFilter("isseq", "=", "1"));
		DynamicObjectCollection doc = QueryServiceHelper.query("epm_userdefinedmembertree",
				"id,dimension.number,dimension.name,number,name", qb.toArray());
		if (doc != null && doc.size() > 0) {

			if (doc.size() == 1) {
				DynamicObject first = doc.get(0);
				String dimnum = first.getString("dimension.number");
				String memnum = first.getString("number");
				String dimname = first.getString("dimension.name");
				String memname = first.getString("name");
				Dimension dim = new Dimension(dimname, dimnum, null);
				DimMember member = new DimMember(memname, memnum, null, dim);
				member.setId(first.getLong("id"));
				return member;
			} else {
				throw new KDBizException(
						ResManager.loadKDString("作为序号的成员不唯一。", "SeqLogicImpl_0", "epm-eb-budget", new Object[0]));
			}
		}
		throw new KDBizException(ResManager.loadKDString("找不到序号成员。", "SeqLogicImpl_1", "epm-eb-budget", new Object[0]));
	}

	/**
	 * 获取完整的FloatKey
	 */
	public static String getFloatKey(BasePointInfo bs, Cell cell) {
		// The key is built from the base point and the members stored on the cell, so it reflects
		// the cell's current members at the time of the call.
		return BasePointInfo.getFloatKey(bs, cell.getMemberFromUserObject());
	}

}
