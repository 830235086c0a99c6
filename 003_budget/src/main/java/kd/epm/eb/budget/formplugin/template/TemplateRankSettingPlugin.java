/*
 * Lets the user arrange a template area's dimensions between a row panel and a column panel by
 * dragging them, then writes the arrangement back into the area range entry of the template model.
 * Row and column lists of "epm_"-prefixed keys, plus maps from each key to its display name and
 * dimension sequence, live as JSON in the page cache and are read and written back on every call.
 * loadRowEntry/loadColEntry push panel layouts to the client and record the field keys that
 * bindCtrlMapping then turns into dynamic text properties and controls. A drop event reorders the
 * cached lists and rebuilds both panels; the confirm operation rebuilds the area's dimension
 * entries and either returns the model to the parent or asks before discarding member settings.
 */
package kd.epm.eb.budget.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.ebBusiness.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.ColDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.Dimension;
import kd.epm.eb.ebBusiness.template.model.PageDimPropEntry;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.RowDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.template.model.ViewPointDimensionEntry;

public class TemplateRankSettingPlugin extends AbstractTemplateBasePlugin {

	/**
	 * Page cache keys holding the JSON lists of row and column field keys; bindCtrlMapping also
	 * uses them as prefixes for the "rowFields"/"colFields" keys and the "rowpanel"/"colpanel"
	 * container keys.
	 */
	private static final String row = "row";
	private static final String col = "col";
	/**
	 * Keys of the two flex panels on the client; a drop onto one of these, rather than onto a
	 * field, appends the dragged field to that panel.
	 */
	private static final String rowpanel = "rowpanel";
	private static final String colpanel = "colpanel";
	/**
	 * Page cache keys for the JSON maps from field key to dimension name ("map") and from field
	 * key to dimension sequence stored as a string ("seq").
	 */
	private static final String allname = "map";
	private static final String allseq = "seq";

	@Override
	public void initialize() {
		super.initialize();
		this.addItemClickListeners("toolbarap");
		this.addClickListeners("btn_confirm", "btn_cancel");
		// On first setup the "rowFields"/"colFields" cache entries are absent, so this returns at
		// once; on later setups it uses the cached keys to add the dynamic properties and controls
		// again.
		bindCtrlMapping();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Column runs before row, and each merges its entries into the shared name and sequence
		// maps read back from the cache, so both sets of keys survive; the field keys must be
		// cached before bindCtrlMapping reads them.
		loadColEntry(template);
		loadRowEntry(template);
		bindCtrlMapping();
		this.getControl(rowpanel).setDroppable(true);// 设置容器是否接收被拖拽进来的控件
		this.getControl(colpanel).setDroppable(true);// 设置容器是否接收被拖拽进来的控件
	}

	/*
	 * 
	 * 给fastpanel加入字段
	 */
	private void bindCtrlMapping(String item) {
		String f7MapFields = getPageCache().get(item + "Fields");
		if (StringUtils.isEmpty(f7MapFields)) {
			return;
		}
		String[] fields = f7MapFields.split(";");

		// The main entity type here is the copy made in getEntityType, so the properties added
		// below affect only this form.
		MainEntityType mainEntityType = this.getModel().getDataEntityType();
		// 获取表单元数据
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
		EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
				MetaCategory.Entity);
		// For each cached key, adds a text property and a runtime control to the panel named item
		// + "panel", then shows the dimension name as the field value.
		for (String sign : fields) {
			addTextFieldToMainEntity((Container) this.getControl(item + "panel"), mainEntityType, entityMeta, sign,
					this.getModel(), this.getView());
			// The value comes from the name map filled by getRowEntry/getColEntry; for example
			// "epm_account" maps to that dimension's name.
			getModel().setValue(sign, getNameMap().get(sign));
			this.getControl(sign).setDraggable(true);
			this.getControl(sign).setDroppable(true);
		}
	}

	/*
	 * 
	 * 给fastpanel加入字段
	 */
	private void bindCtrlMapping() {
		bindCtrlMapping(row);
		bindCtrlMapping(col);
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// A clone of the original type is handed to the model so addProperty calls in
			// addTextFieldToMainEntity change this copy rather than the original instance.
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		String ctrlKey = e.getKey();
		// Dynamic field keys have no control in the static form metadata, so a draggable,
		// droppable TextEdit bound to this model and view is built on demand.
		if (ctrlKey.startsWith("epm_")) {
			// 以下构造用于展示数据的文本控件
			TextEdit edit = new TextEdit();
			edit.setKey(ctrlKey);
			edit.setModel(this.getModel());
			edit.setView(this.getView());
			edit.setDraggable(true);
			edit.setDroppable(true);
			e.setControl(edit);
		}
	}

	/*
	 * 
	 * 界面加载卡片
	 */
	private void loadRowEntry(TemplateModel template) {

		// Taken from the page cache when present, so after a drop this reflects the reordered list
		// instead of the template.
		List<String> row = getRowEntry();

		FlexPanelAp rowpanel = new FlexPanelAp();
		rowpanel.setKey("rowpanel");
		if (row.size() > 0) {
			addItems(rowpanel, row);
		}

		// Sends the whole panel layout to the client; with an empty list the panel goes out with
		// an empty items array.
		updateControlMetadata("rowpanel", rowpanel.createControl());

		StringBuilder sb = new StringBuilder();

		// Keys are joined with ';' for bindCtrlMapping, e.g. [epm_a, epm_b] becomes "epm_a;epm_b";
		// an empty list leaves "", which bindCtrlMapping skips.
		for (String string : row) {
			sb.append(string).append(';');
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		getPageCache().put("rowFields", sb.toString());
	}

	/*
	 * 
	 * 界面加载卡片
	 */
	private void loadColEntry(TemplateModel template) {
		List<String> col = getColEntry();

		FlexPanelAp colpanel = new FlexPanelAp();
		colpanel.setKey("colpanel");
		if (col.size() > 0) {
			addItems(colpanel, col);
		}

		updateControlMetadata("colpanel", colpanel.createControl());

		StringBuilder sb = new StringBuilder();

		for (String string : col) {
			sb.append(string).append(';');
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		getPageCache().put("colFields", sb.toString());
	}

	/*
	 * 
	 * 行维度
	 */
	@SuppressWarnings("unchecked")
	private List<String> getRowEntry() {
		// The template is consulted only on first use; afterwards the cached list, changed by
		// interChange, is authoritative.
		if (this.getPageCache().get(row) == null) {
			Map<String, String> map = getNameMap();
			Map<String, String> seq = getSeqMap();
			List<String> list = new ArrayList<String>();
			AreaRangeEntry ae = null;

			List<DynamicObject> rank = getRankDim();
			// Takes the first area range entry matching this form's area that has at least one row
			// or column dimension.
			for (AreaRangeEntry area : getTemplateModel().getAreaRangeEntries()) {
				if (!area.getAreaRange().equals(this.getArea())) {
					continue;
				}
				if (area.getRowDimEntries().size() > 0 || area.getColDimEntries().size() > 0) {
					ae = area;
					break;
				}
			}
			// With no such entry, the first dimension from getRankDim becomes the only row
			// dimension; getColEntry puts the remaining ones into the columns.
			if (ae == null) {
				DynamicObject obj = rank.get(0);
				list.add("epm_" + obj.getString("number").toLowerCase());
				map.put("epm_" + obj.getString("number").toLowerCase(), obj.getString("name"));
				seq.put("epm_" + obj.getString("number").toLowerCase(),
						QueryDimensionServiceHelper
								.getMsgByNumber(getTemplateModel().getModelId(), obj.getString("number"))
								.getString("dseq"));
			} else {
				for (RowDimensionEntry re : ae.getRowDimEntries()) {
					list.add("epm_" + re.getDimension().getNumber().toLowerCase());
					map.put("epm_" + re.getDimension().getNumber().toLowerCase(), re.getDimension().getName());
					seq.put("epm_" + re.getDimension().getNumber().toLowerCase(), QueryDimensionServiceHelper
							.getMsgByNumber(getTemplateModel().getModelId(), re.getDimension().getNumber())
							.getString("dseq"));
				}
			}
			// The name and sequence maps are written back because getNameMap and getSeqMap return
			// deserialized copies, not the cached objects.
			getPageCache().put(row, SerializationUtils.toJsonString(list));
			getPageCache().put(allname, SerializationUtils.toJsonString(map));
			getPageCache().put(allseq, SerializationUtils.toJsonString(seq));
		}
		List<String> rp = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(row), List.class);

		return rp;
	}

	/*
	 * 
	 * 列维度
	 */
	@SuppressWarnings("unchecked")
	private List<String> getColEntry() {
		// Same as getRowEntry but for the column list; both share the name and sequence maps.
		if (this.getPageCache().get(col) == null) {
			Map<String, String> map = getNameMap();
			Map<String, String> seq = getSeqMap();
			List<String> list = new ArrayList<String>();
			AreaRangeEntry ae = null;

			List<DynamicObject> rank = getRankDim();
			for (AreaRangeEntry area : getTemplateModel().getAreaRangeEntries()) {
				if (!area.getAreaRange().equals(this.getArea())) {
					continue;
				}
				if (area.getRowDimEntries().size() > 0 || area.getColDimEntries().size() > 0) {
					ae = area;
					break;
				}
			}
			if (ae == null) {
				// getRankDim builds a new list on each call, so dropping index 0 here skips the
				// dimension getRowEntry placed in the rows.
				rank.remove(0);
				for (DynamicObject obj : rank) {
					list.add("epm_" + obj.getString("number").toLowerCase());
					map.put("epm_" + obj.getString("number").toLowerCase(), obj.getString("name"));
					seq.put("epm_" + obj.getString("number").toLowerCase(),
							QueryDimensionServiceHelper
									.getMsgByNumber(getTemplateModel().getModelId(), obj.getString("number"))
									.getString("dseq"));
				}
			} else {
				// The sequence for each key is looked up again by dimension number and stored as a
				// string; handleAreaRangAndClose later parses it with Integer.parseInt.
				for (ColDimensionEntry re : ae.getColDimEntries()) {
					list.add("epm_" + re.getDimension().getNumber().toLowerCase());
					map.put("epm_" + re.getDimension().getNumber().toLowerCase(), re.getDimension().getName());
					seq.put("epm_" + re.getDimension().getNumber().toLowerCase(), QueryDimensionServiceHelper
							.getMsgByNumber(getTemplateModel().getModelId(), re.getDimension().getNumber())
							.getString("dseq"));
				}
			}
			getPageCache().put(col, SerializationUtils.toJsonString(list));
			getPageCache().put(allname, SerializationUtils.toJsonString(map));
			getPageCache().put(allseq, SerializationUtils.toJsonString(seq));
		}
		List<String> cp = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(col), List.class);

		return cp;
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> getNameMap() {
		// An empty JSON map is seeded on first use so later reads never find the key missing;
		// callers must put changes back themselves.
		if (this.getPageCache().get(allname) == null) {
			Map<String, String> map = new HashMap<String, String>();
			getPageCache().put(allname, SerializationUtils.toJsonString(map));
		}
		Map<String, String> map = (Map<String, String>) SerializationUtils
				.fromJsonString(getPageCache().get(allname), Map.class);

		return map;
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> getSeqMap() {
		if (this.getPageCache().get(allseq) == null) {
			Map<String, String> map = new HashMap<String, String>();
			getPageCache().put(allseq, SerializationUtils.toJsonString(map));
		}
		Map<String, String> map = (Map<String, String>) SerializationUtils
				.fromJsonString(getPageCache().get(allseq), Map.class);

		return map;
	}

	private void addItems(FlexPanelAp pageviewpanel, List<String> list) {

		// One centered, title-less text entry field per key, keyed and named by the key itself, so
		// the client panel has a cell for each dimension.
		for (String e : list) {
			EntryFieldAp entryField = new EntryFieldAp();
			entryField.setName(new LocaleString(e));
			entryField.setKey(e);

			TextField textField = new TextField();
			entryField.setField(textField);
			entryField.setShowTitle(false);
			entryField.setTextAlign("center");
			entryField.setFieldTextAlign("center");
			entryField.setLock("new,edit,view");

			pageviewpanel.getItems().add(entryField);
		}
	}

	/**
	 * Add one property and one field to main EntityType and Metadata control to right place.
	 */
	private void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity,
			EntityMetadata entityMeta, String fieldKey, IDataModel model, IFormView view) {
		// 构造属性
		TextProp fieldprop = new TextProp();
		// 属性包含名标识
		fieldprop.setName(fieldKey);
		// 主实体类型里添加此属性
		targetEntity.addProperty(fieldprop);
		// 容器为分录表格时，属性同时加入分录的行类型
		if (targContainer instanceof EntryGrid) {
			((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
					.addProperty(fieldprop);
		}
		// 生成元数据控件fieldAp-控件元数据
		FieldAp field = new FieldAp();
		// 控件字段标识
		field.setName(new LocaleString(fieldKey));
		field.setKey(fieldKey);
		// 构造字段
		TextField textFiled = new TextField();
		textFiled.setKey(fieldKey);
		// 设置实体元数据，供字段去构造控件
		textFiled.setEntityMetadata(entityMeta);
		// The field is also added to the entity metadata items, which buildRuntimeControl uses to
		// build the control.
		entityMeta.getItems().add(textFiled);
		// 字段放入控件元数据中
		field.setField(textFiled);
		// 单据容器中添加该字段控件(元数据)
		Control control = field.buildRuntimeControl();
		control.setModel(model);
		control.setView(view);
		// When the container is an EntryGrid, the property was added above to the entry row type
		// as well, so the grid rows carry it too.
		targContainer.getItems().add(control);

	}

	public void customEvent(final CustomEventArgs e) {
		String name = e.getEventName();
		// The client reports a drop as a custom event; only drops whose dragged item is a
		// dimension field, prefixed "epm_", change anything.
		if ("drop".equals(name)) {

			String eventArgs = e.getEventArgs();
			String[] msg = translateMessage(eventArgs);

			String target = msg[0];
			String source = msg[1];

			if (source.startsWith("epm_")) {
				interChange(target, source);

				FlexPanelAp colpanel = new FlexPanelAp();
				colpanel.setKey("colpanel");

				FlexPanelAp rowpanel = new FlexPanelAp();
				rowpanel.setKey("rowpanel");

				// Both panels are first replaced by empty layouts, then reloaded from the updated
				// cached lists, so no stale items remain on the client.
				updateControlMetadata("colpanel", colpanel.createControl());
				updateControlMetadata("rowpanel", rowpanel.createControl());

				loadColEntry(template);
				loadRowEntry(template);

				// Adds the properties and controls again for the reloaded keys and sets their
				// display names as values.
				bindCtrlMapping();

				RedisModelCache cache = new RedisModelCache((IRefrencedataProvider) this.getView().getService(IDataModel.class),
						this.getModel().getDataEntityType(), this.getView().getPageId());

				// The data entity, including the values just set, is written to the page's model
				// cache keyed by this page id.
				cache.storeAll(this.getModel().getDataEntity());

				// Marks the form as changed after the reorder.
				this.getModel().setDataChanged(true);
			}
		}
	}

	private String[] translateMessage(String text) {
		// Strips the outer brackets, splits on commas and strips each piece's quotes, e.g.
		// ["rowpanel","epm_account"] gives target "rowpanel" and source "epm_account"; names
		// containing commas would be split.
		text = text.substring(1, text.length() - 1);
		String[] msg = text.split(",");
		for (int i = 0; i < msg.length; i++) {
			msg[i] = msg[i].substring(1, msg[i].length() - 1);
		}

		return msg;
	}

	private void interChange(String target, String source) {

		List<String> rowlist = getRowEntry();
		List<String> collist = getColEntry();

		// A source not in the row list is treated as a column field.
		String sourcePanel = rowlist.contains(source) ? rowpanel : colpanel;
		String targetPanel = "";

		if (target.startsWith("epm_")) {

			targetPanel = rowlist.contains(target) ? rowpanel : colpanel;

			List<String> tarlist = targetPanel.equals(rowpanel) ? rowlist : collist;
			List<String> sorlist = sourcePanel.equals(rowpanel) ? rowlist : collist;

			// The target's index is taken before removal, so in row [a,b,c] dropping a onto c
			// gives [b,c,a], while dropping c onto a gives [c,a,b].
			int tarnum = tarlist.indexOf(target);
			int sornum = sorlist.indexOf(source);

			sorlist.remove(sornum);
			tarlist.add(tarnum, source);
		} else if (rowpanel.equals(target) || colpanel.equals(target)) {
			targetPanel = target;

			List<String> tarlist = targetPanel.equals(rowpanel) ? rowlist : collist;
			List<String> sorlist = sourcePanel.equals(rowpanel) ? rowlist : collist;

			// Dropping on a panel background removes the field from its list and appends it to the
			// end of the target panel's list.
			int sornum = sorlist.indexOf(source);

			sorlist.remove(sornum);
			tarlist.add(source);
		}

		// Both lists are written back in every case; a target that is neither a field nor a panel
		// leaves them unchanged.
		getPageCache().put(col, SerializationUtils.toJsonString(collist));
		getPageCache().put(row, SerializationUtils.toJsonString(rowlist));

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		String operateKey = eventArgs.getOperateKey();
		switch (operateKey) {
		case "confirm":
			if (eventArgs.getOperationResult().isSuccess()) {
				// Refuses to close while either panel is empty, since an area needs at least one
				// row and one column dimension.
				if (getColEntry().size() <= 0 || getRowEntry().size() <= 0) {
					this.getView().showTipNotification(
							ResManager.loadKDString("行维或列维至少保留1个维度。", "TemplateRankSettingPlugin_0", "epm-eb-budget", new Object[0]));
					return;
				}
				handleAreaRangAndClose(true);
			} else {
				List<IOperateInfo> errorInfos = eventArgs.getOperationResult().getAllErrorOrValidateInfo();
				// On failure, only the first error or validation message is shown.
				this.getView().showErrorNotification(errorInfos.get(0).getMessage());
			}
			break;
		}
	}

	private void handleAreaRangAndClose(boolean confirm) {

		TemplateModel model = getTemplateModel();
		DynamicObject temp = null;
		AreaRangeEntry areaentry = null;
		// Signature of the area's row and column dimensions before the rebuild, compared with the
		// one taken afterwards.
		String before = collectRowAndColDimNum();
		boolean isNewArea = false;

		// An existing entry for this area is reused and only its start position is updated.
		for (AreaRangeEntry area : model.getAreaRangeEntries()) {
			if (area.getAreaRange().equals(this.getArea())) {
				areaentry = area;
				area.setStartPosition(this.getStartPoint());
				break;
			}
		}

		if (areaentry == null) {
			areaentry = new AreaRangeEntry(model);
			areaentry.setAreaRange(this.getArea());
			areaentry.setStartPosition(this.getStartPoint());
			isNewArea = true;
		}

		// Entries are cleared and rebuilt in the order of the cached lists, so the panel order
		// becomes the dimension order.
		areaentry.getRowDimEntries().clear();
		areaentry.getColDimEntries().clear();

		for (String row : getRowEntry()) {
			// Each key's cached sequence finds the dimension in the model and is also stored as
			// the entry's seq.
			temp = QueryDimensionServiceHelper.getDimByDseq(Integer.parseInt(getSeqMap().get(row)),
					model.getModelId());
			Dimension dim = convertDynaObj2Dimension(temp);
			RowDimensionEntry rowDimEntry = new RowDimensionEntry(areaentry);
			rowDimEntry.setDimension(dim);
			rowDimEntry.setSeq(Integer.parseInt(getSeqMap().get(row)));
			areaentry.addRowDimEntry(rowDimEntry);
		}

		for (String col : getColEntry()) {
			temp = QueryDimensionServiceHelper.getDimByDseq(Integer.parseInt(getSeqMap().get(col)),
					model.getModelId());
			Dimension dim = convertDynaObj2Dimension(temp);
			ColDimensionEntry colDimEntry = new ColDimensionEntry(areaentry);
			colDimEntry.setDimension(dim);
			colDimEntry.setSeq(Integer.parseInt(getSeqMap().get(col)));
			areaentry.addColDimEntry(colDimEntry);
		}

		// A new area entry is added to the model only once it has been filled.
		if (isNewArea) {
			model.getAreaRangeEntries().add(areaentry);
		}

		String after = collectRowAndColDimNum();
		// The flag tells the consumer whether the row/column arrangement differs from what it was
		// before.
		model.put("isChange", !before.equals(after));

		boolean isFromChangeArea = getFormCustomParam("isFromChangeArea") == null ? false
				: (Boolean) getFormCustomParam("isFromChangeArea");

		// Calls coming from an area change always return the model; an unchanged arrangement just
		// closes; when the area previously had dimensions ("" or "|" mean it had none) the user
		// must confirm first; otherwise the model is returned directly.
		if (isFromChangeArea) {
			returnDataToParent(this.getTemplateModel());
			this.getView().close();
		} else if (before.equals(after)) {
			this.getView().close();
		} else if (StringUtils.isNotEmpty(before) && !"|".equals(before)) {
			// The rebuilt model is cached before the dialog because confirmCallBack runs on a
			// later round trip and returns getTemplateModel() to the parent.
			cacheTemplateModel();
			this.getView().showConfirm(
					ResManager.loadKDString("行列维已发生变动，请确认清空维度成员设置信息？", "TemplateRankSettingPlugin_1", "epm-eb-budget", new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("change_confirm", this));
		} else {
			returnDataToParent(this.getTemplateModel());
			this.getView().close();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		if ("change_confirm".equals(callBackId)) {
			// Only Yes returns the model, with isChange forced true; any answer closes the form.
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				getTemplateModel().put("isChange", true);
				returnDataToParent(this.getTemplateModel());
			}
			this.getView().close();
		}
	}

	/**
	 * 将原始所有维度行维度|列维度
	 * 
	 * @return 格式：r1r2r3...|c1c2c3...
	 */
	private String collectRowAndColDimNum() {
		// Concatenates the member entity numbers of the matching area's row dimensions, a '|',
		// then those of its column dimensions, e.g. rows X, Y and column Z give "XY|Z"; no
		// matching area gives "".
		StringBuilder sb = new StringBuilder();
		String area = getArea();
		getTemplateModel().getAreaRangeEntries().forEach(e -> {
			if (area.equals(e.getAreaRange())) {
				e.getRowDimEntries().forEach(r -> {
					sb.append(r.getDimension().getMemberEntityNumber());
				});
				sb.append('|');
				e.getColDimEntries().forEach(c -> {
					sb.append(c.getDimension().getMemberEntityNumber());
				});
			}
		});
		return sb.toString();
	}

	private String getArea() {
		String area = (String) this.getView().getFormShowParameter().getCustomParam("areaRange");
		return area;
	}

	private String getStartPoint() {
		String start = (String) this.getView().getFormShowParameter().getCustomParam("startPosition");
		return start;
	}

	private List<DynamicObject> getRankDim() {

		// Numbers of the dimensions already used by page, page-property and viewpoint entries are
		// passed to getOthersDim to get the dimensions offered here.
		List<String> numbers = new ArrayList<String>(10);
		for (PageDimensionEntry pe : getTemplateModel().getPageDimensionEntries()) {
			numbers.add(pe.getDimension().getNumber());
		}

		for (PageDimPropEntry pe : getTemplateModel().getPagePropEntries()) {
			numbers.add(pe.getDimension().getNumber());
		}

		for (ViewPointDimensionEntry ve : getTemplateModel().getViewPointDimensionEntries()) {
			numbers.add(ve.getDimension().getNumber());
		}

		List<DynamicObject> rank = QueryDimensionServiceHelper.getOthersDim(numbers, getTemplateModel().getModelId());

		// The intercompany dimension is dropped when checkIcEnt is false for the model; the loop
		// breaks right after remove so iteration never resumes on the changed list.
		for (DynamicObject obj : rank) {
			// 模型未启用内部往来时去掉往来维度
			if (DimTypesEnum.INTERCOMPANY.getNumber().equals(obj.getString("number"))
					&& !QueryDimensionServiceHelper.checkIcEnt(getTemplateModel().getModelId())) {
				rank.remove(obj);
				break;
			}
		}

		return rank;
	}

	/**
	 * 更新控件元数据
	 * 
	 * @param key
	 * @param ctl
	 */
	private void updateControlMetadata(String key, Map<String, Object> ctl) {
		List<Object> paras = new ArrayList<>(2);
		paras.add(key);// parameter1: controlKey
		// Guarantees an "items" entry, so a panel with no fields is sent as an empty array, which
		// clears it on the client.
		if (ctl.get("items") == null) {
			ctl.put("items", new Object[0]);
		}
		paras.add(ctl);// parameter2: controlMetadata is Map <String,Object> here.
		// Sends the key and the control metadata map as the two parameters of the client's
		// updateControlMetadata action.
		this.getView().getService(IClientViewProxy.class).addAction("updateControlMetadata",
				paras);
	}
}
