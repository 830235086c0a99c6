/*
 * Builds the negative "write-off" control parameters that a business bill posts against the source
 * bills it references, so the execution or occupation those source bills recorded is reduced.
 * builderParams walks each write-off configuration, collects source bill ids from the bill header
 * or its entries, and reads the source bills' control records per business model. It totals the
 * remaining amount per source id and member key, queries the source bills per control scheme, and
 * builds params through BgControlParamUtils. It then caps each param's negative amount at the
 * remaining total. Callers check verifyWriteOffs first; controlData's multi-control flag is
 * changed per configuration and restored before returning.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.WriteOffLog;

/**
 * Holds no instance fields; every method works only on its arguments and the shared logger.
 */
public class WriteOffsUtils {

	/**
	 * Comma-separated select list of a bill's id, number and name plus the bill, type, source
	 * bill, entry and value fields of its writeoffinfo entries.
	 */
	public static final String WRITEOFF_FIELDS = "id, number, name, writeoffinfo.id, writeoffinfo.writeoffbill, writeoffinfo.writeoffbill.number, writeoffinfo.writeofftype, writeoffinfo.writeoffsourcebill, writeoffinfo.writeoffsourcebill.number, writeoffinfo.writeoffentry, writeoffinfo.writeoffentry.number, writeoffinfo.writeoffvalue, writeoffinfo.writeoffvalue.number, writeoffinfo.writeoffsourcebillentry, writeoffinfo.writeoffsourcebillentry.number";

	private static final Log log = LogFactory.getLog(WriteOffsUtils.class);

	/**
	 * Returns a new instance on each call, so callers share no state through it.
	 */
	public static WriteOffsUtils get(){
		return new WriteOffsUtils();
	}

	/**
	 * 是否可以产生冲销
	 * @param parameter
	 * @return
	 */
	public static boolean verifyWriteOffs(IControlParameter parameter) {
		// True only for a non-null parameter whose control manager is in execute or occupation
		// mode and whose data manager carries a write-off definition.
		return           parameter != null //存在业务单
				      && (parameter.getControlManager().isExecute() || parameter.getControlManager().isOccupation()) //执行或者占用
				      && parameter.getDataManager().getWriteOff() != null; //有冲销
	}

	/**
	 * 获取冲销数据
	 * @param parameter
	 * @return
	 */
	public Collection<IControlParam> builderParams(IControlParameter parameter, BgControlData controlData, Collection<IControlParam> executes) {
		
		// Collects diagnostics for the whole run; they are written to the control stats only at
		// the end of the method.
		LogStats writeLog = new LogStats("control-write-log : ");
		
		final List<IControlParam> controlParams = new LinkedList<>();
		// Without a bill, control data or execution params there is nothing to write off, so an
		// empty list is returned.
		if(parameter == null || parameter.getBizObj() == null || controlData == null
				|| executes == null || executes.isEmpty()){
			return controlParams;
		}
		final DynamicObject bizObj = parameter.getBizObj();
		
		// Per-configuration buffer of built params; only its surviving content is copied into
		// controlParams.
		List<IControlParam> _controlParams = new LinkedList<>();
		// Per-scheme rows of the queried source bills, cleared before each query.
		List<Map<String, Object>> propsMap = new LinkedList<>();
		OQLBuilder oqlBuilder = new OQLBuilder();
		// Reused buffer for member keys; getMemberkey resets its length before each use.
		StringBuilder memberKey = new StringBuilder();
		// Business model keys that already produced params within the current scheme group.
		Set<Long> hasSchemeKeys = new HashSet<>(10);
		BizModel bizModel = null;
		Map<String, Collection<BizModel>> bizModelMap = new HashMap<>(10);
		
		// Model key to scheme bill id to scheme keys used by the execution params; compared at the
		// end with the write-off params to detect extra schemes.
		Map<Long, Map<Long, Set<String>>> exeNumbers = getUseControlShemeNumbers(executes);
		// Only schemes of these models take part; models whose execution params are all check-only
		// are left out.
		Set<Long> exeModelKeys = getUseModelKeys(executes);
		
		List<WriteOffLog> logs = new ArrayList<>(10);
		
		// The loop overwrites the multi-control flag for each source entity, so the caller's value
		// is kept here and restored after the loop.
		boolean isMulti = controlData.isMultiControl();
		if(parameter != null
				&& parameter.getDataManager() != null 
				&& parameter.getDataManager().getWriteOff() != null 
				&& parameter.getDataManager().getWriteOff().getBills() != null ){
			
			// Source ids already referenced by this bill's control records; a model whose source
			// ids are all in this set is skipped.
			Set<String> refBizIds = queryRefBizIds(parameter, controlData);
			
			// Each array describes one configuration: [0] source entity, [1] source id property,
			// [2] entry id property, [3] write-off type, [4] value property, [5] property that
			// points at the source entry.
			for(final String[] writeInfo : parameter.getDataManager().getWriteOff().getBills().values()){
				
				bizModelMap.clear();
				
				String sourceEntityNumber = writeInfo[0]; //源单标识
				String sourceIdProp = writeInfo[1];
				String entryIdProp = writeInfo[2]; 
				String valueProp = writeInfo[4]; //如：forderentry1.ftmexreimentry.fcash
				boolean hasOccupation = "occupationwriteoff".equals(writeInfo[3]);
				String _targetApplyProp = writeInfo[5];
				// Makes the target property select the referenced id, e.g. "entry.srcentry"
				// becomes "entry.srcentry.id".
				if( !_targetApplyProp.endsWith(".id")){
					_targetApplyProp = _targetApplyProp + ".id";
				}
				
				// A failure here is swallowed, and the flag keeps whatever value it had before
				// this configuration.
				try {
					//判断当前单据是否分录级别
					String[] props = BgRegisterUtils.queryRegisterBizUnit(sourceEntityNumber);
					controlData.setMultiControl(BgRegisterUtils.isMultiControl(props));
				} catch (Throwable e) {
					
				}
				
				
				// The entry path is the value property minus its last segment, e.g.
				// "forderentry1.ftmexreimentry.fcash" gives "forderentry1.ftmexreimentry"; a
				// property without a dot cannot name an entry field.
				int index = valueProp.lastIndexOf('.');
				if(index == -1){
					writeLog.add("error-prop:" + valueProp);
					continue;
				}
				String entryProp = valueProp.substring(0, index);
				
				if(StringUtils.isEmpty(sourceIdProp)){
					writeLog.addInfo("error-entry-prop:" + sourceIdProp);
					continue;
				}
				Set<String> sourceBillIds = new HashSet<>(16);
				
				String _sourceIdProp = sourceIdProp;
				
				// A plain header field holds one source bill id for the whole bill.
				if(sourceIdProp.indexOf('.')<0){//第一种情况--审批单--重复使用--一次性多笔出差
					if(bizObj.get(_sourceIdProp) != null){
						sourceBillIds.add(bizObj.getString(_sourceIdProp));
					}
				}else{
					// An entry-level property is stripped of its entry path and read from every
					// entry row. A dotted property outside the entry path collects no ids and is
					// skipped at the empty check below.
					if(sourceIdProp.startsWith(entryProp)){ //第二种－－申请单--冲销--转费用报销单--多笔
						
						_sourceIdProp = transEntryProp(entryProp, sourceIdProp);
						
						if(_sourceIdProp == null){
							writeLog.addInfo("empty-_sourceIdProp:" + _sourceIdProp);
							continue;
						}
						
						if(bizObj.get(entryProp) != null && bizObj.get(entryProp) instanceof DynamicObjectCollection){
							
							DynamicObjectCollection writeOffEntry = bizObj.getDynamicObjectCollection(entryProp);
							
							if(writeOffEntry != null && !writeOffEntry.isEmpty()){
								for(DynamicObject entry : writeOffEntry){
									sourceBillIds.add(entry.getString(_sourceIdProp));
								}
							}
						}
						
					}
				}
				if(sourceBillIds.isEmpty()){
					writeLog.addInfo("empty-sourceid:" + sourceIdProp);
					continue;
				}
				
				// Both properties are made relative to the entry row; transEntryProp gives null
				// when the property does not contain the entry path.
				String _entryIdProp = transEntryProp(entryProp, entryIdProp);
				String _valueProp = transEntryProp(entryProp, valueProp);
				
				// Only er_tripreimbursebill may lack an entry id property; its amounts are then
				// spread in order across params instead of being matched per entry.
				if(StringUtils.isEmpty(_entryIdProp) && !"er_tripreimbursebill".equals(parameter.getEntityNumber())){
					writeLog.addInfo("error-entry-prop:" + entryIdProp);
					continue;
				}
				if(StringUtils.isEmpty(_valueProp)){
					writeLog.addInfo("error-entry-prop:" + valueProp);
					continue;
				}
				
				//上报数据
				Object entryObj = bizObj.get(entryProp);
				
				// The entry rows carry the amounts to write off, so a bill without them produces
				// nothing for this configuration.
				if(!(entryObj instanceof DynamicObjectCollection)){
					continue;
				}
				DynamicObjectCollection _entries = (DynamicObjectCollection)entryObj;
				if(_entries.isEmpty()){
					continue;
				}
				
				//从控数据
				final Map<Long, Map<String, Map<String, BigDecimal>>> sourceKeys = getControlBizIds(sourceBillIds, controlData, hasOccupation, sourceEntityNumber);
				// No source records is only logged; this configuration then adds no params.
				if(sourceKeys == null || sourceKeys.isEmpty()){
					writeLog.addInfo("writeOff-sourceKeys: is empty");
				}else{
					writeLog.addInfo("writeOff-sourceKeys:" + JSONUtils.toString(sourceKeys));
					
					//控制方案
					
					Map<String, Collection<BgControlScheme>> schemas = BgControlSchemeUtils.query(controlData, sourceEntityNumber);
					if(schemas == null || schemas.isEmpty()){
						// A source entity without a control scheme is reported through
						// ControlException; if that call returns, the params collected so far are
						// returned.
						ControlException.notDimensionMappingByLoanBills(sourceEntityNumber, controlData.getBizModels().values(), controlData.getBizOrgUnit());
						return controlParams;
					}
					
					//多方案
					_controlParams.clear();
					for(Map.Entry<String, Collection<BgControlScheme>> _schemas : schemas.entrySet()){
						// Reset per group, so each business model is served by at most one scheme
						// per group.
						hasSchemeKeys.clear();
						
						for(BgControlScheme schema : _schemas.getValue()){
							if(!exeModelKeys.contains(schema.getBizModelKey())){
								continue;
							}
							//方案下只执行一次
							if(hasSchemeKeys.contains(schema.getBizModelKey())){
								continue;
							}
							if(schema.isOnlyCheck()){//只校验,则不参与
								continue;
							}
							
							bizModel = controlData.getBizModels().get(schema.getBizModelKey());
							if(bizModel == null){
								BgControlLogUtils.info(controlData.getStats(), true, "budget-control-log : nofound-scheme=" + schema.getBizModelKey());
								continue;
							}
							// Skips models with no records for these source bills, or whose source
							// ids are all already referenced by this bill.
							if(sourceKeys == null || sourceKeys.get(bizModel.getKey()) == null
									|| sourceKeys.get(bizModel.getKey()).isEmpty()
									|| refBizIds.containsAll(sourceKeys.get(bizModel.getKey()).keySet())){//已经引用完成
								continue;
							}
							writeLog.addInfo("writeOff-bizIds:" +  JSONUtils.toString(sourceKeys));
							
							//引单单据
							Set<Long> sourceEntryIds = getControlBizEntryIds(_sourceIdProp, _entryIdProp, _entries, sourceKeys.get(bizModel.getKey()).keySet());
							
							BgControlRecordUtils.getCommFields(bizModel);
							//查询单据
							propsMap.clear();
							// builder sets up the scheme's fields; its filters are then replaced
							// by an id filter on the source bills and, when available, an entry
							// filter.
							oqlBuilder.builder(parameter, sourceEntityNumber, controlData, schema, false);
							
							oqlBuilder.getBuilder().clear();
							oqlBuilder.getBuilder().add(new QFilter("id", "in", IDUtils.toLongs(sourceKeys.get(bizModel.getKey()).keySet())));
							if(sourceEntryIds != null && _targetApplyProp != null){
								oqlBuilder.getBuilder().add(new QFilter(_targetApplyProp, "in", sourceEntryIds));
							}
							// The target apply id is selected as well so each built param can be
							// matched back to the entry row that referenced it.
							DataSet ds = QueryServiceHelper.queryDataSet("queryBizBill", sourceEntityNumber, oqlBuilder.getFields() + "," + _targetApplyProp, 
									oqlBuilder.getBuilder().toArrays(), null);
							try{
								propsMap.addAll(CommonServiceHelper.transDataSet(ds));
							}finally{
								if(ds != null) ds.close();
							}
							BgControlLogUtils.infoThread(controlData.getStats(), true, () -> JSONUtils.toString(propsMap));
							
							
							// With onlycontrolsuit only rows that match the condition are kept;
							// otherwise all rows stay when at least one matches, and none stay
							// when none match.
							if(StringUtils.isNotEmpty(schema.getCondition())){
								
								writeLog.addInfo(schema.getCondition());
								
								List<Map<String, Object>> _filterProps = Lists.newArrayListWithCapacity(propsMap.size());
								
								ConditionUtils utils = ConditionUtils.get();
								ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
								for(Map<String, Object> variable : propsMap){ //按照prop属性进行过滤
									evaluator.setValues(variable);
									if(utils.run(schema.getFilter(), evaluator)){
										_filterProps.add(variable);
									}
								}
								if(schema.isOnlycontrolsuit()){
									propsMap.clear();
									propsMap.addAll(_filterProps);
								}else{
									if(_filterProps.isEmpty()){
										propsMap.clear();
									}
								}
							}
							
							//没有控制数据
							if(propsMap.isEmpty()){
								continue;
							}
							
							
							// Marked only after data was found, so a later scheme of the same
							// model in this group can still run when this one yields no rows.
							hasSchemeKeys.add(schema.getBizModelKey());
							
							//处理动态属性
							if(schema.hasMapping(bizModel)){
								schema.loadMapping(bizModel);
							}
							
							// Builds one or more params from the filtered rows through the
							// scheme-aware overload.
							Collection<IControlParam> _params = builderParams(parameter, schema, controlData, oqlBuilder.getProps(), propsMap);
							if(_params != null){
								_controlParams.addAll(_params);
							}
						}
						
						// Records, per scheme group, the business models that no scheme of that
						// group served.
						for(BizModel _bizModel : controlData.getBizModels().values()){
							if(!hasSchemeKeys.contains(_bizModel.getKey())){
								bizModelMap.computeIfAbsent(_schemas.getKey(), f -> new ArrayList<>(10)).add(_bizModel);
							}
						}
					}
					
					// Groups params by "sourceId#entryId" (just "sourceId#" without an entry id
					// property) and then by model key, e.g. "1001#2002", so each entry row can
					// find its params.
					Map<String, Map<Long, List<IControlParam>>> cpMap = Maps.newHashMapWithExpectedSize(_controlParams.size());
					for(IControlParam _controlParam : _controlParams){
						if(_controlParam == null || _controlParam.getBizModel() == null || _controlParam.getControlScheme() == null){
							continue;
						}
						StringBuilder entryId = new StringBuilder(String.valueOf(_controlParam.getPropValueMap().get("id"))).append("#");
						if(StringUtils.isNotEmpty(_entryIdProp)){
							entryId.append(_controlParam.getPropValueMap().get(_targetApplyProp));
						}
						cpMap.computeIfAbsent(entryId.toString(), f -> new HashMap<>(10)).computeIfAbsent(_controlParam.getControlScheme().getBizModelKey(), f -> new ArrayList<>(10)).add(_controlParam);
					}
					
					//循环每笔单据，从最终的控制数据里扣减业务单的控制金额
					for(DynamicObject _entry : _entries){
						// Builds the same "sourceId#entryId" key from the entry row, taking the
						// source id from the entry or the header as it was collected above.
						String sourceId = sourceIdProp.startsWith(entryProp) ? _entry.getString(_sourceIdProp) : bizObj.getString(_sourceIdProp);
						StringBuilder entryId = new StringBuilder(sourceId).append("#");
						if(StringUtils.isNotEmpty(_entryIdProp)){
							entryId.append(_entry.getLong(_entryIdProp));
						}
						//可用占用数
						BigDecimal value = _entry.getBigDecimal(_valueProp);
						if(value == null || value.compareTo(BigDecimal.ZERO)<0){
							value = BigDecimal.ZERO;
						}
						
						Map<Long, List<IControlParam>> subMap = cpMap.get(entryId.toString());
						if(subMap == null || subMap.isEmpty()){
							continue;
						}
						
						//多业务模型只能冲销一个
						for(Map.Entry<Long, List<IControlParam>> subEntry : subMap.entrySet()){
							// Reset for each model, so every model may write off up to the full
							// entry amount.
							BigDecimal leftOcc = value;//多笔控制的情况下，按照顺序冲销
							// Params of a model that has no records for this source id are left
							// unchanged.
							if(sourceKeys.get(subEntry.getKey()) == null
										|| !sourceKeys.get(subEntry.getKey()).containsKey(sourceId)){
								continue;
							}
							
							for(Iterator<IControlParam> it = subEntry.getValue().iterator(); it.hasNext();){
								IControlParam controlParam = it.next();
								if(controlParam == null || controlParam.getBizModel() == null) continue;
								
								//没有对应单据
								Map<String, BigDecimal> memberKeys = sourceKeys.computeIfAbsent(subEntry.getKey(), f -> new HashMap<>(10)).get(sourceId);
								
								//获取唯一组合
								memberKey.setLength(0);
								Map<String, String> _fields = BgControlRecordUtils.getCommFields(controlParam.getBizModel());
								// Builds the member key in the same "short@member!" format as the
								// record totals so the two can be compared.
								getMemberkey(controlData, memberKey, _fields, controlParam);
								
								// The param is re-pointed from the source bill to this bill; the
								// source bill id is kept as the reference id.
								controlParam.setRefBizId(controlParam.getBizId());
								controlParam.setBizId(parameter.getBizId());
								controlParam.setBizNumber(parameter.getBizNo());
								controlParam.setControlType(hasOccupation ? ControlTypeEnum.OCCUPATION :ControlTypeEnum.EXECUTE);
								controlParam.setAmend(controlParam.getAmount());
								controlParam.setWriteOffs(true);
								
								//冲销数据修改，记录负数
								controlParam.setAmount(value ==null ? BigDecimal.ZERO : value.negate());
								
								writeLog.addInfo("writeOff-memberKey: " + memberKey);
								
								// Member keys that have no recorded total are dropped below.
								if(memberKeys.containsKey(memberKey.toString())){//如果数据没扣减完，则继续扣减，否则不处理直接删除该数据
									// The condition is false only for er_tripreimbursebill without
									// an entry id property. In every other case the amount is
									// capped at the remaining total, e.g. total 300 and -500 give
									// -300, while total 800 keeps -500.
									if(!StringUtils.isEmpty(_entryIdProp) || !"er_tripreimbursebill".equals(parameter.getEntityNumber())){//非出差类型，不考虑多笔清扣减，冲销一次性使用
										if(memberKeys.get(memberKey.toString()).compareTo(controlParam.getAmount().negate())<0){
											controlParam.setAmount(memberKeys.get(memberKey.toString()).negate());
										}
									}else{//出差类型
										//当前占用数>0
										if(leftOcc.compareTo(BigDecimal.ZERO)>0){
											if(memberKeys.get(memberKey.toString()).compareTo(leftOcc) < 0){ //总扣减>总占用/执行
												controlParam.setAmount(memberKeys.get(memberKey.toString()).negate());
												leftOcc = leftOcc.subtract(memberKeys.get(memberKey.toString()));
											}else{
												controlParam.setAmount(leftOcc.negate());
												leftOcc = BigDecimal.ZERO;
											}
										}else{//删除扣减
											controlParam.setAmount(BigDecimal.ZERO);
											// Removal is from the result list, not from the list
											// being iterated.
											_controlParams.remove(controlParam);
										}
										
									}
									// The total is reduced by the written-off amount, e.g. 300 +
									// (-300) = 0, so later entries on the same source key can only
									// write off what remains.
									memberKeys.put(memberKey.toString(), memberKeys.get(memberKey.toString()).add(controlParam.getAmount()));
									
								}else{//如果没有对应数据，直接则删除此次计算过程
									// Nothing was recorded for this member combination, so the
									// param is zeroed and dropped from the results.
									controlParam.setAmount(BigDecimal.ZERO);
									_controlParams.remove(controlParam);
								}
								controlParam.setAmend(controlParam.getAmount());
							}
						}
					}
					
					// Only configurations that produced params are added to the results and
					// logged.
					if(!_controlParams.isEmpty()){
						
						controlParams.addAll(_controlParams);
						
						
						WriteOffLog log = new WriteOffLog();
						log.setEntryIdProp(entryIdProp);
						log.setTargetApplyProp(_targetApplyProp);
						log.setSourceEntityNumber(sourceEntityNumber);
						log.setOccupation(hasOccupation);
						log.setSourceIdProp(sourceIdProp);
						log.setValueProp(valueProp);
						log.getControlParams().addAll(_controlParams);
						
						logs.add(log);
						
					}
					
					//改判断的哪个，应该方案和业务模型一致。
					Map<Long, Map<Long, Set<String>>> writeNumbers = getUseControlShemeNumbers(controlParams);
					log.info("budget-control-log : exeNumbers = " + JSONUtils.toString(exeNumbers));
					log.info("budget-control-log : writeNumbers = " + JSONUtils.toString(writeNumbers));
					for(Map.Entry<Long, Map<Long, Set<String>>> e : exeNumbers.entrySet()){
						if(e.getValue() == null || e.getValue().isEmpty() || writeNumbers.get(e.getKey()) == null){
							continue;
						}
						// Only the first scheme bill's key set of the execution is used as the
						// reference.
						Set<String> exes = e.getValue().values().iterator().next(); //随便取出一个，因为判断的是多模型,当前存在多模型时已经有了提示
						for(Set<String> writes : writeNumbers.get(e.getKey()).values()){
							// Writing off under more scheme keys than the execution used for the
							// same model is reported as an error for that model.
							if(exes.size() < writes.size()){
								ControlException.errorWriteOffMulti(controlData.getBizModels().get(e.getKey()));
								break;
							}
						}
					}
					
					
				}
			}
		}
		// Restores the caller's multi-control flag that the per-configuration detection changed.
		controlData.setMultiControl(isMulti);
		
		// Keeps only params flagged by setWriteOffs(true) in the entry loop.
		List<IControlParam> removes = Lists.newArrayListWithExpectedSize(controlParams.size());
		for(IControlParam _controlParam : controlParams){
			if( !_controlParam.isWriteOffs() ){
				removes.add(_controlParam);
			}
		}
		if(!removes.isEmpty()) controlParams.removeAll(removes);
		
		BgControlLogUtils.infoThread(controlData.getStats(), true, () -> writeLog.toString());		
		// Write-off logs are filed under the write-off definition's id, or 0 when there is none.
		BgControlLogAddUtils.addWriteOffLogs(controlData.getStats(), parameter.getDataManager().getWriteOff() == null ? Long.valueOf(0L) : parameter.getDataManager().getWriteOff().getId(), logs);
		return controlParams;
	}
	
	/**
	 * 控制模型模型使用情况
	 * @param controlParams
	 * @return
	 */
	private Set<Long> getUseModelKeys(Collection<IControlParam> controlParams){
		// Keys of the business models that have at least one non-check param with a scheme; empty
		// for a null input.
		Set<Long> numbers = new HashSet<>(10);
		if(controlParams == null){
			return numbers;
		}
		for(IControlParam controlparam : controlParams){
			if(controlparam == null || controlparam.getControlScheme() == null || controlparam.isOnlyCheck() || controlparam.getBizModel() == null) { //只校验,则不参与
				continue;
			}
			numbers.add(controlparam.getBizModel().getKey());
		}
		return numbers;
	}
	
	/**
	 * 获取控制方案编号
	 * 
	 * 模型-方案-key 
	 * 
	 * @param controlParams
	 * @return
	 */
	private Map<Long, Map<Long, Set<String>>> getUseControlShemeNumbers(Collection<IControlParam> controlParams){
		// Model key to scheme bill id to scheme keys, skipping check-only params and params
		// without a model or scheme.
		Map<Long, Map<Long, Set<String>>> numbers = new HashMap<>(10);
		if(controlParams == null){
			return numbers;
		}
		for(IControlParam controlparam : controlParams){
			if(controlparam == null || controlparam.getBizModel() == null
					|| controlparam.getControlScheme() == null || controlparam.isOnlyCheck()) { //只校验,则不参与
				continue;
			}
			numbers.computeIfAbsent(controlparam.getBizModel().getKey(), f -> new HashMap<>(10))
			.computeIfAbsent(controlparam.getControlScheme().getBillId(), f -> new HashSet<>(10))
			.add(controlparam.getControlScheme().getSchemeKey());
		}
		return numbers;
	}
	

	/**
	 * 获取当前使用的额度ID
	 * @param controlData
	 * @return
	 */
	protected Set<String> queryRefBizIds(IControlParameter parameter, BgControlData controlData) {
		// Collects the distinct control record tables of all business models, so a table shared by
		// several models is queried once.
		if(parameter == null){
			return Collections.emptySet();
		}
		Set<String> refBizIds = Sets.newLinkedHashSet();
		Set<String> ctrlTables = new HashSet<>(controlData.getBizModels().size());
		for(BizModel bizModel : controlData.getBizModels().values()){
			ctrlTables.add(bizModel.getBgControlRecordTable());
		}
		for(String ctrlTable : ctrlTables){
			queryRefBizIds(parameter, refBizIds, ctrlTable);
		}
		return refBizIds;
	}

	private void queryRefBizIds(IControlParameter parameter, Set<String> refBizIds, String ctrlTable) {
		// The table name comes from the business model; the bill id is bound as a parameter.
		String sql = "select frefbizid from " + ctrlTable +" where fbizid = ? and frefbizid is not null";
		DataSet ds = DB.queryDataSet("queryRefBizIds", BgBaseConstant.epm, sql, new Object[] { parameter.getBizId() });
		try {
			if (ds != null) {
				for (Row row : ds) {
					refBizIds.add(row.getString("frefbizid"));
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
	}

	/**
	 * Returns the property relative to the entry path, e.g. entry "a.b" and property "a.b.c" give
	 * "c". It returns null when either argument is null or the property does not contain the path.
	 */
	protected String transEntryProp(String entryProp, String entryDirectProp){
		
		if(entryProp == null || entryDirectProp ==null){
			return null;
		}
		int index = entryDirectProp.indexOf(entryProp);
		if(index == -1){
			return null;
		}
		return entryDirectProp.replaceFirst(entryProp + '.', "");
	}

	/**
	 * Gives the scheme its own stats while the params are built, then puts back the control data's
	 * stats and logs the scheme's output, even when building fails.
	 */
	protected Collection<IControlParam> builderParams(IControlParameter parameter, BgControlScheme scheme, BgControlData controlData, Map<String, String> props, List<Map<String, Object>> propsMap) {
		
		final LogStats schemeStats = new LogStats("budget-control-log : ");
		schemeStats.addInfo("begin-writeoff-builderParams");
		if(scheme != null){
			scheme.setStats(schemeStats);
		}
		try{
			return BgControlParamUtils.get().setParameter(parameter).setScheme(scheme).builderParams(controlData, props, propsMap); 
		}finally{
			if(scheme != null){
				scheme.setStats(controlData.getStats());
				BgControlLogUtils.infoThread(controlData.getStats(), true, () -> schemeStats.toString());
			}
		}
	}
	/**
	 * Runs the per-model query for every business model and keeps only models that returned
	 * records; empty when there are no ids or no models.
	 */
	protected Map<Long, Map<String, Map<String, BigDecimal>>> getControlBizIds(Set<String> bizIds, BgControlData controlData, boolean hasOccupation, String sourceEntityNumber) {

		if(bizIds.isEmpty() || controlData == null || controlData.getBizModels() == null || controlData.getBizModels().isEmpty()){
			return Collections.emptyMap();
		}
		
		Map<Long, Map<String, Map<String, BigDecimal>>> result = new HashMap<>(controlData.getBizModels().size());
		
		for(BizModel bizModel : controlData.getBizModels().values()){
			Map<String, Map<String, BigDecimal>> subMap = getControlBizIds(bizIds, controlData, bizModel, hasOccupation, sourceEntityNumber);
			if(subMap != null && !subMap.isEmpty()){
				result.put(bizModel.getKey(), subMap);
			}
		}
		return result;
	}
	
	/**
	 * Finds the "Execute" member of the change-type dimension for this model; without it no
	 * write-off amounts can be derived, and an empty map is returned.
	 */
	protected Map<String, Map<String, BigDecimal>> getControlBizIds(Set<String> bizIds, BgControlData controlData, BizModel bizModel, boolean hasOccupation, String sourceEntityNumber) {
		
		final QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", bizModel.getId()));
		builder.add(new QFilter("number", "=", "Execute"));
		DynamicObject execute = BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.ChangeType.getMemberTreemodel(), "id, number", builder.toArrays());
		if(execute == null){
			log.warn("budget-control-log : write-offs error. execute is null.");
			return Collections.emptyMap();
		}
		Long executeId = execute.getLong("id");
		
		SqlBuilder sql = new SqlBuilder();
		sql.append(BgControlRecordUtils.getSql(bizModel).toString());
		sql.append(" where (");
		// Matches records created by the source bills and records that reference them.
		sql.appendIn("fbizid", bizIds.toArray());
		sql.appendIn(" or frefbizid ", bizIds.toArray());
		sql.append(")", (Object[]) null);
		// For execution write-offs only execute records count; occupation write-offs read every
		// change type.
		if(!hasOccupation){
			sql.append(" and fctid = ?", new Object[]{ executeId });
		}
		Map<String, Map<String, BigDecimal>> sourceIdKeys = Maps.newLinkedHashMap();
		Set<String> isEntityBizIds = new HashSet<>(10);
		DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sql);
		try{
			if(ds != null){
				StringBuilder key = new StringBuilder();
				Map<String, String> _fields = BgControlRecordUtils.getCommFields(bizModel);
				Map<String, BigDecimal> memberKeys = null;
				BigDecimal value = null;
				Set<String> removeIds = new HashSet<>();
				IModelCacheHelper modelCacheHelper = bizModel.getModelCache();
				for(Row row : ds){
					String _bizId = row.getString("fbizid");
					String _refBizId = row.getString("frefbizid");
					String _entityNumber = row.getString("fentitynumber");
					
					// Remembers the raw bill ids whose records belong to the source entity.
					if(sourceEntityNumber != null 
							&& sourceEntityNumber.equals(_entityNumber)){
						isEntityBizIds.add(_bizId);
					}
					
					//引用的，需要替换成占用单中的核心id来核算金额
					if(StringUtils.isNotEmpty(_refBizId)){
						_bizId = _refBizId;
					}
					
					memberKeys = sourceIdKeys.computeIfAbsent(_bizId, f->Maps.newLinkedHashMap()); 
					
					getMemberkey(controlData, bizModel, key, _fields, modelCacheHelper, row);
					
					// Sums famount per member key; a row without an amount still registers the key
					// with zero.
					value = memberKeys.computeIfAbsent(key.toString(), f -> BigDecimal.ZERO);
					if(row.getBigDecimal("famount") != null){
						value = value.add(row.getBigDecimal("famount"));
						memberKeys.put(key.toString(), value);
					}
					
					// For an occupation write-off, a source id that already has an execute record
					// is dropped entirely.
					if(hasOccupation){//预占用只存在一个执行
						if(executeId.compareTo(row.getLong("fctid"))==0){//存在执行,则不处理
							removeIds.add(_bizId);
						}
					}
				}
				
				if(!removeIds.isEmpty()){
					for(String removeId : removeIds){
						sourceIdKeys.remove(removeId);
					}
				}
			}
		}finally{
			if(ds != null) ds.close();
		}
		// Keeps only source ids that have a record whose entity is the source entity itself.
		if(sourceEntityNumber != null){
			for(Iterator<Map.Entry<String, Map<String, BigDecimal>>> it = sourceIdKeys.entrySet().iterator(); it.hasNext();){
				if(!isEntityBizIds.contains(it.next().getKey())){
					it.remove();
				}
			}
		}
		return sourceIdKeys;
	}

	/**
	 * Builds the key from the param's members as "short@member!" for each dimension except the
	 * change type. On a missing model or member it reports through ControlException and returns
	 * with the key built so far.
	 */
	private void getMemberkey(BgControlData controlData, StringBuilder key, Map<String, String> _fields, IControlParam controlParam) {
		key.setLength(0);
		
		BizModel bizModel = controlData.getBizModels().get(controlParam.getBizModel().getKey());
		if(bizModel == null){
			BgControlLogUtils.info(controlData.getStats(), true, "nofound-scheme=" + controlParam.getBizModel().getKey());
			ControlException.errorBizModel();
			return ;
		}
		for(Dimension dimension : bizModel.getDimensions()){
			if(dimension.getNumber().equals(SysDimensionEnum.ChangeType.getNumber())){
				continue;
			}
			Member _member = controlParam.getMember(false, dimension.getNumber());
			if(_member == null){//导入时可能会造成成员不存在问题
				ControlException.notExistMember(ControlException.notExistByMember1(dimension, bizModel, dimension.getId()));
				return ;
			}
			key.append(dimension.getShortNumber()).append('@').append(_member.getNumber()).append('!');
		}
		
	}
	
	/**
	 * Builds the same key format from a control record row, mapping each dimension to its id
	 * column and resolving the member through the model cache.
	 */
	private void getMemberkey(BgControlData controlData, BizModel bizModel, StringBuilder key, Map<String, String> _fields, IModelCacheHelper modelCacheHelper, Row row) {
		
		key.setLength(0);
		
		for(Dimension dimension : bizModel.getDimensions()){
			if(dimension.getNumber().equals(SysDimensionEnum.ChangeType.getNumber())){
				continue;
			}
			String _field;
			if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
				_field = BgControlUtils.getUserDefinedIdField(dimension);
			}else{
				_field = _fields.get(dimension.getNumber());
			}
			
			Long _memberId = row.getLong(_field);
			
			//如果是期间－－则常规期间和预算期间可以是occperiodid
			if(SysDimensionEnum.Period.getNumber().equals(dimension.getNumber()) //如果是期间属性，采用占用／执行期间
					|| SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())){
				// For period and budget period, a non-zero occupation period in the record
				// replaces the period column.
				Long occperiodid = row.getLong("foccperiodid");
				if(occperiodid != null && occperiodid.longValue() != 0){
					_memberId = occperiodid; //占用期间
				}	
			}
			
			
			kd.epm.eb.common.cache.impl.Member _member = modelCacheHelper.getMember(dimension.getNumber(), _memberId);
			if(_member == null){//导入时可能会造成成员不存在问题
				ControlException.notExistMember(ControlException.notExistByMember1(dimension, bizModel, _memberId));
				return ;
			}
			key.append(dimension.getShortNumber()).append('@').append(_member.getNumber()).append('!');
		}
	
	}

	/**
	 * Returns the non-zero entry ids of rows whose source id is in sourceIds. It returns null when
	 * any argument except sourceEntryIdProp is null, or when that property is null.
	 */
	protected  Set<Long> getControlBizEntryIds(String sourceIdProp, String sourceEntryIdProp, DynamicObjectCollection entries, Set<String> sourceIds) {
		if(sourceIdProp == null || entries == null
				|| sourceIds == null){
			return null;
		}
		if(sourceEntryIdProp == null){
			return null;
		}
		//申请分录主键
		Set<Long> entryIds = new HashSet<>();
		int size = entries.size();
		for(int i = 0; i < size; i++){
			DynamicObject entry = entries.get(i);
			String sourceId = entry.getString(sourceIdProp);
			
			if(StringUtils.isNotEmpty(sourceId) //申请单ID
					&& sourceIds.contains(sourceId)){
				Long entryId = entry.getLong(sourceEntryIdProp); //分录ID
				if(entryId != null && entryId.longValue() != 0){
					entryIds.add(entryId);
				}
			}
		}
		return entryIds;
	}
}
