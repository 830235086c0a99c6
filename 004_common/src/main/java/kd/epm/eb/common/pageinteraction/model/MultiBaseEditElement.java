/*
 * Describes a multi-select base-data field, the counterpart of BaseEditElement. Binding adds a
 * multi-select property to the main entity type only when the sign is missing. Layout and control
 * both enable multiple selection, and the control also copies the drag and drop flags. A
 * DynamicObjectCollection value is kept in memory and also serialized into the page cache under
 * the sign. getValue rebuilds it from the cache as a plain list.
 */
package kd.epm.eb.common.pageinteraction.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;

public class MultiBaseEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private String number;

    private String entity;

    private String seq;

    /**
     * Passed to the field's fuzzy-query setting in addToFront.
     */
    private Boolean openFuzzyQueryBoolean=true;//允许模糊搜索

    public MultiBaseEditElement(String name, String sign, String entity) {
       setName(name);
       setSign(sign);
       this.entity = entity;
    }


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public Boolean getOpenFuzzyQueryBoolean() {
        return openFuzzyQueryBoolean;
    }
    public void setOpenFuzzyQueryBoolean(Boolean openFuzzyQueryBoolean) {
        this.openFuzzyQueryBoolean =openFuzzyQueryBoolean;
    }


    @Override
    public void bindCtrlMapping(IFormView view) {

        MainEntityType mainEntityType = view.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // As in the single-select element, an existing property of this sign is not added again.
        if (!props.containsKey(this.getSign())) {
            DataEntityUtils.addMultiBasedataF7ToMainEntity(this.getContainer(view), mainEntityType, this.getSign(), this.getEntity(), view.getModel(), view);
        }
    }

    @Override
    public void addToFront() {
        MulBasedataField basedata =new MulBasedataField();

        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setName(new LocaleString(getName()));
        f7Field.setKey(getSign());
        f7Field.setId(getSign());
        f7Field.setLabelDirection("true");
        // Multiple selection is set here on the layout and again on the control in getControl.
        f7Field.setF7MultipleSelect(true);
        basedata.setBaseEntityId(getEntity());
        basedata.setId(this.getSign());
        basedata.setKey(this.getSign());
        basedata.setOpenFuzzyQuery(openFuzzyQueryBoolean);
        f7Field.setField(basedata);
        f7Field.setQuickAddNew(this.isQuickAddNew());
        this.setDefaultStyle(f7Field);
        // Entry elements go into the entry layout; otherwise the area set by Area.addElement is
        // used.
        if(getEntry()!=null){
            getEntry().getEntryAp().getItems().add(f7Field);
        }else {
            getArea().getContainerap().getItems().add(f7Field);
        }

    }

    @Override
    public Control getControl(IFormView view) {
        MulBasedataEdit bsEdit=new MulBasedataEdit();
        bsEdit.setKey(getSign());
        bsEdit.setModel(view.getModel());
        bsEdit.setView(view);
        // The control enables batch filling and takes drag and drop from the inherited flags.
        bsEdit.setF7BatchFill(true);
        bsEdit.setF7MultipleSelect(true);
        bsEdit.setFieldKey(getSign());
        bsEdit.setDraggable(isDragable());
        bsEdit.setDroppable(isDropable());
        bsEdit.setDisplayProp("name");
        if(getEntry()!=null) {
            bsEdit.setEntryKey(getEntry().getSign());
        }
        return bsEdit;
    }


    /**
     * When the in-memory value is a DynamicObjectCollection and the cache has a string, that
     * string must deserialize to a list of strings, one per object. Each is rebuilt for this
     * element's entity, and the result is a List rather than a DynamicObjectCollection. Example: a
     * stored collection of two objects reads back as a two-element list. Without a cached string,
     * the collection itself is returned.
     */
    @Override
    public Object getValue(IPageCache pagecache) {
        Object oo=super.getValue(pagecache);
        String ss=pagecache.get(this.getSign());
        if(oo instanceof DynamicObjectCollection ){
            List<DynamicObject> re=new ArrayList<>();
            if( StringUtils.isNotEmpty(ss)) {
                List<String> ress = (List<String>) ObjectSerialUtil.deSerializedBytes(ss);

                    for(String s:ress){
                        re.add(ObjectSerialUtil.deSerializedToDynaObj(getEntity(), s));
                    }
                   return re;
            }
        }

        return oo;
    }

    @Override
    public void setValue(IPageCache pagecache, Object value) {

        super.setValue(pagecache, value);
        // Only collections are cached; other values, including null, update just the in-memory
        // field.
        if(value instanceof DynamicObjectCollection){
            pagecache.put(this.getSign(),ObjectSerialUtil.toSerializedToDynaObj((DynamicObjectCollection) value));
        }
    }
}
