/*
 * Models a form page as areas and dynamic entries whose elements are keyed by a sign string, and
 * ties those signs to live view controls. check loads entity metadata once and hands it to every
 * element, and bindCtrlMapping runs check before asking each area and entry to bind itself.
 * updatePage chains binding, addToFront and the client refresh in that order. The find methods
 * scan the lists in order, return the first match, and return null when nothing matches.
 */
package kd.epm.eb.common.pageinteraction.model;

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
import kd.epm.eb.common.pageinteraction.model.entry.DynamicEntry;

public class Page extends PageBasicInfo {

	private static final long serialVersionUID = 1L;

	private List<Area> areaList = new ArrayList<>();

	private List<DynamicEntry> entryList = new ArrayList<>();

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean isChangeable;

	public List<Area> getAreaList() {
		return areaList;
	}

	public void addArea(Area area) {
		areaList.add(area);
	}

	public void addEntry(DynamicEntry entry) {
		entryList.add(entry);

	}

	/**
	 * 是否可以切换模板
	 */
	public void setChangeable(boolean changeable) {
		isChangeable = changeable;
	}

	public boolean isChangeable() {
		return isChangeable;
	}

	/**
	 * 用于页面生成模型，此接口可以让用户自己实现如何加载页面模型内容. 自己实现不控制容器的新增,方法 addToFront
	 * 不能调用需要被bindCtrlMapping调用，然后把这个 sign作为控件的key设置值。
	 */
	public void bulidPage(IFormView view) {
	}

	/**
	 * 建立sign和view控件的关系。
	 */
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType = view.getModel().getDataEntityType();
		mainEntityType.getProperties();
		// Runs before the per-area binding so every element already has entity metadata when it
		// binds.
		check(view);
		areaList.forEach(a -> a.bindCtrlMapping(view));
		entryList.forEach(a -> a.bindCtrlMapping(view));

	}

	/**
	 * 将控件生产到运行时控件。
	 */
	public void addToFront() {
		areaList.forEach(a -> a.addToFront());
		entryList.forEach(a -> a.addToFront());

	}

	/**
	 * 根据sign查找对象
	 */
	public Control findControlBySign(IFormView view, String sign) {
		// Searches area elements only, with an exact, case-sensitive match, so an element that
		// lives only in an entry yields null.
		for (Area area : areaList) {
			for (Element ele : area.getElementListList()) {
				if (ele.getSign().equals(sign)) {
					return ele.getControl(view);
				}
			}
		}
		return null;
	}

	/**
	 * 根据sign查找对象
	 */
	public Element findElementBySign(String sign) {
		// Matches ignore case, and areas are scanned before entries, so an area element signed
		// "Amt" wins over an entry element signed "amt".
		for (Area area : areaList) {
			for (Element ele : area.getElementListList()) {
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

	/**
	 * 根据sign查找对象
	 */
	public Area findAreaBySign(String sign) {
		for (Area area : areaList) {
			if (area.getSign().equals(sign)) {
				return area;
			}
		}

		return null;
	}

	/**
	 * 根据sign查找对象
	 */
	public DynamicEntry findEntryBySign(String sign) {
		for (DynamicEntry entry : entryList) {
			if (entry.getSign().equals(sign)) {
				return entry;
			}
		}

		return null;
	}

	public void updatePage(IFormView view) {
		// Binding and addToFront must finish before the area and entry metadata below is rebuilt
		// and sent.
		bindCtrlMapping(view);
		addToFront();
		// Rebuilds each area's container metadata and sends it to the control keyed by that area's
		// sign.
		areaList.forEach(a -> view.updateControlMetadata(a.getSign(), a.getContainerap().createControl()));
		entryList.forEach(a -> {
			Map<String, Object> mapEntry = new HashMap<>();
			mapEntry.put("id", a.getSign());
			// Only the "columns" part of the entry's generated control metadata is forwarded to
			// the client.
			mapEntry.put("columns", a.getEntryAp().createControl().get("columns"));
			IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
			// Grid columns are pushed to the control keyed by the entry's sign; the id in the map
			// carries the same sign.
			clientViewProxy.preInvokeControlMethod(a.getSign(), "createGridColumns", new Object[] { mapEntry });
			view.updateView(a.getSign());
		});
	}

	public PageBasicInfo seaechSign(String sign) {
		// An area whose sign matches is returned before any of its elements are checked, and
		// entries are never searched.
		for (Area area : areaList) {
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
				// Clears each element in three places: the data entity field, the element's cached
				// value, and the page cache key. Elements inside entries are left untouched.
				plugin.getView().getModel().getDataEntity().set(ele.getSign(), null);
				ele.setValue(plugin.getPageCache(), null);
				plugin.getPageCache().put(ele.getSign(), null);
			}
		}
	}

	/**
	 * 加载完必要内容
	 */
	@Override
	public void check(IFormView view) {
		super.check(view);
		// Metadata loads only on the first call and is reused after that. The form id comes from
		// the entity name, and the entity id then comes from that form.
		if (entityMeta == null) {
			MainEntityType mainEntityType = view.getModel().getDataEntityType();
			FormMetadata formMeta = (FormMetadata) MetadataDao
					.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
			entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
		}
		// Runs on every call, so elements added after the first check still receive the metadata.
		areaList.forEach(a -> a.getElementListList().forEach(e -> e.setEntityMeta(entityMeta)));
		entryList.forEach(a -> a.getElementListList().forEach(e -> e.setEntityMeta(entityMeta)));

	}

}
