package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

/**
 * Utility class for rule management, including helpers that set the hint text for formula tools
 * and that turn member conditions into formula pojo lists.
 */
public class RuleUtils {

	/**
	 * @param toolEnum 公式工具的类型
	 * @param formulaPojo 公式对象
	 */
	public static void setTipString(ToolEnum toolEnum, FormulaPojo formulaPojo){
		
		if(toolEnum==null || formulaPojo==null){
			return;
		}
		
		if(ToolEnum.ABS == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("ABS(请选择主维度成员或手动录入数值)", "RuleManagePlugin3_47", "epm-eb-formplugin"));
		}else if(ToolEnum.AVGRange == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("AVGRange(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_48", "epm-eb-formplugin"));
		}else if(ToolEnum.AVGRangeS == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("AVGRangeS(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_49", "epm-eb-formplugin"));
		}else if(ToolEnum.MaxRange == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("MaxRange(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_50", "epm-eb-formplugin"));
		}else if(ToolEnum.MinRange == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("MinRange(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_51", "epm-eb-formplugin"));
		}else if(ToolEnum.SumRange == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("SumRange(请选择主维度成员,请选择关系函数)", "RuleManagePlugin3_54", "epm-eb-formplugin"));
		}else if(ToolEnum.Max == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("Max(请选择主维度成员或者手工录入数值，请选择主维度成员或者手工录入数值)", "RuleManagePlugin3_52", "epm-eb-formplugin"));
		}else if(ToolEnum.Min == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("Min(请选择主维度成员或者手工录入数值，请选择主维度成员或者手工录入数值)", "RuleManagePlugin3_53", "epm-eb-formplugin"));
		} else if(ToolEnum.Date == toolEnum){
			formulaPojo.setTipString(ResManager.loadKDString("Date(请输入日期)", "RuleManagePlugin3_53", "epm-eb-formplugin"));
		}
        // This check stands apart from the else-if chain, so it runs for every non-null tool; it
        // only changes the tip when the tool is DateDif, which none of the branches above match.
        if (ToolEnum.DateDif == toolEnum) {
            formulaPojo.setTipString(
                ResManager.loadKDString("DateDif(开始日期，结束日期，D：计算天数；M：计算月数；Y：计算年数)", "RuleManagePlugin3_53",
                    "epm-eb-formplugin"));
        }
		
	}
	
	/**
	 * 将entity的数据对象转换成页面显示的公式对象
	 * @param modelCacheHelper
	 * @param dimensionNumberString
	 * @param memberConditionList
	 * @return
	 */
	public static List<FormulaPojo> convertMemberConditionListToFormulaPojoList(IModelCacheHelper modelCacheHelper,
																				String dimensionNumberString,
																				List<MemberCondition> memberConditionList){

		List<FormulaPojo> subFormulaPojoList = new ArrayList<>(16);		
		
		// A null list fails here with an exception rather than yielding an empty result; an empty
		// list returns an empty list.
		int sizeInt = memberConditionList.size();
		for(int i=0; i<sizeInt; i++){
			MemberCondition memberCondition = memberConditionList.get(i);
			Member member = modelCacheHelper.getMember(dimensionNumberString, memberCondition.getNumber());
			
			FormulaPojo memberFormulaPojo = new FormulaPojo();
			
			memberFormulaPojo.setRemoveBoolean(memberCondition.getRemoveBoolean());
			// Each pojo gets a fresh uuid, even when two conditions name the same member.
			memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
			// When the member is missing, the pojo still carries its remove flag, uuid and
			// "member" type, but no id, value or number.
			if(member!=null){
				memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
				// The range is only read when the member is found, so a condition whose number has
				// no member in the given dimension keeps no range.
				RangeEnum rangeEnum = RangeEnum.getRangeByVal(Convert.toInt(memberCondition.getRange()));
				// The display value joins the member name and range name with a dot, and the
				// number joins member number and range number the same way.
				memberFormulaPojo.setValueString(member.getName()+"."+rangeEnum.getName());
				memberFormulaPojo.setNumberString(member.getNumber()+"."+rangeEnum.getNumber());
			}
			memberFormulaPojo.setTypeString("member");
			// members are separated by a comma text element
			if(i != 0){
				subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
			}
			subFormulaPojoList.add(memberFormulaPojo);
		}
		
		return subFormulaPojoList;
	} 
	
}
