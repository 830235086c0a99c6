/*
 * Groups the fields of one entry of a dynamic form. Each added Element is linked back to this
 * entry, and binding to a view or adding to the front is passed to every held element in insertion
 * order. The EntryAp layout object is created lazily, keyed by the entry's sign.
 */
package kd.epm.eb.common.pageinteraction.model.entry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pageinteraction.model.PageBasicInfo;

/**
 * 动态单据中的分|行|集合
 **/
public class DynamicEntry extends PageBasicInfo {

	/**
	 * 当前集合下的所有字段
	 * */
	private List<Element> elementListList = new ArrayList<>();

	/**
	 * Transient, so it is not serialized; getEntryAp rebuilds it when it is null.
	 */
	private transient EntryAp entryAp;

	public DynamicEntry(String sign) {
		setSign(sign);
	}

	public void addElement(Element element) {
		this.elementListList.add(element);
		element.setEntry(this);
	}

	public List<Element> getElementListList() {
		return elementListList;
	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		elementListList.forEach(e -> e.bindCtrlMapping(view));
	}

	@Override
	public void addToFront() {
		elementListList.forEach(e -> e.addToFront());
	}

	public EntryAp getEntryAp() {
		if (entryAp == null) {
			entryAp = new EntryAp();
			entryAp.setKey(getSign());
		}
		return entryAp;
	}

}
