/*
 * Models one column detail of a template area: a group of dimension-member pairs that share a
 * column index, header, display-child flag, formula and group id. Saving writes one row per pair
 * into the parent's "colmembdetail" collection, and every row of one entry gets the same seq and
 * group. Loading reverses this by merging rows that share a "colgroup" back into one entry each.
 * The class also acts as a comparator that orders entries by column index, which sortCols uses.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.PairList;

public class ColDimensionEntryExt extends MembSettingBaseDetail
    implements ILoader<DynamicObjectCollection, List<ColDimensionEntryExt>, AreaRangeEntry>,Comparator {

  private static final long serialVersionUID = 1L;

  public ColDimensionEntryExt(AreaRangeEntry areaRangeEntry) {
    super(areaRangeEntry);
    // The pair list is created here so addDimMember and getDimMembers never see it unset; a pair
    // may hold a null member.
    this.put("dimmems", new PairList<Dimension, Member>());
    this.setDataEntityNumber("eb_templateentity_bg.areapositionentry.colmembdetail");
  }

  public void addDimMember(Dimension dimension, Member member) {
    PairList<Dimension, Member> list = this.get("dimmems");
    list.addPair(dimension, member);
  }

  public PairList<Dimension, Member> getDimMembers() {
    return this.get("dimmems");
  }

  public void setIndex(int index) {
    this.put("colindex", Integer.valueOf(index));
  }

  public Integer getIndex() {
    return this.get("colindex");
  }

  public void setHeader(String header) {
    this.put("header", header);
  }

  public String getHeader() {
    return this.get("header");
  }

  public Boolean getDisplayChild() {
    return this.get("displaychild");
  }

  public void setDisplayChild(boolean displaychild) {
    this.put("displaychild", Boolean.valueOf(displaychild));
  }

  public String getFormula() {
    return this.get("formula");
  }

  public void setFormula(String formula) {
    this.put("formula", formula);
  }

  public long getGroup() {
    // Assigns a group id lazily: when it is unset or zero, one new id is generated for the data
    // entity and stored, so later calls return that same id.
    if (this.get("colgroup") == null || ((Long) this.get("colgroup")).longValue() == 0) {
      this.setGroup(DBServiceHelper.genLongIds(this.getDataEntityNumber(), 1)[0]);
    }
    return (Long) this.get("colgroup");
  }

  public void setGroup(long groupId) {
    this.put("colgroup", Long.valueOf(groupId));
  }

  @Override
  protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent,
      AtomicInteger incrementer) {
    DynamicObject dyna = this.convert2SimpleDynamicObject();
    DynamicObjectCollection collection = parent.getDynamicObjectCollection("colmembdetail");
    DynamicObjectCollection coll = new DynamicObjectCollection();
    // Each dimension-member pair becomes its own row; a pair with a null member stores a null
    // member id.
    for (Iterator iterator = getDimMembers().iterator(); iterator.hasNext();) {
      Pair<Dimension, Member> dimmem = (Pair<Dimension, Member>) iterator.next();
      dyna = this.newSimpleDynamicObject();
      dyna.set("coldimension", dimmem.p1.getId());
      dyna.set("colmembid", dimmem.p2 == null ? null : dimmem.p2.getId());
      coll.add(dyna);
    }
    // One seq value is taken per entry, not per row. With the incrementer at 3 and two pairs, both
    // rows get seq 3 and the incrementer moves to 4.
    int i = incrementer.getAndIncrement();
    for (DynamicObject object : coll) {
      object.set("seq", i);
      // getGroup is called for each row, but it generates an id at most once and stores it, so all
      // rows share one group, which loadDynaObject needs to regroup them.
      object.set("colgroup", this.getGroup());
      object.set("header", getHeader());
      object.set("colindex", this.getIndex());
      object.set("displaychild", this.getDisplayChild());
      object.set("formula", this.getFormula());
    }
    // The new rows are appended to whatever the parent's collection already held, and the whole
    // parent collection is returned, not just this entry's rows.
    collection.addAll(coll);
    return collection;
  }

  @Override
  public List<ColDimensionEntryExt> loadDynaObject(DynamicObjectCollection rows,
      Supplier<AreaRangeEntry> supplier) {
    List<ColDimensionEntryExt> entries = new ArrayList<>(rows.size());
    ColDimensionEntryExt entry=null;
    Map<Long, ColDimensionEntryExt> map = new HashMap<>();
    // Rows are merged by colgroup. Seq, index, header, flag and formula come from the first row of
    // each group, and later rows only add pairs. For example, rows with groups 7, 7 and 9 yield
    // two entries, the first holding two pairs.
    for (DynamicObject o : rows) {
      DynamicObject dyna = o.getDynamicObject("coldimension");
      Long group = o.getLong("colgroup");
      int index = o.getInt("colindex");
      String header = o.getString("header");
      boolean displayChild = o.getBoolean("displaychild");
      String formula = o.getString("formula");
      Dimension d = new Dimension();
      d.loadSimpleDynamicObject(dyna);
      d.setDataEntityNumber(dyna.getDataEntityType().getName());
      d.setMemberEntityNumber(dyna.getString("membermodel"));
      d.setFieldmapped(dyna.getString("fieldmapped"));
      Member m = null;
      // A zero colmembid gives a null member, but it is still added as a
      // pair.
      if (o.getLong("colmembid") != 0l) {
        m = new Member();
        m.setDimension(d);
        m.setId(o.getLong("colmembid"));
      }
      if (map.get(group) == null) {
        entry = new ColDimensionEntryExt(supplier.get());
        entry.setSeq(o.getInt("seq"));
        entry.setIndex(index);
        entry.setHeader(header);
        entry.setGroup(group);
        entry.setDisplayChild(displayChild);
        entry.setFormula(formula);
        entry.addDimMember(d, m);
        map.put(group, entry);
      } else {
        map.get(group).addDimMember(d, m);
      }
    }
    // The list follows HashMap iteration order, not row order; sortCols can restore column order.
    entries.addAll(map.values());
    return entries;
  }

  @Override
  protected boolean isIncludeField(Object key) {
    return super.isIncludeField(key) || "members".equals(key) || "dimension".equals(key);
  }

  @Override
  public int compare(Object o1, Object o2) {
    ColDimensionEntryExt ext1= (ColDimensionEntryExt) o1;
    ColDimensionEntryExt ext2= (ColDimensionEntryExt) o2;
    // Both entries must have a column index set, because getIndex returns a boxed Integer that is
    // unboxed here.
    return ext1.getIndex().compareTo(ext2.getIndex());
  }

  public static void sortCols(List<ColDimensionEntryExt> cols) {
    // A throwaway instance with a null area range serves only as the comparator.
    Collections.sort(cols , new ColDimensionEntryExt(null));
  }
}
