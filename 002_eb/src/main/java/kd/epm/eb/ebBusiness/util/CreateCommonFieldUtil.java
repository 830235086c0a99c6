/*
 * Builds virtual tree nodes for common fields (account use, account type and intercompany flag)
 * and converts between node ids, field:value codes and real member ids. getMembList assembles the
 * roots and children for account or entity dimensions. A node id is a one-digit field kind
 * followed by the enum index, e.g. account use index 3 becomes id "13" with number "accountuse:3".
 * getAllMembByCommonField and analysisCommonFiled turn selected ids or codes back into a query on
 * the member entity. getField, getAccountField and getEntityField map between kind digits and
 * field names in both directions.
 */
package kd.epm.eb.ebBusiness.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.AccountTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.AccountUseEnum;
import kd.epm.eb.common.ebcommon.common.enums.IsICEntityEnum;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;

/**
 * @Description 通用字段（科目用途、科目类型、是否往来组织）的树节点构建与解析
 */
public class CreateCommonFieldUtil {
	
	/**
	 * Unknown dimension keys return an empty list; for accounts the order is the use root, its
	 * children, the type root, then its children.
	 */
	public static List<Map<String, String>> getMembList(String dimensionKey) {
		List<Map<String, String>> menberList = new ArrayList<>();
		if("epm_accountmembertree".equals(dimensionKey)){
			menberList.addAll(getAccountUse4TreeNode());
			menberList.addAll(getAccountUseList4TreeNode());
			menberList.addAll(getAccountType4TreeNode());
			menberList.addAll(getAccountTypeList4TreeNode());
		}else if("epm_entitymembertree".equals(dimensionKey)){
			menberList.addAll(getIsICEntityTreeNode());
			menberList.addAll(getEntityList4TreeNode());
		}
		return menberList;
	}
	
    /**
     *@Description 构建【科目用途】节点根节点
     **/
    public static List<Map<String, String>> getAccountUse4TreeNode() {
    	
    	List<Map<String, String>> menberList = new ArrayList<>();
    	Map<String,String> memberMap = new HashMap<>();
    	
    	// Root ids are single digits with parent 0; child ids put this digit in front of their
    	// index, and analysisId later splits that first character off as the kind.
    	memberMap.put("id", "1");
    	memberMap.put("number", "accountuse");
		memberMap.put("name",ResManager.loadKDString("科目用途", "CreateCommonFieldUtil_0", "epm-eb-spread", new Object[0]));
		memberMap.put("parentid", "0");
		memberMap.put("storagetype", null);
		memberMap.put("propertyid", null);
		menberList.add(memberMap);
		return menberList;
    }
    
    /**
     *@Description 构建【科目类型】节点根节点
     **/
    public static List<Map<String, String>> getAccountType4TreeNode() {
    	
    	List<Map<String, String>> menberList = new ArrayList<>();
    	Map<String,String> memberMap = new HashMap<>();
    	
		memberMap.put("id", "2");
		memberMap.put("number", "accounttype");
		memberMap.put("name",ResManager.loadKDString("科目类型", "CreateCommonFieldUtil_1", "epm-eb-spread",
				new Object[0]));
		memberMap.put("parentid", "0");
		memberMap.put("storagetype", null);
		memberMap.put("propertyid", null);
		menberList.add(memberMap);
		return menberList;
    }
    
    /**
     * @Description 构建【往来组织】节点根节点
     */
    public static List<Map<String, String>> getIsICEntityTreeNode() {
    	
    	List<Map<String, String>> menberList = new ArrayList<>();
    	Map<String,String> memberMap = new HashMap<>();
    	
    	// Shares id 1 with the account use root; the two never appear together because getMembList
    	// builds them for different dimensions.
    	memberMap.put("id", "1");
    	memberMap.put("number", "isinnerorg");
		memberMap.put("name",ResManager.loadKDString("是否往来组织", "CreateCommonFieldUtil_2", "epm-eb-spread",
				new Object[0]));
		memberMap.put("parentid", "0");
		memberMap.put("storagetype", null);
		memberMap.put("propertyid", null);
		menberList.add(memberMap);
		return menberList;
    }
    
    /**
     * @Description 构建【科目用途】节点子节点
     */
    public static List<Map<String, String>> getAccountUseList4TreeNode() {
    	
    	List<Map<String, String>> menberList = new ArrayList<>(AccountUseEnum.getAccountUseEnums().size());
    	Map<String,String> memberMap = null;
    	
    	for(AccountUseEnum accountUseEnum : AccountUseEnum.getAccountUseEnums()) {
    		memberMap = new HashMap<>();
    		// Built by string concatenation, so an index of 12 gives id "112"; parentid links each
    		// child to root 1.
    		memberMap.put("id", "1"+accountUseEnum.index);
    		memberMap.put("number", "accountuse:"+accountUseEnum.index);
			memberMap.put("name", accountUseEnum.bridge.loadKDString());
			memberMap.put("parentid", "1");
			memberMap.put("storagetype", null);
			memberMap.put("propertyid", null);
    		menberList.add(memberMap);
    	}
    	return menberList;
    }
    
    /**
     * @Description 构建【科目类型】节点子节点
     */
    public static List<Map<String, String>> getAccountTypeList4TreeNode() {
    	
    	List<Map<String, String>> menberList = new ArrayList<>(AccountTypeEnum.getAccountTypeEnums().size());
    	Map<String,String> memberMap = null;
    	
    	for(AccountTypeEnum accountTypeEnum : AccountTypeEnum.getAccountTypeEnums()) {
    		memberMap = new HashMap<>();
    		memberMap.put("id", "2"+accountTypeEnum.index);
    		memberMap.put("number", "accounttype:"+accountTypeEnum.index);
			memberMap.put("name", accountTypeEnum.bridge.loadKDString());
			memberMap.put("parentid", "2");
			memberMap.put("storagetype", null);
			memberMap.put("propertyid", null);
    		menberList.add(memberMap);
    	}
    	return menberList;
    }
    
    /**
     * @Description 构建【往来组织】子节点
     */
    public static List<Map<String, String>> getEntityList4TreeNode() {
    	List<Map<String, String>> menberList = new ArrayList<>();
    	Map<String,String> memberMap = new HashMap<>();
    	//是
    	memberMap.put("id", "11");
    	memberMap.put("number", "isinnerorg:1");
		memberMap.put("name",ResManager.loadKDString("是", "CreateCommonFieldUtil_3", "epm-eb-spread",new Object[0]));
		memberMap.put("parentid", "1");
		memberMap.put("storagetype", null);
		memberMap.put("propertyid", null);
		menberList.add(memberMap);
		//否
		memberMap = new HashMap<>();
    	memberMap.put("id", "10");
    	memberMap.put("number", "isinnerorg:0");
		memberMap.put("name",ResManager.loadKDString("否", "CreateCommonFieldUtil_4", "epm-eb-spread",new Object[0]));
		memberMap.put("parentid", "1");
		memberMap.put("storagetype", null);
		memberMap.put("propertyid", null);
		menberList.add(memberMap);
		return menberList;
    }
    
    /**
     * 根据memberId的长度 判断是否是通用字段
     */
    public static boolean isCommonField(Set<Long> memIdS) {
    	// The result depends only on the first element the set's iterator yields: an id shorter
    	// than four digits counts as a common-field id, e.g. 21 gives true; an empty set gives
    	// false.
    	for(Long memId:memIdS) {
    		if(String.valueOf(memId).length()<4) {
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    	return false;
    }
    
    /**
     *  根据传入的字段数据  加载全量维度数据的Id
     */
    public static Set<Long> getAllMembByCommonField(String memberModel,Set<Long> idls,long model) {
    	// The ids are converted to strings so that the first digit can be separated from the
    	// value.
    	Set<String> ids = new HashSet<String>(idls.size());
    	for(Long idl :idls) {
    		ids.add(String.valueOf(idl));
    	}
    	Map<String,Set<String>> filedToIds = analysisId(ids,memberModel);
		QFBuilder qfBuilder = new QFBuilder();
		// Each field adds its own in-condition to the builder that already holds the model filter;
		// e.g. account ids 13 and 21 give accountuse in {3} and accounttype in {1}.
		qfBuilder.add("model.id", "=" , model);
		for(Map.Entry<String, Set<String>> entry:filedToIds.entrySet()) {
			qfBuilder.add(entry.getKey(), "in", entry.getValue());
		}
		DynamicObject[] dys = BusinessDataServiceHelper.load(memberModel, "id",qfBuilder.toArray());
		Set<Long> memIds = new HashSet<Long>(dys.length);
		for(DynamicObject dy:dys) {
			memIds.add(dy.getLong("id"));
		}
		return memIds;
    }
    
    /**
     *遍历拆分Id 按照filed-set<id>的形式返回
     */
    public static Map<String,Set<String>> analysisId(Set<String> ids,String memberModel) {
    	Map<String ,Set<String>> filedToIds = new HashMap<>();
		for(String id:ids) {
    		// The first character is the kind digit and the rest is the enum value; ids that
    		// resolve to the same field are merged into one set.
    		String filedKind = String.valueOf(id.charAt(0));//维度类型
    		String fieldNumber = getField(filedKind,memberModel);
    		Set<String> set = filedToIds.get(fieldNumber);
    		if(set != null) {
    			set.add(id.substring(1));
    			continue;
    		}else {
    			Set<String> fieldIds = new HashSet<>();
    			fieldIds.add(id.substring(1));
    			filedToIds.put(fieldNumber,fieldIds);
    		}
    	}
    	return filedToIds;	
    }
    
    /**
     * 根据kind和memberModel  返回常量内容
     */
    public static String getField(String kind,String memberModel) {
		if("epm_accountmembertree".equals(memberModel)) {
			return getAccountField(kind);
		}else {
			return getEntityField(kind);
		}
	}
    
    /**
     * 传入数据放入dataMap
     */
    public static void buildF7SaveData(String entity,String commonField , Map<String, List<Map<String, String>>> f7datas,String key) {
    	Map<String,String> map = new HashMap<>();
    	String[] strs = commonField.split(":");
    	// The code's field name is converted to its kind digit, which prefixes the value to
    	// rebuild the node id; e.g. accounttype:4 on accounts gives pid 2 and id 24.
    	String pid = CreateCommonFieldUtil.getField(strs[0],entity);
		map.put("id", pid+strs[1]);
		map.put("scope", "10");
		map.put("number", commonField);
		map.put("name", getName(strs));
		map.put("pid", pid);
		// Appends to the list stored under key, creating that list on first use.
		List<Map<String, String>> datas = f7datas.get(key);
		if(datas == null) {
			datas = new ArrayList<>();
			datas.add(map);
			f7datas.put(key,datas);
		}else {
			datas.add(map);
		}
		
		
    }
   
    /**
     * 解析通用字段的字符串 获得所有维度集合
     */
    public static Set<Long> analysisCommonFiled(String entity,String commonField,Long modleId){
    	// Input is field:value pairs separated by semicolons; e.g.
    	// accountuse:1;accountuse:2;accounttype:3 gives accountuse in {1,2} and accounttype in
    	// {3}, both added next to the model filter.
    	String[] strs = commonField.split(";");
    	QFBuilder qfBuilder = new QFBuilder();
    	qfBuilder.add("model.id", "=", modleId);
    	Map<String,List<String>> filterMap = new HashMap<String, List<String>>();
    	for(String str:strs) {
    		String[] keyValue = str.split(":");
    		if(filterMap.containsKey(keyValue[0])){
    			filterMap.get(keyValue[0]).add(keyValue[1]);
    		}else {
    			List<String> list = new ArrayList<String>();
    			list.add(keyValue[1]);
    			filterMap.put(keyValue[0], list);
    		}
    	}
    	for(Map.Entry<String, List<String>> entry:filterMap.entrySet()) {
    		qfBuilder.add(entry.getKey(), "in", entry.getValue());
    	}
    	DynamicObject[] dys = BusinessDataServiceHelper.load(entity, "id",qfBuilder.toArray());
		Set<Long> set = new HashSet<Long>(dys.length);
		for(DynamicObject dy:dys) {
			set.add(dy.getLong("id"));
		}
		return set;	
    }
    
    
    /**
     * 账户下根据Id获得组合后的维度编码
     */
	public static String getAccountField(String kind) {
    	// Maps in both directions, from kind digit to field name and from field name to kind
    	// digit; any other input returns an empty string.
    	switch(kind) {
    		case    "1"				:		return "accountuse";		//科目用途	
    		case    "2"				:		return "accounttype";		//科目类型
    		case    "accountuse"	:		return "1";					//科目用途	
    		case    "accounttype"	:		return "2";					//科目类型
    		default : 							return "";				//错误
    	}
    }
	
    /**
     * 实体下根据Id获得组合后的维度编码
     */
    public static String getEntityField(String kind) {
    	// Only kind 1 maps to isinnerorg; every other input, including isinnerorg itself, returns
    	// 1, which covers the reverse direction.
    	if("1".equals(kind)) {
    		return "isinnerorg";
    	}else {
    		return "1";
    	}
    	
    }
    
    /**
     * 根据维度编码返回对应枚举值
     */
    public static Enum<?> getEnum(String[] parts) {
    	// Unknown field names are also looked up in the intercompany enum.
    	switch(parts[0]) {
    		case "accountuse"		:		return AccountUseEnum.getEnum(parts[1]);
    		case "accounttype"		:		return AccountTypeEnum.getEnum(parts[1]);
    		case "isinnerorg"		:		return IsICEntityEnum.getEnum(parts[1]);
    		default: 								return IsICEntityEnum.getEnum(parts[1]);
    	}
    }
    
    /**
     * 获取Name名称
     * 	按照通用字段获取Name
     * 	科目用途获取name
     * 	科目类型获取name
     * 	是否往来组织
     */
    public static String getName(String[] parts) {
    	// Account use and account type names come from their localised bridge; any other enum
    	// value is named through IsICEntityEnum.getName.
    	Enum<?> enumObj = getEnum(parts);
    	if (enumObj instanceof AccountUseEnum) {
            return ((AccountUseEnum) enumObj).bridge.loadKDString();
        } else if (enumObj instanceof AccountTypeEnum) {
            return ((AccountTypeEnum) enumObj).bridge.loadKDString();
        } else {
            return ((IsICEntityEnum) enumObj).getName();
        }
    }
}
