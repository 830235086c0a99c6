/*
 * Drives a single-select member picker. On creation it reads the entity, modelId, dimId and
 * optional flags from the form's custom parameters, builds a member query filter and loads the
 * members. For dimensions that allow shared members it also loads rows from eb_dimsharemember. It
 * fills the tree entry grid, dropping unreadable members unless permission checks are waived or
 * the user manages the model. The page cache carries state between requests: dimNumber, isroot,
 * permission, isFromExcel, and the search state under ROWLIST and FOCUS that the up/down buttons
 * step through. OK or a double-click returns the current row to the parent and closes the form.
 */
package kd.epm.eb.budget.formplugin.sharememberf7;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.util.FormUtils;
import kd.epm.eb.budget.formplugin.util.TreeEntryEntityUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.ebcommon.common.MessageConstant;
import kd.epm.eb.common.ebcommon.common.enums.PermEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.ebMembPerm.IgnorePermPageUtil;
import kd.epm.eb.ebBusiness.exchangeRate.ExchageRateServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.ebSpread.common.util.StringUtil;

public class SingleShareMemberF7Plugin extends AbstractFormPlugin implements RowClickEventListener {
	/**
	 * Carries the select list and the combined filter from prepareBuildTree to queryDimDoc;
	 * setCustomerFilter replaces filters with an and-combination in between.
	 */
	private static class QueryParam {
		private String selectFields;
		private QFilter filters;
	}
	
	/**
	 * Per-request settings parsed from the show parameter. ready turns false only when no entity
	 * is passed, which stops afterCreateNewData. init gates handleControlState and finish.
	 */
	private static class BaseDataProperties {
		private String modelId;
		private Long dimId;
		private String entity;
		private boolean ready = true;
		private boolean init = false;
		public BaseDataProperties(boolean init) {
			this.init = init;
		}
	}
    /**
     * 维度
     */
    private static final String dimension = "dimensioncombo";
    /**
     * 树形分录控件
     */
    protected static final String treeentryentity = "treeentryentity";

    /**
     * Page-cache key for the serialized list of matching row indices written by searchMember. The
     * list is wrapped in -1 sentinels at both ends.
     */
    private static final String ROWLIST="rowlist";

    /**
     * Page-cache key for the row index of the match currently selected, which the up/down buttons
     * move from.
     */
    private static final String FOCUS="focus";

    @Override
    public void initialize() {
        // These three keys are dispatched in click: btnok returns the selection, and
        // imageup/imagedown step through search matches.
        addClickListeners(new String[]{"btnok", "imageup","imagedown"});
		//加上行点击监听
		TreeEntryGrid treeentry = this.getControl(treeentryentity);
		// Registering this plugin as a row listener is what makes entryRowDoubleClick fire.
		treeentry.addRowClickListener(this);
        Search se = this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                String text=event.getText();
                // Empty text clears ROWLIST so that up/down ask for a search instead of stepping
                // through earlier matches. Whitespace-only text passes this check, trims to an
                // empty string and, since contains("") is true, matches every row.
                if(text!=null&&!"".equals(text)){
                    SingleShareMemberF7Plugin.this.searchMember(event.getText().toLowerCase().trim());
                }else{
                    getPageCache().put(ROWLIST,null);
                    SingleShareMemberF7Plugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }

            }
        });
    }

    /**
     * 初始化界面
     */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// This must run first: besides the properties, it caches dimNumber, which isContainShare
		// reads later in queryDimDoc. When no entity was passed nothing is built.
		BaseDataProperties properties = prepareProperties(true);
		if (!properties.ready) {
			return;
		}
		//构建维度实体下拉框
		this.handleControlState(properties);
		QueryParam queryParam = prepareBuildTree(properties);
		//通过表格F7传入的过滤条件非空，设置自定义过滤
		setCustomerFilter(queryParam);
		buildDimEntryTree(queryParam, properties);
		finish(properties);
	}

	/**
	 *是否为共享成员维度
	 */
	private boolean isContainShare() {
		String dimNumber = getPageCache().get("dimNumber");
		if(!isHasShareDim(dimNumber)){
			return false;
		}
		return true;
	}

	/**
	 * 除科目、组织外的系统维度不含共享成员
	 */
	private boolean isHasShareDim(String dimNumber){
		if(StringUtil.isEmptyString(dimNumber)){
			return false;
		}
		// Collects every system dimension number, then takes Account and Entity out of the list. A
		// remaining system dimension returns false and any other number returns true. For example,
		// the Account number is no longer in the list, so the method returns true.
		List<String> enums = Arrays.asList(SysDimensionEnum.values()).stream().map(SysDimensionEnum::getNumber).collect(Collectors.toList());
		enums.remove(SysDimensionEnum.Account.getNumber());
		enums.remove(SysDimensionEnum.Entity.getNumber());
		if(enums.contains(dimNumber)){
			return false;
		}
		return true;
	}

	/**
	 * 设置自定义过滤
	 */
	private void setCustomerFilter(QueryParam queryParam) {
		Object customFilter = this.getView().getFormShowParameter().getCustomParam("customFilter");
		if (customFilter != null) {
			// The customFilter parameter must be a serialized QFilter string; the cast rejects any
			// other type.
			QFilter qFilter = QFilter.fromSerializedString((String)customFilter);
			queryParam.filters = queryParam.filters.and(qFilter);
		}
	}

	/**
	 * 控制控件.
	 *     构建维度实体下拉框
	 */
	private void handleControlState(BaseDataProperties properties) {
		if (!properties.init) { // 初始化时设置
			return;
		}
		String modelId = properties.modelId;
		// The modelId string is parsed with Long.valueOf, so a non-numeric value throws
		// NumberFormatException here.
		this.setDimensionCombo(Long.valueOf(modelId));

		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String showDimCombo = (String)showParameter.getCustomParam("showDimCombo");
		// Any non-null showDimCombo value, whatever its content, hides the dimension combo.
		if (showDimCombo != null) {
			this.getView().setVisible(false, new String[]{dimension});
		}
	}

	private BaseDataProperties prepareProperties(boolean init) {
		BaseDataProperties properties = new BaseDataProperties(init);

		// 选择维度实体(entity)
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String entity = (String)showParameter.getCustomParam("entity");
		if (entity == null) {
			properties.ready = false;
			this.getView().showTipNotification(ResManager.loadKDString("\u672a\u6307\u5b9a\u7ef4\u5ea6\u5b9e\u4f53", "SingleShareMemberF7Plugin_0",
					"epm-eb-budget", new Object[0]));
			return properties;
		}
		properties.entity = entity;

		// 选择模型下维度成员(modelId,  dimId)
		String modelId = showParameter.getCustomParam("modelId").toString();
		properties.modelId = modelId;
		properties.dimId = (Long)showParameter.getCustomParam("dimId");

		Long dimensionId = (Long)showParameter.getCustomParam("dimId");
        // The dimension's number is cached as dimNumber for the shared-member check. An unknown
        // dimId throws KDBizException, so no tree is built.
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id,number", new QFilter[]{new QFilter("id", "=", dimensionId)});
        if(dimension == null) {
            throw new KDBizException(ResManager.loadKDString("\u7ef4\u5ea6\u4e0d\u5b58\u5728", "SingleShareMemberF7Plugin_1", "epm-eb-budget",
				new Object[0]));
        }else {
            this.getPageCache().put("dimNumber", dimension.getString("number"));
        }
        
		
		return properties;
	}

	/**
	 * 准备创建单据树
	 */
	private QueryParam prepareBuildTree(BaseDataProperties properties) {
		QueryParam queryParam = new QueryParam();
		Long dimId = properties.dimId;
		// getModelId re-reads the same modelId parameter. The dimension condition is added only
		// when dimId is present.
		QFilter dimFilter = new QFilter("model", "=", (Object)this.getModelId());
		if (dimId != null) {
            dimFilter.and("dimension", "=", dimId);
		}
		
		String entity = properties.entity;
		// 排除科目类型为8的成员
		if ("epm_accountmembertree".equals(entity)) {
			dimFilter.and("accounttype", "!=", "8");
		}
		
		ExchageRateServiceHelper.delExchangeRatePlanFilter(dimFilter, entity);
		
		//剔除审计调整成员
		if ("epm_audittrialmembertree".equals(entity)) {
			dimFilter.and("number", "not in", Arrays.asList(new String[]{"ADJE", "CWP", "ManualJournal", "AutoJournal"}));
		}
		
		//剔除当前年，上一年，当前期间，上期间的成员
		boolean isDisplayAllFyOrPeriodMemb = false;
		// When the flag is absent it stays false, so relative year and period members are
		// excluded. When it is true those members are kept and dimension and longnumber are left
		// out of the select list.
		if(this.getView().getFormShowParameter().getCustomParam("isDisplayAllFyOrPeriodMemb") != null) {
			isDisplayAllFyOrPeriodMemb = (Boolean) this.getView().getFormShowParameter().getCustomParam("isDisplayAllFyOrPeriodMemb");
		}
		if(!isDisplayAllFyOrPeriodMemb) {
			if ("epm_yearmembertree".equals(entity)) {
				dimFilter.and("number", "!=", "LastYear").and("number", "!=", "CurrentYear");
			} else if("epm_periodmembertree".equals(entity)){
				dimFilter.and("number", "!=", "LastPeriod").and("number", "!=", "CurrentPeriod");
			}
		}
		//如果是币种维度，需要剔除PC
		if("epm_currencymembertree".equals(entity)) {
			dimFilter.and("number", "!=", "PC");
		}

		String selectFields = "id,number,name,parent,level,isleaf,dimension,dseq,longnumber,storagetype";
		if(isDisplayAllFyOrPeriodMemb) {
			selectFields = "id,number,name,parent,level,isleaf,dseq,storagetype";
		}
		//如果是实体成员，加上展开符号的判断 isoffsetentry
		if ("epm_entitymembertree".equals(entity) ) {
			// Only the entity member tree adds isoffsetentry to the selected columns.
			selectFields += ",isoffsetentry";
		}
		queryParam.selectFields = selectFields;

		queryParam.filters = dimFilter;
		return queryParam;
	}

	private void buildDimEntryTree(QueryParam queryParam, BaseDataProperties properties) {
		// 取远程数据(成员的Id、Number、Name、Level、ParentId、IsLeaf)
		DynamicObjectCollection memberColls = this.queryDimDoc(queryParam, properties);

		// 填充树形数据
		this.fillEntryData(memberColls, properties);
	}

	/**
	 * 查询维度成员(含共享成员)
	 */
	private DynamicObjectCollection queryDimDoc(QueryParam queryParam, BaseDataProperties properties) {
		String entity = properties.entity;
		// Regular members get memberid equal to their own id and sharememberid '0', giving them
		// the same columns as shared rows. Those rows supply their own memberid and their own id
		// as sharememberid, so a row with sharememberid '0' is a regular member.
		String selectFields = queryParam.selectFields + ",id as memberid,'0' as sharememberid";
		DynamicObjectCollection memberColls = QueryServiceHelper.query(this.getClass().getName(), entity, selectFields,
				queryParam.filters.toArray(), "level desc");

		//是否是共享成员维度
		if(isContainShare()){
            Long dimId = properties.dimId;
            // The shared-member filter has only the model and dimension conditions. The
            // entity-specific exclusions and customFilter are not applied to these rows, which are
            // appended after all regular rows.
            QFilter dimFilter = new QFilter("model", "=", (Object)this.getModelId());
            if (dimId != null) {
                dimFilter.and("dimension", "=", dimId);
            }
			String shareSelectFields="id,number,name,parent,level,isleaf,dimension,dseq,longnumber,storagetype,memberid,id as sharememberid";
			DynamicObjectCollection shareMembers = QueryServiceHelper.query(this.getClass().getName(), "eb_dimsharemember", shareSelectFields,
							new QFilter[]{dimFilter}, "level desc");
            memberColls.addAll(shareMembers);
		}
		return memberColls;
	}

	/**
	 * 填充树形表数据
	 */
	private void fillEntryData(DynamicObjectCollection memberColls, BaseDataProperties properties) {
		// 填充树形
		this.addEntryData(memberColls, properties);
		// 围绕树形状态的操作
		this.handleEntryState(properties);
	}

	private void addEntryData(DynamicObjectCollection memberColls, BaseDataProperties properties) {
		// 加载树形表数据
		if (memberColls != null && memberColls.size() > 0) {
			// Existing rows are cleared only when the query returned something. An empty result
			// leaves the grid as it was and skips updateView.
			this.getModel().deleteEntryData(treeentryentity);
			String modelId = properties.modelId;
			Long dimId = properties.dimId;
			boolean isroot = false;
			List<String> propertyList = Lists.newArrayList("number", "name", "memberid", "isleaf", "storagetype",
					"storagetypeid","sharememberid");
			List<String> dynamicObjecPpropertyList = Lists.newArrayList("number", "name", "memberid", "isleaf",
					"storagetype", "storagetype","sharememberid");
			// The admin flag is cached as the string "true"/"false" under isroot. The fill calls
			// are passed the local isroot, which is false.
			boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(Long.valueOf(modelId)); // 判断用户是否是模型管理员
			this.getPageCache().put("isroot", String.valueOf(modelManage));
			// Waived checks and model admins get every row. Anyone else goes through dealEbEntity,
			// which removes rows the user cannot read.
			if (isUnCheckPerm()) {
				TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(this.getModel(), memberColls, propertyList,
						dynamicObjecPpropertyList, Boolean.valueOf(isroot));
			} else if (modelManage) {
				TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(this.getModel(), memberColls, propertyList,
						dynamicObjecPpropertyList, Boolean.valueOf(isroot));
			} else {
				dealEbEntity(memberColls, dimId, propertyList, dynamicObjecPpropertyList);
			}
			this.getView().updateView(treeentryentity);
		}
	}

	/**
	 * 判断是否需要权限控制
	 *     配置是否需要校验权限(false则检查权限)
	 */
	private boolean isUnCheckPerm() {
		// Returns false when no unCheckPerm parameter is passed, so permission filtering is skipped
		// only when the caller sets that parameter to "true".
		String unCheckPerm = (String) this.getView().getFormShowParameter().getCustomParam("unCheckPerm");
		if (StringUtils.isEmpty(unCheckPerm)) {
			return Boolean.FALSE;
		} else {
			return Boolean.valueOf(unCheckPerm);
		}
	}

	/**
	 * 涉及树形的操作: 实体/科目/变动类型。
	 *     1.展开第1层
	 */
	private void handleEntryState(BaseDataProperties properties) {
		String entity = properties.entity;
		TreeEntryGrid treeEntryGrid = this.getView().getControl(treeentryentity);
		// The grid is first set to expanded. For entity, account and change-type trees with more
		// than one row, the rows returned by getEntryNextRows for row 1 are passed to the client's
		// collapseAllNode method.
		treeEntryGrid.setCollapse(false);

		if (entity.equals("epm_entitymembertree") || entity.equals("epm_accountmembertree")
				|| entity.equals("epm_changetypemembertree")) {
			int count = this.getModel().getEntryRowCount(treeentryentity);
			if (count > 1) {
				int[] nextRows = this.getModel().getEntryNextRows(treeentryentity, 1, true);
				IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
				proxy.invokeControlMethod(treeentryentity, "collapseAllNode", new Object[]{nextRows});
			}
		}
	}
	
	/**
	 * isFromExcel is stored only on the initial call. isFromExcel() tests presence alone, so any
	 * value, even "false", counts as an Excel caller.
	 */
	private void finish(BaseDataProperties properties) {
		if (!properties.init) { // 初始化时设置
			return;
		}
		// 来自Excel调用
		Object fromExcel = this.getView().getFormShowParameter().getCustomParam("isFromExcel");
		if (fromExcel != null) {
			this.getPageCache().put("isFromExcel", fromExcel.toString());
		}
	}

	private void dealEbEntity(DynamicObjectCollection objs, Long dimId, List<String> propertyList,
			List<String> dynamicPropertyList) {
		Long modelId = this.getModelId();
		// 获取维度
		DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "number", new QFilter[]{new QFilter("id", "=", dimId)});
		// The dimension number serves two purposes: it is the key for the read-permission lookup,
		// and it identifies the root member, whose number equals it.
		String dimNum = dim.getString("number");
		// 获取没有权限的成员
		Set<Long> noPermMembIds = null;
		// When the parent form is on the ignore list, no rows are removed and an empty permission
		// map is cached.
		if (!IgnorePermPageUtil.checkIgnore(this.getView().getFormShowParameter().getParentFormId())) {
			noPermMembIds = DimMembPermHelper.getReadPermMembIds(dimNum, modelId, 0L, Boolean.FALSE);
		}
		Long rootId = null;
		if (noPermMembIds != null) {
			for (Iterator<DynamicObject> iterator = objs.iterator(); iterator.hasNext();) {
				DynamicObject memb = iterator.next();
				// Rows are matched on memberid, so a shared copy of an unreadable member is
				// removed too. The collection passed in is modified in place.
				if (noPermMembIds.contains(memb.getLong("memberid"))) {
					// The root is kept even without permission and recorded as NOPERM in the
					// cached permission map, so the tree keeps its top node.
					if (memb.getString("number").equals(dimNum)) {
						// 找到根级id
						rootId = memb.getLong("id");
					} else {
						// 从集合中删除数据
						iterator.remove();
					}
				}
			}

		}
		Map<Long, Integer> permMap = new HashMap<>();
		if (rootId != null) {
			permMap.put(rootId, PermEnum.NOPERM.getValue());
		}
		this.getPageCache().put("permission", ObjectSerialUtil.toByteSerialized(permMap));

		TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(this.getModel(), objs, propertyList, dynamicPropertyList,
				Boolean.valueOf(false));
	}

	/**
	 * 初始化维度列表
	 * @param modelId
	 */
	private void setDimensionCombo(Long modelId) {
		ComboEdit dimensioncombo = this.getView().getControl(dimension);
		List<String[]> dimensionlist = getDimensionComData(modelId);
		FormUtils.customDynamicEnum(dimensionlist, dimensioncombo);
		// f7Value must be an Integer; the cast unboxes it, so a missing value throws.
		int f7Value = (int)this.getView().getFormShowParameter().getCustomParam("f7Value");
		this.getModel().setValue(dimension, f7Value);
	}

	private List<String[]> getDimensionComData(Long modelId) {
		String algoKey = this.getClass().getName();
		String selectFields = "name,dseq,membermodel,membertable";
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter filters[] = {fmodelid};
		DynamicObjectCollection colls = QueryServiceHelper.query(algoKey, "epm_dimension", selectFields, filters,
				"dseq");
		List<String[]> listDimension = new ArrayList<String[]>();
		if (colls != null && colls.size() > 0) {
			for (DynamicObject task : colls) {
				// Each combo item is a four-element array in the order name, dseq, membermodel,
				// membertable, listed in dseq order.
				String[] dimensionMap = new String[4];
				dimensionMap[0] = task.getString("name");
				dimensionMap[1] = task.getString("dseq");
				dimensionMap[2] = task.getString("membermodel");
				dimensionMap[3] = task.getString("membertable");
				listDimension.add(dimensionMap);
			}
		}
		return listDimension;
	}

	/**
	 * 双击事件会调用本方法
	 * @param iDataModel
	 */
	@SuppressWarnings("rawtypes")
	protected void exitAndReturn(IDataModel iDataModel) {
		// Uses the grid's current row. When there is none, the form closes without returning data.
		int row = iDataModel.getEntryCurrentRowIndex(treeentryentity);
		DynamicObject selectedRow = iDataModel.getEntryRowEntity(treeentryentity, row);
		if (selectedRow == null) {
			this.getView().close();
			return;
		}

		this.getView().setReturnData(selectedRow);
		// Excel callers receive a map of the row through client return data as well as the usual
		// parent return.
		if (this.isFromExcel()) {
			this.getView().setReturnData(selectedRow);
			if (this.isFromExcel()) {
				HashMap<String, String> map = new HashMap<>();
				map.put("id", String.valueOf(selectedRow.get("id")));
				map.put("memberid", String.valueOf(selectedRow.get("memberid")));
				map.put("pid", String.valueOf(selectedRow.get("pid")));
				map.put("name", String.valueOf(selectedRow.get("name")));
				map.put("number", String.valueOf(selectedRow.get("number")));
				this.getView().setClientReturnData(map);			
				}						      	    
		}		
		this.getView().returnDataToParent(selectedRow);
		this.getView().close();
	}

	/**
	 * 是否是Excel调用
	 * @return
	 */
	private boolean isFromExcel() {
		Object isFromExcel = this.getPageCache().get("isFromExcel");
		if (isFromExcel == null) {
			return false;
		}
		return true;
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (key.equals("btnok")) {
			this.exitAndReturn(this.getModel());
		}

		if ("imageup".equals(key) || "imagedown".equals(key)) {
			// Both buttons need a completed search; ROWLIST is empty before any search or after an
			// empty search text.
			String serial = getPageCache().get(ROWLIST);
			if(StringUtils.isEmpty(serial)){
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u641c\u7d22\u9700\u8981\u7684\u5185\u5bb9\u3002", "SingleShareMemberF7Plugin_2", "epm-eb-budget", new Object[0]));
				return;
			}

			List<Integer> list=(List<Integer>) ObjectSerialUtil.deSerializedBytes(serial);
			if(list ==null){
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u641c\u7d22\u9700\u8981\u7684\u5185\u5bb9\u3002", "SingleShareMemberF7Plugin_2", "epm-eb-budget", new Object[0]));
				return;
			}

			serial = getPageCache().get(FOCUS);
			// FOCUS is written together with ROWLIST in searchMember, so a non-empty ROWLIST means
			// FOCUS is present too.
			int focusrow = (int) ObjectSerialUtil.deSerializedBytes(serial);
			if ("imageup".equals(key)) {
				// Example: with list [-1, 3, 7, 12, -1] and focus 7 (index 2), up gives 3 and down
				// gives 12. Up from 3 reaches index 0, reads the -1 sentinel and shows the "first
				// item" tip; down from 12 does the same at the end.
				focusrow=list.get(list.indexOf(focusrow)-1);
				if(focusrow==-1){
					this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u7684\u662f\u7b2c\u4e00\u6761\u5185\u5bb9\u3002", "SingleShareMemberF7Plugin_3", "epm-eb-budget", new Object[0]));
					return;
				}
			}else if ("imagedown".equals(key)) {
				focusrow=list.get(list.indexOf(focusrow)+1);
				if(focusrow==-1){
					this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u7684\u662f\u6700\u540e\u4e00\u6761\u5185\u5bb9\u3002", "SingleShareMemberF7Plugin_4", "epm-eb-budget", new Object[0]));
					return;
				}
			}
			getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(focusrow));
			// The new focus is cached before moving. The ids returned by TreeEntryEntityUtil.focus
			// are expanded before the row is selected.
			int [] eids = TreeEntryEntityUtil.focus(getModel(), focusrow);
			TreeEntryGrid treeEntry = getControl(treeentryentity);
			treeEntry.expandOne(eids);
			treeEntry.selectRows(focusrow);
		}
	}

	/**
	 * 双击事件监听器
	 * @param evt 行点击事件
	 */
	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		// Double-click behaves like the OK button.
		RowClickEventListener.super.entryRowDoubleClick(evt);
		this.exitAndReturn(this.getModel());
	}

	private void searchMember(String text){
		List<Integer> list=new ArrayList<>();
		// The list is bracketed by -1 sentinels, so a size above 2 means at least one row matched.
		// The indices are row positions in the entry collection's order.
		list.add(Integer.valueOf(-1));
		DynamicObjectCollection obj = getModel().getEntryEntity(treeentryentity);
		int index=0;
		for (DynamicObject row : obj) {
			// Name and number are concatenated before matching, so a match can span both. For
			// example, name "Sales" and number "S01" give "saless01", which matches the search
			// "ss0".
			if ((row.getString("name")+row.getString("number")).toLowerCase().contains(text.toLowerCase())) {
				list.add(Integer.valueOf(index));
			}
			index++;
		}
		list.add(Integer.valueOf(-1));

		TreeEntryGrid treeEntry = getControl(treeentryentity);
		if(list.size()>2){
			getPageCache().put(ROWLIST, ObjectSerialUtil.toByteSerialized(list));
			int focusrow=list.get(1);

			getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(focusrow));
			int [] eids = TreeEntryEntityUtil.focus(getModel(), focusrow);
			// Collapsing from row 0 first folds earlier expansions, so that only the path to the
			// first match is opened.
			treeEntry.collapse(0);
			treeEntry.expandOne(eids);
			treeEntry.selectRows(focusrow);
		}else{
			this.getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u76f8\u5173\u6570\u636e\u3002", "SingleShareMemberF7Plugin_5", "epm-eb-budget", new Object[0]));
		}

	}

	private long getModelId() {
		// An empty modelId yields 0; an absent parameter throws on toString.
		String modelId = getView().getFormShowParameter().getCustomParam("modelId").toString();
		if (StringUtils.isEmpty(modelId)) {
			return 0;
		} else {
			return Long.parseLong(modelId);
		}
	}
}
