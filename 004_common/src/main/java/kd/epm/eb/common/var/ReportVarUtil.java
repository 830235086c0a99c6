/*
 * Resolves report and rule variables into real dimension member numbers, using per-dimension maps
 * whose keys join a variable's number and name as "number!name". A variable text may carry a
 * trailing +n or -n offset. The part before the offset is matched against the map and replaced by
 * its value, and on the budget period dimension the result is shifted through
 * TemplateVarCommonUtil.getOff. @BaseY, @NextY and @LastY on that dimension are instead derived
 * from the @BaseY value plus an offset stored with the period variable. The single-value path
 * signals failure with strings shaped "error!message", which transVarNumToRealNum turns into a
 * VarException and getVarValueNoError into null, while the set-valued rule path throws directly.
 * Rule value maps come from eb_rule_varible rows through getVarValueFromRuleList and
 * putValue2MapByRule.
 */
package kd.epm.eb.common.var;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表通过变量得到实际值
 */
public class ReportVarUtil {

    /**
     * Used only by getVarValueNoError, which logs every throwable its lookup raises before mapping
     * it to null or rethrowing it.
     */
    private static Log log = LogFactory.getLog(ReportVarUtil.class);
    
    /**
     * 通过变量编码将变量值换算成真实维度值
     * @param modelId
     * @param dimNumber
     * @param varNumber
     * @param varValues
     * @param msg
     * @return
     */
	public static String transVarNumToRealNum(Long modelId, String dimNumber, String varNumber, Map<String, Map<String, String>> varValues, String msg) {
		// Text that is not a variable for this dimension, or a call with no value maps at all,
		// passes through unchanged, so callers may send any member number here.
		if(!TemplateVarCommonUtil.checkIsVar(varNumber, dimNumber) 
				|| varValues == null) {
			return varNumber;
		}
		//不在页面上设置的变量值,直接报错,请更改错误信息,规则分布在页面设置的错误范围里
		if(!varValues.containsKey(dimNumber)) {
			throw new VarException(msg);
		}
		Map<String, String> varValueMap = varValues.get(dimNumber);
		// The helper reports errors as "error!text" rather than by throwing, though getRealNumber
		// can still throw VarException. Any result containing "!" is taken as such an error, and
		// the segment after the first "!" becomes the exception message.
		String realNumberOrSameUnKnownFuckingMsg = transVarNumToRealNumz(modelId, dimNumber, varNumber, varValueMap, msg);
		if(realNumberOrSameUnKnownFuckingMsg.contains("!")) {
			String errMsg = realNumberOrSameUnKnownFuckingMsg.split("!")[1];
			throw new VarException(errMsg);
		}
		return realNumberOrSameUnKnownFuckingMsg;
	}
    
    private static String transVarNumToRealNumz(Long modelId, String dimNumber, String varNumber, Map<String, String> varValueMap, String msg) {
    	//不在页面上设置的变量值,直接报错,请更改错误信息
    	if(varValueMap == null || varValueMap.size() == 0) {
    		return getErrInfo(dimNumber, varNumber, msg);
    	}
    	String returnStr = null;
    	String num = varNumber;
    	// A sign only counts as an offset after the first character (index > 0). The "-" check
    	// runs second and wins when both signs appear, keeping what precedes the first "-".
    	if(varNumber.indexOf("+") > 0) {
    		String[] str = varNumber.split("[+]");
    		num = str[0].trim();
    	}
    	if(varNumber.indexOf("-") > 0) {
    		String[] str =  varNumber.split("-");
    		num = str[0].trim();
    	}
    	
		//mode 年变量时,需要先转化为对应的值,再进行处理
		if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && (varNumber.startsWith("@NextY") || varNumber.startsWith("@BaseY") || varNumber.startsWith("@LastY"))) {
			returnStr = getRealNumber(dimNumber, num, varValueMap, modelId, msg);
			if(returnStr.contains("!")) {
				return returnStr;
			}
			//偏移值
			String varValue = returnStr;
			String fomulaStr = varNumber.replace(num, varValue);
			returnStr =  getOff(modelId, fomulaStr);
			// getOff returning "error", in any letter case, means the shifted member falls outside
			// the budget period.
			if(returnStr.equalsIgnoreCase("error")) {
				return "error!" + String
						.format(ResManager.loadKDString("变量%1$s设置的值%2$s偏移为[%3$s]后不在预算期间内，请调整。", "ReportVarUtil_2", "epm-eb-spread", new Object[0]),
								num, varValue, fomulaStr);
			}
		} else {
			// No match returns "", whose split has a single element, so the length check below
			// catches it.
			String varNumberName = getMatchVarValue(num, varValueMap);
			String[] varSingleNumberName = varNumberName.split("!");
	    	//不在页面上设置的变量值,直接报错,请更改错误信息
			if(varSingleNumberName.length < 2) {
				return getErrInfo(dimNumber, num, msg);
			}
	    	// The lookup needs the full "number!name" key, while only the number half is replaced
	    	// in the text.
	    	String varValue = varValueMap.get(varNumberName);
	    	if(varValue == null) {
	    		return getErrInfo(dimNumber, num, msg);
	    	}
	    	String fomulaStr = varNumber.replace(varSingleNumberName[0], varValue);
	        //偏移值
	    	if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
	    		returnStr =  getOff(modelId, fomulaStr);
	    	} else {
	    		// Outside the budget period no offset arithmetic is done, so any "+n" or "-n"
	    		// stays in the returned text.
	    		returnStr = fomulaStr;
	    	}
	    	if(returnStr.equalsIgnoreCase("error")) {
	    		return "error!" + String
	                    .format(ResManager.loadKDString("变量%1$s设置的值%2$s偏移为[%3$s]后不在预算期间内，请调整。", "ReportVarUtil_2", "epm-eb-spread", new Object[0]), 
	                    		varSingleNumberName[0], varValue, fomulaStr);
	    	}
		}
    	return returnStr;
    }
    
    /**
     * 通过变量获得维度成员列表
     * @param modelid
     * @param varNumber
     * @param varDimenstion
     * @param varValues
     * @param msg
     * @return
     */
    public static Set<String> getRealDimByVar(Long modelid, String varNumber, String varDimenstion, Map<String, Map<String, Set<String>>> varValues, String msg, DynamicObjectCollection varList) {
    	Set<String> returnStr =  new HashSet(16);
    	// Non-variables, and calls with no value maps, come back as a one-element set holding the
    	// text itself.
    	if(!TemplateVarCommonUtil.checkIsVar(varNumber, varDimenstion)) {
    		returnStr.add(varNumber);
    		return returnStr;
    	}
    	if(varValues == null) {
    		returnStr.add(varNumber);
    		return returnStr;
    	}
    	
    	Map<String, Set<String>> varValueMap = varValues.get(varDimenstion);
    	if(varValues == null || varValueMap == null || varNumber == null) {
    		// Here msg is used as a format pattern, receiving the dimension and then the variable
    		// text.
    		throw new VarException(String.format(msg, varDimenstion, varNumber));
    	}
    	// The @NextY, @BaseY and @LastY forms on the budget period dimension are resolved from the
    	// base year; any other variable gives its own values, shifted on the budget period.
    	returnStr = getVarValueByRule(modelid, varNumber, varValueMap, varDimenstion, msg, varList);
		
    	return returnStr;
    }
    
    /**
     * 根据规则过程类型获得变量-值对应关系
     * @param processType
     * @return
     */
    public static Map<String, Map<String, Set<String>>> getVarValuesByRule(String processType, Long modelId) {
    	// processType must be a decimal integer string, or parseInt throws NumberFormatException.
    	// Rule processes read type "1" rows and examine processes read type "2" rows.
    	if(ProcessTypeEnum.RULE.getIndex() == Integer.parseInt(processType)) {
    		return getVarValueFromRuleList(modelId, "1");
    	}
    	if(ProcessTypeEnum.EXAMINE.getIndex() == Integer.parseInt(processType)) {
    		return getVarValueFromRuleList(modelId, "2");
    	}
    	// Any other process type yields null, which getRealDimByVar treats as no values set,
    	// passing text through.
    	return null;
    }
    
    /**
     * 获得变量名称
     * @param modelId
     * @param dimNumber
     * @param varNumber
     * @return
     */
	public static String getVarMemberName(Long modelId, String dimNumber, String varNumber) {
		// Filters by model, variable number and dimension number. An empty string, not null, marks
		// a variable that does not exist.
		DynamicObject object = QueryServiceHelper.queryOne("eb_periodvariable",
				"name",
				new QFilter("model", "=", modelId).and("number", "=", varNumber)
						.and("dimension.number", "=", dimNumber).toArray());
		if (object != null) {
			return object.getString("name");
		}
		return "";
	}
	
	public static DynamicObject getPeriodvariableDynamicObject(Long modelIdLong, String dimensionNumberString, String varNumberString) {
		// Uses the same filter as getVarMemberName but returns the record itself, carrying id,
		// name and number.
		return QueryServiceHelper.queryOne("eb_periodvariable",
			"id,name,number",
			new QFilter("model", "=", modelIdLong)
				.and("number", "=", varNumberString)
				.and("dimension.number", "=", dimensionNumberString)
				.toArray());
	}

    /**
     * 基于规则配置生成变量当前值Map
     * 返回值: key: 维度编码
     *         value: Map<变量编码!变量名称, 变量值集合>
     */
    public static Map<String, Map<String, Set<String>>> getVarValueFromRuleList(Long modelId, String type) {
    	// The aliases dimension, varnumber, varname and variablejson are the names the loop below
    	// reads.
    	String selectFields="entryentity.dimension.number as dimension,entryentity.variablenumber.number as varnumber,entryentity.variablenumber.name as varname,entryentity.variablejson as variablejson";
    	String formID = "eb_rule_varible";
    	QFilter qFilter = new QFilter("model", "=", modelId).and("type", "=", type);
    	Map<String, Map<String, Set<String>>> returnMap = new HashMap(16);
        // try-with-resources closes the DataSet even when a row fails to parse.
        try (DataSet dataset = QueryServiceHelper.queryDataSet("ReportVarUtil", formID, selectFields,
        		qFilter.toArray(), null)) {
        	if(dataset != null) {
				while (dataset.hasNext()) {
					Row dataRow = dataset.next();
		            //规则方案没不用变量值则跳过
		            String json = dataRow.getString("variablejson");
		        	// Rows without a value list contribute nothing, so a variable with no values
		        	// gets no key at all in the result.
		        	if(json == null || json.isEmpty()) {
		        		continue;
		        	}
		        	//变量编码和名称
		        	String varNumberName = dataRow.getString("varnumber") + "!" + dataRow.getString("varname");
		        	// variablejson is read as a list of objects, each supplying a member under
		        	// "number". toString is called on that entry, so every element needs one.
		        	List<Map<String, Object>> valueMap = SerializationUtils.fromJsonString(json, List.class);
		        	for(Map<String, Object> map : valueMap) {
		        		// Several rows for the same dimension and variable merge into one set, and
		        		// duplicate values collapse.
		        		putValue2MapByRule(returnMap, dataRow.getString("dimension"), varNumberName, map.get("number").toString());
		        	}
					}
        	}
        }
        return returnMap;
    }
    
    /**
     * 变量编码与变量值集合Map<编码!名称, 值编码> 中key匹配
     * @param var
     * @param varValueMap
     * @return
     */
    private static String getMatchVarValue(String var, Map<String, String> varValueMap) {
    	// Returns the first key whose number or name equals var, ignoring case. Iteration follows
    	// the map's own order, so when several keys match, the winner depends on that order. Keys
    	// with fewer than two parts are skipped, and "" means no match.
    	for(Map.Entry<String, String> entry : varValueMap.entrySet()) {
    		//变量编码和名称
    		String varNumberName = entry.getKey();
    		String[] varSingleNumberName = varNumberName.split("!");
    		if(varSingleNumberName != null && varSingleNumberName.length >= 2 && (var.equalsIgnoreCase(varSingleNumberName[0]) || var.equalsIgnoreCase(varSingleNumberName[1]))) {
    			return varNumberName;
    		}
    	}
    	return "";
    }
    
    /**
     * 根据规则变量值集合从列表查询变量名称编码Map的key值
     * @param var
     * @param varValueMap
     * @return
     */
    private static String getMatchVarValueByRule(String var, Map<String, Set<String>> varValueMap) {
    	// Matches the same way as getMatchVarValue over set-valued entries. The "" returned on no
    	// match finds no entry in the map, and callers report that as a missing value.
    	for(Map.Entry<String, Set<String>> entry : varValueMap.entrySet()) {
    		//变量编码和名称
    		String varNumberName = entry.getKey();
    		String[] varSingleNumberName = varNumberName.split("!");
    		if(varSingleNumberName != null && varSingleNumberName.length >= 2 && (var.equalsIgnoreCase(varSingleNumberName[0]) || var.equalsIgnoreCase(varSingleNumberName[1]))) {
    			return varNumberName;
    		}
    	}
    	return "";
    }
    
    /**
     * Only msg follows the "error!" marker, so callers cannot tell from the string which dimension
     * or variable failed.
     */
    private static String getErrInfo(String dimension, String var, String msg) {
    	return "error!" + msg;
    }
    
    /**
     * 不报错获得变量的值
     * @param modelid
     * @param number
     * @param varValueMap
     * @param dimension
     * @return
     */
    public static String getVarValueNoError(Long modelid, String number, Map<String, String> varValueMap, String dimension) {
    	String result;
		try {
			// An empty msg is passed because error strings and VarException both become null here.
			// Every throwable is logged first, and anything other than VarException is rethrown.
			result = getVarValue(modelid, number, varValueMap, dimension, "");
			if(varHasError(result)) {
				result = null;
			}
		} catch(Throwable e) {
			log.error(e);
			if (e instanceof VarException) {
				result = null;
			} else {
				throw e;
			}
		}
		return result;
    }
    

    /**
     * 获得变量的值
     * @param modelid
     * @param number
     * @param varValueMap
     * @param dimension
     * @return
     */
    private static String getVarValue(Long modelid, String number, Map<String, String> varValueMap, String dimension, String msg) {
    	//不在页面上设置的变量值,直接报错,请更改错误信息
    	if(varValueMap == null || varValueMap.size() == 0) {
    		return getErrInfo(dimension, number, msg);
    	}
    	String returnStr = null;
    	String num = number;
    	if(number.indexOf("+") > 0) {
    		String[] str = number.split("[+]");
    		num = str[0].trim();
    	}
    	if(number.indexOf("-") > 0) {
    		String[] str =  number.split("-");
    		num = str[0].trim();
    	}
    	
		//mode 年变量时,需要先转化为对应的值,再进行处理
		if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension) && (number.startsWith("@NextY") || number.startsWith("@BaseY") || number.startsWith("@LastY"))) {
			returnStr = getRealNumber(dimension, number, varValueMap, modelid, msg);
		} else {
			String varNumberName = getMatchVarValue(num, varValueMap);
			if(varNumberName == null) {
				//不在页面上设置的变量值,直接报错
				return getErrInfo(dimension, num, msg);
			}
			String[] varSingleNumberName = varNumberName.split("!");
	    	//不在页面上设置的变量值,直接报错,请更改错误信息
			if(varSingleNumberName == null || varSingleNumberName.length < 2) {
				return getErrInfo(dimension, num, msg);
			}
	    	String varValue = varValueMap.get(varNumberName);
	    	if(varValue == null) {
	    		return getErrInfo(dimension, num, msg);
	    	}
	    	// As in transVarNumToRealNumz, only the number half of the key is replaced. Budget
	    	// period text is then shifted, while other dimensions keep their offset text.
	    	String fomulaStr = number.replace(varSingleNumberName[0], varValue);
	        //偏移值
	    	if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension)) {
	    		returnStr =  getOff(modelid, fomulaStr);
	    	} else {
	    		returnStr = fomulaStr;
	    	}
	    	if(returnStr.equalsIgnoreCase("error")) {
	    		return "error!" + String
	                    .format(ResManager.loadKDString("变量%1$s设置的值%2$s偏移为[%3$s]后不在预算期间内，请调整。", "ReportVarUtil_2", "epm-eb-spread", new Object[0]), 
	                    		varSingleNumberName[0], varValue, fomulaStr);
	    	}
		}
    	return returnStr;
    }
    
    /**
     * 根据规则变量值集合获得变量值
     * @param modelid
     * @param number
     * @param varValueMap
     * @param dimension
     * @return
     */
    private static Set<String> getVarValueByRule(Long modelid, String number, Map<String, Set<String>> varValueMap, String dimension, String msg, DynamicObjectCollection qbdownlist) {
    	//不在页面上设置的变量值,直接报错
    	if(varValueMap == null || varValueMap.size() == 0) {
    		// The rule path throws VarException with the caller's msg instead of returning error
    		// strings, so a returned set holds only resolved numbers.
    		throw new VarException(msg);
    	}
    	Set<String> returnStr = null;
    	String num = number;
    	if(number.indexOf("+") > 0) {
    		String[] str = number.split("[+]");
    		num = str[0].trim();
    	}
    	if(number.indexOf("-") > 0) {
    		String[] str =  number.split("-");
    		num = str[0].trim();
    	}
		//mode 年变量时,需要先转化为对应的值,再进行处理
		if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension) && (number.startsWith("@NextY") || number.startsWith("@BaseY") || number.startsWith("@LastY"))) {
			// Here too the whole text, offset included, goes to the year resolver, which produces
			// one number per @BaseY value.
			returnStr = getRealNumberByRule(dimension, number, varValueMap, modelid, msg, qbdownlist);
		} else {
			// A miss yields "" and then a null set, and the emptiness check below reports both.
			String varNumberName = getMatchVarValueByRule(num, varValueMap);
			Set<String> varValue = varValueMap.get(varNumberName);
			//不在页面上设置的变量值,直接报错
			if(CollectionUtils.isEmpty(varValue)) {
				throw new VarException(msg);
			}
			returnStr = new HashSet(varValue.size());
			for(String value : varValue) {
				// Each value yields its own member. Example: values {"M1","M2"} under key
				// "@V!Name" and text "@V-1" give formulas "M1-1" and "M2-1", each shifted by
				// getOff on the budget period. A single out-of-range result aborts the whole call.
				String fomulaStr = number.replace(varNumberName.split("!")[0], value);
				String realNumber = SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension) ? getOff(modelid, fomulaStr) : fomulaStr;
				if(realNumber.equalsIgnoreCase("error")) {
					throw new VarException(String.format(ResManager.loadKDString("变量%1$s设置的值%2$s偏移为[%3$s]后不在预算期间内，请调整。", "ReportVarUtil_2", "epm-eb-spread", new Object[0]),
							num, value, fomulaStr));
				}
				returnStr.add(realNumber);
			}
		}
    	return returnStr;
    }
    
    private static String getRealNumber(String dimension, String number, Map<String, String> varValueMap, Long modelId, String msg) {
    	String varNumberName = getMatchVarValue("@BaseY", varValueMap);
    	String[] varSingleNumberName = varNumberName.split("!");
    	//不在页面上设置的变量值,直接报错,请更改错误信息
		if(varSingleNumberName == null || varSingleNumberName.length < 2) {
			return getErrInfo(dimension, number, msg);
		}
		//基准值
    	String base = varValueMap.get(varNumberName);
    	//预算期间的基准值 设置变量的 为空 直接报错
		if (StringUtils.isEmpty(base)) {
			return getErrInfo(dimension, number, msg);
		}
    	String realNumber = null;
		IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);
		// For @BaseY, text after the first "." is kept as a suffix, so "@BaseY.x" gives base +
		// ".x". Text with more than one "." is rejected.
		if (number.startsWith("@BaseY")) {
			String[] split = number.split("\\.");
			if (split == null || split.length == 0 || split.length == 1) {
				realNumber = base;
			} else if (split.length == 2) {
				String suffix = split[1];
				realNumber = base + "." + suffix;
			} else {
				throw new VarException(ResManager.loadResFormat("维度：%1下变量：%2不存在", "ReportVarUtil_5", "epm-eb-spread", dimension, number));
			}
		} else if (number.startsWith("@NextY")
				|| number.startsWith("@LastY")) {
			// The part before the first "." is the variable number whose stored offset is read.
			// split yields no parts only when the text consists solely of dots.
			String[] split = number.split("\\.");
			// 根据基准值 和 偏移量 获取对应的年  +  后面的.xx
			String splitNumber = "";
			if (split.length == 0) {
				splitNumber = number;
			} else {
				splitNumber = split[0];
			}
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "offset", new QFilter("model",
					"=", modelId).and("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber())
							.and("number", "=", splitNumber).toArray());
			if (dynamicObject == null) {
				throw new VarException(ResManager.loadResFormat("维度：%1,变量：%2不存在,请检查变量", "ReportVarUtil_6", "epm-eb-spread",
						dimension, number));
			}
			int offset = dynamicObject.getInt("offset");
			// The model cache shifts the base member by the stored offset. A null result is
			// reported as falling outside the budget period.
			Member memberOffset = modelcache.getMemberOffset(dimension, base, offset);
			if (memberOffset == null) {
				// 偏移后的数据 不在预算期间内 不允许查询 直接报错
				throw new VarException(String.format(
						ResManager.loadKDString("变量%1$s基于基准值%2$s偏移为[%3$s]后不在预算期间内，请调整。", "ReportVarUtil_7",
								"epm-eb-spread", new Object[0]),
						number, base, offset));
			}
			// Only split[1] is kept as the suffix, and any further "."-separated parts are
			// dropped.
			if (split.length >= 2) {
				realNumber = memberOffset.getNumber() + "." + split[1];
			} else {
				realNumber = memberOffset.getNumber();
			}
		} else {
			throw new VarException(
					ResManager.loadResFormat("维度：%1下变量：%2不存在", "ReportVarUtil_5", "epm-eb-spread", dimension, number));
		}
		return realNumber;
    }
    
    /**
     * 根据规则变量值集合获得实际值
     * @param dimension
     * @param number
     * @param varValueMap
     * @param modelId
     * @return
     */
    private static Set<String> getRealNumberByRule(String dimension, String number, Map<String, Set<String>> varValueMap, Long modelId, String msg, DynamicObjectCollection varList) {
    	// Works like getRealNumber but resolves each @BaseY value separately. The offset comes
    	// from the caller's varList records rather than from a query.
    	String varNumberName = getMatchVarValueByRule("@BaseY", varValueMap);
    	String[] varSingleNumberName = varNumberName.split("!");
    	//不在页面上设置的变量值,直接报错,请更改错误信息
    	if(varSingleNumberName == null || varSingleNumberName.length < 2) {
    		throw new VarException(msg);
    	}
    	Set<String> baseNum = varValueMap.get(varNumberName);
    	//预算期间的基准值 设置变量的 为空 直接报错
    	if(CollectionUtils.isEmpty(baseNum)) {
    		throw new VarException(msg);
    	}
    	Set<String> realNumers = new HashSet(baseNum.size());
    	for(String base : baseNum) {
    		String realNumber = null;
        	IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);
        	if(number.startsWith("@BaseY")) {
        		String[] split = number.split("\\.");
        		if (split == null || split.length == 0 || split.length == 1) {
        			realNumber = base;
        		} else if (split.length == 2) {
        			String suffix = split[1];
        			realNumber = base + "." + suffix;
        		} else {
        			throw new VarException(ResManager.loadResFormat("维度：%1下变量：%2不存在", "ReportVarUtil_5",
        					"epm-eb-spread", dimension, number));
        		}
        	} else if(number.startsWith("@NextY") || number.startsWith("@LastY")) {
        		String[] split = number.split("\\.");
        		// 根据基准值 和 偏移量 获取对应的年
        		String splitNumber = "";
        		if (split == null || split.length == 0) {
        			splitNumber = number;
        		} else{
        			splitNumber = split[0];
        		}
        		String finalSplitNumber = splitNumber;
        		// varList is only read on this branch. The first record whose number equals the
        		// variable number exactly supplies the offset, and no match throws VarException.
        		List<DynamicObject> dynList = varList.stream().filter(v -> v.getString("number")
        		.equals(finalSplitNumber)).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(dynList)) {
                    throw new VarException(
                                    ResManager.loadResFormat("维度：%1,变量：%2不存在,请检查变量",
                                    "ReportVarUtil_6", "epm-eb-spread", dimension, number));
                }
                DynamicObject dynamicObject = dynList.get(0);
        		int offset = dynamicObject.getInt("offset");
        		Member memberOffset = modelcache.getMemberOffset(dimension, base, offset);
        		// This failure raises KDBizException instead of VarException, so callers that
        		// catch only VarException do not absorb it.
        		if (memberOffset == null) {
        			// 偏移后的数据 不在预算期间内 不允许查询 直接报错
        			throw new KDBizException(
        					String.format(ResManager.loadKDString("变量%1$s基于基准值%2$s偏移为[%3$s]后不在预算期间内，请调整。",
        							"ReportVarUtil_7", "epm-eb-spread", new Object[0]),
        							number, base, offset));
        		}
        		if(split != null && split.length >= 2) {
        			realNumber = memberOffset.getNumber() + "." + split[1];
        		} else {
        			realNumber = memberOffset.getNumber();
        		}
        	} else {
        		throw new VarException(ResManager.loadResFormat("维度：%1下变量：%2不存在", "ReportVarUtil_5", "epm-eb-spread", dimension, number));
        	}
        	realNumers.add(realNumber);
    	}
    	return realNumers;
    }
    
    /**
     * Splits "member+n" or "member-n" at the first sign after index 0 and asks
     * TemplateVarCommonUtil.getOff for the member shifted by n, negated for "-". For example,
     * "M-3" becomes getOff("M", -3, modelid). Text with no sign is returned as is, and n must
     * parse as an int or NumberFormatException is thrown.
     */
    private static String getOff(Long modelid, String number) {
    	String returnstr = number;
    	if(number.indexOf("+") > 0) {
    		String[] str = number.split("[+]");
    		returnstr = TemplateVarCommonUtil.getOff(str[0].trim(), Integer.parseInt(str[1].trim()), modelid);
    	}
    	if(number.indexOf("-") > 0) {
    		String[] str = number.split("-");
    		returnstr = TemplateVarCommonUtil.getOff(str[0].trim(), Integer.parseInt("-" + str[1].trim()), modelid);
    	}
    	return returnstr;
    }
    
    /**
     * 变量-值对应关系返回Map
     * @param returnMap
     * @param dimension
     * @param varNumber
     * @param valueNumber
     */
    public static void putValue2MapByRule(Map<String, Map<String, Set<String>>> returnMap, String dimension, String varNumber, String valueNumber) {
    	// A null target map is ignored. Otherwise the dimension's inner map and the variable's
    	// value set are created on first use, and repeated values collapse in the set.
    	if(returnMap == null) {
    		return;
    	}
    	Map<String, Set<String>> varValue = returnMap.get(dimension);
    	if(varValue == null) {
    		varValue = new HashMap(16);
    		Set<String> var = new HashSet(16);
    		var.add(valueNumber);
    		varValue.put(varNumber, var);
    		returnMap.put(dimension, varValue);
    	} else {
    		Set<String> var = varValue.get(varNumber);
    		if(var == null) {
    			var = new HashSet(16);
    		}
    		var.add(valueNumber);
    		varValue.put(varNumber, var);
    	}
    }

    private static boolean varHasError(String varValue) {
        // Any "!" counts as an error, matching the "error!" prefix that getErrInfo and the offset
        // checks produce.
        return varValue != null && varValue.contains("!");
    }
}
