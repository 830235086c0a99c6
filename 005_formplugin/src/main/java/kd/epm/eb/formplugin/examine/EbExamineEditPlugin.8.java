package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import org.apache.commons.lang.StringUtils;

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin
		implements BeforeF7SelectListener, DynamicPage, IBillPlugin,CommonMethod,
		TabSelectListener, TreeNodeClickListener, MainPage, Serializable {

	/**F7弹出并设置目标维度*/
	private void showDimmensionF7() {
		ListShowParameter showParameter = ShowFormHelper.createShowListForm("epm_dimension", true);
		QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
		Set<String> addDims = getAllDims(null, getBizModelId()).stream()
				.map(x-> x.getNumber()).collect(Collectors.toSet());
		//移除已选为主维度的维度
		Object maindimension = getModel().getValue("maindimension");
		if(maindimension!=null){
			// The value is split on "-" and the second segment is taken as the dimension number. A
			// value without "-" removes nothing.
			String[] s = maindimension.toString().split("-");
			if(s!=null && s.length>1){
				addDims.remove(s[1]);
			}
		}

		String json1 = getPageCache().get("examineModelPojo");
		ExamineModelPojo examineModelPojo1 = (ExamineModelPojo)JsonUtils.readValue(json1, ExamineModelPojo.class);
		List<ExamineRangePojo> examineDimensionExamineRangePojoList1 = examineModelPojo1.getExamineDimensionExamineRangePojoList();
		if(examineDimensionExamineRangePojoList1!=null && !examineDimensionExamineRangePojoList1.isEmpty()){
			// Dimensions already used by the examine dimension ranges or by any group's member
			// ranges are excluded, so each dimension can be picked at most once.
			addDims.removeAll(examineDimensionExamineRangePojoList1.stream().map(x-> x.getNumberString())
					.collect(Collectors.toSet()));
		}
		Set<ExamineGroup> examineGroups1 = examineModelPojo1.getExamineGroupExamineRangePojoList();
		if(examineGroups1!=null && !examineGroups1.isEmpty()){
			for(ExamineGroup examineGroup1:examineGroups1){
				if(examineGroup1.getDimMemberRangeMap()!=null){
					addDims.removeAll(examineGroup1.getDimMemberRangeMap().keySet());
				}
			}
		}

		// Only the dimensions left over after the removals above are listed, always restricted to
		// the current model.
		qfBuilder.add(new QFilter("number", "in",addDims));
		showParameter.setCloseCallBack(new CloseCallBack(this, "addDimension"));//设置关闭回调
		showParameter.getListFilterParameter().getQFilters().addAll(qfBuilder.toList());
		this.getView().showForm(showParameter);
	}

	/**弹出定义公式*/
	private void showExamineFormulaSetting(OperationStatus operationStatus, CustomEventArgs e){
		getView().setVisible(true, new String[]{"flexpanelap19"});
		// With no event the page opens as a template. Otherwise the event name becomes the open
		// type, and it is cached for the floating page to reuse.
		String openType = "isTemplate";
		if(e!=null){
			openType = e.getEventName();
		}
		//关闭的时候不用回调
		FormShowParameter formShowParameter = new FormShowParameter();
		String currentMemberKey = "";
		// The current member key is read from the event only when editing. Otherwise it stays
		// empty and the page id ends with "_".
		if(e!=null && operationStatus.equals(OperationStatus.EDIT)){
			JSONObject param= JSONObject.parseObject(e.getEventArgs());
			currentMemberKey= param.getString("currentKey");
			getPageCache().put("currentmemberkey", currentMemberKey);
			formShowParameter.setCustomParam("currentmemberkey", currentMemberKey);
		}
		getPageCache().put("openType", openType);

		// Any floating copy of the formula page is closed first, so the inline and floating pages
		// are not both open.
		String floatPageId=getPageCache().get("floatPageId");//关闭原有的浮动窗
		if(StringUtils.isNotEmpty(floatPageId)){
			IFormView floatView = getView().getView(floatPageId);
			if(floatView!=null){
				floatView.close();
			}
		}

		// If the inline page for this member key is already open, the open type and main dimension
		// are sent to it instead of opening a second one.
		if(this.hasMutexPageOpen(currentMemberKey)){
			CommandParam com = new CommandParam("eb_examine", "eb_examine_formula_config", openType, new Object[] {getMainDimensionNumber()});
			this.sendMsg(this.getView(), com);
			return;
		}
		// The id is the parent page id, "_", and the member key, which is the same form that
		// hasMutexPageOpen checks.
		String pageId = this.getView().getPageId() + "_" + currentMemberKey;
		this.cachePageId(this.getPageCache(), "eb_examine_formula_config", pageId);

		formShowParameter.setCustomParam("openType", openType);
		formShowParameter.setCustomParam("isViewStatus", isViewStatus());
		formShowParameter.setCustomParam("mainDimensionNumber", getMainDimensionNumber());
		formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.setCustomParam("bizModelId",getBizModelId());
		formShowParameter.setFormId("eb_examine_formula_config");
		formShowParameter.setCaption(ResManager.loadKDString("勾稽公式设置","EbExamineEditPlugin_53","epm-eb-formplugin"));
		StyleCss css = new StyleCss();
		css.setWidth("100%"); // 宽
		css.setHeight("100%"); // 高
		formShowParameter.getOpenStyle().setInlineStyleCss(css);
		formShowParameter.getOpenStyle().setTargetKey("flexpanelap24");
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);//宿主容器模式 打开当前页面的子页面
		formShowParameter.setParentPageId(getView().getPageId());//父页面id
		formShowParameter.setPageId(pageId);
		// The status is cached so the floating page can open in the same status.
		getPageCache().put("operationStatus", SerializationUtils.toJsonString(operationStatus));
		formShowParameter.setStatus(operationStatus);
		getView().showForm(formShowParameter);
	}

	//弹出浮动页面
	private void floatExamineFormulaSetting() {
		// The inline container is hidden while the floating page is shown.
		getView().setVisible(false, new String[]{"flexpanelap19"});
		FormShowParameter formShowParameter = new FormShowParameter();
		String currentMemberKey = getPageCache().get("currentmemberkey");
		formShowParameter.setCustomParam("currentmemberkey", currentMemberKey);

		// The "float" suffix keeps the floating page id separate from the inline one for the same
		// member key.
		if (this.hasMutexPageOpen(currentMemberKey+"float")) { //判断是否有相同页面已经打开了
			return;
		}
		String pageId = this.getView().getPageId() + "_" + currentMemberKey + "float";
		this.cachePageId(this.getPageCache(), "eb_examine_formula_config", pageId); //缓存页面id

		// Cached so that the next inline open can find and close this floating page.
		getPageCache().put("floatPageId", pageId);
		String openType = getPageCache().get("openType");
		formShowParameter.setCustomParam("openType", openType);
		formShowParameter.setCustomParam("isViewStatus", isViewStatus());
		formShowParameter.setCustomParam("mainDimensionNumber", getMainDimensionNumber());
		formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.setCustomParam("bizModelId",getBizModelId());
		formShowParameter.setFormId("eb_examine_formula_config");
		formShowParameter.setCaption(ResManager.loadKDString("勾稽公式设置","EbExamineEditPlugin_53","epm-eb-formplugin"));
		StyleCss css = new StyleCss();
		css.setWidth("80%"); // 宽
		css.setHeight("60%"); // 高
		formShowParameter.getOpenStyle().setInlineStyleCss(css);
		formShowParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomCenter);   /* 底部居中弹出*/
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		formShowParameter.getOpenStyle().setNoSwitchFocus(false);
		formShowParameter.setParentPageId(getView().getPageId()); //父页面id
		formShowParameter.setPageId(pageId);
		String operationStatusString= getPageCache().get("operationStatus");
		OperationStatus operationStatus=(OperationStatus)SerializationUtils.fromJsonString(operationStatusString, OperationStatus.class);
		formShowParameter.setStatus(operationStatus);
		getView().showForm(formShowParameter);
		// The close callback "floatClosed" is attached only for the second showForm call.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "floatClosed"));
		getView().showForm(formShowParameter);
	}

	//判断相同pageId页面是否已经打开了
	private boolean hasMutexPageOpen(String formId) {
		String pageId = this.getView().getPageId();
		return this.getView().getView(pageId + "_" + formId) != null;
	}

	/**
	 * 显示勾稽关系分组F7
	 */
	private void showExamineGroupListF7(){
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_examinecategory_f7");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> paramsMap = new HashMap<>(16);
		paramsMap.put("model", getModelId());
		paramsMap.put("businessmodel", getBizModelId());
		String json = getPageCache().get("examineModelPojo");
		ExamineModelPojo examineModelPojo = (ExamineModelPojo)JsonUtils.readValue(json, ExamineModelPojo.class);
		// Ids of the groups already in the model are passed as JSON so the selector knows the
		// current choice.
		Set<Long> ids =  examineModelPojo.getExamineGroupExamineRangePojoList().stream().map(x-> x.getId()).collect(Collectors.toSet());
		paramsMap.put("currentids", JsonUtils.getJsonString(ids));
		showParameter.setCustomParams(paramsMap);
		showParameter.setCloseCallBack(new CloseCallBack(this, "examineGroupListCloseCallBack"));
		showParameter.setCaption(ResManager.loadKDString("勾稽关系分组","ExamineListPlugin_40","epm-eb-formplugin"));
		this.getView().showForm(showParameter);
	}


	/**
	 * 查看勾稽关系分组
	 */
	private void showExamineGroupEditF7(ExamineGroup examineGroup){
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_examinecategory");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> paramsMap = new HashMap<>(16);
		paramsMap.put("model", getModelId());
		paramsMap.put("businessmodel", examineGroup.getBizModelId());
		TreeNode clickNode=new TreeNode();
		clickNode.setId(examineGroup.getId().toString());
		clickNode.setParentid(examineGroup.getParentId().toString());
		HashMap<String, Object> map= new LinkedHashMap<>(16);
		map.put("name",examineGroup.getName());
		clickNode.setData(map);
		// The clicked group is handed over as a byte-serialized tree node holding the id, parent
		// id and name. The parent id must not be null.
		paramsMap.put("clickNodePageParam",ObjectSerialUtil.toByteSerialized(clickNode));
		showParameter.setCustomParams(paramsMap);
		showParameter.setCloseCallBack(new CloseCallBack(this, "examineGroupCloseCallBack"));
		// This entry is added after the map is set on the parameter and still takes effect only if
		// the parameter holds the same map.
		paramsMap.put("needLockMemberScope", "1");
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setCaption(ResManager.loadKDString("勾稽关系分组","ExamineListPlugin_11","epm-eb-formplugin"));
		this.getView().showForm(showParameter);
	}

	/**
	 * 从html内容中更新公式缓存
	 */
	private Map<String, ExamineFormulaInfo> updateFormulaCacheFromHtml(String newFormulaStr) {
		Map<String, ExamineFormulaInfo> formulaInfo = getFormulaInfo();
		Iterator<Map.Entry<String, ExamineFormulaInfo>> it = formulaInfo.entrySet().iterator();
		String showKey =null;
		while (it.hasNext()) {
			showKey = it.next().getKey();
			// A formula entry is kept only while its key still appears as a substring of the new
			// formula text. Entries whose keys were deleted from the text are dropped before the
			// cache is rewritten.
			if (newFormulaStr.indexOf(showKey) == -1)
				it.remove();
		}
		updataFormulaInfoCache(formulaInfo);
		return formulaInfo;
	}

	/**
	 * 设置新的公式命令 刷新
	 * @param newFormulaStr
	 */
	private void dealNewTextCommand(String newFormulaStr) {
		// Only "beforeSave" and "beforeAddNew" do anything; any other cached operation leaves the
		// page unchanged.
		String operation = getPageCache().get("currentOperation");
		switch (operation) {
			// 统一处理新增和保存操作
			case "beforeSave":
			case "beforeAddNew":
				String number = (String) getModel().getValue("number");
				// 先验证主维度
				String mainDimensionNumber = getMainDimensionNumber();
				if (StringUtils.isBlank(mainDimensionNumber)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择勾稽关系维度。", "FixTemplatePreview_0",
							"epm-eb-formplugin"));
					return;
				}
				// 再验证公式中是否有主维度成员
				String memberNumber = "";
				Map<String, ExamineFormulaInfo> formulaInfo = getFormulaInfo();
				// The formula map keeps insertion order, so the first formula that holds a member
				// of the main dimension decides the member used in the code.
				for (ExamineFormulaInfo dynamicInfoCollection : formulaInfo.values()) {
					DynamicInfoCollection.InfoObject infoObject = dynamicInfoCollection.getDynamicInfoCollection().getInfoByOneProp("dimNum",
							mainDimensionNumber);
					if (infoObject != null) {
						memberNumber = (String) infoObject.getValueByPropName("number");
						break;
					}
				}
				if (StringUtils.isBlank(memberNumber)) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("公式中缺少勾稽关系维度成员，请仔细检查。", "EbExamineEditPlugin_55", "epm-eb-formplugin"));
					return;
				}
				if (StringUtils.isBlank(number)) {
					DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_examine_number_agc");// 使用obj构建
					dynamicObject.set("number", mainDimensionNumber + ":" + memberNumber);
					dynamicObject.set("modelid", getModelId());
					String newNumber = this.getNewNumber(dynamicObject);// 在这里设置显示的编码
					this.getModel().setValue("number", newNumber);
					Label shownumber = (Label) this.getControl("shownumber");
					shownumber.setText(newNumber);
				} else if( number.contains("copy")){
					DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_examine_number_agc");// 使用obj构建
					dynamicObject.set("number", mainDimensionNumber + ":" + memberNumber);
					dynamicObject.set("modelid", getModelId());
					String newNumber = this.getNewNumber(dynamicObject);// 在这里设置显示的编码
					this.getModel().setValue("number", newNumber);
					Label shownumber = (Label) this.getControl("shownumber");
					shownumber.setText(newNumber);
				}
				// 名称编码的唯一性验证
				String errorInfo = this.verifyNameAndNumber();
				if (StringUtils.isNotEmpty(errorInfo)) {
					this.getView().showTipNotification(errorInfo);
					// A name or code conflict stops here, so the formula is not restructured and
					// the button is not clicked.
					break;
				}
				// 保存前改变公式存储结构
				this.changeObject2StrB4Save(number, newFormulaStr);
				// 触发对应的按钮
				String controlKey = operation.toLowerCase().replaceAll("before", "btn");
				Button btnSave = (Button)this.getControl(controlKey);
				btnSave.click();
				break;
		}
	}

	private String getNewNumber(DynamicObject dynamicObject) {
		String number = CodeRuleServiceUtils.getNumber("eb_examine_number_agc", dynamicObject);
		if (number == null) {
			throw new KDBizException(
					ResManager.loadKDString("平台编码生成器获取编码失败，请重试", "EbExamineEditPlugin_52", "epm-eb-formplugin"));
		}
		// Builds the code as the prefix "dim:member", an underscore, then the generated serial
		// with its leading zeros removed. For example, prefix "D:M1" and serial "000123" give
		// "D:M1_123". A serial of all zeros becomes empty, which gives "D:M1_".
		number = dynamicObject.get("number") + "_" + number.replaceAll("^(0+)", "");
		// A code is unique only within one model. If the composed code already exists there, a new
		// serial is requested. This relies on the code rule returning a different serial on each
		// call.
		if (QueryServiceHelper.exists("eb_examine", new QFilter("number", "=", number)
				.and("model", "=", getModelId()).toArray())) {
			return getNewNumber(dynamicObject);
		}
		return number;

	}

	/**
	 * 更新公式缓存
	 */
	private void updataFormulaInfoCache(Map<String, ExamineFormulaInfo> info) {
		// A null map clears the cache; otherwise the map is stored as base64-serialized text.
		if (info == null)
			getPageCache().remove("formulaInfo_cache");
		else
			getPageCache().put("formulaInfo_cache", SerializationUtils.serializeToBase64(info));
	}

	private Map<String, ExamineFormulaInfo> getFormulaInfo() {
		Map<String, ExamineFormulaInfo> fromulaInfo = null;
		String infoStr = getPageCache().get("formulaInfo_cache");
		if (infoStr != null) {
			fromulaInfo = (Map<String, ExamineFormulaInfo>)SerializationUtils.deSerializeFromBase64(infoStr);
		}
		// This never returns null. A missing or empty cache yields an empty ordered map, so
		// callers can iterate without checks.
		if (fromulaInfo == null) {
			fromulaInfo = new LinkedHashMap<>();
		}
		return fromulaInfo;
	}

}
