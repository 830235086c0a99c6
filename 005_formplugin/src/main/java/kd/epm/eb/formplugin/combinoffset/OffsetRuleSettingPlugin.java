/*
 * Edits one offset rule of a model and business model: the audit-trail and currency members, the
 * metrics, the assist dimensions, the sender and receiver account grids, the difference handling,
 * and which consolidation-tree organizations the rule is enabled for. afterCreateNewData reads the
 * model, the business model and a serialized OffsetRule from the show parameters and keeps them in
 * the page cache. It then fills the assist-dimension combo and the organization tree, and in edit
 * mode loads the saved rule onto the page. Account fields open a member F7 whose filters follow
 * the chosen metrics and assist dims, and closedCallBack writes the picks into the grids after
 * checking for duplicates and parent/child overlap with the other side. btn_save prunes blank
 * rows, validates, writes eb_offsetrule with its account and org entries, then records member
 * quotes; the page-cache flag dataChange drives the unsaved-changes prompt on close.
 */
package kd.epm.eb.formplugin.combinoffset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.combinoffset.OffsetRule;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * Form plugin for the rule page. It is also the before-F7 listener for the audit-trail and
 * currency basedata fields and the click listener for the three account text fields.
 */
public class OffsetRuleSettingPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {
	// 参数key
	private static final String CTRL_KEY_AUDITTRAIL = "audittrail";
	/**
	 * Basedata field for the matched audit-trail member; its F7 only lists members whose use is
	 * AUTO_OFFSET, while audittrail lists all the others.
	 */
	private static final String CTRL_KEY_DESTAUDITTRAIL = "destaudittrail";
	private static final String CTRL_KEY_CURRENCY = "currency";
	/**
	 * Text fields inside the sender and receiver grids; they open the account member F7 through
	 * click instead of a basedata F7, so their values come back through closedCallBack.
	 */
	private static final String CTRL_KEY_SENDACCOUNT = "sendaccount";
	private static final String CTRL_KEY_ACCEPTACCOUNT = "acceptaccount";
	// 辅助核算维度
	private static final String ASSISTDIM = "assistdim";
	// 差额项科目entrykey
	private static final String VARACCOUNT = "varaccount";
	// 发送方科目
	private static final String ENTRYENTITYSEND = "entryentitysend";
	// 接收方科目
	private static final String ENTRYENTITYRECV = "entryentityrecv";

	// 合抵规则参数对象
	public static final String OFFSETRULE_INFO = "OFFSETRULE_INFO";
	/**
	 * Page-cache key for the serialized OffsetRule taken from the show parameters; getOffsetRule
	 * reads it back at save time and when excluding the current rule from the overlap check, so
	 * afterCreateNewData must fill it first.
	 */
	public static final String OFFSETRULE_CACHE = "offsetRule";
	// 公司合并视图树
	public static final String TREENTRYENTITY = "treeentryentity";
	// 缓存指标编码与id
	private Map<String, String> metricMap = new HashMap<>(16);
	// 金额指标
	private static final String MONEY = "Money";
	// 数量指标
	private static final String AMOUNT = "Amount";


	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * Account text fields get click listeners so that click can open a custom account F7, while
	 * the audit-trail and currency basedata fields get before-F7 listeners that replace the
	 * platform list with member F7s.
	 */
	@Override
	public void registerListener(EventObject e) {
		// 给发送方科目、接收方科目、差异项科目F7控件绑定点击事件
		// 启动并加入F7选择事件监听
		addTextF7SelectListeners(CTRL_KEY_SENDACCOUNT,CTRL_KEY_ACCEPTACCOUNT,VARACCOUNT);
		addF7SelectListeners(CTRL_KEY_AUDITTRAIL, CTRL_KEY_DESTAUDITTRAIL,CTRL_KEY_CURRENCY);

		TreeEntryGrid treeEntry = this.getControl(TREENTRYENTITY);
		// The tree grid gets a cell listener whose handlers are empty, so clicks on organization
		// rows trigger nothing extra here.
		treeEntry.addCellClickListener(new CellClickListener() {
			public void cellClick(CellClickEvent evt) {
			}

			public void cellDoubleClick(CellClickEvent evt) {
			}
		});

		// 给按钮绑定监听事件
		addItemClickListeners("toolbarap");
}

	/**
	 * 给f7控件添加选择监听
	 */
	private void addF7SelectListeners(String... f7Keys) {
		// getControl returns null for keys that the layout lacks; those keys are skipped instead
		// of failing registration.
		BasedataEdit f7 = null;
		for (String f7Key : f7Keys) {
			f7 = this.getControl(f7Key);
			if (f7 != null) {
				f7.addBeforeF7SelectListener(this:: beforeF7Select);
			}
		}
	}

	/**
	 * 给发送方科目、接收方科目、差异项科目F7控件绑定点击事件
	 */
	private void addTextF7SelectListeners(String... f7Keys) {
		TextEdit f7 = null;
		for (String f7Key : f7Keys) {
			f7 = this.getControl(f7Key);
			if (f7 != null) {
				f7.addClickListener(this);
			}
		}
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 模型
		String modelId = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID").toString();
		// 合并范围
		String busmodelId = getView().getFormShowParameter().getCustomParam("KEY_BUSMODEL_ID").toString();
		// A missing parameter already fails at toString on the line above; this check stops the
		// setup when the value is an empty string, leaving the form without model, tree or rule
		// data.
		if(StringUtils.isEmpty(busmodelId)){
			getView().showTipNotification(ResManager.loadKDString("读取业务模型失败，请返回后重试。", "OffsetRuleSettingPlugin_36", "epm-eb-formplugin", new Object[0]));
			return;
		}

		// 合并规则对象
		OffsetRule offsetRule = (OffsetRule) ObjectSerialUtil.deSerializedBytes(getView().getFormShowParameter().getCustomParam(OFFSETRULE_INFO));
		// 合并规则缓存
		this.getPageCache().put(OFFSETRULE_CACHE, ObjectSerialUtil.toByteSerialized(offsetRule));

		// model must be set before initAssistdim, initTree and getModelId, which all read the
		// model field; getViewId and the F7s read busmodel.
		this.getModel().setValue("model", modelId);
		this.getModel().setValue("busmodel", busmodelId);
		// 规则的编码、名称：页面上的编码、名称字段（新增时为空，由用户填写），保存时取回到规则对象
		if (offsetRule != null) {
			this.getModel().setValue("number", offsetRule.getNumber());
			this.getModel().setValue("name", offsetRule.getName());
		}

		// The ids are kept in the page cache across requests; openAccountF7 parses KEY_BUSMODEL_ID
		// from here, so it needs this step to have run.
		this.getPageCache().put("KEY_MODEL_ID", modelId);
		this.getPageCache().put("KEY_BUSMODEL_ID", busmodelId);

		// 辅助核算维度
		initAssistdim((DynamicObject) getModel().getValue("model"),Long.valueOf(busmodelId));

		// 默认隐藏差额项科目面板
		getView().setVisible(false,"flexpanelap4");
		// dataChange is reset after the setup setValue calls, so the initial fill does not count
		// as an unsaved edit when the form is closed.
		getPageCache().put("dataChange", "false");

		//缓存 指标信息 Map<NUMBER,ID> Map<ID,NUMBER>
		initMetricMap();

		// 初始化合并公司树视图
		initTree();

		// Edit mode loads the saved rule after initTree, because setOrgsValue ticks enable on tree
		// rows that initTree creates; offsetRule must be non-null here since its id is read.
		if ("edit".equals(getView().getFormShowParameter().getCustomParam("operation").toString())) {
			this.setAllRuleData(offsetRule.getId());
		}
	}

	/**
	 * 根据合并规则id查询该条数据，并填充到页面上对应数据格式，如成员需转为ID
	 */
	private void setAllRuleData(Long id) {
		// queryRuleDataById returns flattened rows, one per account entry, each repeating the
		// header fields. The first row therefore supplies the header values, all rows fill the
		// account grids, and the separate org rows tick the tree.
		Map<String, DynamicObjectCollection> map = queryRuleDataById(id);
		if (map == null || map.size() == 0) {
			return;
		}

		DynamicObjectCollection accounts = map.get("accounts");
		DynamicObjectCollection orgs = map.get("orgs");

		setHeadValue(accounts.get(0));
		setAccountValue(accounts);
		setOrgsValue(orgs);
	}

	/**
	 * 初始化科目树
	 */
	private TreeNode getAccountTree() {
		// Queries all account members of the model (no view id) ordered by level descending, as
		// buildTree requires. The tree is rebuilt on every call, which means one query per call.
		DynamicObjectCollection memberColls = queryDimmember("epm_accountmembertree", null);

		// 构建科目树
		TreeNode accountTree = buildTree(memberColls);
		return accountTree;
	}

	/**
	 * 设置头部的值
	 */
	private void setHeadValue(DynamicObject headValue) {
		IDataModel dataModel = this.getModel();
		// 未匹配审计数
		dataModel.setValue("audittrail", headValue.getLong("audittrail.id"));

		// 已匹配审计数
		dataModel.setValue("destaudittrail", headValue.getLong("destaudittrail.id"));

		// 币种
		dataModel.setValue("currency", headValue.getLong("currency.id"));

		// 辅助核算项
		String assistdim = headValue.getString("assistdim");
		// The saved assistdim has the form "A,B", while the multi-combo value carries leading and
		// trailing commas, so it is rewrapped as ",A,B,".
		if(assistdim !=null && !"".equals(assistdim)){
			String assisdimsNumber = String.format(",%s,",assistdim);
			dataModel.setValue("assistdim", assisdimsNumber);
		}

		// 差异处理方式
		String varhandle = headValue.getString("varhandle");
		dataModel.setValue("varhandle", varhandle);

		// Mode "3", the specified-balance-item option, shows the balance-item panel and restores
		// the balance account id and display name.
		if("3".equals(varhandle)) {// 指定差额项
			this.getView().setVisible(true, "flexpanelap4");
			// 差异项科目
			dataModel.setValue("varaccountid", headValue.getLong("varaccount.id"));
			// 差异项科目名称
			dataModel.setValue("varaccount", headValue.getString("varaccount.name"));
		}

		// 指标
		Long metricid = headValue.getLong("metric.id");
		Long metricqtyid = headValue.getLong("metricqty.id");
		String listValue = null;

		// isNotNull treats 0 as unset. Both ids set gives "Money,Amount", one id gives that single
		// name, and none gives null, which clears the metric combo.
		if (isNotNull(metricid) && isNotNull(metricqtyid)) {
			listValue = "Money,Amount";
		} else {
			listValue = isNotNull(metricid) ? "Money" : (isNotNull(metricqtyid) ? "Amount" : null);
		}
		dataModel.setValue("metriclist", listValue);
	}

	/**
	 * 处理页面的字符串
	 */
	private List<String> getAssistdim() {
		// Splits the multi-combo value and drops the empty parts; for example, ",A,B," yields [A,
		// B]. A null value gives an empty list, and getDimQfilter then returns null.
		List<String> dims = new ArrayList<>(16);
		if(getModel().getValue("assistdim") !=null){
			String[] selectItem = getModel().getValue("assistdim").toString().split(",");
			for (int i=0;i< selectItem.length;i++) {
				if (!"".equals(selectItem[i])) {
					dims.add(selectItem[i]);
					}
			}
		}
		return dims;
	}

	/**
	 * Null and 0 both count as no value when deciding which metrics a saved rule uses.
	 */
	private boolean isNotNull(Long value) {
		return value != null && value != 0;
	}

	/**
	 * 设置科目值到表格中
	 */
	private void setAccountValue(DynamicObjectCollection accounts) {
		DynamicObjectCollection entryentitysend = this.getModel().getEntryEntity(ENTRYENTITYSEND);
		DynamicObjectCollection entryentityrecv = this.getModel().getEntryEntity(ENTRYENTITYRECV);

		// accounts.senderaccount splits the saved entry rows between the two grids; rows are
		// appended in query order after any rows already present.
		for (DynamicObject account : accounts) {
			if (account.getBoolean("accounts.senderaccount")) {
				DynamicObject entity = entryentitysend.addNew();
				entity.set("sendaccountid", account.getString("accounts.account.id"));
				entity.set("sendnumber", account.getString("accounts.account.number"));
				entity.set("sendaccount", account.getString("accounts.account.name"));
				entity.set("isleafsend", account.getString("accounts.account.isleaf"));
			}else{
				DynamicObject entity = entryentityrecv.addNew();
				entity.set("acceptaccountid", account.getString("accounts.account.id"));
				entity.set("acceptnumber", account.getString("accounts.account.number"));
				entity.set("acceptaccount", account.getString("accounts.account.name"));
				entity.set("isleafrecv", account.getString("accounts.account.isleaf"));
			}
		}

		// Refreshes both grids on the client so the rows appended through addNew are shown.
		this.getView().updateView(ENTRYENTITYSEND);
		this.getView().updateView(ENTRYENTITYRECV);
	}

	/**
	 * 设置生效的组织
	 */
	private void setOrgsValue(DynamicObjectCollection orgs) {
		if(orgs==null || orgs.size()==0){
			return;
		}
		DynamicObjectCollection orgEntity = this.getModel().getEntryEntity(TREENTRYENTITY);

		// Ticks enable on each tree row whose orgid equals a saved org id; saved ids with no
		// matching row, such as leaves removed by initTree, are ignored.
		for (DynamicObject org : orgs) {
			String id = org.getString("orgs.org.id");
			for (DynamicObject dynamicObject : orgEntity) {
				if(dynamicObject.get("orgid").toString().equals(id)) {
					dynamicObject.set("enable", true);
				}
			}
		}
	}

	/**
	 * 初始化辅助核算维度
	 */
	protected void initAssistdim(DynamicObject model, Long busModel) {
		if(model==null){
			return;
		}
		// The assist dimensions come from the level-2 catalog rows of the business model; no row
		// hides the combo.
		DataSet catalogDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"eb_offsetrulecatalog",
				"assistdim",
				new QFilter[] {
						new QFilter("busmodel", "=", busModel),
						new QFilter("level", "=", 2)
				}, null);

		if(catalogDs==null || catalogDs.isEmpty()) {
			this.getView().setVisible(false, ASSISTDIM);
			return;
		}

		String dimStr = "";
		// When there are several catalog rows, the last row read wins, because dimStr is
		// overwritten on each pass.
		while (catalogDs.hasNext()) {
			Row row = catalogDs.next();
			dimStr = row.getString("assistdim");
		}

		// An empty string splits into one empty element, so this early return is taken only for
		// values made of commas alone, such as ",,".
		String[] numbers = dimStr.split(",");
		if(numbers.length==0){
			return;
		}
		// 查询维度
		QFilter filter = new QFilter("number", "in", numbers);
		QFBuilder qfBuilder = new QFBuilder(new QFilter("model", "=", model.getPkValue()));
		qfBuilder.add(filter);

		// Only non-system dimensions of the model with those numbers become combo items, in dseq
		// order, with the number as value and the name as caption.
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_dimension",
				"id, name, number",
				qfBuilder.add("issysdimension", "=", "0").toArrays(), "dseq");
		if (ds == null || ds.isEmpty()) {
			this.getView().setVisible(false, ASSISTDIM);
			return;
		}
		Row row = null;
		Map<String, String> dimensionMap = new HashMap<>(16);// 缓存维度
		List<ComboItem> items = new ArrayList<>(16);
		ComboItem item = null;
		while (ds.hasNext()) {
			row = ds.next();
			item = new ComboItem(new LocaleString(row.getString("name")), row.getString("number"));
			items.add(item);
			dimensionMap.put(row.getString("number"), row.getString("name"));
		}
		MulComboEdit control = this.getControl(ASSISTDIM);
		control.setComboItems(items);
		// The number-to-name map is stored Base64-serialized in the page cache under assistdim.
		this.getPageCache().put(ASSISTDIM, SerializationUtils.serializeToBase64(dimensionMap));
	}

	/**
	 * 未保存关闭的确认回调
	 *
	 * @param messageBoxClosedEvent
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Only the close-confirmation id answered with Yes closes the view; any other answer keeps
		// the form and its edits.
		super.confirmCallBack(messageBoxClosedEvent);
		String confirmId = messageBoxClosedEvent.getCallBackId();
		if ("dataChange_comfirm".equals(confirmId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
			getView().close();
		}
 	}

	/**
	 * 按钮点击事件
	 *
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String varhandle = getModel().getValue("varhandle").toString();
		int rowCount =0;
		int index = -1;
		switch (formOperate.getOperateKey()) {
			case "newentry":
				rowCount = getModel().getEntryRowCount("entryentitysend");
				// Outside mode 3 each side takes one account: with one row already present,
				// newentry is cancelled with a tip and returns before the cap check.
				if(rowCount==1 && !"3".equals(varhandle)){
					getView().showTipNotification(ResManager.loadKDString("请设置唯一的发送方科目。", "OffsetRuleSettingPlugin_37", "epm-eb-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				// Hard cap of 100 rows per side; fillAccountBatch trims batch inserts to the same
				// limit.
				if(rowCount==100){
					getView().showTipNotification(ResManager.loadKDString("发送方最多包含100个科目，请删除后再增加。", "OffsetRuleSettingPlugin_38", "epm-eb-formplugin", new Object[0]));
					args.setCancel(true);
				}
				break;
			case "newentry2":
				rowCount = getModel().getEntryRowCount("entryentityrecv");
				if(rowCount==1 && !"3".equals(varhandle)){
					getView().showTipNotification(ResManager.loadKDString("请设置唯一的接收方科目。", "OffsetRuleSettingPlugin_39", "epm-eb-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				if(rowCount==100){
					getView().showTipNotification(ResManager.loadKDString("接收方最多包含100个科目，请删除后再增加。", "OffsetRuleSettingPlugin_40", "epm-eb-formplugin", new Object[0]));
					args.setCancel(true);
				}
				break;
			case "deleteentry":
				// A current row index of -1 means no sender row is selected, so the delete is
				// cancelled with a tip.
				index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITYSEND);
				if (index == -1) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的成本费用科目。",
							"OffsetRuleSettingPlugin_41", "epm-eb-formplugin", new Object[0]));
					args.setCancel(true);
				}
				break;
			case "deleteentry2":
				index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITYRECV);
				if (index == -1) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的成本费用科目。",
							"OffsetRuleSettingPlugin_41", "epm-eb-formplugin", new Object[0]));
					args.setCancel(true);
				}
				break;
			case "close":
				//用户关闭表单时提示未保存的情况
				if (Boolean.parseBoolean(this.getPageCache().get("dataChange"))) {
					args.setCancel(true);
					this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改？",
									"OffsetRuleSettingPlugin_5", "epm-eb-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("dataChange_comfirm", this));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 审计线索和币种F7选择前，打开对应维度的成员F7
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();

		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		Long modelId = model.getLong("id");
		Long busModelId = getBaseDataId(getModel(),"busmodel");

		MemberF7Parameter f7Param = null;

		// Both audit-trail fields open a single-select F7 on the AuditTrail dimension with write
		// permission, filtered on use: destaudittrail gets AUTO_OFFSET members and audittrail gets
		// the rest.
		if (key.equals(CTRL_KEY_DESTAUDITTRAIL) || key.equals(CTRL_KEY_AUDITTRAIL)) {
			//(未)已匹配
			QFilter filter = null;
			if (key.equals(CTRL_KEY_DESTAUDITTRAIL)) {
				filter = new QFilter("use", "=", AuditTrailUseEnum.AUTO_OFFSET.getCode());
			}else if(key.equals(CTRL_KEY_AUDITTRAIL))
			{
				filter = new QFilter("use", "!=", AuditTrailUseEnum.AUTO_OFFSET.getCode());
			}else if(key.equals(CTRL_KEY_CURRENCY)){}

			//权限
			f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.AuditTrail.getNumber()),
					ListSelectedRow.class.getName());
			//写权限
			f7Param.setPermType(DimMembPermType.WRITE);
			f7Param.addCustomFilter(filter);
		}else if(key.equals(CTRL_KEY_CURRENCY)) {
			// Currency opens a single-select F7 on the Currency dimension, with no use filter and
			// no permission type.
			f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Currency.getNumber()),
					ListSelectedRow.class.getName());
		}
		// Other property names leave f7Param null, so this method does nothing for them. Every F7
		// opened here is bound to the business model and lists leaf members only.
		if (f7Param != null) {
			f7Param.setBusModelId(busModelId);
			f7Param.setOnlySelLeaf(true);
			NewF7Utils.openF7(e, f7Param);
		}
	}


	/**
	 * 根据预设规则的控件key获取当前的维度编码
	 *
	 * @return
	 */
	@Override
	public String getCurrentDimNumber(String controlKey) {
		// Maps the two audit-trail keys to the AuditTrail dimension number and currency to
		// Currency; any other key yields null.
		String dimNumber = null;
		switch (controlKey) {
			case CTRL_KEY_AUDITTRAIL:
			case CTRL_KEY_DESTAUDITTRAIL:
				dimNumber = SysDimensionEnum.AuditTrail.getNumber();
				break;
			case CTRL_KEY_CURRENCY:
				dimNumber = SysDimensionEnum.Currency.getNumber();
				break;
		}
		return dimNumber;
	}


	/**
	 * 点击发送方科目、接收方科目和差异项科目的输入框时，会弹出F7窗口，指定差额项时发送方和接收方科目可多选
	 *
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// 发送方科目或接收方科目输入框的按钮点击事件
		Control source = (Control) evt.getSource();
		String key = source.getKey();

		switch (key) {
			case CTRL_KEY_SENDACCOUNT:
				// 打开科目AccountF7界面
				this.openAccountF7(key,!"3".equals(getModel().getValue("varhandle")),  (String) getModel().getValue("metriclist"));
				break;
			case CTRL_KEY_ACCEPTACCOUNT:
				// 打开科目AccountF7界面
				this.openAccountF7(key,!"3".equals(getModel().getValue("varhandle")),  (String) getModel().getValue("metriclist"));
				break;
			case "varaccount":
				// 打开科目AccountF7界面
				this.openAccountF7(key,true, (String) getModel().getValue("metriclist"));
				break;
		}
	}

	/**
	 * 公司合并视图的一些按钮监听
	 *
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		//按钮key值
		String key = evt.getItemKey();
		// Save first drops rows with no account number, then requires at least one enabled
		// organization before saveOffsetRule runs its own checks.
		if ("btn_save".equals(key)) {
			deleteInvalidLine();
			if(!checkOrg()){
				this.getView().showTipNotification(ResManager.loadKDString("未启用合并范围组织，请至少启用一个。",
						"OffsetRuleSettingPlugin_43", "epm-eb-formplugin", new Object[0]));
				return;
			}
			saveOffsetRule();
		}
	}

	private boolean checkOrg(){
				// True when at least one tree row has enable ticked.
				List<Long> orgList = mergeOrgSelected();
				if(orgList.size()==0){
					return false;
					}
				return true;
		}

	/**
	 * 删除无效行数据
	 */
	private void deleteInvalidLine() {
		DynamicObjectCollection send = getModel().getEntryEntity(ENTRYENTITYSEND);
		DynamicObjectCollection recv = getModel().getEntryEntity(ENTRYENTITYRECV);
		// Rows with no number are blanks left by newentry or clearAccounts; removing them keeps
		// them out of validation and out of the saved entries. updateEntryCache brings the model
		// cache in line with the trimmed collections.
		send.removeIf(a-> StringUtils.isEmpty(a.getString("sendnumber")));
		recv.removeIf(a-> StringUtils.isEmpty(a.getString("acceptnumber")));
		getModel().updateEntryCache(send);
		getModel().updateEntryCache(recv);
		getView().updateView(ENTRYENTITYSEND);
		getView().updateView(ENTRYENTITYRECV);
	}

	/**
	 * 判断是否已经存在自定义的合并规则
	 *
	 * @return
	 */
	private boolean isExsitSaveRule(Long id) {
		// Decides between loading the stored rule and creating a new object, by whether an
		// eb_offsetrule row with this id exists.
		String entityName = "eb_offsetrule";
		QFilter filter = new QFilter("id", "=", id);
		QFilter[] filters = new QFilter[] { filter };
		return QueryServiceHelper.exists(entityName, filters);
	}

	/**
	 * 保存合并规则
	 *
	 * @return
	 */
	private void saveOffsetRule() {
		// The checks run in order: required accounts, account overlap with other rules, then
		// debit/credit direction. The first failure shows its own tip and the save stops with
		// nothing written.
		if(!validate() || !validate1() || !valiDrcrdirect()) {
			return;
		}
		IDataModel iDataModel = this.getModel();
		// 取出合并规则对象
		OffsetRule offsetRule = getOffsetRule();
		// The number and name typed on the page replace the values carried in the cached rule.
		offsetRule.setNumber(iDataModel.getDataEntity().getString("number"));
		offsetRule.setName(iDataModel.getDataEntity().getString("name"));
		Long id = offsetRule.getId();
		DynamicObject offsetRuleObj = null;
		List<Long> orgList = mergeOrgSelected();
		// Existing rules are loaded so their creator and enable values survive. Otherwise a new
		// object receives the cached rule's id through setRuleInfo.
		if (isExsitSaveRule(id)) {
			offsetRuleObj = BusinessDataServiceHelper.loadSingle(id, "eb_offsetrule");
		} else {
			//不存在，新建
			offsetRuleObj = BusinessDataServiceHelper.newDynamicObject("eb_offsetrule");
		}

		//设置合并规则领域对象基本信息
		setRuleInfo(offsetRule, offsetRuleObj);

		//设置规则科目
		DynamicObjectCollection accounts = (DynamicObjectCollection) offsetRuleObj.get("accounts");
		// Both entries are cleared and rebuilt in full from the grids and the tree, so rows
		// removed on the page disappear from the stored rule.
		accounts.clear();
		List<DynamicObject> objectList = saveOffsetRuleAcounts(accounts.getDynamicObjectType());
		if (objectList.size() > 0) {
			for (DynamicObject dynamicObject : objectList) {
				accounts.add(dynamicObject);
			}
		}
		offsetRuleObj.set("accounts", accounts);

		//设置合并公司范围
		DynamicObjectCollection orgs = (DynamicObjectCollection) offsetRuleObj.get("orgs");
		orgs.clear();
		// 填充合并范围组织
		fillOrgsToBill(orgs, orgList);
		offsetRuleObj.set("orgs", orgs);

		//把数据保存到领域对象中
		setOffsetRuleValue(offsetRuleObj, offsetRule, iDataModel);
		DynamicObject[] dynamicObjects = { offsetRuleObj };
		// Member quotes and the success log follow the database save. A failure anywhere in the
		// block is logged as a failed save and rethrown as KDBizException with the original
		// message.
		try {
			//保存到数据库
			SaveServiceHelper.save(dynamicObjects);

			//添加成员引用
			addDimMemberQuote(offsetRuleObj);

			//添加操作日志记录
			writeSuccessLog(ResManager.loadKDString("保存", "OffsetRuleSettingPlugin_7","epm-eb-formplugin", new Object[0]), offsetRuleObj.getString("number"));
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "OffsetRuleSettingPlugin_44", "epm-eb-formplugin", new Object[0]));
			// Resetting dataChange after a save lets the form close without the unsaved-changes
			// prompt.
			this.getPageCache().put("dataChange", "false");
		} catch (Exception e) {
			writeFailLog(ResManager.loadKDString("保存", "OffsetRuleSettingPlugin_7","epm-eb-formplugin", new Object[0]),"");
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * 添加成员引用
	 *
	 * @param offsetRule
	 */
	private void addDimMemberQuote(DynamicObject offsetRule){
		// Builds one MemberQuoteDao per dimension reference of the rule and saves them together
		// through MemberQuoteService. Without a rule or a model cache, nothing is recorded.
		if(offsetRule==null){ return; }
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		if (modelCacheHelper == null) { return; }

		Long modelId = this.getModelId();
		Long offsetRuleId = offsetRule.getLong("id");
		Long busModelId = offsetRule.getLong("busmodel_id");

		Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
		List<MemberQuoteDao> quotes = new ArrayList<>(16);

		// 合抵范围组织
		List<String> orgList = mergeOrgNumber();
		// The numbers of all enabled organizations are resolved to Entity member ids in one call
		// and give a single quote.
		if(orgList!=null && orgList.size()>0){
			Dimension dimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
			quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), dimension.getMemberId(orgList), MemberQuoteResourceEnum.OffsetRule, offsetRuleId));
		}

		// 非匹配审计数
		String atNumber = getBaseDataNumber("audittrail");
		// Each audit-trail field gives its own quote entry; numbers not found in the dimension are
		// skipped.
		if(atNumber != null){
			Dimension dimension = dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber());
			Member member = dimension.getMember(atNumber);
			if (member != null) {
				quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.OffsetRule, offsetRuleId));
			}
		}

		// 已匹配审计数
		String atNumberTar = getBaseDataNumber("destaudittrail");
		if(atNumberTar != null){
			Dimension dimension = dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber());
			Member member = dimension.getMember(atNumberTar);
			if (member != null) {
				quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.OffsetRule, offsetRuleId));
			}
		}

		// 币种
		String currencyNumber = getBaseDataNumber("currency");
		if(currencyNumber != null){
			Dimension dimension = dimensionMap.get(SysDimensionEnum.Currency.getNumber());
			Member member = dimension.getMember(currencyNumber);
			if (member != null) {
				quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.OffsetRule, offsetRuleId));
			}
		}

		// 范围科目
		List<String> accountNumbers = getAcountsNumber();
		// Sender and receiver account numbers go into one Account quote; varaccountid is quoted
		// separately below.
		if(accountNumbers!=null && accountNumbers.size()>0){
			Dimension dimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
			quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), dimension.getMemberId(accountNumbers), MemberQuoteResourceEnum.OffsetRule, offsetRuleId));
		}

		// 差额项科目
		String varAccount = getBaseDataNumber("varaccountid");
		if(varAccount != null){
			Dimension dimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
			Member member = dimension.getMember(varAccount);
			if (member != null) {
				quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.OffsetRule, offsetRuleId));
			}
		}

		// 指标
		Set<Long> memberIds = new LinkedHashSet<>();
		// Metric ids gathered from the metric and metricqty fields and from the metriclist names
		// are merged in a LinkedHashSet; metriclist names are used as member numbers. A metric
		// reached twice is quoted once.
		Dimension dimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());

		String metricNumber = getBaseDataNumber("metric");
		if(metricNumber != null){
			Member member = dimension.getMember(metricNumber);
			if (member != null) {
				memberIds.add(member.getId());
			}
		}
		metricNumber = getBaseDataNumber("metricqty");
		if(metricNumber != null){
			Member member = dimension.getMember(metricNumber);
			if (member != null) {
				memberIds.add(member.getId());
			}
		}
		metricNumber = (String) this.getModel().getValue("metriclist");
		if(StringUtils.isNotEmpty(metricNumber)){
			String[] _metrics = metricNumber.split(",");
			for (int i = 0, in = _metrics.length; i < in; i++) {
				Member member = dimension.getMember(_metrics[i].trim());
				if (member != null) {
					memberIds.add(member.getId());
				}
			}
		}

		if (!memberIds.isEmpty()) {
			quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), memberIds, MemberQuoteResourceEnum.OffsetRule, offsetRuleId));
		}
		// The service is called only when at least one quote was collected.
		if(quotes.size()>0) {
			DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save",new Object[]{quotes});
		}
	}

	/**
	 * 从发送方科目和接收方科目2个表格中获取当前所有科目编码List
	 *
	 * @return 科目编码List
	 */
	private List<String> getAcountsNumber() {
		// Sender numbers come first, then receiver numbers; a number on both sides appears twice.
		List<String> list = new ArrayList<>(16);
		DynamicObjectCollection send = this.getModel().getEntryEntity("entryentitysend");
		DynamicObjectCollection recv = this.getModel().getEntryEntity("entryentityrecv");

		for (DynamicObject dynamicObject : send) {
			list.add(dynamicObject.getString("sendnumber"));
		}
		for (DynamicObject dynamicObject : recv) {
			list.add(dynamicObject.getString("acceptnumber"));
		}
		return list;
	}

	/**
	 * 用当前合并规则领域对象的值替换数据库对象的值
	 *
	 * @param offsetRule
	 * @return
	 */
	private void setRuleInfo(OffsetRule offsetRule, DynamicObject offsetRuleObj) {
		// Copies the cached rule's id, name, number, description and catalog onto the entity; for
		// a new object this sets the id the rule was opened with.
		offsetRuleObj.set("id", offsetRule.getId());
		offsetRuleObj.set("name", offsetRule.getName());
		offsetRuleObj.set("number", offsetRule.getNumber());
		offsetRuleObj.set("description", offsetRule.getDescription());
		offsetRuleObj.set("offsetrulecatalog", offsetRule.getCatalogID());

		// creator and createtime are set only when absent, so an edit keeps the original creator;
		// modifier and modifytime are refreshed on every save.
		if (offsetRuleObj.get("creator") == null) {
			offsetRuleObj.set("creator", UserUtils.getUserId());
			offsetRuleObj.set("createtime", TimeServiceHelper.now());
		}

		offsetRuleObj.set("modifier",  UserUtils.getUserId());
		offsetRuleObj.set("modifytime", TimeServiceHelper.now());

		// A new rule starts enabled with 1; an existing enable value is left as it is.
		if (offsetRuleObj.get("enable") == null) {
			offsetRuleObj.set("enable", 1);
		}
	}

	/**
	 * 获取合并范围的组织
	 *
	 * @return
	 */
	private List<Long> mergeOrgSelected() {
		// 获取组织树单据对象
		DynamicObjectCollection selectedList = this.getModel().getEntryEntity(TREENTRYENTITY);
		// Returns the org ids of tree rows whose enable value parses as true, in grid order. An
		// empty tree gives an empty list, which checkOrg treats as failure.
		List<Long> orgList =new ArrayList<>(16);

		if (selectedList == null || selectedList.size() == 0) {
			return  orgList;
		}
		for (DynamicObject dynamicObject : selectedList) {
			if (dynamicObject.get("enable") != null && Boolean.parseBoolean(dynamicObject.get("enable").toString()) ) {
				orgList.add(Long.parseLong(dynamicObject.get("orgid").toString()));
			}
		}
		return orgList;
	}

	/**
	 * 获取合并范围的组织
	 *
	 * @return
	 */
	private List<String> mergeOrgNumber() {
		// 获取组织树单据对象
		DynamicObjectCollection selectedList = this.getModel().getEntryEntity(TREENTRYENTITY);
		// Same selection as mergeOrgSelected but returns organization numbers, which the
		// member-quote lookup needs.
		List<String> orgNumberList =new ArrayList<>(16);

		if (selectedList == null || selectedList.size() == 0) {
			return  orgNumberList;
		}
		for (DynamicObject dynamicObject : selectedList) {
			if (dynamicObject.get("enable") != null && Boolean.parseBoolean(dynamicObject.get("enable").toString()) ) {
				orgNumberList.add(dynamicObject.getString("orgnumber"));
			}
		}
		return orgNumberList;
	}

	/**
	 * 填充业务实体合并范围相关表格
	 *
	 * @param Orgs
	 * @param orgSelected
	 */
	private void fillOrgsToBill(DynamicObjectCollection Orgs, List<Long> orgSelected) {
		// Adds one entry row per selected id, built with the entry's own type; the caller clears
		// the collection first so ids are not stored twice.
		DynamicObjectType dynamicObjectType = Orgs.getDynamicObjectType();

		for (Long orgId : orgSelected) {
			DynamicObject org = new DynamicObject(dynamicObjectType);
			org.set("org", orgId);
			Orgs.add(org);
		}
	}

	/**
	 * 给业务实体赋值
	 *
	 * @param offsetRuleObj
	 */
	private void setOffsetRuleValue(DynamicObject offsetRuleObj, OffsetRule offsetRule, IDataModel iDataModel) {
		// metric and metricqty hold the ids looked up under "Money" and "Amount" in metricMap; an
		// unselected metric is written as null, which removes a previously saved value.
		offsetRuleObj.set("model", offsetRule.getModelID());
		offsetRuleObj.set("busmodel", offsetRule.getBusmodelID());
		offsetRuleObj.set("offsetrulecatalog", offsetRule.getCatalogID());
		offsetRuleObj.set("audittrail", getBaseDataId(iDataModel,"audittrail"));
		offsetRuleObj.set("destaudittrail", getBaseDataId(iDataModel,"destaudittrail"));
		offsetRuleObj.set("currency", getBaseDataId(iDataModel,"currency"));

		if (moneyMetricSelected()) {
			offsetRuleObj.set("metric", getMetricMap().get("Money"));
		} else {
			offsetRuleObj.set("metric", null);
		}
		if (amountMetricSelected()) {
			offsetRuleObj.set("metricqty", getMetricMap().get("Amount"));
		} else {
			offsetRuleObj.set("metricqty", null);
		}

		String index = (String) iDataModel.getValue("varhandle");
		// varaccount is written only in mode 3; in other modes the value loaded with an existing
		// rule is left in place.
		if("3".equals(index)) {
			offsetRuleObj.set("varaccount", getBaseDataId(iDataModel,"varaccountid"));
		}

		offsetRuleObj.set("varhandle", (String)iDataModel.getValue("varhandle"));

		//设置辅助核算项
		if(iDataModel.getValue("assistdim")!=null){
			// Rebuilds the comma list without the combo's wrapping commas. ",A,B," splits to ["",
			// "A", "B"] because Java drops the trailing empty part; the empty part is skipped and
			// a comma follows every item except the last, giving "A,B".
			String[] selectItem = iDataModel.getValue("assistdim").toString().split(",");
			StringBuilder str = new StringBuilder();

			for (int i=0;i< selectItem.length;i++) {
				if (!"".equals(selectItem[i])) {
					str.append(selectItem[i]);
					if(i< selectItem.length-1) {
						str.append(",");
					}
				}
			}
			offsetRuleObj.set("assistdim", str.toString());
		}else{
			offsetRuleObj.set("assistdim", "");
		}
	}

	/**
	 * 基础资料控件，根据控件key获取到对应控件数据的id
	 *
	 * @param iDataModel 	数据模型
	 * @param name    		控件key值
	 */
	private Long getBaseDataId(IDataModel iDataModel, String name) {
		// Returns the id of the basedata value in the field, or null when the field is empty.
		DynamicObject dynamicObject = (DynamicObject) iDataModel.getValue(name);
		return dynamicObject == null ? null : dynamicObject.getLong("id");
	}

	/**
	 * 基础资料控件，根据控件key获取到对应控件数据的编码
	 */
	private String getBaseDataNumber(String name) {
		// Returns the number of the basedata value in the field, or null when the field is empty;
		// used for the member-quote lookups.
		DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(name);
		return dynamicObject == null ? null : dynamicObject.getString("number");
	}

	private OffsetRule getOffsetRule() {
		// Reads back the OffsetRule cached in afterCreateNewData. An empty cache yields a fresh
		// OffsetRule, so callers always get an object, though its id may be unset.
		OffsetRule offsetRule = (OffsetRule) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(OFFSETRULE_CACHE));
		if (offsetRule == null) {
			offsetRule = new OffsetRule();
		}
		return offsetRule;
	}

	/**
	 * 保存合并规则科目
	 *
	 * @param dynamicObjectType
	 * @return
	 */
	private List<DynamicObject> saveOffsetRuleAcounts(DynamicObjectType dynamicObjectType) {
		// Builds one entry row per grid row, with senderaccount true for the sender grid and false
		// for the receiver grid; queryRuleDataById relies on that flag to split them again on
		// load.
		List<DynamicObject> list = new ArrayList<>(16);
		DynamicObjectCollection send = this.getModel().getEntryEntity(ENTRYENTITYSEND);
		DynamicObjectCollection recv = this.getModel().getEntryEntity(ENTRYENTITYRECV);

		for (DynamicObject dynamicObject : send) {
			DynamicObject saveSend = new DynamicObject(dynamicObjectType);
			saveSend.set("account", dynamicObject.getLong("sendaccountid"));
			saveSend.set("senderaccount", true);
			list.add(saveSend);
		}
		for (DynamicObject dynamicObject : recv) {
			DynamicObject recvSend = new DynamicObject(dynamicObjectType);
			recvSend.set("account", dynamicObject.getLong("acceptaccountid"));
			recvSend.set("senderaccount", false);
			list.add(recvSend);
		}
		return list;
	}

	/**
	 * 保存前的必填校验
	 */
	private boolean validate() {
		DynamicObjectCollection send = this.getModel().getEntryEntity(ENTRYENTITYSEND);
		DynamicObjectCollection recv = this.getModel().getEntryEntity(ENTRYENTITYRECV);
		String varhandle = this.getModel().getValue("varhandle").toString();

		// At least one account across both grids is required.
		if (send.size() == 0 && recv.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("两个分录中至少有一个分录必须有科目。", "OffsetRuleSettingPlugin_45",
					"epm-eb-formplugin", new Object[0]));
			return false;
		}

		// If one side is empty, the rule passes only in mode 3 with a balance account set; for
		// example, two senders, no receiver and a balance account pass.
		if( send.size() == 0 || recv.size() == 0){
			if (!("3".equals(varhandle) && this.getModel().getValue("varaccountid")!=null)){
				this.getView().showTipNotification(ResManager.loadKDString("差异处理方式为“取大/取小”，发送方科目和借贷方科目不能为空。", "OffsetRuleSettingPlugin_46",
						"epm-eb-formplugin", new Object[0]));
				return false;
			}
		}

        return true;
	}

	/**
	 * 保存前的逻辑校验
	 */
	private boolean valiDrcrdirect() {
		// The direction checks apply only when Money is in metriclist; a quantity-only rule skips
		// them.
		if(!moneyMetricSelected()){
			return true;
		}
		DynamicObjectCollection send = this.getModel().getEntryEntity(ENTRYENTITYSEND);
		DynamicObjectCollection recv = this.getModel().getEntryEntity(ENTRYENTITYRECV);

		// isDrcrdirect returns the seq of a row whose account has direction 0, meaning two-way, or
		// -1; the tip shows that seq.
		int sendRow = isDrcrdirect(send, "sendaccountid");
		int recvRow = isDrcrdirect(recv, "acceptaccountid");
		if(sendRow!=-1){
			this.getView().showTipNotification(ResManager.loadResFormat("发送方科目第%1行数据借贷类型不为借或贷",
					"OffsetRuleSettingPlugin_11_repair", "epm-eb-formplugin", new Object[] { sendRow }));
			return false;
		}
		if(recvRow!=-1){
			this.getView().showTipNotification(ResManager.loadResFormat("接收方科目第%1行数据借贷类型不为借或贷",
					"OffsetRuleSettingPlugin_13_repair", "epm-eb-formplugin", new Object[] { recvRow }));
			return false;
		}

		// 指定差额项模式下，同一方科目的借贷方向需一致，且发送方与接收方相反；否则相邻科目的借贷方向不能相同
		String varhandle = this.getModel().getValue("varhandle").toString();
		if ("3".equals(varhandle)) {
			// The balance account must have direction "5" or "6"; an empty field gives "" and
			// fails.
			String dirct = this.getModel().getValue("varaccountid")==null ? "" : ((DynamicObject) this.getModel().getValue("varaccountid")).getString("drcrdirect");
			if (!"5".equals(dirct) && !"6".equals(dirct)) {
				this.getView().showTipNotification(ResManager.loadKDString("差额项科目借贷类型不为借或贷。", "OffsetRuleSettingPlugin_47", "epm-eb-formplugin", new Object[0]));
				return false;
			}
			// Looks up each sender account's direction with one query per row; more than one
			// distinct value fails the check.
			Set<Integer> sendSet = new HashSet<>();
			for (DynamicObject dynamicObject : send){
				long sendaccountid = dynamicObject.getLong("sendaccountid");
				DynamicObject dynamicObjects = QueryServiceHelper.queryOne("epm_accountmembertree", "id,drcrdirect", new QFilter[]{
						new QFilter("id", "=", sendaccountid)});
				if (dynamicObjects != null) {
					sendSet.add(dynamicObjects.getInt("drcrdirect"));
				}
			}
			if (sendSet.size() >= 2) {
				this.getView().showTipNotification(ResManager.loadKDString("发送方科目的借贷方向需一致。", "OffsetRuleSettingPlugin_60",
						"epm-eb-formplugin", new Object[0]));
				return false;
			}

			Set<Integer> acceptSet = new HashSet<>();
			for (DynamicObject dynamicObject : this.getModel().getEntryEntity(ENTRYENTITYRECV)){
				long acceptaccountid = dynamicObject.getLong("acceptaccountid");
				DynamicObject dynamicObjects = QueryServiceHelper.queryOne("epm_accountmembertree", "id,drcrdirect", new QFilter[]{
						new QFilter("id", "=", acceptaccountid)});
				if (dynamicObjects != null) {
					acceptSet.add(dynamicObjects.getInt("drcrdirect"));
				}
			}
			if (acceptSet.size() >= 2) {
				this.getView().showTipNotification(ResManager.loadKDString("接收方科目的借贷方向需一致。", "OffsetRuleSettingPlugin_61",
						"epm-eb-formplugin", new Object[0]));
				return false;
			}

			// 发送方科目和接收方科目的借贷方向相反
			if(acceptSet.size()>0 && sendSet.size()>0){
				List<Integer> sendDrcrdirect = new ArrayList<>(sendSet);
				List<Integer> acceptDrcrdirect= new ArrayList<>(acceptSet);
				if(sendDrcrdirect.get(0).equals(acceptDrcrdirect.get(0)) ){
					// 发送方科目和接收方科目的借贷方向需相反
					this.getView().showTipNotification(ResManager.loadKDString("发送方科目和接收方科目的借贷方向需相反。", "OffsetRuleSettingPlugin_62", "epm-eb-formplugin", new Object[0]));
					return false;
				}
			}
		} else {
			// Outside mode 3 each side normally holds one account, as newentry enforces. The
			// directions are fetched together, and any row whose direction equals the previous
			// row's fails: 5 then 6 passes, 5 then 5 fails. The same account on both sides gives
			// one id and nothing to compare.
			Set<Long> accountIds = new HashSet<>(16);
			send.forEach(e -> accountIds.add(e.getLong("sendaccountid")));
			recv.forEach(e -> accountIds.add(e.getLong("acceptaccountid")));

			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_accountmembertree", "id,drcrdirect",
					new QFilter[]{new QFilter("id", "in", accountIds)});
			int direct = -1;
			for(DynamicObject d : dynamicObjects){
				if (d.getInt("drcrdirect") == direct) {
					this.getView().showTipNotification(ResManager.loadKDString("发送方科目和接收方科目的借贷方向需相反。", "OffsetRuleSettingPlugin_62", "epm-eb-formplugin", new Object[0]));
					return false;
				}else {
					direct = d.getInt("drcrdirect");
				}
			}
		}
		return true;
	}

	private boolean moneyMetricSelected() {
		// Tests the combo value as a substring; a null value becomes "null" and matches neither
		// name.
		return (this.getModel().getValue("metriclist") + "").contains("Money");
	}

	private boolean amountMetricSelected() {
		return (this.getModel().getValue("metriclist") + "").contains("Amount");
	}

	/**
	 * Splits metriclist on commas; a null value gives the single element "null".
	 */
	private String[] getMetrics(){
		return (this.getModel().getValue("metriclist") + "").split(",");
	}

	private int isDrcrdirect(DynamicObjectCollection accounts, String id){
		int row =-1;
		Map<Long, Integer> map = new HashMap<>(16);
		for (DynamicObject account : accounts) {
			// seq is read as a string and parsed. The map goes from account id to seq, so a
			// repeated account keeps the seq of its last row.
			map.put(account.getLong(id), Integer.valueOf(account.getString("seq")));
		}
		// 科目存在双向的，即：借贷方向为0
		QFilter qFilter1 = new QFilter("id", "in", map.keySet());
		QFilter qFilter2 = new QFilter("drcrdirect", "=", "0");
		QFilter[] qFilters = new QFilter[] {qFilter1, qFilter2};
		// queryOne returns one two-way account if any exist, so at most one offending row is
		// reported per side.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_accountmembertree","id,drcrdirect", qFilters);
		if (dynamicObject != null) {
			return map.get(dynamicObject.getLong("id"));
		}
		return row;
	}

	/**
	 * Returns the account ids as strings, senders first, for comparison with the string ids read
	 * from other rules.
	 */
	private List<String> offsetRuleAcounts(){
		List<String> list = new ArrayList<>(16);
		DynamicObjectCollection send = this.getModel().getEntryEntity(ENTRYENTITYSEND);
		DynamicObjectCollection recv = this.getModel().getEntryEntity(ENTRYENTITYRECV);

		for (DynamicObject dynamicObject : send) {
			list.add(dynamicObject.getString("sendaccountid"));
		}
		for (DynamicObject dynamicObject : recv) {
			list.add(dynamicObject.getString("acceptaccountid"));
		}
		return list;
	}

	/**
	 * 逻辑校验1
	 */
	private boolean validate1() {
		// Fails when another rule of the same model that shares a selected metric and any enabled
		// organization already uses one of this rule's accounts. For example, if rule R2 covers
		// org 10 with account 55 and this rule enables org 10 and picks 55, the save stops. With
		// no enabled org the check passes.
		List<String> orgIds = new ArrayList<>(16);
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(TREENTRYENTITY);
		for (DynamicObject dynamicObject : dynamicObjects) {
			if (dynamicObject.getBoolean("enable")) {
				orgIds.add(dynamicObject.getString("orgid"));
			}
		}
		if (orgIds.size() == 0) {
			return true;
		}
		Map<String, List<DynamicObject>> map = getEnableOrgsFormOthers();
		// 同一合并范围组织下，其他规则已使用的科目不能再使用
		Set<String> ruleIds = getRulesWithConflictOrg(map,orgIds);
		if(ruleIds == null || ruleIds.isEmpty()){
			return true;
		}
		for (String ruleId : ruleIds) {
			Set<String> accountIds = new HashSet<>(16);
			// Each rule's rows are flattened org-by-account pairs; all account ids of that rule
			// are collected before comparing.
			for (DynamicObject dynamicObject : map.get(ruleId)) {
				accountIds.add(dynamicObject.getString("accounts.account.id"));
			}
			for (String offsetRuleAcount : offsetRuleAcounts()) {
				if(accountIds.contains(offsetRuleAcount)){
					this.getView().showTipNotification(ResManager.loadKDString("保存失败，该规则含有其他规则在同一合并范围下已存在的科目。","OffsetRuleSettingPlugin_49", "epm-eb-formplugin", new Object[0]));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 *  获取包含冲突公司的成员规则
	 */
	private  Set<String>  getRulesWithConflictOrg (Map<String, List<DynamicObject>> map,List<String> orgIds) {
		// Collects the ids of rules with at least one row whose org id, compared as a string, is
		// among the enabled ones.
		Set<String> ruleIds = new HashSet<>(16);
		for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
			for (DynamicObject dynamicObject : entry.getValue()) {
				if(orgIds.contains(dynamicObject.getString("orgs.org.id"))){
					ruleIds.add(entry.getKey());
				}
			}
		}
		return ruleIds;
	}

	/**
	 * 获取已使用的组织范围
	 */
	private Map<String,List<DynamicObject>> getEnableOrgsFormOthers( ) {
		// Queries the other rules of the same model, leaving out the current id when it is set,
		// and groups their flattened rows by rule id.
		Map<String, List<DynamicObject>> map = new HashMap<>(16);
		OffsetRule offsetRule = getOffsetRule();
		Long id = offsetRule.getId();
		List<DynamicObject> list = null;
		String entityName = "eb_offsetrule";
		String selectedFiled = "id,orgs.org.id,orgs.org.name,accounts.account.id,accounts.account.name";
		QFilter filter =  new QFilter("model", "=", ((DynamicObject) getModel().getValue("model")).getLong("id"));
		QFilter filter1 = null;
		if(id!=null){
			filter1 =  new QFilter("id", "!=", id);
		}
		filter = filter1 == null ? filter : filter.and(filter1);

		QFilter fMetric = null;
		QFilter fMetricqty = null;
		// Rules must share a metric. With both metrics selected, the condition is metric = Money
		// id or metricqty = Amount id; with one selected, only that field is tested; with none, no
		// metric condition is added.
		if (moneyMetricSelected()) {
			fMetric = new QFilter("metric", "=", Long.valueOf(getMetricMap().get("Money")));
		}
		if (amountMetricSelected()) {
			fMetricqty = new QFilter("metricqty", "=", Long.valueOf(getMetricMap().get("Amount")));
		}
		if (fMetric != null && fMetricqty != null) {
			filter = filter.and(fMetric.or(fMetricqty));
		} else if (fMetric != null || fMetricqty != null) {
			filter = filter.and(fMetric != null ? fMetric : fMetricqty);
		}
		QFilter[] filters = new QFilter[]{filter};
		DynamicObjectCollection dcs =  QueryServiceHelper.query(entityName, selectedFiled, filters);
		for (DynamicObject dc : dcs) {
			// A row for a rule id already seen is appended to that rule's list; otherwise a new
			// list starts.
			if(map.containsKey(dc.getString("id"))){
				list = map.get(dc.getString("id"));
				list.add(dc);
			}else{
				list = new ArrayList<>(16);
				list.add(dc);
			}
			map.put(dc.getString("id"),list);
		}
		return map;
	}

	/**
	 * 查询科目维度信息
	 */
	private DynamicObject queryAccountInfo() {
		// Returns the Account dimension row of the current model, or null when there is none.
		String entityName = "epm_dimension";
		String selectFields = "id,number,name,dseq";
		QFilter fmodelid = new QFilter("model", "=", getModelId());
		QFilter fnumber = new QFilter("number", "=", "Account");
		QFilter[] filters = new QFilter[] { fmodelid, fnumber };
		return QueryServiceHelper.queryOne(entityName, selectFields, filters);
	}

	/**
	 * 根据表ID查询出科目和公司
	 */
	private Map<String,DynamicObjectCollection> queryRuleDataById(Long id) {
		// Accounts and orgs are queried separately, because selecting both entries in one query
		// gives one row per account and org pair, as getEnableOrgsFormOthers receives.
		String entityName = "eb_offsetrule";
		String selectFields = "audittrail.id,destaudittrail.id,metric.id,metricqty.id,currency.id,assistdim,varhandle,varaccount.id,varaccount.name,accounts.account.id,accounts.account.number,accounts.account.name,accounts.account.isleaf,accounts.senderaccount";
		String selectFields1 = "orgs.org.id";
		QFilter filter = new QFilter("id", "=", id);
		QFilter[] filters = new QFilter[] {filter};
		DynamicObjectCollection accounts = QueryServiceHelper.query(entityName, selectFields, filters);
		DynamicObjectCollection orgs = QueryServiceHelper.query(entityName, selectFields1, filters);

		Map<String,DynamicObjectCollection> result = new HashMap<>(16);
		result.put("accounts",accounts);
		result.put("orgs",orgs);
		return result;
	}


	/**
	 * 打开科目F7界面
	 *
	 * @param contrlKey 发送方、接收方、差异项控件的key
	 */
	private void openAccountF7(String contrlKey,Boolean onlyAllowLeaf,String metrics) {
		// 把F7弹出框回显的科目ID设置进去
		List<Long> echoId = null;
		// Rows with no number are removed from the grid first, so the echoed ids come only from
		// filled rows; this changes the grid even if the F7 is cancelled.
		if (CTRL_KEY_SENDACCOUNT.equals(contrlKey)) {
			DynamicObjectCollection send = this.getModel().getEntryEntity("entryentitysend");
			send.removeIf(a-> StringUtils.isEmpty(a.getString("sendnumber")));
			echoId = send.stream().map(a-> IDUtils.toLong(a.get("sendaccountid"))).collect(Collectors.toList());
		} else if (CTRL_KEY_ACCEPTACCOUNT.equals(contrlKey)) {
			DynamicObjectCollection recv = this.getModel().getEntryEntity("entryentityrecv");
			recv.removeIf(a-> StringUtils.isEmpty(a.getString("acceptnumber")));
			echoId = recv.stream().map(a-> IDUtils.toLong(a.get("acceptaccountid"))).collect(Collectors.toList());
		} else if (VARACCOUNT.equals(contrlKey)) {
			DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("varaccountid");
			if(dynamicObject != null){
				echoId = Collections.singletonList(dynamicObject.getLong("id"));
			}
		}
		Long modelId = this.getModelId();
		// Parsed from the page cache, so it requires afterCreateNewData to have stored it.
		Long busModelId = Long.parseLong(this.getPageCache().get("KEY_BUSMODEL_ID"));

		// 条件1：数据集所属的业务模型 = 合并规则所属的范围
		QFilter qFilter = new QFilter("dataset.businessmodel.id", "=", busModelId);

		// 条件2：科目所属的数据集 包含 根据辅助核算项过滤条件拿到的所有数据集
		QFilter dimQf = getDimQfilter(getAssistdim(),busModelId);
		// dimQf is null when no assist dim is chosen, and then no dataset-dimension condition is
		// added.
		if(dimQf!=null){
			qFilter.and(dimQf);
		}

		// 条件3：根据合抵规则的范围限制，限制该范围下的科目
		Long bizRangeId = getBaseDataId(getModel(), "busmodel");
		// An empty busmodel field passes 0 as the F7's business model.
		if(bizRangeId == null){
			bizRangeId = 0L;
		}

		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Account.getNumber()), ListSelectedRow.class.getName());
		f7Param.setBusModelId(bizRangeId);
		// The dataset ids of that business model limit which account members the F7 offers.
		f7Param.setDatasetIds(BusinessModelServiceHelper.getInstance().queryDataSetIds(f7Param.getBusModelId()));
		if(echoId!=null && !echoId.isEmpty()) {
			f7Param.setSelectIds(new HashSet(echoId));
		}
		//写权限
		f7Param.setPermType(DimMembPermType.WRITE);

		String closeBackKey = contrlKey;
		// Leaf mode also adds the direction and metric filters to the F7 query. Multi mode passes
		// only the dataset and assist-dim filter, and fillAccountBatch later drops picks lacking
		// the selected metrics through getAccounts.
		if (onlyAllowLeaf) { //仅选择明细
			if(StringUtils.isNotEmpty(metrics)){
				// 取包含金额指标
				if(metrics.contains("Money")){
					// 条件4：指标金额科目的借贷方向
					qFilter.and("drcrdirect", "!=", "0");
				}
				QFilter qFilter2 = getMetricQfilter(metrics,busModelId);
				if(qFilter2!=null){
					qFilter.and(qFilter2);
				}
			}
			f7Param.addCustomFilter(java.util.Collections.singletonList(qFilter));
			//仅明细
			f7Param.setOnlySelLeaf(true);
		}else{ //多选
			// The "multi" suffix on the callback key routes the result to fillAccountBatch in
			// closedCallBack instead of fillAccount.
			f7Param.addCustomFilter(java.util.Collections.singletonList(qFilter));
			//多选
			f7Param.setMultiSelect(true);
			// 多选时回调key加后缀
			closeBackKey = contrlKey + "multi";
		}
		f7Param.setShowDebitAndCredit(true);
		// 打开成员选择F7框
		NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, closeBackKey));
	}

	/**
	 * 根据辅助核算项,将科目限制在能被过滤的科目范围里
	 *
	 * @param  dims 辅助核算项
	 * @param  busModelId 合并范围
	 * @return 包含所有数据集的科目信息的过滤条件
	 */
	private QFilter getDimQfilter(List<String> dims,Long busModelId) {
		// With no assist dims there is no restriction, signalled by null.
		if (dims.size() == 0) {
			return null;
		}

		// 取科目成员IdNUM：{科目ID,科目所属的数据集原数据中的维度集合}
		QFilter qFilter = new QFilter("dataset.businessmodel.id", "=", busModelId);
		QFilter qFilter1 = new QFilter("dataset.entryentity.datasetdim.number", "in", dims);
		Map<Long, Set<String>> account = new HashMap<>(16);
		// The query returns one row per account and dataset-dimension pair; the loop groups the
		// dimension numbers by account id.
		DataSet ds = QueryServiceHelper.queryDataSet("query_Account", "epm_accountmembertree", "id,dataset.entryentity.datasetdim.number",
				new QFilter[] { qFilter, qFilter1 }, "dseq asc");
		if (!ds.isEmpty()) {
			for (Row row : ds) {
				if (account.get(row.getLong("id")) == null) {
					Set<String> set = new HashSet<>(16);
					set.add(row.getString("dataset.entryentity.datasetdim.number"));
					account.put(row.getLong("id"), set);
				} else {
					Set<String> set = account.get(row.getLong("id"));
					set.add(row.getString("dataset.entryentity.datasetdim.number"));
					account.put(row.getLong("id"), set);
				}
			}
		}

		List<Long> ids = new ArrayList<>(16);
		if (account.size() > 0) {
			for (Map.Entry<Long, Set<String>> entry : account.entrySet()) {
				// Keeps accounts whose datasets cover every chosen dim: with dims [A, B], an
				// account with {A, B, C} stays and one with {A} is dropped.
				if (entry.getValue().containsAll(dims)) {
					ids.add(entry.getKey());
				}
			}
		}

		if (ids.size() > 0) {
			return new QFilter("id", "in", ids);
		} else {
			// When no account qualifies, the method returns an id = -1 filter instead of null, so
			// the assist-dim restriction still applies.
			return new QFilter("id", "=", -1);
		}
	}

	/**
	 * 根据指标，将科目限制在单一或同时存在
	 *
	 * @param  metrics (金额+数量),
	 * @return
	 */
	private QFilter getMetricQfilter(String metrics,Long busModelId) {
		// A leading comma is removed, for example ",Money,Amount" becomes "Money,Amount"; a
		// trailing one is dropped by split.
		if (',' == metrics.charAt(0)) {
			metrics = metrics.substring(1);
		}
		String[] metricArr = metrics.split(",");

		// 1指标
		if (metricArr.length == 1) {
			// Money alone also requires direction 5 or 6; Amount alone filters on the metric only.
			if (MONEY.equals(metricArr[0])) {
				return new QFilter("entryentity.metric.number", "=", metricArr[0])
						.and(new QFilter("drcrdirect", "in", new String[] { "5", "6" }));
			}else{
				return new QFilter("entryentity.metric.number", "=", metricArr[0]);
			}
		} else if (metricArr.length == 2) {
			// 2指标
			List<String> list = Arrays.asList(metricArr);
			// 1.科目必须存数在存在金额和数量指标
			QFilter qFilter = new QFilter("dataset.businessmodel.id", "=", busModelId);
			QFilter qFilter1 = new QFilter("entryentity.metric.number", "in", list);
			Map<Long, Set<String>> account = new HashMap<>(16);
			List<Long> ids =new ArrayList<>(16);
			// The query returns one row per account and metric pair within the business model,
			// ordered by dseq.
			DataSet ds = QueryServiceHelper.queryDataSet("query_Account", "epm_accountmembertree", "id,entryentity.metric.number,drcrdirect",
					new QFilter[] { qFilter, qFilter1 }, "dseq asc");
			if (!ds.isEmpty()) {
				for (Row row : ds) {
					String drcrdirect = row.getString("drcrdirect");
					if (account.get(row.getLong("id")) == null) {
						Set<String> set = new HashSet<>(16);
						set.add(row.getString("entryentity.metric.number"));
						account.put(row.getLong("id"), set);
					} else {
						Set<String> set = account.get(row.getLong("id"));
						set.add(row.getString("entryentity.metric.number"));
						account.put(row.getLong("id"), set);
						// An id is added only on a second or later row of the same account, once
						// its set holds both metrics and that row's direction is 5 or 6. For
						// example, account 7 with a Money row then an Amount row at direction 5 is
						// added when the Amount row is read.
						if (set != null && set.containsAll(list) && ("5".equals(drcrdirect) || "6".equals(drcrdirect))) {
							ids.add(row.getLong("id"));
						}
					}
				}
			}
			if (ids.size() > 0) {
				return new QFilter("id", "in", ids);
			}
			return new QFilter("id", "=", -1);
		}else{
			// More than two metric names give no filter.
			return null;
		}
	}


	/**
	 * 选中科目后，首先校验是否重复或者是否与现有列表存在含有包含关系的科目id，校验通过后是否将对应行结果数据返回赋值
	 *
	 * @param closedCallBackEvent 选中的单据行数据
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// 发送方科目F7选中后，执行赋值操作
		if (CTRL_KEY_SENDACCOUNT.equals(closedCallBackEvent.getActionId())) {
			// The action ids are the ones set in openAccountF7: the bare key for single picks and
			// the key plus "multi" for batch picks.
			this.fillAccount(closedCallBackEvent, "send");
		}

		// 接收方科目F7选中后，执行赋值操作
		if (CTRL_KEY_ACCEPTACCOUNT.equals(closedCallBackEvent.getActionId())) {
			this.fillAccount(closedCallBackEvent, "accept");
		}

		// 发送方科目F7选中后，执行赋值操作
		if ("sendaccountmulti".equals(closedCallBackEvent.getActionId())) {
			this.fillAccountBatch(closedCallBackEvent, "send");
		}

		// 接收方科目F7选中后，执行赋值操作
		if ("acceptaccountmulti".equals(closedCallBackEvent.getActionId())) {
			this.fillAccountBatch(closedCallBackEvent, "accept");
		}

		// 差异项科目F7选中后，执行赋值操作
		if (closedCallBackEvent.getActionId().contains("varaccount") && closedCallBackEvent.getReturnData() != null) {
			ListSelectedRowCollection list = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (list == null || list.size() == 0) {
				return;
			}
			ListSelectedRow row = list.get(0);
			Map<String, Object> dataMap = row.getDataMap();
			this.getModel().setValue("varaccountid", dataMap.get("id"));
			this.getModel().setValue("varaccount", dataMap.get("name"));
		}
	}

	/**
	 * Queries the picked accounts restricted to the selected metrics; an unselected metric is
	 * replaced by "" in the in list. The result has one row per account and matching metric, and
	 * fillAccountBatch compares its size with the picks to tell which were dropped.
	 */
	private DynamicObjectCollection getAccounts(List<Long> ids){
		if(ids==null || ids.isEmpty()){
			return null;
		}
		boolean hasMoney = moneyMetricSelected();
		boolean hasAmount = amountMetricSelected();
		Set<Long> moneyAccSet = new HashSet<>(16);
		Set<Long> amountAccSet = new HashSet<>(16);
		DynamicObjectCollection collection = null;
		String entityName = "epm_accountmembertree";
		String selects = "id,number,name,parent,dseq,isleaf,level,entryentity.metric.number";
		QFilter qFilter = new QFilter("id", "in", ids);
		QFilter metricFilter = new QFilter("entryentity.metric.number", "in", new String[] { hasMoney ? "Money" : "", hasAmount ? "Amount" : "" });
		collection = QueryServiceHelper.query(entityName, selects, new QFilter[]{ qFilter, metricFilter});

		// With both metrics, only accounts carrying both are kept, and only their Money row, so
		// each account appears once. Account 1 with Money and Amount stays once; account 2 with
		// Money only is removed.
		if(hasMoney && hasAmount){
			// 合抵规则同时配置金额和数量指标，只允许保存同时存在金额和数量指标的科目。
			collection.forEach(e-> {
				if ("Money".equals(e.get("entryentity.metric.number"))) {
					moneyAccSet.add(e.getLong("id"));
				}else if ("Amount".equals(e.get("entryentity.metric.number"))) {
					amountAccSet.add(e.getLong("id"));
				}
			});
			// 取交集
			moneyAccSet.retainAll(amountAccSet);

			// 移除不满足的数据：金额指标和数量指标未同时存在的科目
			collection.removeIf(e -> !moneyAccSet.contains(e.getLong("id")) || !"Money".equals(e.getString("entryentity.metric.number")));
		}
		return collection;
	}

	/**
	 * 回调中的发送方和接收方表格赋值方法
	 *
	 * @param closedCallBackEvent 回调参数，即F7窗口选中的科目信息
	 * @param accountType 发送方用send，接收方用accept
	 */
	private void fillAccountBatch(ClosedCallBackEvent closedCallBackEvent, String accountType) {
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}

		ListSelectedRowCollection list = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

		if (list == null || list.size() == 0) {
			return;
		}

		// 可填充的科目
		List<Long> idList = new LinkedList<>();

		// 加号前的 发送方科目、接收方科目
		String entity = null;
		String number = null;
		String name = null;
		String id = null;
		String leaf = null;
		String tipsName = null;

		if ("send".equals(accountType)) {
			entity = "entryentitysend";
			number = "sendnumber";
			name = "sendaccount";
			id = "sendaccountid";
			leaf = "isleafsend";
			tipsName = ResManager.loadKDString("接收方", "OffsetRuleSettingPlugin_17", "epm-eb-formplugin", new Object[0]);
		} else {
			entity = "entryentityrecv";
			number = "acceptnumber";
			name = "acceptaccount";
			id = "acceptaccountid";
			leaf = "isleafrecv";
			tipsName = ResManager.loadKDString("发送方", "OffsetRuleSettingPlugin_18", "epm-eb-formplugin", new Object[0]);
		}

		EntryGrid entryGrid = this.getControl(entity);
		// 获得选择的单据体行号
		int[] selectRows = entryGrid.getSelectRows();

		for (ListSelectedRow row : list) {
			Long accountId = IDUtils.toLong(row.getPrimaryKeyValue());

			// sameRow is the 0-based index of an existing row with the same account id, or -1.
			int sameRow = validateEntityRow(accountId, entity, id);

			// 不与已有行重复且与另一方无关联的科目追加，与当前选中行相同的科目放在首位
			if (sameRow == -1 && validateSendAndRecv(accountId, "send".equals(accountType), false)) {
				idList.add(accountId);
			} else if (sameRow == selectRows[0]) {
				idList.add(0, accountId);
			}
		}

		if (idList.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("发送方/接收方科目已存在全部所选科目/科目子级，请重新选择。",
					"OffsetRuleSettingPlugin_50", "epm-eb-formplugin", new Object[0]));
			return;
		}

		int size = getModel().getEntryEntity(entity).size();
		int maxSize = 0;


		// 插入整理后的科目，按勾选顺序，插在选中的行上面
		DynamicObjectCollection dynamicObjects = getAccounts(idList);
		// The selected row is replaced, so the grid grows by the count minus one, and the count is
		// cut to keep at most 100 rows. For example, 95 rows and 10 accounts give 104 ≥ 100, so
		// maxSize = 101 - 95 = 6 and the grid ends with 100 rows.
		if (dynamicObjects.size()+size-1>= 100) {
			maxSize = 101 - size;
		}else {
			maxSize = dynamicObjects.size();
		}

		for (int i = 0; i < maxSize; i++) {
			DynamicObject dynamicObject = null;
			// For the first account, the selected row is deleted when rows exist and a new row is
			// inserted at the same index; later accounts go directly below it, in the order
			// getAccounts returned.
			if (i == 0) {
				this.getModel().beginInit();
				if (getModel().getEntryEntity(entity) != null && getModel().getEntryEntity(entity).size() != 0) {
					getModel().deleteEntryRow(entity, selectRows[0]);
				}
				getModel().insertEntryRow(entity, selectRows[0]);
				this.getModel().endInit();
				dynamicObject = this.getModel().getEntryRowEntity(entity, selectRows[0]);
			} else {
				this.getModel().beginInit();
				this.getModel().insertEntryRow(entity, selectRows[0] + i);
				this.getModel().endInit();
				dynamicObject = this.getModel().getEntryRowEntity(entity, selectRows[0] + i);
			}
			dynamicObject.set(number, dynamicObjects.get(i).getString("number"));
			dynamicObject.set(name, dynamicObjects.get(i).getString("name"));
			dynamicObject.set(id, dynamicObjects.get(i).getString("id"));
			dynamicObject.set(leaf, dynamicObjects.get(i).getString("isleaf"));
		}

		// The tip depends on what was dropped: a single pick lacking the metrics; all picks queued
		// but some lacking metrics; some skipped as duplicates or overlaps and others lacking
		// metrics, or nothing inserted at all; or only duplicates and overlaps skipped.
		if (list.size() == 1 && dynamicObjects.size()<idList.size()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择含有所选度量的科目。",
					"OffsetRuleSettingPlugin_51", "epm-eb-formplugin", new Object[0]));
		} else if (idList.size() == list.size() && dynamicObjects.size()<idList.size()) {
			this.getView().showTipNotification(ResManager.loadKDString("已自动略过不含所选度量的科目。",
					"OffsetRuleSettingPlugin_52", "epm-eb-formplugin", new Object[0]));
		} else if (idList.size() < list.size() && dynamicObjects.size()<idList.size()) {
			if(dynamicObjects.size()==0){
				this.getView().showTipNotification(ResManager.loadKDString("请选择含所选度量且不与当前列表已有数据冲突的科目。"
						, "OffsetRuleSettingPlugin_53", "epm-eb-formplugin", new Object[0]), 3000);
			}else{
				this.getView().showTipNotification(ResManager.loadResFormat("已自动略过不含所选度量的科目、列表中已存在或与%1列表含有包含关系的科目",
								"OffsetRuleSettingPlugin_23_repair", "epm-eb-formplugin", new Object[] { tipsName }), 3000);
			}
		} else if(idList.size() < list.size() && dynamicObjects.size()==idList.size()){
			this.getView().showTipNotification(ResManager.loadResFormat("已自动略过列表中已存在或与%1列表含有包含关系的科目",
							"OffsetRuleSettingPlugin_25_repair", "epm-eb-formplugin", new Object[] { tipsName }));
		}

		this.getView().updateView(entity);
	}

	/**
	 * 回调中的发送方和接收方表格赋值方法
	 *
	 * @param closedCallBackEvent 回调参数，即F7窗口选中的科目信息
	 * @param accountType         发送方用send，接收方用accept
	 */
	private void fillAccount(ClosedCallBackEvent closedCallBackEvent, String accountType) {
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}

		ListSelectedRowCollection list = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

		if (list == null || list.size() == 0) {
			return;
		}

		ListSelectedRow row = list.get(0);
		Map<String, Object> dataMap = row.getDataMap();

		// 选中科目的行id
		String entity = null;
		String number = null;
		String name = null;
		String id = null;
		String leaf = null;

		if ("send".equals(accountType)) {
			entity = "entryentitysend";
			number = "sendnumber";
			name = "sendaccount";
			id = "sendaccountid";
			leaf = "isleafsend";
		} else {
			entity = "entryentityrecv";
			number = "acceptnumber";
			name = "acceptaccount";
			id = "acceptaccountid";
			leaf = "isleafrecv";
		}

		EntryGrid entryGrid = this.getControl(entity);
		// 获得选择的单据体行号
		int[] selectRows = entryGrid.getSelectRows();
		int sameRow = validateEntityRow(IDUtils.toLong(row.getPrimaryKeyValue()), entity, id);

		// The same account in another row is refused, and the tip shows that row 1-based. Picking
		// the account the selected row already holds passes.
		if (sameRow != -1 && selectRows[0] != sameRow) {
			this.getView().showTipNotification(
					ResManager.loadResFormat("所选科目与第%1行相同。",
							"OffsetRuleSettingPlugin_26_repair", "epm-eb-formplugin", new Object[] { sameRow + 1 }));
			return;
		}

		// An overlap with the other side shows its own tip inside validateSendAndRecv and leaves
		// the row unchanged.
		if (!validateSendAndRecv(IDUtils.toLong(row.getPrimaryKeyValue()), "send".equals(accountType), true)) {
			return;
		}

		DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entity);
		// The pick overwrites the selected row in place; the leaf flag comes from the F7 row's
		// data map.
		DynamicObject dynamicObject = entryentity.get(selectRows[0]);

		dynamicObject.set(number, row.getNumber());
		dynamicObject.set(name, row.getName());
		dynamicObject.set(id, row.getPrimaryKeyValue());
		dynamicObject.set(leaf, dataMap.get("isleaf"));
		this.getView().updateView(entity);
	}

	/**
	 * 校验选中的科目id重复性
	 *
	 * @param id         选中的科目id
	 * @param entityName 所操作的表格
	 * @param idKey      id校验的字段
	 * @return 是否重复、有重复的列号，没有则为-1
	 */
	private int validateEntityRow(Long id, String entityName, String idKey) {
		// Scans the grid linearly and returns the first 0-based index whose id field equals id, or
		// -1 when none matches or the grid is empty.
		int row = -1;
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entityName);
		if (dynamicObjects == null || dynamicObjects.size() <= 0) {
			return row;
		}

		for (int i = 0; i < dynamicObjects.size(); i++) {
			if (id == dynamicObjects.get(i).getLong(idKey)) {
				row = i;
				return row;
			}
		}
		return row;
	}

	/**
	 * 校验不能选择同发送方/接收方相关联的科目，如同科目、父子级等在发送方和接收方之间不能相互选择
	 *
	 * @param id         选中的科目id
	 * @param isSend     所操作的是否是发送方
	 * @param isShowTip  所操作的是否给予提示
	 * @return
	 */
	private boolean validateSendAndRecv(Long id, boolean isSend, boolean isShowTip) {
		// Builds the full account tree on every call, one query each time, then collects every
		// node under the root by id.
		TreeNode root = getAccountTree();
		// 存放当前树
		Map<Long, TreeNode> map = new HashMap<>(16);
		// 存放子级树
		Map<Long, TreeNode> childMap = new HashMap<>(16);
		// 存放父级树
		Map<Long, TreeNode> parentMap = null;
		this.getCurrentAccountTreeNode(root, map);

		// 树为空或者选中的科目不存在于树的id中，则返回不能选中
		if (map.size() == 0 || map.get(id) == null) {
			// An id missing from the tree, such as a member the query leaves out, is rejected
			// without a tip.
			return false;
		}
		TreeNode currentNode = map.get(id);
		// childMap holds all descendants of the picked account, and parentMap holds its ancestors
		// below the Account root.
		getCurrentAccountTreeNode(currentNode, childMap);
		parentMap = getParentNodeMap(currentNode);

		// Only the opposite grid is checked: a sender is compared with receiver rows and the
		// reverse. The checks run in the order same, descendant, ancestor, and the first hit
		// returns false, showing that row's seq when isShowTip is set.
		if (isSend) {
			DynamicObjectCollection entryentitys = this.getModel().getEntryEntity(ENTRYENTITYRECV);
			if (entryentitys.size() > 0) {
				int samerow = validateSameNode(entryentitys, String.valueOf(id), "acceptaccountid");
				int childrow = validateChildOrParent(entryentitys, childMap, "acceptaccountid");
				int parentrow = validateChildOrParent(entryentitys, parentMap, "acceptaccountid");

				if (samerow != -1) {
					if (isShowTip) {
						this.getView()
								.showTipNotification(ResManager.loadResFormat("接收方科目第%1行已存在该科目成员。",
										"OffsetRuleSettingPlugin_55_repair", "epm-eb-formplugin", new Object[] { samerow }));
					}
					return false;
				}
				if (childrow != -1) {
					if (isShowTip) {
						this.getView().showTipNotification(ResManager
								.loadResFormat("接收方科目第%1行已存在该科目成员的子级成员。", "OffsetRuleSettingPlugin_56_repair", "epm-eb-formplugin", new Object[] { childrow }));
					}
					return false;
				}
				if (parentrow != -1) {
					if (isShowTip) {
						this.getView().showTipNotification(ResManager
								.loadResFormat("接收方科目第%1行已存在该科目成员父级成员。", "OffsetRuleSettingPlugin_57_repair", "epm-eb-formplugin", new Object[] { parentrow }));
					}
					return false;
				}
			}
		} else {
			DynamicObjectCollection entryentitysend = this.getModel().getEntryEntity(ENTRYENTITYSEND);
			if (entryentitysend.size() > 0) {
				int samerow = validateSameNode(entryentitysend, String.valueOf(id), "sendaccountid");
				int childrow = validateChildOrParent(entryentitysend, childMap, "sendaccountid");
				int parentrow = validateChildOrParent(entryentitysend, parentMap, "sendaccountid");

				if (samerow != -1) {
					if (isShowTip) {
						this.getView().showTipNotification(ResManager
								.loadResFormat("发送方科目第%1行已存在该科目成员。", "OffsetRuleSettingPlugin_11_55_repair", "epm-eb-formplugin", new Object[] { samerow }));
					}
					return false;
				}
				if (childrow != -1) {
					if (isShowTip) {
						this.getView().showTipNotification(ResManager
								.loadResFormat("发送方科目第%1行已存在该科目成员的子级成员。", "OffsetRuleSettingPlugin_11_56_repair", "epm-eb-formplugin", new Object[] { childrow }));
					}
					return false;
				}
				if (parentrow != -1) {
					if (isShowTip) {
						this.getView().showTipNotification(ResManager
								.loadResFormat("发送方科目第%1行已存在该科目成员父级成员。", "OffsetRuleSettingPlugin_11_57_repair", "epm-eb-formplugin", new Object[] { parentrow }));
					}
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 校验该单据体中是否有相同
	 *
	 * @return
	 */
	private int validateSameNode(DynamicObjectCollection entryentitys, String id, String entityAccountId) {
		// Returns the seq of the first row holding the id, compared as strings, or -1. Unlike
		// validateEntityRow's index, this seq is what the tips display.
		int row = -1;
		for (DynamicObject entryentity : entryentitys) {
			if (id.equals(entryentity.getString(entityAccountId))) {
				row = entryentity.getInt("seq");
				break;
			}
		}
		return row;
	}

	/**
	 * 校验该单据体中是否有子级或者父级
	 *
	 * @param map key是成员的id，value值是该成员对应的树节点
	 * @return
	 */
	private int validateChildOrParent(DynamicObjectCollection entryentitys, Map<Long, TreeNode> map,
			String entityAccountId) {
		// Returns the seq of the first row whose non-empty account id is a key of map. An empty
		// map returns -1 at once, as happens for leaves, which have no descendants, and for
		// top-level accounts, which have no ancestors.
		int row = -1;
		if (map.size() == 0) {
			return row;
		}
		Set<Long> set = map.keySet();
		for (DynamicObject entryentity : entryentitys) {
			if (entryentity.getString(entityAccountId) != null && !"".equals(entryentity.getString(entityAccountId))
					&& set.contains(Long.parseLong(entryentity.getString(entityAccountId)))) {
				row = entryentity.getInt("seq");
				break;
			}
		}
		return row;
	}

	/**
	 * 获取当前选中成员的所有父级节点
	 *
	 * @return
	 */
	private Map<Long, TreeNode> getParentNodeMap(TreeNode node) {
		Map<Long, TreeNode> parentMap = new HashMap<>(16);
		TreeNode tempNode = node;

		// Walks up from the node, adding each parent, and stops before the dimension root numbered
		// Account. For the chain Account > 1001 > 100101, starting at 100101 gives {1001}.
		while (!"Account"
				.equals(tempNode.getDynamicObject().getString("number"))) {
			if("Account"
					.equals(tempNode.getParentNode().getDynamicObject().getString("number"))){
				break;
			}
			parentMap.put(tempNode.getParentNode().getId(), tempNode.getParentNode());
			tempNode = tempNode.getParentNode();
		}
		return parentMap;
	}

	/**
	 * 获取当前树节点的列表
	 *
	 * @param treeNode        当前树
	 * @param accountTreeMap  查询的子树用此map存放
	 */
	private void getCurrentAccountTreeNode(TreeNode treeNode, Map<Long, TreeNode> accountTreeMap) {
		// Leaves have a null children map, which ends the recursion. The start node itself is not
		// added, only its descendants.
		if (treeNode.getChildrenMap() == null) {
			return;
		}

		for (TreeNode treeNode1 : treeNode.getChildrenMap().values()) {
			accountTreeMap.put(treeNode1.getId(), treeNode1);
			getCurrentAccountTreeNode(treeNode1, accountTreeMap);
		}
	}

	/**
	 * 值变化时处理差额项显示、同步科目编码以及切换指标或辅助核算项时清空科目
	 *
	 * @param e 编辑后的值
	 * @return
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propNmae = e.getProperty().getName();
		// Any field change marks the page dirty for the close prompt.
		this.getPageCache().put("dataChange", "true");
		switch (propNmae) {
			case "varhandle":// 差额项
				// Leaving mode 3 is undone by setting it back to 3 when either side has more than
				// one row, or its single row holds a non-leaf account (isleaf "0" or "false").
				// Only in the remaining cases is the panel hidden.
				if ("3".equals(getModel().getValue("varhandle"))) {
					getView().setVisible(true, "flexpanelap4");
				} else {
					int rowCount1 = getModel().getEntryRowCount("entryentitysend");
					int rowCount2 = getModel().getEntryRowCount("entryentityrecv");
					// 任意一方多于一条数据，需要提示
					if (rowCount1 > 1 || rowCount2 > 1){
						getView().showTipNotification(ResManager.loadKDString("任意一方存在多个成本科目时必须选择指定差额项。", "OffsetRuleSettingPlugin_58", "epm-eb-formplugin", new Object[0]));
						getModel().setValue("varhandle",3);
					}else if((rowCount1==1 && ("0".equals(getModel().getEntryRowEntity("entryentitysend", 0).getString("isleafsend")) || "false".equals(getModel().getEntryRowEntity("entryentitysend", 0).getString("isleafsend")) )) ||
							(rowCount2==1 && ("0".equals(getModel().getEntryRowEntity("entryentityrecv", 0).getString("isleafrecv")) || "false".equals(getModel().getEntryRowEntity("entryentityrecv", 0).getString("isleafrecv"))) )
					){
						getView().showTipNotification(ResManager.loadKDString("成本科目为非明细科目时必须选择指定差额项。", "OffsetRuleSettingPlugin_59", "epm-eb-formplugin", new Object[0]));
						getModel().setValue("varhandle",3);
					}else{
						getView().setVisible(false, "flexpanelap4");
					}
				}
				break;
			case "sendaccount":
			case "acceptaccount":
				String entity = null;
				String account = null;
				String accountNumber = null;
				if ("sendaccount".equals(propNmae)) {
					entity = "entryentitysend";
					account = "sendaccount";
					accountNumber = "sendnumber";
				} else {
					entity = "entryentityrecv";
					account = "acceptaccount";
					accountNumber = "acceptnumber";
				}

				DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entity);
				EntryGrid entryGrid = this.getControl(entity);
				// 获得选择的单据体行号
				int[] selectRows = entryGrid.getSelectRows();
				DynamicObject dynamicObject = entryentity.get(selectRows[0]);

				// Syncs the number column with the account value of the selected row. A value that
				// is not basedata clears the number, and deleteInvalidLine then drops the row at
				// save.
				Object obj = this.getModel().getValue(account, selectRows[0]);
				if (obj instanceof DynamicObject) {
					dynamicObject.set(accountNumber,
							((DynamicObject)this.getModel().getValue(account, selectRows[0])).getString("number"));
				} else {
					dynamicObject.set(accountNumber, null);
				}
				this.getView().updateView(entity);
				break;
			case "metriclist":
				// The metric and assist-dim choices drive the account F7 filters, so picked
				// accounts are blanked when either changes.
				clearAccounts();
				break;
			case "assistdim":
				clearAccounts();
				break;
		}
	}

	/**
	 * Blanks the account columns of every row instead of deleting rows, and clears the balance
	 * account; the blank rows stay until deleteInvalidLine runs at save.
	 */
	private void clearAccounts() {
		DynamicObjectCollection send = this.getModel().getEntryEntity("entryentitysend");
		if(send!=null && send.size()>0){
			//entryentitysend
			for (DynamicObject o : send) {
				o.set("sendaccountid", null);// 科目id
				o.set("sendnumber", null);// 科目编码
				o.set("sendaccount", null);// 科目名称
				o.set("isleafsend", null);//是否末级
			}
		}

		DynamicObjectCollection rec = this.getModel().getEntryEntity("entryentityrecv");
		if(rec!=null && rec.size()>0){
			//entryentityrecv
			for (DynamicObject o : rec) {
				o.set("acceptaccountid", null);// 科目id
				o.set("acceptnumber", null);// 科目编码
				o.set("acceptaccount", null);// 科目名称
				o.set("isleafrecv", null);//是否末级
			}
		}

		this.getModel().setValue("varaccountid", null);
		this.getModel().setValue("varaccount", (String)null);

		this.getView().updateView(ENTRYENTITYSEND);
		this.getView().updateView(ENTRYENTITYRECV);
		this.getView().updateView(VARACCOUNT);
	}

	/**
	 * Cached view id of the Entity dimension for the business model; 0 when busmodel is empty, in
	 * which case plain dimension members are used.
	 */
	Long viewId = null;

	/**
	 * Computed once per plugin instance. setTreeEntryEntity reads the field directly right after
	 * calling this method.
	 */
	private Long getViewId() {
		if (viewId == null) {
			DynamicObject bizModel = (DynamicObject) this.getModel().getValue("busmodel");
			if (bizModel == null) {
				viewId = 0l;
			}else {
				viewId = BusinessModelServiceHelper.getInstance().getViewId(bizModel.getLong("id"), SysDimensionEnum.Entity.getNumber(), getModelId(),false);
			}
		}
		return viewId;
	}

	/**
	 * Returns all members of the model except analysis-view ones, sorted level descending so that
	 * buildTree meets children before their parents.
	 */
	private DynamicObjectCollection queryDimmember(String entity, Long viewId) {
		String entityName = entity;
		String selectFields = "";
		QFilter qFilter = new QFilter("model", "=", this.getModelId());
		qFilter.and(new QFilter("membersource", "!=",MemberSourceEnum.ANALYZE_VIEW.getIndex()));
		QFilter[] filters = null;
		if ("epm_entitymembertree".equals(entityName)) {
			//区分维度成员或视图成员
			selectFields = "id,number,name,parent,mergernode,dseq,isleaf,level";

			// A non-zero view switches the source to eb_viewmember of that view and also selects
			// memberid, the underlying Entity member id.
			if (viewId != null && 0l !=viewId) {
				selectFields = "id,memberid,number,name,parent,mergernode,dseq,isleaf,level";
				entityName = "eb_viewmember";
				qFilter.and(new QFilter("view", "=", viewId));
			}

			// 过滤不显示的公司的
			qFilter.and(new QFilter("disable", "=", false));
		}else{
			selectFields = "id,number,name,parent,dseq,isleaf,level";
		}
		filters = new QFilter[] { qFilter };
		return QueryServiceHelper.query(entityName, selectFields, filters, "level desc");
	}

	/**
	 * Walks the tree depth-first, with children in dseq order, adding one row per node with enable
	 * false; pid and parent both hold the parent id.
	 */
	private void setTreeEntryEntity(TreeNode treeNode, DynamicObjectCollection treeentryentity) {
		if (treeNode.getChildrenMap() == null) {
			return;
		}

		for (TreeNode treeNode1 : treeNode.getChildrenMap().values()) {
			DynamicObject dynamicObject = treeNode1.getDynamicObject();
			DynamicObject entityDy = treeentryentity.addNew();
			entityDy.set("id", dynamicObject.getLong("id"));
			entityDy.set("pid", dynamicObject.getLong("parent"));

			// With a view, orgid takes the memberid, so saved org ids refer to Entity members in
			// both cases.
			if (getViewId() != null && 0l != viewId) {
				//视图成员取其对应的原始维度成员id
				entityDy.set("orgid", dynamicObject.getLong("memberid"));
			} else {
				entityDy.set("orgid", dynamicObject.getLong("id"));
			}
			entityDy.set("parent", dynamicObject.getLong("parent"));
			entityDy.set("orgnumber", dynamicObject.get("number"));
			entityDy.set("bizorg", dynamicObject.get("name"));
			entityDy.set("isleaf", dynamicObject.get("isleaf"));
			entityDy.set("ismergenode", dynamicObject.get("mergernode"));
			entityDy.set("enable", false);

			setTreeEntryEntity(treeNode1, treeentryentity);
		}
	}

	/**
	 * 初始化树表中的对象
	 *
	 * @param rootNode
	 */
	private void initTreeEntryentity(TreeNode rootNode) {
		// Only the root's descendants become rows; the root itself is not added.
		DynamicObjectCollection treeentryentity = this.getModel().getEntryEntity(TREENTRYENTITY);
		setTreeEntryEntity(rootNode, treeentryentity);
	}

	/**
	 * 公司合并视图树初始化
	 */
	private void initTree() {
		// The view is resolved before the member query, because it decides whether view members or
		// dimension members fill the tree.
		Long viewId = getViewId();
		DynamicObjectCollection memberColls = queryDimmember("epm_entitymembertree", viewId);
		// 构建公司合并视图树
		TreeNode treeNode = buildTree(memberColls);
		initTreeEntryentity(treeNode);
		TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl(TREENTRYENTITY);
		treeEntryGrid.setCollapse(false);
		int rowCount = this.getModel().getEntryRowCount(TREENTRYENTITY);
		// When there are at least two rows, the rows from the second on are collapsed through the
		// client method collapseAllNode.
		if (rowCount > 1) {
			int[] col = this.getModel().getEntryNextRows(TREENTRYENTITY, 1, true);

			// 针对行集合下的子节点，批量折叠
			IClientViewProxy po = this.getView().getService(IClientViewProxy.class);
			po.invokeControlMethod(TREENTRYENTITY, "collapseAllNode", col);
		}

		//删除首行（id置为-1）及末级行
		DynamicObjectCollection treeentryentitys = this.getModel().getEntryEntity(TREENTRYENTITY);
		List<DynamicObject> deleteList = new ArrayList<>(16);
		for (int i = 0; i < treeentryentitys.size(); i++) {
			// The first row is dropped after its id is set to -1, and every row whose isleaf is
			// "true" is dropped, so only non-leaf organizations can be enabled.
			if (i == 0) {
				treeentryentitys.get(0).set("id", -1L);
				deleteList.add(treeentryentitys.get(0));
				continue;
			}
			if ("true".equals(treeentryentitys.get(i).getString("isleaf"))) {
				deleteList.add(treeentryentitys.get(i));
			}
		}
		if(deleteList.size()>0) {
			treeentryentitys.removeAll(deleteList);
		}

		//将非合并公司的启用列置灰
		for (int i = 0; i < treeentryentitys.size(); i++) {
			// Row indexes refer to the trimmed collection; rows whose ismergenode is false get a
			// locked enable cell.
			if (!Boolean.parseBoolean(this.getModel().getValue("ismergenode", i).toString())) {
				this.getView().setEnable(false, i, "enable");
			}
		}
	}

	/**
	 * 根据给定的固定id树结构，构建树
	 *
	 * @param memberColls 表中所有维度数据结构
	 * @return
	 */
	private TreeNode buildTree(DynamicObjectCollection memberColls) {
		// Rows arrive deepest level first. For each row, its parent is looked up or created as a
		// placeholder in idNodeMap, and a later row for that parent fills the placeholder. Nodes
		// are registered only when a row names them as parent, so the result is the node for
		// parent id 0, or null when no row has parent 0.
		int rows = memberColls.size();
		HashMap<Long, TreeNode> idNodeMap = new HashMap<>(16);
		for (int index = 0; index < rows; index++) {
			DynamicObject memberObject = memberColls.get(index);
			boolean isleaf = (boolean) memberObject.get("isleaf");
			long id = memberObject.getLong("id");
			TreeNode treeNode = idNodeMap.get(id);
			if (treeNode == null) {
				treeNode = new TreeNode(id, isleaf);
			}
			// A leaf's children map is set to null, and the tree walks use that null to stop.
			if (treeNode.isIsleaf()) {
				treeNode.setChildrenMap(null);
			}
			treeNode.init(memberObject, idNodeMap);
		}
		return idNodeMap.get(0L);
	}

	/**
	 * Fills metricMap in both directions, number to id and id to number, within one map.
	 */
	private void initMetricMap( ) {
		String entityName = "epm_metricmembertree";
		String selectFields = "id,number";
		QFilter fmodelid = new QFilter("model", "=", getModelId());
		QFilter[] filters = new QFilter[] { fmodelid };
		DynamicObjectCollection col = QueryServiceHelper.query(entityName, selectFields, filters);
		col.forEach(e-> {
			metricMap.put(e.getString("number"), e.getString("id"));
			metricMap.put(e.getString("id"), e.getString("number"));
		});
	}

	private Map<String, String> getMetricMap() {
		// Fills the map lazily when it is empty, for example on a plugin instance that did not run
		// afterCreateNewData.
		if(metricMap.isEmpty()){
			initMetricMap();
		}
		return metricMap;
	}

	/**
	 * 获取模型，如果没有就按默认
	 *
	 * @return
	 */
	@Override
	public Long getModelId() {
		// Returns 0 when the model field is empty.
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		return model == null ? Long.valueOf(0L) : Long.valueOf(model.getLong("id"));
	}

	/**
	 * Node of the in-memory member tree. Children are keyed by dseq in a TreeMap, so iteration
	 * follows display order, and a parent placeholder holds no DynamicObject until its own row is
	 * read.
	 */
	private class TreeNode {
		// 树id
		private Long id;

		// 树子叶判断
		private boolean isleaf;

		// 当前节点的成员
		private DynamicObject dynamicObject;

		// 父级树
		private TreeNode parentNode = null;

		// 子级树
		private Map<Integer, TreeNode> childrenMap = new TreeMap<>();

		TreeNode(Long id, boolean isleaf) {
			this.id = id;
			this.isleaf = isleaf;
		}

		/**
		 * Stores the row, then attaches this node to its parent, creating the parent as a non-leaf
		 * placeholder in idNodeMap if it is not there yet.
		 */
		public void init(DynamicObject memberObject, HashMap<Long, TreeNode> idNodeMap) {
			long parent = memberObject.getLong("parent");
			int dseq = memberObject.getInt("dseq");
			setDynamicObject(memberObject);
			TreeNode parentNode = idNodeMap.get(parent);
			if (parentNode == null) {
				parentNode = new TreeNode(Long.valueOf(parent), false);
				idNodeMap.put(parentNode.getId(), parentNode);
			}
			setParentNode(parentNode);
			Map<Integer, TreeNode> childMap = getParentNode().getChildrenMap();
			int dseq2;
			// If the parent already has a child at dseq, the next free key dseq2 is found, the old
			// child moves there and this node takes dseq. With children at 1 and 2 and a new node
			// at 1, dseq2 is 3, the old child at 1 moves to 3, and the new node takes 1.
			for (dseq2 = dseq; childMap.containsKey(Integer.valueOf(dseq2)); dseq2++) {
			}
			if (dseq2 != dseq) {
				TreeNode treeNode = childMap.get(Integer.valueOf(dseq));
				getParentNode().getChildrenMap().put(Integer.valueOf(dseq2), treeNode);
			}
			getParentNode().getChildrenMap().put(Integer.valueOf(dseq), this);
		}

		public Long getId() {
			return this.id;
		}

		public boolean isIsleaf() {
			return this.isleaf;
		}

		public DynamicObject getDynamicObject() {
			return this.dynamicObject;
		}

		public void setDynamicObject(DynamicObject dynamicObject) {
			this.dynamicObject = dynamicObject;
		}

		public TreeNode getParentNode() {
			return this.parentNode;
		}

		public void setParentNode(TreeNode parentNode) {
			this.parentNode = parentNode;
		}

		public Map<Integer, TreeNode> getChildrenMap() {
			return this.childrenMap;
		}

		public void setChildrenMap(Map<Integer, TreeNode> childrenMap) {
			this.childrenMap = childrenMap;
		}

	}
}
