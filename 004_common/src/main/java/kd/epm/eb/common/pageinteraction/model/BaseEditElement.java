/*
 * Describes a single-select base-data field on a dynamic page. bindCtrlMapping adds a property
 * named by the sign to the view's main entity type, addToFront builds the field layout and places
 * it in the element's entry or area, and getControl builds the matching edit control. Values live
 * in the inherited field, and DynamicObject values are also serialized into the page cache under
 * the sign.
 */
package kd.epm.eb.common.pageinteraction.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;

public class BaseEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private String number;

    private String entity;

    private String seq;

    private String displayProp;

    public BaseEditElement(String name, String sign, String entity) {
        setName(name);
        setSign(sign);
        this.entity = entity;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

   /**
    * Falls back to "name" when no display property was set or it is empty.
    */
   public String getDisplayProp(){
        if(StringUtils.isEmpty(displayProp)){
            return"name";
        }
        return displayProp;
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

    @Override
    public void bindCtrlMapping(IFormView view) {

        MainEntityType mainEntityType = view.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // Binding more than once leaves an existing property of the same sign alone.
        if (!props.containsKey(getSign())) {
            DataEntityUtils.addBasedataF7ToMainEntity(this.getContainer(view), mainEntityType,  getSign(), getEntity(), view.getModel(), view);
        }
    }

    @Override
    public void addToFront() {
        // The field id, field key and layout key all use the sign, matching the property name that
        // bindCtrlMapping registers.
        BasedataField basedata = new BasedataField();
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setName(new LocaleString(getName()));
        f7Field.setKey(getSign());
        f7Field.setLabelDirection("true");
        f7Field.setId(getSign());
        basedata.setId(getSign());
        basedata.setKey(getSign());
        basedata.setBaseEntityId(getEntity());
        basedata.setViewDetail(false);
        basedata.setDisplayProp(getDisplayProp());
        f7Field.setField(basedata);
        f7Field.setQuickAddNew(this.isQuickAddNew());
        this.setDefaultStyle(f7Field);
        // Inside an entry the field goes into the entry's layout. Otherwise the element relies on
        // its area, which Area.addElement sets.
        if(getEntry()!=null){
            getEntry().getEntryAp().getItems().add(f7Field);
        }else {
            getArea().getContainerap().getItems().add(f7Field);
        }
    }

    @Override
    public Control getControl(IFormView view) {
        BasedataEdit bsEdit=new BasedataEdit();
        bsEdit.setKey(getSign());
        bsEdit.setModel(view.getModel());
        bsEdit.setView(view);
        bsEdit.setFieldKey(getSign());
        bsEdit.setDisplayProp("name");
        // The entry key tells the control which entry it belongs to.
        if(getEntry()!=null) {
            bsEdit.setEntryKey(getEntry().getSign());
        }
        return bsEdit;
    }


    /**
     * When the in-memory value is a DynamicObject and the cache holds a string, returns what
     * deSerializedToDynaObj builds from that string for this element's entity. Otherwise the
     * in-memory value is returned as is.
     */
    @Override
    public Object getValue(IPageCache pagecache) {
        Object oo=super.getValue(pagecache);
        String ss=pagecache.get(this.getSign());
        if(oo instanceof DynamicObject && StringUtils.isNotEmpty(ss) ){
            return ObjectSerialUtil.deSerializedToDynaObj(getEntity(),ss);
        }
        return oo;
    }

    /**
     * Any other value, including null, updates only the in-memory field. A stale cached string is
     * used by getValue only while that field holds a DynamicObject.
     */
    @Override
    public void setValue(IPageCache pagecache, Object value) {
        super.setValue(pagecache, value);
        if(value instanceof DynamicObject){
            pagecache.put(this.getSign(),ObjectSerialUtil.toSerializedToDynaObj((DynamicObject)value));
        }
    }
}
