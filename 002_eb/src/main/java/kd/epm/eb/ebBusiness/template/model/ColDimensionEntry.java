/*
 * Keeps one column dimension and its ordered members for an area. Saving writes one child row per
 * member into the parent's "colmembdetail" collection. Loading regroups those flat rows by
 * dimension into entries, with their members in seq order.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 列维度的固定分录体
 *
 *
 */
public class ColDimensionEntry extends MembSettingBaseDetail
		implements ILoader<DynamicObjectCollection, List<ColDimensionEntry>, AreaRangeEntry> {

	private static final long serialVersionUID = 1L;

	public ColDimensionEntry(AreaRangeEntry areaRangeEntry) {
		super(areaRangeEntry);
		this.put("members", new ArrayList<Member>());
		this.setDataEntityNumber("eb_templateentity_bg.areapositionentry.colmembdetail");
	}

	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
		DynamicObject dyna = convert2SimpleDynamicObject();
		// Rows are appended to the parent's existing collection, so several entries share it and
		// seq keeps rising across them.
		DynamicObjectCollection coll = parent.getDynamicObjectCollection("colmembdetail");
		for (Member m : this.getMembers()) {
			// A fresh object is made for each member; the one built before the loop is not added.
			dyna = newSimpleDynamicObject();
			dyna.set("coldimension", this.getDimension().getId());
			// A null member is stored as a row with no member id.
			dyna.set("colmembid", m == null ? null : m.getId());
			dyna.set("seq", incrementer.getAndIncrement());
			coll.add(dyna);
		}
		//没有成员时也保留一条维度记录,防止出现空白
		if (this.getMembers().size() <= 0) {
			dyna = newSimpleDynamicObject();
			dyna.set("coldimension", this.getDimension().getId());
			dyna.set("colmembid", null);
			dyna.set("seq", incrementer.getAndIncrement());
			coll.add(dyna);
		}
		return coll;
	}

	@Override
	public List<ColDimensionEntry> loadDynaObject(DynamicObjectCollection t, Supplier<AreaRangeEntry> s) {
		// The first row seen for a dimension id creates the entry, takes that row's seq and builds
		// the Dimension from the referenced object; later rows only add members.
		List<ColDimensionEntry> entries = new ArrayList<>(t.size());
		ColDimensionEntry e = null;
		Map<Long, Dimension> dimKeySet = new HashMap<>();
		Map<Long, TreeMap<Integer, Member>> dimMap = new LinkedHashMap<>();// 保证维度的先后顺序
		for (DynamicObject o : t) {
			DynamicObject dyna = o.getDynamicObject("coldimension");
			Long pk = dyna.getLong("id");
			if (!dimKeySet.containsKey(pk)) {
				e = new ColDimensionEntry(s.get());
				e.setSeq(o.getInt("seq"));
				entries.add(e);
				Dimension d = new Dimension();
				d.loadSimpleDynamicObject(dyna);
				d.setDataEntityNumber(dyna.getDataEntityType().getName());
				d.setMemberEntityNumber(dyna.getString("membermodel"));
				d.setFieldmapped(dyna.getString("fieldmapped"));
				e.setDimension(d);
				dimKeySet.put(d.getId(), d);
				dimMap.put(d.getId(), new TreeMap<>());
			}
			// A member id of 0 marks the placeholder row written for a dimension without members,
			// so no Member is made for it.
			if (o.getLong("colmembid") != 0) {
				Member m = new Member();
				m.setDimension(dimKeySet.get(pk));
				m.setId(o.getLong("colmembid"));
				// Keyed by seq, so members come back in saved order; for example, seqs 4 and 2
				// give 2 first, then 4.
				dimMap.get(pk).put(o.getInt("seq"), m);
			}
		}
		batchFillBackMembersInfo(dimMap, dimKeySet);
		// Entries are ordered by their first row's seq; for example, of dimensions first seen at
		// seq 5 and seq 1, the one at seq 1 ends up first.
		entries.sort(new Comparator<ColDimensionEntry>() {
			@Override
			public int compare(ColDimensionEntry o1, ColDimensionEntry o2) {
				return o1.getSeq() - o2.getSeq();
			}
		});
		for (ColDimensionEntry r : entries)
			r.getMembers().addAll(dimMap.get(r.getDimension().getId()).values());
		return entries;
	}

	@Override
	protected boolean isIncludeField(Object key) {
		return super.isIncludeField(key) || "members".equals(key) || "dimension".equals(key);
	}

}
