/*
 * Builds localized messages by resource key through ResManager, filling %n placeholders with
 * arguments and turning null arguments into empty strings. Two message builders pick a template
 * with or without a business-model part, depending on whether that name is null.
 */
package kd.epm.eb.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资源文件工具类
 */
public class ResourceUtils {
	/**
	 * @param defaultFormatDescription
	 *            默认格式的描述
	 * @param resourceID
	 *            资源文件中的key
	 * @param locationString
	 *            系统：如gl/epm/ciip
	 * @param args
	 *            参数，为null的参数按空串替换%n占位符
	 * @see kd.bos.dataentity.resource.ResManager
	 */
	public static String loadResFormat(String defaultFormatDescription, String resourceID, String locationString, Object... args){
		String sResult = ResManager.loadKDString(defaultFormatDescription, resourceID, locationString, args);
	    if (args != null) {
	    	 // The loop runs from the highest index down so longer placeholders go first. With ten
	    	 // args, %10 is replaced before %1; otherwise %1 would match the start of %10 and
	    	 // leave a stray 0.
	    	 for (int i = args.length - 1; i >= 0; i--) {
	             if (args[i] == null) {
	            	 // This writes into the caller's varargs array, so an array the caller passed
	            	 // in directly will see its nulls become empty strings.
	            	 args[i] = "";
	             }
	             sResult = sResult.replace("%" + (i + 1), String.valueOf(args[i]));
	         }
	    }
	    return sResult;
	}
	
	/**
	 * 为null的参数先替换为空串，再交给ResManager.loadResFormat()格式化
	 * @see kd.bos.dataentity.resource.ResManager 
	 */
    public static String loadString(String defaultFormatDescription, String resourceID, String locationString, Object... args) {
        // A null or empty args array skips formatting and returns the plain resource text.
        if(args == null || args.length == 0){
            return ResManager.loadKDString(defaultFormatDescription, resourceID, locationString);
        }else{
            int in = args.length;
            for(int i = 0; i < in; i++) {
                if(args[i] == null){
                    // As in loadResFormat, nulls are overwritten in place in the caller's array.
                    args[i] = "";
                }
            }
             return ResManager.loadResFormat(defaultFormatDescription, resourceID, locationString, args);
        }
	}

	/**
	 * A null businessmodelName selects the four-placeholder template, which leaves out the
	 * business-model part.
	 */
	public static String  repeatProp(String modelName,String businessmodelName,String entryMember,String propValue,String accountNm){
		if(businessmodelName!=null){
			return ResManager.loadResFormat(
					"体系：%1，业务模型：%2，组织：%3，自定义属性成员：%4，科目：%5，已分配相同科目和自定义维度成员的控制方式，同一个组织关联的多个自定义属性成员不允许分配相同维度成员的控制方式，请检查。",
					"ResourceUtils_58", "epm-eb-common", modelName,businessmodelName, entryMember, propValue, accountNm);
		}else{
			// This message uses four placeholders and its own resource key, separate from the
			// five-placeholder message above.
			return ResManager.loadResFormat(
					"体系：%1，组织：%2，自定义属性成员：%3，科目：%4，已分配相同科目和自定义维度成员的控制方式，同一个组织关联的多个自定义属性成员不允许分配相同维度成员的控制方式，请检查。",
					"ResourceUtils_58_1", "epm-eb-common", modelName, entryMember, propValue, accountNm);
		}
	}

	public static String moreCentral(String modelName,String businessModelName,String entryMember,
			String propnumber,String centralOrg1,String centralOrg2){
		// The message names exactly two central organizations, even when more than two match.
		if(businessModelName!=null){
			return ResManager.loadResFormat(
					"体系：%1，业务模型：%2，组织：%3，同一个管控方案的管控范围设置了自定义属性成员：%4，导致匹配了多个归口组织：%5、%6，请检查。",
					"ResourceUtils_61", "epm-eb-common", modelName,businessModelName,entryMember,
					propnumber,centralOrg1,centralOrg2);
		}else{
			return ResManager.loadResFormat("体系：%1，组织：%2，同一个管控方案的管控范围设置了自定义属性成员：%3，导致匹配了多个归口组织：%4、%5，请检查。",
					"ResourceUtils_69", "epm-eb-common", modelName,entryMember,propnumber,
					centralOrg1,centralOrg2);
		}
	}
}
