/*
 * Holds one area range of a template (its range text, its start position, and the row and column
 * dimension entries under it) as map-backed properties, and converts it to and from platform
 * DynamicObject rows. The template's type, tested against MSN, decides whether column entries are
 * ColDimensionEntryExt or ColDimensionEntry, and the constructor, save path and load path each
 * make that same test. Saving writes this row and then has each child write itself under it;
 * loading rebuilds entries and wires each child to its new parent.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * 区域范围分录体
 */
public class AreaRangeEntry extends BaseEntry
        implements ILoader<DynamicObjectCollection, List<AreaRangeEntry>, TemplateModel> {

    private static final long serialVersionUID = 1L;

    public AreaRangeEntry(TemplateModel template) {
        super(template);
        put("rowmembdetail", new ArrayList<RowDimensionEntry>());
        // The column list's element type is fixed here from the template type; later code picks
        // getColDimEntries or getColDimEntriesExt by the same test, since both read the one
        // "colmembdetail" list.
        if (template.getTemplateType() != null && template.getTemplateType().intValue() == TemplateTypeEnum.MSN.getType()) {
            put("colmembdetail", new ArrayList<ColDimensionEntryExt>());
        } else {
            put("colmembdetail", new ArrayList<ColDimensionEntry>());
        }
        this.setDataEntityNumber("eb_templateentity_bg.areapositionentry");
    }

    public void setAreaRange(String areaRange) {
        put("areaRange", areaRange);
    }

    public String getAreaRange() {
        return (String) get("areaRange");
    }

    public void setStartPosition(String startPosition) {
        put("startPosition", startPosition);
    }

    public String getStartPosition() {
        return (String) get("startPosition");
    }

    public void addRowDimEntry(RowDimensionEntry entry) {
        getRowDimEntries().add(entry);
    }

    public List<RowDimensionEntry> getRowDimEntries() {
        return (List<RowDimensionEntry>) get("rowmembdetail");
    }

    public void addColDimEntry(ColDimensionEntry entry) {
        getColDimEntries().add(entry);
    }

    /**
     * Same list as getColDimEntriesExt under an unchecked cast; it holds ColDimensionEntry only
     * when the template is not MSN.
     */
    public List<ColDimensionEntry> getColDimEntries() {
        return (List<ColDimensionEntry>) get("colmembdetail");
    }

    public void addColDimEntryExt(ColDimensionEntryExt entry) {
        getColDimEntriesExt().add(entry);
    }

    public List<ColDimensionEntryExt> getColDimEntriesExt() {
        return (List<ColDimensionEntryExt>) get("colmembdetail");
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        dyna.set("arearange", this.getAreaRange());
        dyna.set("startposition", this.getStartPosition());
        // The caller's incrementer numbers sibling area ranges, e.g. three entries written with
        // one incrementer starting at 1 get seq 1, 2, 3.
        dyna.set("seq", incrementer.getAndIncrement());
        {
            // Rows and columns each get their own counter from 1, so two rows and three columns
            // get seq 1–2 and 1–3 under this row.
            AtomicInteger seq = new AtomicInteger(1);
            for (RowDimensionEntry e : this.getRowDimEntries()) {
                e.genDynamicObjectCollection(dyna, seq);
            }
            seq = new AtomicInteger(1);
            // getTemplateType is null-checked here as in the constructor, so a null type
            // selects the non-MSN list.
            if (this.getTemplate().getTemplateType() != null && this.getTemplate().getTemplateType().intValue() == TemplateTypeEnum.MSN.getType()) {
                for (ColDimensionEntryExt e : this.getColDimEntriesExt()) {
                    e.genDynamicObjectCollection(dyna, seq);
                }
            } else {
                for (ColDimensionEntry e : this.getColDimEntries()) {
                    e.genDynamicObjectCollection(dyna, seq);
                }
            }
        }
        // The returned collection holds just this one row, owned by parent.
        coll.add(dyna);
        return coll;
    }

    @Override
    public List<AreaRangeEntry> loadDynaObject(DynamicObjectCollection t, Supplier<TemplateModel> s) {
        List<AreaRangeEntry> entries = new ArrayList<>();
        for (DynamicObject o : t) {
            // The template comes from the supplier for each stored row, while children get a
            // supplier returning this new entry so they attach to it.
            AreaRangeEntry e = new AreaRangeEntry(s.get());
            e.setAreaRange(o.getString("arearange"));
            e.setStartPosition(o.getString("startposition"));
            // Seq and id are copied from the stored row rather than renumbered.
            e.setSeq(o.getInt("seq"));
            e.setId(o.getLong("id"));
            e.getRowDimEntries().addAll(new RowDimensionEntry(e).loadDynaObject(o.getDynamicObjectCollection("rowmembdetail"), () -> e));
            // Repeats the constructor's MSN test so the list filled matches the element type the
            // constructor chose.
            if (s.get().getTemplateType() != null && s.get().getTemplateType().intValue() == TemplateTypeEnum.MSN.getType()) {
                e.getColDimEntriesExt().addAll(new ColDimensionEntryExt(e).loadDynaObject(o.getDynamicObjectCollection("colmembdetail"), () -> e));
            } else {
                e.getColDimEntries().addAll(new ColDimensionEntry(e).loadDynaObject(o.getDynamicObjectCollection("colmembdetail"), () -> e));
            }

            entries.add(e);
        }
        return entries;
    }

    @Override
    public boolean isIncludeField(Object key) {
        return super.isIncludeField(key) || "arearange".equals(key) || "startposition".equals(key) || "colmembdetail".equals(key) || "rowmembdetail".equals(key);
    }

    @Override
    public boolean equals(Object o) {
        // isAssignableFrom admits this class or a subclass; only area range and start position are
        // compared, so seq, id and dimension entries are ignored.
        if (o == null || !this.getClass().isAssignableFrom(o.getClass())) return false;
        else if (o == this) return true;
        else {
            AreaRangeEntry ot = (AreaRangeEntry) o;
            return new EqualsBuilder().append(this.getAreaRange(), ot.getAreaRange())
                    .append(this.getStartPosition(), ot.getStartPosition()).isEquals();
        }
    }
}
