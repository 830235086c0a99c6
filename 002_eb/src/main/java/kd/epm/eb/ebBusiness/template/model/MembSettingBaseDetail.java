/*
 * Base class for member-setting detail entries that belong to an area range entry. It holds a
 * lazily generated detail id, which it writes into converted dynamic objects, and it offers a
 * batch routine that fills each member's id, name and number from the database. Single-member
 * access inherited from the parent type is disabled in favour of the members list.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MembSettingBaseDetail extends DimAndMemberPareEntry {
  private static final long serialVersionUID = 1L;

  public void setDetailId(String detailId) {
    this.put("detailId", detailId);
  }

  public String getDetailId() {
    // Generates a new detailId when detailId is unset.
    if (this.get("detailId") == null) {
      // The generated long id is stored as its decimal string, so repeated calls return the same
      // value.
      this.setDetailId(String.valueOf(DBServiceHelper.genLongIds(this.getDataEntityNumber(), 1)[0]));
    }
    return this.get("detailId");
  }

  public MembSettingBaseDetail(AreaRangeEntry areaRangeEntry) {
    this.put("areaRangeEntry", areaRangeEntry);
  }

  public AreaRangeEntry getAreaRangeEntry() {
    return this.get("areaRangeEntry");
  }

  public List<Member> getMembers() {
    return (List<Member>) this.get("members");
  }

  @Override
  public DynamicObject convert2SimpleDynamicObject() {
    DynamicObject o = super.convert2SimpleDynamicObject();
    // The detail id is written only when the entity type defines a detailid property, so
    // getDetailId, and any id generation, runs only for such types.
    if (o.getDataEntityType().getProperties().containsKey("detailid")) {
      o.set("detailid", this.getDetailId());
    }
    return o;
  }

  /**
   * dimMap is keyed by dimension id and maps positions to members, where a member may be null.
   * dimKeySet must hold a Dimension for every key that has a non-null member, since its member
   * entity number picks the table to query. Each dimension runs one query, limited to its
   * collected ids.
   */
  public void batchFillBackMembersInfo(Map<Long, TreeMap<Integer, Member>> dimMap,
      Map<Long, Dimension> dimKeySet) {
    if (dimMap != null) {
      Set<Long> ids = new HashSet<>();
      Map<Long, DynamicObject> memMap = new HashMap<>();
      QFilter f;
      DynamicObjectCollection coll;
      for (Map.Entry<Long, TreeMap<Integer, Member>> e : dimMap.entrySet()) {
        // The id set and the row map are reused for every dimension, so they are cleared before
        // each one.
        ids.clear();
        memMap.clear();
        e.getValue().values().forEach(m -> {
          if (m != null) {
            ids.add(m.getId());
          }
        });
        if (!ids.isEmpty()) {
          f = new QFilter("id", "in", ids);
          coll = QueryServiceHelper.query(dimKeySet.get(e.getKey()).getMemberEntityNumber(), "id,name,number",
                  new QFilter[] { f });
          for (DynamicObject dyna : coll) {
            memMap.put(dyna.getLong("id"), dyna);
          }
          e.getValue().values().forEach(m -> {
            if (m != null) {
              // Each member is filled from the row whose id matches its own, so members that share
              // an id load from the same row.
              m.loadSimpleDynamicObject(memMap.get(m.getId()));
              m.setDataEntityNumber(dimKeySet.get(e.getKey()).getMemberEntityNumber());
            }
          });
        }
      }
    }
  }

  @Override
  public void setMember(Member member) {
    throw new RuntimeException("not support set member!");
  }

  @Override
  public Member getMember() {
    throw new RuntimeException("not support this method,please call getMembers() method!");
  }
}
