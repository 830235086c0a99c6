/*
 * Represents one common-dimension row of an adjustment document, pairing a dimension with a
 * member, and converts between this model and platform records in both directions.
 * genDynamicObjectCollection writes the row out by id, while loadDynaObject rebuilds rows from
 * stored records and queries each row's member separately.
 */
package kd.epm.eb.ebBusiness.adjust.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.ebBusiness.template.model.Dimension;
import kd.epm.eb.ebBusiness.template.model.DynaEntityObject;
import kd.epm.eb.ebBusiness.template.model.ILoader;
import kd.epm.eb.ebBusiness.template.model.Member;

/**
 *
 * @Description 通用维度（多维环境）有成员。
 *
 */
public class CommDimensionEntry extends AdjustBaseEntry implements ILoader<DynamicObjectCollection, List<CommDimensionEntry>, DynaEntityObject> {
	private static final long serialVersionUID = 1L;

	public CommDimensionEntry(DynaEntityObject adjust) {
		super(adjust);
		// With an AdjustModel parent this becomes "eb_rptadjust.commembentry".
		setDataEntityNumber(adjust.getCommonDataEntityNumber());
	}

	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
		// Only the ids of the dimension and member are written, and the row is wrapped alone in a
		// new collection tied to parent. getAndIncrement hands out the current counter value, so
		// with a shared counter at 3 this row gets seq 3 and the next row gets 4.
		DynamicObject dyna = convert2SimpleDynamicObject();
		DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);

		dyna.set("comdimension", getDimension().getId());
		dyna.set("commembid", getMember().getId());
		dyna.set("seq", incrementer.getAndIncrement());

		coll.add(dyna);
		return coll;
	}

	@Override
	public List<CommDimensionEntry> loadDynaObject(DynamicObjectCollection t, Supplier<DynaEntityObject> s) {
		List<CommDimensionEntry> entries = new ArrayList<>();
		for (DynamicObject o : t) {
			// The supplier is called once per row, so each entry gets the parent it returns at
			// that moment.
			CommDimensionEntry entry = new CommDimensionEntry(s.get());

			entry.setId(o.getLong("id"));
			entry.setSeq(o.getInt("seq"));
			// dimension
			Dimension d = new Dimension();
			DynamicObject dyna = o.getDynamicObject("comdimension");
			loadSimpleDynamicObject(d, dyna);

			// dyna is used directly here, so every stored row must reference a dimension record.
			d.setDataEntityNumber(dyna.getDataEntityType().getName());
			d.setMemberEntityNumber(dyna.getString("membermodel"));
			entry.setDimension(d);
			// member
			// 通用成员
			dyna = QueryServiceHelper.queryOne(d.getMemberEntityNumber(), "id,name,number", new QFilter[] {
					new QFilter("id", "=", o.getLong("commembid"))
			});
			Member m = new Member();
			loadSimpleDynamicObject(m, dyna);
			m.setDimension(d);
			m.setDataEntityNumber(d.getMemberEntityNumber());

			entry.setMember(m);

			entries.add(entry);
		}

		return entries;
	}

}
