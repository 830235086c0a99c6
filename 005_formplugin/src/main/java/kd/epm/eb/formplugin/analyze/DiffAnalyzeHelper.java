/*
 * Static helpers for the difference-analysis form. They turn a saved scheme entity (a header plus
 * an "entryentity" list of columns) into a DiffAnalyzeScheme, check and create default schemes,
 * and fetch dimension members filtered by permission. The row-expansion helpers insert member rows
 * into the first sheet of a spread manager and keep the manager's row-to-DiffCellDimMember list
 * index-aligned with the sheet; refreshGroupNodeType later reads that list, along with cell
 * indents, to push outline node types to the SpreadContainer. Custom column expressions refer to
 * other columns as "A" plus the entry id, the same token dynamicObject2SchemeObject sets as each
 * row index. updateQuotes rebuilds a scheme's member-reference records from its column configs.
 */
package kd.epm.eb.formplugin.analyze;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.QuickAnalyzeActionEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.metadata.DataRow;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

public class DiffAnalyzeHelper {
	
	private static final Log log = LogFactory.getLog(DiffAnalyzeHelper.class);
	
	/**
	 * 将方案实体转成方案对象
	 * @param dynamicObject
	 * @return
	 */
	public static DiffAnalyzeScheme dynamicObject2SchemeObject(DynamicObject dynamicObject){
		// Returns null for a null entity; otherwise each "entryentity" row becomes one column, in
		// entry order, backed by a fresh DataRow.
		if(dynamicObject != null){
			DiffAnalyzeScheme scheme = new DiffAnalyzeScheme();
			List<DiffAnalyzeScheme.DiffAnalyzeColumn> analyzeColumns = new LinkedList<>();
			scheme.setAnalyzeColumns(analyzeColumns);
			
			scheme.setConfigJson(dynamicObject.getString("configjson"));
			
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			
			IDataRow dataRow = null;
			Map<String, String> configMap = null;
			String colconfigjson = null;
			for (DynamicObject ob : entryentity) {
				dataRow = new DataRow();
				// The index "A<id>" is the token custom expressions use to refer to this column;
				// for example, an entry with id 123 becomes A123.
				dataRow.setIndex("A" + ob.getString("id"));
				int coltype = ob.getInt("coltype");
				dataRow.setDataRowType(DataRowEnum.valueOf(coltype));

				DiffAnalyzeScheme.DiffAnalyzeColumn diffAnalyzeColumn = new DiffAnalyzeScheme.DiffAnalyzeColumn(ob.getString("colname"), false,
						dataRow);
				analyzeColumns.add(diffAnalyzeColumn);

				// A column with an empty config keeps the DataRow defaults and gets no display
				// format.
				if (StringUtils.isNotEmpty(colconfigjson = ob.getString("colconfigjson"))) {
					configMap = SerializationUtils.fromJsonString(colconfigjson, Map.class);
					if (coltype == DataRowEnum.DATA.getIndex()) {
						// The offset key is removed so that setMetas receives only the remaining
						// keys. The letters Y, Q and M are stripped, so an offset of "-1Y" becomes
						// the lead "-1".
						String removeValue = configMap.remove("_PERIOD_OFFSET");
						if (removeValue != null) {
							dataRow.setLead(removeValue.replaceAll("Y", "").replaceAll("Q", "").replaceAll("M", ""));
						}
						dataRow.setMetas(configMap);
						// Data columns skip the display-format step below, so only non-data
						// columns read "_DISP_FORMAT".
						continue;
					} else if (coltype == DataRowEnum.CUSTOM.getIndex()) {
						dataRow.setExpression(configMap.get("_EXPRESSION"));
						
						// Only the first A<digits> match becomes the reference index; for example,
						// the expression "A12-A15" gives refIndex "A12".
						Pattern pattern = Pattern.compile("A[0-9]+");
						Matcher matcher = pattern.matcher(dataRow.getExpression());
						if(matcher.find()){
							dataRow.setRefIndex(matcher.group());
						}
					}
					diffAnalyzeColumn.setDisplayFormat(configMap.get("_DISP_FORMAT"));
				}
			}
			return scheme;
		}
		return null;
	}
	
	/**
	 * 设置多选F7的展示值
	 * @param f7Value
	 * @param f7Key
	 * @param formView
	 */
	public static void setMultiSelectF7Value(List<Map<String, String>> f7Value,String f7Key,IFormView formView){
		// Does nothing if any argument is null.
		if(f7Value != null && f7Key != null && formView != null){
			IPageCache pageCache = formView.getService(IPageCache.class);
	        StringBuilder displayValue = new StringBuilder();
	        for(Map<String, String> map : f7Value){
	        	// Integer.parseInt throws NumberFormatException when "scope" is missing or not
	        	// numeric, so every map must carry a numeric scope.
	        	buildMultiSelectF7ReturnValue(displayValue, map.get("name"), Integer.parseInt(map.get("scope")));
	        }
	        // The raw selection is cached as JSON under the same key as the field, so the full
	        // list can be read back later while the field shows only text.
	        pageCache.put(f7Key, SerializationUtils.toJsonString(f7Value));
	        formView.setVisible(true, new String[] { f7Key });
	        // Every name is appended with a trailing comma, so the last character is dropped:
	        // "A,B," becomes "A,B". When the first comma sits at index 0 or is absent, which
	        // includes an empty selection, the field is cleared.
	        formView.getModel().setValue(f7Key,
	                displayValue.indexOf(",") > 0 ? displayValue.substring(0, displayValue.length() - 1) : "");
		}
	}
	
	/**
	 * Copies each row's memberid, scope, number, name and pid into a string map, with memberid
	 * stored under "id". A null collection gives an empty list.
	 */
	public static List<Map<String, String>> toListOfMap(DynamicObjectCollection rows){
		List<Map<String, String>> list = new ArrayList<>();
		if(rows != null){
			for(int i = 0;i < rows.size();i++){
				Map<String, String> map = new HashMap<>();
				map.put("id", rows.get(i).getString("memberid"));
				map.put("scope",rows.get(i).getString("scope"));
				map.put("number",rows.get(i).getString("number"));
				map.put("name",rows.get(i).getString("name"));
				map.put("pid",rows.get(i).getString("pid"));
				list.add(map);
			}
		}
		return list;
	}
	
	/**
	 * Same mapping as the DynamicObjectCollection overload, but it reads the row data map. The +
	 * "" turns a missing value into the text "null" rather than a null reference.
	 */
	public static List<Map<String, String>> toListOfMap(ListSelectedRowCollection rows){
		List<Map<String, String>> list = new ArrayList<>();
		if(rows != null){
			for(int i = 0;i < rows.size();i++){
				Map<String, String> map = new HashMap<>();
				map.put("id", rows.get(i).getDataMap().get("memberid") + "");
				map.put("scope", rows.get(i).getDataMap().get("scope")+ "");
				map.put("number", rows.get(i).getDataMap().get("number")+ "");
				map.put("name", rows.get(i).getDataMap().get("name")+ "");
				map.put("pid", rows.get(i).getDataMap().get("pid")+ "");
				list.add(map);
			}
		}
		return list;
	}
	
	/**
	 * @param sb 
	 * @param name 选中的维度成员名称
	 * @param val 维度范围的枚举值
	 */
	public static void buildMultiSelectF7ReturnValue(StringBuilder sb , String name , int val){
		// An ONLY range shows just the name. Any other range appends a localized connector and the
		// range's name. Each part ends with a comma, which setMultiSelectF7Value trims.
		if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY){
			sb.append(name).append(",");
		}else {
			sb.append(name).append(ResManager.loadKDString("的", "DiffAnalyzePlugin_27", "epm-eb-formplugin", new Object[0])).
			append(RangeEnum.getRangeByVal(val).getName()).append(",");
		}
	}
	/**
	 * [{"1":"CNY-人民币"},{"-2":"FY2022M1-一月"}] 格式数据解析
	 * */
	public static String[] translateMessage(String text){
		
		// Strips the outer brackets, splits on every comma, then cuts the first and last character
		// of each piece, so "[{a},{b}]" gives "a" and "b". Values must not contain commas, and
		// text shorter than two characters makes substring throw.
		text=text.substring(1,text.length()-1);
		String[] msg=text.split(",");
		for(int i=0;i<msg.length;i++){
			msg[i] = msg[i].substring(1,msg[i].length()-1);
		}
		return msg;
	}
	
	/**
	 * A null entity or entry collection is accepted with no checks. Otherwise it throws
	 * KDBizException at the first row whose column name is empty or repeats an earlier name (exact
	 * string match).
	 */
	public static void validateSchemeEntity(DynamicObject dynamicObject) {
		DynamicObjectCollection dynamicObjects = null;
		if (dynamicObject != null && (dynamicObjects = dynamicObject.getDynamicObjectCollection("entryentity")) != null) {
			Set<String> names = new HashSet<>(16);
			String name;
			int coltype;
			for (DynamicObject d : dynamicObjects) {
				name = d.getString("colname");
				coltype = d.getInt("coltype");
				if (StringUtils.isEmpty(name)) {
					throw new KDBizException(ResManager.loadKDString("列名不允许为空。", "DiffAnalyzePlugin_4", "epm-eb-formplugin", new Object[0]));
				} else if (names.contains(name)) {
					throw new KDBizException(ResManager.loadKDString("列名不允许重复。", "DiffAnalyzePlugin_5", "epm-eb-formplugin", new Object[0]));
				} else {
					names.add(name);
				}
				
				// Only custom columns need an expression. Both the stored and the display
				// expression must be non-empty, and the stored one must parse in FormulaEngine.
				if (DataRowEnum.CUSTOM.getIndex() == coltype) {
					String colconfigjson = d.getString("colconfigjson");
					if (colconfigjson != null) {
						Map<String, String> configMap = SerializationUtils.fromJsonString(colconfigjson, Map.class);
						//验证表达式
						if(StringUtils.isEmpty(configMap.get("_EXPRESSION"))
								|| StringUtils.isEmpty(configMap.get("_EXPRESSION_DISP"))){
							throw new KDBizException(ResManager.loadKDString("表达式不能为空。", "DiffAnalyzePlugin_6", "epm-eb-formplugin", new Object[0]));
						}else{
							try {
						        FormulaEngine.parseFormula(configMap.get("_EXPRESSION"));
						    } catch (Exception e) {
						    	log.error(e);
						    	throw new KDBizException(ResManager.loadKDString("表达式有误。", "DiffAnalyzePlugin_32", "epm-eb-formplugin",
										new Object[0]));
						    }
						}
					} else {
						// A custom column with no config at all fails the same way as one with
						// empty expressions.
						throw new KDBizException(ResManager.loadKDString("表达式不能为空。", "DiffAnalyzePlugin_33", "epm-eb-formplugin", new Object[0]));
					}
				}
			}
		}
	}
	
	/**
	 * 获取或创建默认的方案
	 * @param modelID
	 * @param datasetID
	 * @return
	 */
	public static DynamicObject getOrCreateDefaultSchemeConfig(long modelID,long datasetID){
		// A zero id on either argument is rejected before any lookup.
		if(modelID == 0L || datasetID == 0L){
			throw new KDBizException(ResManager.loadKDString("创建默认分析方案失败，未指定体系或数据集。", "DiffAnalyzePlugin_23", "epm-eb-formplugin", new Object[0]));
		}else{
			// The lookup uses the cache and matches type "2" with a number starting "D-". That is
			// the same shape the create branch writes, so a second call finds the first call's
			// scheme.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_diffanalyzescheme", 
					new QFilter[]{
							new QFilter("model", "=", modelID),
							new QFilter("dataset", "=", datasetID),
							new QFilter("type","=","2"),
							new QFilter("number","like","D-%")
					});
			if(dynamicObject != null){
				return dynamicObject; 
			}else{
				dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_diffanalyzescheme");
				dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
				dynamicObject.set("model", modelID);
				dynamicObject.set("dataset", datasetID);
				dynamicObject.set("type", 2);
				dynamicObject.set("creator", UserUtils.getUserId());
				dynamicObject.set("createtime", TimeServiceHelper.now());
				// The number is derived from the generated id; id 1001 gives "D-1001", which
				// matches the "D-%" filter above.
				dynamicObject.set("number", "D-" + dynamicObject.getString("id"));
				dynamicObject.set("name", ResManager.loadKDString("默认方案", "DiffAnalyzePlugin_24", "epm-eb-formplugin", new Object[0]));
				
				//新增默认列
				DynamicObjectCollection col = dynamicObject.getDynamicObjectCollection("entryentity");
				// The new scheme gets a single column of coltype 0 named by a resource string, and
				// it is saved before being returned.
				DynamicObject entry = col.addNew();
				entry.set("coltype",0);
				entry.set("colname", ResManager.loadKDString("默认列","DiffAnalyzePlugin_25", "epm-eb-formplugin", new Object[0]));
				
				SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
				
				return dynamicObject;
			}
		}
	}
	
	/**
	 * Creates one default scheme for each dataset of the model that has no scheme numbered "D-…"
	 * yet. All of them are saved in one batch. Returns the created list, or null when no dataset
	 * needed one.
	 */
	public static List<DynamicObject> ensureDefaultSchemes(long modelID){
		long[] ids;
		if(modelID == 0L ){
			throw new KDBizException(ResManager.loadKDString("创建默认分析方案失败，未指定体系。", "DiffAnalyzePlugin_26", "epm-eb-formplugin", new Object[0]));
		}else{
			Map<Long,String> noSchemeDS = new LinkedHashMap<>();
			
			// The NOT EXISTS subquery keeps only datasets with no default-numbered scheme, so
			// repeated calls do not create duplicates once the first batch is saved.
			DataSet ds = DB.queryDataSet("ensureDefaultSchemes", DBRoute.of("epm"),
					"select distinct fid, fname from t_eb_dataset ds where ds.fmodel = ? and not exists (select 1 from t_eb_diffanalyzescheme where fmodelid = ds.fmodel and fdatasetid = ds.fid and fnumber like 'D-%')",
					new Object[] { modelID });
			try {
				while (ds.hasNext()) {
					Row row = ds.next();
					noSchemeDS.put(row.getLong("fid"), row.getString("fname"));
				}
			} finally {
				// The DataSet is closed in finally so that a failure while reading rows does not
				// leave it open.
				ds.close();
			}
			
			if (noSchemeDS.size() > 0) {
				// The LinkedHashMap keeps query order, so ids[i] pairs with the i-th dataset in
				// the loop below.
				List<DynamicObject> dynamicObjects = new ArrayList(noSchemeDS.size());
				 // All ids are reserved in one call, sized to the number of datasets found.
				 ids = DBServiceHelper.genLongIds("t_eb_diffanalyzescheme", noSchemeDS.size());
				int i = 0;

				for (Map.Entry<Long, String> dsIdName : noSchemeDS.entrySet()) {
					DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_diffanalyzescheme");
					dynamicObject.set("id", Long.valueOf(ids[i]));
					dynamicObject.set("model", Long.valueOf(modelID));
					dynamicObject.set("dataset", dsIdName.getKey());
					dynamicObject.set("type", 2);
					dynamicObject.set("creator", UserUtils.getUserId());
					dynamicObject.set("createtime", TimeServiceHelper.now());
					dynamicObject.set("number", "D-" + ids[i]);
					dynamicObject.set("status", Boolean.valueOf(true));
					// The scheme name is a resource format with the dataset name filled into %1.
					dynamicObject.set("name", ResManager.loadResFormat("%1默认方案", "DiffAnalyzePlugin_37", "epm-eb-formplugin", new Object[] { dsIdName.getValue() }));
					
					DynamicObjectCollection col = dynamicObject.getDynamicObjectCollection("entryentity");
					DynamicObject entry = col.addNew();
					entry.set("coltype", DataRowEnum.DATA.getIndex());
					entry.set("colname",
							ResManager.loadKDString("默认列", "DiffAnalyzePlugin_25", "epm-eb-formplugin", new Object[0]));
					dynamicObjects.add(dynamicObject);
					i++;
				}
				SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));

				return dynamicObjects;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * 获取维度成员
	 * @param modelCacheHelper
	 * @param dimensionNumber
	 * @return
	 */
	public static List<Member> getMembers(IModelCacheHelper modelCacheHelper,IMemberPermCache memberPermCache, Long viewId,
			String dimensionNumber){
		// Returns null when there is no cache helper. Otherwise it returns the view's members for
		// the dimension, minus those isNoperm flags when a permission cache is given; a null or
		// empty list passes through unfiltered.
		List<Member> members = null;
		if(modelCacheHelper != null){
			members = modelCacheHelper.getMembers(viewId, dimensionNumber);
			//维度成员权限过滤
			if(memberPermCache != null && members != null && members.size() > 0){
				members = members.stream().filter( member->!memberPermCache.isNoperm(dimensionNumber, member.getNumber())).collect(Collectors.toList());
			}
		}
		return members;
	}
	
	/**
	 * 获取维度成员
	 * @param modelCacheHelper
	 * @param dimensionNumber
	 * @return
	 */
	public static List<Member> getMember(IModelCacheHelper modelCacheHelper,IMemberPermCache memberPermCache,
			String dimensionNumber, Long viewId, String memberNumber, int range){
		// Like getMembers, but it returns the member and its range (per the range index) in the
		// cache's sorted order before the same permission filter.
		List<Member> members = null;
		if(modelCacheHelper != null){
			members = modelCacheHelper.getMemberSort(dimensionNumber, viewId, memberNumber, range);
			//维度成员权限过滤
			if(memberPermCache != null && members != null && members.size() > 0){
				members = members.stream().filter( member->!memberPermCache.isNoperm(dimensionNumber, member.getNumber())).collect(Collectors.toList());
			}
		}
		return members;
	}
	
	/**
	 * 获取维度成员
	 * @param modelCacheHelper
	 * @param dimensionNumber
	 * @return
	 */
	public static Member getMember(IModelCacheHelper modelCacheHelper,IMemberPermCache memberPermCache,
			String dimensionNumber, Long viewId, String memberNumber){
		//维度成员权限过滤
		if(memberPermCache != null && memberPermCache.isNoperm(dimensionNumber,memberNumber)){
			return null;
		}
		List<Member> members = null;
		if(modelCacheHelper != null){
			members = modelCacheHelper.getMember(dimensionNumber, viewId, memberNumber,RangeEnum.ONLY.getIndex());
			if(members != null && members.size() > 0){
				return members.get(0);
			}
		}
		return null;
	}
	
	/**
	 * 更新表达式
	 * @param expr
	 * @param validCols
	 * @return
	 */
	public static String updateExpression(String expr,Set<String> validCols) {
		// Splits on + - * / ( ) and deletes every token that is neither in validCols nor a
		// quick-analysis action number; the operators stay. For example, "A1+A2" with validCols
		// {A1} becomes "A1+" when A2 is not an action number. validCols must be non-null whenever
		// expr is non-empty.
		if(StringUtils.isNotEmpty(expr)){
			String[] splited = StringUtils.split(expr, false, new char[] { '+', '-', '*', '/', '(', ')' });
			if(splited != null){
				for(String col : splited){
					if(!validCols.contains(col.trim()) && QuickAnalyzeActionEnum.getNameByNumber(col.trim()) == null){//表达式和快捷分析中都找不到的话，则删除
						expr = expr.replaceAll(col.trim(),"");
					}
				}
			}
		}
		return expr;
	}
	
	/**
	 * 更新表达式显示值
	 * @param expr
	 * @param idNameMap
	 * @return
	 */
	public static String updateExpressionDisplay(String expr,Map<String, String> idNameMap,String colPrefix) {
		// Each key, given colPrefix unless it already starts with it, is replaced everywhere by
		// its display name. With prefix "A", the entry "12"→"Cost" turns "A12-A13" into
		// "Cost-A13". A null map or empty expr returns the input unchanged.
		if (StringUtils.isNotEmpty(expr) && idNameMap != null) {
			String col;
			for (Map.Entry<String, String> entry : idNameMap.entrySet()) {
				if(colPrefix != null && !entry.getKey().startsWith(colPrefix)){
					col = colPrefix + entry.getKey();
				}else{
					col = entry.getKey();
				}
				expr = expr.replaceAll(col, entry.getValue());
			}
			
			// Only the first action whose number starts the expression is swapped for its name;
			// the break stops any further actions being checked.
			for(QuickAnalyzeActionEnum actionEnum : QuickAnalyzeActionEnum.values()){
				if(expr.startsWith(actionEnum.getNumber())){//快捷分析出来的默认表达式，也需要置换
					expr = expr.replaceAll(actionEnum.getNumber(), actionEnum.getName());
					break;
				}
			}
			
			return expr;
		} else {
			return expr;
		}
	}
	
	/**
	 * 插入成员行，整行插入
	 * @param spreadManager
	 * @param spreadContainer
	 * @param row
	 * @param cacheMembers
	 */
	public static List<ECell> insertMemberRows(IDiffAnalyzeSpreadManager spreadManager,SpreadContainer spreadContainer,int row,List<Member> cacheMembers,IModelCacheHelper modelCacheHelper) {
		// Returns null unless the manager, a non-empty member list and the row-member list are all
		// present. It also returns null when the clicked row has no cell or no DiffCellDimMember.
		if (spreadManager != null && cacheMembers != null && cacheMembers.size() > 0
				&& spreadManager.getRowCellDimMembers() != null) {
			List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
			ISheet sheet = spreadManager.getEbook().getSheet(0);

			StyleCell parentCell = (StyleCell) sheet.getECell(row, 0);
			DiffCellDimMember parentCellDimMember = rowCellDimMembers.get(row);
			if (parentCell != null && parentCellDimMember != null) {
				int size = cacheMembers.size();
				// Blank rows are inserted after the clicked row in both the sheet and the
				// row-member list, so sheet row r keeps matching list index r. The null
				// placeholders are filled in the loop below.
				for (int i = 0; i < size; i++) {
					rowCellDimMembers.add(row + 1, null);
					sheet.insertRow(row+1);
				}
				
				// Indent is the parent's indent plus 1 at the first member's level, then one more
				// per level deeper. For example, with parent indent 2 and first member at level 3,
				// a level-4 member gets 4-3+3 = 4.
				int initTi = parentCell.getTextIndent() + 1;
				int levelOffset = cacheMembers.get(0).getLevel();
				
				DiffCellDimMember cellDimMember = null;
				Map<String,DiffCellDimMember> cellDimMemberMap = new HashMap<>(16);
				
				List<ECell> updateUICells = new LinkedList<>();
				int r = row + 1;
				List<String> longDisplayDimNums = ReportHelper
						.getLongDisplayDimNums(spreadManager.getMemberDisplayType(), modelCacheHelper);
				for (Member member : cacheMembers) {
					Long viewId = 0L;
					// The view id stays 0 when the manager has no view map, and is otherwise the
					// view set for the member's dimension.
					if(spreadManager.getDimemsionViews() != null){
						viewId = IDUtils.toLong(spreadManager.getDimemsionViews().get(member.getDimension().getNumber()));
					}
					StyleCell cell = DiffAnalyzeHelper.getStyleCell(sheet, r, 0, member.getName(), member.getNumber(), member.getSimpleName(),
							member.getLevel() - levelOffset + initTi, spreadManager.getMemberDisplayType(), modelCacheHelper, member, viewId, longDisplayDimNums);
					cell.setUserObject("dimnumber", member.getDimension().getNumber());
					cell.setUserObject("memnumber", member.getNumber());
					updateUICells.add(cell);
					
					String longNumber = member.getLongNumber();
					// The parent's long number is everything before the last "!": "A!B!C" gives
					// "A!B". A long number without "!" makes substring throw, so every member must
					// have a parent segment.
					String parentLongNumber = longNumber.substring(0, longNumber.lastIndexOf("!"));
					// The parent is a non-leaf member inserted earlier in this call that has that
					// long number, or else the clicked row's member. Parents must therefore come
					// before their children in cacheMembers to nest correctly.
					cellDimMember = new DiffCellDimMember(member.getDimension().getNumber(),member.getNumber(), member.getLevel(), member.isLeaf(),
							cellDimMemberMap.get(parentLongNumber) == null ?  parentCellDimMember : cellDimMemberMap.get(parentLongNumber));
					// Non-leaf members are registered as possible parents and marked node type 1;
					// refreshGroupNodeType may raise that to 2.
					if(!member.isLeaf()){
						cellDimMemberMap.putIfAbsent(longNumber, cellDimMember);
						cellDimMember.setGroupNodeType(1);
					}
					cellDimMember.setTi(member.getLevel() - levelOffset + initTi);
					rowCellDimMembers.set(r, cellDimMember);
					r++;
				}
				// These are the cells whose text and indent changed; the caller can turn them into
				// UI updates, for example through packageCells.
				return updateUICells;
			}
		}
		return null;
	}
	
	/**
	 * Adds one update entry holding the cell's row, column and value, under the spread's
	 * update-value keys, to the shared parameter list.
	 */
	public static void packageCells(List<Map<String, Object>> parameters, ECell cell) {
		Map<String, Object> valMap = new HashMap(3);
		valMap.put(SpreadProperties.UpdataValueMethod.R.k(), Integer.valueOf(cell.getRow()));
		valMap.put(SpreadProperties.UpdataValueMethod.C.k(), Integer.valueOf(cell.getCol()));
		valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
		parameters.add(valMap);
	}
	
	/**
	 * 刷新层次
	 * @param spreadContainer
	 * @param spreadManager
	 */
	public static void refreshGroupNodeType(SpreadContainer spreadContainer,IDiffAnalyzeSpreadManager spreadManager){
		// Refreshes every row in the manager's list against the first sheet.
		if(spreadContainer != null && spreadManager != null){
			List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
			
			if(rowCellDimMembers != null && rowCellDimMembers.size() > 0){
				refreshGroupNodeType( spreadContainer, rowCellDimMembers , 0, rowCellDimMembers.size(), spreadManager.getEbook().getSheet(0));
			}
		}
	}
	
	/**
	 * Reads list indices rowIndex to rowIndex+rowCount-1, also stopping once i reaches the list
	 * size. Callers must keep rowIndex + rowCount within the list.
	 */
	public static void refreshGroupNodeType(SpreadContainer spreadContainer,List<DiffCellDimMember> rowCellDimMembers,int rowIndex,int rowCount,ISheet sheet){
		if(spreadContainer != null && rowCellDimMembers != null && rowCellDimMembers.size() > 0 && rowIndex >= 0){
			List<CellGroupNodeInfo> groupNodeTypes = new LinkedList<>();
			int size = rowCellDimMembers.size();
			DiffCellDimMember cellDimMember;
			int groupNodeType;
			StyleCell currentRowCell;
			StyleCell nextRowCell;
			for(int i = 0;i < rowCount && i < size;i++){
				cellDimMember = rowCellDimMembers.get(i + rowIndex);
				if(cellDimMember != null){
					groupNodeType = cellDimMember.getGroupNodeType();
					
					// An expandable node (type 1) becomes type 2 when the next row is indented
					// deeper, meaning its children are already shown below it. The NotAdd lookups
					// let a missing cell leave the type at 1.
					if(groupNodeType == 1){//下一行缩进大于当前行时，节点类型改为2
						currentRowCell = getStyleCellNotAdd(sheet, i + rowIndex, 0);
						nextRowCell = getStyleCellNotAdd(sheet, i + rowIndex + 1, 0);
						if(currentRowCell != null && nextRowCell != null && nextRowCell.getTextIndent() > currentRowCell.getTextIndent()){
							groupNodeType = 2;
						}
					}
					// Rows with a null DiffCellDimMember produce no node info.
					groupNodeTypes.add(new CellGroupNodeInfo(i + rowIndex, 0, groupNodeType,cellDimMember.getDrill(),cellDimMember.getTi()));
				}
			}
			
			// The container is called only when at least one row produced node info.
			if (groupNodeTypes.size() > 0) {
				spreadContainer.setGroupColNode(groupNodeTypes);
			}
		}
	}
	
	/**
	 * 获取单元格，并设置成员的基础信息
	 * @param sheet
	 * @param row
	 * @param col
	 * @param cellName
	 * @param cellNum
	 * @param simpleName
	 * @param ti
	 * @return
	 */
	public static StyleCell getStyleCell(ISheet sheet,int row,int col,String cellName,String cellNum,String simpleName,int ti, 
			int memberDisplayType, IModelCacheHelper modelCacheHelper, Member member, Long viewId,List<String> longDisplayDimNums){ 
		// Sets the text from the display type. The long types first get the short form here, and
		// setCellValueByLongDisplayType may then overwrite it with the long form. An unrecognized
		// type leaves the value unchanged, but font and indent are still applied.
		StyleCell cell = DiffAnalyzeHelper.getStyleCell(sheet,row,col);
		if (MemberDisplayTypeEnum.NUMBER.getIndex() == memberDisplayType
				|| MemberDisplayTypeEnum.LONGNUMBER.getIndex() == memberDisplayType)
			cell.setValue(cellNum);
		else if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == memberDisplayType
				|| MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == memberDisplayType ) {
			cell.setValue(cellName + ":" + cellNum);
		} else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == memberDisplayType) {
			// A member with an empty simple name falls back to its full name.
			cell.setValue(StringUtils.isEmpty(simpleName) ? cellName : simpleName);
		} else if (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == memberDisplayType) {
			cell.setValue(StringUtils.isEmpty(simpleName) ? cellName + ":" + cellNum : simpleName + ":" + cellNum);
		} else if (MemberDisplayTypeEnum.NAME.getIndex() == memberDisplayType
				|| MemberDisplayTypeEnum.LONGNAME.getIndex() == memberDisplayType ) {
			cell.setValue(cellName);
		}
		
		setCellValueByLongDisplayType(cell, longDisplayDimNums, member, viewId, modelCacheHelper, memberDisplayType);
		
		cell.setFont("13px Microsoft YaHei");
		cell.setTextIndent(ti);
		
		return cell;
	}
	
	/**
	 * 维度显示长名，需独立判断
	 * @param cell
	 * @param longDisplayDimNums
	 * @param cacheMember
	 * @param viewId
	 * @param modelCacheHelper
	 * @param memberDisplayType
	 */
	public static void setCellValueByLongDisplayType(StyleCell cell, List<String> longDisplayDimNums, Member cacheMember,
			Long viewId, IModelCacheHelper modelCacheHelper, int memberDisplayType) {
		// Returns without changes when any input is missing or no dimension is configured for long
		// display.
		if (cell == null || CollectionUtils.isEmpty(longDisplayDimNums) || cacheMember == null
				|| cacheMember.getDimension() == null || modelCacheHelper == null) {
			return;
		}
		// 1.维度需要设置为长名或者长代码;2.成员显示需要设置为长名或者长代码长名;
		boolean displayLong = MemberDisplayTypeEnum.LONGNUMBER.getIndex() == memberDisplayType
				|| MemberDisplayTypeEnum.LONGNAME.getIndex() == memberDisplayType
				|| MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == memberDisplayType;
		// Both rules must hold: the member's dimension is listed for long display, and the display
		// type is one of the three long types.
		if (longDisplayDimNums.contains(cacheMember.getDimension().getNumber()) && displayLong) {// 1.维度需要设置为长名或者长代码;
																									// 2.成员显示需要设置为长名或者长代码长名;
			String longNumber = cacheMember.getLongNumber();
			// Long names are built from the member's parents in order; an empty long number skips
			// that lookup. Each long value falls back to the plain name or number when empty.
			String longName = StringUtils.isNotEmpty(longNumber)
					? cacheMember.getLongName(modelCacheHelper.getParentsByOrder(viewId, cacheMember, false))
					: "";
			if (StringUtils.isEmpty(longName))
				longName = cacheMember.getName();
			if (StringUtils.isEmpty(longNumber))
				longNumber = cacheMember.getNumber();
			// Both long forms are stored on the cell whatever the display type, so they can be
			// read back later.
			cell.setUserObject("longname", longName);// 存入长名
			cell.setUserObject("longnumber", longNumber);// 存入长代码
			if (MemberDisplayTypeEnum.LONGNUMBER.getIndex() == memberDisplayType)// 长代码
				cell.setValue(longNumber);
			else if (MemberDisplayTypeEnum.LONGNAME.getIndex() == memberDisplayType)// 长名
				cell.setValue(longName);
			else if (MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == memberDisplayType)// 长名长代码
				cell.setValue(longName + ":" + longNumber);
		}
	}	
	
	/**
	 * Callers write directly into the returned cell; refreshGroupNodeType uses getStyleCellNotAdd
	 * instead and handles a null result.
	 */
	public static StyleCell getStyleCell(ISheet sheet,int row,int col){
		return (StyleCell) sheet.getECell(row, col);
	}
	
	public static StyleCell getStyleCellNotAdd(ISheet sheet,int row,int col){
		return (StyleCell) sheet.getECellNotAdd(row, col);
	}
	
	/**
	 * 当前自然年及次年默认显示，都不存在的话，显示第2层级成员
	 * @param members
	 * @return
	 */
	public static List<Member> defaultCurrentNextYear(List<Member> members){
		// Applies only when the first member belongs to the budget period dimension; any other
		// list, or a null or empty one, is returned unchanged.
		if(members != null && members.size() > 0 && SysDimensionEnum.BudgetPeriod.getNumber().equals(members.get(0).getDimension().getNumber())){
			// With Y as the calendar year from the system clock, it keeps members numbered "FY"+Y
			// and "FY"+(Y+1).
			int currentYear = Calendar.getInstance().get(Calendar.YEAR);
			String fyCurrentYear = "FY" + currentYear;
			String fyNextYear = "FY" + (currentYear + 1);
			List mems = members.stream().filter(m -> m.getNumber().equals(fyCurrentYear) || m.getNumber().equals(fyNextYear)).collect(Collectors.toList());
			if(mems != null && mems.size() > 0){
				return mems;
			}else{
				// When neither year exists, it falls back to all level-2 members, which may also
				// be empty.
				return members.stream().filter(m -> m.getLevel() == 2).collect(Collectors.toList());
			}
		}else{
			return members;
		}
	}
	
	/**
	 * Rebuilds the scheme's member references. It deletes all existing ones for this scheme, then
	 * adds one for each column config key that names a dimension and whose value is a member of
	 * it.
	 */
	public static void updateQuotes(DynamicObject scheme, Long modelId) {
		Long schemeId = scheme.getLong("id");
		Long datasetId = scheme.getLong("dataset_id");

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

		// The delete runs first and unconditionally, so a scheme with no valid references ends up
		// with none at all.
		DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
				new Object[] { MemberQuoteResourceEnum.DiffAnalyseScheme.getType(), Sets.newHashSet(new Long[] { schemeId }) });

		List<MemberQuoteDao> quotes = new LinkedList<>();

		DynamicObjectCollection entryEntity = scheme.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entryEntity) {
			String colType = entry.getString("coltype");
			// Columns with coltype "9" and columns with an empty config contribute no references.
			if ("9".equals(colType)) {
				continue;
			}

			String config = entry.getString("colconfigjson");
			if (StringUtils.isEmpty(config)) {// 无配置
				continue;
			}

			Map<String, String> configMap = SerializationUtils.fromJsonString(config, HashMap.class);

			for (Map.Entry<String, String> configEntry : configMap.entrySet()) {
				String key = configEntry.getKey();
				Dimension dimension = modelCacheHelper.getDimension(key);
				if (dimension == null) {// 非维度跳过
					continue;
				}

				String value = configEntry.getValue();
				// "_SECOND_PAGE" is a marker value rather than a member number, so it is skipped.
				// Values that match no member of the dimension are skipped as well.
				if ("_SECOND_PAGE".equals(value)) {
					continue;
				}

				Member member = dimension.getMember(value);
				if (member == null) {
					continue;
				}
				quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(),
						MemberQuoteResourceEnum.DiffAnalyseScheme, schemeId));
			}
		}

		// The save call is made only when at least one reference was found.
		if (quotes.size() > 0) {
			DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[] { quotes });
		}
	}
	
	/**
	 * 打印部分数据
	 * @param datas
	 * @param topN
	 * @return
	 */
	public static String getPrintInfo(Map<MembersKey, Object[]> datas, int topN) {
		// Prints the map size, then the first topN entries in the map's iteration order. A topN of
		// 0 or less prints only the header, and a null map gives "null".
		if (datas != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("datas.size()=").append(datas.size()).append(", topN=").append(topN).append(": ");
			int i = 0;
			for (Map.Entry<MembersKey, Object[]> entry : datas.entrySet()) {
				if (i >= topN) {
					break;
				}
				sb.append("{").append(entry.getKey()).append("=").append(Arrays.toString(entry.getValue()))
				.append("}");
				i++;
			}
			return sb.toString();
		}
		return "null";
	}
	
	/**
	 * "metricdisplay" is itself a JSON string nested inside the config JSON, so it is parsed
	 * twice. Returns null when either the config or that entry is empty.
	 */
	public static Map<String, Integer> getMetricDisplay(String configJson) {
		if (StringUtils.isNotEmpty(configJson)) {
			Map configMap = SerializationUtils.fromJsonString(configJson, Map.class);
			String metricDisplayStr = (String) configMap.get("metricdisplay");
			return StringUtils.isNotEmpty(metricDisplayStr)
					? SerializationUtils.fromJsonString(metricDisplayStr, Map.class) : null;
		}
		return null;
	}
	
	
}
