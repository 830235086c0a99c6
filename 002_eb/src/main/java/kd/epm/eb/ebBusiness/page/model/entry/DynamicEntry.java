/*
 * Groups page elements under one entry sign and forwards view binding and front-end registration
 * to each element in insertion order; its layout control is built lazily, keyed by the sign.
 */
package kd.epm.eb.ebBusiness.page.model.entry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.ebBusiness.page.model.Element;
import kd.epm.eb.ebBusiness.page.model.PageBasicInfo;

public class DynamicEntry extends PageBasicInfo {
    private List<Element> elementListList = new ArrayList<>();
    /**
     * Transient, so it is lost on Java serialization; getEntryAp rebuilds it whenever it is null.
     */
    private transient EntryAp entryAp;

    public DynamicEntry(String sign) {
        this.setSign(sign);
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

    /**
     * The key is copied from the sign only when the EntryAp is first created.
     */
    public EntryAp getEntryAp() {
        if (entryAp == null) {
            this.entryAp = new EntryAp();
            entryAp.setKey(getSign());
        }
        return this.entryAp;
    }
}
