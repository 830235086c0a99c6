/*
 * Handles front-end events from a rule-batch page. Most handlers read a ModelPojo from the event
 * arguments, edit the formula list of the focused rule row, and send the whole ModelPojo back
 * through the custom control's "updateModelPojo" call. The page cache carries state between calls:
 * the RuleBatchPlanPojo, the "currentFormulaPojo" uuid, and one-shot keys that are read and then
 * removed. The uuid is set by showMembRange and showFunctionEditPage, and read later by
 * entryEntityRowChangeUpdate and functionChangeUpdate. The member-range entry "dimmembentity" is
 * rebuilt from the dimensions a member formula needs, ordered by seq. Function editing opens the
 * modal "eb_rulefunction" form with a close callback to the plugin.
 */
package kd.epm.eb.formplugin.rulebatch;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Each public method handles one event. It uses the args, model, view, page cache and custom
 * control reached through the RuleBatchJsAction base.
 */
public class RuleBatchTextJsAction extends RuleBatchJsAction {
	
	/**
	 * Passes the owning plugin and the current event arguments to the base, which the handlers
	 * below read through this.args and the getters.
	 */
	public RuleBatchTextJsAction(RuleBatchPlugin plugin, CustomEventArgs args) {
		super(plugin, args);
	}
	
	/**
	 * 展示成员范围，即构建'成员范围'界面
	 */
	public void showMembRange(){
		// The event arguments are a JSON object with "modelPojo", "ruleManageRowPojo" and
		// "formulaPojo" members, each deserialized separately.
		String eventArgsString = this.args.getEventArgs();
		JsonNode jsonNode=JsonUtils.readTree(eventArgsString);
		ModelPojo modelPojo=JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
		RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
		FormulaPojo currentFormulaPojo=JsonUtils.readValue(jsonNode.get("formulaPojo"), FormulaPojo.class);
		// Only the id of the passed row is used; the row that is worked on is found by that id
		// inside modelPojo. If the model has no such row, nothing is shown.
		RuleManageRowPojo ruleManageRowPojo=RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);
		if(ruleManageRowPojo==null){
			return;
		}
		// 判断是否是成员公式
		if(!"member".equals(currentFormulaPojo.getTypeString())){
			return;
		}
		
		// 第一个成员公式（窗口左边区域显示的成员就是第一个成员公式的成员）
		FormulaPojo firstFormulaPojo=ruleManageRowPojo.getFormulaPojoList().get(0);
		
		// Rebuilds the entry rows before the uuid is cached and the tab is switched, so the tab
		// opens on the new rows.
		rebuildEntryEntity(currentFormulaPojo,firstFormulaPojo, ruleManageRowPojo);
		
		// Stores the edited formula's uuid so later row-change events know which formula in the
		// row to write back to.
		this.getPageCache().put("currentFormulaPojo",currentFormulaPojo.getUuidString());
		// 自动跳转至成员范围页签
		Tab tab = this.getPlugin().getControl("tabap");
		tab.activeTab("rangetab");
	}
	
	
	/**
	 * 重新构建分录实体的值
	 * @param currentFormulaPojo 当前正在取值的成员公式
	 * @param firstFormulaPojo 左边显示的成员
	 * @param ruleManageRowPojo 规则管理行实体
	 */
	public void rebuildEntryEntity(FormulaPojo currentFormulaPojo,FormulaPojo firstFormulaPojo, RuleManageRowPojo ruleManageRowPojo){
		// Does nothing unless both formulas exist and both are member formulas, so the left side
		// and the edited formula can both be read as members.
		if(currentFormulaPojo==null||firstFormulaPojo==null||!"member".equals(currentFormulaPojo.getTypeString())||!"member".equals(firstFormulaPojo.getTypeString())){
			return;
		}
		final IDataModel dataModel=this.getModel();
		// Removes all existing range rows first, so rows from a formula shown earlier do not stay
		// behind.
		dataModel.deleteEntryData("dimmembentity");
		List<Dimension> currentDimensionList=new ArrayList(16);
		Set<String> leftDimensionNumberStringSet=new HashSet(16);
		// The batch plan must already be in the page cache; its model, business model, dataset and
		// created/released flags drive the rows below.
		RuleBatchPlanPojo ruleBatchPlanPojo=CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
		// Fills both collections as out parameters: the ordered dimensions for the rows, and the
		// dimension numbers that need no star.
		getDimensionForFormulaMember(leftDimensionNumberStringSet,currentDimensionList,
				currentFormulaPojo,ruleManageRowPojo,ruleBatchPlanPojo);
		
		List<FormulaMembPojo> notMainMemberList=currentFormulaPojo.getNotMainMemberList();
		Map<String,FormulaMembPojo> notMainMemberMap=new HashMap(16);
		if(CollectionUtils.isNotEmpty(notMainMemberList)){
			// Keys the non-main members by dimension number. Two members with the same dimension
			// number would make toMap throw IllegalStateException.
			notMainMemberMap=notMainMemberList.stream().collect(
					Collectors.toMap(FormulaMembPojo::getDimNumber, pojo->pojo));
		}
		// Creates one empty row per dimension up front. The loop then fills row i from the i-th
		// dimension, so rows follow the seq order of currentDimensionList.
		this.getModel().batchCreateNewEntryRow("dimmembentity",currentDimensionList.size());
		
		int rowIndex=0;
		String dimNum;
		String dimName;
		
		Long modelIdLong=ruleBatchPlanPojo.getModelIdLong();
		
		// 获取模型缓存对象
		IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(modelIdLong); 
		
		// 获取业务模型下各维度对应的视图
		Map<String,Long> viewMap=modelCacheHelper.getViewsByBusModel(ruleBatchPlanPojo.getBusinessModelIdLong());
		
		for (Dimension dimension:currentDimensionList) {
			dimNum=dimension.getNumber();
			dataModel.setValue("dimensionnum", dimNum, rowIndex);
			// Prefixes "*" to dimensions outside the left dataset. For example, if the account
			// member's dataset has a dimension the plan's dataset lacks, its row shows "*" plus
			// its name.
			if(!leftDimensionNumberStringSet.contains(dimension.getNumber())){
				dimName="*"+dimension.getName();
			}else{
				dimName=dimension.getName();
			}
			dataModel.setValue("dimension", dimName, rowIndex);
			// The row for the rule's main dimension shows the edited formula's own member, looked
			// up by number without a view.
			if(dimNum.equals(ruleManageRowPojo.getDimensionNumberString())){
				Member member=modelCacheHelper.getMember(dimNum, currentFormulaPojo.getNumberString());
				dataModel.setValue("dimmember", RuleUtils.formatNameAndNum(member.getName(), member.getNumber()), rowIndex);
				dataModel.setValue("dimmembernum", member.getNumber(), rowIndex);
				
				// 左边当作主维度处理
				this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"checkboxfield"});
				
				// 如果是已创建的规则，那么禁用掉左边的成员输入框，而不是整个整行禁用掉
				if(Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean())){
					this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"dimmember"});
				}
			}else{
				FormulaMembPojo formulaMembPojo=notMainMemberMap.get(dimNum);
				if(formulaMembPojo!=null){
					
					// 期间变量
					if(formulaMembPojo.isVariable()){
						DynamicObject periodvariableDynamicObject=ReportVarUtil.getPeriodvariableDynamicObject(modelIdLong,dimNum,formulaMembPojo.getNumberString());
						String name=periodvariableDynamicObject.getString("name");
						String number=periodvariableDynamicObject.getString("number");
						dataModel.setValue("dimmember",RuleUtils.formatNameAndNum(name, number),rowIndex);
						dataModel.setValue("dimmembernum", number, rowIndex);
					}
					// 非变量的情况下
					else{
						// Plain members are resolved in the view mapped to their dimension and
						// shown as formatted name and number, with the number stored separately.
						Member member=modelCacheHelper.getMember(dimNum, viewMap.get(dimNum),formulaMembPojo.getNumberString());
						dataModel.setValue("dimmember", RuleUtils.formatNameAndNum(member.getName(), member.getNumber()), rowIndex);
						dataModel.setValue("dimmembernum", member.getNumber(), rowIndex);
					}
				}
				
				// 当前维度是个体取值的维度
				if(CollectionUtils.isNotEmpty(currentFormulaPojo.getIndividualDimensionNumberStringList())&&currentFormulaPojo.getIndividualDimensionNumberStringList().contains(dimNum)){
					
					// 个体取值的维度时不要联动后面的视图
					CacheUtils.put(this.getPageCache(), "no_operation_property_changed", "no_operation_property_changed");
					// The cache flag is written before the value is set, so it is present when
					// this programmatic checkbox change fires the change handling.
					dataModel.setValue("checkboxfield", Boolean.TRUE,rowIndex);
					
					// 如果是已创建的规则，那么禁用掉左边的成员输入框，而不是整个整行禁用掉
					if(Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean())){
						this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"dimmember"});
					}
				}
			}
			// Released rules lock both the member and the checkbox on every row. Rules that are
			// created but not released lock only the checkbox, while the member cells stay as set
			// above.
			if(CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList())){
				this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"dimmember"});
				this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"checkboxfield"});
			}else if(Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean())){
				this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"checkboxfield"});
			}
			// Keeps the row index in step with the dimension list, matching the rows created in
			// one batch above.
			rowIndex++;
		}
	}
	
	
	
	/**
	 * 计算成员公式所需的维度集合，并收集左边数据集的维度编码
	 */
	public static void getDimensionForFormulaMember(Set<String> leftDimensionNumberStringSet,
			List<Dimension> currentDimensionList,
			FormulaPojo currentFormulaPojo,
			RuleManageRowPojo ruleManageRowPojo,
			RuleBatchPlanPojo ruleBatchPlanPojo){
		// 当前成员表达式中科目成员
		String currentFormulaPojoAccountMemberNumberString=LambdaUtils.get(()->{
			// 与公式维度相同
			if(SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
				// When the rule's main dimension is the account, the formula's own member is the
				// account member.
				return currentFormulaPojo.getNumberString();
			}
			// 如果维度不同，就从不依赖于主成员的成员范围集合中取科目的值
			FormulaMembPojo accountFormulaMembPojo=LambdaUtils.getTarget(currentFormulaPojo.getNotMainMemberList(),
					item->SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
			// Otherwise the account comes from the non-main member whose dimension is the account;
			// null when there is none.
			return LambdaUtils.ifPresent(accountFormulaMembPojo,item->item.getNumberString());
		});
		
		// 左边成员公式所在数据集的维度集合（数据集中的维度肯定不需要用*号标识）
		List<Dimension> leftDimensionList=DatasetServiceHelper.getInstance().
				listDimensionByDatasetId(ruleBatchPlanPojo.getDatasetIdLong());
		// The left set is filled from the dataset list before the account dimension is added to
		// any list, so it holds exactly the dataset dimensions plus the account.
		leftDimensionList.forEach(dimension->leftDimensionNumberStringSet.add(dimension.getNumber()));
		leftDimensionNumberStringSet.add(SysDimensionEnum.Account.getNumber());
		
		// 右边成员公式所在数据集的维度集合
		List<Dimension> rightDimensionList=LambdaUtils.get(()->{
			// 为空时表示，科目成员与主成员一样，直接在左边成员公式所在数据集的维度范围进行取值就好
			if(StringUtils.isBlank(currentFormulaPojoAccountMemberNumberString)){
				// A blank account number means the left dataset's dimensions are used directly,
				// and the same list object is returned.
				return leftDimensionList;
			}
			IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(
					ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
			Member accountMember=modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
					currentFormulaPojoAccountMemberNumberString);
			// A different account member brings the dimensions of the dataset that member belongs
			// to, so the rows follow the account.
			return DatasetServiceHelper.getInstance().listDimensionByDatasetId(accountMember.getDatasetId());
		});
		// A synthetic Account dimension with id 0 is added so the account always gets a row. Its
		// final position is set by the seq sort below.
		Dimension accountDim=new Dimension(0L,SysDimensionEnum.Account.getChineseName(),SysDimensionEnum.Account.getNumber());
		// The list returned by the dataset service must be mutable for this insertion to succeed.
		rightDimensionList.add(0, accountDim);
		
		// 本规则成员公式实际所需的维度集合
		List<Dimension> dimensionList=rightDimensionList.stream().sorted(Comparator.comparingInt(Dimension::getSeq)).
					collect(Collectors.toList());
		
		// Appends to the caller's list rather than replacing it, so callers pass an empty list.
		currentDimensionList.addAll(dimensionList);
	}
	
	/**
	 * 将点选的维度成员作为成员公式加入当前规则
	 */
	public void frontCallEndDealDimMemberClick(){
		// The plan is read before the click is checked because checkLeafDataset and the tree
		// refresh need it.
		RuleBatchPlanPojo ruleBatchPlanPojo=CacheUtils.get(this.getPageCache(),RuleBatchPlanPojo.class);
		Long memberIdLong=ObjUtils.getLong(this.getPageCache().get("memberIdLongString"));
		// The clicked member id is consumed at once, so a stale id is never reused even if a later
		// check returns early.
		this.getPageCache().remove("memberIdLongString");
		if(memberIdLong==null){
			return;
		}
		String eventArgsString = this.args.getEventArgs();
		// Here the event arguments are the whole ModelPojo JSON rather than a wrapper object.
		ModelPojo modelPojo=JsonUtils.readValue(eventArgsString, ModelPojo.class);
		List<RuleManageRowPojo> ruleManageRowPojoList=modelPojo.getRuleManageRowPojoList();
		if(CollectionUtils.isEmpty(ruleManageRowPojoList)){
			return;
		}
		RuleManageRowPojo ruleManageRowPojo=RuleUtils.getFocusRuleManageRowPojo(modelPojo);
		// Clicks on read-only rules, or with no focused row, are ignored.
		if(ruleManageRowPojo==null||Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
			return;
		}
		
		// 获取模型缓存对象
		IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(
				ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
		
		// The clicked member is looked up by id in the rule's main dimension; an id unknown to
		// that dimension raises a localized business exception.
		kd.epm.eb.common.cache.impl.Dimension dimension=modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
		Member currentMember=dimension.getMember(memberIdLong);
		if(currentMember==null){
			throw new KDBizException(ResManager.loadKDString("该成员不存在", "RuleManagePlugin2_71", "epm-eb-formplugin", new Object[0]));
		}
		FormulaPojo formulaPojo=new FormulaPojo();
		formulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
		// Stores the name of the showMembRange handler as the new formula's callback method name,
		// next to a fresh uuid and the member's id, name and number.
		formulaPojo.setCallbackMethodNameString("showMembRange");
		formulaPojo.setMainMemberIdString(ObjUtils.getString(currentMember.getId()));
		formulaPojo.setValueString(currentMember.getName());
		formulaPojo.setNumberString(currentMember.getNumber());
		
		// 默认成员公式
		formulaPojo.setTypeString("member");
		
		// 规则维度是度量
		if(SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
			
			// 仅支持货币、数值、百分比类型的成员
			List<String> metricDataTypeEnumIndexStringList=Stream.of(MetricDataTypeEnum.CURRENCY,
					MetricDataTypeEnum.NONMONETARY,MetricDataTypeEnum.RATE).map(item->item.getIndex()).
					collect(Collectors.toList());
			Map<String,String> propertieMap=currentMember.getProperties();
		    if(MapUtils.isEmpty(propertieMap)||
		    			!metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))){
		    	this.getView().showTipNotification(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。", 
		    			"RuleErrorInfo_17", "epm-eb-formplugin"));
		    	return;
		    }
		}
		List<FormulaPojo> formulaPojoList=ruleManageRowPojo.getFormulaPojoList();
		// Creates and attaches a formula list when the row has none, so the add calls below always
		// have a list.
		if(formulaPojoList==null){
			formulaPojoList=new ArrayList(16);
			ruleManageRowPojo.setFormulaPojoList(formulaPojoList);
		}
		// The first click on an empty rule gives [member, =]: the member, then the default equals
		// formula. The insertion cursor is cleared.
		if(CollectionUtils.isEmpty(formulaPojoList)){
			formulaPojoList.add(formulaPojo);
			
			// 默认添加一个等号
			formulaPojoList.add(RuleJsUtils.getEqualsFormulaPojo());
			
			modelPojo.setNextNodeUuidString(null);
			
			// With an account main dimension, the member tree is rebuilt once the first member is
			// chosen. The page context pojo must be in the cache.
			if(SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
				RuleBatchPageContextPojo ruleBatchPageContextPojo=CacheUtils.get(this.getPageCache(),RuleBatchPageContextPojo.class);
				RuleBatchPlugin.initDimMemberTree(ruleBatchPlanPojo,ruleManageRowPojo,this.getView(),
						ruleBatchPageContextPojo.getFromNewEbFormBoolean());
			}
		}
		else{
			// The next-node uuid is an insertion cursor. The new formula goes before the node with
			// that uuid, and the cursor stays there. For example, [A, =, B] with the cursor on B
			// gives [A, =, new, B], and the next click also lands before B.
			String nextNodeUuidString=modelPojo.getNextNodeUuidString();
			if(!StringUtils.isBlank(nextNodeUuidString)){
				Integer targetFormulaPojoIndexInteger=null;
				int formulaPojoListSizeInt=formulaPojoList.size();
				for(int i=0;i<formulaPojoListSizeInt;i++){
					if(nextNodeUuidString.equals(formulaPojoList.get(i).getUuidString())){
						targetFormulaPojoIndexInteger=i;
						break;
					}
				}
				// A cursor uuid not found in the list appends at the end and clears the cursor.
				if(targetFormulaPojoIndexInteger==null||formulaPojoList.get(targetFormulaPojoIndexInteger)==null){
					formulaPojoList.add(formulaPojo);
					modelPojo.setNextNodeUuidString(null);
				}
				else{
					formulaPojoList.add(targetFormulaPojoIndexInteger,formulaPojo);
					modelPojo.setNextNodeUuidString(nextNodeUuidString);
				}
			}else{
				formulaPojoList.add(formulaPojo);
				modelPojo.setNextNodeUuidString(null);
			}
		}
		// Runs the leaf-dataset check on the updated row before the model is sent back.
		RuleBatchUtils.checkLeafDataset(ruleBatchPlanPojo,ruleManageRowPojo,modelCacheHelper);
		
		// Recomputes the model's execute ranges after the formula list changes, then pushes the
		// whole model to the front end.
		RuleUtils.setExecuterangePojoList(modelPojo);
		RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
	}
	
	
	/**
	 * 将缓存中待新增的公式或函数插入当前规则
	 */
	public void frontCallEndUpdateFormulaOrFunction(){
		String eventArgsString = this.args.getEventArgs();
		ModelPojo modelPojo=JsonUtils.readValue(eventArgsString, ModelPojo.class);
		// The pending formulas are a one-shot cache entry, removed before any check so they are
		// never inserted twice.
		String formulaPojoListJsonString=this.getPageCache().get("formulaPojoListJsonString");
		this.getPageCache().remove("formulaPojoListJsonString");
		
		if(StringUtils.isBlank(formulaPojoListJsonString)){
			return;
		}
		// The cached value is a JSON array of formulas. An empty array or blank value ends the
		// call with no change.
		List<FormulaPojo> addFormulaPojoList=JsonUtils.readValue(formulaPojoListJsonString, new TypeReference<List<FormulaPojo>>(){});
		if(CollectionUtils.isEmpty(addFormulaPojoList)){
			return;
		}
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		
		// 如果规则行为空，则弹窗提示用户选择第一个公式成员
		if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
			// A model with no rule rows cannot take formulas, so the user is asked to pick the
			// first member.
			this.getView().showTipNotification(ResManager.loadKDString("请选择第一个公式成员", "RuleManagePlugin2_3", "epm-eb-formplugin", new Object[0]));
			return;
		}
		RuleManageRowPojo ruleManageRowPojo=RuleUtils.getFocusRuleManageRowPojo(modelPojo);
		
		if(ruleManageRowPojo==null||Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
			return;
		}
		List<FormulaPojo> formulaPojoList=ruleManageRowPojo.getFormulaPojoList();
		if(formulaPojoList==null){
			formulaPojoList=new ArrayList();
			ruleManageRowPojo.setFormulaPojoList(formulaPojoList);
		}
		String nextNodeUuidString=modelPojo.getNextNodeUuidString();
		// An empty list or no cursor appends all new formulas at the end and clears the cursor.
		if(CollectionUtils.isEmpty(formulaPojoList)||StringUtils.isBlank(nextNodeUuidString)){
			formulaPojoList.addAll(addFormulaPojoList);
			modelPojo.setNextNodeUuidString(null);
		}
		else{
			Integer targetFormulaPojoIndexInteger=null;
			int formulaPojoListSizeInt=formulaPojoList.size();
			for(int i=0;i<formulaPojoListSizeInt;i++){
				if(nextNodeUuidString.equals(formulaPojoList.get(i).getUuidString())){
					targetFormulaPojoIndexInteger=i;
					break;
				}
			}
			if(targetFormulaPojoIndexInteger==null||formulaPojoList.get(targetFormulaPojoIndexInteger)==null){
				formulaPojoList.addAll(addFormulaPojoList);
				modelPojo.setNextNodeUuidString(null);
			}
			else{
				// Inserts the block before the cursor node in its own order; for example, [A, B]
				// with the cursor on B and added [x, y] gives [A, x, y, B]. The cursor is kept.
				formulaPojoList.addAll(targetFormulaPojoIndexInteger,addFormulaPojoList);
				modelPojo.setNextNodeUuidString(nextNodeUuidString);
			}
		}
		RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo",modelPojo,null);
	}
	
	/**
	 * 成员范围分录行变更后同步更新当前成员公式
	 */
	public void entryEntityRowChangeUpdate() {
		String eventArgsString = this.args.getEventArgs();
		ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
		// A blank pending value means there is no pending range change; the key is removed only
		// after that check.
		String formulaMembPojoJsonString=this.getPageCache().get("formulaMembPojoJsonString");
		if(StringUtils.isBlank(formulaMembPojoJsonString)){
		    return;
		}
		RuleBatchPlanPojo ruleBatchPlanPojo=CacheUtils.get(this.getPageCache(),RuleBatchPlanPojo.class);
		this.getPageCache().remove("formulaMembPojoJsonString");
		
		FormulaMembPojo formulaMembPojo=JsonUtils.readValue(formulaMembPojoJsonString, FormulaMembPojo.class);
		// Uuid stored by showMembRange; it names the formula that the member-range rows belong to.
		String currentFormulaPojo=this.getPageCache().get("currentFormulaPojo");
		RuleManageRowPojo ruleManageRowPojo=RuleUtils.getFocusRuleManageRowPojo(modelPojo);
		if(ruleManageRowPojo==null){
			return;
		}
		
		Long modelIdLong=ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
		
		// 获取模型缓存对象
		IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(modelIdLong); 
		
		// Finds the edited formula by uuid among the row's formulas; if it is no longer there,
		// nothing changes.
		FormulaPojo formulaPojo=ruleManageRowPojo.getFormulaPojoList().stream().filter(
				rowPojo->currentFormulaPojo.equals(rowPojo.getUuidString())).findFirst().orElse(null);
		if(formulaPojo==null){
		    return;
		}
		
		// 变更的是主维度的情况 
		if(formulaMembPojo.getDimNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
			// 获取业务模型对应的视图
			Map<String,Long> viewMap=modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
			Member member=modelCacheHelper.getMember(formulaMembPojo.getDimNumber(),
					viewMap.get(formulaMembPojo.getDimNumber()),ObjUtils.getLong(formulaMembPojo.getMemberIdString()));
			formulaPojo.setMainMemberIdString(formulaMembPojo.getMemberIdString());
			formulaPojo.setValueString(member.getName());
			formulaPojo.setNumberString(member.getNumber());
		}
		//变更的是非主维度的情况
		else{
			// For other dimensions, any existing entry for the same dimension is dropped. The new
			// one is added only when it has a member id, so clearing a range cell removes that
			// dimension from the formula.
			List<FormulaMembPojo> notMainMemberList=formulaPojo.getNotMainMemberList();
			if(CollectionUtils.isNotEmpty(notMainMemberList)){
				notMainMemberList=notMainMemberList.stream().filter(item->
				!item.getDimNumber().equals(formulaMembPojo.getDimNumber())).collect(Collectors.toList());
			}else{
				notMainMemberList=new ArrayList(16);
			}
			
			if(StringUtils.isNotBlank(formulaMembPojo.getMemberIdString())){
				notMainMemberList.add(formulaMembPojo);
			}
			formulaPojo.setNotMainMemberList(notMainMemberList);
		}
		
		
		// 成员范围中与变更的维度相同的行
		RuleRangePojo ruleRangePojo=LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
				item->item.getNumberString().equals(formulaMembPojo.getDimNumber()));
		
		// 当前数据集所有的维度
		List<kd.epm.eb.common.cache.impl.Dimension> dimensionList=modelCacheHelper.getDimensionList(
				ruleBatchPlanPojo.getDatasetIdLong());
		// Adds the changed dimension to the rule's member range only when every check passes:
		// non-blank number, not a variable, not the main dimension, in the dataset, in neither
		// range list, and in the usable set.
		LambdaUtils.run(()->{
			
			// 成员编码为空，不做处理
			if(StringUtils.isBlank(formulaMembPojo.getNumberString())){
				return;
			}
			
			// 变量不做处理
			if(BooleanUtils.isTrue(formulaMembPojo.isVariable())){
				return;
			}
			
			// 维度
			String dimensionNumberString=formulaMembPojo.getDimNumber();
			
			// 跟主维度相同的，不做处理
			if(dimensionNumberString.equals(ruleManageRowPojo.getDimensionNumberString())){
				return;
			}
			// 当前数据集对应的维度
			kd.epm.eb.common.cache.impl.Dimension dimension=LambdaUtils.getTarget(dimensionList,item->item.getNumber().equals(dimensionNumberString));
			if(dimension==null){
				return;
			}
			
			// 当前数据集对应的维度在成员范围中，不做处理（不考虑待选集中的成员范围）
			if(ruleRangePojo!=null){
				return;
			}
			
			// 个体范围也存在时返回
			RuleRangePojo individualRuleRangePojo=LambdaUtils.getTarget(
					ruleManageRowPojo.getIndividualRuleRangePojoList(),
					item->dimensionNumberString.equals(item.getNumberString()));
			if(individualRuleRangePojo!=null){
				return;
			}
			
			// 可选维度范围
			Set<String> canUsedDimensionNumberStringSet=RuleBatchUtils.getCanUsedDimensionNumberStringSet(ruleBatchPlanPojo.getDatasetIdLong());
			
			// 不在范围集合内，也不做处理
			if(CollectionUtils.isEmpty(canUsedDimensionNumberStringSet)||!canUsedDimensionNumberStringSet.contains(dimensionNumberString)){
				return;
			}
			// The new range entry copies the id, number and name of the dataset's cached
			// dimension.
			RuleRangePojo newRuleRangePojo=new RuleRangePojo();
			newRuleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
			newRuleRangePojo.setNumberString(dimension.getNumber());
			newRuleRangePojo.setNameString(dimension.getName());
			ruleManageRowPojo.getRuleRangePojoList().add(newRuleRangePojo);
		});
		
		// 科目成员发生了变化
		if(SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())){
			// 以第一个成员公式为左边成员重建分录
			rebuildEntryEntity(formulaPojo,ruleManageRowPojo.getFormulaPojoList().get(0),ruleManageRowPojo);
			
			// 如果维度没有跟随机变更，那么要把非主维度中不相关的维度也变更了
			if(CollectionUtils.isNotEmpty(formulaPojo.getNotMainMemberList())){
				// Keeps only non-main members whose dimension belongs to the new account's
				// dimensions, or is the account itself. For example, a member on a dimension the
				// new account lacks is dropped.
				List<Dimension> dims=DatasetServiceHelper.getInstance()
						.listDimensionByAccountId(Convert.toLong(formulaMembPojo.getMemberIdString()), modelIdLong);
				Set<String> dimSet=dims.stream().map(Dimension::getNumber).collect(Collectors.toSet());
				dimSet.add(SysDimensionEnum.Account.getNumber());
				formulaPojo.setNotMainMemberList(formulaPojo.getNotMainMemberList().stream()
						.filter(e->dimSet.contains(e.getDimNumber())).collect(Collectors.toList()));
			}
		}
		// Sorting runs after pruning so that only the kept members are reordered.
		sortFormulaPojo(ruleBatchPlanPojo, ruleManageRowPojo, formulaPojo);
		RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo,null);
	}
	
	/** 
	 * 按成员范围中的维度顺序对成员公式的非主维度成员排序
	 * @param formulaPojo 当前修改的表达式，为空时处理规则中的全部表达式
	 */  
	public static void sortFormulaPojo(RuleBatchPlanPojo ruleBatchPlanPojo,RuleManageRowPojo ruleManageRowPojo,
  		FormulaPojo formulaPojo) {
		// A null formula means every formula in the row; otherwise a one-element list. Either way
		// the same objects are updated in place.
		List<FormulaPojo> formulaPojoList=LambdaUtils.get(()->{
			if(formulaPojo==null){
				return ruleManageRowPojo.getFormulaPojoList();
			}
			else{
				return Lists.newArrayList(formulaPojo);
			}
		});
		
		// An empty or missing formula list leaves the rule unchanged.
		if(CollectionUtils.isEmpty(formulaPojoList)){
			return;
		}
		
		// 获取模型缓存对象
		IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(
				ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
		// 左边成员公式所在数据集的维度集合（数据集中的维度肯定不需要用*号标识）
		List<Dimension> leftDimensionList=DatasetServiceHelper.getInstance().
				listDimensionByDatasetId(ruleBatchPlanPojo.getDatasetIdLong());
		for (FormulaPojo itemFormulaPojo : formulaPojoList) {
			// Only member formulas carry non-main members; other types and formulas without them
			// are skipped.
			if(!"member".equals(itemFormulaPojo.getTypeString())){
				continue;
			}
			List<FormulaMembPojo> notMainMemberList = itemFormulaPojo.getNotMainMemberList();
			if(CollectionUtils.isEmpty(notMainMemberList)) {
				continue;
			}
			// Looks for the account member only among the non-main members; when there is none,
			// the left dataset's dimensions set the order.
			String currentFormulaPojoAccountMemberNumberString = notMainMemberList.stream()
					.filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()))
					.map(item -> item.getNumberString()).findFirst().orElse(null);
			// 右边成员公式所在数据集的维度集合
			List<Dimension> rightDimensionList = LambdaUtils.get(() -> {
				// 为空时表示，科目成员与主成员一样，直接在左边成员公式所在数据集的维度范围进行取值就好
				if (StringUtils.isBlank(currentFormulaPojoAccountMemberNumberString)) {
					return leftDimensionList;
				}
				Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
						currentFormulaPojoAccountMemberNumberString);
				return DatasetServiceHelper.getInstance().listDimensionByDatasetId(accountMember.getDatasetId());
			});
			Dimension accountDim = new Dimension(0L, SysDimensionEnum.Account.getChineseName(),
					SysDimensionEnum.Account.getNumber());
			// Adds the Account dimension so that an account member gets an index in the sort list.
			rightDimensionList.add(0, accountDim);

			// 本规则成员公式实际所需的维度集合
			List<Dimension> scopeOfMemberDimensionList = rightDimensionList.stream()
					.sorted(Comparator.comparingInt(Dimension::getSeq)).collect(Collectors.toList());
			
			// Dimension numbers in seq order; each member's position in this list is its sort key.
			List<String> scopeOfMemberDimensionNumberStringList=scopeOfMemberDimensionList.stream().
					map(item->item.getNumber()).collect(Collectors.toList());
			
			// 按成员范围中维度顺序进行排序
			notMainMemberList=notMainMemberList.stream().sorted(Comparator.comparing(item->{
				// Members whose dimension is not in the list get index -1 and sort first, and
				// equal keys keep their order. For example, scope [Account, Entity, Period] and
				// members [Period, Account] give [Account, Period].
				return scopeOfMemberDimensionNumberStringList.indexOf(item.getDimNumber());
			})).collect(Collectors.toList());
			itemFormulaPojo.setNotMainMemberList(notMainMemberList);
		}
  	} 

    /**  
     * 清除成员范围
     */
    public void clearMemberRange() {
        // Removes every member-range row and tells the user the range members were deleted.
        getModel().deleteEntryData("dimmembentity");
        this.getView().showTipNotification(ResManager.loadKDString("”成员范围”对应的成员已被删除", "RuleErrorInfo_13", "epm-eb-formplugin"));
    }
    
    /**
     * Opens the modal function dialog for an existing function formula. The function key,
     * serialized function and main dimension are passed, and the plugin's "functionEdit" close
     * callback is registered.
     */
    public void showFunctionEditPage() {
    	RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
    	String eventArgsString = this.args.getEventArgs();
        JsonNode jsonNode=JsonUtils.readTree(eventArgsString);
        FormulaPojo formulaPojo=JsonUtils.readValue(jsonNode.get("formulaPojo"), FormulaPojo.class);
        // The uuid is cached before the dialog opens so functionChangeUpdate can replace the same
        // formula afterwards.
        this.getPageCache().put("currentFormulaPojo", formulaPojo.getUuidString());
        ModelPojo modelPojo=JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulefunction");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		
		// Model, dataset and business model ids tell the dialog which members and dimensions to
		// offer.
		showParameter.setCustomParam("MODELID",ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
		showParameter.setCustomParam("dataset",ruleBatchPlanPojo.getDatasetIdLong());
		showParameter.setCustomParam("bizModelId", ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
		//关闭回调
		showParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "functionEdit"));

		//获取函数标识
		IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(
				ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
		// Rebuilds the function object from the formula's data with the model cache; its key and
		// name decide the extra parameters.
		IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);

		showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
		// For the IsChild function, the chosen dimension-list value is also passed as its own
		// parameter.
		if(ruleFunction.getFunctionName().equals(RuleFunctionEnum.IsChild.getName())){//判断层级
			showParameter.setCustomParam("IsChildFunction_dimNum", ruleFunction.getValue(FunctionItemEnum.DIMENSIONLIST.getKey()));
		}
		// The whole function goes to the dialog as a Base64 string of its serialized form.
		showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
		showParameter.setCustomParam("mainDimNumber", ruleManageRowPojo.getDimensionNumberString());
		this.getView().showForm(showParameter);
	}
    
    /**
	 * 函数编辑界面修改函数工作集更新
	 */
	
	public void functionChangeUpdate() {
		String eventArgsString = this.args.getEventArgs();
		ModelPojo modelPojo=JsonUtils.readValue(eventArgsString, ModelPojo.class);
		// The edited function is a one-shot cache entry; blank means no pending edit, and it is
		// removed once read.
		String formulaMembPojoJsonString=this.getPageCache().get("formulaPojoJsonString");
		if(StringUtils.isBlank(formulaMembPojoJsonString)){
		    return;
		}
		this.getPageCache().remove("formulaPojoJsonString");
		
		FormulaPojo newFormulaPojo=JsonUtils.readValue(formulaMembPojoJsonString, FormulaPojo.class);
		String currentFormulaPojo=this.getPageCache().get("currentFormulaPojo");
		// Assumes a focused row exists; a null row would throw when its list is read.
		RuleManageRowPojo ruleManageRowPojo=RuleUtils.getFocusRuleManageRowPojo(modelPojo);
		List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
		// Replaces the first formula with the cached uuid, in place, so its position in the
		// expression is kept. If no uuid matches, the list is unchanged.
		for(int i = 0; i < formulaPojoList.size(); i++) {
			FormulaPojo rowPojo = formulaPojoList.get(i);
		     if(currentFormulaPojo.equals(rowPojo.getUuidString())){
		    	 formulaPojoList.set(i, newFormulaPojo);
		    	 break;
		     }
		}
		RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
	}
	
    /**
	 * 函数新增界面
	 */
	public void showFunctionNewPage() {
		
		// Opens the modal function dialog for adding a function. It passes the same model context
		// as editing, plus the function type and main dimension, and registers the "functionNew"
		// close callback.
		RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
		String jsonNode  = this.args.getEventArgs();
		//规则对象
        ModelPojo modelPojo=JsonUtils.readValue(jsonNode, ModelPojo.class);
		RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
		if(ruleManageRowPojo==null||Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
			return;
		}
		
		//判断是否第一个公式成员选择了主维度
		Boolean haveFirstMemberFormulaPojoBoolean = LambdaUtils.get(() -> {
			if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
				return false;
			}
			return "member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString());
		});
		if(!haveFirstMemberFormulaPojoBoolean) {
			// Pending formulas left from an earlier add are dropped here, so they cannot be
			// inserted later.
			this.getPageCache().remove("formulaPojoListJsonString");// 跟此前要新增的函数无关，清理掉
			this.getView().showTipNotification(ResManager.loadKDString("请选择第一个公式成员", "RuleManagePlugin2_3", "epm-eb-formplugin", new Object[0]));
			return;
		}
		String functionType = this.getPageCache().get("functiontype");
		// Finance-type functions are refused unless the rule's main dimension is the account.
		if (ToolEnum.FINANCE.getCode().equals(functionType)&& !SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
			this.getView().showTipNotification(ResManager.loadKDString("当前规则主维度不是科目，不能新增财务函数。", "RuleManagePlugin2_95", "epm-eb-formplugin", new Object[0]));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_rulefunction");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		
		showParameter.setCustomParam("MODELID",ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
		showParameter.setCustomParam("dataset",ruleBatchPlanPojo.getDatasetIdLong());
		showParameter.setCustomParam("bizModelId", ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
		//关闭回调
		showParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "functionNew"));

		// 新增函数传入函数类型和主维度
		showParameter.setCustomParam("functionType", functionType);
		showParameter.setCustomParam("mainDimNumber", ruleManageRowPojo.getDimensionNumberString());
		this.getView().showForm(showParameter);
	}
}
