package kd.epm.eb.budget.formplugin.report;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.budget.formplugin.bg.perm.EbPermissionLockController;
import kd.epm.eb.budget.formplugin.report.style.CellLockControllerForRptAdjust;
import kd.epm.eb.budget.formplugin.report.style.DataLockUtils;
import kd.epm.eb.budget.formplugin.report.style.EBApproveBillGetCellDim;
import kd.epm.eb.budget.formplugin.report.style.StyleContext;
import kd.epm.eb.budget.formplugin.util.DimensionUtil;
import kd.epm.eb.common.ebcommon.bg.AppUtil;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.util.DataEntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.ebBusiness.template.model.BaseEntry;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, BeforeF7SelectListener {

	private void initNewStylePageViewPanel() {
		// 初始化分组容器和快捷选择下拉框
		FlexPanelAp fieldsetpanelap = new FlexPanelAp();
		fieldsetpanelap.setKey("fieldsetpanelap");
		fieldsetpanelap.setGrow(0);
		fieldsetpanelap.setName(new LocaleString(
				ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_23", "epm-eb-budget",
						new Object[0])));
		fieldsetpanelap.setOverflow("visible");
		FlexPanelAp morefieldsetpanelap = new FlexPanelAp();
		morefieldsetpanelap.setKey("morefieldsetpanel");
		morefieldsetpanelap.setGrow(0);
		morefieldsetpanelap.setName(new LocaleString(
				ResManager.loadKDString("更多信息", "AbstractMultiReportPlugin_24", "epm-eb-budget",
						new Object[0])));
		morefieldsetpanelap.setOverflow("visible");

		// 按显示顺序排列的默认显示字段
		TreeMap<Integer, EntryFieldAp> defaultDisplayField = new TreeMap<>();

		Consumer<EntryFieldAp> consumer = field -> {
			// Fields with a display sequence go to the main panel, keyed by that sequence so the
			// TreeMap sorts them. All others go to the "more" panel.
			if (ShortcutSelectStrategy.displaySequence.containsKey(field.getKey()))
				defaultDisplayField.put(ShortcutSelectStrategy.displaySequence.get(field.getKey()), field);
			else
				morefieldsetpanelap.getItems().add(field);
		};
		addF7Items(getTemplateModel().getPageDimensionEntries(), false, consumer);
		addF7Items(getTemplateModel().getPagePropEntries(), false, consumer);
		// View-point fields are added locked; page dimensions and page properties stay editable.
		addF7Items(getTemplateModel().getViewPointDimensionEntries(), true, consumer);

		// 变动维选择
		addF72defaultDisplayField(defaultDisplayField);

		// 控制选择项乱序问题
		initDefaultDisplay(defaultDisplayField, fieldsetpanelap);

		// Panels are pushed to the view only after both are filled. Items added afterwards would
		// not appear.
		getView().updateControlMetadata(fieldsetpanelap.getKey(), fieldsetpanelap.createControl());
		getView().updateControlMetadata(morefieldsetpanelap.getKey(), morefieldsetpanelap.createControl());

		// 控制flag，是否有快速查询需要展示
		boolean isDisplayMore = isTrueFlagInCache("has_display_more");
		getView().setVisible(isDisplayMore, new String[]{morefieldsetpanelap.getKey()});
		cacheTrueOrFalseFlag("has_display_more", isDisplayMore);


		// Builds a semicolon-joined list of the F7 keys in both panels, for example "k1;k2". It
		// stays empty when no key matches the prefix.
		StringBuilder sb = new StringBuilder();
		for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
			if (checkControlKeyPrefix(getView(), ap.getKey())) {
				sb.append(ap.getKey()).append(';');
			}
		}
		for (ControlAp<?> ap : morefieldsetpanelap.getItems()) {
			if (checkControlKeyPrefix(getView(), ap.getKey())) {
				sb.append(ap.getKey()).append(';');
			}
		}
		// The trailing separator is only removed when at least one key was appended.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		getPageCache().put("f7MapFields", sb.toString());
	}


	private void initDefaultDisplay(TreeMap<Integer, EntryFieldAp> defaultDisplay, FlexPanelAp fieldsetpanelap) {
		// TreeMap iteration adds the default fields in ascending sequence order.
		defaultDisplay.entrySet().forEach(e -> fieldsetpanelap.getItems().add(e.getValue()));

		// 增加报表数据类型选项

		FieldAp comboEntryField = new FieldAp();
		ComboField combo_data_type = new ComboField();
		combo_data_type.setKey("shortcut_select");
		combo_data_type.setName(new LocaleString(
				ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_25", "epm-eb-budget", new Object[0])));
		combo_data_type.setMustInput(true);
		comboEntryField.setName(new LocaleString(ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_25", "epm-eb-budget", new Object[0])));
		comboEntryField.setKey("shortcut_select");// 报表数据
		comboEntryField.setField(combo_data_type);
		comboEntryField.setFireUpdEvt(true);
		comboEntryField.setLabelDirection("h");
		if (AppUtil.isEpmAppId(getView().getFormShowParameter().getAppId())) {
			comboEntryField.setVisible("");
		}
		initEntryFieldStyle(comboEntryField);
		fieldsetpanelap.getItems().add(comboEntryField);



		// One style instance is shared by both buttons.
		Style style = new Style();
		Margin margin=new Margin();
		margin.setBottom("10px");
		style.setMargin(margin);
		// 增加显示详细按钮
		ButtonAp btn_more = new ButtonAp();
		btn_more.setKey("show_more");
		btn_more.setStyle(style);
		btn_more.setName(new LocaleString(ResManager.loadKDString("显示详细", "AbstractMultiReportPlugin_26", "epm-eb-budget", new Object[0])));
		btn_more.setForeColor("#0000ff");
		btn_more.setButtonStyle(1);
		fieldsetpanelap.getItems().add(btn_more);


		// 增加隐藏详细按钮
		ButtonAp btn_less = new ButtonAp();
		btn_less.setStyle(style);
		btn_less.setKey("show_less");
		btn_less.setName(new LocaleString(ResManager.loadKDString("隐藏详细", "AbstractMultiReportPlugin_27", "epm-eb-budget", new Object[0])));
		btn_less.setForeColor("#0000ff");
		btn_less.setButtonStyle(1);
		fieldsetpanelap.getItems().add(btn_less);

		// 控制详细按钮的可见性
		boolean isDisplayMore = isTrueFlagInCache("has_display_more");
		// Hides the button that does not fit the current state. With details shown, "show_more" is
		// hidden and "show_less" stays.
		getView().setVisible(false, new String[]{isDisplayMore ? "show_more" : "show_less"});
	}


	/**
	 * Checks run in a fixed order and the first failing one shows its own tip and returns. When
	 * "adjustAddEntry" is "1", only the row/column dimension check runs. A cached "locksheet" or a
	 * report query form gives the read-only tip. Cells outside the data domain return with no tip.
	 */
	@Override
	public void doubleClickLockedCell(int row, int col) {
   		Cell cell = getEffectiveSheet().getCell(row, col);
		StyleContext ctx = getStyleContext(true);
		String adjustAddEntry = (String) getPageCache().get("adjustAddEntry");
		if ("1".equals(adjustAddEntry)) {
			dimLockCheck(cell, ctx);
			return;
		}
   		if (getPageCache().get("locksheet") == null && !isReportQueryForm()) {
   			boolean[] bool = ctx.checkPageViewCurrencyStatus(ctx, getModelId());
   			boolean issubmit0 = bool[0];
			boolean isstop = bool[1];
			if (!isstop) {
				issubmit0 = ctx.checkRowColCurrencyStatus(cell, ctx, getModelId());
			}
			// 校验页面、行列维度最细粒度
			Map<String, String> map = ctx.getNoneLeafOrLableMemberOnPageViewDim();
			// The page/view-point leaf check is skipped in adjust mode. The map is non-empty here,
			// so the message has at least one entry.
			if (!map.isEmpty() && !isAdjust()) {
				Map<Object, Object> dims = DimensionUtil.getDimMap("epm_dimension", "number", "name", getModelId());
				StringBuilder sb = new StringBuilder();
				map.keySet().forEach(e -> sb.append(dims.get(e)).append('|').append(map.get(e)).append('，'));
				// Drops the trailing full-width comma, so "A|x，B|y，" becomes "A|x，B|y".
				String message = sb.substring(0, sb.length() - 1);
				getView().showTipNotification(ResManager.loadResFormat("视点页面维中%1为非明细成员或标签类成员，不允许修改单元格。", "AbstractMultiReportPlugin_29", "epm-eb-budget", new Object[]{message}));
				return;
			}
			// Every path inside this block ends in a tip. The generic "locked" message at the end
			// is only reached when none of the specific reasons apply.
			if (cell.isMdDataDomain()) {
				// The per-cell permission tip is only tried for users without root permission on
				// the model.
				if (!MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId())) && new EbPermissionLockController().controlSingleCellTips(ctx, getView(), row, col)) {
					return;
				}
				if( dimLockCheck(cell,ctx)) {
					return;
				}
				String iscaltype = (String) cell.getUserObject().get("iscaltype");
				if ("true".equals(iscaltype)) {
					getView().showTipNotification(ResManager.loadKDString("不能编辑计算类科目。", "AbstractMultiReportPlugin_31", "epm-eb-budget", new Object[0]));
					return;
				}
				// The task process id must be on the context before getApproveDim reads it.
				ctx.setTaskProcessId(IDUtils.toLong(getPageCache().get("current_taskproid")));
				EBApproveBillGetCellDim s = new EBApproveBillGetCellDim();
				Boolean approveDimSetMap = s.getApproveDim(ctx, getBizAppId());
				if (approveDimSetMap) {
					getView().showTipNotification(
							ResManager.loadKDString("表格已提交工作流，不可编辑，请先撤销工作流。", "AbstractMultiReportPlugin_32",
									"epm-eb-budget", new Object[0]));
					return;
				}
				//数据类型为占用或者执行的数据无法编辑
				if(ctx.isActual(ctx.getChangetypeMemberNumber())){
					getView().showTipNotification(
							ResManager.loadKDString("变动类型为占用或执行,不可编辑。", "AbstractMultiReportPlugin_117",
									"epm-eb-budget", new Object[0]));
					return;
				}
				//行列维中数据类型为占用或者执行的数据无法编辑
				if(isOccAndExc(cell,ctx)){
					getView().showTipNotification(
							ResManager.loadKDString("行列维中数据类型为占用或者执行,不可编辑。", "AbstractMultiReportPlugin_118",
									"epm-eb-budget", new Object[0]));
					return;
				}
				//数据类型为数据集成的数据无法编辑
				if (ctx.isDataIntegration(ctx.getChangetypeMemberNumber())) {
					getView().showTipNotification(
							ResManager.loadKDString("数据类型为数据集成,不可编辑。", "AbstractMultiReportPlugin_121",
									"epm-eb-budget", new Object[0]));
					return;
				}
				//行列维中数据类型为数据集成的数据无法编辑
				if(isDataIntegration(cell,ctx)){
					getView().showTipNotification(
							ResManager.loadKDString("数据类型为数据集成,不可编辑。", "AbstractMultiReportPlugin_121",
									"epm-eb-budget", new Object[0]));
					return;
				}
				//数据组合被锁定，不允许编辑
				if (cell.getUserObject().get("dataLocked") != null && (Boolean) cell.getUserObject().get("dataLocked")) {
					getView().showTipNotification(ResManager.loadResFormat("维度组合：%1，数据组合已被锁定，如需编辑，请联系管理员解锁。", "AbstractMultiReportPlugin_119", "epm-eb-budget", new Object[]{DataLockUtils.getTips(ctx, cell, getModelId())}));
					return;
				}
				if (ctx.isOnlyReadTemplate()) {
					getView().showTipNotification(ResManager.loadKDString("当前模板为只读，不可编辑。", "AbstractMultiReportPlugin_122", "epm-eb-budget", new Object[0]));
					return;
				}
				getView().showTipNotification(ResManager.loadKDString("表格处于锁定状态，不可编辑。", "AbstractMultiReportPlugin_33", "epm-eb-budget", new Object[0]));
				return;
			}
			return;
   		}
   		getView().showTipNotification(ResManager.loadKDString("当前报表为只读状态。", "AbstractMultiReportPlugin_28", "epm-eb-budget", new Object[0]));
    }

    /**
     * Only members of the change-type dimension on the cell's rows and columns are tested. A cell
     * with no such member returns false.
     */
    private boolean isOccAndExc(Cell cell, StyleContext ctx) {
		List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
		for (IDimMember iDimMember : memberFromUserObject) {
			if(DimTypesEnum.CHANGETYPE.getNumber().equals(iDimMember.getDimension().getNumber())){
				if (ctx.isActual(iDimMember.getNumber())){
					return true;
				}
			}
		}
		return false;
	}

	//判断cell中的数据是否为数据集成(行列中判断)
	private boolean isDataIntegration(Cell cell, StyleContext ctx) {
		List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
		for (IDimMember iDimMember : memberFromUserObject) {
			if(DimTypesEnum.CHANGETYPE.getNumber().equals(iDimMember.getDimension().getNumber())){
				if (ctx.isDataIntegration(iDimMember.getNumber())){
					return true;
				}
			}
		}
		return false;
	}

	private boolean dimLockCheck(Cell cell,StyleContext ctx) {
		Set<String> set = new HashSet<>();
		// Each non-leaf or label member is added to the set as "dimensionNumber|memberNumber".
		// Duplicates collapse because the set is a HashSet.
		cell.getMemberFromUserObject().forEach(m -> ctx.getNoneLeafOrLableMemberOnRowColDim(m.getDimension().getNumber() + "|" + m.getNumber(), set));
		if (!set.isEmpty()) {
			Map<Object, Object> dims = DimensionUtil.getDimMap("epm_dimension", "number", "name", getModelId());
			// In adjust mode, dimensions listed in CellLockControllerForRptAdjust.dims are dropped
			// from the name map. Their members are then skipped when the message is built.
			if(isAdjust()){
				Map<Object, Object> _dims = new HashMap<>();
				for (Map.Entry<Object, Object> entry : dims.entrySet()) {
					if(!CellLockControllerForRptAdjust.dims.contains(entry.getKey())){
						_dims.put(entry.getKey(), entry.getValue());
					}
				}
				dims.clear();
				dims.putAll(_dims);
			}
			StringBuilder sb = new StringBuilder();
			set.forEach(e -> {
				// The pipe is escaped because split takes a regex. temp[1] is the member number.
				String[] temp = e.split("\\|");
				if (dims.get(temp[0]) == null) {
					return;
				}
				sb.append(dims.get(temp[0])).append('|').append(temp[1]).append('，');
			});
			String message = sb.substring(0, sb.length() - 1);
			getView().showTipNotification(ResManager.loadResFormat("行列维中%1为非明细成员或标签类成员，不允许修改单元格。", "AbstractMultiReportPlugin_34", "epm-eb-budget", new Object[]{message}));
			return true;
		}
		return false;
	}


	/**
	 * The base form is never in adjust mode. Subclasses override this to relax the page-dimension
	 * check and filter dimensions in dimLockCheck.
	 */
	protected boolean isAdjust() {
		return false;
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// Works on a clone, so changes to the entity type do not touch the shared original. A
			// clone failure is rethrown unchecked.
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
	}

	/**
	 * A fresh Style is built per call, so fields do not share margin objects.
	 */
	private Style getDefaultStyle() {
		Style style = new Style();
		Margin margin=new Margin();
		margin.setRight("1px");
		margin.setLeft("20px");
		margin.setTop("1px");
		margin.setBottom("10px");
		style.setMargin(margin);
		return style;
	}

	/**
	 * 初始化entryfield控件样式
	 */
	private void initEntryFieldStyle(FieldAp f7Field) {
		f7Field.setFieldTextAlign("left");
		f7Field.setTextAlign("left");
		f7Field.setAlignSelf("center");
		f7Field.setLabelWidth(new LocaleString("60px"));
		f7Field.setWidth(new LocaleString("250px"));
		f7Field.setStyle(getDefaultStyle());
	}

	/**
	 * Each entry gets its own BasedataField, because the instance created before the loop is
	 * replaced on every pass.
	 */
	private void addF7Items(List<? extends BaseEntry> entries, boolean locked, Consumer<EntryFieldAp> consumer) {
		BasedataField basedata =  new BasedataField();
		for (BaseEntry e : entries) {
			EntryFieldAp f7Field = new EntryFieldAp();
			f7Field.setQuickAddNew(false);
			basedata = new BasedataField();
			basedata.setViewDetail(false);
			f7Field.setName(new LocaleString(e.getDimension().getName()));
			f7Field.setLabelDirection("h");
			// Keys come from sugarF7Key(member entity, dimension number). onGetControl recognises
			// them through checkControlKeyPrefix.
			f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(), e.getDimension().getNumber()));
			initEntryFieldStyle(f7Field);
			if (locked)
				f7Field.setLock("new,edit,view");
			basedata.setKey(e.getDimension().getMemberEntityNumber());
			basedata.setBaseEntityId(e.getDimension().getMemberEntityNumber());
			f7Field.setField(basedata);
			consumer.accept(f7Field);
		}

	}

	/**
	 * Only the first position that has a variable dimension is used. Its key is one more than the
	 * current number of default fields.
	 */
	private void addF72defaultDisplayField(TreeMap<Integer, EntryFieldAp> defaultDisplayField) {
		// 变动维成员选择
		// 从报表中拿出变动维的定义信息
		Set<PositionInfo> infos = getSpreadModel().getAreaManager().getPostionInfoSet();
		for (PositionInfo positionInfo : infos) {
			if (positionInfo.getVarDimension() != null) {
				defaultDisplayField.put(defaultDisplayField.size() + 1, createVarDim(positionInfo.getVarDimension()));
				break;
			}
		}
	}

	private EntryFieldAp createVarDim(IDimension dimension) {
		// 通过维的number拿到维的实体number
		String memberEntity = DimEntityNumEnum.getEntieyNumByNumber(dimension.getNumber());
		// 存放到页面缓存中去
		this.getPageCache().put("vardimension", memberEntity);
		EntryFieldAp f7Field = new EntryFieldAp();
		f7Field.setQuickAddNew(false);
		BasedataField basedata = new BasedataField();
		// Unlike the other F7 fields, this one fires update events, so a changed variable
		// dimension member is reported to the plugin.
		f7Field.setFireUpdEvt(true);
		basedata.setViewDetail(false);
		f7Field.setName(new LocaleString(dimension.getName()));
		f7Field.setLabelDirection("h");
		f7Field.setKey(sugarF7Key(memberEntity, dimension.getNumber()));
		initEntryFieldStyle(f7Field);
		basedata.setKey(memberEntity);
		basedata.setBaseEntityId(memberEntity);
		f7Field.setField(basedata);
		return f7Field;

	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		String ctrlKey = e.getKey();
		// Keys ending in "_id" are left to the default control, even when they carry the F7
		// prefix.
		if (checkControlKeyPrefix(getView(), ctrlKey) && !ctrlKey.endsWith("_id")) {
			BasedataEdit bsEdit = DataEntityUtils.createF7Component(ctrlKey, getModel(), getView(), null, f7
					-> initF7Control(ctrlKey, e, (BasedataEdit) f7));
			e.setControl(bsEdit);

		} else if ("show_more".equals(ctrlKey) || "show_less".equals(ctrlKey)) {
			// 动态赋予显示详细或者隐藏详细的按钮一些样式
			ButtonAp btn_more = new ButtonAp();
			btn_more.setKey(ctrlKey);
			btn_more.setForeColor("#0000ff");
			btn_more.setButtonStyle(1);
			// These buttons only get their colour and style here. Key and name come from
			// initDefaultDisplay.
			e.setControl(btn_more.buildRuntimeControl());
		} else if ("shortcut_select".equals(ctrlKey)) {
			ComboEdit combo = new ComboEdit();
			combo.setFieldKey("shortcut_select");
			combo.setKey(ctrlKey);
			combo.setModel(this.getModel());
			combo.setView(this.getView());
			combo.setFieldKey(ctrlKey);
			e.setControl(combo);

		}

	}

}
