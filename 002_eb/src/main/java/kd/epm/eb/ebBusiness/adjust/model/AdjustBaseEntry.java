/*
 * Base for adjustment-document entry rows: it keeps the owning document under the "adjust" key,
 * adds member and dimension to the keys the parent type includes, and gives subclasses a helper
 * that copies a platform record's id, name, number and entity type into a model object.
 */
package kd.epm.eb.ebBusiness.adjust.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.ebBusiness.template.model.DimAndMemberPareEntry;
import kd.epm.eb.ebBusiness.template.model.DynaEntityObject;

/**
 *
 * @Description 调整单基础分录。
 *
 */
public class AdjustBaseEntry extends DimAndMemberPareEntry {
	private static final long serialVersionUID = 1L;

	public AdjustBaseEntry(DynaEntityObject adjust) {
		put("adjust", adjust);
	}

	public AdjustModel getTemplate() {
		// The stored parent is cast to AdjustModel, so this throws ClassCastException for an entry
		// built with another kind of parent.
		return (AdjustModel) get("adjust");
	}
	
    @Override
    protected boolean isIncludeField(Object key) {
        return super.isIncludeField(key)
                || "member".equals(key)
                || "dimension".equals(key)
                ;
    }

    protected void loadSimpleDynamicObject(DynaEntityObject ba, DynamicObject d) {
        // A null record is skipped, and the target keeps whatever fields it already had.
        if (d != null) {
            ba.setId(d.getLong("id"));
            ba.setName(d.getString("name"));
            ba.setNumber(d.getString("number"));
            ba.setDataEntityNumber(d.getDataEntityType().getName());
        }
    }

}
