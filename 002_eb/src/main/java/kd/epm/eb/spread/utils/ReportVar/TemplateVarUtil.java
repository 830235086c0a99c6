/*
 * Works out which budget-model variables a spreadsheet template may use, and checks the variables
 * declared by a task list, dispatch or scheme against those the templates use. The variable rows
 * come from TemplateVarCommonUtil.getVarList. They are either turned into Member objects for a
 * dimension's member set or lookup list, or appended to tree entries under synthetic root nodes.
 * Variable numbers are resolved to name and id through a per-dimension map whose values have the
 * form "name!id". The check methods gather declared variables, merge per-dataset variables from
 * templates into one union per dimension, and join the variable and account error messages into
 * one string. Most public entry points first call checkIsVar with "isNeedVar" and do nothing when
 * it returns false.
 */
package kd.epm.eb.spread.utils.ReportVar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class TemplateVarUtil {
	private static Log log = LogFactory.getLog(TemplateVarUtil.class);
	/**
	 * Parent id of the synthetic "Variable" root node that setVarDefaultRoot creates;
	 * addVar2TreeEntryRoot also treats variable rows whose parent equals it as top-level.
	 */
	private static final String ROOTID="0";
	
	/**
	 * Map keys under which splitVarNumbers returns the variable numbers and the ordinary member
	 * numbers.
	 */
	private static String CONST_VAR="var";
	private static String CONST_NOVAR="novar";
	
	/**
	 * Values of the fromPage argument of checkVarInTemplate; they choose where declared variables
	 * and template ids come from.
	 */
	private static String FROM_TASK="task";
	private static String FROM_TASKLIST="tasklist";
	private static String FROM_DISPATCH="dispatch";
	

	// check whether the member is a variable
	public static Boolean checkIsVar(IDimensionMember member,String dimKey){
		return TemplateVarCommonUtil.checkIsVar(member.getNumber(),dimKey);
	}
	/**
	 * True when the template's spread type equals the report index of SpreadTypeEnum.
	 */
	public static boolean isReport(ITemplateModel templateModel){
		return (SpreadTypeEnum.SPREADTYPE_REPORT.getIndex().equals(templateModel.getTemplateBaseInfo().getSpreadType()));
	}
	/**
	 * The varBase flag is compared with "1" ignoring case; any other value, including null, yields
	 * false.
	 */
	public static boolean isVarTemplate(ITemplateModel templateModel){
		return ("1".equalsIgnoreCase(templateModel.getTemplateBaseInfo().getVarBase()));
	}
	
	/**
	 * Returns null when no map is given. Otherwise varNumber must be a variable of dimKey that the
	 * map knows. If it is not a variable, getVarNameID hands back varNumber itself, and
	 * Long.parseLong accepts that only if it is numeric. The member is bound to the cached
	 * Dimension of dimKey in the model.
	 */
	public static Member getNewVarMember(Long modelid,String varNumber,String dimKey,Map<String,Map<String,String>> varNumberNameMap){
		if(varNumberNameMap==null){
			return null;
		}
		String id = getVarNameID(false,dimKey,varNumber,varNumber,varNumberNameMap);
		String name = getVarNameID(true,dimKey,varNumber,varNumber,varNumberNameMap);
		IModelCacheHelper modelCacheHelper= ModelCacheContext.getOrCreate(modelid);
		Member member = new Member(modelCacheHelper.getDimension(dimKey));
		member.setId(Long.parseLong(id));
		member.setName(name);
		member.setNumber(varNumber);
		return member;
	}
	
	// 查询模型上变量的数据ID和名称
	public static String getVarNameID(Boolean getName,String dimKey,String number,String nameOrId,Map<String,Map<String,String>> varNumberNameMap){
		if(!TemplateVarCommonUtil.checkIsVar(number,dimKey)){
			return nameOrId;
		}
		if(varNumberNameMap==null || varNumberNameMap.size()==0){
			return nameOrId;
		}
		// number : variablets+jan
		Map<String,String> varNumberName = varNumberNameMap.get(dimKey);
		if(varNumberName==null ){
			return nameOrId;
		}
		// An offset suffix is cut off before the lookup. For example "v1+2" or "v1-2" becomes
		// "v1". The check is indexOf>0, so a sign in the first position is left in place.
		if(number.indexOf("+")>0){
			 String[] str = number.split("[+]");
			 number=str[0].trim();
		}
		if(number.indexOf("-")>0){
			 String[] str = number.split("-");
			 number=str[0].trim();
		}
		String varNumAndId = varNumberName.get(number);
		if (varNumAndId == null) {
			throw new VarException(ResManager.loadResFormat("模板上的维度%1设置的维度变量%2不存在。", "TemplateVarUtil_1", "epm-eb-spread", dimKey,number));
		}
		// Map values have the form "name!id". "Jan!1001" gives the name "Jan" or the id "1001".
		if(getName){
			return varNumAndId.split("!")[0];
		}else{
			return varNumAndId.split("!")[1];
		}		
	}
	
	/**
	 * Adds the Member objects that the template member stands for to OneDimension_members, and
	 * records its number in membernums when that set is given. The variable list is loaded only
	 * when the caller passes none or an empty one, and it is returned so the caller can pass it
	 * back on the next call for the same dimension and avoid another query.
	 */
	public static DynamicObjectCollection addVar2DimLst(Long modelid,IDimension dimension, IDimensionMember member,
			Set<Member> OneDimension_members, Set<String> membernums,DynamicObjectCollection varList) {
		if(!TemplateVarCommonUtil.checkIsVar("isNeedVar","")){
			return varList;
		}
		if (varList == null || varList.size() == 0) {
			varList = TemplateVarCommonUtil.getVarList(modelid, dimension.getNumber(),null,null);
		}
		if (varList == null || varList.size() == 0) {
			TemplateVarCommonUtil.doLog(StringUtils.join(new String[] { "dimension has no var:",dimension.getNumber() }),log);
			return varList;
		}
		if (membernums != null) {
			membernums.add(member.getNumber());
		}
		addDimension(member,OneDimension_members,varList);
		return varList;
	}

	/**
	 * Appends the dimension's variables to a tree entry list. The synthetic root nodes are added
	 * first, and their type is taken from dcs.get(0), so when dcs is empty no roots are added but
	 * the variable rows still are. Top-level variable rows are re-parented under node "33" when
	 * grouptype is "2" and under node "22" otherwise. These are the year and period node ids that
	 * setVarDefaultRoot creates for the budget period dimension.
	 */
	public static void addVar2TreeEntryRoot(String needVar,Long modelid, String varDimension,List<DynamicObject> dcs,String varType){
		if(dcs == null || needVar==null){
			return;
		}
		if(!TemplateVarCommonUtil.checkIsVar(needVar,"")){
			return;
		}
		DynamicObjectCollection query = TemplateVarCommonUtil.getVarList(modelid,varDimension,null,varType);
		if(query == null || query.size()==0){
			return;
		}
		setVarDefaultRoot(dcs,varType,varDimension);
		for(DynamicObject object : query){
			if(object.get("parent") == null || object.get("parent").equals("") || object.get("parent").equals(ROOTID)){
				if("2".equals(object.get("grouptype"))){
					object.set("parent","33");
				}else{
					object.set("parent","22");
				}
			}
			dcs.add(object);
		}
	}

	/**
	 * Returns the variable rows with the synthetic root nodes appended. Unlike
	 * addVar2TreeEntryRoot, it leaves the parent of each row unchanged. It returns null when
	 * needVar is null or the variable switch is off, and the empty or null query result as it is.
	 */
	public static DynamicObjectCollection getVar2TreeEntryRoot(String needVar,Long modelid, String varDimension,String varType){
		if(needVar==null){
			return null;
		}
		if(!TemplateVarCommonUtil.checkIsVar(needVar,"")){
			return null;
		}
		DynamicObjectCollection query = TemplateVarCommonUtil.getVarList(modelid,varDimension,null,varType);
		if(query == null || query.size()==0){
			return query;
		}
		setVarDefaultRoot(query,varType,varDimension);
		return query;
	}
	
	/**
	 * Fills a lookup list with one three-element row [id, number, name] for each variable matching
	 * lookupNumber. For the budget period dimension it may also append one formula row (see
	 * doForumula). Nothing is added when any of dimension, dcs or needVar is null.
	 */
	public static void addVar2FixLookUp(String needVar,Long modelid, IDimension dimension,String lookupNumber,List<Object> dcs){
		if(dimension==null || dcs==null || needVar==null){
			return ;
		}
		if(!TemplateVarCommonUtil.checkIsVar(needVar,"")){
			return;
		}
		String varDimensionNumber=dimension.getNumber();
		DynamicObjectCollection query = TemplateVarCommonUtil.getVarList(modelid,varDimensionNumber,lookupNumber,null);
		if(query != null){
			for(DynamicObject object : query){
				List<Object> arr = new ArrayList<>(16);
				arr.add(object.getString("id"));
				arr.add(object.getString("number"));
				arr.add(object.getString("name"));
				dcs.add(arr);
			}
		}
		//  添加期间变量公式。
		if(varDimensionNumber.equalsIgnoreCase(SysDimensionEnum.BudgetPeriod.getNumber())){
			 doForumula(modelid,varDimensionNumber,lookupNumber,dcs);
		}		
	}
	
 	/**
	  * 如果输入变量+变量 则不需要去补+变量公式
	 */
	private static boolean checkLookupNumber(String lookupNumber){
		// Counts every '+' and '-' in the text. For example "a+b-1" gives 2, which returns true,
		// and "a+1" gives 1, which returns false. A null lookupNumber would throw, so callers
		// check it first.
		Pattern p=Pattern.compile("[+\\-]");
        Matcher m=p.matcher(lookupNumber);
        int count=0;
        while (m.find()) {
        	count ++;
		}
        return count>1;
	}
	
	/**
	 * Adds a formula entry such as "variable+offset" to the lookup rows when the typed text is a
	 * single variable with one offset. It returns early for empty text or text with more than one
	 * sign.
	 */
	private static void doForumula(Long modelid, String varDimension, String lookupNumber, List<Object> dcs) {
		if(lookupNumber==null || lookupNumber.isEmpty()){
			return; 
		}
		if(checkLookupNumber(lookupNumber)){
			return;
		}
		// The map goes from number (without its leading "@") to name. It is never null, so the
		// check below never fires. An empty map yields an empty name set.
		Map<String,String> varNumberNameMap = queryVarNumberName(modelid,varDimension);
		if(varNumberNameMap==null){
			return;
		}
		// The formula pattern is first built from the variable names, so that text typed with a
		// name can be matched.
		Set<String> varNames = new HashSet<>(varNumberNameMap.size());
		varNumberNameMap.entrySet().forEach(entry1->varNames.add(entry1.getValue()));
		String formula = TemplateVarCommonUtil.getFormulaString(varNames, true);
		if(formula==null){
			return ;
		}
		// 按名称匹配不上时改用变量编码匹配
		Matcher findMatcher=TemplateVarCommonUtil.getMatchFormula(lookupNumber,formula);
		if(!findMatcher.matches()){
			formula = TemplateVarCommonUtil.getFormulaString(varNumberNameMap.keySet(), true);
		}	
		// 寻找当前的Number 的 值和名称。
		findMatcher=TemplateVarCommonUtil.getMatchFormula(lookupNumber,formula);
        // A match is used only if it appears in dcs (or dcs is empty), equals the whole lookup
        // text, and carries a '+' or '-'. The number part is cut at the first '+', or at the first
        // '-' when there is no '+'.
        while (findMatcher.find()) {
        	String key=findMatcher.group();
        	if(!isInList(key,dcs)){
        		 continue;
        	}
        	if(!lookupNumber.equals(key)){
        		continue;
        	}
        	if(!key.contains("+") && !key.contains("-")){
        		continue;
        	}
        	int index = key.contains("+")?key.indexOf("+"):key.indexOf("-");
        	String num = key.substring(0, index).trim();
        	String name = varNumberNameMap.get(num);
        	if(num.startsWith("@")){
        		name=varNumberNameMap.get(num.substring(1));
        	}
        	// When the number part is not a known number, it is treated as a name, with or without
        	// a leading "@", and the map is searched in reverse. If several entries share the
        	// name, the last one visited wins. Example: with the map {"cy":"CurYear"} and key
        	// "CurYear+1", num becomes "cy" and name stays "CurYear".
        	if(StringUtils.isEmpty(name)){
        		name = num;
        		for(Map.Entry<String, String> entry : varNumberNameMap.entrySet()){
            		if(name.equals(entry.getValue()) || name.equals(org.apache.commons.lang3.StringUtils.join(new String[]{"@",entry.getValue()}))){
            			num=entry.getKey();
            		}
            	}
        	}
        	if(StringUtils.isEmpty(name) || StringUtils.isEmpty(num)){
        		continue;
        	}
        	// The row is [current time in millis, "@"+number form, name form]. The time serves as
        	// the row id. Continuing the example, "CurYear+1" gives the number form "@cy+1", and
        	// the display form stays "CurYear+1".
        	List<Object> arr = new ArrayList<>(16);
        	arr.add(System.currentTimeMillis());
        	String varInfo="";
        	if(key.startsWith("@")){
        		varInfo=key.substring(1);
        		varInfo=varInfo.replace(name, num);
        	}else{
        		varInfo=key.replace(name, num);
        	}
        	if(!varInfo.startsWith("@")){
        		varInfo=org.apache.commons.lang3.StringUtils.join(new String[]{"@",varInfo});
        	}
        	arr.add(varInfo);
        	varInfo=key;
        	varInfo=varInfo.replace(num, name);
        	arr.add(varInfo);
        	dcs.add(arr);
        }
	}

	/**
	 * An empty list counts as a match, and a null list counts as no match. Otherwise each
	 * element's toString() is compared with the text, ignoring case.
	 */
	private static Boolean isInList(String number,List<Object> dcs){
		if(dcs==null){
			return false;
		}
		if(dcs.size()==0){
			return true;
		}
		for(Object nums : dcs){
			if(nums.toString().equalsIgnoreCase(number)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds a map from number to name for the dimension's variables, with a leading "@" removed
	 * from each number. An empty result means the dimension has no variables.
	 */
	private static Map<String,String> queryVarNumberName(Long modelid,String varDimension){
		Map<String,String> returnMap = new HashMap<>(16);
		DynamicObjectCollection query = TemplateVarCommonUtil.getVarList(modelid,varDimension,null,null);
		if(query == null || query.size()==0){
			return returnMap;
		}
		for(DynamicObject object : query){
			String varNumber = object.getString("number");
			if(varNumber.startsWith("@")){
				varNumber = varNumber.substring(1);
        	}
			returnMap.put(varNumber,object.getString("name"));
		}
		return returnMap;
	}
	

	/**
	 * Turns one template member into Member objects. A variable of grouptype "2" is expanded over
	 * the variable hierarchy according to the member's range scope. Any other member, including a
	 * number with no variable row, is wrapped as it is. Each new Member gets a Dimension that
	 * holds only the number, id and name.
	 */
	private static void addDimension(IDimensionMember member,Set<Member> OneDimension_members, DynamicObjectCollection varList) {
		if(OneDimension_members == null) return;
		// The member's id and name are filled from the variable list before they are read below,
		// so members saved with only a number still get an id and a name.
		reSetIDandName(member,varList);
		Optional<DynamicObject> optional = varList.stream().filter(x->x.getString("number").equals(member.getNumber())).findFirst();
		if(!optional.isPresent()){
			return;
		}
		DynamicObject dynamicObject1 = optional.get();
		if(dynamicObject1==null){
			return;
		}
		if("2".equals(dynamicObject1.getString("grouptype"))){
			List<DynamicObject>  subVarList= new ArrayList<>(16);
			// Hierarchy maps built from grouptype "2" rows only. varMaps groups the rows by their
			// "parent" value, so varMaps.get(id) gives the direct children. idVarMaps indexes the
			// rows by id for the walk up through "parentid". toMap throws if two rows share an id.
			Map<Long,List<DynamicObject>>  varMaps = varList.stream().filter(x->"2".equals(x.getString("grouptype"))).collect(Collectors.groupingBy(x->x.getLong("parent")));
			Map<Long,DynamicObject>  idVarMaps = varList.stream().filter(x->"2".equals(x.getString("grouptype"))).collect(Collectors.toMap(x->x.getLong("id"), x->x));
			// 直接下级移除
			if(RangeEnum.DIRECTSUB_EXCLUDE.getIndex()==member.getScope()){
				subVarList=varMaps.get(member.getId());
			}else if(RangeEnum.DIRECTSUB.getIndex()==member.getScope()){ // 直接下级包括
				subVarList=varMaps.get(member.getId());
				if(subVarList==null){
					subVarList =  new ArrayList<>(16);
				}
				subVarList.add(dynamicObject1);
			}else if(RangeEnum.ALL_EXCLUDE.getIndex()==member.getScope()){  // 所有下级移除
				subVarList=varMaps.get(member.getId());
				// For ALL_EXCLUDE, queryAllCludeMember returns every descendant, deepest levels
				// first, and never returns null. For ALL, the member itself is appended last.
				subVarList = queryAllCludeMember(subVarList,varMaps);
			}else if(RangeEnum.ALL.getIndex()==member.getScope()){  // 所有下级包括
				subVarList=varMaps.get(member.getId());
				subVarList = queryAllCludeMember(subVarList,varMaps);
				subVarList.add(dynamicObject1);
			}else if(RangeEnum.PEERS_EXCLUDE.getIndex()==member.getScope()){  // 同级移除 没处理
				subVarList.add(dynamicObject1);
			}else if(RangeEnum.PEERS.getIndex()==member.getScope()){  // 同级包括 没处理
				subVarList.add(dynamicObject1);
			}else if(RangeEnum.ALL_DETAIL.getIndex()==member.getScope()){  // 所有明细移除
				subVarList=varMaps.get(member.getId());
				subVarList = queryAllCludeMember(subVarList,varMaps);
				// The detail scopes keep descendants whose periodtype is "3", and ALL_NOTDETAIL
				// keeps all the others.
				subVarList = subVarList.stream().filter(x->"3".equals(x.getString("periodtype"))).collect(Collectors.toList());
			}else if(RangeEnum.ALL_DETAIL_INCLUDE.getIndex()==member.getScope()){  // 所有明细包括
				subVarList=varMaps.get(member.getId());
				subVarList = queryAllCludeMember(subVarList,varMaps);
				subVarList = subVarList.stream().filter(x->"3".equals(x.getString("periodtype"))).collect(Collectors.toList());
				subVarList.add(dynamicObject1);
			}else if(RangeEnum.ALL_NOTDETAIL.getIndex()==member.getScope()){  // 所有非明细
				subVarList=varMaps.get(member.getId());
				subVarList = queryAllCludeMember(subVarList,varMaps);
				subVarList = subVarList.stream().filter(x->!"3".equals(x.getString("periodtype"))).collect(Collectors.toList());
			}else if(RangeEnum.ANCESTOR.getIndex()==member.getScope()){  // 下级 包括 所有上级
				// The ancestor scopes start from the member's parent chain, nearest parent first.
				subVarList=queryParentMmeber(dynamicObject1,idVarMaps);
				subVarList.add(dynamicObject1);
			}else if(RangeEnum.ANCESTOR_EXCLUDE.getIndex()==member.getScope()){  // 下级移除 所有上级
				subVarList=queryParentMmeber(dynamicObject1,idVarMaps);
			}else{
				subVarList.add(dynamicObject1);
			}
			// A scope with no matching variables, for example DIRECTSUB_EXCLUDE on a variable with
			// no children, adds nothing.
			if(subVarList ==null || subVarList.isEmpty()){
				return;
			}
			// The rows are ordered by periodtype, then by number, both as strings. Both fields
			// must be non-null, or compareTo throws.
			subVarList=subVarList.stream()
		    .sorted((e1, e2) -> {
		    	if(e1.getString("periodtype").equals(e2.getString("periodtype"))){
		    		return e1.getString("number").compareTo(e2.getString("number"));
		    	}else{
		    		return e1.getString("periodtype").compareTo(e2.getString("periodtype"));
		    	}
		    })
		    .collect(Collectors.toList());
			for(DynamicObject dynamicObject :subVarList){
				Member varMember = new Member();
				varMember.setId(dynamicObject.getLong("id"));
				varMember.setNumber(dynamicObject.getString("number"));
				varMember.setName(dynamicObject.getString("name"));
				//Dimension 只设置了编码、ID和名称
				Dimension dim = new Dimension();
				dim.setNumber(dynamicObject.getString("number"));
				dim.setShortNumber(dynamicObject.getString("number"));
				dim.setId(varMember.getId());
				dim.setName(dynamicObject.getString("name"));
				varMember.setDimension(dim);
				OneDimension_members.add(varMember);
			}
			
		}else{
			Member varMember = new Member();
			varMember.setId(member.getId());
			varMember.setNumber(member.getNumber());
			varMember.setName(member.getName());
			//Dimension 只设置了编码、ID和名称
			Dimension dim = new Dimension();
			dim.setNumber(member.getNumber());
			dim.setShortNumber(member.getNumber());
			dim.setId(varMember.getId());
			dim.setName(member.getName());
			varMember.setDimension(dim);
			OneDimension_members.add(varMember);
		}
	}
	
	/**
	 * Walks up through "parentid" until an id is not found in idVarMaps. It returns the parent,
	 * then the grandparent, and so on. The parent chain must end, because a cycle would recurse
	 * without limit.
	 */
	private static List<DynamicObject> queryParentMmeber(DynamicObject dynamicObject1, Map<Long, DynamicObject> idVarMaps) {
		List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
		if(dynamicObject1==null){
			return dynamicObjectList;
		}
		DynamicObject dynamicObject = idVarMaps.get(dynamicObject1.getLong("parentid"));
		if(dynamicObject!=null){
			dynamicObjectList.add(dynamicObject);
			List<DynamicObject> dynamicObjectList1 = queryParentMmeber(dynamicObject,idVarMaps);
			if(dynamicObjectList1 == null || dynamicObjectList1.isEmpty()){
				return dynamicObjectList;
			}
			dynamicObjectList.addAll(dynamicObjectList1);
		}
		return dynamicObjectList;
	}

	/**
	 * Returns every descendant of the given rows. The deeper levels come first and each level's
	 * own rows follow. Example: with A→[B] and B→[C], the call with [B] yields [C, B]. Null or
	 * empty input gives an empty list.
	 */
	private static List<DynamicObject> queryAllCludeMember(List<DynamicObject> directSub,Map<Long, List<DynamicObject>> varMaps) {
		List<DynamicObject> newAllMember = new ArrayList<>(16);
		if(directSub == null || directSub.isEmpty()){
			return newAllMember;
		}
		for(DynamicObject dynamicObject : directSub){
			List<DynamicObject> dynamicObjectList = varMaps.get(dynamicObject.getLong("id"));
			if(dynamicObjectList ==null || dynamicObjectList.isEmpty()){
				continue;
			}
			List<DynamicObject> dynamicObjectList1 =  queryAllCludeMember(dynamicObjectList,varMaps);
			if(dynamicObjectList1 == null || dynamicObjectList1.isEmpty()){
				continue;
			}
			newAllMember.addAll(dynamicObjectList1);
		}
		newAllMember.addAll(directSub);
		return newAllMember;
	}

	/**
	 * Only the first variable whose number matches, ignoring case, is used. Only an id or name
	 * that is still null gets filled.
	 */
	private static void reSetIDandName(IDimensionMember member, DynamicObjectCollection varList) {
		if(varList==null){
			return;
		}
		for(DynamicObject object : varList){
			if(!member.getNumber().equalsIgnoreCase(object.getString("number"))){
				continue;
			}
			if(member.getId() == null){
				member.setId(object.getLong("id"));
			}
			if(member.getName() == null){
				member.setName(object.getString("name"));
			}
			break;
		}
	}

	/**
	 * Appends the root node "11" under ROOTID. For the budget period dimension it also appends
	 * node "33" (year variables) and node "22" (period variables) under "11". When onlySingle is
	 * "onlySingle" the year node is left out, and when it is "onlyMultiVar" the period node is
	 * left out. A null or empty value keeps both nodes.
	 */
	private static void setVarDefaultRoot(List<DynamicObject> dcs,String onlySingle,String varDimension){
		if(dcs == null || dcs.size() == 0){
			return;
		}
		//------------------ 变量
		DynamicObject varroot = genNode(dcs.get(0).getDynamicObjectType(),"11", ResManager.loadKDString("变量", "TemplateVarUtil_0", "epm-eb-spread"),ROOTID,"Variable");
		dcs.add(varroot);	
		
		if(SysDimensionEnum.BudgetPeriod.getNumber().equals(varDimension)){
			//---------------年
			if(StringUtils.isEmpty(onlySingle) || !"onlySingle".equals(onlySingle)){
				DynamicObject varroot2 = genNode(dcs.get(0).getDynamicObjectType(),"33", ResManager.loadKDString("年变量", "TemplateVarUtil_3", "epm-eb-spread"),"11","Year variables");
				dcs.add(varroot2);	
			}
			//---------------期间
			if(StringUtils.isEmpty(onlySingle) || !"onlyMultiVar".equals(onlySingle)){
				DynamicObject varroot1 = genNode(dcs.get(0).getDynamicObjectType(),"22", ResManager.loadKDString("期间变量", "TemplateVarUtil_2", "epm-eb-spread"),"11","Period variables");
				dcs.add(varroot1);	
			}
		}
	}
	
	/**
	 * Only properties that the row type defines are set, so one helper serves different tree entry
	 * types. The node is marked as a non-leaf with sequence 1.
	 */
	private static DynamicObject genNode(DynamicObjectType dynamicObjectType,String id,String name,String parentId,String displayNumber){
		DynamicObject varroot = new DynamicObject(dynamicObjectType);
		if(varroot.getDynamicObjectType().getProperty("id")!=null){
			varroot.set("id",id);
		}
		if(varroot.getDynamicObjectType().getProperty("number")!=null){
			varroot.set("number",displayNumber);
		}
		if(varroot.getDynamicObjectType().getProperty("name")!=null){
			varroot.set("name",ResManager.loadKDString(name, "TemplateVarUtil_0", "epm-eb-spread"));
		}
		if(varroot.getDynamicObjectType().getProperty("parent")!=null){
			varroot.set("parent", parentId);
		}
		if(varroot.getDynamicObjectType().getProperty("longnumber")!=null){
			varroot.set("longnumber", TemplateVarCommonUtil.getVarDisplayNumber());
		}
		if(varroot.getDynamicObjectType().getProperty("memberid")!=null){
			varroot.set("memberid", id);
		}
		if(varroot.getDynamicObjectType().getProperty("aggoprt")!=null){
			varroot.set("aggoprt", "");
		}
		if(varroot.getDynamicObjectType().getProperty("pid")!=null){
			varroot.set("pid",1);
		}
		if(varroot.getDynamicObjectType().getProperty("level")!=null){
			varroot.set("level", "");
		}
		if(varroot.getDynamicObjectType().getProperty("isleaf")!=null){
			varroot.set("isleaf",0);
		}
		if(varroot.getDynamicObjectType().getProperty("dseq")!=null){
			varroot.set("dseq", 1);
		}
		return varroot;
	}
	
	/**
	 * Returns null for null or empty input. Otherwise the result always holds both keys, each with
	 * a list that may be empty, and the input order is kept.
	 */
	private static Map<String,List<String>> splitVarNumbers(String dimension, List<String> numbers){
		if(numbers == null || numbers.size()==0){
			return null;
		}
		Map<String,List<String>> returnMap = new HashMap<>(16);
		List<String> varNumbers = new ArrayList<>(16);
		List<String> noVarNumbers = new ArrayList<>(16);
		for(String number: numbers){
			if(TemplateVarCommonUtil.checkIsVar(number,dimension)){
				varNumbers.add(number);
				continue;
			}
			noVarNumbers.add(number);
		}
		returnMap.put(CONST_VAR,varNumbers);
		returnMap.put(CONST_NOVAR,noVarNumbers);
		return returnMap;
	}
	/**
	 * Looks up ordinary member numbers in the model cache, and builds variable numbers from the
	 * "name!id" map of the dimension. The result lists the cached members first and the variables
	 * after them. Unlike getVarNameID, this method does not strip a "+" or "-" suffix, and an
	 * unknown variable raises KDBizException.
	 */
	public static List<Member> getMemberVar(IModelCacheHelper modelCacheHelper, List<String> numbers, String dimension,Map<String,Map<String,String>>varNumberNameMap){		
		if(varNumberNameMap==null || !TemplateVarCommonUtil.checkIsVar("isNeedVar","")){
			return modelCacheHelper.getMembers(dimension,numbers);
		}
		List<Member> returnLists = new ArrayList<>(16);
		Map<String,List<String>> splitNumbers = splitVarNumbers(dimension,numbers);
		if(splitNumbers == null){
			return returnLists;
		}
		List<String> novarNumbers = splitNumbers.get(CONST_NOVAR);
		if(novarNumbers!=null && novarNumbers.size()>0){
			returnLists.addAll(modelCacheHelper.getMembers(dimension,novarNumbers));
		}
		List<String> varNumbers = splitNumbers.get(CONST_VAR);
		if(varNumbers == null || varNumbers.size()==0 ){
			return returnLists;
		}
		Map<String,String> varNumberMap = varNumberNameMap.get(dimension);
		if(varNumberMap == null || varNumberMap.size()==0 ){
			return returnLists;
		}
		Member varMember;
		String varNameId;
		for(String number: varNumbers){
			varMember = new Member();
			varNameId = varNumberMap.get(number);
			if (varNameId == null) {
				throw new KDBizException(ResManager.loadResFormat("模板上的维度%1设置的维度变量%2不存在。", "TemplateVarUtil_1", "epm-eb-spread", dimension,number));
			}
			varMember.setId(Long.parseLong(varNameId.split("!")[1]));
			varMember.setNumber(number);
			varMember.setName(varNameId.split("!")[0]);
			returnLists.add(varMember);
		}
		return returnLists;
	}
	
    /**
     * Compares the variables declared for a task list with those used by its templates, and
     * returns null when both checks pass. For pages other than task and tasklist, the declared
     * variables come from the task list's stored variables. For those two pages they come from the
     * varListEntries rows, which must then be non-null.
     */
    public static String checkVarInTemplate(Long taskPack, BizModel model,DynamicObjectCollection varListEntries,List<Long> templateIds,String fromPage) {
    	if(!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")){
			return null;
		}
		Set<Long> taskPackSet = new HashSet<>(16);
		if (taskPack != null) {
			taskPackSet.add(taskPack);
		}
		Map<String, List<String>> taskVariable = new HashMap<>(16);
		Map<String, Map<String, Object>> accountVarMember = new HashMap<>(16);
		if(!FROM_TASK.equals(fromPage) && !FROM_TASKLIST.equals(fromPage)){		
			Map<Long, Map<String, Map<String,String>>>  taskListVariables= TemplateVarCommonUtil.getTaskListVarMapByTaskList(model.getId(),taskPackSet);
			// Only the first task list entry is used. With one taskPack, the set passed to the
			// query holds at most one id.
			if(taskListVariables.size() != 0){
				Map<String, Map<String,String>> taskListVariable = taskListVariables.entrySet().iterator().next().getValue();
				for(Map.Entry<String, Map<String,String>> entry : taskListVariable.entrySet() ){
					List<String> varList= new ArrayList<>(entry.getValue().keySet());
					taskVariable.put(entry.getKey(),varList);
				}
			}
			accountVarMember = TemplateVarCommonUtil.getTaskListAccountVarMember(taskPack);
		}else{
			// Account variables also keep their variablejson parsed into a map, because the
			// account check needs the member details. Every variable is also listed under its
			// dimension number.
			for (DynamicObject entry : varListEntries) {
				String dimension =entry.getString("dimension.number");
				String varNum=entry.getDynamicObject("variablenumber").getString("number");
				if (SysDimensionEnum.Account.getNumber().equals(dimension)) {
					String memberJson = entry.getString("variablejson");
					accountVarMember.put(varNum,SerializationUtils.fromJsonString(memberJson, Map.class));
				}
				List<String> var=taskVariable.get(dimension);
				if(var==null){
					var = new ArrayList<>(16);
				}
				var.add(varNum);
				taskVariable.put(dimension, var);
			}
		}
		Map<String, List<String>> variables = new HashMap<>(16);	
		Map<Long, Map<String, List<String>>> variablesInDataset=new HashMap<>(16);
		// For tasklist and dispatch the templateIds argument is ignored. The template ids are read
		// from the eb_task entries of the task list instead.
		if(FROM_TASKLIST.equals(fromPage) || FROM_DISPATCH.equals(fromPage)){
			DynamicObjectCollection tasks = QueryServiceHelper.query("eb_task", "entryentity.templateid", new QFilter[]{new QFilter("tasklist", "in", taskPackSet)});
			templateIds = tasks.stream().map(e->e.getLong("entryentity.templateid")).collect(Collectors.toList());
		}
		variablesInDataset=TemplateVarCommonUtil.getVarDimFromTemplateIds(templateIds);
		if(variablesInDataset==null) {
			return null;
		}
		mergeVariables(variablesInDataset, variables);
		String checkVar=TemplateVarCommonUtil.checkVarAndRetErrMessage(taskVariable, variables, FROM_DISPATCH.equals(fromPage),false);
		String checkAccount=TemplateVarCommonUtil.checkAccountVarByMember(accountVarMember,variablesInDataset,model.getId());
	    if(StringUtils.isEmpty(checkVar) && StringUtils.isEmpty(checkAccount)){
	        return null;
	    }
	    String errInfo=null;
	    if(StringUtils.isEmpty(checkVar)){
	    	errInfo=checkAccount;
	    }else if(StringUtils.isEmpty(checkAccount)){
	    	errInfo=checkVar;
	    }else{
	    	// When both checks fail, the last character of the variable message is dropped and the
	    	// account message is appended after a full-width semicolon. For example "A." and "B"
	    	// give "A；B".
	    	errInfo=checkVar.substring(0,checkVar.length()-1) + "；"+checkAccount;
	    }
	    return errInfo;
	   }

	
		
	/**
	 * Builds the union of every dataset's variables, dimension by dimension, into the given map. A
	 * HashSet removes duplicates, so the order of each list is not kept.
	 */
	public static void mergeVariables(Map<Long, Map<String, List<String>>> variablesInDataset,	Map<String, List<String>> variables) {
		for (Map.Entry<Long, Map<String, List<String>>> mapEntry : variablesInDataset.entrySet()) {
			mapEntry.getValue().forEach((key,value) -> {
				List<String> list = variables.computeIfAbsent(key,k->new ArrayList<>(16));
				Set<String> vars = new HashSet<>(value);
				vars.addAll(list);
				list.clear();
				list.addAll(vars);
			});
		}
	}

	/**
     * 检查方案中的变量在模板中是否存在
     */
    public static String checkVarInTemplate(BizModel model,DynamicObjectCollection varListEntries,List<Long> bgmdTempIds,Set<Long> applyTempIds) {
    	
    	// Same check as the task-list variant, but the declared variables come from the scheme
    	// rows, and the used variables come from two template sources: bgmd template ids and apply
    	// template ids. It returns null only when both sources return null.
    	if(!TemplateVarCommonUtil.checkIsVar("isNeedVar","")){
			return null;
		}
    	
        Map<String, List<String>> schemeVariable = new HashMap<>(16);
		Map<String, Map<String, Object>> accountVarMember = new HashMap<>(16);
		Map<String, List<String>> variables = new HashMap<>(16);	
    	
		Map<Long, Map<String, List<String>>> variablesInDataset = TemplateVarCommonUtil.getVarDimFromTemplateIds(bgmdTempIds);
		Map<Long,Map<String,Set<String>>> variablesInDataset1 = TemplateVarCommonUtil.getVarDimByApplyTempIds(applyTempIds);
		if(variablesInDataset == null && variablesInDataset1==null) {
			return null;
		}
		variablesInDataset = mergeVarInfo(variablesInDataset,variablesInDataset1);
		
		mergeVariables(variablesInDataset, variables);
		getSchemeVariable(varListEntries, accountVarMember, schemeVariable);
		String checkVar = TemplateVarCommonUtil.checkVarAndRetErrMessage(schemeVariable, variables, false,true);
		String checkAccount = TemplateVarCommonUtil.checkAccountVarByMember(accountVarMember, variablesInDataset, model.getId());

        if(StringUtils.isEmpty(checkVar) && StringUtils.isEmpty(checkAccount)) {
            return null;
        }
	    String errInfo=null;
	    if(StringUtils.isEmpty(checkVar)){
	    	errInfo=checkAccount;
	    }else if(StringUtils.isEmpty(checkAccount)){
	    	errInfo=checkVar;
	    }else{
	    	errInfo=checkVar.substring(0,checkVar.length()-1) + "；"+checkAccount;
	    }
        return errInfo;
    }
    
    /**
     * Adds the second map's variables into the first, and creates the first when it is null. The
     * first map is modified and returned. Lists are appended to without removing duplicates, which
     * mergeVariables does later.
     */
    public static  Map<Long,Map<String,List<String>>>  mergeVarInfo(Map<Long,Map<String,List<String>>> variablesInDataset,Map<Long, Map<String,Set<String>>> variablesInDataset1) {
    	if(variablesInDataset==null){
    		variablesInDataset = new HashMap<>(16);
    	}
    	if(variablesInDataset1==null){
    		return variablesInDataset;
    	}
    	for(Map.Entry<Long,Map<String,Set<String>>> varEntry:variablesInDataset1.entrySet()){
    		Long datasetId=varEntry.getKey();
    		Map<String,Set<String>> varInfo=varEntry.getValue();
    		Map<String, List<String>> dimVars = variablesInDataset.computeIfAbsent(datasetId,key->new HashMap<>(16));
    		varInfo.forEach((dimNum,varNums)->{
    			List<String> eVarNums = dimVars.computeIfAbsent(dimNum,key->new ArrayList<>(16));
    			eVarNums.addAll(varNums);
    		});
    	}
    	return variablesInDataset;
    }
    
    /**
     * Collects the scheme ids linked to the given apply templates, then lists the variable numbers
     * of each dimension under each key of the result of queryAllVarValueByScheme. Entries or
     * dimensions without values are skipped. The try-with-resources closes the DataSet before the
     * second query runs.
     */
    public static Map<Long,Map<String,List<String>>>  getRefRptSchemeVars(Collection<Long> tempIds) {
    	Map<Long,Map<String,List<String>>> result = new HashMap<>(16);
    	Set<Long> refSchemeIds = new HashSet<>();
    	try(DataSet dataSet = QueryServiceHelper.queryDataSet("getRefRptSchemeVars", "eb_templateorg", "scheme", new QFilter("applytemplate", "in", tempIds).toArray(), null)) {
			for(Row row : dataSet){
	    		refSchemeIds.add(row.getLong("scheme"));
	    	}
		}
    	Map<Long, Map<String, Map<String, String>>> allVarValueByScheme = ReportVarUtil.queryAllVarValueByScheme(refSchemeIds,false);
    	if(allVarValueByScheme == null) {
    		return result;
    	}
    	for(Map.Entry<Long, Map<String, Map<String, String>>> entry : allVarValueByScheme.entrySet()) {
    		Long assignRecordId = entry.getKey();
    		Map<String, Map<String, String>> varInfo = entry.getValue();
    		if(varInfo == null || varInfo.size()==0) {
    			continue;
    		}
    		Map<String, List<String>> refAssignVarInfo = result.computeIfAbsent(assignRecordId, e -> new HashMap<>());
    		for(Map.Entry<String, Map<String, String>> varEntry : varInfo.entrySet()) {
    			String dimNum = varEntry.getKey();
    			if(varEntry.getValue() == null || varEntry.getValue().size() == 0) {
    				continue;
    			}
    			List<String> dimVarInfo = refAssignVarInfo.computeIfAbsent(dimNum, e -> new ArrayList<>());
    			dimVarInfo.addAll(varEntry.getValue().keySet());
    		}
    	}
    	return result;
    }
    
    /**
     * Groups the variable numbers of the rows by dimension number into taskVariable, which must be
     * non-null. Passing null for accountVarMember skips parsing the account variablejson.
     */
    public static void getSchemeVariable(DynamicObjectCollection varListEntries,Map<String, Map<String, Object>> accountVarMember,Map<String, List<String>> taskVariable) {
    	for (DynamicObject entry : varListEntries) {
    		String dimension =entry.getString("dimension.number");
			String varNum = entry.getDynamicObject("variablenumber").getString("number");
			if (SysDimensionEnum.Account.getNumber().equals(dimension) && accountVarMember!=null) {
				String memberJson = entry.getString("variablejson");
				accountVarMember.put(varNum,SerializationUtils.fromJsonString(memberJson, Map.class));
			}
			List<String> var = taskVariable.get(dimension);
			if (var == null) {
				var = new ArrayList<>(16);
			}
			var.add(varNum);
			taskVariable.put(dimension, var);
		}
    }
    

	/**
     * 校验科目变量是否被删
     *
     * @param templateModel 模板
     * @param pageViewDims  页面维度和视点维度
     * @param colDims       列维度
     * @param rowDims       行维度
     * @param isFix         固定区域是否为科目维度
     */
    public static String checkAccountVar(ITemplateModel templateModel, Collection<String> pageViewDims,
                                       Collection<String> colDims, Collection<String> rowDims, Boolean isFix) {
			// Finds the account member numbers that the template uses and checks them against the
			// dataset's variables.
			String accountNum = SysDimensionEnum.Account.getNumber();
			List<String> memberNumList = new ArrayList<>(16);
			BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
			Long dataSet = templateBaseInfo.getDatasetID();
			Long model = templateBaseInfo.getModelID();
			
	        // The page entries are searched first whenever the account dimension is in
	        // pageViewDims. Next come the row or column partitions. The viewpoint entries are the
	        // fallback.
	        if (pageViewDims.contains(accountNum)) {
	            List<IPageDimensionEntry> pageMemEntry = templateModel.getPagemembentry();
	            for (IPageDimensionEntry pageMember : pageMemEntry) {
	                if (accountNum.equals(pageMember.getDimension().getNumber())) {
	                	memberNumList = pageMember.getMembers().stream().map(IBaseEntry::getNumber).collect(Collectors.toList());
	                    break;
	                }
	            }
	        } else if (colDims.contains(accountNum)||rowDims.contains(accountNum))  {
	        	List<RowColPartition> partition = new ArrayList<>(16);
	        	// A fixed account area returns null at once, so no check is made.
	        	if (isFix) {
	        		return null;
	        	}else if(colDims.contains(accountNum)) {
	        		 partition = templateModel.getPartitionSetting().getColPartition();
	        	}else if(rowDims.contains(accountNum)) {
	        		 partition = templateModel.getPartitionSetting().getRowPartition();
	        	}
	        	if(partition!=null) {
	        		memberNumList= getAccountNumbers(partition, accountNum);
	        	}
	        } else {
	            List<IViewPointDimensionEntry> hideDimEntries = templateModel.getViewpointmembentry();
	            for (IViewPointDimensionEntry hideDimEntry : hideDimEntries) {
	                if (accountNum.equals(hideDimEntry.getDimension().getNumber())) {
	                	memberNumList = Collections.singletonList(hideDimEntry.getMember().getNumber());
	                    break;
	                }
	            }
	        }
	        return TemplateVarCommonUtil.checkVarOfAccountByDataSet(memberNumList, model, dataSet);
	    }

	/**
	 * Returns the account members of the first partition whose account entry has members. It
	 * returns an empty list when none does, and checks only the first account entry in each
	 * partition.
	 */
	private static List<String> getAccountNumbers(List<RowColPartition> colPartition, String accountNum) {
		List<String> memberNumList = new ArrayList<>(16);
		for (RowColPartition col : colPartition) {
			List<IRowColDimensionEntry> rowColDimensionEntries = col.getRowColDimensionEntries();
			for (IRowColDimensionEntry rowColDimensionEntry : rowColDimensionEntries) {
				if (accountNum.equals(rowColDimensionEntry.getDimension().getNumber())) {
					memberNumList = rowColDimensionEntry.getMembers().stream().map(IBaseEntry::getNumber).collect(Collectors.toList());
					break;
				}
			}
			if(memberNumList.size()!=0){
				return memberNumList;
			}
		}
		return memberNumList; 
	}

}
