/*
 * Models one layout region of a page as an ordered list of elements. Adding an element also points
 * that element back to this area. The region's panel definition is built lazily and keyed by the
 * area's sign. Binding and front-end calls are passed on to each element in list order.
 */
package kd.epm.eb.ebBusiness.page.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.container.FlexPanelAp;

public class Area extends PageBasicInfo {

	private static final long serialVersionUID = 1L;
	/**
	 * Kept in insertion order. Adding does not check for duplicate signs.
	 */
	private List<Element> elementListList = new ArrayList<Element>();

	/**
	 * Marked transient, so it is null after deserialization and is rebuilt by the lazy getter on
	 * next use.
	 */
	private transient ContainerAp containerap;
	private String userDefindSign;
	public String getUserDefindSign() {
		return userDefindSign;
	}

	public void setUserDefindSign(String userDefindSign) {
		this.userDefindSign = userDefindSign;
	}

	public Area(String sign) {
		this.setSign(sign);
	}


	public List<Element> getElementListList() {
		return elementListList;
	}

	/**
	 * The back-reference is set first so that Element.getContainer can find this area's control
	 * through its sign.
	 */
	public void addElement(Element element) {
		element.setArea(this);
		this.elementListList.add(element);
	}


	/**
	 * Matching ignores case. Only the first element with a matching sign is removed, and nothing
	 * happens when none matches.
	 */
	public void removeElememt(String sign) {
		Element ele = null;
		for (Element element : elementListList) {
			if (element.getSign().equalsIgnoreCase(sign)) {
				ele = element;
				break;
			}
		}
		if (ele != null) {
			elementListList.remove(ele);
		}
	}

	/**
	 * The first call creates a FlexPanelAp keyed by the current sign and caches it. Later changes
	 * to the sign do not rename the cached panel.
	 */
	public ContainerAp getContainerap() {
		if (this.containerap == null) {
			FlexPanelAp pageviewpanel = new FlexPanelAp();
			pageviewpanel.setKey(getSign());
			setContainerap(pageviewpanel);
			return pageviewpanel;
		}
		return this.containerap;
	}

	private void setContainerap(ContainerAp containerap) {
		this.containerap = containerap;
	}


	@Override
	public void bindCtrlMapping(IFormView view) {
		elementListList.forEach(e -> e.bindCtrlMapping(view));
	}


	@Override
	public void addToFront() {
		elementListList.forEach(e -> e.addToFront());
	}

}
