/*
 * A variant of the edit that opens its own form. On close it sets the chosen id on the current row
 * of the field's entry rather than on the header, caches the id, and runs the inherited cleanup.
 */
package kd.epm.eb.budget.formplugin.database;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;

public class LTreeRListEdit extends DimSingleBasedataedit{

	@Override
	public String getFormId() {
		return "eb_ltreerlist";
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		DynamicObject dynamicObject = (DynamicObject) e.getReturnData();

        IPageCache pageCache = this.getView().getService(IPageCache.class);

        if (null != dynamicObject) {
            this.getModel().setValue(this.getFieldKey(), dynamicObject.get("id"), getCurrentRowIndex());
            pageCache.put(this.getFieldKey(), dynamicObject.get("id").toString());
        }
        destory();
	}
	private int getCurrentRowIndex() {
		// The value stays -1 when the field is not an entry property. Otherwise it is the current
		// row of the parent entry named by the property.
		int rowIndex = -1;
		if((isEntryProperty(getProperty()))) {
			rowIndex = this.getModel().getEntryCurrentRowIndex(getProperty().getParent().getName());
		}
		return rowIndex;
	}

}
