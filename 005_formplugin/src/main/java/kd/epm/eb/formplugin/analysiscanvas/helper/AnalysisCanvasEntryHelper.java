package kd.epm.eb.formplugin.analysiscanvas.helper;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.business.analysiscanvas.model.CompareHead;

/**
 * 分录动态生成
 */
public class AnalysisCanvasEntryHelper {

	/**
	 * Currently unused in this class.
	 */
	private static final int CHAR_WIDTH = 15;

	/**
	 * 更新表格
	 *
	 * @param entryAp
	 * @param formView
	 * @return void
	 */
	public static void updateEntry(EntryAp entryAp, IFormView formView) {
		IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
		// Rebuilds the grid columns on the client from the entry's current items, so call it after
		// fields or groups are added.
		clientViewProxy.preInvokeControlMethod(entryAp.getKey(), "createGridColumns", new Object[]{entryAp.createControl()});
	}

	/**
	 * 创建分录(启用顺序号)
	 *
	 * @param key
	 * @return kd.bos.metadata.form.control.EntryAp
	 */
	public static EntryAp createEntry(String key) {
		EntryAp entryAp = new EntryAp();
		entryAp.setKey(key);
		// Turns on ordering and filtering for the entry, and setShowSeq shows the sequence-number
		// column.
		entryAp.setOrderAndFilter(1);
		entryAp.setShowSeq(true);
		return entryAp;
	}

	/**
	 * 新增分录的文本字段并加入分录
	 *
	 * @param entryAp
	 * @param fieldKey
	 * @param name
	 * @param textAlign 显示类型(left, center, right)
	 * @return kd.bos.metadata.form.control.FieldAp
	 */
	public static FieldAp createEntryTextFieldAp(EntryAp entryAp, String fieldKey, String name, String textAlign) {
		EntryFieldAp textFieldAp = createEntryTextFieldAp(fieldKey, name, textAlign);
		entryAp.getItems().add(textFieldAp);
		return textFieldAp;
	}

	/**
	 * 新增分录的文本字段
	 *
	 * @param fieldKey
	 * @param name
	 * @param textAlign 显示类型(left, center, right)
	 * @return kd.bos.metadata.form.control.EntryFieldAp
	 */
	public static EntryFieldAp createEntryTextFieldAp(String fieldKey, String name, String textAlign) {
		// create entryFieldAp
		EntryFieldAp textFieldAp = new EntryFieldAp();
		textFieldAp.setId(fieldKey);
		textFieldAp.setKey(fieldKey);
		// 列头名称及列表列宽
		textFieldAp.setName(new LocaleString(name));
		// Update events fire for this column; width is fixed at 150px whatever the text length.
		textFieldAp.setFireUpdEvt(true);
		textFieldAp.setWidth(new LocaleString("150px"));
		// 设置对齐方式
		textFieldAp.setTextAlign(textAlign);

		//set field
		TextField textField = new TextField();
		textField.setId(fieldKey);
		textField.setKey(fieldKey);
		textField.setMustInput(false);
		// Column text is limited to 20 characters.
		textField.setMaxLength(20);
		textField.setEditStyle(1);
		textFieldAp.setField(textField);

		return textFieldAp;
	}

	/**
	 * 注册分录的实体(注意：使用文本控件时使用)
	 *
	 * @param entityType
	 * @param fieldKey
	 * @return void
	 */
	public static void registerSimpleProp(EntityType entityType, String fieldKey) {
		TextProp textProp = new TextProp();
		textProp.setName(fieldKey);
		// The property is not persisted to the database, so values in these dynamic columns exist
		// only in the page model.
		textProp.setDbIgnore(true);
		entityType.registerSimpleProperty(textProp);
	}

	/**
	 * 创建分录文本控件(注意：使用文本控件时使用)
	 *
	 * @param key
	 * @param entryKey
	 * @param dataModel
	 * @param view
	 * @return kd.bos.form.field.TextEdit
	 */
	public static TextEdit createEntryTextCtl(String key, String entryKey, IDataModel dataModel, IFormView view) {
		// The control is built by hand for a dynamically added column; it needs a view, a model
		// and the entry key to bind to data.
		TextEdit edit = new TextEdit();
		edit.setKey(key);
		edit.setView(view);
		edit.setModel(dataModel);
		edit.setEntryKey(entryKey);
		return edit;
	}


	/**
	 * 创建分录字段分组
	 *
	 * @param entryAp
	 * @param fieldKey 标题字段
	 * @param name 标题
	 * @param child 子字段
	 * @param textAlign 显示类型(left, center, right)
	 * @return void
	 */
	public static void createEntryFieldGroupAp(EntryAp entryAp, String fieldKey, String name, List<CompareHead> child,
			String textAlign) {

		// Group header over the child columns; each child becomes a 150px text column keyed by its
		// field key.
		EntryFieldGroupAp entryFieldGroupAp = new EntryFieldGroupAp();
		entryFieldGroupAp.setName(new LocaleString(name));
		entryFieldGroupAp.setKey(fieldKey);
		// 添加实体
		child.forEach(c -> {
			FieldAp entryTextFieldAp = createEntryTextFieldAp(c.getFieldKey(), c.getName(), textAlign);
			entryFieldGroupAp.getItems().add(entryTextFieldAp);
		});

		entryAp.getItems().add(entryFieldGroupAp);
	}

}
