/*
 * Models the row dimensions of an area range entry: each entry holds one dimension and its members
 * with their scopes. genDynamicObjectCollection appends rows straight into the parent's
 * "rowmembdetail" collection, one per member. When there are no members, it appends a single row
 * with a null member instead. loadDynaObject groups rows by dimension and keeps each dimension's
 * members in a TreeMap keyed by row seq. It calls batchFillBackMembersInfo on those maps, sorts
 * entries by the seq of their first row, and then adds each dimension's members in ascending seq
 * order.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.util.ArrayList;
import java.util.Collections;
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

public class RowDimensionEntry extends MembSettingBaseDetail implements
        ILoader<DynamicObjectCollection, List<RowDimensionEntry>, AreaRangeEntry> {
    private static final long serialVersionUID = 1L;

    public RowDimensionEntry(AreaRangeEntry areaRangeEntry) {
        super(areaRangeEntry);
        put("members", new ArrayList<Member>());
        setDataEntityNumber("eb_templateentity_bg.areapositionentry.rowmembdetail");
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject dyna = convert2SimpleDynamicObject();// 构造entry属性
        // Rows are added to the parent's existing collection, so the returned collection also
        // holds any rows the parent had before.
        DynamicObjectCollection coll = parent.getDynamicObjectCollection("rowmembdetail");
        for (Member m : this.getMembers()) {
            dyna = this.newSimpleDynamicObject();
            dyna.set("rowdimension", this.getDimension().getId());
            // A null member still yields a row, with a null member id and scope 0.
            dyna.set("rowmembid", m == null ? null : m.getId());
            dyna.set("rowmembscope", m == null ? 0 : m.getScope());
            dyna.set("seq", incrementer.getAndIncrement());
            coll.add(dyna);
        }
        // 当成员集为空，需要插入一条空数据.
        if (this.getMembers().size() <= 0) {
            dyna = this.newSimpleDynamicObject();
            dyna.set("rowdimension", this.getDimension().getId());
            dyna.set("rowmembid", null);
            dyna.set("seq", incrementer.getAndIncrement());
            coll.add(dyna);
        }
        return coll;
    }

    @Override
    public List<RowDimensionEntry> loadDynaObject(DynamicObjectCollection t,
                                                  Supplier<AreaRangeEntry> s) {
        // One entry per distinct dimension, so t.size() is only an upper bound on the capacity.
        List<RowDimensionEntry> entries = new ArrayList<RowDimensionEntry>(t.size());
        RowDimensionEntry e = null;
        Member m = null;
        // 先加载维度
        Map<Long, Dimension> dimKeySet = new HashMap<Long, Dimension>();// 维度id to
        // Dimension
        // 排序一下，加载成员
        Map<Long, TreeMap<Integer, Member>> dimMap = new LinkedHashMap<Long, TreeMap<Integer, Member>>();
        for (DynamicObject o : t) {
            DynamicObject dyna = o.getDynamicObject("rowdimension");
            Long pk = dyna.getLong("id");
            if (!dimKeySet.containsKey(pk)) {
                e = new RowDimensionEntry(s.get());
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
            // 加入成员
            if (o.getLong("rowmembid") != 0) {
                m = new Member();
                m.setDimension(dimKeySet.get(pk));
                m.setId(o.getLong("rowmembid"));
                m.setScope(o.getInt("rowmembscope"));
                // Members are keyed by row seq; if two rows of one dimension share a seq, the
                // later one replaces the earlier.
                dimMap.get(pk).put(o.getInt("seq"), m);
            }
        }
        // 批量回填成员信息
        batchFillBackMembersInfo(dimMap, dimKeySet);
        Collections.sort(entries, new Comparator<RowDimensionEntry>() {
            @Override
            public int compare(RowDimensionEntry o1, RowDimensionEntry o2) {
                return o1.getSeq() - o2.getSeq();
            }
        });
        // 排好序
        for (RowDimensionEntry r : entries) {
            // TreeMap values come out in ascending seq order: rows with seq 7, 3 and 5 give
            // members in the order 3, 5, 7.
            r.getMembers().addAll(dimMap.get(r.getDimension().getId()).values());
        }
        return entries;

    }

    @Override
    protected boolean isIncludeField(Object key) {
        return super.isIncludeField(key) || "members".equals(key) 
                || "dimension".equals(key);
    }
}
