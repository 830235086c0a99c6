/*
 * Page keeps a list of areas and a list of dynamic entries, searches their elements by sign, and
 * pushes their layout to a form view. updatePage first binds controls through bindCtrlMapping,
 * which calls check to load the entity metadata once and hand it to every element. It then runs
 * addToFront, and finally sends each area's container control and each entry's grid columns to the
 * view. clearOldValue resets every area element's value in the data entity, in the element and in
 * the page cache.
 */
package kd.epm.eb.ebBusiness.page.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.epm.eb.ebBusiness.page.model.entry.DynamicEntry;

/**
 * 页面，核心逻辑类 以页面父容器为核心构建页面核心对象
 */
public class Page extends PageBasicInfo {

	private static final long serialVersionUID = 1L;

	private List<Area> areaList = new ArrayList<Area>();

	/**
	 * Entries are kept apart from areas, and only some lookups search them.
	 */
	private List<DynamicEntry> entryList = new ArrayList<DynamicEntry>();

	public List<Area> getAreaList() {
		return areaList;
	}

	public void addArea(Area area) {
		this.areaList.add(area);
	}

	public void addEntry(DynamicEntry entry) {
		this.entryList.add(entry);
	}

	// 是否可以改变布局
	private boolean isChangeable;

	public void setChangeable(boolean changeable) {
		this.isChangeable = changeable;
	}

	public boolean isChangeable() {
		return isChangeable;
	}

	public void bulidPage(IFormView view) {


	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		// 给元素赋 控件映射
		MainEntityType mainEntityType = view.getModel().getDataEntityType();
		mainEntityType.getProperties();
		// check must run before the areas and entries bind, so that every element already holds
		// the entity metadata.
		check(view);
		areaList.forEach(a -> a.bindCtrlMapping(view));
		entryList.forEach(a -> a.bindCtrlMapping(view));
	}

	@Override
	public void addToFront() {

		areaList.forEach(a -> a.addToFront());
		entryList.forEach(a -> a.addToFront());
	}

	// 根据sign，找到控件
	public Control findControlBySign(IFormView view, String sign) {
		// Only areas are searched, by exact sign, and the first match in list order wins.
		for (Area area : areaList) {
			for (Element ele : area.getElementListList()) {
				if (ele.getSign().equals(sign)) {
					return ele.getControl(view);
				}
			}
		}
		return null;
	}

	public Element findElementBySign(String sign) {
		for (Area area : areaList) {
			for (Element ele : area.getElementListList()) {
				// Matching ignores case, so "Amount" finds an element signed "amount"; areas are
				// searched before entries.
				if (ele.getSign().equalsIgnoreCase(sign)) {
					return ele;
				}
			}
		}
		for (DynamicEntry entry : entryList) {
			for (Element ele : entry.getElementListList()) {
				if (ele.getSign().equalsIgnoreCase(sign)) {
					return ele;
				}
			}
		}
		return null;

	}

	public Area findAreaBySign(String sign) {

		for (Area area : areaList) {
			// Exact, case-sensitive match; a sign that exists only on an entry returns null here.
			if (area.getSign().equals(sign)) {
				return area;
			}
		}

		return null;
	}

	public DynamicEntry findEntryBySign(String sign) {

		for (DynamicEntry entry : entryList) {
			if (entry.getSign().equals(sign)) {
				return entry;
			}
		}

		return null;
	}

	public void updatePage(IFormView view) {
		bindCtrlMapping(view);
		addToFront();

		// Each area's container control is rebuilt and sent to the view under the area's own sign.
		areaList.forEach(a -> view.updateControlMetadata(a.getSign(), a.getContainerap().createControl()));
		// Every entry sends its columns to the grid control keyed by its own sign, then refreshes
		// the view under its sign.
		this.entryList.forEach(a -> {
			Map<String, Object> mapEntry = new HashMap<>();
			mapEntry.put("id", a.getSign());
			mapEntry.put("columns", a.getEntryAp().createControl().get("columns"));
			IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
			clientViewProxy.preInvokeControlMethod(a.getSign(), "createGridColumns", new Object[] { mapEntry });
			view.updateView(a.getSign());
		});

	}

	public PageBasicInfo seaechSign(String sign) {
		for (Area area : areaList) {
			// An area's own sign is tested before its elements, so an area and an element sharing
			// a sign resolve to the area; entries are never searched.
			if (area.getSign().equals(sign)) {
				return area;
			}
			for (Element ele : area.getElementListList()) {
				if (ele.getSign().equals(sign)) {
					return ele;
				}
			}
		}

		return null;
	}

	public void clearOldValue(AbstractFormPlugin plugin) {
		for (Area area : areaList) {
			for (Element ele : area.getElementListList()) {
				// The value is cleared in three places so the model, the element and the page
				// cache stay in step.
				plugin.getView().getModel().getDataEntity().set(ele.getSign(), null);
				ele.setValue(plugin.getPageCache(), null);
				plugin.getPageCache().put(ele.getSign(), null);
			}
		}
	}

	@Override
	public void check(IFormView view) {
		super.check(view);
		// The metadata is loaded only when the field is still null: the form is found by the
		// entity type's name, and the entity metadata by the form's entity id.
		if (this.entityMeta == null) {
			MainEntityType mainEntityType = view.getModel().getDataEntityType();
			String formMetadataPageId = MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form);
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(formMetadataPageId, MetaCategory.Form);
			EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
					MetaCategory.Entity);
			this.entityMeta = entityMeta;
		}
		// The shared metadata is reassigned to every element on each call, including elements
		// added after the first load.
		areaList.forEach(a -> a.getElementListList().forEach(e -> e.setEntityMeta(this.entityMeta)));
		entryList.forEach(a -> a.getElementListList().forEach(e -> e.setEntityMeta(this.entityMeta)));
	}

}
