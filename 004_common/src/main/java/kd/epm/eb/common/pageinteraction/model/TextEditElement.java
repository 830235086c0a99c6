/*
 * Models a plain text input on the page. addToFront builds text field metadata, placed in an entry
 * grid when the element belongs to an entry and otherwise in its area container. bindCtrlMapping
 * adds a text property to the form's runtime entity type when none exists under the sign, using
 * the static helper. getControl returns a TextEdit bound to the view under the sign.
 */
package kd.epm.eb.common.pageinteraction.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class TextEditElement extends Element {

	private static final long serialVersionUID = 1L;

	private String number;



	/**
	 * Set by the constructor; the code here only stores it.
	 */
	private String entity;

	/**
	 * editStyle (default 1) goes to the TextField and fieldStyle (default 0) to the field metadata
	 * in addToFront.
	 */
	private int editStyle;
	private int fieldStyle;

	private boolean showTitle;

	/**
	 * Defaults: edit style 1, field style 0, title shown.
	 */
	public TextEditElement(String name, String sign, String entity) {
		setName(name);
		setSign(sign);
		this.entity = entity;
		setEditStyle(1);
		setFieldStyle(0);
		setShowTitle(true);
	}

	/*
	 * 添加普通文本类型字段
	 */
	public static void addTextFieldToMainEntity(Container targContainer,
			MainEntityType targetEntity, EntityMetadata entityMetadata, String fieldKey, IDataModel model, IFormView view,
			boolean isDbIgnore) {
		// The property is named by fieldKey, and isDbIgnore is passed straight to setDbIgnore.
		TextProp fieldProp = new TextProp();

		fieldProp.setName(fieldKey);
		fieldProp.setDbIgnore(isDbIgnore);
		// For an EntryGrid container, the property is also added to the item type of the entry
		// property found under the container's key.
		targetEntity.addProperty(fieldProp);

		// 假如是在分录中创建
		if (targContainer instanceof EntryGrid) {
			((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
					.addProperty(fieldProp);
		}

		// Builds field metadata with a TextField under the same key, registers the field in the
		// entity metadata, then turns it into a runtime control tied to the model and view and
		// appends it to the container.
		FieldAp field = new FieldAp();
		field.setName(new LocaleString(fieldKey));
		field.setKey(fieldKey);
		TextField textFiled = new TextField();
		textFiled.setKey(fieldKey);
		textFiled.setEntityMetadata(entityMetadata);
		entityMetadata.getItems().add(textFiled);
		field.setField((Field) textFiled);
		Control control = field.buildRuntimeControl();
		control.setModel(model);
		control.setView(view);

		targContainer.getItems().add(control);
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public final void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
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

	public int getEditStyle() {
		return editStyle;
	}

	public final void setEditStyle(int editStyle) {
		this.editStyle = editStyle;
	}

	public int getFieldStyle() {
		return fieldStyle;
	}

	public final void setFieldStyle(int fieldStyle) {
		this.fieldStyle = fieldStyle;
	}

	@Override
	public void addToFront() {
		// An EntryFieldAp is used when the element belongs to an entry; otherwise a plain FieldAp
		// is used.
		ControlAp ap;
		if (getEntry() != null) {
			ap = new EntryFieldAp();
		} else {
			ap = new FieldAp();
		}
		((FieldAp) ap).setFireUpdEvt(true);
		((FieldAp) ap).setName(new LocaleString(getName()));
		((FieldAp) ap).setKey(getSign());
		TextField basedata = new TextField();
		basedata.setEditStyle(getEditStyle());
		((FieldAp) ap).setId(getSign());
		// The field's id and key equal the sign, the same as the metadata key and id.
		basedata.setId(getSign());
		basedata.setKey(getSign());
		((FieldAp) ap).setShowTitle(isShowTitle());
		((FieldAp) ap).setField((Field) basedata);
		// Runs after setShowTitle, so the showLabel setting replaces the showTitle set just above;
		// field style is applied after the defaults.
		setDefaultStyle(ap);
		((FieldAp) ap).setFieldStyle(getFieldStyle());

		// When there is no entry, the area must be set, because its container receives the
		// metadata.
		if (getEntry() != null) {
			getEntry().getEntryAp().getItems().add(ap);
		} else {
			getArea().getContainerap().getItems().add(ap);
		}

	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType = view.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		// Skipping signs that already exist avoids adding the same property twice when binding
		// runs again, as it does on each updatePage.
		if (!props.containsKey(getSign())) {
			addTextFieldToMainEntity(getContainer(view), mainEntityType, this.entityMeta, getSign(), view.getModel(), view,
					isDbIgnore());
		}
	}

	@Override
	public Control getControl(IFormView view) {
		// A new TextEdit is built on every call; inside an entry, its entry key is the entry's
		// sign.
		TextEdit edit = new TextEdit();
		edit.setKey(getSign());
		edit.setModel(view.getModel());
		edit.setView(view);
		if (getEntry() != null) {
			edit.setEntryKey(getEntry().getSign());
		}
		return edit;
	}

}
