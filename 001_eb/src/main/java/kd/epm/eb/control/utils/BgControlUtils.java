/*
 * Static helpers for budget control. They build the "modelId!dimension_member!" strings that
 * identify budget, occupation and control-record data. They create and extend the control record
 * table for each business model, together with its indexes. They load control-dimension settings
 * onto BizModel objects, group occupation records by bill, member key and period, and render
 * control results as user-facing messages from a stored template. The key builders share one
 * format, so a map filled through one builder matches lookups from another only when the same
 * dimensions, in the same order and with the same ignore flags, are used. Message rendering flows
 * from getControlMessage through replaceControlMessageByControlParam to the number and name
 * replacement helpers.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IResultCause;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.impl.model.ControlOccValue;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * 预算控制辅助类
 */
public class BgControlUtils {

    private static final Log log = LogFactory.getLog(BgControlUtils.class);

    /**
     * Builds the EB user-defined column name. It removes the first "dim" from the dimension's
     * mapped field and prefixes "userdefined", so a mapping of "dim3" gives "userdefined3". A null
     * dimension or an empty mapping gives null.
     */
    public static String getEBUserDefined(Dimension dimension){
        if (dimension!=null&& StringUtils.isNotEmpty(dimension.getFieldMapped())){
            return "userdefined" + dimension.getFieldMapped().replaceFirst("dim", "");
        }else {
            return null;
        }
    }

    /**
     * Applies the same mapping as the overload above to the cache-side Dimension type, so a
     * mapping of "dim5" gives "userdefined5".
     */
    public static String getEBUserDefined(kd.epm.eb.common.cache.impl.Dimension dimension){
        if (dimension!=null&& StringUtils.isNotEmpty(dimension.getFieldMapped())){
            return "userdefined" + dimension.getFieldMapped().replaceFirst("dim", "");
        }else {
            return null;
        }
    }
    /**
     * Picks the user-defined column for a dimension. EB models derive it from the field mapping.
     * Other models look the dimension number up in the control scheme's user-defined map, which
     * yields null when the number is not mapped. A null model or scheme returns null before any
     * lookup.
     */
    public static String getUserDefined(BizModel model, BgControlScheme controlScheme, Dimension dimension){
        if(model==null|| controlScheme==null){return null;}
        String userDefined = null;
        if(model.isEBByModel()){
            userDefined = getEBUserDefined(dimension);
        }else {
            userDefined = controlScheme.getUserDefendDimNumMap().get(dimension.getNumber());
        }   return userDefined;
    }
    /**
     * Makes the same choice as the overload above, for the cache Dimension type. This overload
     * expects a non-null model and, for non-EB models, a non-null scheme, because it dereferences
     * both without a guard.
     */
    public static String getUserDefined(BizModel model, BgControlScheme controlScheme, kd.epm.eb.common.cache.impl.Dimension dimension){
        String userDefined = null;
        if(model.isEBByModel()){
             userDefined = getEBUserDefined(dimension);
        }else {
            userDefined = controlScheme.getUserDefendDimNumMap().get(dimension.getNumber());
        }   return userDefined;
    }

	/**
     * 计算每个表存在的member key
     * @param param
     * @param hasBudget
     * @param ignChangeType
     * @param ignPeriod
     * @param dimensions
     * @return
     */
    public static String getMemberKey(IBudgetBalance param, boolean hasBudget, boolean ignChangeType,
            boolean ignPeriod, Collection<Dimension> dimensions){
        // Builds the key as the model id followed by one "dimension_member!" segment per
        // dimension, in the iteration order of dimensions. With model 100 and members E01 and A1
        // on Entity and Account, the key is "100!Entity_E01!Account_A1!". A dimension with no
        // member still writes its segment with an empty member part, so key length stays tied to
        // the dimension list.
        if (param == null || dimensions == null || dimensions.isEmpty()){
            return null;
        }

        StringBuilder dataKey = new StringBuilder();
        dataKey.append(param.getBizModel().getId()).append("!");
        Member member = null;
        String memberNumber = null;
        for (Dimension dimension : dimensions){
            // When the ignore flags are set, ChangeType and Period are dropped entirely rather
            // than written empty. This lets a key ignoring period match data stored at any month
            // of the same year.
            if (ignChangeType && SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber()) ||
                    ignPeriod && SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())){
                continue;
            }
            member = param.getMember(hasBudget, dimension.getNumber());
            if(member != null){
                memberNumber = member.getNumber();
                // With ignPeriod, the budget period member is reduced by BgPeriodUtils.getYear so
                // that every period in a year shares one key.
                if(ignPeriod && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())){
                    memberNumber = BgPeriodUtils.getYear(memberNumber);
                }
            }else{
                memberNumber = "";
            }
            dataKey.append(dimension.getNumber()).append("_").append(memberNumber).append("!");
        }

        return dataKey.toString();
    }

    /**
     * 计算父级memberkey 对应上面的getMemberKey方法
     * hasMembers 的map结构为 key{模型id] value{维度_成员编码}
     * @param param
     * @param hasBudget
     * @param ignChangeType
     * @param ignPeriod
     * @param dimensions
     * @param hasMembers 模型中存在的所有维度_成员编码
     * @return
     */
    public static Set<String> getParentMemberKey(IControlAmount param, boolean hasBudget, boolean ignChangeType,
            boolean ignPeriod, Collection<Dimension> dimensions,Map<Long, Set<String>> hasMembers) {
        // Returns an empty set rather than null on bad input, so callers can iterate the result
        // directly. The dimensions are copied into a List only when needed, because the recursion
        // walks them by index.
        Set<String> parentMemberKeys = new HashSet<String>();
        if (param == null || dimensions == null || dimensions.isEmpty()) {
            return parentMemberKeys;
        }
        List<Dimension> _dimensions = null;
        if(dimensions instanceof List) {
            _dimensions = (List)dimensions;
        }
        else {
            _dimensions = new ArrayList<Dimension>(dimensions);
        }
        // Holds one slot per dimension position for the "dimension_member" part currently chosen.
        // Slots for ignored ChangeType or Period dimensions are never written, stay null and are
        // skipped when the key is joined.
        String[] members = new String[dimensions.size()];    //维度编码_成员编码
        calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, _dimensions, 0,hasMembers);
        return parentMemberKeys;
    }
    
    /**
     * Walks the dimensions depth first. At each position it chooses one or more member numbers,
     * writes them into that position's slot and recurses to the next position. At the end it joins
     * the filled slots into a key in the getMemberKey format. The number of keys is the product of
     * the choices per dimension. The members array is shared by all branches, which works because
     * each level overwrites only its own slot before each recursive call.
     */
    private static void calcParentMemberKey(Set<String> parentMemberKeys, String[] members, IControlAmount param, boolean hasBudget, boolean ignChangeType, boolean ignPeriod, List<Dimension> dimensions, int dimIndex,Map<Long, Set<String>> hasMembers){
        // Base case: every dimension has a slot value (or is skipped), so one complete key is
        // emitted. Duplicate keys collapse in the set.
        if(dimIndex >= dimensions.size()) {
            StringBuilder dataKey = new StringBuilder();
            dataKey.append(param.getBizModel().getId()).append("!");
            for(String member : members){
            	if(member != null){
            		dataKey.append(member).append("!"); 
            	}
            } 
            parentMemberKeys.add(dataKey.toString());
            return;
        }

        Dimension dimension = dimensions.get(dimIndex);
        if (ignChangeType && SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())){
        	calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
        } 
        else if (ignPeriod && SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())){
        	calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
        } 
        else {
	        // A missing member yields a single branch with an empty member part, matching what
	        // getMemberKey writes for the same case.
	        Member member = param.getMember(hasBudget, dimension.getNumber());
	        if(member == null) {
	        	members[dimIndex] = dimension.getNumber() + "_" + "";
	        	calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
	        } 
	        else if(ignPeriod && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())){
	        	members[dimIndex] = dimension.getNumber() + "_" + BgPeriodUtils.getYear(member.getNumber());
	        	calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
	        } 
	        else if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())){
	        	members[dimIndex] = dimension.getNumber() + "_" + member.getNumber();
	        	calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
	        } 
	        else {
	        	// The default candidates cover the member alone. With no long number, the array is
	        	// {dimension number, member number} and the loop starts at index 1, so only the
	        	// member's own number is used.
	        	String[] lns = new String[] {dimension.getNumber(), member.getNumber()};
	        	int start = 1;
	        	if(StringUtils.isEmpty(member.getLongNumber())) {
	        	}
	        	else {
	        		// With a long number, the candidates are its "!"-separated segments, meaning
	        		// the member and its ancestors. The first segment is skipped unless
	        		// hasUserDefinedDimension reports true for this dimension, in which case start
	        		// is 0 and the first segment is also tried.
	        		lns = member.getLongNumber().split("!");
	        		if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
	        			start = 0;
	        		}
	        	}
	        	// Filters candidates against the members known for the model. A null hasMembers
	        	// keeps every candidate. A model id absent from hasMembers keeps none, so that
	        	// branch emits no key at all. For example, with long number "X!A!A1" and a known
	        	// set containing only "Entity_A1", start 1 tries "Entity_A" (rejected) and
	        	// "Entity_A1" (kept).
	        	for (int l = start; l < lns.length; l++) {
	        		if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) ||
	        				hasMembers == null || 
	        				(hasMembers.get(param.getBizModel().getId()) != null && hasMembers.get(param.getBizModel().getId()).contains(dimension.getNumber() + "_" + lns[l]))) {
	        			members[dimIndex] = dimension.getNumber() + "_" + lns[l];
	        			calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
	        		}
				}
			}
        }
    }

    /**
     * 获取控制记录的MemberKey
     * @param param
     * @param hasBudget
     * @param dimensions
     * @return
     */
    public static String getCtrlKey(IBudgetBalance param, boolean hasBudget, Collection<Dimension> dimensions,
    		boolean isOccupation){
        // Builds the control record key. The model id comes first and then every dimension's
        // segment. The Period and BudgetPeriod members are replaced by the period derived from the
        // control setting and the business date, so records fall into the setting's control period
        // instead of the document's own period.
        if (param == null || dimensions == null || dimensions.isEmpty()){
            return null;
        }
        
        
        StringBuilder dataKey = new StringBuilder();
        dataKey.append(param.getBizModel().getId()).append("!");
        for (Dimension dimension : dimensions){
        	// The member is read from the budget or the actual side depending on hasBudget.
        	Member member = param.getMember(hasBudget, dimension.getNumber());

            // Unlike the other key builders, a dimension without a member is treated as an error
            // rather than written with an empty member part.
            if (member != null){
                String memberNumber = member.getNumber();
                //期间和预算期间维度，更换为控制设置的期间
                if(SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())){
                	memberNumber = getCtrlSetPeriodNumber(param.getSetting(), param.getBizTime(),isOccupation);
                }
                else if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())){
                	// Budget period becomes the member's year, then "_", then the setting period,
                	// so two records in the same control period of different years still produce
                	// different keys.
                	memberNumber = BgPeriodUtils.getYear(memberNumber)+"_"+getCtrlSetPeriodNumber(param.getSetting(), param.getBizTime(),isOccupation);
                }
                dataKey.append(dimension.getNumber()).append("_").append(memberNumber).append("!");
            } else {
                throw new KDBizException("control getMemberKey error, member is null.");
            }
        }

        return dataKey.toString();
    }
    
    //根据控制设置类型和业务日期获取控制记录的期间编码
    //累计类型下，占用与实际占用&执行取的期间不同
    private static String getCtrlSetPeriodNumber(BgControlSetting setting, Date date,boolean isOccupation){
    	// Computes the period code for a control setting from a business date. A null setting or
    	// date gives null. The default is "M" plus the helper's month value, so MONTH and any type
    	// not listed below keep that default. QUARTER gives "Q" plus the quarter value, HALFYEAR
    	// gives "HF" plus the half-year value, and YEAR gives "FY" plus the year value.
    	if(setting == null || date == null) {
    		return null;
    	}
    	
    	CalendarHelper helper = new CalendarHelper();
    	helper.setTime(date); 
        String ctrlPeriodNumber = "M"+helper.getCurrentlyMonth() ;
    	if(BgControlSettingTypeEnum.MONTH == setting.getSettingType()){
    		//总是M预算
        }
        else if(BgControlSettingTypeEnum.MONTH_ADDUP == setting.getSettingType()){
        	// For the cumulative month and quarter types, the occupation side uses the current
        	// month or quarter after the prefix. The other side uses the year value after the same
        	// prefix, so both results come from the same date.
        	if(isOccupation) {
                 ctrlPeriodNumber = "M"+ helper.getCurrentlyMonth() ;
    		}else {
    			ctrlPeriodNumber = "M"+ helper.getCurrentlyYear();
    		}
        }
        else if(BgControlSettingTypeEnum.QUARTER == setting.getSettingType()){
        	//总是Q预算
        	 ctrlPeriodNumber = "Q"+ helper.getCurrentlyQuarter() ;
        }
        else if(BgControlSettingTypeEnum.QUARTER_ADDUP == setting.getSettingType()){
        	if(isOccupation) {
                ctrlPeriodNumber = "Q"+ helper.getCurrentlyQuarter() ;
    		}else {
    			ctrlPeriodNumber = "Q"+ helper.getCurrentlyYear() ;
    		} 
        }
        else if (BgControlSettingTypeEnum.HALFYEAR == setting.getSettingType()) {
        	//半年预算，总是半年预算
        	ctrlPeriodNumber = "HF"+ helper.getCurrentlyHalfYear();
        } 
        else if (BgControlSettingTypeEnum.YEAR == setting.getSettingType()) {
        	//年预算，总是年预算
            ctrlPeriodNumber = "FY"+helper.getCurrentlyYear();
        }
        
        return ctrlPeriodNumber;
    }

    /**
     * 根据memberkey获取memberstring
     * @param param
     * @param hasBudget
     * @param dimensions
     * @return
     */
    public static String getMemberString(IBudgetBalance param, boolean hasBudget, Collection<Dimension> dimensions){
        // Builds a readable label from dimension names and member names, rather than numbers. A
        // dimension without a member gets an empty name part. The trailing "!" is removed, so
        // Entity/Head Office and Account/Travel give "Entity_Head Office!Account_Travel".
        if (param == null || dimensions == null || dimensions.isEmpty()){
            return null;
        }

        StringBuilder dataKey = new StringBuilder();
        Member member = null;
        String memberName = null;
        for (Dimension dimension : dimensions){
            member = param.getMember(hasBudget, dimension.getNumber());
            if(member != null){
                memberName = member.getName();
            }else{
                memberName = "";
            }
            dataKey.append(dimension.getName()).append("_").append(memberName).append("!");
        }
        if(dataKey.length() > 0){
            dataKey.setLength(dataKey.length() - "!".length());
        }

        return dataKey.toString();
    }

    /**
     * 根据memberkey生成member map
     * @param param
     * @param hasBudget
     * @param dimensions
     * @return
     */
    public static Map<String, Member> getMemberMap(IBudgetBalance param, boolean hasBudget, Collection<Dimension> dimensions){
        if (param == null || dimensions == null || dimensions.isEmpty()){
            return null;
        }

        // Maps dimension number to member. Dimensions without a member are left out rather than
        // mapped to null, so callers test with containsKey or a null get.
        Map<String, Member> map = new HashMap<>();
        Member member = null;
        for (Dimension dimension : dimensions){
            member = param.getMember(hasBudget, dimension.getNumber());
            if(member != null){
                map.put(dimension.getNumber(), member);
            }
        }

        return map;
    }

    /**
     * 计算占用数据的key
     * @param param
     * @param hasBudget
     * @return
     */
    public static String getMemberKey(IBudgetBalance param, boolean hasBudget, Collection<Dimension> dimensions,Set<String> ignDimNumbers,
                                      BgControlSetting setting, IControlParam controlParam, Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims, Map<Long, Boolean> hasUserDefinedDimensionMap){
        // Builds the occupation key. The model id comes first. Each dimension not listed in
        // ignDimNumbers contributes "number_member!", where the member part follows the control
        // setting rules below. Ignored dimensions are dropped entirely, so the key shape depends
        // on ignDimNumbers as well as on the dimension order.
        if (param == null || dimensions == null || dimensions.isEmpty()){
            return null;
        }

        StringBuilder dataKey = new StringBuilder();
        dataKey.append(param.getBizModel().getId()).append("!");
        String memberNumber = null;
        String tmpNumber = null;
        Member member = null;
        for (Dimension dimension : dimensions){
            memberNumber = null;
            if(ignDimNumbers != null && ignDimNumbers.contains(dimension.getNumber())){
                continue;
            }
            // hasUserDefinedDimensionMap must hold an entry for every dimension id that reaches
            // this line, because the Boolean is unboxed directly.
            if (hasUserDefinedDimensionMap.get(dimension.getId())){//有自定义维度
                // User-defined dimensions start from the budget-side member, whatever hasBudget
                // is, and the setting may then override that member.
                member = param.getMember(true, dimension.getNumber());
                if(member != null){
                    memberNumber = member.getNumber();
                }
                if(setting != null) {
                    // A member number resolved by the setting replaces the document's member,
                    // which lets one setting map many members onto one control member.
                    tmpNumber = setting.getMemberNumber(param.getBizModel(), param.getControlScheme(), dimension, controlParam, oboMemberNumberMap);
                    if(tmpNumber != null) {
                        memberNumber = tmpNumber;
                    }
                    else if(IDUtils.isNotEmptyLong(setting.getGroupId())) {
                    	//判断是否存在在占用记录过滤条件中占用记录汇总维度的自定义维度，存在则跳过不处理；否则取维度编码
                    	if(CollectionUtils.isNotEmpty(oboDims) && oboDims.contains(dimension.getId())) {
                    		continue;
                    	}
                    	memberNumber = dimension.getNumber();
                    }
                }
            }else if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){//科目
                // The account comes from the setting when there is one, so occupations under
                // different document accounts collect onto the setting's control account.
                if(setting != null){
                    memberNumber = setting.getAccountNumber();
                }else{
                    memberNumber = param.getAccount(true).getNumber();
                }
            }else if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())){
                // Entity is always read from the budget side. Data type, version and the remaining
                // dimensions follow hasBudget, and they require a member to exist for the
                // dimension.
                memberNumber = param.getMember(true, dimension.getNumber()).getNumber();
            }else if(SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())){    //数据类型
                // has 预算--true   real 实际--false
            	memberNumber = param.getMember(hasBudget, dimension.getNumber()).getNumber();
            }else if(SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())){    //版本
            	memberNumber = param.getMember(hasBudget, dimension.getNumber()).getNumber();
            }else {
                memberNumber = param.getMember(hasBudget, dimension.getNumber()).getNumber();
            }
            dataKey.append(dimension.getNumber()).append("_").append(memberNumber).append("!");
        }

        return dataKey.toString();
    }

    public static String getMemberKey(BgControlRecord record, boolean ignChangeType, boolean ignPeriod,
                                      Collection<Dimension> dimensions){
        // Builds the same key shape as the IBudgetBalance overload, from a stored control record.
        // A record with model id 0 gives null. The record must return a member for every dimension
        // that is not skipped, since its number is read without a null check.
        if (record == null || record.getModelId() == 0 || dimensions == null || dimensions.isEmpty()){
            return null;
        }

        StringBuilder dataKey = new StringBuilder();
        dataKey.append(record.getModelId()).append("!");
        String memberNumber = null;
        for (Dimension dimension : dimensions){
            if (ignChangeType && SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber()) ||
                    ignPeriod && SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())){
                 continue;
            }
            memberNumber = record.getMember(dimension).getNumber();
            if(ignPeriod && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())){
                memberNumber = BgPeriodUtils.getYear(memberNumber);
            }
            dataKey.append(dimension.getNumber()).append("_").append(memberNumber).append("!");
        }

        return dataKey.toString();
    }

	/**
	 * Names the control record table after the business model id alone, so business model 42 gives
	 * "t_eb_cr42".
	 */
	public static String getBgControlRecordTable(Long cubeId, Long businessModelId){
		return "t_eb_cr" + businessModelId;
    }
    
    /**
     * 已废弃
     * @param cubeId
     * @param businessModelId
     * @return
     */
    @Deprecated
    public static String getBgControlRecordIndex(Long cubeId, Long businessModelId){
		// Still used by checkBgControlRecord as the name of the fbizid index.
		return "ix_eb_cr"+businessModelId;
    }

    /**
     * Names the index on frefbizid that checkBgControlRecordIndex creates, for example
     * "ix_eb_crr42".
     */
    public static String getBgControlRecordRefIndex(Long cubeId, Long businessModelId){
        return "ix_eb_crr" + businessModelId;
    }

    /**
     * 已废弃
     * @param cubeId
     * @param businessModelId
     * @return
     */
    @Deprecated
    public static String getBgControlRecordEntityIndex(Long cubeId, Long businessModelId) {
        // Still used by checkBgControlRecord as the name of the (fentitynumber, fbiznumber) index.
        return "ix_eb_cre" + businessModelId;
    }

    /**
     * 已废弃
     * @param cubeId
     * @param businessModelId
     * @return
     */
    @Deprecated
    public static String getBgControlRecordOrgAccIndex(Long cubeId, Long businessModelId) {
        // Still used by checkBgControlRecord as the name of the (fcreatetime, forgunitid,
        // faccountid, fbgperiodid) index.
        return "ix_eb_croa" + businessModelId;
    }

    /**
     * Index name builders that take only the business model id. Business model 42 gives
     * "ix_eb_cn42", "ix_eb_cne42" and "ix_eb_cnoa42" respectively.
     */
    public static String getBgControlRecordIndexNew(Long businessModelId){
        return "ix_eb_cn" + businessModelId;
    }

    public static String getBgControlRecordEntityIndexNew(Long businessModelId){
        return "ix_eb_cne" + businessModelId;
    }
    
    public static String getBgControlRecordOrgAccIndexNew(Long businessModelId){
        return "ix_eb_cnoa" + businessModelId;
    }

    /**
     * 模型下是否存在控制记录数据
     * {@link #hasBgControlRecord(Long, Long) }
     * @param modelId
     * @return
     */
    public static boolean hasEbBgControlRecord(Long modelId) {
        // Returns false without querying when the model id is null. Otherwise
        // SqlBatchUtils.hasEbData reports whether t_eb_bgcontrolrecord holds rows for that model.
        if(modelId == null) {
            return false;
        }

        return SqlBatchUtils.hasEbData("t_eb_bgcontrolrecord", modelId);
    }

    public static boolean hasBgControlRecord(Long cubeId, Long bussnessModelId) {
        // A missing or zero cube id answers true without touching the database.
        if(cubeId == null || cubeId == 0) {
            return true;
        } else {
            //没模型id，默认有数据
            String controlTable = getBgControlRecordTable(cubeId, bussnessModelId);
            // Otherwise the answer is whether the business model's control record table holds any
            // row.
            return SqlBatchUtils.hasData(controlTable);
        }
    }

    /**
     * Adds the frefbizid index to the business model's control table when DB.exitsIndex reports it
     * absent, so repeated calls leave an existing index alone. Missing or zero ids, or a null
     * dimension setting, return without any work.
     */
    public static void checkBgControlRecordIndex(Long cubeId, Long bussnessModleId, DynamicObject bgConDimSet){
        if(cubeId == null || cubeId == 0 || bussnessModleId == null || bussnessModleId == 0 || bgConDimSet == null){
            return;
        }
        String controlTable = getBgControlRecordTable(cubeId, bussnessModleId);
        String index = getBgControlRecordRefIndex(cubeId, bussnessModleId);

        if (!DB.exitsIndex(BgBaseConstant.epm, controlTable, index)){
            StringBuilder sql = new StringBuilder();
            sql.append("create index ").append(index).append(" ON ").append(controlTable).append(" (frefbizid)");
            DB.execute(BgBaseConstant.epm, sql.toString());
        }
    }

    /**
     * Prepares the business model's control record table for the current control dimension
     * setting. If the table exists and holds rows, it adds missing columns in place and returns,
     * leaving the data untouched. If the table exists but is empty, it is dropped. In the drop
     * case and the no-table case, the table is created from scratch from the setting's entries,
     * together with its indexes.
     */
    public static void checkBgControlRecord(Long cubeId, Long bussnessModleId, DynamicObject bgConDimSet, List<kd.epm.eb.common.cache.impl.Dimension> userDefinedDimensions){
        if(cubeId == null || cubeId == 0 || bussnessModleId == null || bussnessModleId == 0 || bgConDimSet == null){
            return;
        }

        //判断表是否存在，并且有没有数据
        String controlTable = getBgControlRecordTable(cubeId, bussnessModleId);
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(cubeId);
        if (SqlBatchUtils.hasTable(controlTable)) {
            if(SqlBatchUtils.hasData(controlTable)){
                //原来有数据需要更新字段为自定义维度成员的id
                if(userDefinedDimensions.size()>0){
                    StringBuilder alterSql = new StringBuilder();
                    for (kd.epm.eb.common.cache.impl.Dimension userDefinedDimension : userDefinedDimensions) {
                        alterSql.append("alter table ").append(controlTable).append(" add (").
                                append(getUserDefinedIdField(userDefinedDimension))
                                .append(" bigint not null default 0);");
                    }
                    DB.execute(BgBaseConstant.epm, alterSql.toString());

                    // Existing rows get the id of each dimension's "none" member in the new
                    // column, so old records have a valid member instead of 0.
                    StringBuilder updateSql = new StringBuilder();
                    updateSql.append("update ").append(controlTable).append(" set ");
                    for (kd.epm.eb.common.cache.impl.Dimension userDefinedDimension : userDefinedDimensions) {
                        String noneNumber = userDefinedDimension.getNoneNumber();
                        kd.epm.eb.common.cache.impl.Member member = cacheHelper.getMember(userDefinedDimension.getNumber(), noneNumber);
                        updateSql.append(getUserDefinedIdField(userDefinedDimension)).append(" = ").append(member.getId()).append(",");
                    }
                    // Removes the trailing comma left by the loop before the statement is closed.
                    updateSql.setLength(updateSql.length() - 1);
                    updateSql.append(";");
                    DB.execute(BgBaseConstant.epm, updateSql.toString());
                }

                //有内部对象维度时补加内部对象维度字段
                boolean hasIcId = false;
                // Scans the setting entries for the InternalCompany dimension, which needs its own
                // column in the record table.
                DynamicObjectCollection entries = bgConDimSet.getDynamicObjectCollection("entryentity");
                if(entries != null && !entries.isEmpty()) {
                    String dimensionNumber = null; 
                    for (DynamicObject entry : entries) {
                        dimensionNumber = entry.getString("dimensionnumber");
                        //内部对象维度
                        if(SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)){
                            hasIcId = true;
                            break;
                        }
                    }
                }
                // The internal company column is added only when missing. Its default is the id of
                // that dimension's "none" member, so existing rows are filled with that member.
                if(hasIcId) {
                	String icField = BgControlRecordUtils.getBgMdRecordFields().get(SysDimensionEnum.InternalCompany.getNumber());
                	if(!SqlBatchUtils.hasColumn(controlTable, icField)) {
                		Long defId = cacheHelper.getDimension(SysDimensionEnum.InternalCompany.getNumber()).getMember(
                				cacheHelper.getDimension(SysDimensionEnum.InternalCompany.getNumber()).getNoneNumber()).getId();
                		DB.execute(BgBaseConstant.epm, 
                				"alter table "+controlTable+" add "+icField+" bigint not null default "+defId);
                	}
                }

            	// Each extra column in BgControlConstant.addCRCols is a (name, type, default)
            	// tuple and is added only when absent.
            	for(Tuple<String, String, String> col : BgControlConstant.addCRCols) {
            		if(!SqlBatchUtils.hasColumn(controlTable, col.p1)) {
            			String sql = "alter table "+controlTable+" add "+"("+col.p1+" "+col.p2+" default "+col.p3+" not null)";
        				// Each ALTER runs in its own requiresNew transaction. A failure marks only
        				// that transaction for rollback and is not rethrown, so one failing column
        				// does not stop the rest of the loop.
        				try(TXHandle tx = TX.requiresNew("checkExist" + controlTable+col.p1)){
        					try {
        						DB.execute(BgBaseConstant.epm, sql);
        					}
        					catch(Exception e) {
        						tx.markRollback();
        					}
        				}
                	}
            	}
                // Ends here so that a table holding data is never dropped or recreated.
                return; //如果表存在并且有数据时，直接返回
            }else{
                // An empty table is dropped so that the create below rebuilds it with the columns
                // of the current dimension setting.
                DB.execute(BgBaseConstant.epm, "drop table " + controlTable);
            }
        }
        //根据控制维度配置建表
        StringBuilder sql = new StringBuilder();
        
        // The shared bill-to-table index table t_eb_bgcontrolindex is created once, with its
        // lookup index, the first time any control table is built.
        if(!SqlBatchUtils.hasTable("t_eb_bgcontrolindex")) {
	        sql.append("create table ").append("t_eb_bgcontrolindex")
	        	.append(" (fid bigint default 0 not null,fentityNumber nvarchar(80) not null default ' ', fbizid nvarchar(80) not null default ' ', ftable nvarchar(80) not null default ' ',")
	        	.append("constraint pk_").append("t_eb_bgcontrolindex").append(" primary key (fid))");
	        DB.execute(BgBaseConstant.epm, sql.toString());
	        
	        sql.setLength(0);
	        sql.append("create index ").append("ix_eb_bgcontrolindex").append(" ON ").append("t_eb_bgcontrolindex").append(" (fentitynumber, fbizid, ftable)");
	        DB.execute(BgBaseConstant.epm, sql.toString());
        }
        
        sql.setLength(0);
        // These fixed columns hold the bill identity, operation and the ids of the system
        // dimensions. Columns for the configured dimensions are appended below.
        sql.append("create table ").append(controlTable).append(" (")
                .append("fid bigint not null default 0, fmodelid bigint not null default 0, ")
                .append("fentitynumber nvarchar(80) not null default ' ', fbizid nvarchar(80) not null default ' ',")
                .append("fbiznumber nvarchar(80) not null default ' ', foperation  nvarchar(80) not null default ' ',")
                .append("freqorgunitid bigint not null default 0, forgunitid bigint not null default 0,")
                .append("freqaccountid bigint not null default 0, faccountid bigint not null default 0,")
                .append("fbgperiodid bigint not null default 0, fcurrencyid bigint not null default 0, fversionid bigint not null default 0,")
                .append("fatid bigint not null default 0, fctid bigint not null default 0, ")
                .append("fdtid bigint not null default 0, fmetricid bigint default 0 not null, ");

        // Each configured entry adds a bigint column. User-defined dimensions use
        // getUserDefinedIdField and InternalCompany uses its mapped record field. Any other
        // dimension is covered by the fixed columns, so it adds nothing here.
        DynamicObjectCollection entries = bgConDimSet.getDynamicObjectCollection("entryentity");
        if(entries != null && !entries.isEmpty()) {
            String dimensionNumber = null; 
            kd.epm.eb.common.cache.impl.Dimension dimension = null;
            for (DynamicObject entry : entries) {
                dimensionNumber = entry.getString("dimensionnumber");
                dimension = cacheHelper.getDimension(dimensionNumber);
                if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
                    sql.append(getUserDefinedIdField(dimension)).append(" bigint not null default 0, ");
                }else if(SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)){
                    sql.append(BgControlRecordUtils.getBgMdRecordFields().get(dimensionNumber)).append(" bigint not null default 0, ");
                }
            }
        }

        // Each extra column ends with a comma, so the closing column list can follow directly.
        for(Tuple<String, String, String> col : BgControlConstant.addCRCols) {
    		sql.append(String.format("%s %s not null default %s,", col.p1, col.p2, col.p3));
    	}
         sql.append("famount decimal(19,6) not null default 0, fcreatetime datetime, fcreatorid bigint not null default 0, ")
            .append("fruleid bigint not null default 0, frefbizid nvarchar(80) not null default ' ')");
        DB.execute(BgBaseConstant.epm, sql.toString());

        // The three indexes cover lookup by bill id, by entity and bill number, and by creation
        // time with organisation, account and budget period. The frefbizid index is left to
        // checkBgControlRecordIndex.
        String index = getBgControlRecordIndex(cubeId, bussnessModleId);
        sql.setLength(0);
        sql.append("create index ").append(index).append(" ON ").append(controlTable).append(" (fbizid)");
        DB.execute(BgBaseConstant.epm, sql.toString());

        String entityIndex = getBgControlRecordEntityIndex(cubeId, bussnessModleId);
        sql.setLength(0);
        sql.append("create index ").append(entityIndex).append(" ON ").append(controlTable).append(" (fentitynumber, fbiznumber)");
        DB.execute(BgBaseConstant.epm, sql.toString());
        
        String oaIndex = getBgControlRecordOrgAccIndex(cubeId, bussnessModleId);
        sql.setLength(0);
        sql.append("create index ").append(oaIndex).append(" ON ").append(controlTable).append(" (fcreatetime, forgunitid, faccountid, fbgperiodid)");
        DB.execute(BgBaseConstant.epm, sql.toString());
       
    }

    /**
     * Returns the id column for a user-defined dimension: "f" plus the mapped field with its first
     * "dim" replaced by "userdefinedid". So "dim3" gives "fuserdefinedid3". An empty mapping gives
     * null.
     */
    public static String getUserDefinedIdField(kd.epm.eb.common.cache.impl.Dimension dimension) {
        String userDefined = null;
        if (StringUtils.isNotEmpty(dimension.getFieldMapped())) {
            userDefined = 'f' + dimension.getFieldMapped().replaceFirst("dim", "userdefinedid");
        }
        return userDefined;
    }

    public static String getUserDefinedIdField(Dimension dimension) {
        String userDefined = null;
        if (StringUtils.isNotEmpty(dimension.getFieldMapped())) {
            userDefined = 'f' + dimension.getFieldMapped().replaceFirst("dim", "userdefinedid");
        }
        return userDefined;
    }

    /**
     * 查询模型控制参数
     * @param model
     */
    public static void queryControlDimension(BizModel model){
		// Wraps a single model in a list so that it goes through the same loading as the
		// collection overload.
		List<BizModel> models = new ArrayList<BizModel>();
		models.add(model);

		queryControlDimension(models);
	}

	/**
	 * 查询模型控制参数
	 * @param models
	 */
	public static void queryControlDimension(Collection<BizModel> models){
		// Loads control-dimension settings for several models at once and writes them onto the
		// matching BizModel objects. Matching uses a text key: the model id for EB models, and for
		// other models the model id joined with "!" to the business model id.
		if(models == null || models.isEmpty()){
			return;
		}
		
		Set<Long> modelSet = new HashSet<Long>(16);		
		Map<String, BizModel> modelMap = Maps.newHashMapWithExpectedSize(models.size());
		for(BizModel model : models){
			if(model == null) {
				continue;
			}
			if(model.isEBByModel()){
				modelMap.put(model.getId().toString(), model);

			}
			else {
				// A non-EB model with no start version and no control business model is keyed by
				// its id alone. Otherwise the start version's business model takes priority over
				// getControlBusModelId. Model 7 with a start version on business model 11 is keyed
				// "7!11".
				if(model.getStartVersion() == null && (model.getControlBusModelId() == null || model.getControlBusModelId() == 0)) {
					modelMap.put(model.getId().toString(), model);
				}
				else if(model.getStartVersion() != null) {
					modelMap.put(model.getId() + "!" + model.getStartVersion().getLong("bussmodel.id"), model);
				}
				else {
					modelMap.put(model.getId() + "!" + model.getControlBusModelId(), model);
				}
			}
			modelSet.add(model.getId());
		}
		
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "in", modelSet));
		String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
		// One cached load covers all the model ids. A setting is matched only when its key below
		// equals one of the keys built above.
		Map<Object, DynamicObject> ctrlDims = BusinessDataServiceHelper.loadFromCache("eb_bgmcontroldimension", fields, builder.toArrays());
		for (DynamicObject ctrlDim : ctrlDims.values()) {
			DynamicObject busModel = ctrlDim.getDynamicObject("businessmodel");
			if(ctrlDim.getDynamicObject("model")==null) {
				continue;
			}
			Long modelId = ctrlDim.getDynamicObject("model").getLong("id");
			// A setting for model 7 and business model 12 builds "7!12". If the model was keyed
			// "7!11", nothing matches and the setting is skipped.
			String key = busModel != null ? modelId + "!" + busModel.getLong("id") : modelId.toString();
			BizModel model = modelMap.get(key);
			if(model == null) {
				continue;
			}

			// A matched model receives the setting id, the setting's business model and its views,
			// and the set of control dimension ids. The model objects are changed in place, and
			// nothing is returned.
			model.setControlManagerId(ctrlDim.getLong("id"));
			if(busModel != null) {
				model.setControlBusModelId(busModel.getLong("id"));
				model.setView(BusinessModelServiceHelper.getViewIds(model.getControlBusModelId(), false));
			}
			DynamicObjectCollection entries = ctrlDim.getDynamicObjectCollection("entryentity");
			if(entries != null){
				Set<Long> dims = Sets.newHashSetWithExpectedSize(entries.size());
				for (DynamicObject entry : entries) {
					dims.add(entry.getLong("dimensionid"));
				}
				model.setControlDims(dims);
			}
		}
	}
	
	/**
	 * Builds the model's scheme key. An EB model gives its id, and other models give the id, "@"
	 * and the control business model id. Model 7 with business model 11 gives "7@11".
	 */
	public static String getSVKey(BizModel model) {
		if(model.isEBByModel()){
			return String.valueOf(model.getId());
		}else {
			StringBuilder str = new StringBuilder();
			str.append(model.getId()).append("@").append(model.getControlBusModelId());
			return str.toString();
		}
	}

    /**
     * Loads one control-dimension setting for a model and business model pair from the cache. A
     * null or zero model id gives null without a query.
     */
    public static DynamicObject queryControlDimension(Long modelId, Long bussmodelId){
        if(modelId == null || modelId == 0){
            return null;
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("businessmodel", "=", bussmodelId));
        String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
        return BusinessDataServiceHelper.loadSingleFromCache("eb_bgmcontroldimension", fields, builder.toArrays());
    }

    /**
     * Collects the dimension ids listed in a setting's entries. A null setting gives null, and a
     * setting without entries gives an empty set.
     */
    public static Set<Long> getControlDimension(DynamicObject ctrlDim){
        if(ctrlDim == null){
            return null;
        }

        Set<Long> dims = new HashSet<Long>();
        DynamicObjectCollection entries = ctrlDim.getDynamicObjectCollection("entryentity");
        if(entries != null){
            for (DynamicObject entry : entries) {
                dims.add(entry.getLong("dimensionid"));
            }
        }

        return dims;
    }

    public static Long getControlDimensionBusModelId(DynamicObject ctrlDim){
        if(ctrlDim == null){
            return null;
        }
        // The setting must reference a business model, since the referenced object is dereferenced
        // directly.
        return ctrlDim.getDynamicObject("businessmodel").getLong("id");
    }

    /**
     * Reads t_eb_bgcontrolindex for the control tables recorded against an entity and bill id.
     * This is the read side of createCRRecord. Null arguments give an empty set, and repeated rows
     * collapse in the set.
     */
    public static Set<String> getCRTable(String entityNumber, String bizId){
        Set<String> crTables = new HashSet();
        if(entityNumber == null || bizId == null){
            return crTables;
        }

        String sql ="select ftable from t_eb_bgcontrolindex where fentityNumber = ? and fbizid = ?";
        try (DataSet rst = DB.queryDataSet("queryBizIndex", BgBaseConstant.epm, sql, new Object[]{entityNumber, bizId})) {
            for (Row row : rst) {
                crTables.add(row.getString("ftable"));
            }
        }
        return crTables;
    }

    /**
     * 根据引用单据id，查询crTable中所有的BizId
     * 保持查询顺序，使用LinkedHashSet
     * @param table
     * @param bizId
     * @return
     */
    public static Set<String> getBizIds(String table, String bizId){
        if(table == null || bizId == null){
            return Collections.emptySet();
        }

        // Collects the bills whose records reference bizId through frefbizid. The LinkedHashSet
        // keeps the order in which the rows were read and drops repeated ids.
        String sql ="select fbizid from " + table + " where frefbizid = ?";
        Set<String> bizIds = Sets.newLinkedHashSet();
        try (DataSet ds = DB.queryDataSet("queryBizIds", BgBaseConstant.epm, sql, new Object[]{bizId})) {
            if (ds != null) {
                for (Row row : ds) {
                    bizIds.add(row.getString("fbizid"));
                }
            }
        }
        return bizIds;
    }

    /**
     * Records that a bill has rows in the given control table so that getCRTable can find them
     * later. No existing row is checked first, so repeated calls insert more rows.
     */
    public static void createCRRecord(String entityNumber, String bizId, String crTables){
        if(entityNumber == null || bizId == null || crTables == null){
            return;
        }
        String sql = "insert into t_eb_bgcontrolindex(fid,fentityNumber, fbizid, ftable) values (?,?,?,?)";
        DB.execute(BgBaseConstant.epm, sql, new Object[]{
                DBServiceHelper.genGlobalLongId(), entityNumber, bizId, crTables
        });
    }

    /**
     * 获取预算各期间各项占用数据（包含新增预算占用的记录） <br>
     * 按单据id、维度成员key、期间分组
     * @param records
     * @param addNewOccupationRecordMap
     * @param hasCurrOccupation
     * @param bizIds
     * @param currBizId
     * @param periodMap
     * @return
     */
    public static Map<String, Map<String,Map<String, ControlOccValue>>> getRecordPeriod(Collection<BgControlRecord> records, Map<String, BgControlRecord> addNewOccupationRecordMap, boolean hasCurrOccupation,Collection<String> bizIds, String currBizId, Map<String, Map<String,Map<String, ControlOccValue>>> periodMap){
        // Merges the stored records and the new occupation records, then groups their occupation
        // by bill id, member key and period into periodMap. When a periodMap is passed in, results
        // are added to it, so several calls can accumulate into one map. Records whose change type
        // is "Execute" are left out.
        List<BgControlRecord> _records = Lists.newArrayList();
        if(records != null) {
            _records.addAll(records);
        }
        if(addNewOccupationRecordMap != null) {
            _records.addAll(addNewOccupationRecordMap.values());
        }
        if(periodMap == null){
            periodMap = Maps.newHashMapWithExpectedSize(10);
        }
        if(_records.isEmpty()){
            return periodMap;
        }

        Map<String, Map<String, ControlOccValue>> billValues;
        Map<String, ControlOccValue> periodNumbers;
        ControlOccValue	occRecord;
        String		ignorekey;
        String periodNumber;//期间编码
        for(BgControlRecord record : _records){
            if("Execute".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
                continue;
            }
            //过滤不属于当前单据的占用记录
            if(hasCurrOccupation ? !currBizId.equals(record.getBizId())	|| (currBizId.equals(record.getBizId()) && StringUtils.isNotEmpty(record.getRefBizId())) :
                    (!bizIds.contains(record.getBizId()) || !StringUtils.isEmpty(record.getRefBizId())) && !bizIds.contains(record.getRefBizId())) {
                // Two filters apply, depending on hasCurrOccupation. With it set, a record is kept
                // only when its bill id equals currBizId and it has no reference bill id. Without
                // it, a record is kept when its bill id is in bizIds and it has no reference bill
                // id, or when its reference bill id is in bizIds.
                continue;
            }
            // EB models take the period from the Period dimension and other models from
            // BudgetPeriod. In both cases the record's occurrence period, when present, replaces
            // it.
            if (record.getBizModel().isEBByModel()) {
                periodNumber = record.getMemberNumber(SysDimensionEnum.Period.getNumber());
            }else {
                periodNumber = record.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
            }

            //有发生期间时按发生期间
            if(record.getOccPeriod() != null) {
                periodNumber = record.getOccPeriodNumber();
            }

            String bizId = record.getBizId();
            // A record that references another bill is grouped under the referenced bill's id, so
            // a bill's own occupation and the occupation of bills referring to it add up together.
            if(StringUtils.isNotEmpty(record.getRefBizId())) {
                bizId = record.getRefBizId();
            }

            //key:单据id
            billValues = periodMap.computeIfAbsent(bizId, f->{
                // The capacity is based on _records, which also holds the new-occupation records.
                return Maps.newHashMapWithExpectedSize(_records.size());
            });

            //key: 维度成员key
            ignorekey = record.getMemberKey(true);
            // The second level uses the record's member key as returned by getMemberKey(true), and
            // the third level uses the period number chosen above.
            periodNumbers = billValues.computeIfAbsent(ignorekey, f->{
                return Maps.newHashMapWithExpectedSize(_records.size());
            });

            //key: 期间
            occRecord = periodNumbers.get(periodNumber);
            if(occRecord == null) {
                occRecord = new ControlOccValue();
                periodNumbers.put(periodNumber, occRecord);
            }

            // Records that share a bill, member key and period accumulate into one
            // ControlOccValue.
            occRecord.addRecord(record);
        }
        return periodMap;
    }

    /**
     * Reports whether any period of the control parameter has an entry under the given key. A null
     * argument or a missing key gives false.
     */
    public static boolean isIncludePeriod(IControlParam controlParam, String dataKeyIgnPeriod, Map<String, Map<String,Map<String, BigDecimal>>> periodValueMap){
        if(controlParam == null || dataKeyIgnPeriod == null ||  periodValueMap == null){
            return false;
        }
        Map<String, Map<String, BigDecimal>> periodNumbers =periodValueMap.get(dataKeyIgnPeriod);
        if(periodNumbers != null && !periodNumbers.isEmpty()){
            List<List<String>> periods = controlParam.getBgPeriod();
            String periodNum = null;
            for (List<String> period : periods){
                // Index 1 of each getBgPeriod entry is used as the period number, which is how the
                // inner map is keyed.
                periodNum = period.get(1);
                if(periodNumbers.containsKey(periodNum)){
                    return true;
                }
            }
        }

        return false;
    }


    /***
     * 获取占用记录
     * @param controlParam  控制参数
     * @param dataKeyIgnPeriod    以year 为单位的key
     * @param periodValueMap  以month 为单位的key map，value为对应的值
     * @param memberKeyMap  获取到的value对应map
     * @return
     */
    public static Map<String, BigDecimal> getIncludePeriodValue(IControlParam controlParam, String dataKeyIgnPeriod,
                                                                Map<String, Map<String,Map<String, BigDecimal>>> periodValueMap, Map<String, Set<String>> memberKeyMap){
        // Sums, across the control parameter's periods, the values stored under the key and
        // returns one total per inner key, in first-seen order. With periods P1 {b1: 10} and P2
        // {b1: 5, b2: 3}, the result is {b1: 15, b2: 3}. A null argument gives null, while a
        // missing key gives an empty map.
        if(controlParam == null || dataKeyIgnPeriod == null ||  periodValueMap == null){
            return null;
        }
        Set<String> refPeriodNum = null;
        Map<String, BigDecimal> billValues = Maps.newLinkedHashMap();
        Map<String, BigDecimal> _tmpValues = null;
        Map<String, Map<String, BigDecimal>> periodNumbers = periodValueMap.get(dataKeyIgnPeriod);
        if(periodNumbers != null && !periodNumbers.isEmpty()){
            if(memberKeyMap != null) {
                // When memberKeyMap is given, it receives, under the same key, each period that
                // actually contributed, so P1 and P2 in the example above.
                refPeriodNum = memberKeyMap.computeIfAbsent(dataKeyIgnPeriod, f->Sets.newLinkedHashSet());
            }
            else {
                refPeriodNum = null;
            }
            List<List<String>> periods = controlParam.getBgPeriod();
            String periodNum = null;
            for (List<String> period : periods){
                periodNum = period.get(1);
                _tmpValues = periodNumbers.get(periodNum);
                if(_tmpValues != null && !_tmpValues.isEmpty()) {
                    //合并所有单据的占用
                    for(Map.Entry<String, BigDecimal> entry : _tmpValues.entrySet()) {
                        // Totals start at zero, so the first period for an inner key simply copies
                        // its value.
                        BigDecimal occupation = billValues.computeIfAbsent(entry.getKey(), f->BigDecimal.ZERO);
                        occupation = occupation.add(entry.getValue());

                        billValues.put(entry.getKey(), occupation);
                    }
                    if(refPeriodNum != null) {
                        refPeriodNum.add(periodNum);
                    }
                }
            }
        }
        return billValues;
    }

    /**
     * 移除控制业务模型与启用版本业务模型不一致的模型
     * @param models
     */
    public static void checkBusinessModel(Collection<BizModel> models){
        if(models == null || models.isEmpty()){
            return;
        }
        // Indexes the models by id. Duplicate ids keep only the last model, and only that model
        // can be removed below.
        Map<Long,BizModel> modelMap = Maps.newHashMapWithExpectedSize(models.size());
        for(BizModel model : models){
            modelMap.put(model.getId(), model);
        }
        for (Map.Entry<Long, BizModel> map : modelMap.entrySet()) {
            BizModel value = map.getValue();
            // A model is kept when it has no control business model, or when its start version's
            // business model id equals that control business model id. When a control business
            // model is set, the start version must be non-null. Removal acts on the caller's
            // collection.
            if(!(value.getControlBusModelId() == null || value.getStartVersion().getString("bussmodel.id").equals(value.getControlBusModelId().toString()))){
                models.remove(map.getValue());
            }
        }
    }

    /**
     * 拼接list字符串
     * @param spacer  分割
     * @param messageList  数据
     * @return
     */
    public static String handleMessageList (String spacer,List<String> messageList){
        // Numbers each message and joins them, writing the number, the spacer and then the text.
        // The final character of the result is removed. With spacer "." and ["x;", "y;"], the
        // result is "1.x;2.y". A null or empty list gives "".
        StringBuilder message = new StringBuilder();
        if (CollectionUtils.isNotEmpty(messageList)){
            int i=1;
            for(String causeMessage :messageList){
                message.append(i++).append(spacer);
                message.append(causeMessage);
            }
            message.setLength(message.length()-1);
        }
        return message.toString();
    }

    /**
     * 根据控制结果IResultCause输出控制提示信息
     * @param causeList
     * @param entityNumber
     * @param showBeyondMessage
     * @return
     */
    public static String getControlMessage(List<IResultCause> causeList, String entityNumber, Boolean showBeyondMessage, String typeNumber) {
        // Renders control results as one text. A stored template chosen by bill number and message
        // type supplies the title and content, with the resource title and a built-in content
        // string used when no template exists. Causes are grouped by model in first-seen order.
        // Each group writes one title line and a numbered line per distinct member key, and groups
        // are separated by CRLF. A null list gives "".
        if (causeList == null){
            return "";
        }
        StringBuilder message = new StringBuilder();
        QFilter qFilter = new QFilter("bill.number","=",entityNumber);
        qFilter.and(new QFilter("messagetype","=",typeNumber));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bgc_controlmessage",
                "messagetitle,messagecontent", qFilter.toArray());
        String messageTitle = getDefaultMessageTitle();
        String messageContent = "{entity.number} - {entity.name}\uff0c{account.number} - {account.name}\uff0c{userdefineddim.all}\uff0c{period.number} - {period.name}\uff1b";
        boolean defaultMessageFlag = true;
        if(dynamicObject!=null){
            messageTitle = dynamicObject.getString("messagetitle");
            messageContent = dynamicObject.getString("messagecontent");
            // defaultMessageFlag stays true only when the content equals the built-in one.
            // replaceControlMessageByControlParam uses it to drop the separator after an empty
            // user-defined part.
            if(!messageContent.equals("{entity.number} - {entity.name}\uff0c{account.number} - {account.name}\uff0c{userdefineddim.all}\uff0c{period.number} - {period.name}\uff1b")){
                defaultMessageFlag = false;
            }
        }
        //按模型分组
        Map<Long,List<IResultCause>> causeMap = new LinkedHashMap<>();
        // Causes without a control parameter or a model are skipped, so they add nothing to the
        // message.
        for (IResultCause cause : causeList) {
            if(cause.getControlParam()==null || cause.getControlParam().getBizModel()==null){
                continue;
            }
            causeMap.computeIfAbsent(cause.getControlParam().getBizModel().getId(),f->new ArrayList<>(16))
                    .add(cause);
        }
        //每组取一个IControlParam
        for (List<IResultCause> _causeList : causeMap.values()) {
            if (message.length()>0){
                message.append("\r\n");
            }
            //按维度成员去重
            List<IResultCause> distinctCause = _causeList.stream()
                    .collect(Collectors.collectingAndThen(Collectors.toCollection(()->
                            new TreeSet<>(Comparator.comparing(o -> o.getControlParam().getMemberKeyByBudget()))), ArrayList::new));


            // The distinct list comes from a TreeSet ordered by getMemberKeyByBudget. Causes with
            // equal keys therefore collapse to the first one seen, and the list is sorted by key.
            // Its first entry supplies the values for the group's title.
            IControlParam controlParam = distinctCause.get(0).getControlParam();
            Map<String, String> userDefendDimNumMap = getControlUserDefinedDimNumMapByControlParam(controlParam);

            //获取标题中的占位符
            String[] messageTitleArray = org.apache.commons.lang3.StringUtils.substringsBetween(messageTitle, "{", "}");
            // Every "{…}" placeholder in the title is replaced in turn. Placeholders with no
            // matching case stay in the text.
            String _messageTitle = messageTitle;
            if(messageTitleArray != null) {
                for (String keyword : messageTitleArray) {
                    _messageTitle = replaceControlMessageByControlParam(_messageTitle, keyword, controlParam, defaultMessageFlag, userDefendDimNumMap);
                }
            }
            message.append(_messageTitle).append("\r\n");

            //获取提示内容中的占位符
            String[] messageContentArray = org.apache.commons.lang3.StringUtils.substringsBetween(messageContent, "{", "}");
            // A template that contains {beyondmessage} shows the excess amount itself, so the
            // built-in excess text is appended only when the placeholder is missing.
            boolean hasBeyondMessage = false;
            List<String> causeMessageList = new ArrayList<>(distinctCause.size());
            if(messageContentArray != null) {
                //检查占位符中是否包含超出额度的参数，有的话就采用自带的
                hasBeyondMessage = ArrayUtils.contains(messageContentArray, "beyondmessage");
            }
            // Each distinct cause gets its own user-defined dimension map, since a cause's scheme
            // can define a different set of dimensions than the first cause's.
            for (IResultCause resultCause : distinctCause) {
                controlParam = resultCause.getControlParam();
                userDefendDimNumMap = getControlUserDefinedDimNumMapByControlParam(controlParam);
                String replace = messageContent;
                if(messageContentArray != null) {
                    for (String keyword : messageContentArray) {
                        replace = replaceControlMessageByControlParam(replace, keyword, controlParam, defaultMessageFlag, userDefendDimNumMap);
                    }
                }

                //【消息内容编辑】不维护提示超出额度金额，又展示
                if(!hasBeyondMessage && showBeyondMessage && controlParam.getBeyondBalanceValue().compareTo(BigDecimal.ZERO) > 0) {
                    // The built-in excess text formats the amount as "#,##0.00", so 1234.5 becomes
                    // "1,234.50". It is added only when showBeyondMessage is true and the excess
                    // is above zero.
                    String value = new DecimalFormat("#,##0.00").format(controlParam.getBeyondBalanceValue());
                    replace = replace + ControlException.beyondBalanceValueMessage(value);
                }
                causeMessageList.add(replace+ "\r\n");
            }
            // handleMessageList numbers the lines of this group starting from 1.
            message.append(handleMessageList(".",causeMessageList));
        }
        return message.toString();
    }


    /**
     * Formats a value with the current user's number format from getDecimalFormatByInternetSet.
     */
    public static String bigDecimalFormatByInternetSet(BigDecimal value) {
        return getDecimalFormatByInternetSet().format(value);
    }

    /**
     * 获取用户设置的小数点格式，未设置时使用默认格式
     *
     * @return
     */
    public static Format getDecimalFormatByInternetSet() {
        //用户设置的数字格式
        FormatObject userFormat = InteServiceHelper.getUserFormat(UserUtils.getUserId());
        // Without a user format, or when FormatFactory gives no number format for it, the fallback
        // "#,##0.00" is used, which renders 1234.5 as "1,234.50".
        if (userFormat == null) {
            return new DecimalFormat("#,##0.00");
        }
        if (FormatFactory.get(FormatTypes.Number) == null || FormatFactory.get(FormatTypes.Number).getFormat(userFormat) == null) {
            return new DecimalFormat("#,##0.00");
        }
        //小数格式
        return FormatFactory.get(FormatTypes.Number).getFormat(userFormat);
    }

    /**
     * 获取指定模型下有效的自定义维度数，以及序列
     *
     * @return
     */
    public static Map<String,String> getControlUserDefinedDimNumMapByControlParam(IControlParam controlParam){
        // Maps user-defined dimension numbers to column names in insertion order. A null parameter
        // or model gives an empty map. A control scheme supplies its own map. Without one, the map
        // is built from the dimensions returned by
        // queryControlUserDefinedDimensionSortFieldMapped.
        Map<String,String> userDefendDimNumMap = new LinkedHashMap<String,String>(16);
        if(controlParam==null || controlParam.getBizModel()==null){
            return userDefendDimNumMap;
        }
        BgControlScheme controlScheme = controlParam.getControlScheme();
        //如果获取不到controlScheme,用数据库数据生成
        if(controlScheme!=null){
            userDefendDimNumMap = controlScheme.getUserDefendDimNumMap();
        }else{
            BizModel bizModel = controlParam.getBizModel();
            //按照Fieldmapped字段 拼接生成
            List<DynamicObject> controlDims = queryControlUserDefinedDimensionSortFieldMapped(bizModel.getId(),bizModel.getControlBusModelId());
            // Names come from position, not from the mapped field. Dimensions mapped to dim2 and
            // dim5 become "userdefined1" and "userdefined2".
            for(int i=0;i<controlDims.size();i++){
                int index = i+1;
                userDefendDimNumMap.put(controlDims.get(i).getString("number"),"userdefined"+index);
            }
        }
        return userDefendDimNumMap;
    }

    /**
     * 由预算体系ControlParam内容替换提示信息
     *
     * @return
     */
    public static String replaceControlMessageByControlParam(String message, String keyword, IControlParam controlParam,
                                                             boolean defaultMessageFlag,Map<String,String> userDefendDimNumMap) {
        // Replaces every occurrence of one "{keyword}" placeholder in message and returns the new
        // text. The pattern escapes only the braces. The parameter must be a BudgetBalance,
        // because the member map and the amounts are read through that class.
        String regex = "\\{" + keyword + "\\}";
        String userDefinedDim = "";
        BizModel bizModel = controlParam.getBizModel();
        if(bizModel == null) {
            throw new KDBizException("model is null.");
        }
        boolean ebByModel = bizModel.isEBByModel();
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
        // BUDGET_MEMBER maps dimension number to member. The number and name placeholders below
        // are filled from it, and the entry for a dimension must be present for that dimension's
        // text to be replaced.
        Map<String,Member> budgetMemberMap = (Map<String,Member>)((BudgetBalance)controlParam).get("BUDGET_MEMBER");
        StringBuilder sb = new StringBuilder();
        switch (keyword) {
            case "model.number":
                String replacement = bizModel.getNumber();
                message = message.replaceAll(regex, replacement);
                break;
            case "model.name":
                replacement = bizModel.getName();
                message = message.replaceAll(regex, replacement);
                break;
            case "entity.number":
                message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap, SysDimensionEnum.Entity.getNumber());
                break;
            case "entity.name":
                message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap, SysDimensionEnum.Entity.getNumber());
                break;
            case "account.number":
                message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap, SysDimensionEnum.Account.getNumber());
                break;
            case "account.name":
                message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap, SysDimensionEnum.Account.getNumber());
                break;
            case "version.number":
                message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap, SysDimensionEnum.Version.getNumber());
                break;
            case "version.name":
                message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap, SysDimensionEnum.Version.getNumber());
                break;
            case "currency.number":
                message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap, SysDimensionEnum.Currency.getNumber());
                break;
            case "currency.name":
                message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap, SysDimensionEnum.Currency.getNumber());
                break;
                case "period.number":
                if(ebByModel){
                    // For EB models the period shows as the year number and the period number
                    // joined by ".". Names are joined with no separator. Other models read the
                    // BudgetPeriod member from the member map.
                    replacement = controlParam.getYear(true).getNumber() +"."+
                            controlParam.getPeriod(true).getNumber();
                    message = message.replaceAll(regex, replacement);
                }else {
                    message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap, SysDimensionEnum.BudgetPeriod.getNumber());

                }
                break;
            case "period.name":
                if(ebByModel){
                    replacement = controlParam.getYear(true).getName() +
                            controlParam.getPeriod(true).getName();
                    message = message.replaceAll(regex, replacement);
                }else {
                    message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap, SysDimensionEnum.BudgetPeriod.getNumber());
                }
                break;
            case "changetype.number":
                message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap, SysDimensionEnum.ChangeType.getNumber());
                break;
            case "changetype.name":
                message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap, SysDimensionEnum.ChangeType.getNumber());
                break;
            case "audittrail.number":
                message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap, SysDimensionEnum.AuditTrail.getNumber());
                break;
            case "audittrail.name":
                message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap, SysDimensionEnum.AuditTrail.getNumber());
                break;
            case "userdefineddim.all":
                //如果该模型没有自定义维度信息，则使用默认内容并将替换关键词修改为"{userdefineddim.all}，"
                sb.setLength(0);
                // Builds "number - name，" for each user-defined dimension that has a member, in
                // map order, then removes the last comma. Dimensions without a member are left
                // out.
                for(Map.Entry<String,String> entry : userDefendDimNumMap.entrySet()) {
                    if(budgetMemberMap.get(entry.getKey())!=null){
                        if(StringUtils.isNotEmpty(budgetMemberMap.get(entry.getKey()).getNumber())){
                            sb.append(budgetMemberMap.get(entry.getKey()).getNumber()).append(" - ");
                        }else{
                            sb.append(regex).append(" - ");
                        }
                        if(StringUtils.isNotEmpty(budgetMemberMap.get(entry.getKey()).getName())){
                            sb.append(budgetMemberMap.get(entry.getKey()).getName()).append("，");
                        }else{
                            sb.append(regex).append("，");
                        }
                    }
                }
                if(sb.length()>0){
                    sb.setLength(sb.length()-1);
                }else if(defaultMessageFlag){
                    // When nothing was built and the content is the built-in one, the pattern also
                    // takes the following comma, so the default message does not keep an empty
                    // segment between two commas.
                    regex = regex+"，";
                }
                replacement = sb.toString();
                message = message.replaceAll(regex,replacement);
                break;
            case "userdefineddim.all.number":
                // 拼接自定义维度成员编码
                sb.setLength(0);
                // These two placeholders list only the numbers, or only the names, joined by
                // commas, with no "number - name" pairs.
                for(Map.Entry<String,String> entry : userDefendDimNumMap.entrySet()) {
                    if(budgetMemberMap.get(entry.getKey())!=null){
                        if(StringUtils.isNotEmpty(budgetMemberMap.get(entry.getKey()).getNumber())){
                            sb.append(budgetMemberMap.get(entry.getKey()).getNumber()).append("，");
                        }else{
                            sb.append(regex).append("，");
                        }
                    }
                }
                if(sb.length()>0){
                    sb.setLength(sb.length()-1);
                }
                replacement = sb.toString();
                message = message.replaceAll(regex,replacement);
                break;
            case "userdefineddim.all.name":
                // 拼接自定义维度成员名称
                sb.setLength(0);
                for(Map.Entry<String,String> entry : userDefendDimNumMap.entrySet()) {
                    if(budgetMemberMap.get(entry.getKey())!=null){
                        if(StringUtils.isNotEmpty(budgetMemberMap.get(entry.getKey()).getName())){
                            sb.append(budgetMemberMap.get(entry.getKey()).getName()).append("，");
                        }else{
                            sb.append(regex).append("，");
                        }
                    }
                }
                if(sb.length()>0){
                    sb.setLength(sb.length()-1);
                }
                replacement = sb.toString();
                message = message.replaceAll(regex,replacement);
                break;
            case "budget":
                // Amount placeholders use "#,##0.00", and a null amount prints as 0.00.
                replacement = decimalFormat.format(((BudgetBalance)controlParam).getBudget() == null ? new BigDecimal(0) : ((BudgetBalance)controlParam).getBudget());
                message = message.replaceAll(regex, replacement);
                break;
            case "realbudget":
                replacement = decimalFormat.format(((BudgetBalance)controlParam).getRealBudget() == null ? new BigDecimal(0) : ((BudgetBalance)controlParam).getRealBudget());
                message = message.replaceAll(regex, replacement);
                break;
            case "actual.occupation":
                replacement = decimalFormat.format(((BudgetBalance)controlParam).getOccupation() == null ? new BigDecimal(0) : ((BudgetBalance)controlParam).getOccupation());
                message = message.replaceAll(regex, replacement);
                break;
            case "actual.execute":
                replacement = decimalFormat.format(((BudgetBalance)controlParam).getExecute() == null ? new BigDecimal(0) : ((BudgetBalance)controlParam).getExecute());
                message = message.replaceAll(regex, replacement);
                break;
            case "actual.actualchanges":
                replacement = decimalFormat.format(((BudgetBalance)controlParam).getActualChanges() == null ? new BigDecimal(0) : ((BudgetBalance)controlParam).getActualChanges());
                message = message.replaceAll(regex, replacement);
                break;
            case "actual.budgetoccupation":
                replacement = decimalFormat.format(((BudgetBalance)controlParam).getBudgetOccupation() == null ? new BigDecimal(0) : ((BudgetBalance)controlParam).getBudgetOccupation());
                message = message.replaceAll(regex, replacement);
                break;
            case "balance":
                replacement = decimalFormat.format(controlParam.getBalance() == null ? new BigDecimal(0) : controlParam.getBalance());
                message = message.replaceAll(regex, replacement);
                break;
            case "beyondmessage":
                replacement = decimalFormat.format(controlParam.getBeyondBalanceValue() == null ?
                        new BigDecimal(0) : controlParam.getBeyondBalanceValue());
                message = message.replaceAll(regex, replacement);
                break;
            // Unknown keywords leave the message unchanged.
            default:
                break;
        }
        return message;
    }

    /**
     * 获取预算控制自定义维度成员
     * @param userDefinedDim
     * @param userDefendDimNumMap
     * @param s
     * @return
     */
    private static String getUserDefinedDim(String userDefinedDim, Map<String, String> userDefendDimNumMap, String s) {
        for(Map.Entry<String,String> entry : userDefendDimNumMap.entrySet()) {
            if(entry.getValue().endsWith(s)) {
                userDefinedDim = entry.getKey();
                break;
            }
        }
        return userDefinedDim;
    }

    /**
     * 根据关键词替换维度成员所对应的number，输出结果
     * @param message
     * @param regex
     * @param budgetMemberMap
     * @param dimNumber
     * @return
     */
    private static String replaceControlMessageByKeywordNumber(String message, String regex, Map<String, Member> budgetMemberMap, String dimNumber) {
        // Replaces the placeholder with the member's number for the dimension. When there is no
        // member, or the number is empty, the placeholder stays in the text.
        if(budgetMemberMap.get(dimNumber)!=null){
            String replacement = budgetMemberMap.get(dimNumber).getNumber();
            if(StringUtils.isEmpty(replacement))
            {
                return message;
            }
            message = message.replaceAll(regex, replacement);
        }
        return message;
    }

    /**
     * 根据关键词替换维度成员所对应的name，输出结果
     * @param message
     * @param regex
     * @param budgetMemberMap
     * @param dimNumber
     * @return
     */
    private static String replaceControlMessageByKeywordName(String message, String regex, Map<String, Member> budgetMemberMap, String dimNumber) {
        // Same as the number variant above, but with the member's name.
        if(budgetMemberMap.get(dimNumber)!=null){
            String replacement = budgetMemberMap.get(dimNumber).getName();
            if(StringUtils.isEmpty(replacement))
            {
                return message;
            }
            message = message.replaceAll(regex, replacement);
        }
        return message;
    }

    /**
     * Loads the localized default title. Its {model.number} and {model.name} placeholders are
     * filled per model group in getControlMessage.
     */
    public static String getDefaultMessageTitle() {
        return ResManager.loadKDString("预算体系（{model.number} - {model.name}）以下可用预算余额不足，请检查。",
                "ControlMessageSetPlugin_0", "epm-eb-formplugin", new Object[0]);
    }

    /**
     * 查询控制维度中的自定义维度，按fieldmapped排序
     * @param modelId 预算模型id
     * @param businessModelId 业务模型id
     * @return
     */
    public static List<DynamicObject> queryControlUserDefinedDimensionSortFieldMapped(Long modelId, Long businessModelId){
        // Returns the model's non-system dimensions ordered by the numeric part of their mapped
        // field. With business models enabled, the list is limited to dimensions listed in the
        // model's control-dimension setting, and a missing business model id or a missing setting
        // returns an empty list.
        List<DynamicObject> userDefDims = new ArrayList<>(16);
        Set<Long> dimensionIdSet = new HashSet<>(16);
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        if(CommonUtils.hasBusinessModel(modelId)){
            if (IDUtils.isEmptyLong(businessModelId)) {
                return userDefDims;
            }
            builder.add(new QFilter("businessmodel.id", "=", businessModelId));
            String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
            DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension", fields, builder.toArrays());
            if (ctrlDims == null || ctrlDims.isEmpty()){
                return userDefDims;
            }
            for(DynamicObject ctrlDim :ctrlDims){
                if(IDUtils.isNotEmptyLong(ctrlDim.getLong("entryentity.dimensionid"))) {
                    dimensionIdSet.add(ctrlDim.getLong("entryentity.dimensionid"));
                }
            }
            // clear() also removes the model filter, so the dimension query filters only by
            // issysdimension and the id set. When no entry had a dimension id, no id filter is
            // added.
            builder.clear();
            builder.add("issysdimension", "=", Boolean.FALSE);
            if (!dimensionIdSet.isEmpty()) {
                builder.add(new QFilter("id", "in", dimensionIdSet));
            }
        }else{
            builder.add("issysdimension", "=", Boolean.FALSE);
        }
        String selectField = "id,number,name,dseq,issysdimension,fieldmapped";
        DynamicObjectCollection doc = QueryServiceHelper.query("epm_dimension", selectField, builder.toArray(), "dseq");
        // Sorting parses the mapped field after its first three characters, so "dim2" sorts before
        // "dim10", which a plain string sort would reverse.
        userDefDims = doc.stream().filter(k -> !k.getBoolean("issysdimension"))
                        .sorted(Comparator.comparing(o -> Integer.parseInt(o.getString("fieldmapped").substring(3))))
                        .collect(Collectors.toList());
        return userDefDims;
    }

    /**
     * 按模型key构建模型Map
     * @param controlParams
     * @return
     */
    public static Map<Long, BizModel> buildBizModelMap(Collection<IControlParam> controlParams) {
        // Indexes the parameters' models by BizModel.getKey. A later model with the same key
        // replaces the earlier one, and parameters without a model are skipped.
        Map<Long, BizModel> bizModelMap = new HashMap<>(10);
        if(controlParams == null){
            return bizModelMap;
        }
        for(IControlParam controlParam : controlParams){
            if(controlParam==null || controlParam.getBizModel()==null){
                continue;
            }
            bizModelMap.put(controlParam.getBizModel().getKey(), controlParam.getBizModel());
        }
        return bizModelMap;
    }

    /**
     * Groups parameters by their model's key, keeping the input order within each group. Null
     * parameters and parameters without a model are skipped.
     */
    public static Map<Long, List<IControlParam>> buildParamMap(List<IControlParam> controlParams) {
        Map<Long, List<IControlParam>> bizParamMap = new HashMap<>(10);
        if(controlParams == null){
            return bizParamMap;
        }
        for(IControlParam controlParam : controlParams){
            if(controlParam==null || controlParam.getBizModel()==null){
                continue;
            }
            bizParamMap.computeIfAbsent(controlParam.getBizModel().getKey(),f->new ArrayList<>(10))
                    .add(controlParam);
        }
        return bizParamMap;
    }

    public static Long getAddNewPermissionIncludeUserSelectModelId(String entityType, IFormView view) {
        // The model chosen by the user is kept when it is in the set permitted for the given
        // entity type, application and permission item. Otherwise the first id the set iterates is
        // used. When the set is empty, the user's choice is returned unchanged.
        Long modelId = UserSelectUtils.getUserSelectModelId(view);
        Set<Long> modelIds = ModelUtil.getModelIdsWithPermItem(entityType, ModelUtil.queryApp(view), "47156aff000000ac");
        if(IDUtils.isNotEmptyLong(modelId) && modelIds.contains(modelId)){
            return modelId;
        }
        if(modelIds.size()>0){
            modelId = modelIds.iterator().next();
        }
        return modelId;
    }

    /**
     * 按最大长度截取单元格字符
     * @param excelCellStr excel字符串
     * @param maxTextLength 截取字符的长度
     * @return java.lang.String 截取后的字符串
     */
    public static String subCellString(String excelCellStr , int maxTextLength){
        // Truncates to maxTextLength characters, so "abcdef" with 3 gives "abc". Null, empty or
        // short strings are returned as they are.
        if(StringUtils.isNotEmpty(excelCellStr) && excelCellStr.length() > maxTextLength){
            excelCellStr = excelCellStr.substring(0 , maxTextLength);
        }
        return excelCellStr;
    }

}
