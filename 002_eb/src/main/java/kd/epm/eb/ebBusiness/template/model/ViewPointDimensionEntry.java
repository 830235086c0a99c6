/*
 * Maps viewpoint dimension entries between a template model and its stored entry rows. On save,
 * genDynamicObjectCollection turns one entry into a single-row collection. That row holds the
 * dimension id, the member id and a sequence number taken from a shared counter. On load,
 * loadDynaObject first builds each entry with its dimension and an empty member, grouping member
 * ids by member entity number. It then fills in each member's id, name and number, either from a
 * thread cache when one is present or from one cached query per member entity.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.util.ArrayList;
import java.util.Collection;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 视角维度分录
 */
public class ViewPointDimensionEntry extends BaseEntry implements ILoader<DynamicObjectCollection, List<ViewPointDimensionEntry>, TemplateModel>{

	private static final long serialVersionUID = 1L;

	public ViewPointDimensionEntry(TemplateModel template) {
		super(template);
		setDataEntityNumber("eb_templateentity_bg.viewpointmembentry");
	}

	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
		// Builds the row from this entry's simple fields, then overrides the dimension, member and
		// sequence fields; the collection is created with the given parent so the row belongs to
		// it.
		DynamicObject dyna = convert2SimpleDynamicObject();
		DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
		dyna.set("viewdimension", getDimension().getId());
		dyna.set("viewmembid", getMember().getId());
		// getAndIncrement returns the current value and advances the shared counter, so rows
		// generated by consecutive calls with the same incrementer get increasing seq values, e.g.
		// 0, 1, 2.
		dyna.set("seq", incrementer.getAndIncrement());
		coll.add(dyna);
		return coll;
	}

	@Override
	public List<ViewPointDimensionEntry> loadDynaObject(DynamicObjectCollection objects, Supplier<TemplateModel> templateSupplier) {
		List<ViewPointDimensionEntry> entries = new ArrayList<>();

		// Insertion-ordered and keyed by member entity number; each list collects the viewpoint
		// member ids stored in that entity, so the members can be fetched with one lookup per
		// entity below.
		Map<String, List<Long>> memberEntityMap = new LinkedHashMap<>();
		// Routes loaded member rows back to their entry by member id; if two rows share a member
		// id, the later entry replaces the earlier one and only it gets its member filled.
		Map<Long, ViewPointDimensionEntry> viewPointDimEntityMap = new LinkedHashMap<>();
		for (DynamicObject o : objects) {
			// 加载维度和视角成员
			ViewPointDimensionEntry entry = new ViewPointDimensionEntry(templateSupplier.get());
			entry.setId(o.getLong("id"));
			entry.setSeq(o.getInt("seq"));
			Dimension d = new Dimension();
			DynamicObject dyna = o.getDynamicObject("viewdimension");
			// Rows without a dimension produce no entry and are left out of both maps.
			if (dyna == null) {
				continue;
			}
			d.loadSimpleDynamicObject(dyna);
			d.setDataEntityNumber(dyna.getDataEntityType().getName());
			// 维度成员模板
			d.setMemberEntityNumber(dyna.getString("membermodel"));
			//维度字段映射
			d.setFieldmapped(dyna.getString("fieldmapped"));
			entry.setDimension(d);
			if (!memberEntityMap.containsKey(d.getMemberEntityNumber())) {
				memberEntityMap.put(d.getMemberEntityNumber(), new ArrayList<>());
			}
			memberEntityMap.get(d.getMemberEntityNumber()).add(o.getLong("viewmembid"));

			// 设置维度成员
			Member m = new Member();
			m.setDimension(d);
			m.setDataEntityNumber(d.getMemberEntityNumber());
			entry.setMember(m);
			// 只加载维度信息
			entries.add(entry);

			viewPointDimEntityMap.put(o.getLong("viewmembid"), entry);
		}

		// 加载维度和视角成员完成
		String entryMember = "";
		String selectFields = "id,name,number";
		// 线程缓存中的维度成员
		Map<String, DynamicObject> map = (Map<String, DynamicObject>) ThreadCache.get("dim-mem-viewpoint");
		for (Iterator<Map.Entry<String, List<Long>>> it = memberEntityMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, List<Long>> entryMemberEntry = it.next();
			entryMember = entryMemberEntry.getKey();
			List<Long> viewMembIdList = entryMemberEntry.getValue();

			Collection<DynamicObject> dyEntryMemberCol = null;
			QFilter filterEntryMember = new QFilter("id", "in", viewMembIdList);
			if (map != null) {
				// 从缓存中取
				dyEntryMemberCol =  new DynamicObjectCollection();
				for (Long memId : viewMembIdList) {
					// Member id 0 is skipped on the thread-cache path; the query path simply finds
					// no row for it.
					if (memId == 0L) {
						continue;
					}
					dyEntryMemberCol.add(map.get(entryMember + "|" + memId));
				}
			} else {
				// One query per member entity loads id, name and number for all of its collected
				// member ids.
				dyEntryMemberCol = BusinessDataServiceHelper.loadFromCache(entryMember, selectFields, filterEntryMember.toArray()).values();
			}
			// Each loaded row is matched to its entry through the id map and copied into that
			// entry's member; an entry whose member is not found keeps a member holding only the
			// dimension and entity number.
			for (DynamicObject item : dyEntryMemberCol) {
				Long entryMemberId = item.getLong("id");
				ViewPointDimensionEntry entry = viewPointDimEntityMap.get(entryMemberId);
				Member m = entry.getMember();
				m.loadSimpleDynamicObject(item);
				m.setDataEntityNumber(entry.getDimension().getMemberEntityNumber());
			}
		}
		return entries;
	}
	@Override
	protected boolean isIncludeField(Object key) {
		// Besides the base rule, the member and dimension keys also count as included fields.
		return super.isIncludeField(key) || "member".equals(key) || "dimension".equals(key);
	}
}
