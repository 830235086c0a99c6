/*
 * An item-class field that copies the property, display and search properties, key and view of an
 * existing ItemClassEdit and opens its list forms, desktop or mobile, with multi-select switched
 * on. Before either list opens, the chosen base data type is read from the model; if it is blank a
 * message is shown and null is returned instead of a parameter.
 */
package kd.epm.eb.budget.formplugin.database;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.list.ListShowParameter;

public class SpreadMulItemClassEdit extends ItemClassEdit {

	private ItemClassEdit parent;

	public ItemClassEdit getParent() {
		return parent;
	}

	public void setParent(ItemClassEdit parent) {
		this.parent = parent;
	}

	/**
	 * The constructor copies from parent but does not store it, so getParent returns null until
	 * setParent is called.
	 */
	public SpreadMulItemClassEdit(ItemClassEdit parent) {
		super();
		this.prop = parent.getProperty();
		this.displayProp = parent.getDisplayProp();
		this.editSearchProp = parent.getEditSearchProp();
		this.key = parent.getKey();
		this.setView(parent.getView());
	}

	@Override
	protected ListShowParameter createShowListForm(BasedataProp prop) {
		if (StringUtils.isBlank(getBaseEntityId())) {
			this.getView().showMessage(ResManager.loadKDString("请先选择多类别基础资料类型", "SpreadMulItemClassEdit_0", "epm-eb-budget", new Object[0]));
			return null;
		}
		ListShowParameter showParameter = super.createShowListForm(prop);
		showParameter.setMultiSelect(true);
		return showParameter;
	}

	@Override
	protected ListShowParameter createShowMobileListForm(BasedataProp prop) {
		if (StringUtils.isBlank(getBaseEntityId())) {
			this.getView().showMessage(ResManager.loadKDString("请先选择多类别基础资料类型", "SpreadMulItemClassEdit_0", "epm-eb-budget", new Object[0]));
			return null;
		}
		ListShowParameter showParameter = super.createShowMobileListForm(prop);
		showParameter.setMultiSelect(true);
		return showParameter;
	}

	/**
	 * Reads the model value named by the type property of ItemClassProp; the cast needs prop to be
	 * an ItemClassProp.
	 */
	protected String getBaseEntityId() {
		return (String) this.getModel().getValue(((ItemClassProp) this.prop).getTypePropName());
	}

}
