/*
 * Abstract base for a single control placed either in an Area or in a DynamicEntry. Subclasses
 * supply getControl to resolve the live form control. getContainer finds the parent control by the
 * owner's sign, checking the area before the entry. The current value is kept in memory in this
 * base, and the page-cache argument of getValue and setValue is left for overrides to use.
 */
package kd.epm.eb.ebBusiness.page.model;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.epm.eb.ebBusiness.page.model.entry.DynamicEntry;

public abstract class Element extends PageBasicInfo {

	private static final long serialVersionUID = 1L;

	public boolean isDragable() {
		return dragable;
	}

	public void setDragable(boolean dragable) {
		this.dragable = dragable;
	}

	public boolean isDropable() {
		return dropable;
	}

	public void setDropable(boolean dropable) {
		this.dropable = dropable;
	}

	/**
	 * Both flags default to false and are only stored and read here.
	 */
	private boolean dragable = false;
	private boolean dropable = false;

	/**
	 * Defaults to false and is only stored and read here.
	 */
	private boolean quickAddNew = false;

	// 一个元素，必然属于区域或动态表格
	private Area area;


	private DynamicEntry entry;


	/**
	 * 值，获取的值，客户端赋值的值
	 */
	private Object value;

	/**
	 * 是否不参与保存
	 */
	private boolean isDbIgnore;

	public boolean isDbIgnore() {
		return isDbIgnore;
	}

	public void setDbIgnore(boolean dbIgnore) {
		isDbIgnore = dbIgnore;
	}

	public Area getArea() {
		return area;
	}

	public void setArea(Area area) {
		this.area = area;
	}

	public DynamicEntry getEntry() {
		return entry;
	}

	public void setEntry(DynamicEntry entry) {
		this.entry = entry;
	}

	public void setQuickAddNew(boolean quickAddNew) {
		this.quickAddNew = quickAddNew;
	}

	public boolean isQuickAddNew() {
		return quickAddNew;
	}

	/**
	 * Each subclass decides how its own control is looked up in the given view.
	 */
	public abstract Control getControl(IFormView view);

	//获取本对象控件当前保存值
	public Object getValue(IPageCache pagecache) {
		// This base returns only the in-memory field and ignores pagecache.
		return this.value;
	}

	//设置本对象控件当前保存值
	public void setValue(IPageCache pagecache, Object value) {
		this.value = value;
	}

	/**
	 * If both an area and an entry are set, the area wins. The entry's sign is used only when the
	 * area is null, so one of the two must be set before this call.
	 */
	public Container getContainer(IFormView view) {

		if (getArea() != null) {
			return view.getControl(getArea().getSign());
		}
		return view.getControl(getEntry().getSign());
	}

}
