/*
 * Converts a template's page dimension settings between an entry holding one dimension with its
 * chosen members and the flat rows of the page member entity, where each row pairs a dimension
 * with one member. genDynamicObjectCollection writes one row per member, or a single placeholder
 * row when none are chosen. loadDynaObject groups rows by dimension id in row order, then resolves
 * member ids once per member entity, either from a thread cache or by a query. It attaches each
 * found Member to its dimension's entry and returns the entries sorted by seq.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PageDimensionEntry extends BaseEntry implements
        ILoader<DynamicObjectCollection, List<PageDimensionEntry>, TemplateModel> {
    private static final long serialVersionUID = 1L;

    public PageDimensionEntry(TemplateModel template) {
        super(template);
        // The member list lives in the base map under "members", and getMembers casts it back, so
        // both must use the same key.
        put("members", new ArrayList<Member>());
        setDataEntityNumber("eb_templateentity_bg.pagemembentry");
    }

    public List<Member> getMembers() {
        return (List<Member>) get("members");
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        // This object only supplies the row type for the collection; dyna is replaced by a fresh
        // row for each member.
        DynamicObject dyna = convert2SimpleDynamicObject();// 构造entry属性
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);

        for (Member m : getMembers()) {
            dyna = this.newSimpleDynamicObject();
            dyna.set("pagedimension", getDimension().getId());
            dyna.set("pagemembid", m.getId());
            // The counter is shared with the caller, so entries written in turn get consecutive
            // seq values: with the counter at 5 and two members, rows get 5 and 6, and the next
            // entry starts at 7.
            dyna.set("seq", incrementer.getAndIncrement());
            dyna.set("membbound", m.getScope());
            coll.add(dyna);
        }
        // With no members, one row with a null member id and bound 10 is still written, so the
        // dimension itself is kept on the template.
        if (this.getMembers().isEmpty()) {
            dyna = this.newSimpleDynamicObject();
            dyna.set("pagedimension", getDimension().getId());
            dyna.set("pagemembid", null);
            dyna.set("seq", incrementer.getAndIncrement());
            dyna.set("membbound", 10);
            coll.add(dyna);
        }
        return coll;
    }

    @Override
    public List<PageDimensionEntry> loadDynaObject(DynamicObjectCollection t,
                                                   Supplier<TemplateModel> s) {
        Map<Long, PageDimensionEntry> dimMap = new LinkedHashMap<>();// 这里用来按照维度进行分组.

        Map<Long, List<Long>> dimtoMembMap = new LinkedHashMap();

        Map<Long, Integer> membMaptoScope = new LinkedHashMap<>();

        Map<String, List<Long>> memberEntityMap = new LinkedHashMap<String, List<Long>>();

        // The first row seen for a dimension fixes that entry's seq and Dimension data, and later
        // rows only add member ids.
        for (DynamicObject o : t) {
            DynamicObject dyna = o.getDynamicObject("pagedimension");
            long id = dyna.getLong("id");// 维度的id.
            if (!dimMap.containsKey(id)) {
                Dimension d = new Dimension();;
                PageDimensionEntry entry = new PageDimensionEntry(s.get());
                entry.setSeq(o.getInt("seq"));
                entry.setId(id);
                d.loadSimpleDynamicObject(dyna);
                entry.setDimension(d);
                d.setDataEntityNumber(dyna.getDataEntityType().getName());
                d.setMemberEntityNumber(dyna.getString("membermodel"));
                d.setFieldmapped(dyna.getString("fieldmapped"));
                dimMap.put(id, entry);
            }

            if (!dimtoMembMap.containsKey(id)) {
                dimtoMembMap.put(id, new ArrayList<>());
            }
            dimtoMembMap.get(id).add(o.getLong("pagemembid")); // 将同一维度的成员放在一个list里面.这里直接存了ID.

            // Scope is keyed by member id alone, so if the same id appears under two dimensions,
            // the bound of the last such row wins.
            membMaptoScope.put(o.getLong("pagemembid"), o.getInt("membbound"));
        }
        // dim->entry
        // dim->member

        // entry包含dim->entry的多对一关系.需要将dim的member add到entry
        // 思路:
        // 1,根据维度来分getEntity类型
        String memberEnityNumber = "";
        List<PageDimensionEntry> entries = new ArrayList<PageDimensionEntry>(dimMap.size());
        Map<Long, PageDimensionEntry> pageDimensionEntryMap = new LinkedHashMap<Long, PageDimensionEntry>(dimMap.size());

        // Dimension ids are grouped by member entity number, so each member entity is read only
        // once below.
        for (Iterator<Map.Entry<Long, PageDimensionEntry>> it = dimMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, PageDimensionEntry> e = it.next();
            PageDimensionEntry entry = e.getValue();
            memberEnityNumber = entry.getDimension().getMemberEntityNumber();
            Long dimId = entry.getDimension().getId();
            if (!memberEntityMap.containsKey(memberEnityNumber)) {
                memberEntityMap.put(memberEnityNumber, new ArrayList<Long>());
            }
            memberEntityMap.get(memberEnityNumber).add(dimId);
            entries.add(entry);
            pageDimensionEntryMap.put(dimId, entry);
        }

        entries.sort(new Comparator<PageDimensionEntry>() {
            @Override
            public int compare(PageDimensionEntry o1, PageDimensionEntry o2) {
                // Sorting by the seq of each dimension's first row restores the saved order,
                // because dimMap follows row order rather than seq.
                return o1.getSeq() - o2.getSeq();
            }
        });

        List<Long> memberIdList = new ArrayList<Long>();
        String selectFields = "id,name,number";
        // When the thread cache holds "dim-mem", members are read from it with keys of the form
        // "entityNumber|memberId", and no query is run.
        Map<String, DynamicObject> map = (Map<String, DynamicObject>) ThreadCache.get("dim-mem");
        // 每个维度对应一个成员实体
        for (Iterator<Map.Entry<String, List<Long>>> it = memberEntityMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, List<Long>> memberEntity = it.next();
            memberEnityNumber = memberEntity.getKey();
            List<Long> dimIdList = memberEntity.getValue();
            // 通过dimtoMembMap得到同一个entry里面的成员ID
            dimIdList.forEach(p -> {
                //每个维度所包含的成员
                List<Long> temp = dimtoMembMap.get(p);
                memberIdList.addAll(temp);
            });

            DynamicObjectCollection dyMemberEntityCol = null;
            if (map!=null) {
                dyMemberEntityCol = new DynamicObjectCollection();
                for (Long memId:memberIdList) {
                    // A zero id, such as a placeholder row may yield, is never looked up in the
                    // cache.
                    if(memId == 0){
                        continue;
                    }
                    // A member missing from the cache is skipped, like an id the query does not find.
                    DynamicObject cached = map.get(memberEnityNumber + "|" +  memId);
                    if (cached != null) {
                        dyMemberEntityCol.add(cached);
                    }
                }
            }else {
                dyMemberEntityCol = QueryServiceHelper.query(
                        memberEnityNumber, selectFields, new QFilter[]{new QFilter("id", "in", memberIdList)});
            }

            // entry---->member
            //把查询出来的成员又变成成员
            Map<Long, DynamicObject> objmaps = new HashMap<>();
            // Ids are indexed so the loop below follows row order, not the order of the query
            // result. Ids with no matching record are dropped.
            dyMemberEntityCol.forEach(o -> objmaps.put(o.getLong("id"), o));
            for (Iterator<Long> it1 = memberIdList.iterator(); it1.hasNext(); ) {
                Long mid = it1.next();
                DynamicObject item = objmaps.get(mid);
                if (item == null) {
                    continue;
                }
                Long memberId = item.getLong("id");
                // The owning dimension is found by reverse lookup. An id listed under two
                // dimensions always goes to the first in row order, and each repeat in
                // memberIdList adds another Member there.
                Long dimId = getDimToMemberDimId(dimtoMembMap, memberId);
                PageDimensionEntry entry = pageDimensionEntryMap.get(dimId);

                Member m = new Member();
                m.setDimension(entry.getDimension());
                m.setScope(membMaptoScope.get(memberId));
                m.loadSimpleDynamicObject(item);
                m.setDataEntityNumber(entry.getDimension().getMemberEntityNumber());

                entry.getMembers().add(m);
            }
            // The list is reused for each member entity, so it must be cleared, or the next entity
            // would query the ids gathered here.
            memberIdList.clear();
        }

        return entries;
    }

    //获取DimToMemberMap 中关联的 dimid
    private static Long getDimToMemberDimId(Map<Long, List<Long>> dimtoMembMap, Long value) {
        // A linear scan over every dimension's list in insertion order; 0L is returned when no
        // list holds the id.
        for (Map.Entry<Long, List<Long>> entry : dimtoMembMap.entrySet()) {
            List<Long> tempValueList = entry.getValue();
            if (tempValueList.contains(value)) {
                return entry.getKey();
            }
        }
        return 0L;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // "members" and "dimension" are extra keys included on top of the fields the base class
        // already includes.
        return super.isIncludeField(key) || "members".equals(key) || "dimension".equals(key);
    }
}
