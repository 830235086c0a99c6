/*
 * Represents one spread-dimension row of an adjustment document, which holds only a dimension and
 * no member, and converts it to and from platform records.
 */
package kd.epm.eb.ebBusiness.adjust.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.ebBusiness.template.model.Dimension;
import kd.epm.eb.ebBusiness.template.model.DynaEntityObject;
import kd.epm.eb.ebBusiness.template.model.ILoader;

/**
 *
 * @Description 多维环境维度（不包含通用维度）。
 *
 */
public class SpreadDimensionEntry extends AdjustBaseEntry implements ILoader<DynamicObjectCollection, List<SpreadDimensionEntry>, DynaEntityObject> {
	private static final long serialVersionUID = 1L;

	public SpreadDimensionEntry(DynaEntityObject adjust) {
		super(adjust);
		// With an AdjustModel parent this becomes "eb_rptadjust.spreadmembentry".
		setDataEntityNumber(adjust.getSpreadDataEntityNumber());
	}

	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
		// Only the dimension id and seq are written. Since the counter is shared, seq follows the
		// order in which rows are generated across the document.
		DynamicObject dyna = convert2SimpleDynamicObject();
		DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);

		dyna.set("spreaddimension", getDimension().getId());
		dyna.set("seq", incrementer.getAndIncrement());
		coll.add(dyna);
		return coll;
	}

	@Override
	public List<SpreadDimensionEntry> loadDynaObject(DynamicObjectCollection t, Supplier<DynaEntityObject> s) {
		List<SpreadDimensionEntry> entries = new ArrayList<>();
		for (DynamicObject o : t) {
			// No query runs here, because every value comes from the referenced dimension record.
			SpreadDimensionEntry entry = new SpreadDimensionEntry(s.get());

			entry.setId(o.getLong("id"));
			entry.setSeq(o.getInt("seq"));
			// dimension
			Dimension d = new Dimension();
			DynamicObject dyna = o.getDynamicObject("spreaddimension");
			loadSimpleDynamicObject(d, dyna);
			
			// dyna is used directly, so each stored row must reference a dimension record.
			d.setDataEntityNumber(dyna.getDataEntityType().getName());
			d.setMemberEntityNumber(dyna.getString("membermodel"));
			// Only spread rows copy the dimension's fieldmapped value; common rows leave it unset.
			d.setFieldmapped(dyna.getString("fieldmapped"));
			
			entry.setDimension(d);

			entries.add(entry);
		}

		return entries;
	}

}
